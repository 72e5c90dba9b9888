package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

// The greenhouse: its screens, one shown at a time, and the panels of the toolbar's first four
// buttons, each a menu of one sort of thing in the bag (tools, seeds, pots, units) that hands the
// chosen one out on the shown screen. A panel is shown in Defaults mode 7.
public final class BuildingSet extends Level {
  public GameScreen[] screens;
  public byte currentIndex = 0;

  public static AnimatedSprite cursorSprite = new AnimatedSprite("cursor.bin");
  private static Menu panel = null;
  private static Level[] panelItems = null;
  private static byte panelReturn = 5;

  // A new game's greenhouse of kind 5 (small, three screens) or 20 (big, five): a stand on
  // every screen, the first with a pot and a young plant.
  public BuildingSet(byte kind) {
    super(kind);
    theme = kind;
    spawnKey = kind;
    screens = new GameScreen[kind == 20 ? 5 : 3];
    for (int i = 0; i < screens.length; i++) {
      screens[i] = new GameScreen();
      screens[i].setCurrent(new Level((byte)2));
    }
    screens[0].setTarget(new Level((byte)3));
    screens[0].setCells(new CellList((byte)2, (byte)3, (byte)2, (byte)1));
  }

  public GameScreen getActiveScreen() {
    return screens[currentIndex];
  }

  public short indexOf(GameScreen s) {
    for (short i = 0; i < screens.length; i++) {
      if (screens[i] == s) {
        return i;
      }
    }
    return -1;
  }

  // Screens with a plant count always, those whose stand has none with idle, those without a
  // stand with bare.
  private static boolean counts(GameScreen s, boolean idle, boolean bare) {
    return s.getCurrent() == null ? bare : s.getCells() != null || idle;
  }

  public int countScreens(boolean idle, boolean bare) {
    int n = 0;
    for (int i = 0; i < screens.length; i++) {
      if (counts(screens[i], idle, bare)) {
        n++;
      }
    }
    return n;
  }

  // The water the counted screens' stands hold at most.
  public int getMaxNutrition(boolean idle, boolean bare) {
    int n = 0;
    for (int i = 0; i < screens.length; i++) {
      if (screens[i].getCurrent() != null && counts(screens[i], idle, bare)) {
        n += screens[i].getCurrent().getMaxUnits();
      }
    }
    return n;
  }

  // The mark of the plant's need on the watering gauge is a hint.
  public static boolean isTargetShown() {
    return Screen.hintsOn;
  }

  public void openFirstPanel(byte returnMode, boolean closeBar) {
    openPanel(0, returnMode, closeBar);
  }

  public void openSecondPanel(byte returnMode, boolean closeBar) {
    openPanel(1, returnMode, closeBar);
  }

  public void openThirdPanel(byte returnMode, boolean closeBar) {
    openPanel(2, returnMode, closeBar);
  }

  public void openFourthPanel(byte returnMode, boolean closeBar) {
    openPanel(3, returnMode, closeBar);
  }

  private static int sortOf(Level l) {
    return l instanceof CellList ? 1 : l.kind == 3 ? 2 : l.kind >= 8 ? 0 : 3;
  }

  // Lists the bag's things of that sort; closeBar slides the toolbar shut.
  private void openPanel(int sort, byte returnMode, boolean closeBar) {
    if (closeBar && GameScreen.leftTapTime != -1) {
      GameScreen.leftTapTime = -1;
      GameScreen.rightTapTime = Midlet.currentTime;
    }
    int n = sort == 2 ? 1 : 0;
    for (int i = 0; i < Inventory.bag.count; i++) {
      if (sortOf((Level)Inventory.bag.items()[i]) == sort) {
        n++;
      }
    }
    if (n == 0) {
      tell(165, returnMode);
      return;
    }
    panelItems = new Level[n];
    final Label[] labels = new Label[n];
    n = 0;
    for (int i = 0; i < Inventory.bag.count; i++) {
      final Level l = (Level)Inventory.bag.items()[i];
      if (sortOf(l) == sort) {
        panelItems[n] = l;
        labels[n++] = l.describe();
      }
    }
    // The pots' panel ends with the shop: a new pot at its price, no thing of the bag.
    if (sort == 2) {
      labels[n] = new Label("").append(Game.labelAt(167)).append(new Label(" " + Game.formatMoney(Catalog.prices.getValue(3))));
    }
    panel = new Menu(labels);
    panel.setTitle(Game.labelAt(161 + sort));
    panel.layout((short)-1, (short)-2);
    panelReturn = returnMode;
    Defaults.setMode((byte)7);
  }

  private static void tell(int label, byte returnMode) {
    MessageBox.show(new Label("").append(Game.labelAt(label)), MessageBox.DEFAULT, (byte)-1, 13, -1, returnMode, true, true);
    Defaults.setMode((byte)1);
  }

  // Mode 7: up/down pick, select hands the thing out, back closes the panel.
  public void updatePanel() {
    if (DebugControls.anyKeyPressed) {
      DebugControls.resetAll();
      Level l = panelItems[panel.getSelected()];
      if (l == null) {
        final int price = Catalog.prices.getValue(3);
        if (Game.getMoney() < price) {
          // The overlay returns to this panel; after a purchase the press it hands back buys again.
          Game.showBonus(price);
          return;
        }
        Game.addMoney(-price);
        Inventory.add(Inventory.bag, l = new Level((byte)3));
      }
      Defaults.setMode(panelReturn);
      handOut(l);
    } else if (DebugControls.modifierHeld) {
      DebugControls.resetAll();
      Defaults.setMode(panelReturn);
    } else {
      panel.update();
    }
    Game.needsRedraw = true;
  }

  public void paintPanel(Graphics g) {
    getActiveScreen().paint(g, false);
    panel.paint(g);
    Game.drawHud(g, 7, -1, 8);
  }

  // A tool is taken up, a unit is set down to be placed, a seed is planted and a pot put on the
  // shown screen's stand; what does not fit there stays in the bag.
  private void handOut(Level l) {
    final GameScreen s = getActiveScreen();
    final Level st = s.getCurrent();
    final int sort = sortOf(l);
    if (sort == 3) {
      Inventory.bag.remove(l);
      l.posX = s.homeX = (short)((Screen.width - l.sizeW) >> 1);
      l.posY = s.homeY = (short)((Screen.height - l.sizeH) >> 1);
      s.addUnit(l);
      Mission.mode = Mission.MODE_PLACE;
      GameScreen.state = GameScreen.stateMove;
    } else if (st == null || (sort == 1 && (st.getTarget() == null || st.cells != null))
        || (sort == 2 && st.getTarget() != null)) {
      tell(166, panelReturn);
    } else if (sort == 0) {
      GameScreen.activeUnit = l;
      GameScreen.state = GameScreen.stateAttack;
      cursorX = (short)((Screen.width - l.getWidth()) >> 1);
      cursorY = (short)(Screen.height >> 2);
      s.setupView();
    } else if (sort == 1) {
      Inventory.bag.remove(l);
      final CellList p = (CellList)l;
      p.layout();
      p.growTime = p.lastSeen = Midlet.currentTime;
      p.resetTimer();
      s.setCells(p);
    } else {
      Inventory.bag.remove(l);
      s.setTarget(l);
    }
  }

  public void saveState(DataOutputStream out) throws IOException {
    super.saveState(out);
    out.writeByte(currentIndex);
    out.writeByte(screens.length);
    for (int i = 0; i < screens.length; i++) {
      screens[i].saveState(out);
    }
  }

  public void loadState(DataInputStream in) throws IOException {
    super.loadState(in);
    currentIndex = in.readByte();
    screens = new GameScreen[in.readByte()];
    for (int i = 0; i < screens.length; i++) {
      screens[i] = (GameScreen)Level.load(in);
    }
  }
}
