package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

// The in-game controller (screen 12). Modes: 0 start play, 1 a MessageBox, 5 the garden, 6 the
// Navigator, 7 a BuildingSet panel, 9 the bonus overlay, 13 Butterfly hunt, 14 Memory, 15 the
// third minigame (none yet), 19 back from the garden to the main menu.
public final class Defaults {
  public static byte mode = 0;
  // Kept in the save by Game.
  public static int day = 0;
  public static int turn = 0;
  // The score of a profile that has no game yet.
  public static int defaultScore = 0;

  // What the garden loads, queued while the game loads so the load bar follows it.
  private static final String[] FILES = { "gui.bin", "menu.bin", "bg_shared.bin", "toolbar.bin", "hint0.bin", "bg_1.bin",
      "bg_2.bin", "butterfly1.bin", "butterfly2.bin", "butterfly4.bin", "firefly.bin", "caterpillar.bin", "snail.bin",
      "frog.bin" };

  public static void setMode(byte m) {
    mode = m;
    Game.needsRedraw = true;
  }

  // The next resume starts play.
  public static void reset() {
    setMode((byte) 0);
  }

  // The game loads while the mode is 0 (start play), so it is the garden's files that are queued.
  public static void applyDefault(byte m) {
    for (int i = 0; i < FILES.length; i++) {
      ResourceLoader.queue(FILES[i]);
    }
  }

  // The tables and the garden's own sprites.
  public static void loadDefaults() {
    Catalog.load();
    Game.tiles = new AnimatedSprite("toolbar.bin");
    Game.shapes = new AnimatedSprite[] { new AnimatedSprite("hint0.bin") };
    // The texts are loaded now: a notice from the load at start (a clock set back) shows.
    if (Alert.pending != null) {
      Alert.show(Alert.pending);
    }
    // Game.save needs a world: without one a first start could store neither language nor settings.
    if (Game.world == null) {
      flush();
    }
  }

  // A new game gets its greenhouse and a bag with one of each tool, a unit and a seed; then the
  // game is stored.
  public static void flush() {
    if (Game.world == null) {
      Game.world = new BuildingSet((byte) 5);
      Inventory.bag.count = 0;
      for (byte k = 8; k <= 11; k++) {
        Inventory.add(Inventory.bag, new Level(k));
      }
      Inventory.add(Inventory.bag, new Level((byte) 7));
      Inventory.add(Inventory.bag, new CellList((byte) 1, (byte) 2, (byte) 2, (byte) 1));
    }
    save();
  }

  // Stores the game with the profile.
  public static void save() {
    GameClient.saveRecords(false);
  }

  public static void resume() {
    switch (mode) {
    case 0:
      if (Game.world == null) {
        flush();
      }
      GameScreen.initLayout();
      GameScreen.loadBackgrounds();
      Loader.load(Catalog.minigames, new byte[] { Game.world.spawnKey }, true);
      Game.critters.count = 0;
      Game.effects.count = 0;
      add(Game.critters, (byte) 7, null);
      add(Game.critters, (byte) 8, null);
      setMode((byte) 5);
      break;
    case 1:
      MessageBox.update();
      break;
    case 5:
      spawn();
      Game.world.getActiveScreen().update();
      // The garden reads no bare press (the star key, the press the bonus popup hands back):
      // left pending, it would stop Game.paint from drawing the garden.
      DebugControls.anyKeyPressed = false;
      break;
    case 6:
      Navigator.update();
      break;
    case 7:
      Game.world.updatePanel();
      break;
    case 9:
      Game.updateOverlay();
      // The overlay's background moves; this also repaints it after Game's screen 14 hands a
      // purchase back and drops that frame's paint.
      Game.needsRedraw = true;
      break;
    case 13:
      ButterflyGame.tick();
      break;
    case 14:
      MemoryGame.update();
      break;
    case 15:
      Game.setScreen((byte) 20, Game.helpMenu);
      break;
    case 19:
      setMode((byte) 5);
      save();
      Game.setScreen((byte) 8, Game.mainMenu);
      break;
    }
  }

  public static void paint(Graphics g) {
    switch (mode) {
    case 1:
      MessageBox.paint(g);
      break;
    case 5:
      Game.world.getActiveScreen().paint(g, true);
      break;
    case 6:
      Navigator.paint(g);
      break;
    case 7:
      Game.world.paintPanel(g);
      break;
    case 9:
      Game.drawOverlay(g);
      break;
    case 13:
      ButterflyGame.render(g);
      break;
    case 14:
      MemoryGame.paint(g);
      break;
    }
  }

  // The garden's life: butterflies by day and fireflies at night (these across the whole
  // greenhouse) that fly off when the time of day turns, and now and then the frog, a while
  // after the last one came or was caught (GameScreen clears lastAction then).
  private static void spawn() {
    boolean day = Game.isDaytime();
    int top = Label.lineHeight * 3;
    // Down to the stands' base, so that butterflies reach the flowers.
    int h = Screen.height - 32 - top;
    if (tend(Game.critters, day) == 0 && day) {
      for (byte k = 0; k < 4; k += k == 1 ? 2 : 1) {
        add(Game.critters, k, new int[] { 0, top, Screen.width, h });
      }
    }
    if (tend(Game.effects, day) == 0 && !day) {
      for (int i = 0; i < 3; i++) {
        add(Game.effects, (byte) 4, new int[] { 0, top, Screen.width * Game.world.screens.length, h });
      }
    }
    boolean frog = false;
    for (int i = 0; i < Game.critters.count; i++) {
      frog |= ((Critter) Game.critters.items()[i]).kind == 10;
    }
    if (Game.lastAction == 0) {
      Game.lastAction = Midlet.currentTime;
    } else if (!frog && Midlet.currentTime - Game.lastAction > 120000L) {
      Game.startTime = Game.lastAction = Midlet.currentTime;
      add(Game.critters, (byte) 10, new int[] { 16, Screen.height >> 1, Screen.width - 32, (Screen.height >> 1) - 40 });
    }
  }

  // Sends off the flyers of the other time of day and drops those gone and the frog once it hid;
  // returns how many flyers stay.
  private static int tend(ItemList l, boolean day) {
    int n = 0;
    for (int i = 0; i < l.count; i++) {
      Critter c = (Critter) l.items()[i];
      if (c.hasLeft() || (c.kind == 10 && c.state == 4 && c.sprite.isFinished())) {
        l.remove(c);
        i--;
      } else if (c.kind <= 4) {
        if ((c.kind == 4) != day) {
          n++;
        } else if (!c.isLeaving()) {
          c.startLeaving(Screen.height + 32);
        }
      }
    }
    return n;
  }

  // Butterflies land on the shown plant now and then.
  private static void add(ItemList l, byte kind, int[] bounds) {
    Inventory.add(l, new Critter(kind, kind < 4, bounds));
  }

  // Its own state (the day's deliveries), the bag and the minigames' kept flags.
  public static void saveState(DataOutputStream out) throws IOException {
    out.writeLong(Game.dayStart);
    out.writeInt(Game.dayCount);
    Inventory.save(out, Inventory.bag);
    ButterflyGame.save(out);
    MemoryGame.saveState(out);
  }

  public static void loadState(DataInputStream in) throws IOException {
    Game.dayStart = in.readLong();
    Game.dayCount = in.readInt();
    Inventory.bag = Inventory.load(in);
    for (int i = 0; i < Inventory.temp.count; i++) {
      Inventory.add(Inventory.bag, Inventory.temp.items()[i]);
    }
    Inventory.temp.count = 0;
    ButterflyGame.load(in);
    MemoryGame.loadState(in);
  }
}
