package unnamed;

import javax.microedition.lcdui.Graphics;

// A list of labels, one a line, with a cursor. An item given choices shows the chosen one beside
// it, and left/right change it. Disabled items are greyed and skipped.
public final class Menu {
  private static final Label OPEN = new Label(": < ");
  private static final Label CLOSE = new Label(" >");

  private Label[] items;
  private Label[][] choices;
  private int[] values;
  private boolean[] disabled;
  private Label title = null;
  private int cursor = 0;
  private boolean changed = true;
  // Requested position (-1 centre horizontally, -2 centre vertically) and the area it centres in.
  private short x = -1;
  private short y = -2;
  private int areaW = Screen.width;
  private int areaH = Screen.height;
  private int top = 0;
  private int titleHeight = 0;
  private int height = 0;

  public Menu(Label[] labels) {
    items = labels;
    choices = new Label[labels.length][];
    values = new int[labels.length];
    disabled = new boolean[labels.length];
  }

  public void setTitle(Label l) {
    title = l;
    changed = true;
  }

  public void layout(short x, short y) {
    this.x = x;
    this.y = y;
    measure();
    layoutItems();
  }

  public void setOrigin(int w, int h) {
    areaW = w;
    areaH = h;
  }

  // Wraps the title and sums the height.
  public void measure() {
    titleHeight = 0;
    if (title != null) {
      titleHeight = title.place(areaW - (Label.charWidth << 1), 0) * Label.lineHeight + (Label.lineHeight >> 1);
    }
    height = titleHeight + items.length * Label.lineHeight;
  }

  public void layoutItems() {
    top = y == -2 ? (areaH - height) >> 1 : y;
    changed = true;
  }

  public int getY() {
    return top;
  }

  public int getHeight() {
    return height;
  }

  public void setItemEnabled(int i, boolean b) {
    disabled[i] = !b;
    changed = true;
  }

  public boolean isItemEnabled(int i) {
    return !disabled[i];
  }

  public void setItemLabels(int i, Label[] l) {
    choices[i] = l;
    changed = true;
  }

  public void setItemState(int i, int v) {
    values[i] = v;
    changed = true;
  }

  public int getValue(int i) {
    return values[i];
  }

  public int getSelected() {
    return cursor;
  }

  public void setCursor(int c) {
    cursor = c;
    changed = true;
  }

  // Up/down move the cursor, left/right change a choice and count as a select press, so the
  // caller applies the new value; each key moves once per press.
  public void update() {
    int n = items.length;
    if (DebugControls.upHeld || DebugControls.downHeld) {
      int step = DebugControls.upHeld ? n - 1 : 1;
      DebugControls.upHeld = false;
      DebugControls.downHeld = false;
      int c = cursor;
      do {
        c = (c + step) % n;
      } while (disabled[c] && c != cursor);
      setCursor(c);
    }
    if ((DebugControls.leftHeld || DebugControls.rightHeld) && choices[cursor] != null) {
      int m = choices[cursor].length;
      setItemState(cursor, (values[cursor] + (DebugControls.leftHeld ? m - 1 : 1)) % m);
      DebugControls.leftHeld = false;
      DebugControls.rightHeld = false;
      DebugControls.anyKeyPressed = true;
    }
  }

  // True when the menu changed since it was last painted.
  public boolean needsRedraw() {
    return changed;
  }

  public void paint(Graphics g) {
    int itemTop = top + titleHeight;
    // A tap on an item picks it (and steps a choice) and counts as a select press. It is taken
    // here, like the soft-key taps of Game.drawHud, because the callers read the press at the
    // start of their next update (GameClient clears key flags at the end of its update).
    if (DebugControls.touchMode == 2 && DebugControls.touchY >= itemTop) {
      int i = (DebugControls.touchY - itemTop) / Label.lineHeight;
      if (i < items.length && !disabled[i]) {
        DebugControls.touchMode = 0;
        setCursor(i);
        if (choices[i] != null) {
          values[i] = (values[i] + 1) % choices[i].length;
        }
        DebugControls.anyKeyPressed = true;
      }
    }
    changed = false;
    if (title != null) {
      title.drawScaled(g, 0, top, areaW);
    }
    for (int i = 0; i < items.length; i++) {
      Label c = choices[i] == null ? null : choices[i][values[i]];
      int w = items[i].getWidth() + (c == null ? 0 : OPEN.getWidth() + c.getWidth() + CLOSE.getWidth());
      int ix = x >= 0 ? x : (areaW - w) >> 1;
      int iy = itemTop + i * Label.lineHeight;
      if (i == cursor) {
        g.setColor(0x1E6B52);
        g.fillRect(ix - (Label.charWidth >> 1), iy, w + Label.charWidth, Label.lineHeight);
      }
      Label.color = disabled[i] ? 0x808080 : 0xFFFFFF;
      int nx = items[i].draw(g, ix, iy + 1);
      if (c != null) {
        CLOSE.draw(g, c.draw(g, OPEN.draw(g, nx, iy + 1), iy + 1), iy + 1);
      }
      Label.color = 0xFFFFFF;
    }
  }
}
