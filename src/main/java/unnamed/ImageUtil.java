/*
 * Forwards its arguments unchanged to Graphics.drawRegion, so source rectangle, transform,
 * destination and anchor follow MIDP's rules.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Region drawing; transform is a javax.microedition.lcdui.game.Sprite constant.
public final class ImageUtil {
  public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
    g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
  }
}
