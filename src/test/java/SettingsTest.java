/*
 * Drives the MIDlet with key presses to check that the settings screen flips and steps its values
 * and stores them across a restart, and that the format entry deletes the record stores and the
 * stored login. Both tests begin at the main menu through Midlet.start and read the visible list
 * with Midlet.lines.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {
  @Test
  public void changedSettingsAreSavedAndReadBackAtTheNextStart() {
    Midlet.start();
    // Three DOWNs and FIRE open the fourth main-menu entry, which is the settings list.
    Midlet.key(Midlet.DOWN, Midlet.DOWN, Midlet.DOWN, Midlet.FIRE);
    assertEquals("Звук: вкл\nQ-чат: выкл\nКол-во строк: 6\nЗадержка строк: 6\nФормат\n", Midlet.lines());
    // FIRE on each of the first four rows, with DOWN between them, flips sound and Q-chat and
    // raises both counts from 6 to 7.
    Midlet.key(Midlet.FIRE, Midlet.DOWN, Midlet.FIRE, Midlet.DOWN, Midlet.FIRE, Midlet.DOWN, Midlet.FIRE);
    assertEquals("Звук: выкл\nQ-чат: вкл\nКол-во строк: 7\nЗадержка строк: 7\nФормат\n", Midlet.lines());
    Midlet.key(Midlet.LEFT_SOFT);

    // The restart proves that the values were written to storage and not only kept in memory.
    Midlet.restart();
    assertFalse(Main.game.soundEnabled);
    assertTrue(Main.game.qChatEnabled);
    assertEquals(7, Main.game.lineCount);
    assertEquals(7, Main.game.lineDelay);
  }

  @Test
  public void formatDeletesTheStoresAndTheSavedLogin() throws Exception {
    Midlet.start();
    Midlet.key(Midlet.FIRE, Midlet.FIRE);
    Midlet.type("alice");
    Midlet.key(Midlet.DOWN, Midlet.FIRE);
    Midlet.type("secret");
    Midlet.key(Midlet.LEFT_SOFT, Midlet.DOWN, Midlet.DOWN, Midlet.DOWN, Midlet.FIRE, Midlet.LEFT_SOFT);
    // Creates a store under this name directly, so the format step has something to delete.
    RecordStore cells = RecordStore.openRecordStore("CityB6", true);
    cells.addRecord(new byte[] {1}, 0, 1);
    cells.closeRecordStore();
    Midlet.restart();
    assertEquals("alice", Main.game.login);

    Midlet.key(Midlet.DOWN, Midlet.DOWN, Midlet.DOWN, Midlet.FIRE);
    // Four DOWNs reach the fifth settings row, the format entry.
    Midlet.key(Midlet.DOWN, Midlet.DOWN, Midlet.DOWN, Midlet.DOWN, Midlet.FIRE);
    assertEquals(1, Main.game.screenState);
    assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("CityB6"));
    Midlet.restart();
    // Both fields are empty after the restart, so the format removed the stored credentials along
    // with the stores.
    assertEquals("", Main.game.login);
    assertEquals("", Main.game.password);
  }
}
