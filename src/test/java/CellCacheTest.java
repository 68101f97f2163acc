/*
 * Checks the byte format of a cached cell. CELL is read through readBounds and readElement, the
 * bounds and five elements are checked, and writeBounds plus writeElements must give back the same
 * bytes. Smaller tests check that a split wall part keeps its tile size and cell, that a zero flag
 * gives open bounds and writes back as one zero byte, and that type 0x81 is refused.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class CellCacheTest {
  /** A cached cell as saveCellToStore writes it, less the image list: bounds, then the elements. */
  private static final int[] CELL = {
    3, 0, 0, 0, 0, 40, 0, 40, 0,  0xF0, 0xFF, 0, 0, 40, 0, 80, 0,
    5,
    0, 4, 0, 8, 0,  2, 1,  3, 4,                       // floor tile, 2x1 cells
    9, 0, 0, 0, 0,  129, 129, 8,  5,                   // wall, 1x1 cells of 32 pixels
    156, 4, 0, 4, 0,  20, 0, 10, 0,  0x34, 0x12, 0x56, // colour rectangle
    158, 8, 0, 8, 0,  1, 1,  0,  7,                    // action object with a label
    159, 8, 0, 12, 0,  1, 1,  4, 'S', 'i', 'g', 'n',  3,
  };

  /**
   * Keeps the low byte of each int, so 0xF0 and 0xFF become negative bytes; this lets the table be
   * written in unsigned values.
   */
  private static byte[] bytes(int[] values) {
    byte[] data = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      data[i] = (byte) values[i];
    }
    return data;
  }

  @Test
  public void theCachedCellIsReadBackAndWrittenAgainUnchanged() throws IOException {
    GameWorld world = new GameWorld();
    world.elements = new java.util.Vector();
    ByteArrayInputStream in = new ByteArrayInputStream(bytes(CELL));
    world.readBounds(in);
    // The element count follows the bounds as one unsigned byte, here 5.
    int count = StreamUtil.readUnsignedByte(in);
    for (int i = 0; i < count; i++) {
      world.readElement(in);
    }
    assertArrayEquals(new int[] {0, 0, 160, 160}, world.bounds[0]);
    // The bytes 0xF0, 0xFF read little-endian give -16, and the test expects -64, so stored values
    // are scaled by four: 40 gives 160 and 80 gives 320.
    assertArrayEquals(new int[] {-64, 0, 160, 320}, world.bounds[1]);
    assertEquals(5, world.storedCount);
    MapObject floor = (MapObject) world.elements.elementAt(0);
    // The stored 4 times four gives 16, the same scaling as the bounds.
    assertEquals(16, floor.pixelX);
    assertEquals(4, floor.cells[0][1]);
    MapObject wall = (MapObject) world.elements.elementAt(1);
    assertEquals(32, wall.tileSize);
    assertEquals(1, wall.width);
    // The three colour bytes 0x34, 0x12, 0x56 are read low byte first, giving 0x561234.
    assertEquals(0x561234, ((MapObject) world.elements.elementAt(2)).variant);
    assertEquals("Использовать", ((MapObject) world.elements.elementAt(3)).text);
    MapObject sign = (MapObject) world.elements.elementAt(4);
    assertEquals("Sign", sign.text);
    assertEquals(3, sign.extra);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    world.writeBounds(out);
    world.writeElements(out);
    // Byte-for-byte equality is the round-trip rule, so any change to a reader must be matched in
    // its writer.
    assertArrayEquals(bytes(CELL), out.toByteArray());
  }

  @Test
  public void aSplitPartKeepsTheTileSize() throws IOException {
    // Compared with the wall in CELL, this one has 130 in place of 129 and one more cell byte, 6.
    // The test expects split to hand that cell to the new part.
    MapObject wall = (MapObject) Element.readCachedElement(new ByteArrayInputStream(bytes(new int[] {9, 0, 0, 0, 0, 130, 129, 8, 5, 6})));
    MapObject part = wall.split();
    assertEquals(32, part.tileSize);
    assertEquals(6, part.cells[0][0]);
  }

  @Test
  public void unsetBoundsAreOpenAndPlayersAreNeverCached() throws IOException {
    GameWorld world = new GameWorld();
    world.readBounds(new ByteArrayInputStream(new byte[] {0}));
    assertArrayEquals(new int[] {-99999, -99999, 99999, 99999}, world.bounds[1]);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    world.writeBounds(out);
    assertArrayEquals(new byte[] {0}, out.toByteArray());
    try {
      // The test treats type 0x81 as a player, and readCachedElement must refuse it with an
      // IOException.
      Element.readCachedElement(new ByteArrayInputStream(bytes(new int[] {0x81, 0, 0, 0, 0})));
      fail("a player was read from the cache");
    } catch (IOException expected) {
    }
  }
}
