/*
 * Exercises TextDialog directly, after Midlet.start has set up the game: multi-tap entry on key
 * codes, wrapping of text into lines, and scrolling with the cursor.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TextDialogTest {
  @Test
  public void multiTapCyclesCommitsDeletesClearsAndSwitchesLayout() {
    Midlet.start();
    TextDialog input = new TextDialog();
    input.pressKey(2);
    // A second press of the same key moves the pending character from A to B without committing
    // it.
    input.pressKey(2);
    assertEquals("B", input.pendingChar);
    // A different key commits the pending B, and -1 then commits the pending D.
    input.pressKey(3);
    assertEquals("B", input.inputText);
    input.pressKey(-1);
    assertEquals("BD", input.inputText);
    // Five presses end on G again, so the cycle wraps around.
    for (int i = 0; i < 5; i++) {
      input.pressKey(4);
    }
    assertEquals("G", input.pendingChar);
    // The first 10 drops the pending G, and the second deletes the committed D.
    input.pressKey(10);
    assertEquals("BD", input.inputText + input.pendingChar);
    input.pressKey(10);
    assertEquals("B", input.inputText);
    // 12 switches the layout, so key 2 then gives a lowercase a.
    input.pressKey(12);
    input.pressKey(2);
    input.pressKey(-1);
    assertEquals("Ba", input.inputText);
    input.pressKey(11);
    assertEquals("", input.inputText);
  }

  @Test
  public void longLinesWrapAtSpacesAndBreakAtNewlines() {
    Midlet.start();
    TextDialog dialog = new TextDialog();
    // The box is 4 pixels wider than "one two", so exactly those words fit on one line.
    dialog.boxWidth = GameCanvas.smallFont.stringWidth("one two") + 4;
    dialog.setLines(new String[] {"one two three\nfour"}, true);
    assertArrayEquals(new String[] {"one two", "three", "four"}, dialog.lines[0]);
    // With false the new line is appended, and its colour applies at index 1.
    dialog.parseLines(new String[] {"five"}, new int[] {0xff0000}, false);
    assertEquals(2, dialog.lines.length);
    assertEquals(0xff0000, dialog.lineColors[1]);

    // A word wider than the box is cut into pieces that each fit. An empty string stays a single
    // empty line.
    dialog.setLines(new String[] {"one two threefourfivesix", "threefourfivesix", ""}, true);
    assertEquals("one two", dialog.lines[0][0]);
    for (String line : dialog.lines[0]) {
      assertTrue(line, GameCanvas.smallFont.stringWidth(line) <= dialog.boxWidth - 4);
    }
    assertEquals("threefourfivesix", String.join("", dialog.lines[1]));
    assertArrayEquals(new String[] {""}, dialog.lines[2]);
  }

  @Test
  public void theCursorOnAMessageTallerThanTheBoxScrollsItToTheTop() {
    Midlet.start();
    TextDialog dialog = new TextDialog();
    dialog.setMode(TextDialog.MODE_NOFRAME);
    // The second message has seven lines, more than the box shows, so selecting it scrolls it to
    // the top.
    dialog.setLines(new String[] {"a", "1\n2\n3\n4\n5\n6\n7"}, true);
    dialog.moveDown();
    assertEquals(1, dialog.firstLine);
  }
}
