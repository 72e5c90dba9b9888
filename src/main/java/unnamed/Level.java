package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// A game object by kind: 1 a screen (GameScreen), 2 a stand, 3 a pot (a stand's target), 4, 6
// and 7 units, 8 to 11 tools, 12 a plant (CellList), 5 and 20 the small and big greenhouse
// (BuildingSet). A stand holds its plant in cells; a pot keeps its water in minWidth and the
// height of its support in minHeight.
public class Level {
  public byte kind;
  public byte theme = 0;
  public byte spawnKey = 0;
  public CellList cells = null;
  private Level target = null;
  public short posX = 0;
  public short posY = 0;
  public short sizeW = 0;
  public short sizeH = 0;
  public boolean dirty = true;
  // A stand's base, where its pot stands and its plant grows from, and its pot's rim (half
  // the rim's width and its height above the base), where a tool's stream is caught.
  public short baseX = 0;
  public short baseY = 0;
  public short labelX = 0;
  public short labelY = 0;
  public short minWidth = 0;
  public short minHeight = 0;
  // A tool's charge, a unit's yield.
  private long charge = 0;

  // Frame k of the sheet draws kind k, frame 8 + k a plant cell of kind k, 16 and 17 the markers.
  static AnimatedSprite sheet = new AnimatedSprite("garden.bin");
  public static ItemList sprites = new ItemList((byte)1, (byte)5, 4)
      .put(8, new AnimatedSprite("tool8.bin")).put(9, new AnimatedSprite("tool9.bin"))
      .put(10, new AnimatedSprite("tool10.bin")).put(11, new AnimatedSprite("tool11.bin"));
  public static AnimatedSprite itemIcons = new AnimatedSprite("items.bin");
  public static AnimatedSprite bonusIcons = new AnimatedSprite("bonus.bin");
  // The active tool's position and the colour and length of its stream.
  public static short cursorX = 0;
  public static short cursorY = 0;
  public static int barLength = 100;
  public static int barColor = 0;

  public Level(byte kind) {
    this.kind = kind;
    if (kind == 2) {
      // Room for 20 units of water and four rows of plant.
      sizeW = 80;
      sizeH = 96;
      labelX = 16;
      labelY = -24;
      refresh();
    } else if (kind >= 8 && kind <= 11) {
      sizeW = (short)((AnimatedSprite)sprites.get(kind)).frameWidth(0);
      sizeH = (short)((AnimatedSprite)sprites.get(kind)).frameHeight(0);
      charge = 100;
    } else if (kind == 3 || kind == 4 || kind == 6 || kind == 7) {
      sizeW = (short)sheet.frameWidth(kind);
      sizeH = (short)sheet.frameHeight(kind);
      charge = kind == 3 ? 0 : 10;
    }
  }

  public Label describe() {
    return new Label("").append(Game.labelAt(140 + kind));
  }

  public void draw(Graphics g) {
    drawAt(g, posX, posY);
    dirty = false;
  }

  public void drawAt(Graphics g, int x, int y) {
    AnimatedSprite s = (AnimatedSprite)sprites.get(kind);
    if (s == null) {
      s = sheet;
      s.frame = kind;
    }
    s.x = x;
    s.y = y;
    s.paint(g);
  }

  // A stand with its pot.
  public void render(Graphics g) {
    drawAt(g, baseX, baseY);
    if (target != null) {
      target.drawAt(g, baseX, baseY);
    }
  }

  public boolean hitTest(int x, int y) {
    return x >= posX && x < posX + sizeW && y >= posY && y < posY + sizeH;
  }

  public int getWidth() {
    return sizeW;
  }

  public int getHeight() {
    return sizeH;
  }

  public CellList getCells() {
    return cells;
  }

  public void setCells(CellList c) {
    cells = c;
  }

  public Level getTarget() {
    return target;
  }

  public void setTarget(Level t) {
    target = t;
  }

  // The most water a stand's pot holds, and the highest support it takes.
  public int getMaxUnits() {
    return sizeW >> 2;
  }

  public int getMaxHeight() {
    return sizeH;
  }

  public short widthPercent() {
    return target == null ? 0 : (short)(target.minWidth * 100 / getMaxUnits());
  }

  public short heightPercent() {
    return target == null ? 0 : (short)(target.minHeight * 100 / getMaxHeight());
  }

  public long getCost() {
    return charge;
  }

  // Adds to the charge: a tool in use is passed what it used, negated.
  public void spend(long d) {
    charge += d;
  }

  public Label getBadge() {
    return new Label(String.valueOf(charge));
  }

  public long getYield() {
    return charge;
  }

  // Lays a stand out for this screen: the plant grows from the middle, above the bottom bar.
  public void refresh() {
    if (kind == 2) {
      baseX = (short)(Screen.width >> 1);
      baseY = (short)(Screen.height - 32);
      posX = (short)(baseX - (sizeW >> 1));
      posY = baseY;
    }
    dirty = true;
  }

  // Writes the kind first, for load.
  public void saveState(DataOutputStream out) throws IOException {
    out.writeByte(kind);
    out.writeByte(theme);
    out.writeByte(spawnKey);
    out.writeShort(posX);
    out.writeShort(posY);
    out.writeShort(sizeW);
    out.writeShort(sizeH);
    out.writeShort(baseX);
    out.writeShort(baseY);
    out.writeShort(labelX);
    out.writeShort(labelY);
    out.writeShort(minWidth);
    out.writeShort(minHeight);
    out.writeLong(charge);
    out.writeBoolean(cells != null);
    if (cells != null) {
      cells.saveState(out);
    }
    out.writeBoolean(target != null);
    if (target != null) {
      target.saveState(out);
    }
  }

  // Reads what saveState wrote after the kind.
  public void loadState(DataInputStream in) throws IOException {
    theme = in.readByte();
    spawnKey = in.readByte();
    posX = in.readShort();
    posY = in.readShort();
    sizeW = in.readShort();
    sizeH = in.readShort();
    baseX = in.readShort();
    baseY = in.readShort();
    labelX = in.readShort();
    labelY = in.readShort();
    minWidth = in.readShort();
    minHeight = in.readShort();
    charge = in.readLong();
    cells = in.readBoolean() ? (CellList)load(in) : null;
    target = in.readBoolean() ? load(in) : null;
  }

  // Reads an object that saveState wrote, made as the class its kind needs.
  public static Level load(DataInputStream in) throws IOException {
    final byte k = in.readByte();
    final Level l = k == 1 ? new GameScreen() : k == 5 || k == 20 ? new BuildingSet(k)
        : k == 12 ? new CellList((byte)0, (byte)0, (byte)0, (byte)0) : new Level(k);
    l.loadState(in);
    return l;
  }
}
