/*
 * Checks two minigames the server starts. In the puzzle (mode 12), held arrows move the piece to
 * column 60 and row 40, where the server reports it in place. In the painting (mode 15), keys
 * colour cells; cancel drops the picture, returns to mode 0 and sends a type-39 message.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MinigameTest {
  @Test
  public void thePuzzlePieceMovesTheBoardFollowsAndTheServerChecksItsPlace() throws Exception {
    Midlet.enter(true, "tima", "pass1");
    CityServer.command("puzzle");
    Midlet.waitFor("the puzzle", () -> Main.game.mode == 12);
    // The board is expected to scroll until scrollX is below 100, bringing the piece into view.
    Midlet.waitFor("the board to scroll to the piece", () -> Main.game.scrollX < 100);
    Midlet.key(Midlet.RIGHT_SOFT);
    // Submitting at once leaves the piece at 0,0, which the server reports as out of place.
    Midlet.expectInfo("Пазл", "Деталь не на месте: 0,0");

    CityServer.command("puzzle");
    Midlet.waitFor("the puzzle", () -> Main.game.mode == 12);
    Midlet.hold(Midlet.RIGHT, () -> Main.game.cursorCol >= 60);
    Midlet.hold(Midlet.DOWN, () -> Main.game.cursorRow >= 40);
    Midlet.key(Midlet.RIGHT_SOFT);
    Midlet.expectInfo("Пазл", "Деталь на месте!");
    Midlet.leave();
  }

  @Test
  public void paintingChangesCellsInTheChosenColoursAndCancelDropsThem() throws Exception {
    Midlet.enter(true, "ulya", "pass1");
    CityServer.command("paint");
    Midlet.waitFor("the painting", () -> Main.game.mode == 15);
    // These keys paint two adjacent cells. With 8-pixel cells they sit at pixels (32,32) and
    // (40,32), which are expected to be red and white.
    Midlet.key('#', '#', Midlet.FIRE, Midlet.RIGHT, '*', Midlet.FIRE);
    Image picture = (Image) ((Object[]) Main.game.pendingData)[0];
    int[] pixels = new int[2];
    picture.getRGB(pixels, 0, 2, 4 * 8, 4 * 8, 1, 1);
    picture.getRGB(pixels, 1, 2, 5 * 8, 4 * 8, 1, 1);
    assertEquals(0xFF0000, pixels[0] & 0xFFFFFF);
    assertEquals(0xFFFFFF, pixels[1] & 0xFFFFFF);
    Midlet.key(Midlet.RIGHT_SOFT);
    Midlet.expectInfo("Рисунок", "Получено клеток: 2");

    CityServer.command("paint");
    Midlet.waitFor("the painting", () -> Main.game.mode == 15);
    Midlet.key(Midlet.FIRE, Midlet.LEFT_SOFT);
    assertEquals(0, Main.game.mode);
    assertNull(Main.game.pendingData);
    assertEquals(1, Midlet.server().received[39]);
    Midlet.leave();
  }
}
