/*
 * Runs the client's screens and its server session. startTask stores a mode in taskMode and starts
 * a thread whose run() branches on that value, so one method holds the startup, the 50 ms render
 * loop, the login-and-receive loop and each one-shot request. screenState picks the screen: 0
 * logo, 1 main menu, 2 login, 3 registration, 4 settings, 5 help, 7 top-up and 6 in a cell. Inside
 * a cell, mode picks the overlay. keyPressed, onSoftKey and commandAction change these fields and
 * start tasks, paint draws from them, and received messages fill the static GameWorld and this
 * object's menus, mail, chat and HUD lists. Settings and a cache of cells and images live in two
 * record stores, "CityA6" and "CityB6".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so each thread from startTask runs run(), and CommandListener so the OK and
 * Cancel commands of the native TextBox come back through commandAction.
 */
public final class GameScreen implements Runnable, CommandListener {
  /**
   * Loaded once in the constructor; if the resource cannot be read, the field stays null and the
   * stack trace is printed.
   */
  public Image paramsImage = null;
  /**
   * Alert texts chosen by showError for codes 0 to 2. Code 3 shows loginError, which comes from
   * the server, instead of the empty last entry.
   */
  public final String[] errorMessages = {
    "Ошибка сети.", 
    "Логин и пароль должны состоять только из латинских букв и цифр и должны быть непустыми.", 
    "Такой логин/ник уже существует. Попробуйте ввести другие данные, либо введите верный пароль для существующего пользователя.",
    "" };
  
  /**
   * RGB colours for the paint canvas of mode 15. paletteIndex selects one of the eleven, and * and
   * # step it within 0..10.
   */
  public static final int[] palette = { 
    0x000000, 0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 
    0xff8000, 0xffff00, 0xff00ff, 0x808080, 0xc0c0c0, 0x40a0ff
   };

  /**
   * When on, the right soft key starts and sends in-place typing through chatBox instead of
   * opening a TextBox. It is stored as bit 128 of its own settings byte.
   */
  public boolean qChatEnabled = false;

  /**
   * Stored inverted as bit 128 of the lineCount settings byte, so a set bit means sound off.
   */
  public boolean soundEnabled = true;
  public String nick;
  public boolean male;
  /**
   * True while quick-chat typing is active. keyPressed then routes digits and soft keys to chatBox
   * before any other handling.
   */
  public boolean saying;

  /**
   * Entries are Object[] {Integer colour, String text}, at most 50; when a 51st arrives, the
   * oldest is dropped.
   */
  public Vector chatHistory = new Vector();

  /**
   * Screen selector: 0 logo, 1 main menu, 2 login, 3 registration, 4 settings, 5 help, 6 in a
   * cell, 7 top-up. -1 until the logo image has loaded.
   */
  public int screenState = -1;
  /**
   * Size in bytes above which optimizeStore deletes the oldest cached cell and image records from
   * "CityB6".
   */
  public int recordLimit = 131272;
  /**
   * Held by the render loop around world.update and by paint around world.paint and chatBox.paint,
   * so a frame is never drawn from a half-updated world.
   */
  public Object stateLock = new Object();
  public Image logoImage;
  public boolean frozen;
  /**
   * Read by the thread that startTask starts. Each run branch is picked by the value that thread
   * sees when it checks the field.
   */
  public int taskMode;
  public int selectedCell;
  public TextDialog menu;
  public TextDialog chatBox;
  public String loginError;
  public TextBox textBox;
  public Command okCommand = new Command("OK", Command.OK, 1);
  public Command cancelCommand = new Command("Отмена", Command.SCREEN, 2);
  public String serverLogin = new String();
  public String login = new String();
  public String password = new String();
  /**
   * frameDelay is 250 ms doubled delayShift times, so 3 gives 2000 ms between position sends. The
   * login request carries this value, and server message 20 can change it.
   */
  public int delayShift = 3;
  /**
   * Both values range over 0..9 through the settings screen. loadSettings maps out-of-range stored
   * values to 5 and 100.
   */
  public int lineCount = 6;
  public int lineDelay = 6;
  public int frameDelay;
  /**
   * Cell of the 3x3 quick-action grid of mode 6, numbered 0..8 row by row. Left soft on the map
   * opens the grid on cell 4, the centre.
   */
  public int cursorIndex = 1;
  public boolean sellMode;
  public Connection connection;
  /**
   * Keeps the task 1 render loop going; setting it false ends the loop. Tasks 2 and 20 poll it to
   * wait until a fresh loop has started.
   */
  public boolean running;
  /**
   * While true, keys are ignored, the world is neither updated nor drawn, and a pulsing wait
   * banner is painted over everything.
   */
  public boolean waiting;
  /**
   * Inventory sub-screen in mode 1: 0 item strip, 1 action list, 2 picking a player through the
   * menu, 3 worn-items panel.
   */
  public int subMode;
  public int cursorX;
  /**
   * Selected action row 0..3 in subMode 1, or selected worn slot 0..3 in subMode 3.
   */
  public int slotIndex;
  /**
   * Quantity for an inventory action. Keys change it freely, and paint clamps it to 1..count of
   * the selected item.
   */
  public int amount;
  /**
   * Worn items filled by readParam from slot bytes 32..35. wearCounts holds the matching counts,
   * and a count of 0 means the slot is empty.
   */
  public int[] wearIds = new int[4];
  public int[] wearCounts = new int[4];
  public Vector playerList;
  public Vector mailList = new Vector();
  public int mailIndex = 0;
  /**
   * Payload of the open overlay: int[] piece pairs in mode 12, String[3][] contact form in mode
   * 13, and {mutable Image, int[256] changes} in mode 15.
   */
  public Object pendingData = null;
  public int mapWidth;
  public int mapHeight;
  public int scrollX;
  public int scrollY;
  public int cursorCol;
  public int cursorRow;
  public int brushScale;
  public int paletteIndex;
  /**
   * Only the key Long(0) is used in this class. sendPosition sends the player's position only
   * while that entry is present, then removes it.
   */
  public Hashtable pendingKeys;
  /**
   * Frame counter advanced by the render loop; paint derives the wait banner's pulse from it.
   */
  public int tick;
  /**
   * Static, so every class reaches the same world through GameScreen.world. The constructor
   * replaces it.
   */
  public static GameWorld world;
  /**
   * Cache index, saved with the settings: Integer[] {kind (0 cell, 1 image), id, version, record
   * id in "CityB6"}. Entries are appended, so optimizeStore treats index 0 as the oldest.
   */
  public Vector rmsIndex;
  public MidiPlayer sound;
  /**
   * Entries are Object[] {Integer menu id or a MapObject, String label}. Server entries are sorted
   * by id >> 2, and nearby-object entries are put first when the menu opens.
   */
  public Vector menuItems = new Vector();
  public int menuIndex;
  /**
   * Number of filled entries in hudItems[0..127]. On the top-up screen it is reused as the payment
   * type (0 or 1), a server option id, or 65536 for a text-only answer.
   */
  public int localParamCount;
  /**
   * Number of filled inventory entries in hudItems[128..255], which hold parameters with ids 32768
   * and up.
   */
  public int globalParamCount;
  /**
   * Overlay inside the cell: 0 map, 1 inventory, 2 action menu, 3 server dialog, 4 player pick for
   * a menu action, 5 chat-target entry, 6 action grid, 7 player pick for trade, 8 history, 9
   * badges, 10 mail list, 11 mail view, 12 placement, 13 contact form, 14 amount entry, 15 paint
   * canvas.
   */
  public int mode;
  public int selectedMenuId;
  /**
   * -1 means public chat, 0 means a target id is being typed in mode 5, and a positive value is
   * the id that private messages go to.
   */
  public int sayTarget = -1;
  /**
   * Selected badge cell 0..11 in a grid 3 cells wide; task 10 sends it.
   */
  public int gridIndex;
  /**
   * Typed amount in tenths: paint shows 125 as 12.5, and task 18 sends the raw number.
   */
  public int amountInput = 0;
  /**
   * Ticker state for kind 2 text. scrollPos is the x of the first visible character,
   * scrollStart..scrollEnd the visible substring, scrollExtent its width in pixels, and
   * scrollLoops the passes completed.
   */
  public int scrollExtent = 0;
  public int scrollPos = 0;
  public int scrollLoops = 0;
  public int scrollStart = 0;
  public int scrollEnd = 0;
  /**
   * Option ids from the top-up reply, parallel to the menu lines shown.
   */
  public int[] slotIds;
  /**
   * Set when a login reply is accepted and cleared on entering the cell or a menu screen. Task 0
   * sends positions and the periodic message only while it is false. timerLock guards it.
   */
  public boolean loggedIn;
  public Object timerLock = new Object();
  /**
   * Text handed to task 3, which returns without sending when it is empty.
   */
  public String sayText;
  public String scrollText = null;
  public boolean altText = false;
  /**
   * Registration contacts: phone, e-mail and a third contact field. Each is edited in a TextBox of
   * up to 32 characters and sent after the nick.
   */
  public String[] contacts = { "", "", "" };

  /**
   * Starts task 0 at once, so the logo and the loading run on their own thread while the
   * constructor returns.
   */
  public GameScreen() {
    nick = new String();
    male = true;

    try {
      paramsImage = Image.createImage("/img/params.png");
    }
    catch (Exception err) {
      err.printStackTrace(); }
    world = new GameWorld();

    this.connection = new Connection();
    this.pendingKeys = new Hashtable();
    this.rmsIndex = new Vector();
    startTask(0);
  }

  /**
   * Always returns true. The new thread reads taskMode only when it runs, so the mode travels
   * through the shared field rather than as an argument.
   */
  public final boolean startTask(int mode) {
    this.taskMode = mode;
    new Thread(this).start();

    return true;
  }

  /**
   * Each branch runs on its own thread. Network, security and other exceptions from any branch end
   * that thread with running set false, which also stops the render loop, and show an alert chosen
   * by the exception's type.
   */
  public final void run() {
    try {
      // Startup: show the logo, load sound and settings, open the main menu, then become the
      // periodic position sender.
      if (this.taskMode == 0) {
        try {
          this.logoImage = Image.createImage("/img/logo.png");
          this.screenState = 0;

          // The render loop starts first, so the logo is painted while the sound player and the
          // settings load.
          startTask(1);
          long tm = System.currentTimeMillis();

          this.sound = new MidiPlayer();
          loadSettings();

          // Keeps the logo up for at least one second: if loading took 300 ms, the thread sleeps
          // the remaining 700 ms, and if it took longer, it does not sleep.
          long delay = 1000L - (System.currentTimeMillis() - tm);
          if (delay > 0L) {
            Thread.sleep(delay);
          }
          // Ends the task 1 render loop. Menus repaint on demand from here, and the ending loop
          // releases logoImage.
          this.running = false;

          this.menu = new TextDialog();
          this.chatBox = new TextDialog();
          this.chatBox.setMode(TextDialog.MODE_CHAT);

          // The dialogs must exist before setState(1), which fills menu with the main-menu lines.
          setState(1);
          Main.canvas.repaint();
          int repeatTimer = 0;
          // From here this thread loops for the rest of the run, waking every frameDelay
          // milliseconds.
          while (true) {
            Thread.sleep(this.frameDelay);
            // The test reduces to: not waiting, in the cell screen, and loggedIn false.
            // setState(6) sets loggedIn false when the cell starts.
            if ((!this.waiting) && (this.screenState == 6) &&
              ((this.screenState != 6) || (!this.loggedIn))) {
              // While the drawn sprite is still sliding toward its logical position, the pending
              // send is dropped, so a position goes out only once drawing has caught up.
              if ((world.player.drawX != world.player.pixelX) ||
                (world.player.drawY != world.player.pixelY)) {
                this.pendingKeys.remove(new Long(0L));
              }
              // A failed send is ignored, and the loop keeps running.
              try {
                sendPosition();
                repeatTimer += this.frameDelay;
                synchronized (this.timerLock) {
                  // repeatTimer adds up the sleeps, so with frameDelay 2000 ms an empty message 2
                  // goes out every 30 rounds. timerLock keeps this test and the login reply's
                  // update of loggedIn from interleaving.
                  if ((!this.loggedIn) && (repeatTimer >= 60000)) {
                    this.connection.write((byte) 2, new byte[0]);
                    repeatTimer = 0;
                  }
                }
              }
              catch (Exception err) {
              }
            }
          }
        }
        catch (Exception err) {
          err.printStackTrace();
          return;
        }
      }
      // Render loop: updates the world under stateLock and repaints synchronously about every 50
      // ms until running is cleared.
      if (this.taskMode == 1) {
        this.running = true;

        while (this.running) {
          try {
            long startTime = System.currentTimeMillis();
            synchronized (this.stateLock) {
              // The world only advances in the cell screen while not waiting; menus and dialogs
              // still repaint every frame.
              if ((this.screenState == 6) && (!this.waiting)) {
                world.update();
              }
            }
            Main.canvas.repaint();
            Main.canvas.serviceRepaints();

            this.tick += 1;
            // Aims for 50 ms per frame with a 10 ms floor: a 35 ms frame sleeps 15 ms, and a 45 ms
            // frame sleeps 10 ms rather than 5 ms.
            long delay = 50L - (System.currentTimeMillis() - startTime);
            if (delay > 10L)
              Thread.sleep(delay);
            else
              Thread.sleep(10L);
          }
          catch (Exception err) {
            err.printStackTrace();
          }

        }

        this.logoImage = null;

        return;
      }
      // Login or registration, then the receive loop for the whole session. Replies are read and
      // acted on one message at a time on this thread.
      if (this.taskMode == 2) {
        // Each mail's arrays are emptied before the list is cleared. The HUD animation tables go
        // back to eight idle slots.
        int sz = this.mailList.size();
        for (int fi = 0; fi < sz; fi++) {
          Object[] mailBuf = (Object[])this.mailList.elementAt(fi);
          mailBuf[0] = null;
          mailBuf[1] = null;
          mailBuf[2] = null;
        }
        this.mailList.removeAllElements();

        // -1 until setState(6) copies in the loaded cell id, so sendPosition reports -1 before
        // then.
        world.currentCellId = -1;
        world.hudImageIds = null;
        world.hudImageIds = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        world.hudFlipped = null;
        world.hudFlipped = new boolean[] { false, false, false, false, false, false, false, false };
        world.hudTimers = null;
        world.hudTimers = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

        // frameDelay = 250 << delayShift, for example 2000 ms at the default of 3. The task 0
        // position loop uses it.
        this.frameDelay = 250;
        for (int fi = 0; fi < this.delayShift; fi++) {
          this.frameDelay *= 2;
        }
        // waiting shows the banner and blocks keys until the cell starts. A fresh render loop is
        // started and polled every 100 ms, so it is running before any reply arrives.
        this.waiting = true;
        startTask(1);
        while (this.running == false) {
          Thread.sleep(100L);
        }

        ByteArrayOutputStream rmsStrm = new ByteArrayOutputStream();
        // Request body: "login;id", where id is Main.imei when set and otherwise the serverLogin
        // the server issued earlier, then the password, a byte 60 and delayShift.
        StreamUtil.writeShortString(rmsStrm, this.login + ";" + (Main.imei == null ? this.serverLogin : Main.imei));
        StreamUtil.writeShortString(rmsStrm, this.password);
        rmsStrm.write(60);
        rmsStrm.write(this.delayShift);
        // Registration appends the nick, a gender byte (0 male, 128 female) and the three
        // contacts, and goes out as message 14 instead of 0.
        if (this.screenState == 3) {
          StreamUtil.writeShortString(rmsStrm, this.nick);
          StreamUtil.writeUnsignedByte(rmsStrm, this.male ? 0 : 128);
          StreamUtil.writeShortString(rmsStrm, this.contacts[0]);
          StreamUtil.writeShortString(rmsStrm, this.contacts[1]);
          StreamUtil.writeShortString(rmsStrm, this.contacts[2]);
          this.connection.write((byte) 14, rmsStrm.toByteArray());
        } else {
          this.connection.write((byte) 0, rmsStrm.toByteArray());
        }
        rmsStrm.reset();
        // Every incoming message starts with the byte 42 and then a type byte. Any other first
        // byte ends the session with the network-error alert.
        while (true) {
          System.out.println("Waiting for");
          if (this.connection.readByte() != 42) {
            System.out.println("Wrong byte");
            showError(0);
            return;
          }
          byte type = this.connection.readByte();
          System.out.println("Code: " + type);

          // Login reply. Its first byte is the result; the rest depends on it.
          if (type == 0) {
            this.waiting = true;
            byte result = this.connection.readByte();
            System.out.println("Login status " + result);
            // Results 0 and 1 accept the login. Result 0 also carries a new serverLogin and the
            // full parameter list, while result 1 skips the HUD reset and keeps the current
            // entries.
            if ((result == 0) || (result == 1)) {
              if (result == 0) {
                this.serverLogin = this.connection.readString();
              }

              // Set under stateLock while the cell loads; setState(6) clears it again when the
              // cell screen starts.
              synchronized (this.stateLock) {
                System.out.println("Freeze at login");
                this.frozen = true;
              }
              synchronized (this.timerLock) {
                this.loggedIn = true;
              }

              // The cell id and version select a cached copy in loadCellFromStore; a cached copy
              // is used only when both match.
              world.cellId = this.connection.readShort();
              world.cellVersion = this.connection.readByte() & 0xFF;

              System.out.println("need cell " + world.cellId);
              // Clears the HUD lists, coins, progress and worn counts, then readParam(true)
              // appends each parameter in the order received.
              if (result == 0)
              {
                world.hudItems = null;
                world.hudItems = new int[256][2];
                world.hudLabels = null;
                world.hudLabels = new String[256];

                int paramCount = this.connection.readUnsignedByte();

                this.localParamCount = 0;
                this.globalParamCount = 0;
                world.coins[0] = 0;
                world.coins[1] = 0;
                world.progress = 0;
                for (int fi = 0; fi < this.wearIds.length; fi++) {
                  this.wearCounts[fi] = 0;
                }
                for (int fi = 0; fi < paramCount; fi++) {
                  readParam(true);
                }
              }
              // All playing sound stops before the world is rebuilt.
              MidiPlayer.stopAll();

              // Drops the previous cell's elements and every image table. Each image set is
              // emptied frame by frame before the arrays themselves are released.
              world.elements = null;
              world.elements = new Vector();
              world.storedCount = 0;
              world.player = null;
              System.out.println("AA");
              GameWorld.imageIds = null;
              GameWorld.imageVersions = null;
              GameWorld.imageRefCounts = null;
              if (GameWorld.images != null) {
                int l = GameWorld.images.length;
                for (int i = 0; i < l; i++) {
                  if (GameWorld.images[i] == null) {
                    continue;
                  }
                  int l2 = GameWorld.images[i].length;
                  for (int j = 0; j < l2; j++) {
                    GameWorld.images[i][j] = null;
                  }
                  GameWorld.images[i] = null;
                }
              }
              System.out.println("AB");
              GameWorld.images = null;
              GameWorld.tileData = null;
              GameWorld.imageFormats = null;

              // Elements the server lists here are added with caching off, so saveCellToStore does
              // not include them.
              int uncachedCount = this.connection.readUnsignedByte();
              System.out.println("Non-cached " + uncachedCount);
              for (int fi = 0; fi < uncachedCount; fi++) {
                world.addElement(this.connection, false);
              }
              System.out.println("AC");

              // A cached copy of the cell with the same id and version is used when present.
              // Otherwise message 1 asks for the cell: kind 0, then the id low byte first, so cell
              // 300 sends 0, 44, 1.
              if (!loadCellFromStore()) {
                this.connection.write((byte) 1, new byte[] { 0, (byte)(world.cellId & 0xFF), (byte)(world.cellId >> 8) });
              }

              try
              {
                // Reports the handset's microedition.platform property as message 34. Any failure
                // here is ignored and login goes on.
                ByteArrayOutputStream platformStrm = new ByteArrayOutputStream();
                String platform = System.getProperty("microedition.platform");
                StreamUtil.writeShortString(platformStrm, platform);
                this.connection.write((byte) 34, platformStrm.toByteArray());
                platformStrm.close();
              } 
              catch (Exception ignored) {
              }
              System.out.println("AD");
            }
            else if (result == 2) {
              // Result 2 and 3 show fixed messages 1 and 2. Results 4 and 5 carry the server's
              // text in the two string formats, and any other result counts as a network error.
              // Each ends the thread.
              showError(1);
              return;
            }
            else if (result == 3) {
              showError(2);
              return;
            }
            else if (result == 4) {
              this.loginError = this.connection.readString();
              showError(3);
              return;
            }
            else if (result == 5) {
              this.loginError = this.connection.readShortString();
              showError(3);
              return;
            }
            else {
              showError(0);
              return;
            }
          }
          else if (type == 1) {
            // Cell content. The kind byte 0 carries cell data and 1 carries one image set.
            byte cellType = this.connection.readByte();
            System.out.println("Get type " + cellType);
            // Cell data: bounds, a count n of images with id and version each, then elements. The
            // cell is cached before its images are fetched.
            if (cellType == 0) {
              world.readBounds(this.connection.input);

              byte n = this.connection.readByte();
              GameWorld.reservedImageCount = n;
              System.out.println("n " + n);
              GameWorld.imageIds = new int[32];
              GameWorld.imageVersions = new int[32];
              GameWorld.imageRefCounts = new int[32];
              GameWorld.images = new Image[32][];
              GameWorld.tileData = new int[32][][];
              GameWorld.imageFormats = new int[32];
              for (int fi = 0; fi < n; fi++) {
                GameWorld.imageIds[fi] = this.connection.readShort();
                GameWorld.imageVersions[fi] = this.connection.readUnsignedByte();
              }
              // Slots n to 31 get id -1; the 32-slot tables always exist after this message.
              for (int fi = n; fi < 32; fi++) {
                GameWorld.imageIds[fi] = -1;
              }
              int elementCount = this.connection.readUnsignedByte();
              System.out.println("n2 " + elementCount);

              for (int fi = 0; fi < elementCount; fi++) {
                System.out.println("addElement " + fi + " of " + elementCount);
                world.addElement(this.connection, true);
              }
              System.out.println("saveCell");
              // Saving here means a later login with the same cell version can skip this message
              // entirely.
              saveCellToStore();
              System.out.println("saveCell end");

              System.out.println("Loading image");
              // For each reserved image, the cache is tried first. On a miss, request kind 1 asks
              // for it by id, low byte first.
              for (int fi = 0; fi < GameWorld.reservedImageCount; fi++) {
                if (!loadImage(fi)) {
                  this.connection.write((byte) 1, new byte[] { 1, 
                    (byte)(GameWorld.imageIds[fi] & 0xFF), 
                    (byte)(GameWorld.imageIds[fi] >> 8) });
                  System.out.println("run. Getting image " + GameWorld.imageIds[fi]); continue;
                }
                System.out.println("Image loaded");
              }

              System.out.println("End loading");
            } else if (cellType == 1) {
              // An image reply carries no slot number. It fills the first empty slot, so replies
              // are matched to slots by the order of the requests.
              int freeSlot = -1;
              for (int i = 0; i < GameWorld.images.length; i++) {
                if (GameWorld.images[i] == null) {
                  freeSlot = i;
                  break;
                }
              }
              if (freeSlot == -1) {
                // A reply with no empty slot left ends the thread with the unknown-error alert.
                throw new Exception("curImage = -1");
              }
              System.out.println("curImage " + freeSlot);
              readImage(this.connection.input, freeSlot, true);
            }
          }
          else if (type == 3) {
            // Element reference: a type byte, then a 4-byte id when the type is 128 or more,
            // otherwise a 1-byte id, followed by the target position.
            int elementType = this.connection.readUnsignedByte();
            int idx;
            if (elementType >= 128) {
              idx = this.connection.readInt();
            }
            else {
              idx = this.connection.readUnsignedByte();
            }

            int toX = this.connection.readShort();
            int toY = this.connection.readShort();
            System.out.println("Need to update " + idx + " " + toX + " " + toY);
            world.moveElement(elementType, idx, toX, toY);
          }
          else if (type == 4) {
            world.addElement(this.connection, false);
          }
          else if (type == 5) {
            // Same element reference as in message 3, without a position.
            int elementType = this.connection.readUnsignedByte();
            int idx;
            if (elementType >= 128) {
              idx = this.connection.readInt();
            }
            else {
              idx = this.connection.readUnsignedByte();
            }

            System.out.println("Remove " + elementType + " " + idx);

            // Types are grouped as type / 128, so 0..127 form group 0 and 128..255 group 1. Only
            // the first element of that group with the id is hidden; it stays in the list.
            int group = elementType / 128;

            synchronized (world.lock) {
              int sz2 = world.elements.size();
              for (int i = 0; i < sz2; i++) {
                Element e = (Element)world.elements.elementAt(i);
                if ((e.type / 128 == group) && (e.playerId == idx)) {
                  e.hidden = true;
                  break;
                }
              }
            }
          }
          else if (type == 7) {
            int textKind = this.connection.readUnsignedByte();
            System.out.println("Text type " + textKind);
            // Colour per text kind 0..5; any higher kind is clamped to 5, so kind 9 uses the last
            // colour. altText flips on each non-ticker message, so kind 1 lines alternate between
            // two colours.
            int[] textColors = { 10502208, this.altText ? 5263408 : 0, 8421504, 128, 16711680, 16744448 };

            if (textKind > textColors.length - 1) {
              textKind = textColors.length - 1;
            }
            int textColor = textColors[textKind];
            String msg = this.connection.readString();
            if (textKind == 2)
              this.sound.playTrack(6, false);
            else if ((textKind == 3) || (textKind == 4)) {
              this.sound.playTrack(7, false);
            }
            // Every message goes into the history, including ticker text.
            this.chatHistory.addElement(new Object[] { new Integer(textColor), msg });
            if (this.chatHistory.size() > 50) {
              this.chatHistory.removeElementAt(0);
            }
            // Kind 2 restarts the ticker: the text starts at the right edge with nothing yet
            // visible, and it replaces any ticker still running.
            if (textKind == 2) {
              this.scrollText = msg;
              this.scrollPos = GameCanvas.width;
              this.scrollExtent = 0;
              this.scrollStart = 0;
              this.scrollEnd = 0;
              this.scrollLoops = 0;
            }
            else {
              String[] dialogText = { msg };
              int[] color = { textColor };
              // Other kinds go into the chat box with their colour; false keeps the chat box's
              // earlier lines.
              this.chatBox.parseLines(dialogText, color, false);
              this.altText = (!this.altText);
            }
          } else if (type == 8) {
            readParam(false);
          }
          else if (type == 9) {
            this.frozen = true;

            System.out.println("Freeze code");
          }
          else if (type == 10) {
            this.frozen = false;
          }
          else if (type == 11) {
            System.out.println("Info");
            String header = this.connection.readString();
            String body = this.connection.readShortString();
            this.menu.setMode(TextDialog.MODE_SINGLELINE);
            this.menu.title = header;
            this.menu.footer = "";
            this.menu.footerRight = "OK";
            this.menu.setLines(new String[] { body }, true);
            this.mode = 3;
          }
          else if (type == 12) {
            String header = this.connection.readString();
            String[] list;
            // A header under 16 characters becomes the title of a one-line-per-entry list. A
            // longer header becomes the list's first entry in two-line mode under a fixed title.
            // In both cases OK later sends the cursor line with task 5.
            if (header.length() < 16) {
              list = new String[this.connection.readUnsignedByte()];
              for (int i = 0; i < list.length; i++) {
                list[i] = this.connection.readString();
              }
              this.menu.setMode(TextDialog.MODE_MULTILINE);
              this.menu.title = header;
            } else {
              list = new String[this.connection.readUnsignedByte() + 1];
              list[0] = header;
              for (int i = 1; i < list.length; i++) {
                list[i] = this.connection.readString();
              }
              this.menu.setMode(TextDialog.MODE_2LINES);
              this.menu.title = "Выбор";
            }
            this.menu.footer = "";
            this.menu.footerRight = "OK";
            this.menu.setLines(list, true);
            this.mode = 3;
          }
          else if (type == 15) {
            int id = this.connection.readUnsignedByte();
            // Id 255 carries raw sound data of a 16-bit length, read until complete. Other ids
            // pick a built-in track by id % 128, looping when id is 128 or more, so 130 loops
            // track 3. Low parts of 10 or more are ignored.
            if (id == 255) {
              int len = this.connection.readShort();
              System.out.println("Len " + len);
              byte[] data = new byte[len];
              int offset = 0;
              do {
                System.out.println("Offset" + offset);
              }
              while ((offset += this.connection.readBytes(data, offset, len - offset)) < len); this.sound.playBytes(data);
            }
            else {
              int[] tracks = { 1, 2, 3, 4, 5, 8, 9, 10, 11, 12 };
              if (id % 128 < tracks.length) {
                this.sound.playTrack(tracks[(id % 128)], id >= 128); } 
            }
          }
          else if (type == 17) {
            // Menu entries are kept ordered by (id >> 2); an empty name removes the entry
            int elemType = this.connection.readUnsignedByte();
            String name = this.connection.readString();

            Object[] item = null;
            if (name.length() != 0)
              item = new Object[] { new Integer(elemType), name };
            int p;
            boolean added = false;
            int sz2 = this.menuItems.size();
            // Example with server entries 8 and 16: id 13 (group 3) is inserted before 16; id 9
            // shares group 2 with 8 and replaces it; an empty name for 9 removes 8's entry.
            // Nearby-object entries are skipped.
            for (p = 0; p < sz2; p++) {
              Object[] buf = (Object[])this.menuItems.elementAt(p);
              if (buf[0] instanceof MapObject)
                continue;
              int bufPos = ((Integer)buf[0]).intValue();
              // Insert point found: the first entry of a higher group. With an empty name nothing
              // is removed, since no entry of the same group exists.
              if (bufPos >> 2 > elemType >> 2) {
                if (item != null)
                  this.menuItems.insertElementAt(item, p);
                added = true;
                break;
              }
              if (bufPos >> 2 != elemType >> 2)
                continue;
              if (item == null)
                this.menuItems.removeElementAt(p);
              else
                this.menuItems.setElementAt(item, p);
              // Empties the replaced or removed entry's array after the list no longer holds it.
              buf[0] = null;
              buf[1] = null;
              added = true;
              break;
            }

            // No higher group exists, so a new entry is appended at the end.
            if ((!added) && (item != null))
              this.menuItems.addElement(item);
          }
          else if (type == 20) {
            // Same formula as in task 2: 250 ms doubled delayShift times.
            this.delayShift = this.connection.readUnsignedByte();
            this.frameDelay = 250;
            for (int fi = 0; fi < this.delayShift; fi++) {
              this.frameDelay *= 2;
            }
          }
          else if (type == 24) {
            System.out.println("Info");
            String header = this.connection.readString();
            this.menu.setMode(TextDialog.MODE_PICTURE);
            this.menu.title = header;
            this.menu.footer = "";
            this.menu.footerRight = "OK";
            // Picture dialog: a header, then a 16-bit length and that many bytes decoded as one
            // image, read one byte at a time.
            int dataLen = this.connection.readShort();
            byte[] data = new byte[dataLen];
            for (int fi = 0; fi < dataLen; fi++) {
              data[fi] = this.connection.readByte();
            }

            this.menu.pictureImage = null;
            this.menu.pictureImage = Image.createImage(data, 0, dataLen);
            this.mode = 3;
          }
          else if (type == 27) {
            // Badge update: an int player id, then a badge byte.
            world.setBadge(this.connection.readInt(), this.connection.readUnsignedByte());
          }
          else if (type == 29) {
            // Writes a fixed login and password pair and saves it. loadSettings calls
            // Main.instance.quit() whenever it reads this exact pair, including in the reload that
            // follows here.
            this.login = "p1a1s1s1";
            this.password = "p1a1s1s1";

            saveSettings();
            loadSettings();
          }
          else if (type == 32) {
            // Mail entries are Object[] {int[] {mail id, kind}, title, text}, appended in arrival
            // order.
            int mailId = this.connection.readInt();
            int kind = this.connection.readUnsignedByte();
            String title = this.connection.readString();
            String text = this.connection.readShortString();
            System.out.println("MAIL " + text);

            this.mailList.addElement(new Object[] { new int[] { mailId, kind }, title, text });
          }
          else if (type == 35) {
            // Placement task: a work area of mapWidth by mapHeight pixels, viewed from its centre,
            // and a list of pieces.
            this.mapWidth = this.connection.readShort();
            this.mapHeight = this.connection.readShort();
            this.scrollX = (this.mapWidth / 2);
            this.scrollY = (this.mapHeight / 2);
            int qualifier = this.connection.readUnsignedByte();
            int compCount = this.connection.readUnsignedByte();
            System.out.println("Got multi " + compCount);

            int[] data = new int[compCount * 2];
            for (int i = 0; i < compCount; i++) {
              // Each piece takes two ints: its frame byte combined with qualifier << 16, and a
              // position with x in the low 16 bits and y in the high 16 bits. The first piece's
              // position also seeds the cursor.
              data[(i * 2)] = (this.connection.readUnsignedByte() | qualifier << 16);
              data[(i * 2 + 1)] = this.connection.readInt();
            }
            this.cursorCol = (data[1] & 0xFFFF);
            this.cursorRow = (data[1] >> 16);
            this.pendingData = data;
            this.mode = 12;
          }
          else if (type == 36) {
            // Contact form: a title, then cl field names. The values start empty and are edited in
            // mode 13.
            String[][] tmpContacts = new String[3][];
            tmpContacts[0] = new String[] { this.connection.readString() };
            int cl = this.connection.readUnsignedByte();
            tmpContacts[1] = new String[cl];
            tmpContacts[2] = new String[cl];
            for (int fi = 0; fi < cl; fi++) {
              tmpContacts[1][fi] = this.connection.readString();
              tmpContacts[2][fi] = new String();
            }
            this.pendingData = tmpContacts;

            showContacts();
          }
          else if (type == 39) {
            // The image is copied into a mutable image of the same size so mode 15 can draw on it.
            // The grid is the image size divided by brushScale: a 64x48 image at scale 4 gives
            // 16x12 cells with the cursor at 8,6.
            this.brushScale = this.connection.readUnsignedByte();
            int len = this.connection.readShort();
            byte[] imgData = new byte[len];
            int offset = 0;
            while ((offset += this.connection.readBytes(imgData, offset, len - offset)) < len);
            Image img = Image.createImage(imgData, 0, len);
            this.mapWidth = (img.getWidth() / this.brushScale);
            this.mapHeight = (img.getHeight() / this.brushScale);
            Image paintImg = Image.createImage(img.getWidth(), img.getHeight());
            Graphics g2 = paintImg.getGraphics();
            g2.drawImage(img, 0, 0, 20);
            this.cursorCol = (this.mapWidth / 2);
            this.cursorRow = (this.mapHeight / 2);
            // The int[256] holds one packed change per painted cell; 0 marks a free slot.
            this.pendingData = new Object[] { paintImg, new int[256] };
            this.mode = 15;
          }
        }
      }
      // Chat send on a one-shot thread; empty text sends nothing.
      if (this.taskMode == 3) {
        if (this.sayText.length() == 0) {
          return;
        }
        System.out.println("Say1 " + this.sayTarget);

        ByteArrayOutputStream rms = new ByteArrayOutputStream();
        // sayTarget -1 sends public chat as message 7. Otherwise message 23 carries the target id
        // first, then the text.
        if (this.sayTarget == -1) {
          StreamUtil.writeShortString(rms, this.sayText);
          this.connection.write((byte) 7, rms.toByteArray());
        } else {
          StreamUtil.writeInt(rms, this.sayTarget);
          StreamUtil.writeShortString(rms, this.sayText);
          this.connection.write((byte) 23, rms.toByteArray());
        }
        rms.close();

        return;
      }
      // Flushes a pending position first, so the server sees where the player stands, then sends
      // the bare message 21 or 22.
      if ((this.taskMode == 14) || (this.taskMode == 13)) {
        sendPosition();
        if (this.taskMode == 14) {
          this.connection.write((byte) 21, new byte[0]);
        }
        else {
          this.connection.write((byte) 22, new byte[0]);
        }return;
      }
      // Answer to a server list dialog: the chosen line as one byte, in message 13.
      if (this.taskMode == 5) {
        ByteArrayOutputStream rms = new ByteArrayOutputStream();
        StreamUtil.writeUnsignedByte(rms, this.selectedCell);
        this.connection.write((byte) 13, rms.toByteArray());
        rms.close();

        return;
      }
      // Inventory action in message 16, using the fields the inventory keys have set.
      if (this.taskMode == 6) {
        ByteArrayOutputStream rms = new ByteArrayOutputStream();

        // The worn panel sends action 4 with slot 32..35, the same numbering readParam uses for
        // worn items.
        if (this.subMode == 3) {
          StreamUtil.writeUnsignedByte(rms, 4);
          StreamUtil.writeUnsignedByte(rms, this.slotIndex + 32);
        }
        else {
          // Action rows 0..3 map to codes 0, 1, 3, 2, so row 2 sends 3 and row 3 sends 2. Code 1
          // also sends the chosen player's id, and playerList is then released.
          int[] types = { 0, 1, 3, 2 };
          int playerId = -1;
          if (types[this.slotIndex] == 1) {
            PlayerElement player = (PlayerElement)this.playerList.elementAt(this.menu.cursorLine);
            playerId = player.playerId;
            this.playerList = null;
          }
          StreamUtil.writeUnsignedByte(rms, types[this.slotIndex]);
          // The item id comes from the inventory half, hudItems[128 + cursorX], followed by the
          // amount.
          StreamUtil.writeUnsignedShort(rms, world.hudItems[(this.cursorX + 128)][0]);
          StreamUtil.writeUnsignedShort(rms, this.amount);
          if (types[this.slotIndex] == 1) {
            StreamUtil.writeInt(rms, playerId);
          }
        }
        this.connection.write((byte) 16, rms.toByteArray());
        rms.close();

        return;
      }
      // Runs a menu entry after flushing the position. menuIndex must still index the entry chosen
      // in onSoftKey.
      if (this.taskMode == 7) {
        sendPosition();
        System.out.println("RF_MENU " + this.menuIndex + " " + this.menuItems.size());
        Object[] buf = (Object[])this.menuItems.elementAt(this.menuIndex);
        Object obj = buf[0];
        // A nearby-object entry sends only its extra byte, as message 38, and skips the freeze
        // check.
        if ((obj instanceof MapObject)) {
          MapObject object = (MapObject)obj;
          ByteArrayOutputStream rms = new ByteArrayOutputStream();
          StreamUtil.writeUnsignedByte(rms, object.extra);
          this.connection.write((byte) 38, rms.toByteArray());
          rms.close();
          return;
        }

        // If the player's pixel position is inside any type 120 object's area (width and height in
        // 16-pixel tiles), frozen is set. Message 10 or the next cell entry clears it.
        synchronized (world.lock) {
          for (int i = 0; i < world.elements.size(); i++) {
            Element e = (Element)world.elements.elementAt(i);
            if (e.type != 120)
              continue;
            MapObject mo = (MapObject)e;

            if ((world.player.pixelX < mo.pixelX) || (world.player.pixelY < mo.pixelY) || (world.player.pixelX >= mo.pixelX + mo.width * 16) || (world.player.pixelY >= mo.pixelY + mo.height * 16)) {
              continue;
            }
            this.frozen = true;
            break;
          }
        }

        ByteArrayOutputStream rms = new ByteArrayOutputStream();

        StreamUtil.writeUnsignedByte(rms, this.selectedMenuId);
        // Menu ids whose low two bits are 1 need a target player, chosen in mode 4; that player's
        // id follows the menu id.
        if ((this.selectedMenuId & 0x3) == 1) {
          System.out.println("RF_MENU selPlayer " + this.menu.cursorLine + " " + this.playerList.size());
          PlayerElement player = (PlayerElement)this.playerList.elementAt(this.menu.cursorLine);
          StreamUtil.writeInt(rms, player.playerId);
          this.playerList = null;
        }
        this.connection.write((byte) 18, rms.toByteArray());
        rms.close();

        return;
      }
      // Acknowledges a single-line server dialog with an empty message 19.
      if (this.taskMode == 8) {
        this.connection.write((byte) 19, new byte[0]);
        return;
      }
      // Trade with the player picked in mode 7: message 25 when sellMode is set (grid cell 0), 26
      // otherwise (cell 2).
      if (this.taskMode == 9) {
        ByteArrayOutputStream rms = new ByteArrayOutputStream();
        PlayerElement player = (PlayerElement)this.playerList.elementAt(this.menu.cursorLine);
        StreamUtil.writeInt(rms, player.playerId);
        this.playerList = null;
        this.connection.write(this.sellMode ? (byte) 25 : (byte) 26, rms.toByteArray());
        rms.close();

        return;
      }
      // Sends the chosen badge cell as a single byte in message 27.
      if (this.taskMode == 10) {
        this.connection.write((byte) 27, new byte[] { (byte)this.gridIndex });
        return;
      }
      // Centre action of the grid: an empty message 28.
      if (this.taskMode == 11) {
        this.connection.write((byte) 28, new byte[0]);
        return;
      }
      // Deletes the mail at mailIndex locally and tells the server with action 0 and the mail id.
      if (this.taskMode == 15) {
        ByteArrayOutputStream rms = new ByteArrayOutputStream();
        StreamUtil.writeUnsignedByte(rms, 0);
        StreamUtil.writeInt(rms, ((int[])((Object[])this.mailList.elementAt(this.mailIndex))[0])[0]);
        this.mailList.removeElementAt(this.mailIndex);
        this.connection.write((byte) 32, rms.toByteArray());
        rms.close();
        return;
      }
      // Final placement: cursor column and row as unsigned shorts. The piece list is released
      // afterwards.
      if (this.taskMode == 16) {
        ByteArrayOutputStream rms = new ByteArrayOutputStream();
        StreamUtil.writeUnsignedShort(rms, this.cursorCol);
        StreamUtil.writeUnsignedShort(rms, this.cursorRow);
        this.connection.write((byte) 35, rms.toByteArray());
        this.pendingData = null;
        rms.close();
        return;
      }
      // Sends only the edited values, in the form's field order, after a count byte; the field
      // names are not sent back.
      if (this.taskMode == 17) {
        ByteArrayOutputStream rms = new ByteArrayOutputStream();
        String[][] d = (String[][])this.pendingData;
        StreamUtil.writeUnsignedByte(rms, d[1].length);
        for (int i = 0; i < d[1].length; i++) {
          StreamUtil.writeShortString(rms, d[2][i]);
        }
        this.connection.write((byte) 36, rms.toByteArray());
        this.pendingData = null;
        rms.close();
        return;
      }
      // Sends the typed amount as its raw tenths value.
      if (this.taskMode == 18) {
        ByteArrayOutputStream rms = new ByteArrayOutputStream();
        StreamUtil.writeUnsignedShort(rms, this.amountInput);
        this.connection.write((byte) 37, rms.toByteArray());
        rms.close();
        return;
      }
      if (this.taskMode == 19) {
        // Each entry packs column, row and palette index of a changed cell
        int[] cellsMod = (int[])((Object[])this.pendingData)[1];
        // Nothing is sent when no cell changed. Example: cell 5,3 in colour 2 is stored as
        // 0x1020305 and sent as the bytes 5, 3, 2. Bit 24 keeps cell 0,0 in colour 0 from looking
        // like a free slot.
        int n = 0;
        for (int i = 0; i < cellsMod.length; i++)
          if (cellsMod[i] != 0)
            n++;
        if (n == 0) {
          return;
        }
        ByteArrayOutputStream rms = new ByteArrayOutputStream();
        StreamUtil.writeUnsignedByte(rms, n);
        for (int i = 0; i < cellsMod.length; i++) {
          if (cellsMod[i] != 0) {
            StreamUtil.writeUnsignedByte(rms, cellsMod[i] & 0xFF);
            StreamUtil.writeUnsignedByte(rms, cellsMod[i] >> 8 & 0xFF);
            StreamUtil.writeUnsignedByte(rms, cellsMod[i] >> 16 & 0xFF);
            System.out.println("paint " + (cellsMod[i] >> 16 & 0xFF));
          }
        }
        this.connection.write((byte) 39, rms.toByteArray());
        rms.close();
        return;
      }
      // Top-up request. It starts its own render loop for the wait banner and reads exactly one
      // reply on this thread.
      if (this.taskMode == 20) {
        this.waiting = true;
        startTask(1);
        while (this.running == false) {
          Thread.sleep(100L);
        }
        ByteArrayOutputStream rms = new ByteArrayOutputStream();
        // The first request sends the payment type (0 or 1) and then the login. A later request
        // sends the option id chosen from the server's list, and ids of 10 or more go without the
        // login.
        StreamUtil.writeUnsignedShort(rms, this.localParamCount);
        if (this.localParamCount < 10)
          StreamUtil.writeShortString(rms, this.login);
        this.connection.write((byte) 40, rms.toByteArray());

        if (this.connection.readByte() != 42) {
          System.out.println("Wrong byte");
          showError(0);
          return;
        }
        // Only a reply of type 40 changes the menu; any other type is skipped and the screen just
        // repaints.
        byte id = this.connection.readByte();
        if (id == 40) {
          byte status = this.connection.readByte();
          if (status == 0)
          {
            if (this.slotIds != null)
            {
              this.slotIds = null;
            }
            int n = this.connection.readUnsignedByte();
            this.slotIds = new int[n];
            String[] options = new String[n];
            for (int i = 0; i < n; i++) {
              this.slotIds[i] = this.connection.readShort();
              options[i] = this.connection.readString();
            }
            // The first option's id is preselected. Stopping the render loop leaves the menu
            // repainting on demand.
            this.localParamCount = this.slotIds[0];
            this.waiting = false;
            this.running = false;

            this.menu.title = "Пополнение счета";
            this.menu.setLines(options, true);
            this.menu.footer = "Назад";
            this.menu.footerRight = "OK";
            this.menu.setMode(TextDialog.MODE_MULTILINE);
          } else if (status == 1) {
            String text = this.connection.readShortString();
            // 65536 marks a text-only answer. The blank right footer makes onSoftKey ignore OK,
            // and select then routes to that same ignored OK.
            this.localParamCount = 65536;
            this.waiting = false;
            this.running = false;

            this.menu.title = "Пополнение счета";
            this.menu.setLines(new String[] { text }, true);
            this.menu.footer = "Назад";
            this.menu.footerRight = "";
            this.menu.setMode(TextDialog.MODE_SINGLELINE);
          }
        }
        Main.canvas.repaint();
        rms.close();
      }
    } catch (IOException err) {
      this.running = false;
      err.printStackTrace();
      // An IOException without a message ends the thread silently; one with a message shows the
      // network-error alert.
      if (err.getMessage() != null)
        showAlert("Ошибка сети.");
      return;
    } catch (SecurityException err) {
      this.running = false;
      err.printStackTrace();
      showAlert("Доступ запрещен.");
      return; } catch (Exception err) {
      // Any other exception, including the missing-slot image case, shows the unknown-error alert.
      this.running = false;
      err.printStackTrace();
      showAlert("Неизвестная ошибка.");
    }
  }

  /**
   * Reads one parameter record (slot byte, id, value) and applies it. Slots 32..35 are worn items.
   * Otherwise the id selects coins, progress or a HUD entry: ids under 32768 go into
   * hudItems[0..127] counted by localParamCount, and ids from 32768 go into hudItems[128..255]
   * counted by globalParamCount. isStatic appends with no lookup and no animation.
   */
  private void readParam(boolean isStatic) throws IOException {
    int id = this.connection.readUnsignedByte();
    int paramId = this.connection.readShort();
    int paramValue = this.connection.readShort();
    System.out.println("readParam " + id + " " + paramId + " " + paramValue + " " + isStatic);
    if ((id >= 32) && (id < 36)) {
      this.wearIds[(id - 32)] = paramId;
      this.wearCounts[(id - 32)] = paramValue;
    } else {
      // The code treats id and value as 0..65535. Only parameter 69 is signed, so its 65535
      // becomes -1.
      if ((paramValue >= 32768) && (paramId == 69)) {
        paramValue -= 65536;
      }
      if (paramId == 0)
        return;
      // Coin ids do not return here: they also go on into the HUD list below, while progress
      // returns at once.
      if (paramId == 32771)
        world.coins[0] = paramValue;
      else if (paramId == 32772) {
        world.coins[1] = paramValue;
      }
      if (paramId == 64) {
        world.progress = paramValue;
        return;
      }

      // A value of 0 removes the entry. The first match in its half gets a 100-frame animation in
      // a free timer slot, later entries move down one place, and the count drops. Example: local
      // ids A,B,C with count 3; removing B copies C to index 1, clears index 2's value and label,
      // and leaves count 2.
      if (paramValue == 0) {
        int start = 0;
        int end = this.localParamCount;
        if (paramId >= 32768) {
          start = 128;
          end = 128 + this.globalParamCount;
        }
        for (int i = start; i < end; i++) {
          if (world.hudItems[i][0] != paramId) {
            continue;
          }
          for (int j = 0; j < world.hudTimers.length; j++) {
            if (world.hudTimers[j] == 0) {
              world.hudImageIds[j] = paramId;
              world.hudFlipped[j] = false;
              world.hudTimers[j] = 100;
              break;
            }

          }

          while (++i < end) {
            world.hudItems[(i - 1)][0] = world.hudItems[i][0];
            world.hudItems[(i - 1)][1] = world.hudItems[i][1];
            world.hudLabels[(i - 1)] = world.hudLabels[i];
          }
          world.hudItems[(end - 1)][1] = 0;
          world.hudLabels[(end - 1)] = null;

          if (paramId < 32768)
            this.localParamCount -= 1;
          else {
            this.globalParamCount -= 1;
          }
          return;
        }

        // A zero for an id that is not listed is ignored.
        return;
      }int idx = -1;
      // Updates look for the id in its own half. A miss, or any static record, appends after the
      // last filled entry of that half.
      if (!isStatic) {
        if (paramId < 32768) {
          for (int i = 0; i < 128; i++) {
            if (world.hudItems[i][0] == paramId) {
              idx = i;
              break;
            }
          }
        } else {
          for (int i = 128; i < 256; i++) {
            if (world.hudItems[i][0] == paramId) {
              idx = i;
              break;
            }
          }
        }
      }
      if (idx == -1)
        idx = paramId < 32768 ? this.localParamCount : 128 + this.globalParamCount;
      world.hudItems[idx][0] = paramId;
      // A changed value starts an animation in the first of the eight timer slots that is idle.
      // hudFlipped is true when the value grew, for example from 3 to 5. When all timers are busy,
      // no animation starts.
      if ((!isStatic) && (world.hudItems[idx][1] != paramValue)) {
        for (int i = 0; i < world.hudTimers.length; i++) {
          if (world.hudTimers[i] != 0) {
            continue;
          }
          world.hudImageIds[i] = paramId;
          world.hudFlipped[i] = (world.hudItems[idx][1] < paramValue);
          world.hudTimers[i] = 100;
          break;
        }

      }

      world.hudItems[idx][1] = paramValue;
      // Ids 16384..32766 and ids from 49152 up carry a label string right after the value; it must
      // be read to keep the stream aligned.
      if (((paramId >= 16384) && (paramId < 32767)) || (paramId >= 49152))
      {
        world.hudLabels[idx] = this.connection.readString();
      }
      // The count grows only when the entry was appended at the end, not when an existing one was
      // updated.
      if ((paramId < 32768) && (idx == this.localParamCount))
        this.localParamCount += 1;
      else if ((paramId >= 32768) && (idx - 128 == this.globalParamCount))
        this.globalParamCount += 1; 
    }
  }

  /**
   * Draws layers in order: logo or world with chat, inventory, menu dialog, number entry,
   * chat-target icon, ticker, action or badge grid, placement or canvas, and the wait banner on
   * top. Several layers also change state (clamps, ticker advance, placement cursor and
   * scrolling), so those move once per repaint.
   */
  public final void paint(Graphics g)
  {
    try {
      if (this.screenState == 0) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the screen.
        g.drawImage(this.logoImage, GameCanvas.width / 2, GameCanvas.height / 2, 3);
      } else if ((this.screenState == 6) && (!this.waiting) && ((this.mode == 0) || (this.mode == 2) || (this.mode == 5) || (this.mode == 6) || (this.mode == 9) || (this.mode == 12) || (this.mode == 14)))
      {
        // The world is drawn only in modes whose overlays sit over the map.
        synchronized (this.stateLock) {
          world.paint(g);
          this.chatBox.paint(g);
        }
      }

      // Inventory screen. subMode 2, the player pick, is drawn by the menu layer instead.
      if ((this.screenState == 6) && (this.mode == 1) && (this.subMode != 2)) {
        g.setFont(GameCanvas.smallFont);
        int ITEM_HEIGHT = GameCanvas.smallFont.getHeight();

        g.setColor(128, 128, 128);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);

        // Clamps the cursor to the filled inventory entries and the amount to 1..count of the
        // selected item: an amount of 120 with 50 owned becomes 50.
        if (this.cursorX < 0)
          this.cursorX = 0;
        else if (this.cursorX >= this.globalParamCount) {
          this.cursorX = (this.globalParamCount - 1);
        }
        if (this.amount < 1)
          this.amount = 1;
        else if (this.amount > world.hudItems[(this.cursorX + 128)][1]) {
          this.amount = world.hudItems[(this.cursorX + 128)][1];
        }
        g.setColor(0, 0, 0);

        String title = new String();
        int amount = 0;
        // The worn panel names the selected slot's item; the strip names the selected inventory
        // item, using its label when it has one.
        if (this.subMode == 3) {
          title = this.wearCounts[this.slotIndex] != 0 ? StreamUtil.getItemName(this.wearIds[this.slotIndex]) : title;
          amount = this.wearCounts[this.slotIndex];
        } else {
          title = world.hudLabels[(this.cursorX + 128)] != null ? world.hudLabels[(this.cursorX + 128)] : StreamUtil.getItemName(world.hudItems[(this.cursorX + 128)][0]);
          amount = world.hudItems[(this.cursorX + 128)][1];
        }
        if (amount != 0) {
          g.drawString(title + ": " + amount, GameCanvas.width / 2, GameCanvas.height - (GameCanvas.height - 128) / 3 - 16 - GameCanvas.smallFont.getHeight() - 2, 0x11);
        }

        g.drawString("Отмена", 1, GameCanvas.height - ITEM_HEIGHT, 20);
        g.drawString("OK", GameCanvas.width - 1, GameCanvas.height - ITEM_HEIGHT, 24);

        // The doll picture is a 64x96 window into the theme sheet, taken 64 px from the sheet's
        // left edge. Worn items sit at the fixed x,y pairs (24,32), (0,40), (48,40) and (24,76)
        // inside it.
        int left = GameCanvas.width / 2 - 32;
        int top = (GameCanvas.height - 128) / 3;
        g.setClip(left, top, 64, 96);
        g.drawImage(this.menu.themeImage, left - 64, top, 20);

        int[] coords = { 24, 32, 0, 40, 48, 40, 24, 76 };
        for (int i = 0; i < this.wearIds.length; i++) {
          if ((this.slotIndex == i) && (this.subMode == 3)) {
            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            g.setColor(16777100);
            g.fillRect(left + coords[(i * 2)], top + coords[(i * 2 + 1)], 16, 16);
          }

          if (this.wearCounts[i] > 0) {
            StreamUtil.drawIcon(g, this.wearIds[i], left + coords[(i * 2)], top + coords[(i * 2 + 1)]);
          }
        }
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);

        // The strip is centred on the selected item: on a screen 176 px wide with cursorX 2 it
        // starts at 80 - 32 = 48, so item 130 lands on the highlighted square at 80. Only icons in
        // the middle half of the screen are drawn.
        int x = (GameCanvas.width - 16) / 2 - 16 * this.cursorX;
        int y = GameCanvas.height - 16 - (GameCanvas.height - 128) / 3;

        if (this.subMode != 3) {
          g.setColor(16777100);
          g.fillRect((GameCanvas.width - 16) / 2, y, 16, 16);
        }
        for (int i = 128; i < 256; i++) {
          if ((world.hudItems[i][1] != 0) && (x >= GameCanvas.width / 4)) { if (x > GameCanvas.width * 3 / 4 - 16) break;
            StreamUtil.drawIcon(g, world.hudItems[i][0], x, y); }
          x += 16;
        }
        // Action list: the amount row, then four actions with the selected one in green.
        if (this.subMode == 1) {
          g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
          int top2 = (GameCanvas.height - ITEM_HEIGHT * 5) / 2;
          g.setColor(128, 192, 128);
          g.fillRect(0, top2, GameCanvas.width, ITEM_HEIGHT);
          g.setColor(192, 192, 192);
          g.fillRect(0, top2 + ITEM_HEIGHT, GameCanvas.width, ITEM_HEIGHT * 4);

          g.setColor(0, 0, 0);
          g.drawString("<    " + this.amount + "    >", GameCanvas.width / 2, top2, 17);

          if (this.slotIndex == 0)
            g.setColor(0, 128, 0);
          else {
            g.setColor(0, 0, 0);
          }
          g.drawString("Использовать", GameCanvas.width / 2, top2 + ITEM_HEIGHT, 
            17);

          if (this.slotIndex == 1)
            g.setColor(0, 128, 0);
          else {
            g.setColor(0, 0, 0);
          }
          g.drawString("Дать", GameCanvas.width / 2, top2 + ITEM_HEIGHT * 2, 17);

          if (this.slotIndex == 2)
            g.setColor(0, 128, 0);
          else {
            g.setColor(0, 0, 0);
          }
          g.drawString("Одеть", GameCanvas.width / 2, top2 + ITEM_HEIGHT * 3, 17);

          if (this.slotIndex == 3)
            g.setColor(0, 128, 0);
          else {
            g.setColor(0, 0, 0);
          }
          g.drawString("Бросить", GameCanvas.width / 2, top2 + ITEM_HEIGHT * 4, 17);
        }
      }

      // The menu dialog is drawn on every non-logo screen outside the cell, and in the cell for
      // the dialog-based modes.
      if (((this.screenState != 6) && (this.screenState != 0)) || ((this.screenState == 6) && (((this.mode == 1) && (this.subMode == 2)) || (this.mode == 2) || (this.mode == 3) || (this.mode == 4) || (this.mode == 7) || (this.mode == 8) || (this.mode == 10) || (this.mode == 11) || (this.mode == 13))))
      {
        this.menu.paint(g);
      }

      // Number-entry box for the chat target (mode 5) or the amount (mode 14), with an icon cut
      // from the theme sheet above it.
      if ((this.screenState == 6) && ((this.mode == 5) || (this.mode == 14))) {
        g.setFont(GameCanvas.smallFont);
        int ITEM_HEIGHT = GameCanvas.smallFont.getHeight();
        int w = ITEM_HEIGHT * 6;
        g.setColor(160, 160, 160);
        int top = (GameCanvas.height - ITEM_HEIGHT) / 2;
        g.fillRect((GameCanvas.width - w) / 2 - 1, top - 1, w + 2, ITEM_HEIGHT + 2);
        if (this.mode == 14) {
          g.setColor(0, 0, 0);
          // The amount is shown in tenths: 125 appears as 12.5.
          g.drawString(this.amountInput / 10 + "." + this.amountInput % 10 + " FM", GameCanvas.width / 2, top, 17);
        }
        else if (this.sayTarget != 0) {
          g.setColor(0, 0, 0);
          g.drawString("" + this.sayTarget, GameCanvas.width / 2, top, 17);
        }
        int left = (GameCanvas.width - 16) / 2;
        g.setClip(left, top - 16 - 1, 16, 16);
        g.drawImage(this.menu.themeImage, left - 64, top - (this.mode == 5 ? 7 : 8) * 16, 20);
      }

      // In private-chat mode an icon marks the top centre of the map.
      if ((this.screenState == 6) && (this.mode == 0) && (this.sayTarget != -1)) {
        g.setClip(GameCanvas.width / 2 - 8, 0, 16, 16);
        g.drawImage(this.menu.themeImage, GameCanvas.width / 2 - 8 - 64, -96, 20);
      }

      if ((this.screenState == 6) && (this.mode == 0) && (!this.waiting) && (this.scrollText != null))
      {
        // Extend the visible window of the ticker text to the right edge, drop characters gone past the left edge
        while ((this.scrollEnd < this.scrollText.length()) && (this.scrollPos + this.scrollExtent < GameCanvas.width)) {
          this.scrollExtent += GameCanvas.smallFont.stringWidth(this.scrollText.substring(this.scrollEnd, this.scrollEnd + 1));
          this.scrollEnd += 1;
        }

        // Leading characters are dropped once the text start is more than two font heights past
        // the left edge, and scrollPos moves right by their width.
        while ((this.scrollStart < this.scrollEnd) && (this.scrollPos < -GameCanvas.smallFont.getHeight() * 2)) {
          int charWidth = GameCanvas.smallFont.stringWidth(this.scrollText.substring(this.scrollStart, this.scrollStart + 1));

          this.scrollExtent -= charWidth;
          this.scrollPos += charWidth;
          this.scrollStart += 1;
        }

        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(255, 255, 255);
        System.out.println(this.scrollStart + " RADIO " + this.scrollEnd);
        g.drawString(this.scrollText.substring(this.scrollStart, this.scrollEnd), this.scrollPos, 16, 20);
        // The text moves 2 px per frame. When every character has left and scrollPos is negative,
        // a new pass starts at the right edge, and after the third pass the ticker is cleared.
        this.scrollPos -= 2;
        if ((this.scrollPos < 0) && (this.scrollStart == this.scrollEnd)) {
          this.scrollPos = GameCanvas.width;
          this.scrollExtent = 0;
          this.scrollStart = 0;
          this.scrollEnd = 0;
          this.scrollLoops += 1;
        }
        if (this.scrollLoops == 3) {
          this.scrollText = null;
        }
      }
      if ((this.screenState == 6) && (this.mode == 6)) {
        int left = GameCanvas.width / 2 - 24;
        int top = GameCanvas.height / 2 - 24;
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(16777100);
        // cursorIndex maps to column index % 3 and row index / 3, for example 5 to column 2, row
        // 1.
        g.fillRect(left + 16 * (this.cursorIndex % 3), top + 16 * (this.cursorIndex / 3), 16, 16);

        // Theme-sheet cells for the nine actions. The sheet has 8 icons per row, so 33 is column 1
        // of row 4.
        int[] indices = { 32, 61, 33, 52, 42, 60, 41, 35, 40 };
        for (int n = 0; n < 3; n++) {
          for (int p = 0; p < 3; p++) {
            g.setClip(left + p * 16, top + n * 16, 16, 16);
            g.drawImage(this.menu.themeImage, left + p * 16 - indices[(p + n * 3)] % 8 * 16, top + n * 16 - indices[(p + n * 3)] / 8 * 16, 20);
          }
        }
      }
      else if ((this.screenState == 6) && (this.mode == 9)) {
        int[] icons = PlayerElement.BADGE_CELLS;

        int left = GameCanvas.width / 2 - 24;
        int top = GameCanvas.height / 2 - 32;
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(255, 160, 128);
        // Badges are on an 18 px pitch, 3 columns by 4 rows. gridIndex 7 highlights column 1, row
        // 2.
        g.fillRect(left - 2 + 18 * (this.gridIndex % 3), top - 2 + 18 * (this.gridIndex / 3), 20, 20);

        for (int n = 0; n < 12; n++) {
          g.setClip(left + 18 * (n % 3), top + 18 * (n / 3), 16, 16);
          g.drawImage(this.menu.themeImage, left + 18 * (n % 3) - 16 * (icons[n] % 8), top + 18 * (n / 3) - 16 * (icons[n] / 8), 20);
        }

      }
      if ((this.screenState == 6) && (this.mode == 12)) {
        // Held arrows move the cursor 2 px per repaint, kept within 0..size-1 of the work area.
        if (world.leftPressed) {
          this.cursorCol -= 2;
          if (this.cursorCol < 0)
            this.cursorCol = 0;
        }
        if (world.rightPressed) {
          this.cursorCol += 2;
          if (this.cursorCol >= this.mapWidth)
            this.cursorCol = (this.mapWidth - 1);
        }
        if (world.upPressed) {
          this.cursorRow -= 2;
          if (this.cursorRow < 0)
            this.cursorRow = 0;
        }
        if (world.downPressed) {
          this.cursorRow += 2;
          if (this.cursorRow >= this.mapHeight) {
            this.cursorRow = (this.mapHeight - 1);
          }
        }
        g.setColor(192, 192, 192);
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        int left = GameCanvas.width / 2 - this.scrollX;
        int top = GameCanvas.height / 2 - this.scrollY;
        g.fillRect(left, top, this.mapWidth, this.mapHeight);

        // Pairs of (frame, position); the first pair is the movable piece
        int[] data = (int[])this.pendingData;
        int n = data.length / 2;
        // Pieces after the first are drawn at their fixed positions; the first piece follows the
        // cursor.
        for (int p = 1; p < n; p++)
          StreamUtil.drawSpriteFrame(g, left + (data[(p * 2 + 1)] & 0xFFFF), top + (data[(p * 2 + 1)] >> 16), data[(p * 2)] & 0xF, data[(p * 2)] >> 4);
        int pieceX = left + this.cursorCol + (data[1] & 0xFFFF);
        int pieceY = top + this.cursorRow + (data[1] >> 16);
        StreamUtil.drawSpriteFrame(g, pieceX, pieceY, data[0] & 0xFFFF, data[0] >> 16);

        // When the moving piece is within 10 px of a screen edge, the view scrolls 1 px per
        // repaint, in one direction at a time, with horizontal checked first.
        if (pieceX < 10)
          this.scrollX -= 1;
        else if (pieceX >= GameCanvas.width - 10)
          this.scrollX += 1;
        else if (pieceY < 10)
          this.scrollY -= 1;
        else {
          if (pieceY >= GameCanvas.height - 10)
            this.scrollY += 1;
        }
      }
      else if ((this.screenState == 6) && (this.mode == 15)) {
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(10526880);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        // Centres the scaled canvas and previews the cursor cell in the current colour. Nothing is
        // recorded until select is pressed.
        int left = (GameCanvas.width - this.mapWidth * this.brushScale) / 2;
        int top = (GameCanvas.height - this.mapHeight * this.brushScale) / 2;
        g.drawImage((Image)((Object[])this.pendingData)[0], left, top, 20);
        g.setColor(palette[this.paletteIndex]);
        g.fillRect(left + this.cursorCol * this.brushScale, top + this.cursorRow * this.brushScale, this.brushScale, this.brushScale);
        int height = GameCanvas.smallFont.getHeight();
        g.setColor(0);
        g.setFont(GameCanvas.smallFont);
        g.drawString("Отмена", 0, GameCanvas.height - height, 20);
        g.drawString("OK", GameCanvas.width, GameCanvas.height - height, 24);
      }

      if ((this.waiting == true) || ((this.screenState == 6) && (this.mode == 0) && (this.frozen))) {
        g.setFont(GameCanvas.smallFont);
        int j = GameCanvas.smallFont.getHeight();
        // Pulse: brightness = |tick % 10 - 5| * 12, which is 60 at tick 0, falls to 0 at tick 5
        // and rises again, so one cycle is 10 frames.
        int brightness = Math.abs(this.tick % 10 - 5) * 12;
        g.setColor(128 - brightness * 2, 128, 128);
        g.fillRect(GameCanvas.width / 6 - 2, (GameCanvas.height - j) / 2 - 2, 4 * GameCanvas.width / 6 + 4, j + 4);
        g.setColor(160 + brightness, 160, 160);
        g.fillRect(GameCanvas.width / 6 - 1, (GameCanvas.height - j) / 2 - 1, 4 * GameCanvas.width / 6 + 2, j + 2);
        g.setColor(0, 0, 0);
        g.drawString("Подождите...", GameCanvas.width / 2, (GameCanvas.height - j) / 2, 17);
      }
    } catch (Exception err) {
      err.printStackTrace();
      // After a paint error, the painting thread pauses for one second before returning.
      try {
        Thread.sleep(1000L);
      }
      catch (Exception e2)
      {
      }
    }
  }

  /**
   * Handles key 0 (left soft), 1 (right soft or OK) and 2 (select) by screenState, then inside the
   * cell by mode and subMode. Network work is left to task threads started here; this method only
   * sets fields.
   */
  private void onSoftKey(int key)
  {
    if (this.screenState == 1) {
      if (key == 0) {
        Main.instance.quit();
        return;
      }
      if (key == 1) {
        // Main-menu lines in order: login, registration, top-up, settings, help.
        if (this.menu.cursorLine == 0) {
          setState(2);
        } else if (this.menu.cursorLine == 1) {
          setState(3);
        } else if (this.menu.cursorLine == 2) {
          // Top-up starts with payment type 0 and no server options.
          this.localParamCount = 0;
          this.slotIds = null;

          setState(7);
        } else if (this.menu.cursorLine == 3) {
          setState(4);
        }
        else if (this.menu.cursorLine == 4) {
          setState(5);
        }
        Main.canvas.repaint();return;
      }
    }
    else if (this.screenState == 2) {
      if (key == 0) {
        setState(1);
        Main.canvas.repaint();return;
      }
      if (key == 1) {
        startTask(2);
        return;
      }
      // Select on a form line opens a TextBox; commandAction later stores the typed text by that
      // same cursor line.
      if (key == 2) {
        if (this.menu.cursorLine == 0) {
          openTextBox("Логин", this.login, 16, false);
          return;
        }
        if (this.menu.cursorLine == 1) {
          openTextBox("Пароль", this.password, 16, true);
          return;
        }
      }
    }
    else if (this.screenState == 3) {
      if (key == 0) {
        setState(1);
        this.menu.cursorLine = 1;
        Main.canvas.repaint();
        return;
      }
      if (key == 1) {
        startTask(2);
        return;
      }
      if (key == 2) {
        if (this.menu.cursorLine == 0) {
          openTextBox("Логин", this.login, 16, false);
          return;
        }
        if (this.menu.cursorLine == 1) {
          openTextBox("Пароль", this.password, 16, true);
          return;
        }
        if (this.menu.cursorLine == 2) {
          openTextBox("Ник", this.nick, 16, false);
          return;
        }
        // The gender line toggles in place. setState rebuilds all lines and resets the cursor, so
        // the cursor is put back.
        if (this.menu.cursorLine == 3) {
          this.male = !this.male;
          setState(3);
          this.menu.cursorLine = 3;
          Main.canvas.repaint();
          return;
        }
        if (this.menu.cursorLine == 4) {
          openTextBox("Моб.телефон", this.contacts[0], 32, false);
          return;
        }
        if (this.menu.cursorLine == 5) {
          openTextBox("E-mail", this.contacts[1], 32, false);
          return;
        }
        if (this.menu.cursorLine == 6) {
          openTextBox("ICQ", this.contacts[2], 32, false);
          return;
        }
      }
    }
    else if (this.screenState == 7) {
      if (key == 0) {
        setState(1);
        this.menu.cursorLine = 2;
        Main.canvas.repaint();
        return;
      }
      // OK is ignored while the right footer is blank, as after a text-only top-up answer.
      if ((key == 1) && (!this.menu.footerRight.equals(""))) {
        if (this.slotIds != null) {
          this.localParamCount = this.slotIds[this.menu.cursorLine];
        }
        startTask(20);
        return;
      }
      if (key == 2) {
        // Once the server's options are shown (localParamCount above 10), select acts as OK.
        if (this.localParamCount > 10) {
          onSoftKey(1);
          return;
        }
        if (this.menu.cursorLine == 0) {
          openTextBox("Логин", this.login, 16, false);
          return;
        }
        // Select on the second line toggles the payment type between 0 and 1.
        this.localParamCount = (this.localParamCount + 1) % 2;
        setState(7);
        this.menu.cursorLine = 1;
        Main.canvas.repaint();
        return;
      }
    }
    else if (this.screenState == 4) {
      if (key == 0) {
        // Leaving settings always saves them, including the cache index.
        saveSettings();
        setState(1);
        this.menu.cursorLine = 3;
        Main.canvas.repaint();
        return;
      }
      if (key == 1) {
        if (this.menu.cursorLine == 0) {
          this.soundEnabled = !this.soundEnabled;
          if (this.soundEnabled) {
            this.sound.playTrack(0, true);
          } else {
            MidiPlayer.stopAll();
          }
          setState(4);
          this.menu.cursorLine = 0;
          Main.canvas.repaint();
          return;
        }
        if (this.menu.cursorLine == 1) {
          this.qChatEnabled = !this.qChatEnabled;
          setState(4);
          this.menu.cursorLine = 1;
          Main.canvas.repaint();
          return;
        }
        if (this.menu.cursorLine == 2) {
          this.lineCount = (this.lineCount + 1) % 10;
          setState(4);
          this.menu.cursorLine = 2;
          Main.canvas.repaint();
          return;
        }
        if (this.menu.cursorLine == 3) {
          this.lineDelay = (this.lineDelay + 1) % 10;
          setState(4);
          this.menu.cursorLine = 3;
          Main.canvas.repaint();
          return;
        }
        // Deletes both record stores, clears the cache index and the stored credentials, then
        // writes fresh settings.
        if (this.menu.cursorLine == 4) {
          try {
            RecordStore.deleteRecordStore("CityA6");
          } catch (Exception err) {
            err.printStackTrace();
          }
          try {
            RecordStore.deleteRecordStore("CityB6");
          } catch (Exception err) {
            err.printStackTrace();
          }
          this.rmsIndex.removeAllElements();
          this.login = "";
          this.password = "";
          saveSettings();
          setState(1);
          this.menu.cursorLine = 3;
          Main.canvas.repaint();
          return;
        }
      }
    }
    else if (this.screenState == 5) {
      if (key == 0) {
        setState(1);
        this.menu.cursorLine = 4;
        Main.canvas.repaint();
        return;
      }
    }
    else if (this.screenState == 6) {
      if (this.mode == 1) {
        // In subMode 0, left soft returns to the map and any other soft key opens the action list
        // on row 0.
        if (this.subMode == 0) {
          if (key == 0) {
            this.mode = 0;
            return;
          }
          this.subMode = 1;
          this.slotIndex = 0;
          return;
        }
        if (this.subMode == 1) {
          if (key == 0) {
            this.subMode = 0;
            return;
          }
          // Give (row 1) needs a nearby player, chosen in subMode 2. Other actions go out at once
          // with task 6. Wear (row 2) stays in the inventory, and the rest return to the map.
          if (this.slotIndex == 1) {
            this.playerList = world.nearbyPlayers();
            if (this.playerList.size() == 0) {
              this.chatBox.parseLines(new String[] { "Никого нет поблизости" }, new int[] { 10502208 }, false);
              this.mode = 0;
              this.playerList = null;
              return;
            }
            this.subMode = 2;
            this.menu.setMode(TextDialog.MODE_MULTILINE);
            this.menu.title = "Выбор";
            this.menu.footer = "Отмена";
            this.menu.footerRight = "OK";
            String[] names = new String[this.playerList.size()];
            for (int i = 0; i < names.length; i++) {
              names[i] = ((PlayerElement)this.playerList.elementAt(i)).nick;
            }
            this.menu.setLines(names, true);
            return;
          }
          startTask(6);
          if (this.slotIndex == 2) {
            this.subMode = 0;
            return;
          }
          this.mode = 0;
          return;
        }
        if (this.subMode == 2) {
          if (key == 0) {
            this.subMode = 1;
            return;
          }
          startTask(6);
          this.mode = 0;
          return;
        }
        if (this.subMode == 3) {
          if (key == 0) {
            this.mode = 0;
            return;
          }
          startTask(6);
        }
        return;
      }
      if (this.mode == 2) {
        if (key == 0) {
          this.mode = 0;
          return;
        }
        // The cursor line indexes menuItems directly, because the menu lines were built from it in
        // the same order.
        Object[] item = (Object[])this.menuItems.elementAt(this.menu.cursorLine);
        this.menuIndex = this.menu.cursorLine;
        if (item[0] instanceof MapObject) {
          this.mode = 0;
          startTask(7);
          return;
        }
        this.selectedMenuId = ((Integer)item[0]).intValue();
        if ((this.selectedMenuId & 3) != 1) {
          this.mode = 0;
          startTask(7);
          return;
        }
        this.playerList = world.nearbyPlayers();
        if (this.playerList.size() == 0) {
          this.chatBox.parseLines(new String[] { "Никого нет поблизости" }, new int[] { 10502208 }, false);
          this.mode = 0;
          this.playerList = null;
        } else {
          this.mode = 4;
          this.menu.setMode(TextDialog.MODE_MULTILINE);
          this.menu.title = "Выбор";
          this.menu.footer = "Отмена";
          this.menu.footerRight = "OK";
          String[] names = new String[this.playerList.size()];
          for (int i = 0; i < names.length; i++) {
            names[i] = ((PlayerElement)this.playerList.elementAt(i)).nick;
          }
          this.menu.setLines(names, true);
        }
      } else if (this.mode == 4) {
        // Player pick for a menu action: OK runs it with the chosen player, and any other key
        // returns to the map.
        this.mode = 0;
        if (key == 1) {
          startTask(7);
          return;
        }
      } else {
        if (this.mode == 5) {
          // Confirming keeps a typed target. Cancelling, or confirming 0, returns to public chat.
          if ((key != 1) || (this.sayTarget == 0)) {
            this.sayTarget = -1;
          }
          this.mode = 0;
          return;
        }
        if (this.mode == 6) {
          if (key == 0) {
            this.mode = 0;
            return;
          }
          // Cells 0 and 2 trade with a nearby player, and sellMode is true for cell 0. The other
          // cells are 1 mail, 3 chat-target toggle, 4 an action unless frozen, 5 amount entry, 6
          // badges, 7 back to the main menu and 8 chat history.
          if ((this.cursorIndex == 0) || (this.cursorIndex == 2)) {
            this.sellMode = (this.cursorIndex == 0);
            this.menu.setMode(TextDialog.MODE_MULTILINE);
            this.menu.title = "Выбор";
            this.menu.footer = "Отмена";
            this.menu.footerRight = "OK";
            this.playerList = world.nearbyPlayers();
            if (this.playerList.size() == 0) {
              this.chatBox.parseLines(new String[] { "Никого нет поблизости" }, new int[] { 10502208 }, false);
              this.mode = 0;
              this.playerList = null;
              return;
            }
            String[] names = new String[this.playerList.size()];
            for (int i = 0; i < names.length; i++) {
              names[i] = ((PlayerElement)this.playerList.elementAt(i)).nick;
            }
            this.menu.setLines(names, true);
            this.mode = 7;
            return;
          }
          if (this.cursorIndex == 1) {
            if (this.mailList.size() == 0) {
              return;
            }
            this.menu.setMode(TextDialog.MODE_MULTILINE);
            this.menu.title = "Почта";
            this.menu.footer = "Отмена";
            this.menu.footerRight = "OK";
            boolean first = true;
            // Mail is listed newest first, and text longer than 16 characters is cut to 13 plus
            // three dots.
            for (int i = this.mailList.size() - 1; i >= 0; i--) {
              Object[] mail = (Object[])this.mailList.elementAt(i);
              String text = (String)mail[2];
              if (text.length() > 16) {
                text = text.substring(0, 13) + "...";
              }
              this.menu.parseLines(new String[] { text }, new int[] { 0 }, first);
              first = false;
            }
            this.mode = 10;
            return;
          }
          if (this.cursorIndex == 3) {
            if (this.sayTarget == -1) {
              this.mode = 5;
              this.sayTarget = 0;
              return;
            }
            this.sayTarget = -1;
            return;
          }
          if ((this.cursorIndex == 4) && (!this.frozen)) {
            startTask(11);
            this.mode = 0;
            return;
          }
          if (this.cursorIndex == 5) {
            this.amountInput = 0;
            this.mode = 14;
            return;
          }
          if (this.cursorIndex == 6) {
            this.mode = 9;
            this.gridIndex = 4;
            return;
          }
          if (this.cursorIndex == 7) {
            setState(1);
            Main.canvas.repaint();
            // setState(1) has already closed the connection; clearing running stops the render
            // loop.
            this.running = false;
            return;
          }
          if (this.cursorIndex == 8) {
            if (this.chatHistory.size() == 0) {
              return;
            }
            this.menu.setMode(TextDialog.MODE_SINGLELINE);
            this.menu.title = "История";
            this.menu.footer = null;
            this.menu.footerRight = "OK";
            int size = this.chatHistory.size();
            for (int i = 0; i < size; i++) {
              Object[] entry = (Object[])this.chatHistory.elementAt(i);
              this.menu.parseLines(new String[] { (String)entry[1] }, new int[] { ((Integer)entry[0]).intValue() }, i == 0);
            }
            // Scroll down until the view stops moving, so the newest lines are shown
            int firstLine;
            int lineOffset;
            do {
              firstLine = this.menu.firstLine;
              lineOffset = this.menu.firstLineOffset;
              this.menu.moveDown();
            } while ((firstLine != this.menu.firstLine) || (lineOffset != this.menu.firstLineOffset));
            this.mode = 8;
            return;
          }
        } else if (this.mode == 7) {
          this.mode = 0;
          if (key == 1) {
            startTask(9);
            return;
          }
        } else {
          if (this.mode == 8) {
            this.mode = 0;
            return;
          }
          if (this.mode == 9) {
            if (key == 0) {
              this.mode = 0;
              return;
            }
            this.mode = 0;
            startTask(10);
            return;
          }
          if (this.mode == 10) {
            if (key == 0) {
              this.mode = 0;
              return;
            }
            this.mailIndex = this.mailList.size() - 1 - this.menu.cursorLine;
            Object[] mail = (Object[])this.mailList.elementAt(this.mailIndex);
            this.menu.setMode(TextDialog.MODE_SINGLELINE);
            this.menu.title = "Почта";
            this.menu.footer = "Удалить";
            this.menu.footerRight = "OK";
            this.menu.parseLines(new String[] { (String)mail[1], (String)mail[2] }, new int[] { 255, 0 }, true);
            this.mode = 11;
            return;
          }
          if (this.mode == 11) {
            // In the mail view the left key deletes the mail through task 15; OK only closes the
            // view.
            if (key == 0) {
              startTask(15);
              this.mode = 0;
              return;
            }
            this.mode = 0;
            return;
          }
          if (this.mode == 12) {
            // OK sends the final cursor position. Other keys leave the placement open.
            if (key == 1) {
              startTask(16);
              this.mode = 0;
              return;
            }
          } else if (this.mode == 13) {
            if (key == 1) {
              startTask(17);
              this.mode = 0;
              return;
            }
            if (key == 2) {
              String[][] fields = (String[][])this.pendingData;
              openTextBox(fields[1][this.menu.cursorLine], fields[2][this.menu.cursorLine], 64, false);
              return;
            }
          } else {
            if (this.mode == 14) {
              startTask(18);
              this.mode = 0;
              return;
            }
            if (this.mode == 15) {
              if (key == 0) {
                this.mode = 0;
                this.pendingData = null;
                return;
              }
              if (key == 1) {
                startTask(19);
                this.mode = 0;
                return;
              }
              if (key == 2) {
                Graphics g = ((Image)((Object[])this.pendingData)[0]).getGraphics();
                g.setColor(palette[this.paletteIndex]);
                g.fillRect(this.cursorCol * this.brushScale, this.cursorRow * this.brushScale, this.brushScale, this.brushScale);
                // Record the change in a free slot or in the slot already holding this cell
                int[] cells = (int[])((Object[])this.pendingData)[1];
                // If all 256 slots hold other cells, the change is still drawn on the image but is
                // not recorded or sent.
                for (int i = 0; i < cells.length; i++) {
                  if ((cells[i] == 0) || (((cells[i] & 0xFF) == this.cursorCol) && ((cells[i] >> 8 & 0xFF) == this.cursorRow))) {
                    cells[i] = this.cursorCol | this.cursorRow << 8 | this.paletteIndex << 16 | 0x1000000;
                    return;
                  }
                }
                return;
              }
            } else if (this.mode == 0) {
              System.out.println("key " + key + " " + this.qChatEnabled + " " + this.saying);
              if (key == 0) {
                this.mode = 6;
                this.cursorIndex = 4;
                return;
              }
              if (key == 1) {
                // With quick chat, the first right-soft press starts typing. The second sends
                // chatBox's input plus its pending character and ends typing.
                if (this.qChatEnabled) {
                  if (this.saying) {
                    this.sayText = new StringBuffer().append(this.chatBox.inputText).append(this.chatBox.pendingChar).toString();
                    startTask(3);
                    this.saying = false;
                    return;
                  }
                  this.saying = true;
                  return;
                }
                openTextBox("Сказать", "", 128, false);
                return;
              }
              if ((key == 2) && (this.qChatEnabled) && (this.saying)) {
                this.saying = false;
                return;
              }
              if (key == 2) {
                // Rebuilds the menu: old nearby-object entries are removed, current nearby objects
                // are inserted first, and the server's entries follow.
                int i = 0;
                while (i < this.menuItems.size()) {
                  Object[] item = (Object[])this.menuItems.elementAt(i);
                  if (item[0] instanceof MapObject) {
                    this.menuItems.removeElementAt(i);
                    continue;
                  }
                  i++;
                }
                Vector objects = world.nearbyObjects();
                int size = objects.size();
                for (int j = 0; j < size; j++) {
                  MapObject mo = (MapObject)objects.elementAt(j);
                  this.menuItems.insertElementAt(new Object[] { mo, mo.text }, j);
                }
                if (this.menuItems.size() == 0) {
                  this.chatBox.setLines(new String[] { "Меню пустое" }, false);
                  return;
                }
                this.menu.setMode(TextDialog.MODE_NOFRAME);
                this.menu.title = "Меню";
                this.menu.footer = "Отмена";
                this.menu.footerRight = "OK";
                String[] names = new String[this.menuItems.size()];
                int count = this.menuItems.size();
                for (int j = 0; j < count; j++) {
                  names[j] = (String)((Object[])this.menuItems.elementAt(j))[1];
                }
                this.menu.setLines(names, true);
                this.mode = 2;
                return;
              }
            } else if (key == 1) {
              // Here mode is 3, a server dialog. List modes answer with the chosen line (task 5);
              // single-line dialogs get a plain acknowledgement (task 8).
              this.mode = 0;
              if ((this.menu.mode == TextDialog.MODE_MULTILINE) || (this.menu.mode == TextDialog.MODE_2LINES)) {
                this.selectedCell = this.menu.cursorLine;
                startTask(5);
                return;
              }
              startTask(8);
            }
          }
        }
      }
    }
  }

  /**
   * Switches screens. Leaving the cell closes the connection, each menu state rebuilds menu lines,
   * and state 6 resets the in-cell flags and enters the loaded cell. screenState changes last, so
   * the checks inside see the previous state.
   */
  private void setState(int state)
  {
    if ((this.screenState == 6) && (state != 6)) {
      try {
        this.connection.close();
      } catch (Exception err) {
      }
    }
    if (state == 1) {
      // The menu track restarts only when coming from the logo or from the cell.
      if ((this.screenState == 0) || (this.screenState == 6)) {
        this.sound.playTrack(0, true);
      }
      this.loggedIn = false;
      System.out.println("Menu INIT - null");
      // Takes menuItems from the front until empty, clearing each entry's array.
      for (int size = this.menuItems.size(); size > 0; size--) {
        Object[] item = (Object[])this.menuItems.elementAt(0);
        this.menuItems.removeElementAt(0);
        item[0] = null;
        item[1] = null;
      }
      this.menu.title = "CellCity 1.3";
      this.menu.setLines(new String[] { "Вход", "Регистрация", "Пополнение счета", "Настройки", "Помощь" }, true);
      this.menu.footer = "Выход";
      this.menu.footerRight = "OK";
      this.menu.setMode(TextDialog.MODE_MULTILINE);
    } else if (state == 2) {
      this.menu.title = "Вход";
      this.loggedIn = false;
      // The password is shown as one star per character.
      String stars = new String();
      for (int i = 0; i < this.password.length(); i++) {
        stars = stars + "*";
      }
      this.menu.setLines(new String[] { "Логин: " + this.login, "Пароль: " + stars }, true);
      this.menu.footer = "Назад";
      this.menu.footerRight = "OK";
      this.menu.setMode(TextDialog.MODE_MULTILINE);
    } else if (state == 3) {
      this.menu.title = "Регистрация";
      String stars = new String();
      for (int i = 0; i < this.password.length(); i++) {
        stars = stars + "*";
      }
      this.menu.setLines(new String[] { "Логин: " + this.login, "Пароль: " + stars, "Ник: " + this.nick,
        "Пол: " + (this.male ? "м" : "ж"), "Моб.телефон: " + this.contacts[0], "E-mail: " + this.contacts[1],
        "ICQ: " + this.contacts[2] }, true);
      this.menu.footer = "Назад";
      this.menu.footerRight = "OK";
      this.menu.setMode(TextDialog.MODE_MULTILINE);
    } else if (state == 7) {
      this.menu.title = "Пополнение счета";
      this.menu.setLines(new String[] { "Логин: " + this.login, "Тип: " + (this.localParamCount == 0 ? "SMS" : "WebMoney") }, true);
      this.menu.footer = "Назад";
      this.menu.footerRight = "OK";
      this.menu.setMode(TextDialog.MODE_MULTILINE);
    } else if (state == 4) {
      this.menu.title = "Настройки";
      this.menu.setLines(new String[] { "Звук: " + (this.soundEnabled ? "вкл" : "выкл"),
        "Q-чат: " + (this.qChatEnabled ? "вкл" : "выкл"), "Кол-во строк: " + this.lineCount,
        "Задержка строк: " + this.lineDelay, "Формат" }, true);
      this.menu.footer = "Назад";
      this.menu.footerRight = "Измен.";
      this.menu.setMode(TextDialog.MODE_MULTILINE);
    } else if (state == 5) {
      this.menu.title = "Помощь";
      this.menu.setLines(new String[] { "Добро пожаловать в CellCity. Управление: Вверх, Влево, Вправо - управление героем, Выбор - выполнить действие, Левый софткей - выход в меню, Правый софткей - говорить, * - панель потребностей, # - инвентарь.\nВеб-сайт: game.example/city, wap-сайт: game.example/wap." }, true);
      this.menu.footer = "Назад";
      this.menu.footerRight = "";
      this.menu.setMode(TextDialog.MODE_SINGLELINE);
    } else if (state == 6) {
      // Starting the cell clears typing, the dialog mode, the wait banner and the freeze.
      // world.currentCellId becomes the id sendPosition reports.
      this.saying = false;
      this.loggedIn = false;
      this.mode = 0;
      this.waiting = false;
      this.frozen = false;
      world.currentCellId = world.cellId;
      world.enterCell();
      System.out.println("STATE_CELL!!! " + this.waiting + " " + this.frozen);
    }
    this.screenState = state;
  }

  /**
   * Replaces the canvas with a native TextBox. OK and Cancel return through commandAction, which
   * reads the text back by menu cursor line.
   */
  private void openTextBox(String title, String text, int maxSize, boolean isPassword)
  {
    this.textBox = null;
    this.textBox = new TextBox(title, text, maxSize, isPassword ? TextField.PASSWORD : TextField.ANY);
    this.textBox.addCommand(this.okCommand);
    this.textBox.addCommand(this.cancelCommand);
    this.textBox.setCommandListener(this);
    Main.display.setCurrent(this.textBox);
  }

  /**
   * Code 3 shows the server's own text; codes 0..2 index errorMessages.
   */
  private void showError(int code)
  {
    showAlert(code == 3 ? this.loginError : this.errorMessages[code]);
  }

  /**
   * Stops the wait banner and the render loop, shows a modal alert that returns to the canvas, and
   * falls back to a menu: the main menu from the cell or top-up, the registration form from
   * registration, and the login form otherwise.
   */
  private void showAlert(String message)
  {
    System.out.println("processError");
    this.waiting = false;
    this.running = false;
    Alert alert = new Alert("Сообщение", message, null, AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    Main.display.setCurrent(alert, Main.canvas);
    Main.canvas.setFullScreenMode(true);
    // From the cell, setState closes the connection itself; the other paths close it below.
    if (this.screenState == 6) {
      setState(1);
      return;
    }
    if (this.screenState == 7) {
      setState(1);
    } else if (this.screenState != 3) {
      setState(2);
    } else {
      setState(3);
    }
    try {
      this.connection.close();
    } catch (Exception err) {
    }
  }

  public final void keyPressed(int keyCode)
  {
    // No key does anything while waiting, not even the soft keys.
    if (this.waiting) {
      return;
    }
    int action = -1;
    try {
      action = Main.canvas.getGameAction(keyCode);
    } catch (Exception err) {
      System.out.println("Cannot get gameAction.");
    }
    if ((this.screenState == 6) && (this.saying)) {
      // Quick chat: digits and soft keys are passed to the chat input
      int key = -2;
      // Digits give 0..9, left soft 10, and right soft 11, which also sends; # gives 12 and right
      // arrow -1. Fire ends typing through onSoftKey(2) without passing a key.
      if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
        key = keyCode - Canvas.KEY_NUM0;
      } else if (keyCode == -6) {
        key = 10;
      } else if (keyCode == -7) {
        key = 11;
        onSoftKey(1);
      } else if (action == Canvas.FIRE) {
        onSoftKey(2);
      } else if (keyCode == Canvas.KEY_POUND) {
        key = 12;
      } else if (action == Canvas.RIGHT) {
        key = -1;
      }
      if (key != -2) {
        this.chatBox.pressKey(key);
      }
      return;
    }
    // The raw codes -6 and -7 are treated as the left and right soft keys. upPressed is cleared so
    // the player stops when a dialog opens.
    if (keyCode == -6) {
      world.upPressed = false;
      onSoftKey(0);
      return;
    }
    if (keyCode == -7) {
      world.upPressed = false;
      onSoftKey(1);
      return;
    }
    // On the map, 0 toggles private chat: from public it opens target entry at 0, otherwise it
    // returns to public chat.
    if ((this.screenState == 6) && (this.mode == 0) && (keyCode == Canvas.KEY_NUM0)) {
      if (this.sayTarget == -1) {
        this.mode = 5;
        this.sayTarget = 0;
      } else {
        this.sayTarget = -1;
      }
      return;
    }
    // While frozen on the map, only fire, * and # pass this point.
    if ((this.screenState == 6) && (this.frozen) && (this.mode == 0) && (action != Canvas.FIRE) && (keyCode != Canvas.KEY_STAR) && (keyCode != Canvas.KEY_POUND)) {
      return;
    }
    if ((this.screenState == 6) && (this.mode == 0) && (keyCode == Canvas.KEY_STAR)) {
      // * cycles world.hudMode through 0, 1 and 2.
      world.hudMode = (world.hudMode + 1) % 3;
      System.out.println("showParams: " + world.hudMode);
    }
    if ((this.screenState == 6) && (keyCode == Canvas.KEY_NUM0) && (this.mode == 1) && (this.subMode == 0)) {
      this.slotIndex = 0;
      this.subMode = 3;
      System.out.println("Wear now");
    } else if ((this.screenState == 6) && (keyCode == Canvas.KEY_NUM0) && (this.mode == 1) && (this.subMode == 3)) {
      this.subMode = 0;
    }
    if ((this.screenState == 6) && (keyCode == Canvas.KEY_POUND) && (this.mode == 0)) {
      // # opens the inventory only when its first entry has a nonzero count.
      if (world.hudItems[128][1] == 0) {
        this.chatBox.setLines(new String[] { "Инвентарь пуст" }, false);
      } else {
        this.mode = 1;
        this.subMode = 0;
      }
    }
    // On the canvas, * and # step the colour down and up within the palette.
    if ((this.screenState == 6) && (keyCode == Canvas.KEY_STAR) && (this.mode == 15) && (this.paletteIndex > 0)) {
      this.paletteIndex -= 1;
    }
    if ((this.screenState == 6) && (keyCode == Canvas.KEY_POUND) && (this.mode == 15) && (this.paletteIndex < palette.length - 1)) {
      this.paletteIndex += 1;
    }
    // Digits append to the number, up to 6 digits for the target and 5 for the amount. A leading 0
    // is ignored, so target 1234 followed by 5 gives 12345.
    if ((this.screenState == 6) && (((this.mode == 5) && (this.sayTarget < 100000)) || ((this.mode == 14) && (this.amountInput < 10000)))) {
      int digit = -1;
      if ((keyCode == Canvas.KEY_NUM0) && (((this.mode == 5) && (this.sayTarget > 0)) || ((this.mode == 14) && (this.amountInput > 0)))) {
        digit = 0;
      } else if ((keyCode >= Canvas.KEY_NUM1) && (keyCode <= Canvas.KEY_NUM9)) {
        digit = keyCode - Canvas.KEY_NUM0;
      }
      if (digit != -1) {
        if (this.mode == 5) {
          this.sayTarget = this.sayTarget * 10 + digit;
          return;
        }
        this.amountInput = this.amountInput * 10 + digit;
        return;
      }
    }
    if ((this.screenState == 6) && (this.mode == 1) && (this.subMode == 1)) {
      // 1 and 3 step the amount by 10, 7 and 9 by 100; paint clamps the result.
      if (keyCode == Canvas.KEY_NUM1) {
        this.amount -= 10;
      } else if (keyCode == Canvas.KEY_NUM3) {
        this.amount += 10;
      } else if (keyCode == Canvas.KEY_NUM7) {
        this.amount -= 100;
      } else if (keyCode == Canvas.KEY_NUM9) {
        this.amount += 100;
      }
    }
    switch (action) {
      case Canvas.UP:
        // On the map and in placement, arrows set held flags that the world update or paint reads;
        // keyReleased clears them.
        if ((this.screenState == 6) && ((this.mode == 0) || (this.mode == 12))) {
          world.upPressed = true;
          return;
        }
        if ((this.screenState == 6) && (this.mode == 6)) {
          if (this.cursorIndex >= 3) {
            this.cursorIndex -= 3;
            return;
          }
          break;
        }
        if ((this.screenState == 6) && (this.mode == 1) && (this.subMode == 1) && (this.slotIndex > 0)) {
          this.slotIndex -= 1;
          return;
        }
        if ((this.screenState == 6) && (this.mode == 1) && (this.subMode == 3)) {
          this.slotIndex = 0;
          return;
        }
        if ((this.screenState == 6) && (this.mode == 9)) {
          // Up only moves from rows 1..3, so gridIndex stays within 0..11; the other directions
          // keep it in range the same way.
          if ((this.gridIndex >= 3) && (this.gridIndex <= 11)) {
            this.gridIndex -= 3;
            return;
          }
          break;
        }
        if ((this.screenState == 6) && (this.mode == 15)) {
          if (this.cursorRow > 0) {
            this.cursorRow -= 1;
            return;
          }
          break;
        }
        // Any other screen moves the menu cursor up.
        this.menu.moveUp();
        return;
      case Canvas.LEFT:
        if ((this.screenState == 6) && ((this.mode == 0) || (this.mode == 12))) {
          world.leftPressed = true;
          return;
        }
        if ((this.screenState == 6) && (this.mode == 1) && (this.subMode < 2)) {
          if (this.subMode == 0) {
            this.cursorX -= 1;
            return;
          }
          if (this.subMode == 1) {
            this.amount -= 1;
            return;
          }
          break;
        }
        if ((this.screenState == 6) && (this.mode == 1) && (this.subMode == 3)) {
          this.slotIndex = 1;
          return;
        }
        if ((this.screenState == 6) && (this.mode == 6)) {
          if (this.cursorIndex % 3 != 0) {
            this.cursorIndex -= 1;
            return;
          }
          break;
        }
        if ((this.screenState == 6) && (this.mode == 9)) {
          if ((this.gridIndex >= 1) && (this.gridIndex <= 11)) {
            this.gridIndex -= 1;
            return;
          }
          break;
        }
        if ((this.screenState == 6) && (this.mode == 15)) {
          if (this.cursorCol > 0) {
            this.cursorCol -= 1;
            return;
          }
          break;
        }
        this.menu.scrollLeft();
        return;
      case Canvas.RIGHT:
        if ((this.screenState == 6) && ((this.mode == 0) || (this.mode == 12))) {
          world.rightPressed = true;
          return;
        }
        if ((this.screenState == 6) && (this.mode == 1) && (this.subMode < 2)) {
          if (this.subMode == 0) {
            this.cursorX += 1;
            return;
          }
          if (this.subMode == 1) {
            this.amount += 1;
            return;
          }
          break;
        }
        if ((this.screenState == 6) && (this.mode == 1) && (this.subMode == 3)) {
          this.slotIndex = 2;
          return;
        }
        if ((this.screenState == 6) && (this.mode == 6)) {
          if (this.cursorIndex % 3 != 2) {
            this.cursorIndex += 1;
            return;
          }
          break;
        }
        if ((this.screenState == 6) && (this.mode == 9)) {
          if ((this.gridIndex >= 0) && (this.gridIndex <= 10)) {
            this.gridIndex += 1;
            return;
          }
          break;
        }
        if ((this.screenState == 6) && (this.mode == 15)) {
          if (this.cursorCol < this.mapWidth - 1) {
            this.cursorCol += 1;
            return;
          }
          break;
        }
        this.menu.scrollRight();
        return;
      case Canvas.DOWN:
        if ((this.screenState == 6) && ((this.mode == 0) || (this.mode == 12))) {
          world.downPressed = true;
          return;
        }
        if ((this.screenState == 6) && (this.mode == 6)) {
          if (this.cursorIndex < 6) {
            this.cursorIndex += 3;
            return;
          }
          break;
        }
        if ((this.screenState == 6) && (this.mode == 1) && (this.subMode == 1) && (this.slotIndex < 3)) {
          this.slotIndex += 1;
          return;
        }
        if ((this.screenState == 6) && (this.mode == 1) && (this.subMode == 3)) {
          this.slotIndex = 3;
          return;
        }
        if ((this.screenState == 6) && (this.mode == 9)) {
          if ((this.gridIndex >= 0) && (this.gridIndex <= 8)) {
            this.gridIndex += 3;
            return;
          }
          break;
        }
        if ((this.screenState == 6) && (this.mode == 15)) {
          if (this.cursorRow < this.mapHeight - 1) {
            this.cursorRow += 1;
            return;
          }
          break;
        }
        this.menu.moveDown();
        return;
      case Canvas.FIRE:
        {
          System.out.println("Fire");
          int key;
          // Fire means select (2) on the map, in the contact form and on the canvas, and OK (1) in
          // other overlays. On the main menu and settings it is OK, and on other screens select.
          if (this.screenState == 6) {
            if ((this.mode != 0) && (this.mode != 13) && (this.mode != 15)) {
              key = 1;
            } else {
              key = 2;
            }
          } else if ((this.screenState == 1) || (this.screenState == 4)) {
            key = 1;
          } else {
            key = 2;
          }
          onSoftKey(key);
          break;
        }
      default:
        break;
    }
  }

  /**
   * Clears held-direction flags on the cell screen; other keys and other screens are ignored.
   */
  public final void keyReleased(int keyCode)
  {
    int action = -1;
    try {
      action = Main.canvas.getGameAction(keyCode);
    } catch (Exception err) {
      System.out.println("Cannot get gameAction.");
    }
    switch (action) {
      case Canvas.UP:
        if (this.screenState == 6) {
          world.upPressed = false;
          return;
        }
        break;
      case Canvas.LEFT:
        if (this.screenState == 6) {
          world.leftPressed = false;
          return;
        }
        break;
      case Canvas.RIGHT:
        if (this.screenState == 6) {
          world.rightPressed = false;
        }
        break;
      case Canvas.DOWN:
        if (this.screenState == 6) {
          world.downPressed = false;
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Cancel returns to the canvas and, in the cell, to the map. OK stores the text into the field
   * chosen by the menu cursor and rebuilds the form with the cursor kept. In the cell, OK sends
   * chat in mode 0 or updates a contact value in mode 13.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == this.cancelCommand) {
      Main.display.setCurrent(Main.canvas);
      Main.canvas.setFullScreenMode(true);
      if (this.screenState == 6) {
        this.mode = 0;
        return;
      }
    } else if (command == this.okCommand) {
      if ((this.screenState == 2) || (this.screenState == 3) || (this.screenState == 7)) {
        if (this.menu.cursorLine == 0) {
          this.login = this.textBox.getString();
        } else if (this.menu.cursorLine == 1) {
          this.password = this.textBox.getString();
        } else if (this.menu.cursorLine == 2) {
          this.nick = this.textBox.getString();
        } else if (this.menu.cursorLine == 4) {
          this.contacts[0] = this.textBox.getString();
        } else if (this.menu.cursorLine == 5) {
          this.contacts[1] = this.textBox.getString();
        } else if (this.menu.cursorLine == 6) {
          this.contacts[2] = this.textBox.getString();
        }
        int line = this.menu.cursorLine;
        setState(this.screenState);
        this.menu.cursorLine = line;
        Main.display.setCurrent(Main.canvas);
        Main.canvas.setFullScreenMode(true);
        return;
      }
      if (this.screenState == 6) {
        Main.display.setCurrent(Main.canvas);
        Main.canvas.setFullScreenMode(true);
        if (this.mode == 0) {
          this.sayText = this.textBox.getString();
          startTask(3);
          return;
        }
        if (this.mode == 13) {
          String[][] fields = (String[][])this.pendingData;
          fields[2][this.menu.cursorLine] = this.textBox.getString();
          int line = this.menu.cursorLine;
          showContacts();
          this.menu.cursorLine = line;
        }
      }
    }
  }

  /**
   * Reads the first record of "CityA6": serverLogin, login and password, then a count byte and
   * that many cache index entries. Three bytes follow: bit 128 for quick chat, line count with bit
   * 128 meaning sound off, and line delay, then a trailing string. A missing store or a short
   * record leaves the unread fields at their defaults.
   */
  private void loadSettings()
  {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("CityA6", false);
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      if (records.hasNextElement()) {
        byte[] data = records.nextRecord();
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        this.serverLogin = StreamUtil.readShortString(stream);
        this.login = StreamUtil.readShortString(stream);
        this.password = StreamUtil.readShortString(stream);
        if (this.login.equals("p1a1s1s1") && this.password.equals("p1a1s1s1")) {
          Main.instance.quit();
        }
        // Index of cached cells and images: kind, id, version, record id
        int count = StreamUtil.readUnsignedByte(stream);
        for (int i = 0; i < count; i++) {
          Integer[] entry = new Integer[4];
          entry[0] = new Integer(StreamUtil.readUnsignedByte(stream));
          entry[1] = new Integer(StreamUtil.readUnsignedShort(stream));
          entry[2] = new Integer(StreamUtil.readUnsignedByte(stream));
          entry[3] = new Integer(StreamUtil.readInt(stream));
          this.rmsIndex.addElement(entry);
        }
        this.qChatEnabled = StreamUtil.readUnsignedByte(stream) >= 128;
        this.lineCount = StreamUtil.readUnsignedByte(stream);
        // Example: a byte of 133 means sound off and 5 lines.
        this.soundEnabled = this.lineCount < 128;
        this.lineCount %= 128;
        // Out-of-range stored values fall back to 5 lines and a delay of 100.
        if (this.lineCount > 9) {
          this.lineCount = 5;
        }
        this.lineDelay = StreamUtil.readUnsignedByte(stream);
        if (this.lineDelay > 9) {
          this.lineDelay = 100;
        }
        StreamUtil.readString(stream);
        stream.close();
      }
    } catch (Exception err) {
      err.printStackTrace();
    }
    try {
      store.closeRecordStore();
    } catch (Exception err) {
      err.printStackTrace();
    }
  }

  /**
   * Trims the cell and image cache first, then replaces "CityA6" with one record in the layout
   * loadSettings reads.
   */
  private void saveSettings()
  {
    optimizeStore();
    RecordStore store = null;
    try {
      RecordStore.deleteRecordStore("CityA6");
    } catch (Exception err) {
      err.printStackTrace();
    }
    try {
      store = RecordStore.openRecordStore("CityA6", true);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      StreamUtil.writeShortString(stream, this.serverLogin);
      StreamUtil.writeShortString(stream, this.login);
      StreamUtil.writeShortString(stream, this.password);
      int size = this.rmsIndex.size();
      StreamUtil.writeUnsignedByte(stream, size);
      for (int i = 0; i < size; i++) {
        Integer[] entry = (Integer[])this.rmsIndex.elementAt(i);
        StreamUtil.writeUnsignedByte(stream, entry[0].intValue());
        StreamUtil.writeUnsignedShort(stream, entry[1].intValue());
        StreamUtil.writeUnsignedByte(stream, entry[2].intValue());
        StreamUtil.writeInt(stream, entry[3].intValue());
      }
      StreamUtil.writeUnsignedByte(stream, this.qChatEnabled ? 128 : 0);
      StreamUtil.writeUnsignedByte(stream, this.lineCount + (this.soundEnabled ? 0 : 128));
      StreamUtil.writeUnsignedByte(stream, this.lineDelay);
      StreamUtil.writeString(stream, "");
      store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
      stream.close();
    } catch (Exception err) {
      err.printStackTrace();
    }
    try {
      store.closeRecordStore();
    } catch (Exception err) {
      err.printStackTrace();
    }
  }

  /**
   * Runs before every settings save, so the trimmed index is saved together with the settings.
   */
  private void optimizeStore()
  {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("CityB6", false);
      System.out.println("optimizeRMS: " + store.getSize() + " " + this.recordLimit);
      // Drop the oldest cached records until the store fits the limit
      while (store.getSize() > this.recordLimit) {
        // Deletes by the oldest index entry's record id and removes that entry, repeating until
        // the store is at or under recordLimit.
        store.deleteRecord(((Integer[])this.rmsIndex.elementAt(0))[3].intValue());
        this.rmsIndex.removeElementAt(0);
      }
    } catch (Exception err) {
      err.printStackTrace();
    }
    try {
      store.closeRecordStore();
    } catch (Exception err) {
      err.printStackTrace();
    }
  }

  /**
   * Looks for a kind 0 index entry with the current cell id and version. Returns false when none
   * exists or reading fails, so the caller asks the server. On success it rebuilds the image
   * tables and elements as a cell message would, then loads each image from the cache or requests
   * it.
   */
  private boolean loadCellFromStore()
  {
    RecordStore store = null;
    int recordId = -1;
    boolean loaded = true;
    for (int i = 0; i < this.rmsIndex.size(); i++) {
      Integer[] entry = (Integer[])this.rmsIndex.elementAt(i);
      // Kind, id and version must all match; a cell with a new version is fetched again, and the
      // old record stays until trimmed.
      if ((entry[0].intValue() == 0) && (entry[1].intValue() == world.cellId) && (entry[2].intValue() == world.cellVersion)) {
        recordId = entry[3].intValue();
        break;
      }
    }
    if (recordId == -1) {
      return false;
    }
    System.out.println("Found cell in RMS with id: " + recordId);
    try {
      store = RecordStore.openRecordStore("CityB6", false);
      ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(recordId));
      world.readBounds(stream);
      int n = StreamUtil.readUnsignedByte(stream);
      GameWorld.reservedImageCount = n;
      System.out.println("n " + n);
      GameWorld.imageIds = null;
      GameWorld.imageIds = new int[32];
      GameWorld.imageFormats = null;
      GameWorld.imageFormats = new int[32];
      GameWorld.imageVersions = null;
      GameWorld.imageVersions = new int[32];
      GameWorld.imageRefCounts = null;
      GameWorld.imageRefCounts = new int[32];
      if (GameWorld.images != null) {
        int l = GameWorld.images.length;
        for (int i = 0; i < l; i++) {
          int l2 = GameWorld.images[i].length;
          for (int j = 0; j < l2; j++) {
            GameWorld.images[i][j] = null;
          }
          GameWorld.images[i] = null;
        }
      }
      GameWorld.images = null;
      GameWorld.images = new Image[32][];
      GameWorld.tileData = null;
      GameWorld.tileData = new int[32][][];
      for (int i = 0; i < n; i++) {
        GameWorld.imageIds[i] = StreamUtil.readUnsignedShort(stream);
        System.out.println("Image " + GameWorld.imageIds[i]);
        GameWorld.imageVersions[i] = StreamUtil.readUnsignedByte(stream);
        System.out.println("Image version " + GameWorld.imageVersions[i]);
      }
      for (int i = n; i < 32; i++) {
        GameWorld.imageIds[i] = -1;
      }
      int count = StreamUtil.readUnsignedByte(stream);
      for (int i = 0; i < count; i++) {
        world.readElement(stream);
      }
      stream.close();
      for (int i = 0; i < GameWorld.reservedImageCount; i++) {
        if (!loadImage(i)) {
          this.connection.write((byte) 1, new byte[] { 1, (byte)(GameWorld.imageIds[i] & 0xFF), (byte)(GameWorld.imageIds[i] >> 8) });
          System.out.println("loadCell. Getting image " + GameWorld.imageIds[i] + " " + i + " " + GameWorld.reservedImageCount);
        }
      }
    } catch (Exception err) {
      err.printStackTrace();
      loaded = false;
    }
    try {
      store.closeRecordStore();
    } catch (Exception err) {
      err.printStackTrace();
    }
    return loaded;
  }

  /**
   * Record layout: bounds, image count, then id and version per image, then the cacheable
   * elements. A kind 0 index entry points to it.
   */
  private void saveCellToStore()
  {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("CityB6", true);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      world.writeBounds(stream);
      StreamUtil.writeUnsignedByte(stream, GameWorld.reservedImageCount);
      for (int i = 0; i < GameWorld.reservedImageCount; i++) {
        StreamUtil.writeUnsignedShort(stream, GameWorld.imageIds[i]);
        StreamUtil.writeUnsignedByte(stream, GameWorld.imageVersions[i]);
      }
      world.writeElements(stream);
      int recordId = store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
      Integer[] entry = new Integer[4];
      entry[0] = new Integer(0);
      entry[1] = new Integer(world.cellId);
      entry[2] = new Integer(world.cellVersion);
      entry[3] = new Integer(recordId);
      this.rmsIndex.addElement(entry);
      stream.close();
    } catch (Exception err) {
      err.printStackTrace();
    }
    try {
      store.closeRecordStore();
    } catch (Exception err) {
      err.printStackTrace();
    }
  }

  /**
   * Looks up a kind 1 entry for the slot's image id and version and decodes that record into the
   * slot without saving it again. Returns true only when a cached record was found and decoded.
   */
  public final boolean loadImage(int index)
  {
    System.out.println("loadImage " + index);
    System.out.println("loadImage " + index + " " + GameWorld.imageIds[index] + " " + GameWorld.images.length);
    int recordId = -1;
    int size = this.rmsIndex.size();
    for (int i = 0; i < size; i++) {
      Integer[] entry = (Integer[])this.rmsIndex.elementAt(i);
      if ((entry[0].intValue() == 1) && (entry[1].intValue() == GameWorld.imageIds[index]) && (entry[2].intValue() == GameWorld.imageVersions[index])) {
        recordId = entry[3].intValue();
        break;
      }
    }
    if (recordId == -1) {
      return false;
    }
    System.out.println("Found image in RMS with id: " + recordId);
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("CityB6", false);
      ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(recordId));
      readImage(stream, index, false);
      stream.close();
      boolean missing = false;
      for (int i = 0; i < GameWorld.images.length; i++) {
        if (GameWorld.images[i] == null) {
          missing = true;
          break;
        }
      }
      if (!missing) {
        System.out.println("DONE");
        saveSettings();
        this.connection.write((byte) 2, new byte[0]);
        setState(6);
      }
    } catch (Exception err) {
      err.printStackTrace();
      // the record is unreadable: its slot is freed for the image the caller asks the server for
      GameWorld.images[index] = null;
      // The caller treats false as a cache miss and requests the image from the server.
      recordId = -1;
    }
    try {
      store.closeRecordStore();
    } catch (Exception err) {
      err.printStackTrace();
    }
    return recordId != -1;
  }

  /**
   * Decodes one image set into slot index in one of two layouts chosen by the first byte. With
   * save, it re-encodes the set in the format 0 layout into "CityB6" with a kind 1 index entry.
   * Once every reserved slot has images, it saves settings, sends message 2 and starts the cell
   * screen.
   */
  private void readImage(InputStream stream, int index, boolean save) throws IOException
  {
    GameWorld.imageFormats[index] = StreamUtil.readUnsignedByte(stream);
    if (GameWorld.imageFormats[index] == 0) {
      // Frames stored as separate images followed by tile descriptions
      ByteArrayOutputStream copy = null;
      // Layout: frame count, then each frame as a 16-bit length and bytes, then the tile records.
      int frameCount = StreamUtil.readUnsignedByte(stream);
      GameWorld.images[index] = new Image[frameCount];
      if (save) {
        copy = new ByteArrayOutputStream();
        StreamUtil.writeUnsignedByte(copy, GameWorld.imageFormats[index]);
        StreamUtil.writeUnsignedByte(copy, frameCount);
      }
      for (int i = 0; i < frameCount; i++) {
        int len = StreamUtil.readUnsignedShort(stream);
        byte[] data = new byte[len];
        int offset = 0;
        while (offset < len) {
          offset += stream.read(data, offset, len - offset);
        }
        if (save) {
          StreamUtil.writeUnsignedShort(copy, len);
          copy.write(data);
        }
        GameWorld.images[index][i] = Image.createImage(data, 0, len);
      }
      int tileCount = StreamUtil.readUnsignedByte(stream);
      if (save) {
        StreamUtil.writeUnsignedByte(copy, tileCount);
      }
      GameWorld.tileData[index] = new int[tileCount][];
      for (int i = 0; i < tileCount; i++) {
        int flags = StreamUtil.readUnsignedByte(stream);
        // Tile record: flags, x and y as low/high byte pairs, a packed pair of offset bytes, and a
        // fifth value when flags & 3 is 1.
        GameWorld.tileData[index][i] = new int[(flags & 3) == 1 ? 5 : 4];
        GameWorld.tileData[index][i][0] = flags;
        GameWorld.tileData[index][i][1] = StreamUtil.readUnsignedByte(stream) | StreamUtil.readUnsignedByte(stream) << 8;
        GameWorld.tileData[index][i][2] = StreamUtil.readUnsignedByte(stream) | StreamUtil.readUnsignedByte(stream) << 8;
        GameWorld.tileData[index][i][3] = StreamUtil.readByte(stream) & 0xFF | (StreamUtil.readByte(stream) & 0xFF) << 8;
        if ((flags & 3) == 1) {
          GameWorld.tileData[index][i][4] = StreamUtil.readByte(stream) & 0xFF | StreamUtil.readUnsignedByte(stream) << 8;
        }
        if (save) {
          StreamUtil.writeUnsignedByte(copy, flags);
          StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index][i][1] & 0xFF);
          StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index][i][1] >> 8);
          StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index][i][2] & 0xFF);
          StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index][i][2] >> 8);
          StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index][i][3] & 0xFF);
          StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index][i][3] >> 8);
          if ((flags & 3) == 1) {
            StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index][i][4] & 0xFF);
            StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index][i][4] >> 8);
          }
        }
      }
      if (save) {
        RecordStore store = null;
        try {
          store = RecordStore.openRecordStore("CityB6", true);
          int recordId = store.addRecord(copy.toByteArray(), 0, copy.toByteArray().length);
          Integer[] entry = new Integer[4];
          entry[0] = new Integer(1);
          entry[1] = new Integer(GameWorld.imageIds[index]);
          entry[2] = new Integer(GameWorld.imageVersions[index]);
          entry[3] = new Integer(recordId);
          this.rmsIndex.addElement(entry);
          copy.close();
        } catch (Exception err) {
          err.printStackTrace();
        }
        try {
          store.closeRecordStore();
        } catch (Exception err) {
          err.printStackTrace();
        }
      }
    } else {
      // Tile descriptions followed by a single sheet image; cached in the first format
      int tileCount = StreamUtil.readUnsignedByte(stream);
      // Layout: tile records, then one image as a 16-bit length and bytes.
      GameWorld.tileData[index] = new int[tileCount][];
      for (int i = 0; i < tileCount; i++) {
        int xLow = StreamUtil.readUnsignedByte(stream);
        int xHigh = StreamUtil.readUnsignedByte(stream);
        int yLow = StreamUtil.readUnsignedByte(stream);
        int yHigh = StreamUtil.readUnsignedByte(stream);
        // Offsets are signed bytes stored negated: a byte of -3 becomes 3, and a byte of 5 becomes
        // -5, kept as 0xFB.
        int offsetX = -StreamUtil.readByte(stream);
        int offsetY = -StreamUtil.readByte(stream);
        // The high bit set on both y bytes marks a tile with a fifth value; it is stripped from y
        // before storing.
        if ((yLow >= 128) && (yHigh >= 128)) {
          yLow %= 128;
          yHigh %= 128;
          GameWorld.tileData[index][i] = new int[5];
          GameWorld.tileData[index][i][4] = StreamUtil.readByte(stream) & 0xFF | StreamUtil.readUnsignedByte(stream) << 8;
        } else {
          GameWorld.tileData[index][i] = new int[4];
        }
        // Flag 1 records the fifth value, so the cached copy writes it the way a format 0 tile
        // does.
        GameWorld.tileData[index][i][0] = GameWorld.tileData[index][i].length == 5 ? 1 : 0;
        GameWorld.tileData[index][i][1] = xLow | xHigh << 8;
        GameWorld.tileData[index][i][2] = yLow | yHigh << 8;
        GameWorld.tileData[index][i][3] = offsetX & 0xFF | (offsetY & 0xFF) << 8;
      }
      int len = StreamUtil.readUnsignedShort(stream);
      System.out.println("Len: " + len);
      byte[] data = new byte[len];
      for (int i = 0; i < len; i++) {
        data[i] = (byte)stream.read();
      }
      GameWorld.images[index] = new Image[] { Image.createImage(data, 0, len) };
      if (save) {
        RecordStore store = null;
        try {
          store = RecordStore.openRecordStore("CityB6", true);
          ByteArrayOutputStream copy = new ByteArrayOutputStream();
          // Cached as format 0 with one frame, so later loads use the first layout.
          StreamUtil.writeUnsignedByte(copy, 0);
          StreamUtil.writeUnsignedByte(copy, 1);
          StreamUtil.writeUnsignedShort(copy, data.length);
          copy.write(data);
          StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index].length);
          for (int i = 0; i < tileCount; i++) {
            if (save) {
              int flags = GameWorld.tileData[index][i][0];
              StreamUtil.writeUnsignedByte(copy, flags);
              StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index][i][1] & 0xFF);
              StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index][i][1] >> 8);
              StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index][i][2] & 0xFF);
              StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index][i][2] >> 8);
              StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index][i][3] & 0xFF);
              StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index][i][3] >> 8);
              if ((flags & 3) == 1) {
                StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index][i][4] & 0xFF);
                StreamUtil.writeUnsignedByte(copy, GameWorld.tileData[index][i][4] >> 8);
              }
            }
          }
          int recordId = store.addRecord(copy.toByteArray(), 0, copy.toByteArray().length);
          Integer[] entry = new Integer[4];
          entry[0] = new Integer(1);
          entry[1] = new Integer(GameWorld.imageIds[index]);
          entry[2] = new Integer(GameWorld.imageVersions[index]);
          entry[3] = new Integer(recordId);
          this.rmsIndex.addElement(entry);
          copy.close();
        } catch (Exception err) {
          err.printStackTrace();
        }
        try {
          store.closeRecordStore();
        } catch (Exception err) {
          err.printStackTrace();
        }
      }
    }
    // Only the reserved slots count; slots past reservedImageCount stay empty.
    boolean missing = false;
    for (int i = 0; i < GameWorld.reservedImageCount; i++) {
      if (GameWorld.images[i] == null) {
        missing = true;
        break;
      }
    }
    if (!missing) {
      saveSettings();
      this.connection.write((byte) 2, new byte[0]);
      setState(6);
    }
  }

  /**
   * Synchronized, so the task 0 sender and tasks 7, 13 and 14 never interleave position messages.
   * Example: pixelX 100 with pose 1 gives 25 + 4096 = 4121; pixelY 64 with facing 1 and state 0
   * gives 16 + 4096 = 4112.
   */
  private synchronized void sendPosition() throws IOException
  {
    if (this.pendingKeys.containsKey(new Long(0L))) {
      // Position in quarter tiles, with direction and pose bits in the high part
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      StreamUtil.writeUnsignedShort(stream, world.currentCellId);
      StreamUtil.writeUnsignedShort(stream, world.player.pixelX * 4 / 16 + (world.player.pose << 12));
      StreamUtil.writeUnsignedShort(stream, world.player.pixelY * 4 / 16 + (world.player.facing << 12) + (world.player.state << 14));
      this.connection.write((byte) 3, stream.toByteArray());
      stream.close();
      this.pendingKeys.remove(new Long(0L));
    }
  }

  /**
   * Builds "name: value" lines from the String[3][] in pendingData and opens the form as mode 13.
   * commandAction calls it again after each edit.
   */
  private void showContacts()
  {
    String[][] fields = (String[][])this.pendingData;
    this.menu.setMode(TextDialog.MODE_MULTILINE);
    this.menu.title = fields[0][0];
    this.menu.footer = "";
    this.menu.footerRight = "OK";
    String[] lines = new String[fields[1].length];
    for (int i = 0; i < lines.length; i++) {
      lines[i] = fields[1][i] + ": " + fields[2][i];
    }
    this.menu.setLines(lines, true);
    this.mode = 13;
  }
}
