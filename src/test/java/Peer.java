/*
 * Plays a second player over a plain socket to CityServer on port 9000, using the game's
 * Connection so packets share the game's framing. The constructor registers, takes its id from the
 * first type-0 message and sends type 2. next then skips packets until one of the wanted type,
 * giving its fields as one space-separated string for the tests to compare.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

/** A second player: a socket client of the stand-in server that reads through the game's own Connection. */
final class Peer {
  final Connection connection = new Connection();
  final int id;

  /** Registers a new account and enters the cell. */
  Peer(String login) throws IOException {
    Socket socket = new Socket("127.0.0.1", 9000);
    // A 10-second read timeout makes a missing message fail the test instead of hanging it.
    socket.setSoTimeout(10000);
    connection.input = socket.getInputStream();
    connection.output = socket.getOutputStream();
    connection.connected = true;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The body of message 14: "login;peer" and the password as short strings, bytes 60 and 3, the
    // nick, a zero byte, then three empty strings.
    StreamUtil.writeShortString(out, login + ";peer");
    StreamUtil.writeShortString(out, "secret");
    out.write(60);
    out.write(3);
    StreamUtil.writeShortString(out, login);
    out.write(0);
    for (int i = 0; i < 3; i++) {
      StreamUtil.writeShortString(out, "");
    }
    connection.write((byte) 14, out.toByteArray());
    // The third field of the type-0 summary is the first element's playerId, taken as this peer's
    // own id.
    id = Integer.parseInt(next(0).split(" ")[2]);
    connection.write((byte) 2, new byte[0]);
  }

  /** Reads messages up to the next one of this type: its type and fields, space-separated. */
  String next(int type) throws IOException {
    while (true) {
      // Every packet starts with byte 42. Anything else means the stream is out of step, so
      // reading stops with an IOException.
      if (connection.readByte() != 42) {
        throw new IOException("not a packet");
      }
      int got = connection.readByte();
      StringBuilder fields = new StringBuilder().append(got);
      // Type 0 is read field by field so the stream stays aligned, but only its first byte and the
      // first element's id are kept.
      if (got == 0) {
        fields.append(' ').append(connection.readByte());
        connection.readString();
        connection.readShort();
        connection.readByte();
        for (int n = connection.readUnsignedByte(); n > 0; n--) {
          connection.readByte();
          connection.readInt();
        }
        int elements = connection.readUnsignedByte();
        fields.append(' ').append(Element.readElement(connection).playerId);
        while (--elements > 0) {
          Element.readElement(connection);
        }
      } else if (got == 3 || got == 5) {
        int kind = connection.readUnsignedByte();
        // A kind of 128 or more is followed by an int, and a smaller one by a single byte.
        fields.append(' ').append(kind >= 128 ? connection.readInt() : connection.readUnsignedByte());
        if (got == 3) {
          // Only the low 12 bits of each short are kept.
          fields.append(' ').append(connection.readShort() & 0xFFF).append(' ').append(connection.readShort() & 0xFFF);
        }
      } else if (got == 4) {
        Element element = Element.readElement(connection);
        fields.append(' ').append(element.playerId).append(' ').append(((PlayerElement) element).nick);
      } else if (got == 7 || got == 17) {
        fields.append(' ').append(connection.readUnsignedByte()).append(' ').append(connection.readString());
      } else if (got == 8) {
        fields.append(' ').append(connection.readUnsignedByte()).append(' ').append(connection.readShort())
            .append(' ').append(connection.readShort());
      } else if (got == 27) {
        fields.append(' ').append(connection.readInt()).append(' ').append(connection.readUnsignedByte());
      }
      // Types not handled above are given as their number alone.
      if (got == type) {
        return fields.toString();
      }
    }
  }
}
