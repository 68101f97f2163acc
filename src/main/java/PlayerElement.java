import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PlayerElement extends Element {
	public static final int[] ANIM_FRAMES = new int[] { 0, 1, 0, 2 };
	public static final int ANIM_RATE   = 3;
	
	public static final int[] BADGE_CELLS = new int[] { 43, 48, 49, 50, 51, 56, 57, 58, 59, 64, 65, 66 };
	
	public int rawFirst;
	public int rawSecond;
	public int bodyType;
	public int facing;
	
	public int lastBodyType;
	public int lastFacing;
	
	public int hatOffset;
	public int bodyImageId;
	public int headImageId;
	public int bodyImage = -1;
	public int headImage = -1;
	public String nick;
	
	public int animTick;
	public int badge = -1;
	public int badgeTicks = 0;

	public PlayerElement(Connection connection, int type, int cellX, int cellY) throws IOException {
		super();
		this.type = type;
		this.pixelX = (cellX & 0xFFF) * 16 / 4;
		this.bodyType = cellX >> 12;
		this.pixelY = (cellY & 0xFFF) * 16 / 4;
		this.facing = cellY >> 12;
		this.width = 0;
		this.height = 0;
		this.state = 0;
		this.drawX = this.pixelX;
		this.drawY = this.pixelY;
		this.lastBodyType = bodyType;
		this.lastFacing = this.facing;
		this.animTick = 0;
		
		playerId = connection.readInt();
		
		if (type == 0x80) {
			hatOffset = connection.readShort();
		}
		else if (type == 0x81 || type == 0x82) {
			int low = connection.readShort();
			int high = connection.readUnsignedByte();
			bodyImageId = (high << 16) | low;
		}
		
		if (type == 0x82) {
			int low = connection.readShort();
			int high = connection.readUnsignedByte();
			headImageId = (high << 16) | low;
		}
		
		System.out.println("Reading nick for " + playerId);
		nick = connection.readString();
		
		if (type == 0x80) {
			throw new IOException("Player 128 deprecated");
		}
		System.out.println("Player " +
				type + " " + cellX + " " + cellY + " " + bodyImageId + " " + headImageId);
	}

	
	public final void release() {
		if (bodyImage >= 0) {
			GameWorld.releaseImage(bodyImage & 0xFF);
		}
		if (type == 0x82 && headImage >= 0) {
			GameWorld.releaseImage(headImage & 0xFF);
		}
	}

	public final void paint(Graphics g, int cx, int cy) {
		if (bodyImage == -1
				|| (type == 0x82 && headImage == -1)) {			
			System.out.println("Looking for " + nick + " " + bodyImageId + " " + headImageId);
			// low byte: image slot, upper bits: base frame
			bodyImage = GameWorld.acquireImage(bodyImageId & 0xFFFF) | ((bodyImageId & 0xFF0000) >> 8);
			System.out.println("Found body " + (bodyImage & 0xFF) + " " + (bodyImage >> 8));
			if (type == 0x82) {
				headImage = GameWorld.acquireImage(headImageId & 0xFFFF) | ((headImageId & 0xFF0000) >> 8);
				System.out.println("Found head " + (headImage & 0xFF) + " " + (headImage >> 8));
			}
			
			if (bodyImage == -1) { 
				System.out.println("Not found body image " + (bodyImageId & 0xFFFF));
				return;
			}
			if (type == 0x82 && headImage == -1) { 
				System.out.println("Not found head image " + (headImageId & 0xFFFF));
				return;
			}
		}

		if (cx < -32 || cx >= GameCanvas.width + 32 ||
				cy < -32 || cy >= GameCanvas.height + 64) {
			return;
		}
		
	    int bodyFace = 0;
	    int headFace = 0;
	    int hatRot = 0;
	    int cy2 = cy;
	    int cx2 = cx;
	    int cy3 = cy;
	    int cx3 = cx;
	    
	    g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	    
	    bodyFace = (bodyImage >> 8);
	    headFace = (headImage >> 8);
	    
	    if (facing >= 2) {
	    	headFace++;
	    }
	    
		if (bodyType == 0) {
		    bodyFace += ANIM_FRAMES[(animTick / ANIM_RATE) % 4];
		    if (facing >= 2) {
		    	bodyFace += 3;
		    }
		}
		else if (bodyType == 1) {
		    if (hatOffset < 0x8000) {
		    	cy3 += 4;
		    }
		    else {
		    	cy3 += 3;
		    }
		    
		    if (facing < 1) {
		    	cx2 += 4;
		    	cx3 += 4;
		    }
		    else {
		    	cx2 -= 4;
		    	cx3 -= 4;
		    }
		    
		    cy2 -= 2;
		    cy3 -= 2;
		    bodyFace += 6;
		}
		else if (bodyType == 2 || bodyType == 3) {
		    if (facing == 0 || facing == 1) {
		    	bodyFace += 7;
		    }
		    else {
		    	bodyFace += 8;
		    }
		    
		    if (bodyType == 2) {
			    cx3 += 8;
			    cx2 += 8;
			    cy3 -= 8;
			    cy2 -= 8;
		    }
		    headFace += 2;
		}
		
		int bodYId = bodyImage & 0xFF;
		if (GameWorld.images[bodYId] == null) return;
		// signed byte offsets packed in the frame data
		int ox2 = GameWorld.tileData[bodYId][bodyFace][3] & 0xFF;
		if (ox2 >= 128) ox2 -= 256;
		
		int oy2 = (GameWorld.tileData[bodYId][bodyFace][3] >> 8) & 0xFF;
		if (oy2 >= 128) oy2 -= 256;
		int fy = cy2 + oy2;
		
		if (facing == 1 || facing == 3) {
			int fx = cx2 - ox2;
			
			g.setClip(fx - (GameWorld.tileData[bodYId][bodyFace][2] & 0xFF), fy, GameWorld.tileData[bodYId][bodyFace][2] & 0xFF, GameWorld.tileData[bodYId][bodyFace][2] >> 8);
			DirectGraphics g2 = DirectUtils.getDirectGraphics(g);		
			g2.drawImage(GameWorld.images[bodYId][GameWorld.tileData[bodYId][bodyFace][0] >> 2], fx - (GameWorld.tileData[bodYId][bodyFace][2] & 0xFF) - (GameWorld.images[bodYId][GameWorld.tileData[bodYId][bodyFace][0] >> 2].getWidth() - (GameWorld.tileData[bodYId][bodyFace][1] & 0xFF) - (GameWorld.tileData[bodYId][bodyFace][2] & 0xFF)), fy - (GameWorld.tileData[bodYId][bodyFace][1] >> 8), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		}
		else {		
			int fx = cx2 + ox2;		
			g.setClip(fx, fy, GameWorld.tileData[bodYId][bodyFace][2] & 0xFF, GameWorld.tileData[bodYId][bodyFace][2] >> 8);
			DirectGraphics g2 = DirectUtils.getDirectGraphics(g);		
			
			g2.drawImage(GameWorld.images[bodYId][GameWorld.tileData[bodYId][bodyFace][0] >> 2], fx - (GameWorld.tileData[bodYId][bodyFace][1] & 0xFF), fy - (GameWorld.tileData[bodYId][bodyFace][1] >> 8), Graphics.TOP | Graphics.LEFT, 0);
		}
		
		int topY = fy;
		
		if (type == 0x82) {
			int headId = headImage & 0xFF;
			if (GameWorld.images[headId] == null) return;
			
			ox2 = GameWorld.tileData[headId][headFace][3] & 0xFF;
			if (ox2 >= 128) ox2 -= 256;
			
			oy2 = (GameWorld.tileData[headId][headFace][3] >> 8) & 0xFF;
			if (oy2 >= 128) oy2 -= 256;
			
			fy = cy3 + oy2;
					
			if (facing == 1 || facing == 3) {
				int fx =  cx3 - ox2;			
				g.setClip(fx - (GameWorld.tileData[headId][headFace][2] & 0xFF), fy, GameWorld.tileData[headId][headFace][2] & 0xFF, GameWorld.tileData[headId][headFace][2] >> 8);
				DirectGraphics g2 = DirectUtils.getDirectGraphics(g);		
				
				g2.drawImage(GameWorld.images[headId][GameWorld.tileData[headId][headFace][0] >> 2], fx - (GameWorld.tileData[headId][headFace][2] & 0xFF) - (GameWorld.images[headId][GameWorld.tileData[headId][headFace][0] >> 2].getWidth() - (GameWorld.tileData[headId][headFace][1] & 0xFF) - (GameWorld.tileData[headId][headFace][2] & 0xFF)), fy - (GameWorld.tileData[headId][headFace][1] >> 8), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			}
			else {			
				int fx = cx3 + ox2;
				
				g.setClip(fx, fy, GameWorld.tileData[headId][headFace][2] & 0xFF, GameWorld.tileData[headId][headFace][2] >> 8);
				DirectGraphics g2 = DirectUtils.getDirectGraphics(g);		
				
				g2.drawImage(GameWorld.images[headId][GameWorld.tileData[headId][headFace][0] >> 2], fx - (GameWorld.tileData[headId][headFace][1] & 0xFF), fy - (GameWorld.tileData[headId][headFace][1] >> 8), Graphics.TOP | Graphics.LEFT, 0);
			}
			
			if (fy < topY) topY = fy;
		}

		width = (bodyType == 1 || bodyType == 2) ? 1 : 0;
		height = 0;
		
		if (badgeTicks < 200 && badge >= 0) {
			int y = topY;
			if (badge >= 9) {
				y += 6;
				
				g.setClip(cx - 16, topY - 2, 32, 32);
				g.drawImage(Main.game.menu.themeImage,
						cx - 16 - 96,
						topY - 2 - 112,
						Graphics.TOP | Graphics.LEFT);
			}
			else {
				y -= 16;
			}
			
			g.setClip(cx - 8, y, 16, 16);
			g.drawImage(Main.game.menu.themeImage,
					cx - 8 - 16 * (BADGE_CELLS[badge] % 8),
					y - 16 * (BADGE_CELLS[badge] / 8),
					Graphics.TOP | Graphics.LEFT);
			
			badgeTicks++;
		}
		
		if (badgeTicks >= 200 || badge >= 9 || badge < 0) {
			g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
			g.setFont(GameCanvas.smallFont);
			if (this == GameScreen.world.player) {
				g.setColor(0, 192, 0);
			}
			else if (bodyType == 2 || bodyType == 3) {
				g.setColor(255, 128, 128);
			}
			else {
				g.setColor(255, 0, 0);
			}
			
			g.drawString(nick,
					cx,
					topY - GameCanvas.smallFont.getHeight() - 2,
					Graphics.TOP | Graphics.HCENTER);
		}
	}
}
