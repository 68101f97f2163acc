/*
 * Checks the heads-up display after login. It covers coins and progress from the server, and '*'
 * cycling hudMode through 1 and 2 back to 0. It also covers two param commands for value 66 that
 * start an up marker and then a down marker.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HudTest {
  /** How many red pixels the needs panel shows in the given row. */
  private static int redIn(int row) {
    Image shot = Image.createImage(GameCanvas.width, GameCanvas.height);
    GameScreen.world.paint(shot.getGraphics());
    int[] pixels = new int[24 * 16];
    // Reads a 24 by 16 block at x 18, below the small-font line plus a one-pixel gap, with 16
    // pixels per needs row.
    shot.getRGB(pixels, 0, 24, 18, GameCanvas.smallFont.getHeight() + 1 + 16 * row, 24, 16);
    int red = 0;
    for (int p : pixels) {
      // A pixel counts as red when its red channel is above 192 and both green and blue are below
      // 64.
      if ((p >> 16 & 0xFF) > 192 && (p >> 8 & 0xFF) < 64 && (p & 0xFF) < 64) {
        red++;
      }
    }
    return red;
  }

  @Test
  public void moneyProgressNeedsTrafficAndChangeMarkers() throws Exception {
    Midlet.enter(true, "iris", "pass1");
    assertArrayEquals(new int[] {25, 3}, GameScreen.world.coins);
    assertEquals(12, GameScreen.world.progress);

    Midlet.key('*');
    assertEquals(1, GameScreen.world.hudMode);
    assertTrue(redIn(0) > 0);
    assertEquals(0, redIn(1));
    Midlet.key('*');
    assertEquals(2, GameScreen.world.hudMode);
    Midlet.key('*');
    assertEquals(0, GameScreen.world.hudMode);

    CityServer.command("param 66 60");
    Midlet.waitFor("an up marker", () -> GameScreen.world.hudTimers[0] > 0);
    assertEquals(66, GameScreen.world.hudImageIds[0]);
    assertTrue(GameScreen.world.hudFlipped[0]);
    // A rise to 60 fills marker 0 with hudFlipped set, and a fall to 40 fills marker 1 with it
    // clear.
    CityServer.command("param 66 40");
    Midlet.waitFor("a down marker", () -> GameScreen.world.hudTimers[1] > 0);
    assertFalse(GameScreen.world.hudFlipped[1]);
    Midlet.leave();
  }
}
