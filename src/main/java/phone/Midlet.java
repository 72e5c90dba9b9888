package phone;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;
import unnamed.MainCanvas;

// The start: the MIDlet that the phone (or MicroEmulator) launches.
public class Midlet extends MIDlet {
  public static Midlet instance = null;
  // Time of the current frame in ms, set by the canvas loop.
  public static long currentTime = System.currentTimeMillis();
  public static MainCanvas canvas = null;

  public Midlet() {
    instance = this;
  }

  protected void startApp() {
    // Only the first start builds the game; a resume after pauseApp keeps it.
    if (canvas == null) {
      canvas = new MainCanvas();
      Display.getDisplay(this).setCurrent(canvas);
      Game.init();
      new Thread(canvas).start();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    if (canvas != null) {
      canvas.running = false;
    }
  }

  public static void exit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }

  // True when the platform must close the app before it can open the link.
  public static boolean openUrl(String url) {
    try {
      return instance.platformRequest(url);
    } catch (Exception e) {
      return false;
    }
  }

  public static void vibrate(int ms) {
    Display.getDisplay(instance).vibrate(ms);
  }

  public static InputStream openResource(String name) {
    return instance.getClass().getResourceAsStream(name);
  }

  public static int minisoyoGameAction(int keyCode) {
    return canvas.getGameAction(keyCode);
  }
}
