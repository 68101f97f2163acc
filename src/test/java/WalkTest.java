/*
 * Walks the player with held keys while a second connection, Peer, reads the broadcasts. The test
 * checks movement, turning, a wall and the zone events the server counts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest {
  @Test
  public void upWalksLeftAndRightTurnTheWallStopsAndZonesReachTheServer() throws Exception {
    CityServer.start();
    Peer other = new Peer("dora");
    Midlet.enter(true, "emil", "pass1");
    PlayerElement me = GameScreen.world.player;
    // On entering, the other client first hears type 4 with the new player's id and name.
    assertEquals("4 " + me.playerId + " emil", other.next(4));
    assertEquals(40, me.pixelX);

    Midlet.hold(Midlet.UP, () -> me.pixelX > 96);
    // received[22] counts zone packets, so 2 means one zone was left and another entered.
    Midlet.waitFor("leaving one zone and entering another", () -> Midlet.server().received[22] == 2);
    // Positions are sent as pixels divided by 4.
    String arrived = "3 " + me.playerId + " " + me.pixelX / 4 + " 10";
    while (!other.next(3).equals(arrived)) {
      // the positions on the way come first
    }

    Midlet.hold(Midlet.LEFT, () -> me.facing == 3);
    Midlet.hold(Midlet.RIGHT, () -> me.facing == 0);
    Midlet.hold(Midlet.LEFT, () -> me.facing == 3);
    Midlet.hold(Midlet.LEFT, () -> me.facing == 2);
    Midlet.hold(Midlet.UP, () -> me.pixelX <= 36);
    int tick = Main.game.tick;
    // After reaching 36, ten more ticks of UP leave pixelX unchanged, which shows the wall stops
    // the player.
    Midlet.hold(Midlet.UP, () -> Main.game.tick > tick + 10);
    assertEquals(36, me.pixelX);

    Midlet.hold(Midlet.LEFT, () -> me.facing == 1);
    // The door zone makes the server send its info and then an unfreeze packet.
    Midlet.hold(Midlet.UP, () -> Main.game.mode == 3 && "Дверь".equals(Main.game.menu.title));
    assertEquals(96, me.pixelY);
    Midlet.waitFor("the server to unfreeze", () -> !Main.game.frozen);
    assertEquals(4, Midlet.server().received[22]);
    Midlet.key(Midlet.FIRE);

    Midlet.leave();
    // Leaving broadcasts type 5 with the player's id.
    assertEquals("5 " + me.playerId, other.next(5));
  }
}
