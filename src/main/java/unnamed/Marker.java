package unnamed;

import javax.microedition.lcdui.Graphics;

// An arrow at the screen's side that goes to the screen before (kind 106) or after (107); its
// kind is also the index of its tip.
public final class Marker {
  public byte kind;
  private final int x;
  private final int y;

  public Marker(byte kind, int x, int y) {
    this.kind = kind;
    this.x = x;
    this.y = y;
  }

  public boolean hitTest(int px, int py) {
    Level.sheet.frame = kind == 106 ? 16 : 17;
    return Level.sheet.hitTest(x, y, px, py);
  }

  // Drawn shifted by the view's position (vx, vy).
  public void draw(Graphics g, int vx, int vy) {
    Level.sheet.frame = kind == 106 ? 16 : 17;
    Level.sheet.x = x - vx;
    Level.sheet.y = y - vy;
    Level.sheet.paint(g);
  }

  public Label describe() {
    return Game.labelAt(kind);
  }
}
