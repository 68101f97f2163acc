/*
 * Launches the MIDlet, waits for the splash screen (screenState 0) with its logo loaded, checks
 * the main menu's title, entries and footer, and checks that the left soft key ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
  @Test
  public void splashThenMainMenuAndTheLeftSoftKeyQuits() {
    Midlet.launch();
    Midlet.waitFor("the splash", () -> Main.game != null && Main.game.screenState == 0);
    assertNotNull(Main.game.logoImage);
    Midlet.start();
    assertEquals("CellCity 1.3", Main.game.menu.title);
    assertEquals("Вход\nРегистрация\nПополнение счета\nНастройки\nПомощь\n", Midlet.lines());
    assertEquals("Выход", Main.game.menu.footer);

    Midlet.key(Midlet.LEFT_SOFT);
    Midlet.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Main));
  }
}
