/*
 * Runs the game from launch, frame by frame, into an image the test can read. Pixel samples find
 * the logo, the splash and the load bar, while keys walk the language menu to German and on to the
 * main menu.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends Harness {
  static Image img;

  /**
   * Compares only the RGB bits of one pixel, so alpha is ignored.
   */
  static boolean white(int x, int y) {
    int[] p = new int[1];
    img.getRGB(p, 0, 1, x, y, 1, 1);
    return (p[0] & 0xFFFFFF) == 0xFFFFFF;
  }

  // Logo, on a first start the language menu (two languages), splash and load bar, main menu.
  @Test
  public void startShowsLogoLanguageMenuSplashThenMainMenu() {
    img = Image.createImage(Screen.width, Screen.height);
    g = img.getGraphics();
    int w = Screen.width, h = Screen.height;
    boolean logo = false, splash = false, bar = false;
    // At most 500 frames of 40 ms; a white corner with a non-white centre on screen 2 counts as
    // the logo.
    for (int i = 0; i < 500 && Game.screenId != 4; i++) {
      frame(40);
      logo |= Game.screenId == 2 && white(1, 1) && !white(w / 2, h / 2);
    }
    assertTrue(logo);
    assertEquals(4, Game.screenId);
    key(Canvas.KEY_NUM8);
    key(KeyMap.keySoftA);
    assertEquals("de", Screen.languageCode());
    for (int i = 0; i < 500 && Game.screenId != 8; i++) {
      frame(40);
      if (Game.screenId == 7) {
        splash |= white(1, 1) && !white(w / 2, h / 2);
        bar |= !white(1, h - 1);
      }
    }
    assertTrue(splash && bar);
    assertEquals(8, Game.screenId);
    assertEquals("Einstellungen", Game.labels[3].toString());
  }
}
