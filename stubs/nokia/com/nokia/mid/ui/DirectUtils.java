// Stand-in for the Nokia UI API's DirectUtils: mirrors with MIDP 2.0's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Only horizontal flip is honoured; Nokia's also rotates and flips vertically.
        if ((manipulation & FLIP_HORIZONTAL) == 0) {
          g.drawImage(img, x, y, anchor);
        } else {
          g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        }
      }
    };
  }
}
