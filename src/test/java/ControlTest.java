/*
 * Checks the server's control commands on a logged-in game. freeze stops movement even while UP is
 * held and unfreeze lets it resume. delay 1 sets frameDelay to 500, and move, add and remove
 * change crates. reset makes the game quit, and makes the next start quit at once with the login
 * p1a1s1s1.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class ControlTest {
  /**
   * Finds a crate by id in a toArray snapshot. It returns null when there is none, which the
   * removal check relies on.
   */
  private static MapObject crate(int id) {
    for (Object element : GameScreen.world.elements.toArray()) {
      if (element instanceof MapObject && ((MapObject) element).type == CityServer.CRATE
          && ((MapObject) element).playerId == id) {
        return (MapObject) element;
      }
    }
    return null;
  }

  @Test
  public void theServerFreezesPacesMovesAddsRemovesAndResetsTheLogin() throws Exception {
    Midlet.enter(true, "oleg", "pass1");
    PlayerElement me = GameScreen.world.player;
    CityServer.command("freeze");
    Midlet.waitFor("frozen", () -> Main.game.frozen);
    int tick = Main.game.tick;
    // Ten ticks pass while UP is held, so a pixelX still at 40 shows that the frozen game did not
    // move.
    Midlet.hold(Midlet.UP, () -> Main.game.tick > tick + 10);
    assertEquals(40, me.pixelX);
    CityServer.command("unfreeze");
    Midlet.waitFor("unfrozen", () -> !Main.game.frozen);
    Midlet.hold(Midlet.UP, () -> me.pixelX > 40);

    CityServer.command("delay 1");
    Midlet.waitFor("a position every half second", () -> Main.game.frameDelay == 500);

    CityServer.command("move 2 28 24");
    Midlet.waitFor("the crate moved", () -> crate(2).pixelX == 112);
    CityServer.command("add 3 8 40");
    Midlet.waitFor("a new crate", () -> crate(3) != null && crate(3).pixelY == 160);
    CityServer.command("remove 3");
    Midlet.waitFor("the crate gone", () -> crate(3) == null);

    CityServer.command("reset");
    Midlet.waitFor("the game to quit", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Main));
    GameScreen before = Main.game;
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    Midlet.waitFor("the next start to quit at once", () -> Main.game != before
        && "p1a1s1s1".equals(Main.game.login) && !(MIDletBridge.getCurrentMIDlet() instanceof Main));
  }
}
