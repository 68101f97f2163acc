/*
 * Decodes a player record from the connection: packed coordinates whose top four bits carry pose
 * and facing, then a player id, type-dependent image ids and a nickname. paint acquires the body
 * image slot, plus a head slot for type 0x82, from GameWorld on first use. It then picks frames
 * from pose, facing and animTick and draws them, mirrored for facings 1 and 3. Above the sprite it
 * shows a badge for up to 200 paints and the nickname. release returns whichever slots paint
 * acquired.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PlayerElement extends Element {
	/**
	 * Walk cycle used in pose 0; each entry is held for ANIM_RATE ticks.
	 */
	public static final int[] ANIM_FRAMES = new int[] { 0, 1, 0, 2 };
	public static final int ANIM_RATE   = 3;
	
	/**
	 * Cell indices into the theme image, laid out as 8 columns of 16-pixel cells and indexed by
	 * badge.
	 */
	public static final int[] BADGE_CELLS = new int[] { 43, 48, 49, 50, 51, 56, 57, 58, 59, 64, 65, 66 };
	
	public int stepX;
	public int stepY;
	public int pose;
	public int facing;
	
	public int lastPose;
	public int lastFacing;
	
	public int hatOffset;
	public int bodyImageId;
	public int headImageId;
	/**
	 * Stays -1 until paint acquires a slot. Once set, the low byte is the GameWorld slot and the
	 * higher bits are the base frame.
	 */
	public int bodyImage = -1;
	public int headImage = -1;
	public String nick;
	
	public int animTick;
	public int badge = -1;
	public int badgeTicks = 0;

	public PlayerElement(Connection connection, int type, int cellX, int cellY) throws IOException {
		super();
		this.type = type;
		// The low 12 bits hold a quarter-unit coordinate and the top 4 bits hold pose. For
		// example, 0x2005 gives pixelX 20 and pose 2. cellY carries facing the same way.
		this.pixelX = (cellX & 0xFFF) * 16 / 4;
		this.pose = cellX >> 12;
		this.pixelY = (cellY & 0xFFF) * 16 / 4;
		this.facing = cellY >> 12;
		this.width = 0;
		this.height = 0;
		this.state = 0;
		this.drawX = this.pixelX;
		this.drawY = this.pixelY;
		this.lastPose = pose;
		this.lastFacing = this.facing;
		this.animTick = 0;
		
		playerId = connection.readInt();
		
		if (type == 0x80) {
			hatOffset = connection.readShort();
		}
		else if (type == 0x81 || type == 0x82) {
			// The 24-bit id splits as follows: paint uses its low 16 bits to find the image and
			// its top byte as the base frame.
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
		
		// The exception comes only after the nick is read, so the whole record has been consumed
		// first.
		if (type == 0x80) {
			throw new IOException("Player 128 deprecated");
		}
		System.out.println("Player " +
				type + " " + cellX + " " + cellY + " " + bodyImageId + " " + headImageId);
	}

	
	/**
	 * Only slots that were actually acquired (>= 0) are released, and only the low byte is used as
	 * the slot.
	 */
	public final void release() {
		if (bodyImage >= 0) {
			GameWorld.releaseImage(bodyImage & 0xFF);
		}
		if (type == 0x82 && headImage >= 0) {
			GameWorld.releaseImage(headImage & 0xFF);
		}
	}

	public final void paint(Graphics g, int cx, int cy) {
		// A failed acquire returns -1, and OR-ing -1 with the frame bits still gives -1, so the
		// checks below catch it. Example: id 0x030007 with slot 5 gives 0x0305, meaning slot 5 and
		// base frame 3.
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

		// Drawing is skipped when off-screen, with a 32-pixel margin on each side and a 64-pixel
		// margin below.
		if (cx < -32 || cx >= GameCanvas.width + 32 ||
				cy < -32 || cy >= GameCanvas.height + 64) {
			return;
		}
		
	    int bodyFace = 0;
	    int headFace = 0;
	    int hatRot = 0;
	    int bodyY = cy;
	    int bodyX = cx;
	    int headY = cy;
	    int headX = cx;
	    
	    g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	    
	    bodyFace = (bodyImage >> 8);
	    headFace = (headImage >> 8);
	    
	    // Facings 2 and 3 use the next head frame.
	    if (facing >= 2) {
	    	headFace++;
	    }
	    
		// Example: animTick 7 gives 7/3 = 2, which selects ANIM_FRAMES[2] = 0. Facing 2 or higher
		// shifts to the frame set 3 further on.
		if (pose == 0) {
		    bodyFace += ANIM_FRAMES[(animTick / ANIM_RATE) % 4];
		    if (facing >= 2) {
		    	bodyFace += 3;
		    }
		}
		else if (pose == 1) {
		    // Pose 1 uses body frame +6 and moves 4 pixels toward the facing. The head drops 4 or
		    // 3 pixels depending on hatOffset, and both parts rise 2.
		    if (hatOffset < 0x8000) {
		    	headY += 4;
		    }
		    else {
		    	headY += 3;
		    }
		    
		    if (facing < 1) {
		    	bodyX += 4;
		    	headX += 4;
		    }
		    else {
		    	bodyX -= 4;
		    	headX -= 4;
		    }
		    
		    bodyY -= 2;
		    headY -= 2;
		    bodyFace += 6;
		}
		else if (pose == 2 || pose == 3) {
		    // Poses 2 and 3 use body frame 7 or 8 by facing and head frame +2. Pose 2 is also
		    // shifted 8 pixels right and up.
		    if (facing == 0 || facing == 1) {
		    	bodyFace += 7;
		    }
		    else {
		    	bodyFace += 8;
		    }
		    
		    if (pose == 2) {
			    headX += 8;
			    bodyX += 8;
			    headY -= 8;
			    bodyY -= 8;
		    }
		    headFace += 2;
		}
		
		int bodyId = bodyImage & 0xFF;
		if (GameWorld.images[bodyId] == null) return;
		// signed byte offsets packed in the frame data
		int offsetX = GameWorld.tileData[bodyId][bodyFace][3] & 0xFF;
		// For example, 0xF0 becomes -16.
		if (offsetX >= 128) offsetX -= 256;
		
		int offsetY = (GameWorld.tileData[bodyId][bodyFace][3] >> 8) & 0xFF;
		if (offsetY >= 128) offsetY -= 256;
		int fy = bodyY + offsetY;
		
		// When mirrored, offsetX is subtracted and the clip extends left of fx by the frame width.
		// Because the image is flipped, the source x is measured from the right edge: image width
		// - source x - frame width. Entry [1] holds source x and y, and entry [2] holds clip width
		// and height.
		if (facing == 1 || facing == 3) {
			int fx = bodyX - offsetX;
			
			g.setClip(fx - (GameWorld.tileData[bodyId][bodyFace][2] & 0xFF), fy, GameWorld.tileData[bodyId][bodyFace][2] & 0xFF, GameWorld.tileData[bodyId][bodyFace][2] >> 8);
			DirectGraphics g2 = DirectUtils.getDirectGraphics(g);		
			g2.drawImage(GameWorld.images[bodyId][GameWorld.tileData[bodyId][bodyFace][0] >> 2], fx - (GameWorld.tileData[bodyId][bodyFace][2] & 0xFF) - (GameWorld.images[bodyId][GameWorld.tileData[bodyId][bodyFace][0] >> 2].getWidth() - (GameWorld.tileData[bodyId][bodyFace][1] & 0xFF) - (GameWorld.tileData[bodyId][bodyFace][2] & 0xFF)), fy - (GameWorld.tileData[bodyId][bodyFace][1] >> 8), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		}
		else {		
			int fx = bodyX + offsetX;		
			g.setClip(fx, fy, GameWorld.tileData[bodyId][bodyFace][2] & 0xFF, GameWorld.tileData[bodyId][bodyFace][2] >> 8);
			DirectGraphics g2 = DirectUtils.getDirectGraphics(g);		
			
			g2.drawImage(GameWorld.images[bodyId][GameWorld.tileData[bodyId][bodyFace][0] >> 2], fx - (GameWorld.tileData[bodyId][bodyFace][1] & 0xFF), fy - (GameWorld.tileData[bodyId][bodyFace][1] >> 8), Graphics.TOP | Graphics.LEFT, 0);
		}
		
		// Tracks the highest top among the drawn parts, so the badge and nick sit above both.
		int topY = fy;
		
		if (type == 0x82) {
			int headId = headImage & 0xFF;
			if (GameWorld.images[headId] == null) return;
			
			offsetX = GameWorld.tileData[headId][headFace][3] & 0xFF;
			if (offsetX >= 128) offsetX -= 256;
			
			offsetY = (GameWorld.tileData[headId][headFace][3] >> 8) & 0xFF;
			if (offsetY >= 128) offsetY -= 256;
			
			fy = headY + offsetY;
					
			if (facing == 1 || facing == 3) {
				int fx =  headX - offsetX;			
				g.setClip(fx - (GameWorld.tileData[headId][headFace][2] & 0xFF), fy, GameWorld.tileData[headId][headFace][2] & 0xFF, GameWorld.tileData[headId][headFace][2] >> 8);
				DirectGraphics g2 = DirectUtils.getDirectGraphics(g);		
				
				g2.drawImage(GameWorld.images[headId][GameWorld.tileData[headId][headFace][0] >> 2], fx - (GameWorld.tileData[headId][headFace][2] & 0xFF) - (GameWorld.images[headId][GameWorld.tileData[headId][headFace][0] >> 2].getWidth() - (GameWorld.tileData[headId][headFace][1] & 0xFF) - (GameWorld.tileData[headId][headFace][2] & 0xFF)), fy - (GameWorld.tileData[headId][headFace][1] >> 8), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			}
			else {			
				int fx = headX + offsetX;
				
				g.setClip(fx, fy, GameWorld.tileData[headId][headFace][2] & 0xFF, GameWorld.tileData[headId][headFace][2] >> 8);
				DirectGraphics g2 = DirectUtils.getDirectGraphics(g);		
				
				g2.drawImage(GameWorld.images[headId][GameWorld.tileData[headId][headFace][0] >> 2], fx - (GameWorld.tileData[headId][headFace][1] & 0xFF), fy - (GameWorld.tileData[headId][headFace][1] >> 8), Graphics.TOP | Graphics.LEFT, 0);
			}
			
			if (fy < topY) topY = fy;
		}

		width = (pose == 1 || pose == 2) ? 1 : 0;
		height = 0;
		
		// Badges 9 and up draw a 32x32 backing taken from theme offset (96,112) and sit 6 pixels
		// below topY. Other badges sit 16 pixels above topY. Example: badge 0 maps to cell 43,
		// which is column 3, row 5, giving source (48,80).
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
			
			// Counts paints rather than elapsed time.
			badgeTicks++;
		}
		
		// The nick is drawn once the badge expires, always alongside badges 9 and up, and when
		// there is no badge. It is green for the local player, pink for poses 2 and 3 and red
		// otherwise.
		if (badgeTicks >= 200 || badge >= 9 || badge < 0) {
			g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
			g.setFont(GameCanvas.smallFont);
			if (this == GameScreen.world.player) {
				g.setColor(0, 192, 0);
			}
			else if (pose == 2 || pose == 3) {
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
