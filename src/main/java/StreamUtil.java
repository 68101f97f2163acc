/*
 * Provides little-endian binary read and write helpers for streams, plus drawing of item icons and
 * sprite frames from shared images. Readers and writers pair up: shorts and ints are written low
 * byte first, and strings are UTF-8 with a one-byte or two-byte length prefix. Both drawing
 * methods clip the Graphics to a single cell and shift a larger sheet image so that only that cell
 * shows.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

public final class StreamUtil {
    /**
     * getItemName indexes this array by item code minus 32768, so the order matters; its 24
     * entries cover codes 32768 to 32791.
     */
    public static final String[] itemNames = {
        "Хлеб", "Фрукты", "Кофе", "Монеты", "Золотые", "Паспорт",
        "Удочка", "Карась", "Кислота", "Аптечка", "Дезодорант",
        "Цветок", "Цветы", "Букет", "Средняя удочка", "Спиннинг",
        "Карп", "Судак", "Зерно", "Мука",
        "Руда", "Сталь", "Дерево", "Гаеч.ключ"
    };
        
    public static int readUnsignedByte(InputStream is) throws IOException {
        int b;
        // End of stream is raised as an IOException rather than returned as -1.
        if ((b = is.read()) == -1) throw new IOException("-1");
        return b & 0xff;
    }
    
    public static int readByte(InputStream is) throws IOException {
        int b;
        if ((b = is.read()) == -1) throw new IOException("-1");
        // Values 128 to 255 become negative; for example, 200 becomes -56.
        return b >= 128 ? b - 256 : b;
    }
    
    public static int readUnsignedShort(InputStream is) throws IOException {
        // The low byte comes first; for example, the bytes 0x34 and 0x12 give 0x1234, which is
        // 4660.
        return  (is.read() & 0xff) + ((is.read() & 0xff) << 8);
    }
    
    public static int readSignedShort(InputStream is) throws IOException {
        int r1 = is.read();
        int r2;
        if ((r2 = is.read()) == -1) throw new IOException("-1");
        r2 = r1 & 0xff | (r2 & 0xff) << 8;
        // Example: the bytes 0xFE and 0xFF combine to 65534, which is returned as -2.
        return r2 >= 32768 ? r2 - 65536 : r2;
    }
    
    public static int readInt(InputStream is) throws IOException {
        return  (is.read() & 0xff) + ((is.read() & 0xff) << 8) + ((is.read() & 0xff) << 16)
                + ((is.read() & 0xff) << 24);
    }
    
    public static String readShortString(InputStream is) throws
            UnsupportedEncodingException, IOException {
        // The one-byte prefix limits the length to 0 through 255 bytes.
        int len = is.read() & 0xff;
        byte[] data = new byte[len];
        is.read(data);
        return new String(data, "UTF-8");
    }
    
    public static String readString(InputStream is) throws
            UnsupportedEncodingException, IOException {
        int len = (is.read() & 0xff) + ((is.read() & 0xff)<<8);
        if (len == 65535) len = 0; // 0xFFFF - pustaya stroka
        byte[] data = new byte[len];
        is.read(data);
        return new String(data, "UTF-8");
    }
    
    public static void writeUnsignedByte(OutputStream os, int value) throws IOException {
        os.write(value & 0xff);
    }
      
    public static void writeUnsignedShort(OutputStream os, int value) throws IOException {
        os.write(value & 0xff);
        os.write((value >> 8) & 0xff);
    }
    
    public static void writeInt(OutputStream os, int value) throws IOException {
        os.write(value & 0xff);
        os.write((value >> 8) & 0xff);
        os.write((value >> 16) & 0xff);
        os.write((value >> 24) & 0xff);
    }
    
    public static void writeShortString(OutputStream os, String value) throws
            UnsupportedEncodingException, IOException {
        byte[] b = value.getBytes("UTF-8");
        // OutputStream.write(int) keeps only the low 8 bits, and this byte is the prefix that
        // readShortString reads back.
        os.write(b.length);
        os.write(b);
    }
    
    public static void writeString(OutputStream os, String value) throws
            UnsupportedEncodingException, IOException {
        byte[] b = value.getBytes("UTF-8");
        // The low byte is written first, then the high byte, matching readString.
        os.write(b.length & 0xff);
        os.write(b.length >> 8);
        os.write(b);
    }
    
    /**
     * The icon sheet is 8 cells wide with 16-pixel cells, and spriteNum picks a cell; codes that
     * match no range keep cell 63. Example: item 65 maps to cell 32 (column 0, row 4), so the
     * sheet is drawn at iconX, iconY - 64.
     */
    public static void drawIcon(Graphics g, int item, int iconX, int iconY) {
        g.setClip(iconX, iconY, 16, 16);
        int spriteNum = 63;//kakayato pustota
        if (item <= 64 || item > 71) {
            if (item >= 16128 && item < 16130) spriteNum = 24 + (item - 16128);
            else if (item >= 32768 && item < 32782)  spriteNum = 40 + (item - 32768);
            else if (item >= 32782 && item < 32784)  spriteNum = 46;
            else if (item >= 32784 && item < 32786)  spriteNum = 47;
            else if (item >= 32786 && item < 32792)  spriteNum = 36 + (item - 32768);
            else if (item >= 40000 && item < 41000)  spriteNum = 16;
        } else {
            // Codes 65 to 71 map to cells 32 through 38.
            spriteNum = item - 33;
        }
        g.drawImage(Main.game.paramsImage, iconX - spriteNum % 8 * 16, iconY - spriteNum / 8 * 16, Graphics.LEFT | Graphics.TOP);
    }
    
    public static String getItemName(int item){
        if (item >= 32768 && item < 32792) return itemNames[item - 32768];
        else if (item >= 40000 && item < 41000) return "Открытка";
        else return "???";
    }
    
    public static void drawSpriteFrame(Graphics g, int X, int Y, int sprite, int frame) {
        
        // A frame index past the sprite's table draws nothing.
        if (frame >= GameWorld.tileData[sprite].length) return;
        
        int width, height;
        // Each frame entry packs its fields as follows: [0] >> 2 is the image index, [1] holds the
        // source x (low byte) and y (high byte), [2] holds the width (low byte) and height (high
        // byte), and [3] holds signed x/y draw offsets. For example, an offset byte of 0xF0 is
        // 240, which becomes -16.
        int offsetX = GameWorld.tileData[sprite][frame][3] & 0xff;
        if (offsetX >= 128) offsetX -= 256;
        int offsetY = GameWorld.tileData[sprite][frame][3] >> 8 & 0xff;
        if (offsetY >= 128) offsetY -= 256;
        
        int x = X + offsetX;
        int y = Y + offsetY;   
        width = GameWorld.tileData[sprite][frame][2] & 0xff;
        height = GameWorld.tileData[sprite][frame][2] >> 8;
        // Frames lying wholly off the screen are skipped.
        if (x >= GameCanvas.width || y >= GameCanvas.height
                || x + width < 0 || y + height < 0) return;
        g.setClip(x, y, width, height);
        // The image is shifted back by the source coordinates, so the clip window shows only this
        // frame.
        g.drawImage(GameWorld.images[sprite][GameWorld.tileData[sprite][frame][0] >> 2],
                x - (GameWorld.tileData[sprite][frame][1] & 0xff), y - (GameWorld.tileData[sprite][frame][1] >> 8),
                Graphics.LEFT | Graphics.TOP);
    }
    
}
