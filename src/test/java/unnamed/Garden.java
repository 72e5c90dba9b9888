package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import phone.Midlet;

// What the garden tests share: the way into the garden, the clock and the pixels they see.
public abstract class Garden extends Harness {
  static Image shot;

  // The main menu's Play, then frames until the garden runs; painting goes to shot. Today's
  // deliveries are done, so that no delivery's box comes in the way.
  static GameScreen garden() {
    toMainMenu();
    Game.dayStart = Midlet.currentTime;
    Game.dayCount = 3;
    key(KeyMap.keySoftA);
    until(12, 5);
    g = (shot = Image.createImage(Screen.width, Screen.height)).getGraphics();
    return Game.world.getActiveScreen();
  }

  // A new plant on the shown screen, its pot with water.
  static CellList plant(int s0, int s1, int s2, int s3) {
    CellList p = new CellList((byte) s0, (byte) s1, (byte) s2, (byte) s3);
    Game.world.getActiveScreen().setCells(p);
    Game.world.getActiveScreen().getTarget().minWidth = 10;
    return p;
  }

  static void set(CellList p, int i, int kind, int level) {
    p.occupied[i] = true;
    p.kinds[i] = (byte) kind;
    p.levels[i] = (byte) level;
  }

  // Moves the clock on to the next time of that hour (UTC).
  static void at(int hour) {
    Midlet.currentTime += (hour * 3600000L - Midlet.currentTime % 86400000L + 86400000L) % 86400000L;
  }

  static int px(int x, int y) {
    int[] p = new int[1];
    shot.getRGB(p, 0, 1, x, y, 1, 1);
    return p[0] & 0xFFFFFF;
  }

  static boolean alerted() {
    return Display.getDisplay(Midlet.instance).getCurrent() instanceof javax.microedition.lcdui.Alert;
  }

  // Back from a shown alert to the game; the display changes a moment later.
  static void dismiss() throws InterruptedException {
    Display.getDisplay(Midlet.instance).setCurrent(canvas);
    while (alerted()) {
      Thread.sleep(10);
    }
  }

  static Critter critter(int kind) {
    for (int i = 0; i < Game.critters.count; i++) {
      if (((Critter) Game.critters.items()[i]).kind == kind) {
        return (Critter) Game.critters.items()[i];
      }
    }
    return null;
  }
}
