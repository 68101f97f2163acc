/*
 * Uses the action cells after logging in. The two trade cells list nearby players, showing only
 * the server's bot, and get back sell and buy messages naming it. The exchange cell gets the
 * server's fixed prices.
 */
import org.junit.Test;

public class TradeTest {
  @Test
  public void tradeCellsAskForANearbyPlayerAndTheExchangeCellAsksTheServer() throws Exception {
    Midlet.enter(true, "zina", "pass1");
    Midlet.key(Midlet.LEFT_SOFT, Midlet.UP, Midlet.LEFT, Midlet.FIRE);
    Midlet.waitFor("the players nearby", () -> Main.game.mode == 7 && Midlet.lines().equals("Прохожий\n"));
    Midlet.key(Midlet.FIRE);
    Midlet.expectInfo("Торговля", "Вы продаете игроку Прохожий");

    Midlet.key(Midlet.LEFT_SOFT, Midlet.UP, Midlet.RIGHT, Midlet.FIRE, Midlet.FIRE);
    Midlet.expectInfo("Торговля", "Вы покупаете у игрока Прохожий");

    Midlet.key(Midlet.LEFT_SOFT, Midlet.FIRE);
    Midlet.expectInfo("Биржа", "Цены сегодня: хлеб 1$, рыба 2$.");
    Midlet.leave();
  }
}
