package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

// A plant: cells in four rows of 24 px above its pot, each row a stem cell and spans[row] cells
// on either side, 10 px apart. Cell kinds: 0 stem, 1 leaf, 3 dry leaf, 4 flower, 6 fruit, 7 seed
// pod. It grows one step every STEP ticks while its pot has water and its support is high enough
// for the next row; grown (progress 100, mode 7) its flowers ripen into fruits and seed pods.
public final class CellList extends Level {
  private static final int STEP = 60;

  public byte[] spans;
  public short[] xs = new short[200];
  public short[] ys = new short[200];
  public byte[] kinds = new byte[200];
  // A flower's ripeness, a seed pod's seed level.
  public byte[] levels = new byte[200];
  public boolean[] occupied = new boolean[200];
  public byte mode = 0;
  public byte shape = 0;
  public byte progress = 0;
  // What fertilizer can still add to progress.
  public byte remaining = 50;
  public long lastSeen;
  public long lastCheck;
  public long lastDraw;
  // The time up to which ticks were applied, and the ticks towards the next step.
  long growTime;
  private long sub = 0;
  private byte level = 1;
  private int size = 0;
  // Where the plant was drawn last, for drawShape.
  private int ox;
  private int oy;

  // Length of a tick in ms; also the frame time of the hint animations.
  public static long frameTime = 1000L;

  public CellList(byte s0, byte s1, byte s2, byte s3) {
    super((byte)12);
    spans = new byte[] { s0, s1, s2, s3 };
    growTime = lastSeen = lastCheck = lastDraw = Midlet.currentTime;
    layout();
    // it starts as a sprout
    occupied[0] = true;
  }

  // Places the slots from spans; a seed's spans may change before it is planted.
  void layout() {
    size = 0;
    for (int r = 0; r < 4; r++) {
      for (int k = 0; k <= spans[r]; k++) {
        for (int side = k == 0 ? 1 : -1; side <= 1; side += 2) {
          xs[size] = (short)(side * 10 * k);
          ys[size] = (short)(-36 - 24 * r);
          size++;
        }
      }
    }
  }

  private int row(int i) {
    return (-ys[i] - 36) / 24;
  }

  // The outermost cells of the upper rows flower.
  private byte slotKind(int i) {
    return xs[i] == 0 ? 0 : row(i) > 0 && MathUtil.abs(xs[i]) == 10 * spans[row(i)] ? (byte)4 : 1;
  }

  // Cells wanted at this progress.
  private int want(int p) {
    return 1 + p * (size - 1) / 100;
  }

  // Whether slot i's row fits under the pot's support.
  private boolean fits(int i, Level t) {
    return 24 * (row(i) + 1) <= Math.max(t.minHeight, 24);
  }

  private boolean fill(Level t) {
    boolean added = false;
    for (int i = 0, n = count(); i < size && n < want(progress); i++) {
      if (!occupied[i] && fits(i, t)) {
        occupied[i] = true;
        kinds[i] = slotKind(i);
        levels[i] = 0;
        n++;
        added = true;
      }
    }
    return added;
  }

  // One growth step in pot t; false when nothing could change.
  private boolean step(Level t) {
    int i;
    if (progress < 100) {
      if (t.minWidth <= 0) {
        // out of water: the newest green leaf dries
        for (i = size; --i >= 0;) {
          if (occupied[i] && kinds[i] == 1) {
            kinds[i] = 3;
            return true;
          }
        }
        return false;
      }
      int room = 0;
      for (i = 0; i < size; i++) {
        if (fits(i, t)) {
          room++;
        }
      }
      if (want(progress + 1) > room) {
        return fill(t);
      }
      if (++progress % 10 == 0) {
        t.minWidth--;
      }
      fill(t);
      return true;
    }
    mode = 7;
    for (i = 0; i < size && !(occupied[i] && kinds[i] == 4); i++) {
    }
    if (i < size) {
      levels[i] += 10;
      if (levels[i] >= 100) {
        // every other flower sets seed; a healthy plant's seed is a level better
        kinds[i] = (i & 1) == 0 ? (byte)6 : 7;
        levels[i] = kinds[i] == 6 ? 0 : (byte)Math.min(100, level + (hasKind((byte)3) ? 0 : 1));
      }
      fill(t);
      return true;
    }
    return fill(t);
  }

  // Applies the ticks passed since the last call to every plant of the greenhouse.
  public static void rebuildLayout() {
    if (Game.world == null) {
      return;
    }
    for (int i = 0; i < Game.world.screens.length; i++) {
      final Level st = Game.world.screens[i].getCurrent();
      if (st == null || st.cells == null || st.getTarget() == null) {
        continue;
      }
      final CellList p = st.cells;
      final long ticks = (Midlet.currentTime - p.growTime) / frameTime;
      if (ticks > 0) {
        p.growTime += ticks * frameTime;
        p.sub += ticks;
        while (p.sub >= STEP) {
          p.sub -= STEP;
          // time that changes nothing is not kept for later
          if (!p.step(st.getTarget())) {
            p.sub = 0;
          }
        }
      }
    }
  }

  // Moves the stored times of every plant back by d ms.
  public static void adjustTime(long d) {
    for (int i = 0; i < Game.world.screens.length; i++) {
      final CellList p = Game.world.screens[i].getCells();
      if (p != null) {
        p.growTime -= d;
        p.lastSeen -= d;
        p.lastCheck -= d;
        p.lastDraw -= d;
      }
    }
  }

  public int count() {
    int n = 0;
    for (int i = 0; i < size; i++) {
      if (occupied[i]) {
        n++;
      }
    }
    return n;
  }

  // The water the plant needs, in percent of a full pot.
  public int valueTotal() {
    return Math.min(100, 3 * (spans[0] + spans[1] + spans[2] + spans[3]));
  }

  public int rowCount() {
    int n = 0;
    for (int i = 0; i < size; i++) {
      if (occupied[i] && row(i) >= n) {
        n = row(i) + 1;
      }
    }
    return n;
  }

  // Draws the cells (when g is given) with the plant's base at (x, y) and returns the last cell
  // under (px, py), -1 for none.
  public int pickCell(Graphics g, int x, int y, int px, int py) {
    int hit = -1;
    for (int i = 0; i < size; i++) {
      if (occupied[i]) {
        sheet.frame = 8 + kinds[i];
        if (g != null) {
          sheet.x = x + xs[i];
          sheet.y = y + ys[i];
          sheet.paint(g);
        }
        if (sheet.hitTest(x + xs[i], y + ys[i], px, py)) {
          hit = i;
        }
      }
    }
    return hit;
  }

  public byte kindAt(int i) {
    return kinds[i];
  }

  public void clear(int i) {
    occupied[i] = false;
  }

  public boolean hasKind(byte b) {
    for (int i = 0; i < size; i++) {
      if (occupied[i] && kinds[i] == b) {
        return true;
      }
    }
    return false;
  }

  public boolean isFull() {
    return count() == size;
  }

  public void setLevel(byte b) {
    level = b;
  }

  public int getLevel() {
    return level;
  }

  // The share of cells that are not dry, in percent.
  public int getDefense() {
    int n = 0;
    for (int i = 0; i < size; i++) {
      if (occupied[i] && kinds[i] == 3) {
        n++;
      }
    }
    return count() == 0 ? 100 : 100 - n * 100 / count();
  }

  // Fruits and seed pods on the plant.
  public long getYield() {
    int n = 0;
    for (int i = 0; i < size; i++) {
      if (occupied[i] && kinds[i] >= 6) {
        n++;
      }
    }
    return n;
  }

  public Label describe() {
    return super.describe().append(new Label(" " + progress + "%"));
  }

  public void drawAt(Graphics g, int x, int y) {
    ox = x;
    oy = y;
    pickCell(g, x, y, -9999, -9999);
  }

  // A frame of the hint animation on the first dry leaf; a run starts at lastCheck.
  public void drawShape(Graphics g) {
    final AnimatedSprite s = Game.shapes[shape];
    for (int i = 0; i < size; i++) {
      if (occupied[i] && kinds[i] == 3) {
        s.frame = (int)((Midlet.currentTime - lastCheck) / frameTime % s.frames.length);
        s.x = ox + xs[i];
        s.y = oy + ys[i];
        s.paint(g);
        return;
      }
    }
  }

  public void resetTimer() {
    lastCheck = lastDraw = Midlet.currentTime;
  }

  public void saveState(DataOutputStream out) throws IOException {
    super.saveState(out);
    out.write(spans);
    out.writeByte(level);
    out.writeByte(mode);
    out.writeByte(shape);
    out.writeByte(progress);
    out.writeByte(remaining);
    out.writeLong(sub);
    out.writeLong(growTime);
    out.writeLong(lastSeen);
    out.writeByte(size);
    for (int i = 0; i < size; i++) {
      out.writeBoolean(occupied[i]);
      out.writeByte(kinds[i]);
      out.writeByte(levels[i]);
    }
  }

  public void loadState(DataInputStream in) throws IOException {
    super.loadState(in);
    in.readFully(spans);
    level = in.readByte();
    mode = in.readByte();
    shape = in.readByte();
    progress = in.readByte();
    remaining = in.readByte();
    sub = in.readLong();
    growTime = in.readLong();
    lastSeen = in.readLong();
    final int n = in.readByte();
    for (int i = 0; i < n; i++) {
      occupied[i] = in.readBoolean();
      kinds[i] = in.readByte();
      levels[i] = in.readByte();
    }
    // the seed's spans may have changed since its slots were saved
    layout();
  }
}
