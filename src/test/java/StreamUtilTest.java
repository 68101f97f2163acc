/*
 * Unit tests for StreamUtil: its little-endian numbers, its length-prefixed UTF-8 strings, item
 * names and end-of-stream errors. Every test runs over in-memory streams. The helper in builds its
 * input from ints cut down to bytes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class StreamUtilTest {
  private static ByteArrayInputStream in(int... bytes) {
    byte[] data = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      // The cast keeps the low 8 bits, so values such as 0xFF can be written as ints.
      data[i] = (byte) bytes[i];
    }
    return new ByteArrayInputStream(data);
  }

  @Test
  public void stringsCarryTheirUtf8LengthInOneOrTwoBytes() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    StreamUtil.writeShortString(out, "Город");
    StreamUtil.writeString(out, "Город");
    byte[] data = out.toByteArray();
    // Five Cyrillic letters take two UTF-8 bytes each, 10 in all. The one-byte length comes first,
    // so the second string's two-byte length starts at index 11, stored as 10, 0.
    assertEquals(10, data[0]);
    assertEquals(10, data[11]);
    assertEquals(0, data[12]);
    ByteArrayInputStream back = new ByteArrayInputStream(data);
    assertEquals("Город", StreamUtil.readShortString(back));
    assertEquals("Город", StreamUtil.readString(back));
    // A length of 0xFFFF with no bytes after it reads as an empty string, not an error.
    assertEquals("", StreamUtil.readString(in(0xFF, 0xFF)));
  }

  @Test
  public void numbersAreLittleEndianSignedOrNot() throws IOException {
    assertEquals(-1, StreamUtil.readByte(in(0xFF)));
    assertEquals(255, StreamUtil.readUnsignedByte(in(0xFF)));
    // Read low byte first, 0xFE, 0xFF make 0xFFFE: -2 as a signed short and 65534 as an unsigned
    // one.
    assertEquals(-2, StreamUtil.readSignedShort(in(0xFE, 0xFF)));
    assertEquals(65534, StreamUtil.readUnsignedShort(in(0xFE, 0xFF)));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    StreamUtil.writeInt(out, -40000);
    StreamUtil.writeUnsignedShort(out, 0x1234);
    ByteArrayInputStream back = new ByteArrayInputStream(out.toByteArray());
    assertEquals(-40000, StreamUtil.readInt(back));
    // The first byte after the int is 0x34, the low byte of 0x1234.
    assertEquals(0x34, StreamUtil.readUnsignedByte(back));
  }

  @Test
  public void onlyInventoryItemsAndPostcardsHaveNames() {
    assertEquals("Хлеб", StreamUtil.getItemName(32768));
    assertEquals("Открытка", StreamUtil.getItemName(40000));
    assertEquals("???", StreamUtil.getItemName(16128));
  }

  @Test
  public void theEndOfTheStreamIsAnError() {
    // An empty stream for readByte and a single byte for readSignedShort must each throw
    // IOException.
    for (int bytes = 0; bytes < 2; bytes++) {
      ByteArrayInputStream data = in(new int[bytes]);
      try {
        if (bytes == 0) {
          StreamUtil.readByte(data);
        } else {
          StreamUtil.readSignedShort(data);
        }
        fail("read past the end");
      } catch (IOException expected) {
      }
    }
  }
}
