package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

// The stream of the tool in use. While it pours it counts a coin every duration / length ms and
// adds the same to the amount of each enabled bar whose rim catches it; the tool's owner turns
// coins into spent charge and amounts into water, height or progress.
public final class HudStats {
  public static AnimatedSprite scoreIcon = new AnimatedSprite("hud.bin");
  // Per bar: x, y, half width and height of its rim from there, amount caught.
  public static short[][] values = null;
  public static int coins = 0;
  public static int duration = 2000;
  private static int mask = 0;
  private static long lastStep = 0;

  // Enables the bars in mask and clears the coins, the bars' amounts and the count's clock as
  // asked.
  public static void setBars(int m, boolean clearCoins, boolean clearAmounts, boolean restart) {
    mask = m;
    if (clearCoins) {
      coins = 0;
    }
    for (int i = 0; clearAmounts && values != null && i < values.length; i++) {
      if ((m >> i & 1) != 0) {
        values[i][4] = 0;
      }
    }
    if (restart) {
      lastStep = Midlet.currentTime;
    }
  }

  // A stream from (x, y) down length percent of the way to toY, with n drops (drop, or dots
  // when null) that move down it when animate is set; style -1 sprays them apart as they fall.
  public static void draw(Graphics g, AnimatedSprite drop, int x, int y, int toY, int color, int length,
      boolean active, boolean animate, int n, byte style) {
    if (!active) {
      lastStep = Midlet.currentTime;
      return;
    }
    final int endY = y + (toY - y) * length / 100;
    g.setColor(color);
    if (style >= 0) {
      g.drawLine(x, y, x, endY);
    }
    final int phase = animate ? (int)(Midlet.currentTime % duration * 100 / duration) : 0;
    for (int k = 0; k < n; k++) {
      final int dy = (endY - y) * ((k * 100 / n + phase) % 100) / 100;
      final int dx = style < 0 ? (2 * k - n + 1) * dy / (4 * n) : 0;
      if (drop != null) {
        drop.x = x + dx;
        drop.y = y + dy;
        drop.paint(g);
      } else {
        g.fillRect(x + dx - 1, y + dy - 1, 3, 3);
      }
    }
    final int step = duration / length;
    for (; Midlet.currentTime - lastStep >= step; lastStep += step) {
      coins++;
      for (int i = 0; i < values.length; i++) {
        final int rim = values[i][1] + values[i][3];
        if ((mask >> i & 1) != 0 && y < rim && endY >= rim && MathUtil.abs(x - values[i][0]) <= values[i][2]) {
          values[i][4]++;
        }
      }
    }
  }
}
