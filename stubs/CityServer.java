// Stand-in for CellCity's game server, which is not rebuilt: it speaks the client's own protocol on
// 127.0.0.1:9000, keeps its accounts and players in memory and computes each answer from what the
// client sent. Standard input takes one command a line that pushes a server message (see COMMANDS).
// Start: java stubs/CityServer.java

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class CityServer {
  static final int PORT = 9000;
  static final int CELL = 1, CELL_VERSION = 1;
  static final int PLAYER = 0x82, BOT = 0x81, CRATE = 11;
  static final int BODY_IMAGE = 200, HEAD_IMAGE = 201;
  static final int MONEY = 32771, GOLD = 32772, PROGRESS = 64, FOOD = 65;
  /** Zones of the cell, in pixels: kind, x, y, width, height. */
  static final int[][] ZONES = {
    {124, 16, 16, 48, 48}, {123, 96, 32, 32, 32}, {122, 32, 96, 32, 32}, {120, 128, 128, 32, 32}};
  /** The action menu's entries (id, name); an id & 3 == 1 needs a nearby player. */
  static final String[] MENU = {"4", "Осмотреться", "9", "Пожать руку", "12", "Спросить дорогу"};
  /** Where the puzzle's piece belongs. */
  static final int[] PUZZLE = {60, 40};
  static final String COMMANDS = "say COLOUR TEXT | param ID AMOUNT | menu ID [NAME] | info TITLE|TEXT"
      + " | choice TITLE|LINE|LINE... | picture TITLE | mail TITLE|TEXT | form TITLE|FIELD|FIELD..."
      + " | puzzle | paint | music N | midi | freeze | unfreeze | delay N | move ID X Y | add ID X Y"
      + " | remove ID | reset";
  static int nextMail = 1;

  static final Map<String, Account> accounts = new HashMap<>();
  static final List<Client> clients = new ArrayList<>();
  static final Map<Integer, byte[]> images = new HashMap<>();
  static int nextId = 1;
  static final Account bot = new Account("bot", "", "Прохожий", true);
  static ServerSocket server;

  public static void main(String[] args) throws Exception {
    start();
    System.out.println("CityServer on 127.0.0.1:" + PORT + "; commands: " + COMMANDS);
    BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = commands.readLine()) != null; ) {
      try {
        command(line.trim());
      } catch (RuntimeException e) {
        System.out.println("? " + e + "; commands: " + COMMANDS);
      }
    }
  }

  /** Binds the port and serves clients in the background. */
  static synchronized void start() throws IOException {
    if (server != null) {
      return;
    }
    drawImages();
    bot.x = 18;
    bot.y = 10;
    server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
    Thread accept = new Thread(() -> {
      while (true) {
        try {
          Client client = new Client(server.accept());
          synchronized (clients) {
            clients.add(client);
          }
          new Thread(client).start();
        } catch (IOException e) {
          return;
        }
      }
    });
    accept.start();
  }

  /** One command of the standard input: pushes a message to every client in the cell. */
  static void command(String line) {
    String[] word = line.split(" ", 3);
    String[] part = (line + " ").substring(line.indexOf(' ') + 1).trim().split("\\|");
    switch (word[0]) {
      case "menu":
        everyone(new Packet(17).u8(Integer.parseInt(word[1])).str(word.length > 2 ? word[2] : ""), null);
        break;
      case "info":
        everyone(info(part[0], part[1]), null);
        break;
      case "choice":
      case "form":
        boolean isChoice = word[0].equals("choice");
        String[] lines = java.util.Arrays.copyOfRange(part, 1, part.length);
        Packet list = new Packet(isChoice ? 12 : 36).str(part[0]).u8(lines.length);
        for (String text : lines) {
          list.str(text);
        }
        synchronized (clients) {
          for (Client client : clients) {
            if (isChoice) {
              client.choice = lines;
            } else {
              client.form = lines;
            }
          }
        }
        everyone(list, null);
        break;
      case "picture":
        byte[] picture = sheet(1, 200, 150, (g, f) -> {
          g.setColor(new Color(0x87ceeb));
          g.fillRect(0, 0, 200, 150);
          g.setColor(new Color(0x4a8c3a));
          g.fillRect(0, 100, 200, 50);
          g.setColor(Color.YELLOW);
          g.fillOval(150, 10, 30, 30);
        });
        everyone(new Packet(24).str(part[0]).u16(picture.length).raw(picture), null);
        break;
      case "mail":
        everyone(new Packet(32).i32(nextMail++).u8(0).str(part[0]).lstr(part[1]), null);
        break;
      case "puzzle":
        // the piece (frame 0 of image slot 2) at 0,0, then the board: floor frames (slot 0) around its place
        Packet puzzle = new Packet(35).u16(200).u16(150).u8(0).u8(5).u8(2).i32(0);
        int[][] board = {{0, 28, 40}, {0, 92, 40}, {1 << 4, 60, 24}, {1 << 4, 60, 56}};
        for (int[] piece : board) {
          puzzle.u8(piece[0]).u16(piece[1]).u16(piece[2]);
        }
        everyone(puzzle, null);
        break;
      case "paint":
        byte[] canvas = sheet(1, 64, 64, (g, f) -> {
          g.setColor(Color.WHITE);
          g.fillRect(0, 0, 64, 64);
          g.setColor(Color.BLUE);
          g.drawRect(8, 8, 47, 47);
        });
        everyone(new Packet(39).u8(8).u16(canvas.length).raw(canvas), null);
        break;
      case "music":
        everyone(new Packet(15).u8(Integer.parseInt(word[1])), null);
        break;
      case "midi":
        byte[] midi = midi();
        everyone(new Packet(15).u8(255).u16(midi.length).raw(midi), null);
        break;
      case "freeze":
      case "unfreeze":
        everyone(new Packet(word[0].equals("freeze") ? 9 : 10), null);
        break;
      case "delay":
        everyone(new Packet(20).u8(Integer.parseInt(word[1])), null);
        break;
      case "move":
      case "add":
        String[] at = line.split(" ");
        int id = Integer.parseInt(at[1]), x = Integer.parseInt(at[2]), y = Integer.parseInt(at[3]);
        Packet element = new Packet(word[0].equals("move") ? 3 : 4).u8(CRATE);
        if (word[0].equals("move")) {
          element.u8(id).u16(x).u16(y);
        } else {
          element.u16(x).u16(y).u8(id).u8(1).u8(1).u8(0);
        }
        everyone(element, null);
        break;
      case "remove":
        everyone(new Packet(5).u8(CRATE).u8(Integer.parseInt(word[1])), null);
        break;
      case "reset":
        everyone(new Packet(29), null);
        break;
      case "say":
        everyone(new Packet(7).u8(Integer.parseInt(word[1])).str(word[2]), null);
        break;
      case "param":
        int value = Integer.parseInt(word[1]), amount = Integer.parseInt(word[2]);
        synchronized (clients) {
          for (Client client : clients) {
            if (client.account != null) {
              change(client.account, value, amount);
            }
          }
        }
        break;
      default:
        throw new IllegalArgumentException(line);
    }
  }

  static void everyone(Packet packet, Client except) {
    synchronized (clients) {
      for (Client client : clients) {
        if (client.account != null && client != except) {
          client.send(packet);
        }
      }
    }
  }

  static Packet info(String title, String text) {
    return new Packet(11).str(title).lstr(text);
  }

  /** The bot's or a connected player's account with this number, or null. */
  static Account account(int id) {
    if (id == bot.id) {
      return bot;
    }
    for (Client client : clients) {
      if (client.account != null && client.account.id == id) {
        return client.account;
      }
    }
    return null;
  }

  static String nick(int id) {
    Account account = account(id);
    return account == null ? "?" : account.nick;
  }

  /** Sets a parameter and tells its owner, if connected. */
  static void change(Account owner, int value, int amount) {
    owner.params.put(value, amount);
    for (Client client : clients) {
      if (client.account == owner) {
        client.send(param(0, value, amount));
      }
    }
  }

  static Packet param(int id, int value, int amount) {
    return new Packet(8).u8(id).u16(value).u16(amount);
  }

  static final class Account {
    final String login, password, nick;
    final boolean male;
    final int id = nextId++;
    final Map<Integer, Integer> params = new LinkedHashMap<>();
    final int[][] wear = new int[4][2];
    int x = 10, y = 10;

    Account(String login, String password, String nick, boolean male) {
      this.login = login;
      this.password = password;
      this.nick = nick;
      this.male = male;
      params.put(MONEY, 25);
      params.put(GOLD, 3);
      params.put(PROGRESS, 12);
      params.put(FOOD, 8);
      params.put(66, 50);
      params.put(32768, 3);
      params.put(32769, 5);
      params.put(32782, 1);
    }

    /** The player's element as Element.readElement reads it. */
    Packet element(Packet p) {
      p.u8(this == bot ? BOT : PLAYER).u16(x).u16(y).i32(id);
      p.u16(BODY_IMAGE).u8(male ? 0 : 9);
      if (this != bot) {
        p.u16(HEAD_IMAGE).u8(0);
      }
      return p.str(nick);
    }

    boolean in(int zone) {
      int px = (x & 0xFFF) * 4, py = (y & 0xFFF) * 4;
      for (int[] z : ZONES) {
        if (z[0] == zone && px >= z[1] && py >= z[2] && px < z[1] + z[3] && py < z[2] + z[4]) {
          return true;
        }
      }
      return false;
    }

    int have(int item) {
      Integer amount = params.get(item);
      return amount == null ? 0 : amount;
    }
  }

  static final class Client implements Runnable {
    final Socket socket;
    final InputStream in;
    final OutputStream out;
    Account account;
    boolean entered;
    String payer = "";
    /** How many packets of each type the client sent. */
    final int[] received = new int[64];
    /** The last choice's lines and form's fields sent to this client. */
    String[] choice = {}, form = {};

    Client(Socket socket) throws IOException {
      this.socket = socket;
      in = socket.getInputStream();
      out = socket.getOutputStream();
    }

    synchronized void send(Packet packet) {
      try {
        out.write(packet.bytes.toByteArray());
        out.flush();
      } catch (IOException e) {
        close();
      }
    }

    void close() {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }

    public void run() {
      try {
        while (true) {
          if (u8() != 42) {
            throw new IOException("not a packet");
          }
          int type = u8();
          received[type]++;
          synchronized (clients) {
            handle(type);
          }
        }
      } catch (IOException e) {
        close();
      } finally {
        synchronized (clients) {
          clients.remove(this);
          if (account != null) {
            everyone(new Packet(5).u8(PLAYER).i32(account.id), this);
          }
        }
      }
    }

    void handle(int type) throws IOException {
      switch (type) {
        case 0:
        case 14:
          login(type == 14);
          break;
        case 1:
          int kind = u8(), id = u16();
          if (kind == 0) {
            send(cell());
          } else {
            send(new Packet(1).u8(1).raw(images.get(id)));
          }
          break;
        case 2:
          if (account != null && !entered) {
            entered = true;
            everyone(account.element(new Packet(4)), this);
            send(new Packet(7).u8(1).str("Добро пожаловать, " + account.nick + "! Ваш номер: " + account.id));
            for (int i = 0; i < MENU.length; i += 2) {
              send(new Packet(17).u8(Integer.parseInt(MENU[i])).str(MENU[i + 1]));
            }
          }
          break;
        case 3:
          u16();
          account.x = u16();
          account.y = u16();
          everyone(new Packet(3).u8(PLAYER).i32(account.id).u16(account.x).u16(account.y), this);
          break;
        case 7:
          everyone(new Packet(7).u8(0).str(account.nick + ": " + str()), null);
          break;
        case 16:
          item();
          break;
        case 13:
          int chosen = u8();
          send(info("Выбор", "Вы выбрали: " + (chosen < choice.length ? choice[chosen] : "?")));
          break;
        case 18:
          int entry = u8();
          String name = "";
          for (int i = 0; i < MENU.length; i += 2) {
            name = Integer.parseInt(MENU[i]) == entry ? MENU[i + 1] : name;
          }
          send(info("Меню", name + ((entry & 3) == 1 ? " с игроком " + nick(i32()) : "")));
          if (account.in(120)) {
            send(new Packet(10));
          }
          break;
        case 19:
          break;
        case 32:
          u8();
          System.out.println(account.nick + " deleted mail " + i32());
          break;
        case 25:
        case 26:
          send(info("Торговля", (type == 25 ? "Вы продаете игроку " : "Вы покупаете у игрока ") + nick(i32())));
          break;
        case 28:
          send(info("Биржа", "Цены сегодня: хлеб 1$, рыба 2$."));
          break;
        case 35:
          int col = u16(), row = u16();
          boolean right = Math.abs(col - PUZZLE[0]) <= 4 && Math.abs(row - PUZZLE[1]) <= 4;
          send(info("Пазл", right ? "Деталь на месте!" : "Деталь не на месте: " + col + "," + row));
          break;
        case 36:
          StringBuilder fields = new StringBuilder();
          for (int i = 0, n = u8(); i < n; i++) {
            fields.append(i > 0 ? ", " : "").append(i < form.length ? form[i] : "?").append(": ").append(str());
          }
          send(info("Анкета", "Получено: " + fields));
          break;
        case 37:
          int fm = u16();
          send(new Packet(7).u8(2).str("FM " + fm / 10 + "." + fm % 10));
          break;
        case 38:
          int object = u8();
          send(info("Объект", object == 1 ? "Использовать" : object == 2 ? "Доска объявлений" : "?"));
          break;
        case 39:
          int cells = u8();
          for (int i = 0; i < cells * 3; i++) {
            u8();
          }
          send(info("Рисунок", "Получено клеток: " + cells));
          break;
        case 22:
          if (account.in(122)) {
            send(info("Дверь", "Замок открыт, проходите."));
            send(new Packet(10));
          }
          System.out.println(account.nick + ": zone event at " + (account.x & 0xFFF) + "," + (account.y & 0xFFF));
          break;
        case 23:
          int to = i32();
          Packet line = new Packet(7).u8(3).str(account.nick + " > " + to + ": " + str());
          for (Client client : clients) {
            if (client.account != null && client.account.id == to && client != this) {
              client.send(line);
            }
          }
          send(line);
          break;
        case 27:
          everyone(new Packet(27).i32(account.id).u8(u8()), null);
          break;
        case 34:
          System.out.println("platform: " + str());
          break;
        case 40:
          topUp(u16());
          break;
        default:
          throw new IOException("unknown packet " + type);
      }
    }

    void login(boolean register) throws IOException {
      String login = str().split(";", -1)[0], password = str();
      u8();
      u8();
      String nick = login;
      boolean male = true;
      if (register) {
        nick = str();
        male = u8() == 0;
        str();
        str();
        str();
      }
      Account found = accounts.get(login);
      Packet answer = new Packet(0);
      if (!login.matches("[A-Za-z0-9]+") || !password.matches("[A-Za-z0-9]+")) {
        send(answer.u8(2));
        return;
      }
      if (register && found != null) {
        send(answer.u8(3));
        return;
      }
      if (register) {
        found = new Account(login, password, nick.isEmpty() ? login : nick, male);
        accounts.put(login, found);
      } else if (found == null || !found.password.equals(password)) {
        send(answer.u8(4).str("Неверный логин или пароль."));
        return;
      }
      account = found;
      entered = false;
      answer.u8(0).str(login).u16(CELL).u8(CELL_VERSION).u8(account.params.size() + 4);
      for (Map.Entry<Integer, Integer> p : account.params.entrySet()) {
        answer.u8(0).u16(p.getKey()).u16(p.getValue());
      }
      for (int slot = 0; slot < 4; slot++) {
        answer.u8(32 + slot).u16(account.wear[slot][0]).u16(account.wear[slot][1]);
      }
      List<Account> here = new ArrayList<>();
      here.add(account);
      for (Client client : clients) {
        if (client.account != null && client != this && client.account != account) {
          here.add(client.account);
        }
      }
      here.add(bot);
      answer.u8(here.size());
      for (Account a : here) {
        a.element(answer);
      }
      send(answer);
    }

    /** 16: use, give, wear or drop an item, or take one off (4). */
    void item() throws IOException {
      int action = u8();
      if (action == 4) {
        int slot = u8() - 32, item = account.wear[slot][0];
        change(account, item, account.have(item) + account.wear[slot][1]);
        account.wear[slot][0] = account.wear[slot][1] = 0;
        send(param(32 + slot, 0, 0));
        return;
      }
      int item = u16(), amount = Math.min(u16(), account.have(item));
      if (action == 1) {
        Account other = account(i32());
        if (other == null) {
          return;
        }
        change(other, item, other.have(item) + amount);
      } else if (action == 0 && item < 32771) {
        change(account, FOOD, Math.min(100, account.have(FOOD) + 10 * amount));
      } else if (action == 3) {
        int slot = 0;
        while (slot < 3 && account.wear[slot][0] != 0 && account.wear[slot][0] != item) {
          slot++;
        }
        account.wear[slot][0] = item;
        account.wear[slot][1] += amount;
        send(param(32 + slot, item, account.wear[slot][1]));
      }
      change(account, item, account.have(item) - amount);
    }

    /** 40: the payment options for SMS (0) or WebMoney (1), or how to pay with the chosen one. */
    void topUp(int kind) throws IOException {
      Packet answer = new Packet(40);
      if (kind < 10) {
        payer = str();
        String[] options = kind == 0 ? new String[] {"SMS за 1$", "SMS за 3$"} : new String[] {"WMZ 1$", "WMZ 5$"};
        answer.u8(0).u8(options.length);
        for (int i = 0; i < options.length; i++) {
          answer.u16(10 + 10 * kind + i).str(options[i]);
        }
      } else if (kind < 20) {
        answer.u8(1).lstr("Отправьте SMS с текстом \"city " + payer + "\" на номер 1234. Стоимость: "
            + (kind == 10 ? "1$" : "3$") + ".");
      } else {
        answer.u8(1).lstr("Переведите " + (kind == 20 ? "1" : "5") + " WMZ на кошелек Z000000000000"
            + " с примечанием \"city " + payer + "\".");
      }
      send(answer);
    }

    int u8() throws IOException {
      int b = in.read();
      if (b < 0) {
        throw new IOException("closed");
      }
      return b;
    }

    int u16() throws IOException {
      return u8() | u8() << 8;
    }

    int i32() throws IOException {
      return u16() | u16() << 16;
    }

    /** A string as StreamUtil.writeShortString writes it: one length byte, UTF-8. */
    String str() throws IOException {
      byte[] text = new byte[u8()];
      for (int i = 0; i < text.length; i++) {
        text[i] = (byte) u8();
      }
      return new String(text, StandardCharsets.UTF_8);
    }
  }

  /** A message to a client: byte 42, its type, then the payload; numbers little-endian. */
  static final class Packet {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    Packet(int type) {
      bytes.write(42);
      bytes.write(type);
    }

    Packet u8(int value) {
      bytes.write(value);
      return this;
    }

    Packet u16(int value) {
      return u8(value & 0xFF).u8(value >> 8 & 0xFF);
    }

    Packet i32(int value) {
      return u16(value & 0xFFFF).u16(value >>> 16);
    }

    Packet raw(byte[] data) {
      bytes.write(data, 0, data.length);
      return this;
    }

    /** Connection.readString: one length byte. */
    Packet str(String text) {
      byte[] data = text.getBytes(StandardCharsets.UTF_8);
      return u8(data.length).raw(data);
    }

    /** Connection.readShortString: two length bytes. */
    Packet lstr(String text) {
      byte[] data = text.getBytes(StandardCharsets.UTF_8);
      return u16(data.length).raw(data);
    }
  }

  /** The cell: bounds, its images (id, version) and the elements the client caches. */
  static Packet cell() {
    Packet p = new Packet(1).u8(0);
    p.u8(3).u16(0).u16(0).u16(48).u16(48).u16(-48).u16(0).u16(48).u16(96);
    p.u8(3).u16(100).u8(1).u16(101).u8(1).u16(102).u8(1);
    p.u8(11);
    p.u8(0).u16(0).u16(0).u8(12).u8(12);
    for (int i = 0; i < 144; i++) {
      p.u8((i / 12 + i % 12) % 2);
    }
    p.u8(9).u16(0).u16(8).u8(2).u8(2).u8(0).u8(0).u8(0).u8(0);
    p.u8(CRATE).u16(24).u16(24).u8(2).u8(1).u8(1).u8(0);
    for (int[] z : ZONES) {
      p.u8(z[0]).u16(z[1] / 4).u16(z[2] / 4).u8(z[3] / 16).u8(z[4] / 16);
    }
    p.u8(156).u16(40).u16(0).u16(16).u16(16).u16(0x6699).u8(0x33);
    p.u8(150).u16(16).u16(28).u8(1).u16(102).u8(1).u8(1).u8(0);
    p.u8(158).u16(8).u16(8).u8(1).u8(1).u8(0).u8(1);
    p.u8(159).u16(8).u16(8).u8(1).u8(1).str("Доска объявлений").u8(2);
    return p;
  }

  /** A MIDI file of its own: a rising scale at 480 ticks a beat. */
  static byte[] midi() {
    try {
      javax.sound.midi.Sequence sequence = new javax.sound.midi.Sequence(javax.sound.midi.Sequence.PPQ, 480);
      javax.sound.midi.Track track = sequence.createTrack();
      for (int i = 0; i < 8; i++) {
        track.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(0x90, 60 + i, 90), i * 480L));
        track.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(0x80, 60 + i, 0), i * 480L + 400));
      }
      ByteArrayOutputStream file = new ByteArrayOutputStream();
      javax.sound.midi.MidiSystem.write(sequence, 0, file);
      return file.toByteArray();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  interface Painter {
    void paint(Graphics2D g, int frame);
  }

  /** Draws each image's frames side by side into one PNG sheet. */
  static byte[] sheet(int frames, int width, int height, Painter painter) {
    BufferedImage image = new BufferedImage(frames * width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    for (int f = 0; f < frames; f++) {
      g.setClip(f * width, 0, width, height);
      g.translate(f * width, 0);
      painter.paint(g, f);
      g.translate(-f * width, 0);
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "png", png);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return png.toByteArray();
  }

  /**
   * An image as GameScreen.readImage reads it. Format 0: the sheet, then the frames (flags, source,
   * size, offset); format 1: the frames (source, size, negated offset), then the sheet.
   */
  static byte[] image(int format, int frames, int width, int height, int offsetX, int offsetY, Painter painter) {
    byte[] png = sheet(frames, width, height, painter);
    Packet p = new Packet(0);
    p.bytes.reset();
    if (format == 0) {
      p.u8(0).u8(1).u16(png.length).raw(png).u8(frames);
    } else {
      p.u8(1).u8(frames);
    }
    for (int f = 0; f < frames; f++) {
      if (format == 0) {
        p.u8(0).u8(f * width).u8(0).u8(width).u8(height).u8(offsetX).u8(offsetY);
      } else {
        p.u8(f * width).u8(0).u8(width).u8(height).u8(-offsetX).u8(-offsetY);
      }
    }
    if (format == 1) {
      p.u16(png.length).raw(png);
    }
    return p.bytes.toByteArray();
  }

  static void diamond(Graphics2D g, Color color, int top) {
    g.setColor(color);
    g.fillPolygon(new int[] {16, 32, 16, 0}, new int[] {top, top + 8, top + 16, top + 8}, 4);
  }

  static void drawImages() {
    images.put(100, image(0, 2, 32, 16, -16, 0, (g, f) -> diamond(g, f == 0 ? new Color(0x4a8c3a) : new Color(0x5fa04c), 0)));
    images.put(101, image(1, 1, 32, 32, -16, -16, (g, f) -> {
      g.setColor(new Color(0x707070));
      g.fillRect(0, 8, 32, 16);
      diamond(g, new Color(0x909090), 16);
      diamond(g, new Color(0xb0b0b0), 0);
    }));
    images.put(102, image(0, 1, 32, 16, -16, 0, (g, f) -> diamond(g, new Color(0xc09030), 0)));
    // body: walking (0-5, the second three facing away), sitting (6), lying (7, 8); from 9 the female ones
    images.put(BODY_IMAGE, image(1, 18, 14, 24, -7, -24, (g, f) -> {
      g.setColor(f < 9 ? new Color(0x3050c0) : new Color(0xc03070));
      int pose = f % 9;
      if (pose >= 7) {
        g.fillRect(0, 16, 14, 8);
        return;
      }
      g.fillRect(2, 0, 10, pose == 6 ? 18 : 14);
      g.setColor(Color.DARK_GRAY);
      int step = pose % 3 == 1 ? 2 : pose % 3 == 2 ? -2 : 0;
      g.fillRect(3 + step, 14, 3, 10);
      g.fillRect(8 - step, 14, 3, 10);
    }));
    // head: facing the viewer (0), facing away (1), then the same lying down (2, 3)
    images.put(HEAD_IMAGE, image(0, 4, 12, 12, -6, -34, (g, f) -> {
      g.setColor(new Color(0xf0c090));
      g.fillOval(0, 0, 12, 12);
      g.setColor(new Color(0x603010));
      g.fillRect(0, 0, 12, f % 2 == 0 ? 3 : 8);
    }));
  }
}
