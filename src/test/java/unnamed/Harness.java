package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

import phone.Midlet;

// Starts the game in headless MicroEmulator as the README does, stops the canvas loop, and then
// runs frames the way MainCanvas does, so the tests step the program one frame at a time.
public abstract class Harness {
  public static Graphics g;
  public static MainCanvas canvas;

  @BeforeClass
  public static void boot() throws Exception {
    if (canvas != null) {
      return;
    }
    org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "phone.Midlet", "--propertiesjad", "greenhouse.jad" });
    for (int i = 0; i < 200 && (Midlet.instance == null || !Game.initialized); i++) {
      Thread.sleep(20);
    }
    canvas = Midlet.canvas;
    canvas.running = false;
    Thread.sleep(200);
    g = Image.createImage(Screen.width, Screen.height).getGraphics();
  }

  // One frame of MainCanvas.run, at a frame time that moves on by ms.
  public static void frame(long ms) {
    Midlet.currentTime += ms;
    Game.update();
    if (Game.needsRedraw) {
      Game.paint(g);
    }
  }

  public static void frames(int n) {
    for (int i = 0; i < n; i++) {
      frame(40);
    }
  }

  // A key press and its release, with a frame after each as the canvas would see them.
  public static void key(int code) {
    DebugControls.setKeyState(code, true);
    frame(40);
    DebugControls.setKeyState(code, false);
    frame(40);
  }

  public static void tap(int x, int y) {
    DebugControls.beginTouch(x, y);
    frame(40);
    DebugControls.releaseTouch(x, y);
    frame(40);
  }

  // Runs frames until the game shows screen s (and, for s = 12, the given Defaults mode).
  public static void until(int s, int mode) {
    for (int i = 0; i < 2000 && !(Game.screenId == s && (mode < 0 || Defaults.mode == mode)); i++) {
      frame(40);
    }
  }

  // From wherever the game is, to the main menu.
  public static void toMainMenu() {
    DebugControls.resetAll();
    if (Game.mainMenu == null) {
      until(4, -1);
      key(KeyMap.keySoftA);
      until(8, -1);
    }
    Game.setScreen((byte) 8, Game.mainMenu);
    Game.mainMenu.setCursor(0);
    frames(2);
  }
}
