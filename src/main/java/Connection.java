/*
 * Opens a socket stream lazily on the first read or write and closes any earlier streams before
 * reopening. When url is empty, it first fetches five bytes over HTTP and builds the socket
 * address from them. Reads decode little-endian integers and length-prefixed UTF-8 strings from
 * single bytes. A failed read or write clears connected, so the next call reopens the socket.
 * After close(), a rethrown exception has a null message.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class Connection {
  public String url = "socket://srv.city-server.example:9000";
  public StreamConnection connection;
  public InputStream input;
  public OutputStream output;
  public boolean connected = false;
  public boolean closed = false;
  public int bytesRead;

  /**
   * Closes whatever streams and connection the previous session left, so a reopen after a failure
   * does not leave them open, then resets the byte counter.
   */
  private void open() throws IOException {
    bytesRead = 0;
    closed = false;
    System.out.println("Open");
    if (input != null) {
      input.close();
    }
    if (output != null) {
      output.close();
    }
    if (connection != null) {
      connection.close();
    }
    // url starts non-empty, so the HTTP lookup runs only after a caller has set url to an empty
    // string.
    if (url.length() == 0) {
      fetchUrl();
    }
    connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, false);
    input = connection.openInputStream();
    output = connection.openOutputStream();
    connected = true;
    closed = false;
  }

  private void fetchUrl() throws IOException {
    HttpConnection hc = (HttpConnection) Connector.open("http://city-server.example/city/server.php");
    if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
      throw new IOException("Bad response code");
    } else {
      InputStream is = hc.openInputStream();
      // Four IP address bytes followed by a port offset from 9000
      url = "socket://" + (is.read() & 0xFF) + "." + (is.read() & 0xFF) + "." +
          (is.read() & 0xFF) + "." + (is.read() & 0xFF) + ":" +
          (9000 + (is.read() & 0xFF));
      System.out.println("Got url: " + url);
      is.close();
      hc.close();
    }
  }

  /**
   * closed is set before the streams are shut, so a read or write that fails because of this close
   * rethrows with a null message. The references are kept, and a later reopen closes them again.
   */
  public final void close() throws IOException {
    System.out.println("Closing connection");
    closed = true;
    connected = false;
    if (input != null) {
      input.close();
    }
    if (output != null) {
      output.close();
    }
    if (connection != null) {
      connection.close();
    }
  }

  /**
   * Any failure, including end of stream, clears connected, so the next read reconnects instead of
   * reusing a dead stream.
   */
  public final byte readByte() throws IOException {
    try {
      if (!connected) {
        open();
      }

      int result = input.read();

      if (result == -1) {
        throw new IOException("Read = -1");
      }

      bytesRead++;
      return (byte) result;
    } catch (IOException e) {
      connected = false;
      throw new IOException(closed ? null : e.getMessage());
    }
  }

  public final int readUnsignedByte() throws IOException {
    return (readByte() & 0xFF);
  }

  /**
   * Little-endian and unsigned: bytes 0x34 then 0x12 give 0x1234, within 0..65535.
   */
  public final int readShort() throws IOException {
    return (readUnsignedByte() + (readUnsignedByte() << 8));
  }

  /**
   * The last byte lands in the sign bit, so results above 0x7FFFFFFF come out negative.
   */
  public final int readInt() throws IOException {
    return (readUnsignedByte() + (readUnsignedByte() << 8) + (readUnsignedByte() << 16) + (readUnsignedByte() << 24));
  }

  /**
   * Returns the count actually read, which may be less than length.
   */
  public final int readBytes(byte[] buffer, int offset, int length) throws IOException {
    if (!connected) {
      open();
    }
    int result = input.read(buffer, offset, length);
    if (result == -1) {
      connected = false;
      throw new IOException("Read = -1");
    }
    bytesRead += result;
    return result;
  }

  /**
   * The length prefix is one unsigned byte, so at most 255 bytes are read, and a zero length gives
   * an empty string.
   */
  public final String readString() throws IOException {
    int strlen = (readUnsignedByte());
    String result;
    byte[] buf = null;
    System.out.println("strlen " + strlen);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    while(strlen > 0){
      baos.write(readByte());
      strlen--;
    }
    buf = baos.toByteArray();
    result = new String(buf, "UTF-8");
    return result;
  }

  /**
   * Same as readString, but with a two-byte little-endian length prefix, up to 65535 bytes.
   */
  public final String readShortString() throws IOException {
    int strlen = (readUnsignedByte() + (readUnsignedByte() << 8));
    String result;
    byte[] buf = null;
    System.out.println("strlen " + strlen);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    while(strlen > 0){
      baos.write(readByte());
      strlen--;
    }
    buf = baos.toByteArray();
    result = new String(buf, "UTF-8");
    return result;
  }

  /**
   * Synchronized, so the two-byte header and the payload of concurrent writers do not interleave.
   * Each frame is the byte 42, the type byte, then data, and those bytes are also added to
   * bytesRead.
   */
  public final synchronized void write(byte type, byte[] data) throws IOException {
    try {
      if (!connected) {
        open();
      }

      System.out.println("write " + type);

      byte[] bytes = new byte[2];
      bytes[0] = 42;
      bytes[1] = type;
      output.write(bytes);
      output.write(data);
      output.flush();
      bytesRead += data.length + 2;
    } catch (IOException e) {
      connected = false;
      throw new IOException(closed ? null : e.getMessage());
    }
  }
}
