/*
 * Drives the inventory opened with '#': eating bread, giving fruit to the bot, and wearing and
 * taking off a rod. Each step is checked through hudItems counts and the bot's own count. The
 * second test shows that giving with nobody near, and opening an empty inventory, each return to
 * mode 0 with a chat line. It empties the inventory by dropping every item first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class InventoryTest {
  /**
   * Scans the 256 hudItems slots for the id with a non-zero count, and returns 0 when the item is
   * absent.
   */
  private static int count(int item) {
    for (int i = 0; i < 256; i++) {
      if (GameScreen.world.hudItems[i][0] == item && GameScreen.world.hudItems[i][1] != 0) {
        return GameScreen.world.hudItems[i][1];
      }
    }
    return 0;
  }

  private static void amount(int key, int expected) {
    Midlet.key(key);
    Midlet.waitFor("the amount " + expected, () -> Main.game.amount == expected);
  }

  /** Whether the screen, painted now, shows the soft keys' labels in its bottom line. */
  private static boolean footerShown() {
    Image shot = Image.createImage(GameCanvas.width, GameCanvas.height);
    Main.game.paint(shot.getGraphics());
    int height = GameCanvas.smallFont.getHeight();
    int[] pixels = new int[GameCanvas.width * height];
    shot.getRGB(pixels, 0, GameCanvas.width, 0, GameCanvas.height - height, GameCanvas.width, height);
    for (int p : pixels) {
      // Any pure black pixel in the bottom small-font line is taken as the soft-key labels being
      // drawn.
      if ((p & 0xFFFFFF) == 0) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void useGiveWearAndTakeOffChangeTheCounts() throws Exception {
    Midlet.enter(true, "jack", "pass1");
    Midlet.key('#', Midlet.RIGHT, Midlet.RIGHT);
    amount(Midlet.FIRE, 1);
    Midlet.key(Midlet.FIRE);
    // Eating one bread is expected to leave two and to bring food to 18.
    Midlet.waitFor("the bread eaten", () -> count(32768) == 2 && count(CityServer.FOOD) == 18);

    Midlet.key('#', Midlet.RIGHT, Midlet.FIRE);
    // '3' sets 5, LEFT lowers it to 4, '1' sets 1, '9' sets all the player holds (here 5), '7'
    // sets 1 and RIGHT raises it to 2. Giving 2 leaves 3 and brings the bot to 7.
    amount('3', 5);
    amount(Midlet.LEFT, 4);
    amount('1', 1);
    amount('9', 5);
    amount('7', 1);
    amount(Midlet.RIGHT, 2);
    Midlet.key(Midlet.DOWN, Midlet.FIRE);
    assertEquals("Прохожий\n", Midlet.lines());
    Midlet.key(Midlet.FIRE);
    Midlet.waitFor("the fruit given", () -> count(32769) == 3);
    assertEquals(7, CityServer.bot.have(32769));

    Midlet.key('#', Midlet.RIGHT, Midlet.RIGHT);
    amount(Midlet.FIRE, 1);
    Midlet.key(Midlet.DOWN, Midlet.DOWN, Midlet.FIRE);
    // Wearing moves the rod out of the counts into wear slot 0, and '0' with FIRE takes it off
    // again.
    Midlet.waitFor("the rod worn", () -> Main.game.wearCounts[0] == 1 && count(32782) == 0);
    assertEquals(32782, Main.game.wearIds[0]);
    Midlet.key('0', Midlet.FIRE);
    Midlet.waitFor("the rod taken off", () -> Main.game.wearCounts[0] == 0 && count(32782) == 1);
    assertTrue("the empty slot's view lost its footer", footerShown());
    Midlet.key(Midlet.LEFT_SOFT);
    Midlet.leave();
  }

  @Test
  public void givingNeedsSomebodyNearbyAndAnEmptyInventorySaysSo() throws Exception {
    Midlet.enter(true, "kate", "pass1");
    // Walking up to pixelX 140 takes the player out of range of anyone, so giving finds nobody.
    Midlet.hold(Midlet.UP, () -> GameScreen.world.player.pixelX >= 140);
    Midlet.key('#', Midlet.FIRE, Midlet.DOWN, Midlet.FIRE);
    assertEquals(0, Main.game.mode);
    assertTrue(Midlet.chat().endsWith("Никого нет поблизости\n"));

    // Slot 128 is the item the cursor lands on after three LEFTs. The whole stack there is dropped
    // with '9' until the slot's count is 0.
    while (GameScreen.world.hudItems[128][1] != 0) {
      int item = GameScreen.world.hudItems[128][0];
      Midlet.key('#', Midlet.LEFT, Midlet.LEFT, Midlet.LEFT, Midlet.FIRE, Midlet.DOWN, Midlet.DOWN, Midlet.DOWN);
      amount('9', count(item));
      Midlet.key(Midlet.FIRE);
      Midlet.waitFor("the item dropped", () -> count(item) == 0);
    }
    Midlet.key('#');
    assertEquals(0, Main.game.mode);
    assertTrue(Midlet.chat().endsWith("Инвентарь пуст\n"));
    Midlet.leave();
  }
}
