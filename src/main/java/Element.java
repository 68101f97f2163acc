/*
 * Reads world elements from a network connection or from a cached stream and builds the matching
 * subclass from the leading type byte. Types 0x80 to 0x95 become PlayerElement and every other
 * type becomes MapObject. Subclasses override the empty release, write and paint methods.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

public class Element {
	public int type;
	public int playerId = -1;
	public int pixelX;
	public int pixelY;
	public int drawX;
	public int drawY;
	public int width;
	public int height;
	public int state;
	public boolean hidden;
	public int tileSize = 16;	
	
	/**
	 * Each subclass constructor reads the rest of its record. The two shorts are passed on raw,
	 * because PlayerElement unpacks extra bits from them.
	 */
	public static Element readElement(Connection connection) throws IOException {
		Element elem = null;
		int type   = connection.readUnsignedByte();
		int cellX  = connection.readShort();
		int cellY  = connection.readShort();
		System.out.println("Element: " + type + " " + cellX + " " + cellY);
		
		if (type < 0x80 || type >= 0x80 + 22) {
			elem = new MapObject(connection, type, cellX, cellY);
		}
		else {
			elem = new PlayerElement(connection, type, cellX, cellY);
		}
		
		return elem;
	}

	
	/**
	 * Cached coordinates are unsigned and are scaled here by 16/4, so 10 becomes 40. Player types
	 * are rejected, since only MapObject records can be restored.
	 */
	public static Element readCachedElement(InputStream inputStream) throws IOException {
		Element elem = null;
		int type   = StreamUtil.readUnsignedByte(inputStream);
		int cellX  = StreamUtil.readUnsignedShort(inputStream) * 16 / 4;
		int cellY  = StreamUtil.readUnsignedShort(inputStream) * 16 / 4;
		System.out.println("CachedElement: " + type + " " + cellX + " " + cellY);
		
		if (type >= 0x80 && type < 0x80 + 22) {
			throw new IOException("Wrong type");
		}
		else {
			elem = new MapObject(inputStream, type, cellX, cellY);
		}
		
		return elem;
	}
	
	public void release() {
	}

	
	public void write(OutputStream outputStream) throws IOException {
	}
	
	public void paint(Graphics g, int x, int y) {
	}
}
