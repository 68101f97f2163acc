/*
 * Checks that picking a badge through the game menu (mode 9) sets badge 5 on the player, and that
 * the other player, lena, receives message 27 with this player's id and the badge.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BadgeTest {
  @Test
  public void theChosenBadgeShowsAboveThePlayerOnEveryClient() throws Exception {
    CityServer.start();
    Peer other = new Peer("lena");
    Midlet.enter(true, "mark", "pass1");
    Midlet.key(Midlet.LEFT_SOFT, Midlet.DOWN, Midlet.LEFT, Midlet.FIRE);
    assertEquals(9, Main.game.mode);
    Midlet.key(Midlet.RIGHT, Midlet.FIRE);
    PlayerElement me = GameScreen.world.player;
    Midlet.waitFor("the badge", () -> me.badge == 5);
    assertEquals("27 " + me.playerId + " 5", other.next(27));
    Midlet.leave();
  }
}
