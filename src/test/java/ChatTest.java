/*
 * Checks chat between the game and a Peer. A public line reaches the other player as message 7 and
 * shows in the strip. A private line is addressed by typing the peer's id, and the history menu
 * lists both lines. The second test turns on keypad quick chat with a two-line limit and zero
 * delay, types letters by repeated presses, and watches server lines drop off the strip.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChatTest {
  @Test
  public void sayPrivatelyAndReadTheHistory() throws Exception {
    CityServer.start();
    Peer other = new Peer("fred");
    Midlet.enter(true, "gina", "pass1");
    Midlet.key(Midlet.RIGHT_SOFT);
    Midlet.type("привет");
    // A welcome line of the same type 7 may arrive first, so lines are read until this one
    // matches.
    while (!other.next(7).equals("7 0 gina: привет")) {
      // the welcome line comes first
    }
    Midlet.waitFor("the line", () -> Midlet.chat().contains("gina: привет\n"));

    // '0', then each digit of the peer's id, then FIRE picks the private target. The sender's own
    // copy takes the form "nick > id".
    Midlet.key('0');
    for (char digit : Integer.toString(other.id).toCharArray()) {
      Midlet.key(digit);
    }
    Midlet.key(Midlet.FIRE, Midlet.RIGHT_SOFT);
    Midlet.type("секрет");
    assertEquals("7 3 gina > " + other.id + ": секрет", other.next(7));
    Midlet.waitFor("the copy", () -> Midlet.chat().contains("gina > " + other.id + ": секрет\n"));

    Midlet.key(Midlet.LEFT_SOFT, Midlet.RIGHT, Midlet.DOWN, Midlet.FIRE);
    assertEquals("История", Main.game.menu.title);
    assertTrue(Midlet.lines().endsWith("gina: привет\ngina > " + other.id + ": секрет\n"));
    // The test expects '0' after FIRE to clear the private target back to -1.
    Midlet.key(Midlet.FIRE, '0');
    assertEquals(-1, Main.game.sayTarget);
    Midlet.leave();
  }

  @Test
  public void quickChatTypesWithTheKeypadAndLinesDropOffByCountAndDelay() throws Exception {
    Midlet.start();
    Midlet.key(Midlet.DOWN, Midlet.DOWN, Midlet.DOWN, Midlet.FIRE, Midlet.DOWN, Midlet.FIRE);
    Midlet.key(Midlet.DOWN, Midlet.FIRE, Midlet.FIRE, Midlet.FIRE, Midlet.FIRE, Midlet.FIRE, Midlet.FIRE);
    Midlet.key(Midlet.DOWN, Midlet.FIRE, Midlet.FIRE, Midlet.FIRE, Midlet.FIRE);
    assertEquals("Звук: вкл\nQ-чат: вкл\nКол-во строк: 2\nЗадержка строк: 0\nФормат\n", Midlet.lines());
    Midlet.key(Midlet.LEFT_SOFT);
    Midlet.enter(true, "hugo", "pass1");

    Midlet.key(Midlet.RIGHT_SOFT, '4', '4', Midlet.RIGHT, '4', '4', '4');
    assertEquals("H", Main.game.chatBox.inputText);
    assertEquals("I", Main.game.chatBox.pendingChar);
    Midlet.key(Midlet.RIGHT_SOFT);
    Midlet.waitFor("the line", () -> Midlet.chat().contains("hugo: HI\n"));

    for (int i = 1; i <= 4; i++) {
      CityServer.command("say 0 line" + i);
    }
    // With the line count at 2, four lines leave only the newest two, which then drop one at a
    // time until lines becomes null.
    Midlet.waitFor("the newest two lines", () -> Midlet.chat().equals("line3\nline4\n"));
    Midlet.waitFor("the line after a second", () -> Midlet.chat().equals("line4\n"));
    Midlet.waitFor("an empty strip", () -> Main.game.chatBox.lines == null);
    Midlet.leave();
  }
}
