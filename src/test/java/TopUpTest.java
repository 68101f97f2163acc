/*
 * Opens the top-up entry, types a login and chooses WebMoney. The server lists its options, and
 * picking the second one (5 WMZ) returns instructions that include the login. The left soft key
 * then goes back to screenState 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TopUpTest {
  @Test
  public void chooseWebMoneyThenAnOptionToReadHowToPay() throws Exception {
    CityServer.start();
    Midlet.start();
    Midlet.key(Midlet.DOWN, Midlet.DOWN, Midlet.FIRE, Midlet.FIRE);
    Midlet.type("ivan");
    Midlet.key(Midlet.DOWN, Midlet.FIRE);
    assertEquals("Логин: ivan\nТип: WebMoney\n", Midlet.lines());
    Midlet.key(Midlet.RIGHT_SOFT);
    Midlet.waitFor("the options", () -> Midlet.lines().equals("WMZ 1$\nWMZ 5$\n"));
    Midlet.key(Midlet.DOWN, Midlet.RIGHT_SOFT);
    Midlet.waitFor("the instructions", () -> Midlet.lines().startsWith("Переведите 5 WMZ"));
    assertTrue(Midlet.lines().contains("city ivan"));
    assertEquals("", Main.game.menu.footerRight);
    Midlet.key(Midlet.LEFT_SOFT);
    assertEquals(1, Main.game.screenState);
  }
}
