/*
 * Drives the login and registration forms through the emulated MIDlet against CityServer. It
 * checks which alert each empty or badly formed form, dropped server or wrong password brings up,
 * and which screenState the alert returns to. All tests share one running MIDlet and server and
 * rely on name order. Each one ends on the main menu, and the second test closes the server and
 * starts it again before it ends.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** By name: the first test runs before any login is saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
  /** Held, so that its socket stays open while the game logs in as the same player. */
  private static Peer boris;

  /**
   * Waits for an alert, then checks its text and that the game's screenState is backTo. It puts
   * the canvas back so that later key presses reach the game and not the alert.
   */
  private static void expectAlert(String message, int backTo) {
    Midlet.waitFor("the alert", () -> Main.display.getCurrent() instanceof Alert);
    assertEquals(message, ((Alert) Main.display.getCurrent()).getString());
    assertEquals(backTo, Main.game.screenState);
    Main.display.setCurrent(Main.canvas);
  }

  @Test
  public void anEmptyFormOnAFirstStartIsRefusedLikeAnyLoginNotOfLatinLettersAndDigits() throws Exception {
    CityServer.start();
    Midlet.start();
    // FIRE opens the form and RIGHT_SOFT submits it with both fields empty, which the test expects
    // to be refused with errorMessages[1] on state 2.
    Midlet.key(Midlet.FIRE, Midlet.RIGHT_SOFT);
    expectAlert(Main.game.errorMessages[1], 2);
    Midlet.key(Midlet.LEFT_SOFT);
  }

  @Test
  public void loginTriedAgainWhileTheServerIsDownShowsTheNetworkErrorEachTime() throws Exception {
    Midlet.enter(true, "carl", "pass3");
    // Closing the listening socket and then each client's connection cuts off the logged-in game.
    // The list is walked under its own lock, as Midlet.server does.
    CityServer.server.close();
    CityServer.server = null;
    synchronized (CityServer.clients) {
      for (CityServer.Client client : CityServer.clients) {
        client.close();
      }
    }
    Midlet.waitFor("the main menu", () -> Main.game.screenState == 1);
    expectAlert(Main.game.errorMessages[0], 1);
    // Four UPs bring the cursor back to the login entry, and each submit after that meets the
    // closed server with errorMessages[0] on state 2.
    Midlet.key(Midlet.UP, Midlet.UP, Midlet.UP, Midlet.UP, Midlet.FIRE, Midlet.RIGHT_SOFT);
    expectAlert(Main.game.errorMessages[0], 2);
    Midlet.key(Midlet.RIGHT_SOFT);
    expectAlert(Main.game.errorMessages[0], 2);
    // The server is started again before the test ends so that later tests find it listening.
    CityServer.start();
    Midlet.key(Midlet.LEFT_SOFT);
  }

  @Test
  public void registerEntersTheCityOnceALoginAndOnlyLatinLettersAndDigits() throws Exception {
    Midlet.enter(true, "anna", "pass1");
    assertEquals("anna", GameScreen.world.player.nick);
    Midlet.leave();

    // The form is submitted again with its fields as they were left, which the test expects to
    // fail with errorMessages[2] on state 3. A login containing a space then gets
    // errorMessages[1].
    Midlet.key(Midlet.DOWN, Midlet.FIRE, Midlet.RIGHT_SOFT);
    expectAlert(Main.game.errorMessages[2], 3);
    Midlet.key(Midlet.FIRE);
    Midlet.type("an na");
    Midlet.key(Midlet.RIGHT_SOFT);
    expectAlert(Main.game.errorMessages[1], 3);
    Midlet.key(Midlet.LEFT_SOFT);
  }

  @Test
  public void loginShowsTheCellOrTheServersMessageAndIsSavedForTheNextStart() throws Exception {
    CityServer.start();
    // The Peer registers boris with the password secret, which the game's second try uses.
    boris = new Peer("boris");
    Midlet.start();
    Midlet.key(Midlet.FIRE, Midlet.FIRE);
    Midlet.type("boris");
    Midlet.key(Midlet.DOWN, Midlet.FIRE);
    Midlet.type("wrong");
    Midlet.key(Midlet.RIGHT_SOFT);
    expectAlert("Неверный логин или пароль.", 2);

    Midlet.key(Midlet.DOWN, Midlet.FIRE);
    Midlet.type("secret");
    Midlet.key(Midlet.RIGHT_SOFT);
    Midlet.inCity();
    assertEquals("boris", GameScreen.world.player.nick);
    assertTrue(GameScreen.world.elements.contains(GameScreen.world.player));
    Midlet.leave();
    // restart keeps the record stores, so the form comes back filled with the saved login and a
    // masked password.
    Midlet.restart();
    Midlet.key(Midlet.FIRE);
    assertEquals("Логин: boris\nПароль: ******\n", Midlet.lines());
    Midlet.key(Midlet.LEFT_SOFT);
  }
}
