import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class AccountTest {
  private static void expectAlert(String message, int backTo) {
    Midlet.waitFor("the alert", () -> Main.display.getCurrent() instanceof Alert);
    assertEquals(message, ((Alert) Main.display.getCurrent()).getString());
    assertEquals(backTo, Main.game.screenState);
    Main.display.setCurrent(Main.canvas);
  }

  @Test
  public void registerEntersTheCityOnceALoginAndOnlyLatinLettersAndDigits() throws Exception {
    Midlet.enter(true, "anna", "pass1");
    assertEquals("anna", GameScreen.world.player.nick);
    Midlet.leave();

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
    new Peer("boris");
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
    Midlet.restart();
    Midlet.key(Midlet.FIRE);
    assertEquals("Логин: boris\nПароль: ******\n", Midlet.lines());
    Midlet.key(Midlet.LEFT_SOFT);
  }
}
