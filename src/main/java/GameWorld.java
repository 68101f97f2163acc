/*
 * Keeps the element list of the current map, advances it once per tick, and draws it as an
 * isometric scene with a HUD on top. Elements come in through addElement or readElement; the first
 * storedCount entries are the ones writeElements serialises, alongside the bounds written by
 * writeBounds. update() needs a non-null player, then moves elements, checks blocking and trigger
 * zones, clamps the camera and depth-sorts the list that paint() then walks. The static image
 * tables form a reference-counted slot cache shared by every instance through acquireImage and
 * releaseImage.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {
	/**
	 * Entries of type 128..130 are cast to PlayerElement, and types below 120 and 158..159 to
	 * MapObject, so an element's type must match its class.
	 */
	public Vector elements;
	/**
	 * Count of entries kept at the front of elements; both insert paths place new entries at this
	 * index and then increment it.
	 */
	public int storedCount = 0;
	/**
	 * 1 draws the hudItems list, 2 draws kilobytes read plus a clock, and any other value draws
	 * neither.
	 */
	public int hudMode;

	public String[] hudLabels;
	/**
	 * Rows of {statId, value}; paint stops at the first row whose value is 0, or after 128 rows.
	 */
	public int[][] hudItems;
	/**
	 * Shown in tenths as coins[0] + coins[1] * 100, e.g. {5, 2} gives 205 and draws "$20.5".
	 */
	public int[] coins = new int[] { 0, 0 };
	public int progress;

	/**
	 * Parallel arrays indexed by HUD slot; paint reads hudTimers.length, so they must be set
	 * before the first paint.
	 */
	public int[] hudImageIds = null;
	public boolean[] hudFlipped = null;
	public int[] hudTimers = null;

	/**
	 * Held while setBadge and moveElement search the list and while paint removes hidden entries.
	 */
	public Object lock = new Object();

	/**
	 * Two rectangles {minX, minY, maxX, maxY} in pixels, with -99999/99999 meaning absent; update
	 * clamps cameraX - cameraY to bounds[1][0]..[1][2] and cameraX + cameraY to
	 * bounds[1][1]..[1][3].
	 */
	public int[][] bounds = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
	public int viewHeight = GameCanvas.height;
	/**
	 * Counts ticks during which viewHeight differs from the chat box top; easing starts only after
	 * 100.
	 */
	public int viewResizeTicks = 0;
	public PlayerElement player;

	public boolean leftPressed;
	public boolean upPressed;
	public boolean downPressed;
	public boolean rightPressed;
	public int cellId;
	public int cellVersion;
	public int currentCellId;
	public int cameraX;
	public int cameraY;
	/**
	 * Slot-indexed image cache: imageIds holds -1 for a free slot, imageRefCounts the number of
	 * holders, and slots below reservedImageCount are never freed.
	 */
	public static Image[][] images;
	public static int[] imageIds;
	public static int[] imageFormats;
	public static int[] imageRefCounts;
	public static int[] imageVersions;
	public static int[][][] tileData;
	public static int reservedImageCount;
	/**
	 * Makes the next overlap with a 122/123 zone fire even when the player was already inside;
	 * cleared once a zone fires.
	 */
	public static boolean viewReset = false;

	public GameWorld() {
		this.hudMode = 0;
		this.leftPressed = false;
		this.upPressed = false;
		this.downPressed = false;
		this.rightPressed = false;
	}

	/**
	 * Snaps the view height to the chat box instead of easing it, and arms viewReset so a zone
	 * under the player fires right away.
	 */
	public final void enterCell() {
		this.viewHeight = Main.game.chatBox.top;
		viewReset = true;
	}

	/**
	 * Each element is written as a type byte, then x and y divided by 4 (pixel 42 becomes 10),
	 * then its own data; readBounds and moveElement scale wire values back by 4.
	 */
	public final void writeElements(OutputStream out) throws IOException {
		StreamUtil.writeUnsignedByte(out, this.storedCount);
		System.out.println("Elements: " + this.storedCount);
		for (int i = 0; i < this.storedCount; i++) {
			Element element = (Element) this.elements.elementAt(i);
			StreamUtil.writeUnsignedByte(out, element.type);
			StreamUtil.writeUnsignedShort(out, element.pixelX * 4 / 16);
			StreamUtil.writeUnsignedShort(out, element.pixelY * 4 / 16);
			element.write(out);
		}
	}

	public final void addElement(Connection connection, boolean insert) throws IOException {
		Element element;
		// The first element of type 128..130 read while no player is set becomes the local player.
		if (((element = Element.readElement(connection)).type >= 128) && (element.type <= 130) && (this.player == null)) {
			this.player = ((PlayerElement) element);
			System.out.println("Added player");
		}
		// insert=true counts the element as stored; otherwise it is appended after the stored
		// block and not counted.
		if (insert) {
			this.elements.insertElementAt(element, this.storedCount);
			System.out.println("Insert before " + this.storedCount);
			this.storedCount += 1;
		} else {
			this.elements.addElement(element);
			System.out.println("Insert at last");
		}
	}

	public final void readElement(InputStream in) throws IOException {
		Element element = Element.readCachedElement(in);
		this.elements.insertElementAt(element, this.storedCount);
		this.storedCount += 1;
	}

	/**
	 * The flags byte selects which rectangles follow: bit 0 rectangle 0, bit 1 rectangle 1, each
	 * as four shorts multiplied by 4; a missing rectangle gets the -99999/99999 sentinels.
	 */
	public final void readBounds(InputStream in) throws IOException {
		System.out.println("read started");
		int type = StreamUtil.readUnsignedByte(in);
		if ((type & 0x1) != 0) {
			this.bounds[0][0] = (StreamUtil.readUnsignedShort(in) * 16 / 4);
			this.bounds[0][1] = (StreamUtil.readUnsignedShort(in) * 16 / 4);
			this.bounds[0][2] = (StreamUtil.readUnsignedShort(in) * 16 / 4);
			this.bounds[0][3] = (StreamUtil.readUnsignedShort(in) * 16 / 4);
		} else {
			this.bounds[0][0] = -99999;
			this.bounds[0][1] = -99999;
			this.bounds[0][2] = 99999;
			this.bounds[0][3] = 99999;
		}
		if ((type & 0x2) != 0) {
			// The x limits of rectangle 1 are signed because they bound cameraX - cameraY, which
			// can be negative.
			this.bounds[1][0] = (StreamUtil.readSignedShort(in) * 16 / 4);
			this.bounds[1][1] = (StreamUtil.readUnsignedShort(in) * 16 / 4);
			this.bounds[1][2] = (StreamUtil.readSignedShort(in) * 16 / 4);
			this.bounds[1][3] = (StreamUtil.readUnsignedShort(in) * 16 / 4);
		} else {
			this.bounds[1][0] = -99999;
			this.bounds[1][1] = -99999;
			this.bounds[1][2] = 99999;
			this.bounds[1][3] = 99999;
		}
		System.out.println("read finished for type " + type);
		try {
			// The calling thread is paused for one second after reading.
			Thread.sleep(1000L);
		} catch (Exception ignored) {
		}
	}

	public final void writeBounds(OutputStream out) throws IOException {
		// Flag bits are rebuilt from whether each rectangle's minX holds the sentinel, so a
		// rectangle is written only when readBounds would have read one; bounds[0][0] = 400 is
		// written as 100.
		int type = (this.bounds[0][0] == -99999 ? 0 : 1) | (this.bounds[1][0] == -99999 ? 0 : 2);
		StreamUtil.writeUnsignedByte(out, type);
		if ((type & 0x1) != 0) {
			StreamUtil.writeUnsignedShort(out, this.bounds[0][0] * 4 / 16);
			StreamUtil.writeUnsignedShort(out, this.bounds[0][1] * 4 / 16);
			StreamUtil.writeUnsignedShort(out, this.bounds[0][2] * 4 / 16);
			StreamUtil.writeUnsignedShort(out, this.bounds[0][3] * 4 / 16);
		}
		if ((type & 0x2) != 0) {
			StreamUtil.writeUnsignedShort(out, this.bounds[1][0] * 4 / 16);
			StreamUtil.writeUnsignedShort(out, this.bounds[1][1] * 4 / 16);
			StreamUtil.writeUnsignedShort(out, this.bounds[1][2] * 4 / 16);
			StreamUtil.writeUnsignedShort(out, this.bounds[1][3] * 4 / 16);
		}
	}

	public final void update() {
		// While the player has a non-zero pose or is still sliding towards drawX/drawY, turn and
		// walk keys are dropped, so input only acts on a settled player.
		if ((this.player.pose != 0)
				|| (this.player.drawX != this.player.pixelX)
				|| (this.player.drawY != this.player.pixelY)) {
			this.leftPressed = false;
			this.upPressed = false;
			this.rightPressed = false;
		}
		if (Main.game.mode == 0) {
			// Left turns facing down and wraps 0 to 3, right turns it up and wraps 3 to 0; a turn
			// also cancels walking this tick and records an entry under key 0 in pendingKeys.
			if (this.leftPressed) {
				this.player.facing -= 1;
				if (this.player.facing < 0) {
					this.player.facing = 3;
				}
				this.leftPressed = false;
				this.upPressed = false;
				Main.game.pendingKeys.put(new Long(0L), "");
			} else if (this.rightPressed) {
				this.player.facing += 1;
				if (this.player.facing > 3) {
					this.player.facing = 0;
				}
				this.rightPressed = false;
				this.upPressed = false;
				Main.game.pendingKeys.put(new Long(0L), "");
			}
			// Facing 0 walks +x, 2 walks -x, 1 walks +y and 3 walks -y, at 2 pixels per tick.
			if (this.upPressed) {
				if (this.player.facing == 0) {
					this.player.stepX = 2;
				} else if (this.player.facing == 2) {
					this.player.stepX = -2;
				}
				if (this.player.facing == 1) {
					this.player.stepY = 2;
				} else if (this.player.facing == 3) {
					this.player.stepY = -2;
				}
				this.player.animTick += 1;
			} else {
				// The walk frame is reset only once the player has reached its target.
				if ((this.player.pixelX == this.player.drawX)
						&& (this.player.pixelY == this.player.drawY)) {
					this.player.animTick = 0;
				}
				this.player.stepX = 0;
				this.player.stepY = 0;
			}
		} else {
			this.player.stepX = 0;
			this.player.stepY = 0;
		}
		// step every element 2 pixels towards its target position
		for (int i = 0; i < this.elements.size(); i++) {
			Element element;
			if (((element = (Element) this.elements.elementAt(i)).type >= 128)
					&& (element.type <= 130)) {
				PlayerElement playerElement = (PlayerElement) element;
				if ((playerElement != this.player)
						|| (playerElement.drawX != playerElement.pixelX)
						|| (playerElement.drawY != playerElement.pixelY)) {
					if (playerElement.drawX > playerElement.pixelX) {
						playerElement.pixelX += 2;
						playerElement.facing = 0;
					} else if (playerElement.drawX < playerElement.pixelX) {
						playerElement.pixelX -= 2;
						playerElement.facing = 2;
					} else if ((playerElement.drawX != playerElement.pixelX)
							&& (Math.abs(playerElement.drawX - playerElement.pixelX) < 2)) {
						playerElement.pixelX = playerElement.drawX;
					} else if (playerElement.drawY > playerElement.pixelY) {
						playerElement.pixelY += 2;
						playerElement.facing = 1;
					} else if (playerElement.drawY < playerElement.pixelY) {
						playerElement.pixelY -= 2;
						playerElement.facing = 3;
					} else if ((playerElement.drawY != playerElement.pixelY)
							&& (Math.abs(playerElement.drawY - playerElement.pixelY) < 2)) {
						playerElement.pixelY = playerElement.drawY;
					}
					// On arrival the pose and facing last received through moveElement take over
					// from the walking ones.
					if ((playerElement.drawX == playerElement.pixelX)
							&& (playerElement.drawY == playerElement.pixelY)) {
						playerElement.facing = playerElement.lastFacing;
						playerElement.pose = playerElement.lastPose;
						playerElement.animTick = 0;
					} else {
						playerElement.pose = 0;
						playerElement.animTick = playerElement.animTick + 1;
					}
				}
				// The step moves position and target together, so local walking keeps the two
				// equal and the catch-up code above stays idle.
				playerElement.pixelX += playerElement.stepX;
				playerElement.pixelY += playerElement.stepY;
				playerElement.drawX += playerElement.stepX;
				playerElement.drawY += playerElement.stepY;
			} else if ((element.type < 120) && (element.type % 2 == 1)
					&& (element.width != element.height)) {
				Element splitPart = ((MapObject) element).split();
				this.elements.insertElementAt(splitPart, i + 1);
			} else {
				MapObject object;
				// Map objects slide towards their target the same way as players, without changing
				// facing.
				if ((element.type < 120)
						&& (((object = (MapObject) element).drawX != object.pixelX) || (object.drawY != object.pixelY))) {
					if (object.drawX > object.pixelX) {
						object.pixelX += 2;
					} else if (object.drawX < object.pixelX) {
						object.pixelX -= 2;
					} else if ((object.drawX != object.pixelX)
							&& (Math.abs(object.drawX - object.pixelX) < 2)) {
						object.pixelX = object.drawX;
					} else if (object.drawY > object.pixelY) {
						object.pixelY += 2;
					} else if (object.drawY < object.pixelY) {
						object.pixelY -= 2;
					} else if ((object.drawY != object.pixelY)
							&& (Math.abs(object.drawY - object.pixelY) < 2)) {
						object.pixelY = object.drawY;
					}
				}
			}
		}
		// Position before this tick's step, used to tell entering a zone from being inside
		// already.
		int prevX = this.player.pixelX - this.player.stepX;
		int prevY = this.player.pixelY - this.player.stepY;
		for (int i = 0; i < this.elements.size(); i++) {
			Element element = (Element) this.elements.elementAt(i);
			// Blocking elements are type 127 and types below 120 with type % 8 == 1, padded by 4
			// pixels: x 100, width 2, tileSize 16 blocks player x from 96 to 131.
			if (((element.type == 127) || ((element.type < 120) && (element.type % 8 == 1)))
					&& (this.player.pixelX + 4 >= element.pixelX)
					&& (this.player.pixelY + 4 >= element.pixelY)
					&& (this.player.pixelX - 4 < element.pixelX
							+ element.width
							* element.tileSize)
					&& (this.player.pixelY - 4 < element.pixelY
							+ element.height
							* element.tileSize)) {
				// blocked: undo this step's movement
				this.player.pixelX -= this.player.stepX;
				this.player.pixelY -= this.player.stepY;
				this.player.drawX -= this.player.stepX;
				this.player.drawY -= this.player.stepY;
				this.upPressed = false;
				break;
			}
			// Zones 122 and 123 start task 13 when the player is inside now but the previous
			// position was outside; 122 also freezes the game, and while frozen no zone fires.
			if (!Main.game.frozen
					&& ((element.type == 122) || (element.type == 123))
					&& (this.player.pixelX >= element.pixelX)
					&& (this.player.pixelY >= element.pixelY)
					&& (this.player.pixelX < element.pixelX
							+ element.width
							* element.tileSize)
					&& (this.player.pixelY < element.pixelY
							+ element.height
							* element.tileSize)) {
				if (viewReset)
					System.out.println("Inside " + viewReset + " " + this.player);
				// trigger when entering the zone, or always right after a view reset
				if (viewReset
						|| (prevX < element.pixelX)
						|| (prevY < element.pixelY)
						|| (prevX >= element.pixelX
								+ element.width * 16)
						|| (prevY >= element.pixelY
								+ element.height * 16)) {
					viewReset = false;
					if (element.type == 122) {
						Main.game.frozen = true;
						this.upPressed = false;
					}
					Main.game.startTask(13);
					break;
				}
			} else if ((!Main.game.frozen)
					&& (element.type == 124)
					&& ((this.player.pixelX < element.pixelX)
							|| (this.player.pixelY < element.pixelY)
							|| (this.player.pixelX >= element.pixelX
									+ element.width * 16)
							|| (this.player.pixelY >= element.pixelY
									+ element.height * 16))
					&& (prevX >= element.pixelX) && (prevY >= element.pixelY)
					&& (prevX < element.pixelX + element.width * 16)
					&& (prevY < element.pixelY
							+ element.height * 16)) {
				// trigger when leaving the zone
				Main.game.startTask(13);
				break;
			}
		}
		if ((this.player.stepX != 0) || (this.player.stepY != 0))
			Main.game.pendingKeys.put(new Long(0L), "");
		// The camera target sits 16 pixels back on both axes from the player.
		this.cameraX = (this.player.pixelX - 16);
		this.cameraY = (this.player.pixelY - 16);
		// After 100 ticks of mismatch, viewHeight moves up to 2 pixels per tick towards the chat
		// box top.
		this.viewResizeTicks = (this.viewHeight == Main.game.chatBox.top ? 0
				: this.viewResizeTicks + 1);
		if (this.viewResizeTicks >= 100) {
			for (int i = 0; i < 2; i++)
				if (this.viewHeight < Main.game.chatBox.top) {
					this.viewHeight += 1;
				} else {
					if (this.viewHeight <= Main.game.chatBox.top)
						break;
					this.viewHeight -= 1;
				}
		}
		// keep the camera inside the map bounds
		int halfWidth = GameCanvas.width / 2;
		int diagonal = this.cameraX - this.cameraY;
		// A map narrower than the screen shrinks halfWidth to half its width, so both limits meet
		// and the camera is held at its centre.
		if (halfWidth * 2 >= this.bounds[1][2] - this.bounds[1][0]) {
			System.out.println("W is very big");
			halfWidth = (this.bounds[1][2] - this.bounds[1][0]) / 2;
		}
		if (diagonal < this.bounds[1][0] + halfWidth) {
			this.cameraX += (this.bounds[1][0] + halfWidth - diagonal) / 2;
			this.cameraY -= (this.bounds[1][0] + halfWidth - diagonal) / 2;
		} else if (diagonal > this.bounds[1][2] - halfWidth) {
			this.cameraX += (this.bounds[1][2] - halfWidth - diagonal) / 2;
			this.cameraY -= (this.bounds[1][2] - halfWidth - diagonal) / 2;
		}
		// The full viewHeight is used because paint halves x + y, so a span of viewHeight in the
		// sum covers viewHeight / 2 screen pixels.
		int halfHeight = this.viewHeight;
		diagonal = this.cameraX + this.cameraY;
		if (halfHeight * 2 >= this.bounds[1][3] - this.bounds[1][1]) {
			System.out.println("H is very big");
			halfHeight = (this.bounds[1][3] - this.bounds[1][1]) / 2;
		}
		if (diagonal < this.bounds[1][1] + halfHeight) {
			this.cameraX += (this.bounds[1][1] + halfHeight - diagonal) / 2;
			this.cameraY += (this.bounds[1][1] + halfHeight - diagonal) / 2;
		} else if (diagonal > this.bounds[1][3] - halfHeight) {
			this.cameraX += (this.bounds[1][3] - halfHeight - diagonal) / 2;
			this.cameraY += (this.bounds[1][3] - halfHeight - diagonal) / 2;
		}
		// depth sort: flat elements first, the rest by their centre's depth
		int i = 0;
		while (i < this.elements.size() - 1) {
			Element first = (Element) this.elements.elementAt(i);
			boolean flat1 = (first.type < 120)
					&& ((first.type % 8 == 0) || (first.type % 8 == 2))
					|| (first.type == 150) || (first.type >= 156);
			Element second = (Element) this.elements.elementAt(i + 1);
			boolean flat2 = (second.type < 120)
					&& ((second.type % 8 == 0) || (second.type % 8 == 2))
					|| (second.type == 150) || (second.type >= 156);
			if ((!flat1 && flat2)
					|| (!flat1 && !flat2
							&& first.pixelX + first.pixelY
									+ (first.width + first.height)
									* first.tileSize / 2 > second.pixelX
									+ second.pixelY
									+ (second.width + second.height)
									* second.tileSize / 2)) {
				this.elements.removeElementAt(i + 1);
				this.elements.insertElementAt(second, i);
				if (i > 0) {
					i--;
				}
				continue;
			}
			i++;
		}
	}

	/**
	 * Only the first element of type 128 or more with the given playerId is changed; the badge
	 * timer restarts at 0.
	 */
	public final void setBadge(int playerId, int badge) {
		synchronized (this.lock) {
			int size = this.elements.size();
			for (int i = 0; i < size; i++) {
				Element element;
				if ((element = (Element) this.elements.elementAt(i)).type >= 128) {
					if (element.playerId == playerId) {
						PlayerElement playerElement = (PlayerElement) element;
						playerElement.badge = badge;
						playerElement.badgeTicks = 0;
						return;
					}
				}
			}
		}
		System.out.println("Not found");
	}

	/**
	 * Only the target is set, and update slides the element to it. Low 12 bits of x and y are wire
	 * coordinates times 4; x >> 12 is the pose, (y >> 12) & 3 the facing and y >> 14 the state,
	 * e.g. y = 0x5064 gives drawY 400, facing 1, state 1.
	 */
	public final void moveElement(int type, int playerId, int x, int y) {
		// Group 0 covers types 0..127 and group 1 types 128..255; group 0 entries of type 120..127
		// match neither branch, and the search goes on.
		int group = type / 128;
		System.out.println("changePos " + (x & 0xFFF) + " "
				+ (y & 0xFFF));
		synchronized (this.lock) {
			int size = this.elements.size();
			for (int i = 0; i < size; i++) {
				Element element;
				if ((element = (Element) this.elements.elementAt(i)).type / 128 != group) {
					continue;
				}
				if (element.playerId == playerId) {
					System.out.println("Found element " + element.type);
					if (element.type >= 128) {
						PlayerElement playerElement = (PlayerElement) element;
						playerElement.drawX = ((x & 0xFFF) * 16 / 4);
						playerElement.drawY = ((y & 0xFFF) * 16 / 4);
						playerElement.lastPose = (x >> 12);
						playerElement.lastFacing = (y >> 12 & 0x3);
						playerElement.state = (y >> 14);
						return;
					}
					if (element.type < 120) {
						MapObject object = (MapObject) element;
						object.drawX = ((x & 0xFFF) * 16 / 4);
						object.drawY = ((y & 0xFFF) * 16 / 4);
						object.state = (y >> 14);
						return;
					}
				}
			}
		}
		System.out.println("Not found");
	}

	/**
	 * Other players of type 128..130 within a Manhattan distance under 64 pixels, leaving out
	 * those in pose 3.
	 */
	public final Vector nearbyPlayers() {
		Vector result = new Vector();
		for (int i = 0; i < this.elements.size(); i++) {
			Element element;
			if (((element = (Element) this.elements.elementAt(i)).type >= 128)
					&& (element.type <= 130)
					&& (element != this.player)
					&& (Math.abs(this.player.pixelX - element.pixelX)
							+ Math.abs(this.player.pixelY - element.pixelY) < 64)
					&& (((PlayerElement) element).pose != 3))
				result.addElement(element);
		}
		return result;
	}

	/**
	 * Types 158 and 159 whose rectangle contains the player's position, left edges inclusive and
	 * right edges exclusive.
	 */
	public final Vector nearbyObjects() {
		Vector result = new Vector();
		for (int i = 0; i < this.elements.size(); i++) {
			Element element;
			if (((element = (Element) this.elements.elementAt(i)).type < 158)
					|| (element.type > 159))
				continue;
			MapObject object = (MapObject) element;
			if ((object.pixelX <= this.player.pixelX)
					&& (object.pixelY <= this.player.pixelY)
					&& (object.pixelX + object.width * object.tileSize > this.player.pixelX)
					&& (object.pixelY + object.height * object.tileSize > this.player.pixelY))
				result.addElement(object);
		}
		return result;
	}

	public final void paint(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		g.setFont(GameCanvas.smallFont);
		int index = 0;
		int size = this.elements.size();
		while (index < size) {
			Element element = (Element) this.elements.elementAt(index);
			// Hidden elements are removed under the lock and released; index stays put, so the
			// element that slid down is checked next.
			if (element.hidden) {
				System.out.println("Deleting element " + index);
				synchronized (this.lock) {
					this.elements.removeElementAt(index);
				}
				element.release();
				System.out.println("doDelete " + index);
				size--;
				continue;
			}
			// Types 120..127 and 158..159 are never drawn. An element at the camera position lands
			// at (width / 2, viewHeight / 2), and one unit of x - y moves it one pixel sideways.
			if (((element.type < 120) || (element.type >= 128))
					&& ((element.type < 158) || (element.type > 159))) {
				element.paint(g, GameCanvas.width / 2 + element.pixelX
						- element.pixelY - (this.cameraX - this.cameraY),
						this.viewHeight / 2 + (element.pixelX + element.pixelY) / 2
								- (this.cameraX + this.cameraY) / 2);
			}
			index++;
		}
		g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(0, 0, 0);
		// Screen rows above the projected map top and below the projected map bottom are blacked
		// out.
		int mapTop = (this.viewHeight + this.bounds[1][1] - (this.cameraX + this.cameraY)) / 2;
		if (mapTop > 0) {
			g.fillRect(0, mapTop - GameCanvas.height, GameCanvas.width,
					GameCanvas.height);
		}
		int mapBottom = (this.viewHeight + this.bounds[1][3] - (this.cameraX + this.cameraY)) / 2;
		if (mapBottom < GameCanvas.height) {
			g.fillRect(0, mapBottom, GameCanvas.width, GameCanvas.height);
		}
		g.setColor(255, 255, 255);
		int money = this.coins[0] + this.coins[1] * 100;
		g.drawString("$" + money / 10 + "." + money % 10, GameCanvas.width * 7 / 8, 0, 24);
		if (this.progress > 0)
			g.drawString(this.progress + "%", GameCanvas.width / 8, 0, 20);
		if (this.hudMode == 1) {
			int textOffset = 8 - GameCanvas.smallFont.getHeight() / 2;
			int top = GameCanvas.smallFont.getHeight() + 1;
			int row = 0;
			// Each row is 16 pixels, icon at x 0 and text at x 18; stats up to 66 with a value
			// under 10 are red, and stat 16128 prints as minutes:seconds, so 125 shows "2:05".
			for (int i = 0; i < 128 && this.hudItems[i][1] != 0; i++) {
				int statId = this.hudItems[i][0];
				int value = this.hudItems[i][1];
				if ((statId <= 66) && (value < 10))
					g.setColor(255, 0, 0);
				else {
					g.setColor(255, 255, 255);
				}
				g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
				if (statId == 16128) {
					int seconds = value % 60;
					g.drawString(value / 60 + (seconds < 10 ? ":0" : ":")
							+ seconds, 18, top + row * 16 + textOffset, 20);
				} else {
					g.drawString(value + "", 18, top + row * 16 + textOffset, 20);
				}
				StreamUtil.drawIcon(g, statId, 0, top + row * 16);
				row++;
			}
			g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		} else if (this.hudMode == 2) {
			int textOffset = 8 - GameCanvas.smallFont.getHeight() / 2;
			int top = GameCanvas.smallFont.getHeight() + 1;
			g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
			g.drawString(Main.game.connection.bytesRead / 1024
					+ " Kb", 18, top + textOffset, 20);
			// Uses the device's local hour and minute, with the minute padded to two digits.
			Calendar calendar = Calendar.getInstance();
			g.drawString(calendar.get(Calendar.HOUR_OF_DAY)
					+ ":"
					+ (calendar.get(Calendar.MINUTE) < 10 ? "0" : "")
					+ calendar.get(Calendar.MINUTE), 18, top + 16 + textOffset, 20);
		}
		// Each slot with time left draws its icon above the chat box plus a strip of the theme
		// image offset 5 or 6 tiles by hudFlipped; one tick is used per paint.
		for (int i = 0; i < this.hudTimers.length; i++)
			if (this.hudTimers[i] > 0) {
				StreamUtil.drawIcon(g, this.hudImageIds[i], 16 * i, Main.game.chatBox.top - 16);
				g.drawImage(Main.game.menu.themeImage, 16 * i - 16 * (this.hudFlipped[i] ? 5 : 6), Main.game.chatBox.top - 16 - 96, 20);
				this.hudTimers[i] -= 1;
			}
		g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	}

	/**
	 * A single pass checks each slot for a match or a free marker, so the first slot that is
	 * either wins; a match adds a holder, and a free slot is claimed with count 1.
	 */
	public static int acquireImage(int imageId) {
		for (int i = 0; i < GameWorld.images.length; i++)
			System.out.println("refImage " + i + " "
					+ GameWorld.imageIds[i] + " "
					+ GameWorld.imageRefCounts[i] + " "
					+ imageId);
		for (int i = 0; i < GameWorld.images.length; i++) {
			if (GameWorld.imageIds[i] == imageId) {
				GameWorld.imageRefCounts[i] += 1;
				return i;
			}
			if (GameWorld.imageIds[i] == -1) {
				GameWorld.imageIds[i] = imageId;
				GameWorld.imageRefCounts[i] = 1;
				try {
					// If loadImage reports the image unavailable, a type 1 message [1, id low
					// byte, id high byte] asks the connection for it; errors are printed and the
					// slot is still returned.
					if (!Main.game.loadImage(i)) {
						// not available locally: request it over the connection
						Main.game.connection
								.write((byte) 1,
										new byte[] {
												1,
												(byte) (GameWorld.imageIds[i] & 0xFF),
												(byte) (GameWorld.imageIds[i] >> 8) });
						System.out.println("refImage. Getting image "
								+ GameWorld.imageIds[i]);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return i;
			}
		}
		// -1 means every slot is taken by other images.
		return -1;
	}

	/**
	 * The image, id and tile data are cleared only when the count drops to exactly zero.
	 */
	public static void releaseImage(int slot) {
		for (int i = 0; i < GameWorld.images.length; i++)
			System.out.println("unrefImage " + i + " "
					+ GameWorld.imageIds[i] + " "
					+ GameWorld.imageRefCounts[i]);
		// slots below reservedImageCount are never released
		if (slot < GameWorld.reservedImageCount)
			return;
		GameWorld.imageRefCounts[slot]--;
		if (GameWorld.imageRefCounts[slot] == 0) {
			GameWorld.images[slot] = null;
			GameWorld.imageIds[slot] = -1;
			GameWorld.tileData[slot] = null;
		}
	}
}
