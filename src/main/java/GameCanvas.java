/*
 * Full-screen canvas that hands every paint, key press and key release to Main.game, and caches
 * its own size in the static width and height fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
  public static int width;
  public static int height;
  public int frameCountdown = 50;

  public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

  public GameCanvas() {
    setFullScreenMode(true);
  }

  public final synchronized void paint(Graphics g) {
    try {
      // frameCountdown starts at 50 and drops by one per paint, so the size is re-read only during
      // the first 50 paints and stays fixed afterwards.
      if (frameCountdown > 0) {
        width = getWidth();
        height = getHeight();
        frameCountdown--;
      }
      Main.game.paint(g);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void keyPressed(int keyCode) {
    Main.game.keyPressed(keyCode);
  }

  public final void keyReleased(int keyCode) {
    Main.game.keyReleased(keyCode);
  }
}
