// Stand-in for the Nokia UI API's DirectGraphics (no registry serves it): only what PlayerElement calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
  int FLIP_HORIZONTAL = 1;

  void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
