/*
 * Decodes a map object either from the network Connection or from a cached InputStream, writes it
 * back in the cached layout, and draws it. Type 156 is a filled rectangle whose colour is held in
 * variant. Types 158 and 159 carry a label instead of cells, types 120–127 carry no cells, and
 * every other type is a grid of tile indices into GameWorld.tileData, placed on screen by
 * slotOffsets for its style. The first paint scans the grid for extents and for an animated cell,
 * and later paints advance animated cells on a timer. Type 150 holds a shared GameWorld image
 * slot: split adds a reference to it and release frees it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

public final class MapObject extends Element {
  /**
   * One row per style: coefficients of column i and row j for the x and then y offset, in half
   * tiles. For style 0 with tileSize 16, cell (1,0) lands 16 pixels right and 8 down.
   */
  public static final int[][] slotOffsets = new int[][]{{2, -2, 1, 1},
                                                        {2, 0, 1, 2},
                                                        {2, 0, -1, 2}};

  /**
   * One row per style: offsets of the leftmost x, topmost y, rightmost x and bottommost y cell, as
   * coefficients of (width-1) and (height-1) in half tiles, used by paint to skip objects entirely
   * off screen.
   */
  public static final int[][] cornerOffsets = new int[][]{{0, -2, 0, 0, 2, 0, 1, 1},
                                                          {0, 0, 0, 0, 2, 0, 1, 2},
                                                          {0, 0, -1, 0, 2, 0, 0, 2}};

  // Default label text
  public static final String[] labels = {"Использовать", "Использовать", "Использовать", "Использовать",
                                         "Использовать", "Использовать", "Использовать", "Использовать"};

  /**
   * Tileset index for grid types, packed 24-bit colour for 156, and image slot for 150, which
   * stays -1 until paint acquires one.
   */
  public int variant = -1;
  public int style = -1;
  public int imageId = -1;
  /**
   * Indexed [row][column]; null for types 158, 159 and 120–127.
   */
  public byte[][] cells;
  public long nextTick;
  /**
   * -1 means the extents are not scanned yet, -2 means no animated cell was found, and otherwise
   * this is the column of the first animated cell, whose delay sets the timer.
   */
  public int activeX;
  public int activeY;
  /**
   * The start values are overwritten by the first cell's extents, after which they only widen.
   */
  public int minX = 64;
  public int minY = 64;
  public int maxX = -64;
  public int maxY = -64;
  public String text = null;
  public int extra;

  public MapObject() {
  }

  /** Whether an object of this type carries an id byte, on the network and in the cache. */
  private static boolean carriesId(int type) {
    // For example, type 10 (10 % 8 == 2) and type 150 carry an id byte, while type 122 does not,
    // because the modulo rule covers only types below 120.
    return ((type < 120) && (((type % 8) == 2) || ((type % 8) == 3) || ((type % 8) == 6) || ((type % 8) == 7)))
        || (type == 150);
  }

  /**
   * Grid coordinates become pixels as x*16/4, so x = 5 gives pixelX 20. The fields must be read in
   * exactly this order.
   */
  public MapObject(Connection connection, int type, int x, int y) throws IOException {
    this.type = type;
    pixelX = (x * 16) / 4;
    pixelY = (y * 16) / 4;
    if (type == 156) {
      width = connection.readShort();
      height = connection.readShort();
      // The colour comes as its low 16 bits followed by its high byte.
      variant = connection.readShort() | (connection.readUnsignedByte() << 16);
    } else {
      System.out.println("C  " + GameWorld.imageIds + " " + GameWorld.imageRefCounts + " " + variant);
      // Types from 168 up give (type-160)/8, so 176 gives 2. Types below 168 give 0.
      style = (type >= 168) ? ((type - 160) / 8) : 0;
      activeX = -1;
      drawX = pixelX;
      drawY = pixelY;
      if (carriesId(type)) {
        playerId = connection.readUnsignedByte();
        System.out.println("id " + playerId);
      }
      if (type == 150) {
        imageId = connection.readShort();
        System.out.println("Image " + imageId);
      } else {
        // Types from 160 up use type % 8, so 163 gives 3. Lower types use type / 8, so 42 gives 5.
        variant = (type >= 160) ? (type % 8) : (type / 8);
      }
      width = connection.readUnsignedByte();
      System.out.println("w " + width);
      height = connection.readUnsignedByte();
      System.out.println("h " + height);
      // Both sizes having the high bit set signals an extra tile-size byte. For example, 130, 129,
      // 8 gives a 2×1 grid with tileSize 32.
      if ((width >= 128) && (height >= 128)) {
        width = width % 128;
        height = height % 128;
        tileSize = (connection.readUnsignedByte() * 16) / 4;
        System.out.println(width + " " + height + " " + tileSize);
      }
      cells = null;
      if ((type == 158) || (type == 159)) {
        // Type 158 picks a label by index, and type 159 sends its own string with a one-byte
        // length.
        text = (type == 158) ? labels[connection.readUnsignedByte()] : connection.readString();
        extra = connection.readUnsignedByte();
      } else {
        if ((type >= 120) && (type < 128)) {
        } else {
          cells = new byte[height][width];
          for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
              cells[j][i] = connection.readByte();
            }
          }
        }
      }
    }
  }

  /**
   * x and y are already pixels here. The layout is what write(os) produces, apart from the
   * position.
   */
  public MapObject(InputStream is, int type, int x, int y) throws IOException {
    this.type = type;
    pixelX = x;
    pixelY = y;
    if (type == 156) {
      width = StreamUtil.readUnsignedShort(is);
      height = StreamUtil.readUnsignedShort(is);
      variant = StreamUtil.readUnsignedShort(is) | (StreamUtil.readUnsignedByte(is) << 16);
    } else {
      System.out.println("C  " + GameWorld.imageIds + " " + GameWorld.imageRefCounts + " " + variant);
      if (carriesId(type)) {
        playerId = StreamUtil.readUnsignedByte(is);
      }
      if (type == 150) {
        imageId = StreamUtil.readUnsignedShort(is);
      } else {
        variant = (type >= 160) ? (type % 8) : (type / 8);
      }
      style = (type >= 168) ? ((type - 160) / 8) : 0;
      activeX = -1;
      drawX = pixelX;
      drawY = pixelY;
      width = StreamUtil.readUnsignedByte(is);
      System.out.println("w " + width);
      height = StreamUtil.readUnsignedByte(is);
      System.out.println("h " + height);
      if ((width >= 128) && (height >= 128)) {
        width = width % 128;
        height = height % 128;
        tileSize = (StreamUtil.readUnsignedByte(is) * 16) / 4;
      }
      cells = null;
      if ((type == 158) || (type == 159)) {
        // The cached form stores this string with a two-byte length, unlike the network form.
        text = (type == 158) ? labels[StreamUtil.readUnsignedByte(is)] : StreamUtil.readShortString(is);
        extra = StreamUtil.readUnsignedByte(is);
      } else {
        if ((type >= 120) && (type < 128)) {
        } else {
          cells = new byte[height][width];
          for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
              // The cast back to byte turns stored values 128–255 into -128..-1, as readByte
              // gives.
              cells[j][i] = (byte) StreamUtil.readUnsignedByte(is);
            }
          }
        }
      }
    }
  }

  /**
   * For type 150, variant holds the image slot acquired in paint.
   */
  public final void release() {
    if (type == 150) {
      GameWorld.releaseImage(variant);
    }
  }

  /**
   * Must stay in step with the cached constructor. The position is not written, because that
   * constructor takes it as arguments.
   */
  public final void write(OutputStream os) throws IOException {
    if (type == 156) {
      StreamUtil.writeUnsignedShort(os, width);
      StreamUtil.writeUnsignedShort(os, height);
      StreamUtil.writeUnsignedShort(os, variant & 0xFFFF);
      StreamUtil.writeUnsignedByte(os, variant >> 16);
    } else {
      if (carriesId(type)) {
        StreamUtil.writeUnsignedByte(os, playerId);
      }
      if (type == 150) {
        StreamUtil.writeUnsignedShort(os, imageId);
      }
      // A tileSize other than 16 is flagged by adding 128 to both sizes and then appending
      // tileSize*4/16, so 32 is stored as 8.
      StreamUtil.writeUnsignedByte(os, (tileSize != 16) ? (width + 128) : width);
      StreamUtil.writeUnsignedByte(os, (tileSize != 16) ? (height + 128) : height);
      if (tileSize != 16) {
        StreamUtil.writeUnsignedByte(os, tileSize * 4 / 16);
      }
      if ((type == 158) || (type == 159)) {
        if (type == 158) {
          // All label entries are equal, so the first match, index 0, is written.
          for (int i = 0; i < labels.length; i++) {
            if (text.equals(labels[i])) {
              StreamUtil.writeUnsignedByte(os, i);
              break;
            }
          }
        } else {
          StreamUtil.writeShortString(os, text);
        }
        StreamUtil.writeUnsignedByte(os, extra);
      } else {
        if ((type >= 120) && (type < 128)) {
        } else {
          for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
              StreamUtil.writeUnsignedByte(os, cells[j][i]);
            }
          }
        }
      }
    }
  }

  /**
   * Cuts the grid into a leading square kept here and the remainder returned as a new object. For
   * example, with width 5 and height 2, this keeps columns 0–1 and the new object gets columns 2–4
   * at pixelX + 2*tileSize. The new object gets no playerId, imageId or text.
   */
  public final MapObject split() {
    byte[][] newCells1;
    byte[][] newCells2;
    MapObject mo = new MapObject();
    mo.activeX = -1;
    mo.type = type;
    mo.variant = variant;
    mo.style = style;
    mo.tileSize = tileSize;
    if (type == 150) {
      // Both objects now use the same image slot, so its reference count rises.
      GameWorld.imageRefCounts[variant]++;
    }
    if (width > height) {
      newCells1 = new byte[height][height];
      newCells2 = new byte[height][width - height];
      for (int x = 0; x < height; x++) {
        for (int y = 0; y < height; y++) {
          newCells1[y][x] = cells[y][x];
        }
      }
      for (int x = height; x < width; x++) {
        for (int y = 0; y < height; y++) {
          newCells2[y][x - height] = cells[y][x];
        }
      }
      mo.pixelX  = pixelX + (height * tileSize);
      mo.pixelY = pixelY;
      mo.width = width - height;
      mo.height = height;
      width = height;
    } else {
      newCells1 = new byte[width][width];
      newCells2 = new byte[height - width][width];
      for (int x = 0; x < width; x++) {
        for (int y = 0; y < width; y++) {
          newCells1[y][x] = cells[y][x];
        }
      }
      for (int x = 0; x < width; x++) {
        for (int y = width; y < height; y++) {
          newCells2[y - width][x] = cells[y][x];
        }
      }
      mo.pixelX = pixelX;
      mo.pixelY = pixelY + (width * tileSize);
      mo.width = width;
      mo.height = height - width;
      height = width;
    }
    cells = newCells1;
    mo.drawX = mo.pixelX;
    mo.drawY = mo.pixelY;
    mo.cells = newCells2;
    return mo;
  }

  /**
   * Type 150 acquires its image slot on first paint and draws nothing until that image has loaded.
   */
  public final void paint(Graphics g, int x, int y) {
    if (type == 150) {
      if (variant == -1) {
        variant = GameWorld.acquireImage(imageId);
      }
      if (GameWorld.images[variant] == null) {
        return;
      }
    }
    if (type == 156) {
      g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
      g.setColor(variant);
      // A zero size fills the whole screen
      if (width == 0 || height == 0) {
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
      } else {
        // Width scales by 4 and height by 2, so a 10×10 rectangle covers 40×20 pixels.
        g.fillRect(x, y, width * 16 / 4, height * 16 / 8);
      }
    } else {
      // On the first paint, every cell's tile entry widens the extents: element 3 packs the signed
      // x and y offsets, and element 2 packs the width and height. The first cell whose flags in
      // element 0 equal 1 becomes the timing cell.
      if (activeX == -1) {
        for (int z = 0; z < width; z++) {
          for (int i = 0; i < height; i++) {
            byte c = cells[i][z];
            if (c < GameWorld.tileData[variant].length) {
              // Low byte as a signed value, so 0xF0 gives -16.
              int cminX = GameWorld.tileData[variant][c][3] & 255;
              if (cminX >= 128) {
                cminX = cminX - 256;
              }
              int cminY = (GameWorld.tileData[variant][c][3] >> 8) & 255;
              if (cminY >= 128) {
                cminY = cminY - 256;
              }
              if (minX > cminX) {
                minX = cminX;
              }
              if (minY > cminY) {
                minY = cminY;
              }
              int tileWidth = GameWorld.tileData[variant][c][2] & 255;
              int tileHeight = (GameWorld.tileData[variant][c][2] >> 8) & 255;
              if (maxX < (cminX + tileWidth)) {
                maxX = cminX + tileWidth;
              }
              if (maxY < (cminY + tileHeight)) {
                maxY = cminY + tileHeight;
              }
              if ((activeX == -1) && ((GameWorld.tileData[variant][c][0] & 3) == 1)) {
                activeX = z;
                activeY = i;
                // The high bits of element 4 are a delay in steps of 125 ms, so 4 gives 500 ms.
                nextTick = System.currentTimeMillis() + ((GameWorld.tileData[variant][c][4] >> 8) * 125);
              }
            }
          }
        }
        if (activeX == -1) {
          activeX = -2;
        }
      } else if (activeX >= 0) {
        if (System.currentTimeMillis() >= nextTick) {
          for (int z = 0; z < width; z++) {
            for (int i = 0; i < height; i++) {
              byte c = cells[i][z];
              if (c < GameWorld.tileData[variant].length) {
                if ((GameWorld.tileData[variant][c][0] & 3) != 0) {
                  cells[i][z] += ((GameWorld.tileData[variant][c][4] & 255) >= 128)
                           ? ((GameWorld.tileData[variant][c][4] & 255) - 256)
                  : (GameWorld.tileData[variant][c][4] & 255);
                }
              }
            }
          }
          // The next delay is read from the timing cell's new tile index.
          nextTick = System.currentTimeMillis() + ((GameWorld.tileData[variant][cells[activeY][activeX]][4] >> 8) * 125);
        }
      }
      // Skips drawing when the object lies wholly past an edge. The edges are shifted by the tile
      // extents so that partly visible tiles still draw.
      if ((x + (((cornerOffsets[style][0] * (width - 1)) + (cornerOffsets[style][1] * (height - 1))) * tileSize / 2)
          >= GameCanvas.width - minX)
          || (y + (((cornerOffsets[style][2] * (width - 1)) + (cornerOffsets[style][3] * (height - 1))) * tileSize / 2)
              >= GameCanvas.height - minY)
          || (x + (((cornerOffsets[style][4] * (width - 1)) + (cornerOffsets[style][5] * (height - 1))) * tileSize / 2)
              < -maxX)
          || (y + (((cornerOffsets[style][6] * (width - 1)) + (cornerOffsets[style][7] * (height - 1))) * tileSize / 2)
              < -maxY)) {
        return;
      }
      drawCells(g, x, y);
    }
  }

  /**
   * Loops over the array's own dimensions and draws each tile at its slotOffsets position for the
   * style.
   */
  private void drawCells(Graphics g, int x, int y) {
    for (int j = 0; j < cells.length; j++) {
      for (int i = 0; i < cells[0].length; i++) {
        StreamUtil.drawSpriteFrame(g, x + (((slotOffsets[style][0] * i) + (slotOffsets[style][1] * j)) * tileSize / 2),
                                   y + (((slotOffsets[style][2] * i) + (slotOffsets[style][3] * j)) * tileSize / 2), variant, cells[j][i]);
      }
    }
  }
}
