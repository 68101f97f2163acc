import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the CellCity MIDlet in MicroEmulator's Headless host, inside the test JVM. */
final class Midlet {
  /**
   * Negative, so that they never collide with keypad characters such as '0', '*' and '#', which
   * are passed as their own codes.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  interface Condition {
    boolean holds() throws Exception;
  }

  /** Starts the MIDlet in this JVM's host. */
  static void launch() {
    // Runs on its own thread so that the test thread goes on to wait for the menu.
    new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "Main"})).start();
  }

  /** Starts the MIDlet once per JVM and waits for its main menu. */
  static void start() {
    // Main.game is null only before the first launch. Later tests reuse the running MIDlet.
    if (Main.game == null) {
      launch();
    }
    waitFor("the main menu", () -> Main.game != null && Main.game.screenState == 1);
  }

  /** Starts the MIDlet again in the same host, with the same record stores. */
  static void restart() {
    GameScreen old = Main.game;
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    waitFor("the main menu", () -> Main.game != old && Main.game.screenState == 1);
  }

  static void waitFor(String what, Condition condition) {
    // Polls every 20 ms for up to 30 s. Failed asserts inside the condition pass through
    // unchanged, and any other exception fails the test.
    long end = System.currentTimeMillis() + 30000;
    try {
      while (!condition.holds()) {
        if (System.currentTimeMillis() > end) {
          throw new AssertionError("timed out waiting for " + what);
        }
        Thread.sleep(20);
      }
    } catch (AssertionError e) {
      throw e;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static void key(int... codes) {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    for (int code : codes) {
      display.keyPressed(code);
      display.keyReleased(code);
    }
    // The latch opens once the display's serial queue reaches it after the key events. The wait
    // also ends if the MIDlet has quit, since the latch may then never open.
    CountDownLatch handled = new CountDownLatch(1);
    Main.display.callSerially(handled::countDown);
    waitFor("the keys to be handled",
        () -> handled.await(0, TimeUnit.SECONDS) || !(MIDletBridge.getCurrentMIDlet() instanceof Main));
  }

  /** Holds a key down until the condition holds. */
  static void hold(int code, Condition until) {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    // Only pressed, so the game sees the key held until the condition holds.
    display.keyPressed(code);
    waitFor("a held key's effect", until);
    display.keyReleased(code);
  }

  /** Registers or logs in through the main menu's form, then waits in the city. */
  static void enter(boolean register, String login, String password) throws Exception {
    CityServer.start();
    start();
    key(UP, UP, UP, UP);
    if (register) {
      // DOWN from the first entry picks registration instead of login.
      key(DOWN);
    }
    key(FIRE, FIRE);
    type(login);
    key(DOWN, FIRE);
    type(password);
    key(RIGHT_SOFT);
    inCity();
  }

  /** Waits until the cell is shown with the player and its images. */
  static void inCity() throws InterruptedException {
    waitFor("the city", () -> {
      PlayerElement me = GameScreen.world.player;
      // Images are indexed by the low byte of the ids.
      return Main.game.screenState == 6 && !Main.game.waiting && me != null && me.bodyImage != -1
          && me.headImage != -1 && GameWorld.images[me.bodyImage & 0xFF] != null
          && GameWorld.images[me.headImage & 0xFF] != null;
    });
    // the game enters the cell again as each of those images arrives: let the last entry pass
    Thread.sleep(500);
  }

  /** Leaves the city for the main menu through the game menu. */
  static void leave() {
    key(LEFT_SOFT, DOWN, FIRE);
  }

  /** The server's record of this client's newest connection. */
  static CityServer.Client server() {
    // The last match in list order is taken as the newest connection.
    CityServer.Client found = null;
    synchronized (CityServer.clients) {
      for (CityServer.Client client : CityServer.clients) {
        if (client.account != null && client.account.nick.equals(GameScreen.world.player.nick)) {
          found = client;
        }
      }
    }
    assertNotNull("not on the server", found);
    return found;
  }

  /** Waits for the server's info, checks it and closes it with OK, which the server hears as 19. */
  static void expectInfo(String title, String text) {
    waitFor("the info " + text, () -> Main.game.mode == 3 && title.equals(Main.game.menu.title));
    assertEquals(text, lines().replace('\n', ' ').trim());
    // Counted before the press, so the wait sees exactly one more OK.
    int acks = server().received[19];
    key(FIRE);
    waitFor("the info's OK", () -> server().received[19] == acks + 1);
  }

  /** The chat strip's lines. */
  static String chat() {
    return join(Main.game.chatBox.lines);
  }

  /** Types into the open text box and presses its OK. */
  static void type(String text) {
    waitFor("a text box", () -> Main.display.getCurrent() instanceof TextBox);
    TextBox box = (TextBox) Main.display.getCurrent();
    box.setString(text);
    // The box's OK is delivered straight to the game's command handler.
    Main.game.commandAction(Main.game.okCommand, box);
  }

  /** The menu's lines as shown, one string a line. */
  static String lines() {
    return join(Main.game.menu.lines);
  }

  private static String join(String[][] lines) {
    StringBuilder all = new StringBuilder();
    // Null lines give an empty string. Each part of a line becomes its own line.
    for (int i = 0; lines != null && i < lines.length; i++) {
      for (String part : lines[i]) {
        all.append(part).append('\n');
      }
    }
    return all.toString();
  }
}
