import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

public final class MapObject extends Element {
  public static final int[][] slotOffsets = new int[][]{{2, -2, 1, 1},
                                                        {2, 0, 1, 2},
                                                        {2, 0, -1, 2}};

  public static final int[][] cornerOffsets = new int[][]{{0, -2, 0, 0, 2, 0, 1, 1},
                                                          {0, 0, 0, 0, 2, 0, 1, 2},
                                                          {0, 0, -1, 0, 2, 0, 0, 2}};

  // Default label text
  public static final String[] labels = {"Использовать", "Использовать", "Использовать", "Использовать",
                                         "Использовать", "Использовать", "Использовать", "Использовать"};

  public int variant = -1;
  public int style = -1;
  public int imageIndex = -1;
  public byte[][] cells;
  public long nextTick;
  public int activeX;
  public int activeY;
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
    return ((type < 120) && (((type % 8) == 2) || ((type % 8) == 3) || ((type % 8) == 6) || ((type % 8) == 7)))
        || (type == 150);
  }

  public MapObject(Connection connection, int type, int x, int y) throws IOException {
    this.type = type;
    pixelX = (x * 16) / 4;
    pixelY = (y * 16) / 4;
    if (type == 156) {
      mirrored = connection.readShort();
      frameIndex = connection.readShort();
      variant = connection.readShort() | (connection.readUnsignedByte() << 16);
    } else {
      System.out.println("C  " + GameWorld.imageIds + " " + GameWorld.imageRefCounts + " " + variant);
      style = (type >= 168) ? ((type - 160) / 8) : 0;
      activeX = -1;
      drawX = pixelX;
      drawY = pixelY;
      if (carriesId(type)) {
        playerId = connection.readUnsignedByte();
        System.out.println("id " + playerId);
      }
      if (type == 150) {
        imageIndex = connection.readShort();
        System.out.println("Image " + imageIndex);
      } else {
        variant = (type >= 160) ? (type % 8) : (type / 8);
      }
      mirrored = connection.readUnsignedByte();
      System.out.println("w " + mirrored);
      frameIndex = connection.readUnsignedByte();
      System.out.println("h " + frameIndex);
      if ((mirrored >= 128) && (frameIndex >= 128)) {
        mirrored = mirrored % 128;
        frameIndex = frameIndex % 128;
        tileSize = (connection.readUnsignedByte() * 16) / 4;
        System.out.println(mirrored + " " + frameIndex + " " + tileSize);
      }
      cells = null;
      if ((type == 158) || (type == 159)) {
        text = (type == 158) ? labels[connection.readUnsignedByte()] : connection.readString();
        extra = connection.readUnsignedByte();
      } else {
        if ((type >= 120) && (type < 128)) {
        } else {
          cells = new byte[frameIndex][mirrored];
          for (int j = 0; j < frameIndex; j++) {
            for (int i = 0; i < mirrored; i++) {
              cells[j][i] = connection.readByte();
            }
          }
        }
      }
    }
  }

  public MapObject(InputStream is, int type, int x, int y) throws IOException {
    this.type = type;
    pixelX = x;
    pixelY = y;
    if (type == 156) {
      mirrored = StreamUtil.readUnsignedShort(is);
      frameIndex = StreamUtil.readUnsignedShort(is);
      variant = StreamUtil.readUnsignedShort(is) | (StreamUtil.readUnsignedByte(is) << 16);
    } else {
      System.out.println("C  " + GameWorld.imageIds + " " + GameWorld.imageRefCounts + " " + variant);
      if (carriesId(type)) {
        playerId = StreamUtil.readUnsignedByte(is);
      }
      if (type == 150) {
        imageIndex = StreamUtil.readUnsignedShort(is);
      } else {
        variant = (type >= 160) ? (type % 8) : (type / 8);
      }
      style = (type >= 168) ? ((type - 160) / 8) : 0;
      activeX = -1;
      drawX = pixelX;
      drawY = pixelY;
      mirrored = StreamUtil.readUnsignedByte(is);
      System.out.println("w " + mirrored);
      frameIndex = StreamUtil.readUnsignedByte(is);
      System.out.println("h " + frameIndex);
      if ((mirrored >= 128) && (frameIndex >= 128)) {
        mirrored = mirrored % 128;
        frameIndex = frameIndex % 128;
        tileSize = (StreamUtil.readUnsignedByte(is) * 16) / 4;
      }
      cells = null;
      if ((type == 158) || (type == 159)) {
        text = (type == 158) ? labels[StreamUtil.readUnsignedByte(is)] : StreamUtil.readShortString(is);
        extra = StreamUtil.readUnsignedByte(is);
      } else {
        if ((type >= 120) && (type < 128)) {
        } else {
          cells = new byte[frameIndex][mirrored];
          for (int j = 0; j < frameIndex; j++) {
            for (int i = 0; i < mirrored; i++) {
              cells[j][i] = (byte) StreamUtil.readUnsignedByte(is);
            }
          }
        }
      }
    }
  }

  public final void release() {
    if (type == 150) {
      GameWorld.releaseImage(variant);
    }
  }

  public final void write(OutputStream os) throws IOException {
    if (type == 156) {
      StreamUtil.writeUnsignedShort(os, mirrored);
      StreamUtil.writeUnsignedShort(os, frameIndex);
      StreamUtil.writeUnsignedShort(os, variant & 0xFFFF);
      StreamUtil.writeUnsignedByte(os, variant >> 16);
    } else {
      if (carriesId(type)) {
        StreamUtil.writeUnsignedByte(os, playerId);
      }
      if (type == 150) {
        StreamUtil.writeUnsignedShort(os, imageIndex);
      }
      StreamUtil.writeUnsignedByte(os, (tileSize != 16) ? (mirrored + 128) : mirrored);
      StreamUtil.writeUnsignedByte(os, (tileSize != 16) ? (frameIndex + 128) : frameIndex);
      if (tileSize != 16) {
        StreamUtil.writeUnsignedByte(os, tileSize * 4 / 16);
      }
      if ((type == 158) || (type == 159)) {
        if (type == 158) {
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
          for (int j = 0; j < frameIndex; j++) {
            for (int i = 0; i < mirrored; i++) {
              StreamUtil.writeUnsignedByte(os, cells[j][i]);
            }
          }
        }
      }
    }
  }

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
      GameWorld.imageRefCounts[variant]++;
    }
    if (mirrored > frameIndex) {
      newCells1 = new byte[frameIndex][frameIndex];
      newCells2 = new byte[frameIndex][mirrored - frameIndex];
      for (int x = 0; x < frameIndex; x++) {
        for (int y = 0; y < frameIndex; y++) {
          newCells1[y][x] = cells[y][x];
        }
      }
      for (int x = frameIndex; x < mirrored; x++) {
        for (int y = 0; y < frameIndex; y++) {
          newCells2[y][x - frameIndex] = cells[y][x];
        }
      }
      mo.pixelX  = pixelX + (frameIndex * tileSize);
      mo.pixelY = pixelY;
      mo.mirrored = mirrored - frameIndex;
      mo.frameIndex = frameIndex;
      mirrored = frameIndex;
    } else {
      newCells1 = new byte[mirrored][mirrored];
      newCells2 = new byte[frameIndex - mirrored][mirrored];
      for (int x = 0; x < mirrored; x++) {
        for (int y = 0; y < mirrored; y++) {
          newCells1[y][x] = cells[y][x];
        }
      }
      for (int x = 0; x < mirrored; x++) {
        for (int y = mirrored; y < frameIndex; y++) {
          newCells2[y - mirrored][x] = cells[y][x];
        }
      }
      mo.pixelX = pixelX;
      mo.pixelY = pixelY + (mirrored * tileSize);
      mo.mirrored = mirrored;
      mo.frameIndex = frameIndex - mirrored;
      frameIndex = mirrored;
    }
    cells = newCells1;
    mo.drawX = mo.pixelX;
    mo.drawY = mo.pixelY;
    mo.cells = newCells2;
    return mo;
  }

  public final void paint(Graphics g, int x, int y) {
    if (type == 150) {
      if (variant == -1) {
        variant = GameWorld.acquireImage(imageIndex);
      }
      if (GameWorld.images[variant] == null) {
        return;
      }
    }
    if (type == 156) {
      g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
      g.setColor(variant);
      // A zero size fills the whole screen
      if (mirrored == 0 || frameIndex == 0) {
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
      } else {
        g.fillRect(x, y, mirrored * 16 / 4, frameIndex * 16 / 8);
      }
    } else {
      if (activeX == -1) {
        for (int z = 0; z < mirrored; z++) {
          for (int i = 0; i < frameIndex; i++) {
            byte c = cells[i][z];
            if (c < GameWorld.tileData[variant].length) {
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
              int width = GameWorld.tileData[variant][c][2] & 255;
              int height = (GameWorld.tileData[variant][c][2] >> 8) & 255;
              if (maxX < (cminX + width)) {
                maxX = cminX + width;
              }
              if (maxY < (cminY + height)) {
                maxY = cminY + height;
              }
              if ((activeX == -1) && ((GameWorld.tileData[variant][c][0] & 3) == 1)) {
                activeX = z;
                activeY = i;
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
          for (int z = 0; z < mirrored; z++) {
            for (int i = 0; i < frameIndex; i++) {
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
          nextTick = System.currentTimeMillis() + ((GameWorld.tileData[variant][cells[activeY][activeX]][4] >> 8) * 125);
        }
      }
      if ((x + (((cornerOffsets[style][0] * (mirrored - 1)) + (cornerOffsets[style][1] * (frameIndex - 1))) * tileSize / 2)
          >= GameCanvas.width - minX)
          || (y + (((cornerOffsets[style][2] * (mirrored - 1)) + (cornerOffsets[style][3] * (frameIndex - 1))) * tileSize / 2)
              >= GameCanvas.height - minY)
          || (x + (((cornerOffsets[style][4] * (mirrored - 1)) + (cornerOffsets[style][5] * (frameIndex - 1))) * tileSize / 2)
              < -maxX)
          || (y + (((cornerOffsets[style][6] * (mirrored - 1)) + (cornerOffsets[style][7] * (frameIndex - 1))) * tileSize / 2)
              < -maxY)) {
        return;
      }
      drawCells(g, x, y);
    }
  }

  private void drawCells(Graphics g, int x, int y) {
    for (int j = 0; j < cells.length; j++) {
      for (int i = 0; i < cells[0].length; i++) {
        StreamUtil.drawSpriteFrame(g, x + (((slotOffsets[style][0] * i) + (slotOffsets[style][1] * j)) * tileSize / 2),
                                   y + (((slotOffsets[style][2] * i) + (slotOffsets[style][3] * j)) * tileSize / 2), variant, cells[j][i]);
      }
    }
  }
}
