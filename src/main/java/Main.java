/*
 * MIDlet entry point that keeps the display, GameScreen and GameCanvas in static fields, building
 * GameScreen first because the canvas forwards paint and key events to Main.game. startApp shows
 * the canvas, then probes several system property keys in turn for a device identifier. quit runs
 * destroyApp and then notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
  public static Main instance;
  public static Display display;
  public static GameScreen game;
  public static GameCanvas canvas;

  public static String imei = null;

  public Main() {
    instance = this;
    display = Display.getDisplay(this);
    game = new GameScreen();
    canvas = new GameCanvas();
  }

  public void startApp() {
    display.setCurrent(canvas);
    try {
      // Each lookup has its own try, so a key that throws does not skip the keys after it, and a
      // later key is read only while imei is still null or empty.
      imei = System.getProperty("phone.imei");
    } catch (Exception e) {
    }
    try {
      if ((imei == null) || imei.length() == 0) {
        imei =  System.getProperty("com.nokia.IMEI");
      }
    } catch (Exception e) {
    }
    try {
      if ((imei == null) || imei.length() == 0) {
        imei =  System.getProperty("com.sonyericsson.imei");
      }
    } catch (Exception e) {
    }
    try {
      if ((imei == null) || imei.length() == 0) {
        imei =  System.getProperty("com.sonyericsson.imei");
      }
    } catch (Exception e) {
    }
    try {
      if ((imei == null) || imei.length() == 0) {
        imei =  System.getProperty("IMEI");
      }
    } catch (Exception e) {
    }
    try {
      if ((imei == null) || imei.length() == 0) {
        imei =  System.getProperty("com.motorola.IMEI");
      }
    } catch (Exception e) {
    }
    try {
      if ((imei == null) || imei.length() == 0) {
        imei =  System.getProperty("com.samsung.imei");
      }
    } catch (Exception e) {
    }
    try {
      if ((imei == null) || imei.length() == 0) {
        imei =  System.getProperty("com.siemens.imei");
      }
    } catch (Exception e) {
    }
    try {
      // When imei is null, length() throws and the catch leaves it null, so afterwards imei is
      // either non-empty or null.
      if (imei.length() == 0) {
        imei = null;
      }
    } catch (Exception e) {
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    Display.getDisplay(this).setCurrent(null);
  }

  public final void quit() {
    // destroyApp clears the current displayable before notifyDestroyed tells the platform the
    // MIDlet has ended.
    destroyApp(false);
    notifyDestroyed();
  }
}
