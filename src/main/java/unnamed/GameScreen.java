/*
 * Runs one screen of the game world: an optional current Level with its cell list and target, plus
 * a keyed list of placed units. Each tick, update() reads the DebugControls flags and acts by the
 * shared static state (idle, move or attack). In idle it handles screen switching, the sliding
 * toolbar and cell or critter taps; in move it shifts the selected unit; in attack it steers the
 * active tool through handleAction. paint() draws the scene and records in hoverButton the toolbar
 * button under the cursor, and the next update's select press acts on it. initLayout must run
 * before update or paint, since it creates the cursor and markers both use. saveState and
 * loadState must keep the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import phone.Midlet;

/**
 * Static fields are shared by every GameScreen, so the active tool, the cursor, the state and the
 * toolbar slide carry over when the shown screen changes. The instance fields belong to one
 * screen.
 */
public final class GameScreen extends Level {

  /**
   * The level this screen shows, or null for an empty screen. setCells and setTarget use it
   * without a null check, so callers need a non-null current before calling them.
   */
  private Level current = null;
  /**
   * Slots come from allocate(), so a key is a slot id and not a position in the list.
   * selectedIndex holds such a key.
   */
  public ItemList units;
  /**
   * Cached result of buildInfoText. It is rebuilt only after markInfoDirty; the flag starts true
   * so the first call builds it.
   */
  private Label infoText = null;
  private boolean infoDirty = true;

  /**
   * A key into units, not an index. addUnit and selectNext set it, and stateMove moves the unit it
   * names.
   */
  public byte selectedIndex = 0;
  /**
   * Position restored to the moved unit when a move is cancelled outside the build, place and
   * default mission modes.
   */
  public short homeX = 0;
  public short homeY = 0;

  /**
   * The tool shown at Level.cursorX/cursorY in stateAttack. Its kind chooses the branches in
   * handleAction and paint: 8 and 9 grow the target, 10 advances cell progress, and 11 clears
   * cells.
   */
  public static Level activeUnit = null;
  /**
   * True when the next press should start animation 0 of the tool sprite. handleAction clears it
   * once the animation starts, and action 4 sets it back, so action 4 only works after some other
   * press.
   */
  private static boolean firstPress = true;
  /**
   * charging is set when select starts a wait. power is the gauge percent for kinds 8 and 9,
   * limited to 100 in handleAction and drawn by paintHudBar.
   */
  private boolean charging = false;
  private short power = 0;

  /**
   * Static initializers run in text order, so stateIdle, stateMove and stateAttack get 0, 1 and 2.
   * Reordering these lines changes the values.
   */
  private static byte stateSeq = 0;
  public static final byte stateIdle = stateSeq++;
  public static final byte stateMove = stateSeq++;
  public static final byte stateAttack = stateSeq++;
  public static byte state = stateIdle;

  /**
   * Code passed to handleAction: -1 for none, 0 up, 1 left, 2 right, 3 down and 4 the action
   * press. A 4 is kept across ticks while a charge runs.
   */
  private static byte pendingAction = -1;
  /**
   * True while a charged action runs. The coin payment and completion checks in handleAction only
   * act while it is set, and a completion message clears it.
   */
  private static boolean waiting = false;

  /**
   * highlightOn decides whether paint draws the HudStats gauge at the cursor. effectStyle is
   * passed to that draw call; action 4 sets both by tool kind.
   */
  private static boolean highlightOn = false;
  private byte effectStyle = 0;

  public static AnimatedSprite background = null;
  private static AnimatedSprite skyBackground = null;
  private static AnimatedSprite[] bgLayers = null;

  /**
   * Timestamps for the hill and cloud scrolls. paintBackground moves them forward in fixed steps,
   * so the scroll speed does not depend on the frame rate.
   */
  private long bgTime = Midlet.currentTime;
  private long cloudTime = Midlet.currentTime;

  private static boolean dirtyFlag = false;
  /**
   * Both are created in initLayout. cursor is read by update, paint and findHoveredItem.
   */
  private static Cursor cursor;
  private static ItemList markers;

  /**
   * The toolbar open time and close time. Each toggle sets one to now and the other to -1. The
   * start values (-1 and 0) make the toolbar count as closed long ago, so it starts hidden, and
   * toggles within 500 ms of either time are ignored so a slide always finishes.
   */
  public static long leftTapTime = -1;
  public static long rightTapTime = 0;
  /**
   * Written by paint and read by the next select press: -1 for nothing, 0 to 4 for a button's
   * position in the toolbar, and 100 for the fader tile.
   */
  private static byte hoverButton = 0;
  /**
   * Pixel offsets of the scrolling hills and clouds. Each counts from 0 up to its tile width and
   * then wraps.
   */
  private static int bgOffset = 0;
  private static int cloudOffset = 0;

  /**
   * The list is made with the same arguments as the markers list in initLayout.
   */
  public GameScreen() {
    super((byte)1);
    if (units == null) {
      units = new ItemList((byte)1, (byte)5, 10);
    }
  }

  public final void setCurrent(Level t) {
    current = t;
  }

  public final Level getCurrent() {
    return current;
  }

  /**
   * Sets the cursor to range over the whole screen, from 0,0 to width-1,height-1. Two markers are
   * placed 16 px in from each edge at y 64. update treats kind 106 as previous screen and kind 107
   * as next screen.
   */
  public static void initLayout() {
    final int[] b = new int[4];
    b[0] = 0; b[1] = 0; b[2] = Screen.width-1; b[3] = Screen.height-1;
    cursor = new Cursor(b);
    markers = new ItemList((byte)1, (byte)5, 10);
    Marker t = new Marker((byte)106, 16, 64);
    markers.put(markers.allocate(), t);
    t = new Marker((byte)107, Screen.width - 16, 64);
    markers.put(markers.allocate(), t);
  }

  /**
   * Tests markers first and then units, and a later hit replaces an earlier one. So any unit under
   * the cursor wins over a marker, and the last matching unit in list order wins. Returns null if
   * nothing is hit.
   */
  private Object findHoveredItem() {
    Object item = null;
    boolean found = false;
    for (int i = 0; i < markers.count; i++) {
      Marker m = (Marker)markers.items()[i];
      found = m.hitTest(cursor.posX, cursor.posY);
      if (found) {
        item = m;
      }
    }
    for (int i = 0; i < units.count; i++) {
      final Level u = (Level)units.items()[i];
      found = u.hitTest(cursor.posX, cursor.posY);
      if (found) {
        item = u;
      }
    }
    return item;
  }

  /**
   * Refreshes current and prepares HudStats with one row of five values: the base point, raised 2
   * px, the label offset, and at index 4 a counter that starts at 0. handleAction turns that
   * counter into growth. It does nothing when current is null.
   */
  public final void setupView() {
    if (current != null) {
      current.refresh();
      HudStats.setBars(0xFF, true, true, true);
      HudStats.duration = 2000;
      HudStats.values = new short[1][5];
      HudStats.values[0][0] = current.baseX;
      HudStats.values[0][1] = (short)(current.baseY - 2);
      HudStats.values[0][2] = current.labelX;
      HudStats.values[0][3] = current.labelY;
      HudStats.values[0][4] = 0;
    }
  }

  /**
   * Only ever raises the target's minimums. Width is (maxUnits*8)/10 * valueTotal / 100, with the
   * division by 10 done first. For maxUnits 50 and valueTotal 75 that is 40*75/100 = 30. Height is
   * 24 per row, so 3 rows give 72. When t is not null, current and its target must both be set.
   */
  public final void setCells(CellList t) {
    current.setCells(t);
    if (t != null) {
      short w = (short)((current.getMaxUnits()<<3) / 10 * t.valueTotal() / 100);
      final short h = (short)(24 * t.rowCount());
      if (getTarget().minWidth < w) {
        getTarget().minWidth = w;
      }
      if (getTarget().minHeight < h) {
        getTarget().minHeight = h;
      }
    }
  }

  public final CellList getCells() {
    if (current == null) {
      return null;
    }
    return current.getCells();
  }

  /**
   * Uses the same formulas as setCells but assigns them outright, so it can also lower a target's
   * minimums. A null u or missing cells leaves the sizes alone, and current must not be null.
   */
  public final void setTarget(Level u) {
    if (current.getCells() != null && u != null) {
      u.minWidth = (short)((current.getMaxUnits()<<3) / 10 * current.getCells().valueTotal() / 100);
      u.minHeight = (short)(24 * current.getCells().rowCount());
    }
    current.setTarget(u);
  }

  public final Level getTarget() {
    if (current == null) {
      return null;
    }
    return current.getTarget();
  }

  public final int getUnitCount() {
    if (units == null) {
      return 0;
    }
    return units.count;
  }

  public final ItemList getUnits() {
    return units;
  }

  /**
   * Needs units to be non-null; only a screen with no current and zero units counts as empty.
   */
  public final boolean isEmpty() {
    if (current != null || units.count != 0) {
      return false;
    }
    return true;
  }

  /**
   * Builds "NN / MM" with both numbers padded to two digits. The index is 0-based and shown plus
   * one, so index 4 of 12 screens gives "05 / 12". A total of 0 is shown as 1. Once cached, later
   * calls with other flags return the old text until markInfoDirty is called.
   */
  private Label buildInfoText(final boolean includeBags, final boolean includeWorlds) {
    if (infoDirty) {
      final short selIndex = Game.world.indexOf(this);
      final int total = Game.world.countScreens(includeBags, includeWorlds);
      final int displayTotal = total == 0 ? 1 : total;
      infoText = new Label(new StringBuffer()
        .append(selIndex < 9 ? "0" : "").append(selIndex + 1)
        .append(" / ")
        .append(displayTotal < 10 ? "0" : "").append(displayTotal).toString());
      infoDirty = false;
    }
    return infoText;
  }

  public final void markInfoDirty() {
    infoDirty = true;
  }

  /**
   * Returns without a message when this screen is not in the world. It adds the cell list, the
   * current level and the target, each after a " ^- " separator. With no current it adds label 134
   * instead.
   */
  public final void showInfo(final boolean includeBags, final boolean includeWorlds) {
    final short idx = Game.world.indexOf(this);
    if (idx == -1) {
      return;
    }
    final Label lbl = new Label("");
    lbl.append(buildInfoText(includeBags, includeWorlds));
    if (current != null && current.getCells() != null) {
      lbl.append(new Label(" ^- "));
      lbl.append(current.getCells().describe());
    }
    if (current != null) {
      lbl.append(new Label(" ^- "));
      lbl.append(current.describe());
    }
    if (current != null && current.getTarget() != null) {
      lbl.append(new Label(" ^- "));
      lbl.append(current.getTarget().describe());
    }
    if (current == null) {
      lbl.append(new Label(" ^"));
      lbl.append(Game.labelAt(134));
    }
    showLabel(lbl);
  }

  /**
   * Builds two sections. The first lists the items present: current, target, cells, then every
   * unit, with headings 323 or 324. The second heading (325 or 326) lists one line for each of
   * current, target or cells that is missing, and always ends with label 330.
   */
  public final void showDetails(final boolean includeBags, final boolean includeWorlds) {
    final Level cur   = current;
    final Level tgt   = getTarget();
    final Level tile  = getCells();
    final Label l = new Label("");
    l.append(Game.labelAt(321));
    l.append(new Label(" ^^"));
    l.append(Game.labelAt(322));
    l.append(new Label(": "));
    l.append(buildInfoText(includeBags, includeWorlds));
    final boolean hasCur   = cur   != null;
    final boolean hasTgt   = tgt   != null;
    final boolean hasTile  = tile  != null;
    final boolean hasItems = hasCur || hasTgt || hasTile || units.count != 0;
    if (!hasItems) {
      l.append(new Label(" ^^"));
      l.append(Game.labelAt(323));
    } else {
      l.append(new Label(" ^^"));
      l.append(Game.labelAt(324));
      l.append(new Label(":"));
      if (hasCur) {
        l.append(new Label(" ^- "));
        l.append(cur.describe());
      }
      if (hasTgt) {
        l.append(new Label(" ^- "));
        l.append(tgt.describe());
      }
      if (hasTile) {
        l.append(new Label(" ^- "));
        l.append(tile.describe());
      }
      // Walks the units through keys() and get() rather than items(), so each child is looked up
      // by its slot key.
      for (int i = 0; i < units.count; i++) {
        final Level child = (Level)units.get(units.keys()[i]);
        l.append(new Label(" ^- "));
        l.append(child.describe());
      }
    }
    l.append(new Label(" ^^"));
    if (hasItems) {
      l.append(Game.labelAt(326));
    } else {
      l.append(Game.labelAt(325));
    }
    l.append(new Label(":"));
    if (!hasCur)  { l.append(new Label(" ^- ")); l.append(Game.labelAt(327)); }
    if (!hasTgt)  { l.append(new Label(" ^- ")); l.append(Game.labelAt(328)); }
    if (!hasTile) { l.append(new Label(" ^- ")); l.append(Game.labelAt(329)); }
    l.append(new Label(" ^- "));
    l.append(Game.labelAt(330));
    showPopup(l);
  }

  /**
   * The new unit's slot becomes the selection, so stateMove moves the unit added last.
   */
  public final void addUnit(Level u) {
    selectedIndex = (byte)units.allocate();
    units.put(selectedIndex, u);
  }

  /**
   * Moves one pixel per call, using the same direction codes as handleAction. It stops at posY 33
   * at the top and posX 1 at the left, and keeps posX+sizeW below the screen width and posY+sizeH
   * below the screen height. The unit is marked dirty even when the move is blocked.
   */
  private void moveUnit(final byte selected, final byte dir) {
    if (units != null) {
      final Level toMove = (Level)units.get(selected);
      toMove.dirty = true;
      if (dir == 0) {
        if (toMove.posY - 1 > 32) {
          toMove.posY--;
        }
      } else if (dir == 2) {
        if (toMove.posX + 1 + toMove.sizeW < Screen.width) {
          toMove.posX++;
        }
      } else if (dir == 1) {
        if (toMove.posX - 1 > 0) {
          toMove.posX--;
        }
      } else if (dir == 3) {
        if (toMove.posY + 1 + toMove.sizeH < Screen.height) {
          toMove.posY++;
        }
      }
    }
  }

  /**
   * Finds the position of selectedIndex among the keys and picks the next key, wrapping to the
   * first. For keys {2,5,7} with 7 selected, the position is 2, so it wraps to key 2. If the key
   * is not found, the position stays 0 and the second key is chosen.
   */
  public final void selectNext(boolean useRight) {
    if (units != null) {
      final byte[] ids = units.keys();
      int idx = 0;
      for (int i = 0; i < units.count; i++) {
        if (units.keys()[i] == selectedIndex) {
          idx = i;
        }
      }
      if (idx + 1 < units.count) {
        selectedIndex = ids[idx + 1];
      } else {
        selectedIndex = ids[0];
      }
    }
  }

  public final void removeUnit(Level u) {
    units.remove(u);
  }

  /**
   * Called up to several times a tick from update. The first part starts the tool animation and
   * steps Level.cursorX/cursorY by one pixel. The second part, for kinds 8 to 10 with the
   * highlight on, turns the HudStats counter into growth. That part reads HudStats.values, which
   * setupView creates.
   */
  private void handleAction(final byte dir) {
    if (activeUnit == null) {
      return;
    }
    final AnimatedSprite sprite = (AnimatedSprite)Level.sprites.get(activeUnit.kind);
    // With no direction, it only starts the animation. For kind 11 during a charge, it moves
    // straight to animation 1 and turns the highlight off.
    if (dir == -1) {
      if (firstPress) {
        if (!waiting) {
          sprite.play(0, false);
          firstPress = false;
          if (charging && activeUnit.kind == 11) {
            sprite.play(1, false);
            highlightOn = false;
          }
        }  
      }
    } else if (dir == 0) {
      if (firstPress) {
        if (!waiting) {
          sprite.play(0, false);
          firstPress = false;
        }
      }
      // The cursor stays below three text lines at the top, and between 25 px from each side.
      // Moving down stops at current.baseY, so current must be set. Kind 11 ignores its own size
      // on the right and bottom limits, so only its corner is kept in bounds.
      if (Level.cursorY - 1 > 3 * Label.lineHeight) {
        Level.cursorY--;
      }
    } else if (dir == 2) {
      if (firstPress) {
        if (!waiting) {
          sprite.play(0, false);
          firstPress = false;
        }
      }
      if (activeUnit.kind == 11) {
        if (Level.cursorX + 1 < Screen.width - 25) {
          Level.cursorX++;
        }
      } else {
        if (Level.cursorX + 1 + activeUnit.getWidth() < Screen.width - 25) {
          Level.cursorX++;
        }
      }
    } else if (dir == 1) {
      if (firstPress) {
        if (!waiting) {
          sprite.play(0, false);
          firstPress = false;
        }
      }
      if (Level.cursorX - 1 > 25) {
        Level.cursorX--;
      }
    } else if (dir == 3) {
      if (firstPress) {
        if (!waiting) {
          sprite.play(0, false);
          firstPress = false;
        }
      }
      if (activeUnit.kind == 11) {
        if (Level.cursorY + 1 < current.baseY) {
          Level.cursorY++;
        }
      } else {
        if (Level.cursorY + 1 + activeUnit.getHeight() < current.baseY) {
          Level.cursorY++;
        }
      }
    } else if (dir == 4) {
      // Only works after a press has started the animation (firstPress false). It then sets the
      // highlight, a full bar length of 100, a gauge colour by kind, and seeds power from the
      // level's percent. Kind 11 turns the highlight off instead.
      if (!firstPress) {
        if (activeUnit.kind == 11) {
          sprite.play(1, false);
          highlightOn = false;
        } else if (activeUnit.kind == 10) {
          sprite.play(1, false);
          highlightOn = true;
          Level.barLength = 100;
          Level.barColor = 13697023;
          effectStyle = -1;
        } else if (activeUnit.kind == 9) {
          sprite.play(1, false);
          power = current == null ? (short)0 : current.heightPercent();
          highlightOn = true;
          Level.barLength = 100;
          Level.barColor = 16363520;
          effectStyle = 0;
        } else if (activeUnit.kind == 8) {
          sprite.play(1, false);
          power = current == null ? (short)0 : current.widthPercent();
          highlightOn = true;
          Level.barLength = 100;
          Level.barColor = 10937561;
          effectStyle = 0;
        }
        firstPress = true;
      }
    }
    // kind is assigned inside the condition and is only read when the whole condition holds. The
    // condition needs cells, the highlight on, and a tool of kind 8, 9 or 10.
    byte kind;
    if (current != null && current.cells != null && highlightOn
            && ((kind = activeUnit.kind) == 8 || kind == 9 || kind == 10)) {
      power = 0;
      // Each count in HudStats.values[0][4] raises the target's minWidth by one, up to
      // getMaxUnits. The counter drains to 0 even when the cap stops growth.
      if (kind == 8) {
        while (HudStats.values[0][4] > 0) {
          if (current.getTarget().minWidth + 1 <= current.getMaxUnits()) {
            current.getTarget().minWidth++;
          }
          HudStats.values[0][4]--;
        }
        power = current.widthPercent();
      } else if (kind == 9) {
        if (waiting) {
          if (activeUnit.getCost() > 0) {
            // The check needs more than 3 coins, so a balance of exactly 3 is not spent.
            if (HudStats.coins > 3) {
              long totalCost = 0;
              // Coins pay off cost at a rate of 3 coins per unit. The payment is capped at the
              // remaining cost, and only the coins it used are taken. For example, 10 coins give
              // 3 units paid and 1 coin left.
              totalCost += HudStats.coins / 3;
              if (activeUnit.getCost() - totalCost < 0) {
                totalCost = activeUnit.getCost();
              }
              activeUnit.spend(-totalCost);
              HudStats.coins -= totalCost * 3;
            }
          }
        }
        // Every 3 counts raise minHeight by one, up to getMaxHeight. A remainder below 3 stays for
        // later, so a counter of 7 gives 2 steps and leaves 1.
        while (HudStats.values[0][4] >= 3) {
          if (current.getTarget().minHeight + 1 <= current.getMaxHeight()) {
            current.getTarget().minHeight++;
          }
          HudStats.values[0][4] -= 3;
        }
        power = current.heightPercent();
        // The charge ends when the height percent reaches 100: waiting is cleared, the animation
        // resets, message 405 is shown and mode 1 is set.
        if (waiting) {
          if (power >= 100) {
            waiting = false;
            pendingAction = -1;
            sprite.play(0, false);
            final Label lbl = new Label("");
            lbl.append(Game.labelAt(405));
            MessageBox.show(lbl, MessageBox.DEFAULT, (byte)-1, 13, -1, (byte)5, true, true);
            Defaults.setMode((byte)1);
          }
        }
      } else if (kind == 10) {
        if (waiting) {
          if (activeUnit.getCost() > 0) {
            // This is the same payment as for kind 9 but at 30 coins per unit, and it needs more
            // than 30 coins.
            if (HudStats.coins > 30) {
              long totalCost = 0;
              totalCost += HudStats.coins / 30;
              if (activeUnit.getCost() - totalCost < 0) {
                totalCost = activeUnit.getCost();
              }
              activeUnit.spend(-totalCost);
              HudStats.coins -= totalCost * 30;
            }
          }
        }
        // Every 30 counts give one point of progress and use one of the remaining points until
        // progress reaches 100. For example, a counter of 75 with progress 98 and 5 remaining
        // gives progress 99, then 100, and stops with 15 left and 3 remaining. Once progress is
        // 100, counts are still used up but nothing changes.
        while (HudStats.values[0][4] >= 30 && current.getCells().remaining > 0) {
          HudStats.values[0][4] -= 30;
          if (current.getCells().progress < 100) {
            current.getCells().progress++;
            current.getCells().remaining--;
          }
          if (current.getCells().remaining == 0) {
            break;
          }
        }
        // Reaching full progress shows message 404. Otherwise, running out of remaining points
        // shows 403. The second check only runs while still waiting, so one pass shows at most one
        // of them.
        if (waiting) {
          if (current.getCells().progress == 100) {
            waiting = false;
            pendingAction = -1;
            final Label lbl = new Label("");
            lbl.append(Game.labelAt(404));
            MessageBox.show(lbl, MessageBox.DEFAULT, (byte)-1, 13, -1, (byte)5, true, true);
            Defaults.setMode((byte)1);
          }
        }
        if (waiting) {
          if (current.getCells().remaining == 0) {
            waiting = false;
            pendingAction = -1;
            final Label lbl = new Label("");
            lbl.append(Game.labelAt(403));
            MessageBox.show(lbl, MessageBox.DEFAULT, (byte)-1, 13, -1, (byte)5, true, true);
            Defaults.setMode((byte)1);
          }
        }
      }
      // Kind 10 does not use the gauge; its power stays at the 0 set above.
      if (kind != 10 && power > 100) {
        power = 100;
      }
    }
    Game.needsRedraw = true;
  }

  /**
   * Time-based counters are kept by Midlet.currentTime, not by frames. A day rolls over after
   * 86400000 ms and a turn after 60000 ms. While dayCount is under 3, each turn has a 1 in 200
   * chance of Mission.randomize. The >>>1 keeps the random value non-negative before the modulo.
   */
  public final void update() {
    Game.needsRedraw = true;
    if (Game.dayStart == -1 || Midlet.currentTime - Game.dayStart > 86400000L) {
      Game.dayStart = Midlet.currentTime;
      Game.dayCount = 0;
      // A new day of the garden.
      Defaults.day++;
    }
    if (Game.minuteStart == -1 || Midlet.currentTime - Game.minuteStart > 60000L) {
      Game.minuteStart = Midlet.currentTime;
      // A turn: the minute's draw of a delivery.
      Defaults.turn++;
      if (Game.dayCount < 3) {
        final int r = (Game.random.nextInt()>>>1) % 200;
        if (r == 0) {
          Mission.randomize();
        }
      }
    }
    if (state == stateIdle) {
      cursor.update();
      cursor.setPos(0, 0);
      // The soft key toggles the toolbar. On opening it places the cursor over the first button,
      // using the same layout as paint with the toolbar fully slid in (y offset 0).
      if (DebugControls.softKeyHeld) {
        DebugControls.resetAll();
        if ((leftTapTime != -1 && Midlet.currentTime - leftTapTime < 500L)
                || (rightTapTime != -1 && Midlet.currentTime - rightTapTime < 500L)) {
          return;
        }
        boolean openedLeft = false;
        if (leftTapTime != -1) {
          leftTapTime = -1;
          rightTapTime = Midlet.currentTime;
        } else if (rightTapTime != -1) {
          leftTapTime  = Midlet.currentTime;
          rightTapTime = -1;
          openedLeft   = true;
        }
        if (openedLeft) {
          // park the cursor over the first toolbar button
          final int faderW = Game.tiles.frameWidth(5);
          final byte[] btnFrames = {4, 2, 3, 1, 0};
          final int softH = Game.tiles.frameHeight(6);
          final int btnW = Game.tiles.frameWidth(btnFrames[0]);
          final int btnH = Game.tiles.frameHeight(btnFrames[0]);
          final int bx = faderW + 8;
          // Shift binds looser than minus, so this is (softH - btnH) >> 2. For softH 40 and btnH
          // 24 that gives 4.
          final int btnBase = softH - btnH >> 2;
          // This matches paint's first step. With width 240, a 32 px fader and 30 px buttons, bx
          // is 40 and the half-gap is (240-40-150)/5 >> 1 = 5, so firstX is 45 and the cursor x is
          // 60.
          final int firstX = bx + ((Screen.width - bx - btnFrames.length * btnW) / btnFrames.length >> 1);
          cursor.posX = firstX + (btnW >> 1);
          cursor.posY = btnBase + (btnH >> 1);
        }
      }
      // Key 7 shows the previous screen, wrapping from 0 to the last one: with 4 screens, 0 goes
      // to 3. Mode 5 and the timer reset only happen when the index changes, and with a single
      // screen it never does. getCells() here reads this instance, the screen shown when the key
      // came in.
      if (DebugControls.keyChanged && DebugControls.lastKeyCode == Canvas.KEY_NUM7) {
        DebugControls.resetAll();
        final int total = Game.world.countScreens(true, true);
        final int displayTotal = total == 0 ? 1 : total;
        Game.reverse = true;
        final byte oldIdx = Game.world.currentIndex;
        Game.world.currentIndex = Game.world.currentIndex - 1 >= 0 ? (byte)(Game.world.currentIndex - 1) : (byte)(displayTotal - 1);
        Game.needsRedraw = true;
        if (Game.world.currentIndex != oldIdx) {
          Defaults.setMode((byte)5);
          if (getCells() != null) {
            getCells().lastSeen = Midlet.currentTime;
            getCells().resetTimer();
          }
        }
      }
      // Key 9 works the same way forward, wrapping from the last screen to 0.
      if (DebugControls.keyChanged && DebugControls.lastKeyCode == Canvas.KEY_NUM9) {
        DebugControls.resetAll();
        final int total = Game.world.countScreens(true, true);
        final int displayTotal = total == 0 ? 1 : total;
        Game.reverse = false;
        final byte oldIdx = Game.world.currentIndex;
        Game.world.currentIndex = Game.world.currentIndex + 1 < displayTotal ? (byte)(Game.world.currentIndex + 1) : (byte)0;
        Game.needsRedraw = true;
        if (Game.world.currentIndex != oldIdx) {
          Defaults.setMode((byte)5);
          if (getCells() != null) {
            getCells().lastSeen = Midlet.currentTime;
            getCells().resetTimer();
          }
        }
      }
      
      // The button is read before resetAll and comes from the last paint. 100 toggles the toolbar,
      // 0 to 3 open panels, and 4 goes to the menu screen in mode 6. The hovered-item check below
      // still runs after a button press.
      if (DebugControls.selectHeld) {
        byte targetIndex = hoverButton;
        DebugControls.resetAll();
        if ((leftTapTime != -1 && Midlet.currentTime - leftTapTime < 500L)
                || (rightTapTime != -1 && Midlet.currentTime - rightTapTime < 500L)) {
          return;
        }
        if (targetIndex == 100) {
          if (leftTapTime != -1) {
            leftTapTime = -1;
            rightTapTime = Midlet.currentTime;
          } else if (rightTapTime != -1) {
            leftTapTime = Midlet.currentTime;
            rightTapTime = -1;
          }
        } else if (targetIndex == 0) {
          Game.world.openFirstPanel((byte)5, true);
        } else if (targetIndex == 1) {
          Game.world.openSecondPanel((byte)5, true);
        } else if (targetIndex == 2) {
          Game.world.openThirdPanel((byte)5, true);
        } else if (targetIndex == 3) {
          Game.world.openFourthPanel((byte)5, true);
        } else if (targetIndex == 4) {
          Navigator.go(Navigator.MENU_SCREEN, (byte)-1);
          Defaults.setMode((byte)6);
        }
        // Marker 106 goes back a screen and marker 107 goes forward. A unit of kind 7 starts the
        // attach mission for that unit and opens the cargo screen.
        Object foundItem = findHoveredItem();
        if (foundItem != null) {
          boolean screenChanged = false;
          byte prevIdx = -1;
          if (foundItem instanceof Marker) {
            Marker m = (Marker)foundItem;
            final int total = Game.world.countScreens(true, true);
            final int displayTotal = total == 0 ? 1 : total;
            if (m.kind == 106) {
              Game.reverse = true;
              prevIdx = Game.world.currentIndex;
              Game.world.currentIndex = Game.world.currentIndex - 1 >= 0 ? (byte)(Game.world.currentIndex - 1) : (byte)(displayTotal - 1);
              screenChanged = true;
              Game.needsRedraw = true;   
            } else if (m.kind == 107) {
              Game.reverse = false;
              prevIdx = Game.world.currentIndex;
              Game.world.currentIndex = Game.world.currentIndex + 1 < displayTotal ? (byte)(Game.world.currentIndex + 1) : (byte)0;
              screenChanged = true;
              Game.needsRedraw = true;   
            }
          } else if (foundItem instanceof Level) {
            Level u = (Level)foundItem;
            if (u.kind == 7) {
              Mission.mode = Mission.MODE_ATTACH;
              Mission.selected = u;
              Navigator.go(Navigator.CARGO_SCREEN, (byte)-1);
              Defaults.setMode((byte)6);
            }
          }
          if (screenChanged && Game.world.currentIndex != prevIdx) {
            Defaults.setMode((byte)5);
            if (getCells() != null) {
              getCells().lastSeen = Midlet.currentTime;
              getCells().resetTimer();
            }
          }
        } else {
          // With nothing hovered, the tap picks a cell using the same origin paint draws the cells
          // at (half the width, baseY-1). A non-null tile means current is set, so current.baseY
          // can be read.
          CellList tile = getCells();
          if (tile != null) {
            int cellIdx = tile.pickCell(null, Screen.width>>1, current.baseY - 1, cursor.posX, cursor.posY);
            if (cellIdx != -1) {
              byte kind = tile.kindAt(cellIdx);
              // A kind 6 cell is cleared only if Game.canPlace allows it for that cell's position
              // and kind.
              if (kind == 6) {
                if (Game.canPlace(tile.xs[cellIdx], tile.ys[cellIdx], tile.kinds[cellIdx])) {
                  tile.clear(cellIdx);
                }
              } else if (kind == 7 && tile.mode == 7) {
                byte lvl = tile.levels[cellIdx];
                if (lvl > 0) {
                  final CellList restored = new CellList(tile.spans[0],
                          tile.spans[1], tile.spans[2], tile.spans[3]);
                  if ((tile.spans[0] == 2 || tile.spans[1] == 2
                        || tile.spans[2] == 2 || tile.spans[3] == 2)
                        && (tile.spans[0] == 3 || tile.spans[1] == 3
                        || tile.spans[2] == 3 || tile.spans[3] == 3)) {
                    restored.spans[0] = 8;
                    restored.spans[1] = 8;
                    restored.spans[2] = 8;
                    restored.spans[3] = 8;
                  }
                  restored.setLevel(lvl);
                  Inventory.add(Inventory.bag, restored);
                }
                tile.clear(cellIdx);
              }
            }
          }
          // Critters of kind 10 in state 1 under the cursor can be collected: each adds one tick,
          // moves to state 4 and plays animation 1. The first such tap also shows the tutorial
          // alert, and bit 7 records that it was shown.
          for (int i = 0; i < Game.critters.count; i++) {
            final Critter c = (Critter)Game.critters.items()[i];
            if (c.kind == 10 && c.state == 1) {
              if (c.hitTest(cursor.posX, cursor.posY)) {
                Game.addTicks(1L);
                c.state = 4;
                c.sprite.play(1, false);
                Game.lastAction = 0L;
                if (!GameClient.testBit(7)) {
                  GameClient.setBit(7, true);
                  final Alert a = new Alert(Alert.TUTORIAL);
                  Alert.show(a);
                }
              }
            }
          }
        }
      }
      // The modifier key switches to mode 19 and skips the rest of the tick.
      if (DebugControls.modifierHeld) {
        DebugControls.resetAll();
        Defaults.setMode((byte)19);
        return;
      }
    } else if (state == stateMove) {
      final Level mUnit = (Level)units.get(selectedIndex);
      mUnit.dirty = true;
      if (DebugControls.rightHeld) { moveUnit(selectedIndex, (byte)2); }
      else if (DebugControls.leftHeld) { moveUnit(selectedIndex, (byte)1); }
      if (DebugControls.upHeld) { moveUnit(selectedIndex, (byte)0); }
      else if (DebugControls.downHeld) { moveUnit(selectedIndex, (byte)3); }
      if (Screen.touchEnabled) {
        if (DebugControls.touchMode == 1 || DebugControls.touchMode == 3) {
          if (DebugControls.pressX < mUnit.posX + (mUnit.sizeW>>1)) { moveUnit(selectedIndex, (byte)1); }
          if (DebugControls.pressX > mUnit.posX + (mUnit.sizeW>>1)) { moveUnit(selectedIndex, (byte)2); }
          if (DebugControls.pressY < mUnit.posY + (mUnit.sizeH>>1)) { moveUnit(selectedIndex, (byte)0); }
          if (DebugControls.pressY > mUnit.posY + (mUnit.sizeH>>1)) { moveUnit(selectedIndex, (byte)3); }
        }
      }
      // Select keeps the new position. The modifier returns the unit to the bag and resets the
      // mission in the build, place or default modes; in any other mode it puts the unit back at
      // homeX/homeY.
      if (DebugControls.selectHeld) {
        DebugControls.resetAll();
        state = stateIdle;
      } else if (DebugControls.modifierHeld) {
        DebugControls.resetAll();
        if (Mission.mode == Mission.MODE_BUILD || Mission.mode == Mission.MODE_PLACE
                || Mission.mode == Mission.MODE_DEFAULT) {
          Inventory.add(Inventory.bag, mUnit);
          removeUnit(mUnit);
          state = stateIdle;
          Mission.reset();
        } else {
          mUnit.posX = homeX;
          mUnit.posY = homeY;
          state = stateIdle;
        }
      }
      Game.needsRedraw = true;
    } else if (state == stateAttack) {
      // power is seeded lazily from the level's percent when it is 0. For kinds 10 and 11 it stays
      // at 0.
      if (power == 0) {
        if (activeUnit.kind == 9) {
          power = current != null && current.cells != null ? current.heightPercent() : (short)0;
        } else if (activeUnit.kind == 8) {
          power = current != null && current.cells != null ? current.widthPercent() : (short)0;
        }
      }
      if (DebugControls.modifierHeld) {
        DebugControls.resetAll();
        // Before cancelling a kind 8 tool, it lists the cells of each screen whose current
        // widthPercent is above 120% of the cells' valueTotal. For valueTotal 50 the threshold is
        // 60. Any screen with cells also has a current, since getCells returns null without one.
        if (activeUnit.kind == 8) {
          Label lbl = null;
          for (int i = 0; i < Game.world.screens.length; i++) {
            final CellList t = Game.world.screens[i].getCells();
            if (t != null) {
              final GameScreen gs = Game.world.screens[i];
              if (gs.current.widthPercent() > t.valueTotal() * 12 / 10) {
                lbl = Game.append(lbl, t.describe());
              }
            }
          }
          if (lbl != null) {
            final Alert a = new Alert(Alert.RANKINGS);
            a.setMessage(lbl);
            Alert.show(a);
          }
        }
        // This resets the tool on every screen, but activeUnit is cleared in the first pass. The
        // loop body therefore runs once at most, so the shown screen's power is cleared too.
        for (int i = 0; i < Game.world.screens.length; i++) {
          if (activeUnit != null) {
            final GameScreen gs = Game.world.screens[i];
            waiting = false;
            pendingAction = -1;
            gs.power = power = 0;
            // This runs while activeUnit is still set, so the idle branch of handleAction runs for
            // that screen before the tool is cleared below.
            gs.handleAction(pendingAction);
            state = stateIdle;
            if (HudStats.values != null) {
              HudStats.values[0][4] = 0;
              HudStats.setBars(0xFF, true, true, true);
            }
            activeUnit = null;
            Defaults.setMode((byte)5);
          }
        }
      } else {
        if (DebugControls.selectHeld) {
          DebugControls.resetAll();
          // A kind 11 tool clears the cell under Level.cursor at once. It then shares the toggle
          // below.
          if (activeUnit.kind == 11) {
            final short cx = Level.cursorX;
            final short cy = Level.cursorY;
            final CellList tile = getCells();
            if (tile != null) {
              final int cellIdx = tile.pickCell(null, Screen.width>>1, current.baseY - 1, cx, cy);
              if (cellIdx != -1) tile.clear(cellIdx);
            }
          }
          // Select toggles the charge: it cancels a running one, or starts one with pendingAction
          // 4 only when the level has cells.
          if (waiting) {
            pendingAction = -1;
            waiting = false;
          } else {
            if (current != null && current.cells != null) {
              charging = true;
              pendingAction = 4;
              waiting = true;
            }
          }
        } else {
          if (pendingAction != 4) {
            pendingAction = -1;
          }
          // While not charging, any tool but kind 11 uses left and right to change screens. The
          // new screen is looked up with getActiveScreen, so its own cells and view are reset.
          if (!waiting && activeUnit.kind != 11) {
            boolean screenChanged = false;
            byte prevIdx = -1;
            final int total = Game.world.countScreens(true, true);
            final int displayTotal = total == 0 ? 1 : total;
            if (DebugControls.leftHeld) {
              DebugControls.resetAll();
              Game.reverse = true;
              prevIdx = Game.world.currentIndex;
              Game.world.currentIndex = Game.world.currentIndex - 1 >= 0 ? (byte)(Game.world.currentIndex - 1) : (byte)(displayTotal - 1);
              screenChanged = true;
              Game.needsRedraw = true;
            } else if (DebugControls.rightHeld) {
              DebugControls.resetAll();
              Game.reverse = false;
              prevIdx = Game.world.currentIndex;
              Game.world.currentIndex = Game.world.currentIndex + 1 < displayTotal ? (byte)(Game.world.currentIndex + 1) : (byte)0;
              screenChanged = true;
              Game.needsRedraw = true;
            }
            if (screenChanged && Game.world.currentIndex != prevIdx) {
              Defaults.setMode((byte)5);
              final GameScreen gs = Game.world.getActiveScreen();
              if (gs.getCells() != null) {
                gs.getCells().lastSeen = Midlet.currentTime;
                gs.getCells().resetTimer();
                gs.setupView();
              }
            }
          } else {
            if (DebugControls.rightHeld) {
              pendingAction = 2;
            } else if (DebugControls.leftHeld) {
              pendingAction = 1;
            }
            // handleAction runs here with the horizontal code and again below with the vertical
            // one or the kept 4. So one tick can move the cursor on both axes, and the growth part
            // of handleAction runs on each call.
            handleAction(pendingAction);
            if (DebugControls.upHeld) {
              pendingAction = 0;
            } else if (DebugControls.downHeld) {
              pendingAction = 3;
            } else if (pendingAction != 4) {
              pendingAction = -1;
            }
          }
        }
        handleAction(pendingAction);
        // Touch steering only counts presses above the bottom 25 px, and only while charging or
        // with kind 11. The cursor steps toward the press on each axis in turn.
        if (Screen.touchEnabled && (DebugControls.touchMode == 1 || DebugControls.touchMode == 3)
                && DebugControls.pressX != -1 && DebugControls.pressY != -1
                && DebugControls.pressY < Screen.height - 25 && (waiting || activeUnit.kind == 11)) {
          if (DebugControls.pressX < Level.cursorX + (activeUnit.getWidth()>>1)) { handleAction((byte)1); }
          if (DebugControls.pressX > Level.cursorX + (activeUnit.getWidth()>>1)) { handleAction((byte)2); }
          if (DebugControls.pressY < Level.cursorY + (activeUnit.getHeight()>>1)) { handleAction((byte)0); }
          if (DebugControls.pressY > Level.cursorY + (activeUnit.getHeight()>>1)) { handleAction((byte)3); }
        }
      }      
      Game.needsRedraw = true;
    }
  }

  /**
   * Changes screen with wrap-around, like the handlers in update, but it neither sets a mode nor
   * resets the cell timers.
   */
  public static void handleNavigation() {
    final int total = Game.world.countScreens(true, true);
    final int displayTotal = total == 0 ? 1 : total;
    if (DebugControls.rightHeld) {
      DebugControls.resetAll();
      Game.reverse = false;
      Game.world.currentIndex = Game.world.currentIndex + 1 < displayTotal ? (byte)(Game.world.currentIndex + 1) : (byte)0;
      Game.needsRedraw = true;
    } else if (DebugControls.leftHeld) {
      DebugControls.resetAll();
      Game.reverse = true;
      Game.world.currentIndex = Game.world.currentIndex - 1 >= 0 ? (byte)(Game.world.currentIndex - 1) : (byte)(displayTotal - 1);
      Game.needsRedraw = true;
    }
  }

  /**
   * The order sets the layering: background, then the level, its cells, units, effects, critters,
   * tool, header, top bar, toolbar and cursor. Effects and critters are updated inside paint, so
   * they only advance when showEffects is true.
   */
  public final void paint(Graphics g, final boolean showEffects) {
    paintBackground(g);
    if (current != null) {
      current.render(g);
    }
    if (current != null && current.getCells() != null) {
      current.getCells().drawAt(g, Screen.width>>1, current.baseY - 1);
    }
    if (units != null) {
      for (int i = 0; i < units.count; i++) {
        final byte idx = units.keys()[i];
        final Level u = (Level)units.get(idx);
        u.draw(g);
      }
    }
    if (showEffects) {
      for (int i = 0; i < Game.effects.count; i++) {
        // Effects are drawn shifted by this screen's index times the screen width.
        final short screenIdx = Game.world.indexOf(this);
        final Critter f = (Critter)Game.effects.items()[i];
        f.update();
        f.render(g, Screen.width * screenIdx, 0);
      }
      for (int i = 0; i < Game.critters.count; i++) {
        final Critter cr = (Critter)Game.critters.items()[i];
        cr.update();
        cr.render(g, 0, 0);
      }
    }
    if (showEffects) {
      if (activeUnit != null) {
        if (current != null && highlightOn) {
          // The gauge at the cursor is drawn for kinds 8 and 9 whenever they have a cost. Kind 10
          // also needs cells, and kind 11 never gets one.
          if (activeUnit.kind != 8
                  && activeUnit.kind != 9) {
            if (current.getCells() != null && activeUnit.kind == 10) {
              if (activeUnit.getCost() > 0) {
                HudStats.draw(g, null, Level.cursorX, Level.cursorY, current.baseY + current.labelY, Level.barColor, Level.barLength, waiting, true, 4, effectStyle);
              }
            }
          } else {
            if (activeUnit.getCost() > 0) {
              HudStats.draw(g, null, Level.cursorX, Level.cursorY, current.baseY + current.labelY, Level.barColor, Level.barLength, waiting, true, 4, effectStyle);
            }
          }
        }
        activeUnit.drawAt(g, Level.cursorX, Level.cursorY);
        if (activeUnit.kind == 9
                || activeUnit.kind == 10) {
          activeUnit.getBadge().draw(g, Level.cursorX + 16, Level.cursorY - 16);
        }
        if (activeUnit.kind == 8
                || activeUnit.kind == 9) {
          paintHudBar(g, activeUnit.kind, power);
        }
      }
      // With no tool and a cell list holding kind 3 that is not full, a hint shape plays once the
      // cells have been unseen for 30 s. Let L be frameTime times the shape's frame count. When L
      // has passed since lastCheck, lastDraw restarts. The shape then stays hidden for 10 s and is
      // drawn until L has passed again, so it shows for about L in every 10 s plus L.
      if (activeUnit == null) {
        if (current != null && current.getCells() != null) {
          if (!current.getCells().isFull()) {
            final CellList ct = getCells();
            if (ct != null && ct.hasKind((byte)3)) {
              if (Midlet.currentTime - ct.lastSeen > 30000) {
                if (Midlet.currentTime - ct.lastCheck > (CellList.frameTime*Game.shapes[ct.shape].frames.length)) {
                  ct.lastDraw = Midlet.currentTime;
                  ct.resetTimer();
                }
                if (Midlet.currentTime - ct.lastDraw > 10000) {
                  ct.drawShape(g);
                } else {
                  ct.lastCheck = Midlet.currentTime;
                }
              } else {
                ct.lastCheck = Midlet.currentTime;
              }
            }
          }
        }
      }
    }
    if (showEffects) {
      paintHeader(g, Label.lineHeight, false);
    }
    if (showEffects) {
      if (state == stateIdle) {
        Game.drawTopBar(g, (byte)3, (byte)-1, (byte)1);
      } else {
        Game.drawTopBar(g, (byte)4, (byte)-1, (byte)5);
      }
    }
    // hoverButton is reset every frame and set again only by the hit tests below.
    if (showEffects) {
      hoverButton = -1;
      final int softW = Game.tiles.frameWidth(6);
      final int softH = Game.tiles.frameHeight(6);
      int bx = 0;
      int by = 0;
      // slide the toolbar in or out
      if (leftTapTime != -1) {
        long elapsed = Midlet.currentTime - leftTapTime;
        if (elapsed < 500L) {
          by = (int)(-softH + softH * elapsed / 500L);
        } else {
          by = 0;
        }
      } else if (rightTapTime != -1) {
        long elapsed = Midlet.currentTime - rightTapTime;
        if (elapsed < 500L) {
          by = (int)(-softH * elapsed / 500L);
        } else {
          by = -softH;
        }
      }
      // One extra tile is added when the width is not a whole number of tiles. Width 240 with 50
      // px tiles gives 4 tiles covering 200 px, so 5 are drawn.
      final int blockCount = Screen.width / softW;
      final int drawCount = softW * blockCount < Screen.width ? blockCount + 1 : blockCount;
      Game.tiles.frame = 6;
      Game.tiles.y = by;
      for (int i = 0; i < drawCount; i++) {
        bx = i * softW;
        Game.tiles.x = bx;
        Game.tiles.paint(g);
      }
      final int fader = Game.tiles.frameWidth(5);
      Game.tiles.frame = 5;
      Game.tiles.x = 8;
      Game.tiles.y = by;
      Game.tiles.paint(g);
      if (Game.tiles.hitTest(8, by, cursor.posX, cursor.posY)) {
        hoverButton = 100;
      }
      // hoverButton stores the position in this array, not the frame. A half-gap sits on each side
      // of every button. With width 240, a 32 px fader and 30 px buttons, the buttons start at x
      // 45, 85, 125, 165 and 205.
      final byte[] btnFrames = {4, 2, 3, 1, 0};
      int i;
      final int btnW = Game.tiles.frameWidth(btnFrames[0]);
      final int btnH = Game.tiles.frameHeight(btnFrames[0]);
      final int btnBase = by + (softH - btnH >> 2);
      bx = 8 + fader;
      final int paintStep = (Screen.width - bx - (btnFrames.length * btnW)) / btnFrames.length >> 1;
      for (i = 0; i < btnFrames.length; i++) {
        bx += paintStep;
        Game.tiles.frame = btnFrames[i];
        Game.tiles.x = bx;
        Game.tiles.y = btnBase;
        Game.tiles.paint(g);
        if (Game.tiles.hitTest(bx, btnBase, cursor.posX, cursor.posY)) {
          hoverButton = (byte)i;
        }
        bx += btnW + paintStep;
      }
      for (i = 0; i < markers.count; i++) {
        final Marker m = (Marker)markers.items()[i];
        m.draw(g, 0, 0);
      }
      // The cursor frame shows whether a select press would act on something. The tests mirror
      // update's select handling (hovered items, buttons, cells of kind 6 or 7, and collectable
      // critters). Here kind 7 counts whatever the cells' mode is.
      if (state == stateIdle && activeUnit == null) {
        boolean interactable = false;
        Object targetObj = findHoveredItem();
        if (targetObj != null || hoverButton != -1) {
          interactable = true;
        } else {
          final CellList tile = getCells();
          if (tile != null) {
            final int cellIdx = tile.pickCell(null, Screen.width>>1, current.baseY - 1, cursor.posX, cursor.posY);
            if (cellIdx != -1) {
              final byte kind = tile.kindAt(cellIdx);
              if (kind == 6 || kind == 7) {
                interactable = true;
              }
            }
          }
        }
        for (i = 0; i < Game.critters.count; i++) {
          final Critter c = (Critter)Game.critters.items()[i];
          if (c.kind == 10 && c.state == 1) {
            if (c.hitTest(cursor.posX, cursor.posY)) {
              interactable = true;
            }
          }
        }
        BuildingSet.cursorSprite.frame = interactable ? 1 : 0;
        BuildingSet.cursorSprite.x = cursor.posX;
        BuildingSet.cursorSprite.y = cursor.posY;
        BuildingSet.cursorSprite.paint(g);
        if (interactable) {
          Label tip = null;
          if (hoverButton != -1) {
            // hoverButton only holds 0 to 4 or 100 here. The fader value 100 is passed to getValue
            // as is.
            tip = Game.labelAt(Catalog.buttonIds.getValue(hoverButton));
          } else if (targetObj instanceof Marker) {
            tip = ((Marker)targetObj).describe();
          } else if (targetObj instanceof Level) {
            tip = ((Level)targetObj).describe();
          }
          // The tip is centred across the screen, one padding above the bottom edge.
          if (tip != null) {
            final int txtW = tip.getWidth();
            tip.draw(g, (Screen.width - txtW) >> 1, Screen.height - Label.padding);
          }
        }
      }
    }
  }

  // vertical gauge shown beside the screen while a repair tool or harvester is active
  private void paintHudBar(Graphics g, final byte kind, final short level) {
    // Picks a sprite frame set for kind 8 or 9. Any other kind leaves every frame at 0.
    int topFrame = 0;
    int capFrame = 0;
    int cellFrame = 0;
    int baseFrame = 0;
    int fullFrame = 0;
    int baseFullFrame = 0;
    if (kind == 8) {
      topFrame = 8;
      capFrame = 10;
      cellFrame = 15;
      baseFrame = 12;
      fullFrame = 17;
      baseFullFrame = 14;
    } else if (kind == 9) {
      topFrame = 8;
      capFrame = 11;
      cellFrame = 15;
      baseFrame = 12;
      fullFrame = 16;
      baseFullFrame = 13;
    }
    final int topH = Game.guiSprite.frameHeight(topFrame);
    final int capH = Game.guiSprite.frameHeight(capFrame);
    final int cellH = Game.guiSprite.frameHeight(cellFrame);
    final int x = Screen.width - cellH;
    final int bottom;
    // Plus binds tighter than shift, so the bottom is (height + 22*cellH) / 2: 11 cell heights
    // below the middle. The stack is drawn upward from there: base, 20 cells, cap, top.
    int y = bottom = Screen.height + cellH * 22 >> 1;
    if (level > 0) {
      Game.guiSprite.frame = baseFullFrame;
    } else {
      Game.guiSprite.frame = baseFrame;
    }
    Game.guiSprite.x = x;
    Game.guiSprite.y = y;
    Game.guiSprite.paint(g);
    for (byte step = 0; step < 20; step++) {
      y -= cellH;
      // Each of the 20 cells stands for 5%, and cell i is full when i*5 < level. A level of 37
      // fills 8 cells, 100 fills all 20, and 0 fills none and also shows the empty base.
      if (step * 100 / 20 < level) {
        Game.guiSprite.frame = fullFrame;
      } else {
        Game.guiSprite.frame = cellFrame;
      }
      Game.guiSprite.x = x;
      Game.guiSprite.y = y;
      Game.guiSprite.paint(g);
    }
    y -= capH;
    Game.guiSprite.frame = capFrame;
    Game.guiSprite.x = x;
    Game.guiSprite.y = y;
    Game.guiSprite.paint(g);
    y -= topH;
    Game.guiSprite.frame = topFrame;
    Game.guiSprite.x = x;
    Game.guiSprite.y = y;
    Game.guiSprite.paint(g);
    // The target mark sits valueTotal percent up the 20 cells. valueTotal 50 with 6 px cells puts
    // it 60 px, or 10 cells, above the bottom.
    if (getCells() != null && kind == 8 && BuildingSet.isTargetShown()) {
      Game.guiSprite.frame = 9;
      Game.guiSprite.x = x;
      Game.guiSprite.y = bottom - current.getCells().valueTotal() * 20 * cellH / 100;
      Game.guiSprite.paint(g);
    }
  }

  public final void paintHeader(Graphics g, int y, final boolean showEffects) {
    // The info text here is built with both flags true. paint calls this with showEffects false,
    // so the two frame 7 sprites are only drawn by other callers.
    Level ct = getCells();
    // The screen's number over its plant.
    buildInfoText(true, true).draw(g, -199, y);
    y += Label.lineHeight;
    if (ct != null) {
      ct.describe().draw(g, -199, y);
    } else {
      Game.labelAt(27).draw(g, -199, y);
    }
    y += (Label.lineHeight>>1);
    if (showEffects) {
      Game.guiSprite.frame = 7;
      Game.guiSprite.x = 16;
      Game.guiSprite.y = y;
      Game.guiSprite.paint(g);
      // The right copy uses transform 2. It is reset to 0 after, so later users of the shared
      // guiSprite draw untransformed.
      Game.guiSprite.transform = 2;
      Game.guiSprite.frame = 7;
      Game.guiSprite.x = Screen.width - 16;
      Game.guiSprite.y = y;
      Game.guiSprite.paint(g);
      Game.guiSprite.transform = 0;
    }
  }

  public final void paintBackground(Graphics g) {
    // Day uses frames 0, 1 and 2 (ground, hills, clouds) and night uses 3, 4 and 5. The sky colour
    // changes with them.
    final boolean day = Game.isDaytime();
    final int w = background.frameWidth(day ? 0 : 3);
    final int hillW = background.frameWidth(day ? 1 : 4);
    final int cloudW = background.frameWidth(2);
    background.frame = day ? 0 : 3;
    int paintY = Screen.height - 1;
    int skyColor = 12641276;
    if (!day) {
      skyColor = 4549014;
    }
    if (paintY > 0) {
      g.setColor(skyColor);
      g.fillRect(0, 0, Screen.width, paintY);
    }
    for (int ix = 0; ix < Screen.width; ix += w) {
      background.x = ix;
      background.y = paintY;
      background.paint(g);
    }
    background.frame = day ? 1 : 4;
    // Starting one tile left of the edge means the offset never leaves a gap at the left. The loop
    // stops once a tile would start past the right edge.
    for (int iy = -hillW; iy + bgOffset <= Screen.width; iy += hillW) {
      background.x = (iy + bgOffset);
      background.y = paintY;
      background.paint(g);
    }
    // Each 200 ms moves the hills one pixel, and missed steps are caught up. After 650 ms there
    // are 3 steps; bgTime moves by 600 and the other 50 ms carry over.
    while (Midlet.currentTime - bgTime > 200) {
      bgOffset = bgOffset < hillW ? bgOffset + 1 : 0;
      bgTime += 200;
    }
    if (day) {
      background.frame = 2;
      while (Midlet.currentTime - cloudTime > 100) {
        cloudOffset = cloudOffset < cloudW ? cloudOffset + 1 : 0;
        cloudTime += 100;
      }
      for (int iy = -cloudW; iy + cloudOffset <= Screen.width; iy += cloudW) {
        background.x = iy + cloudOffset;
        background.y = paintY;
        background.paint(g);
      }
    } else {
      background.frame = 5;
      background.x = 0;
      background.y = paintY;
      background.paint(g);
    }
    Game.needsRedraw = true;
    // Themes 5 and 20 draw over the base scene. The sprites they use come from loadBackgrounds,
    // which must have run for that theme.
    if (Game.world.theme == 5) {
      skyBackground.frame = 0;
      skyBackground.x = 0;
      skyBackground.y = Screen.height - 1;
      skyBackground.paint(g);
    } else if (Game.world.theme == 20) {
      skyBackground.frame = 0;
      skyBackground.x = 0;
      skyBackground.y = Screen.height - 1;
      skyBackground.paint(g);
      for (int ix = 0; ix < bgLayers.length; ix++) {
        // Layer x positions are given for a 240 px wide screen and scaled to the real width, so x
        // 120 lands at 180 on a 360 px screen.
        bgLayers[ix].x = Scenery.layers[ix][0]*Screen.width/240;
        bgLayers[ix].y = (Screen.height - 1) - (Scenery.layers[ix][1]<<5)/32;
        bgLayers[ix].paint(g);
      }
      skyBackground.frame = 1;
      skyBackground.x = 0;
      skyBackground.y = Screen.height - 1;
      skyBackground.paint(g);
    }
  }

  /**
   * Sprites are created only when missing or when their image is null, so repeat calls keep loaded
   * ones. Each layer starts its loop at a random frame from 0 to 9, so the layers run out of step.
   */
  public static void loadBackgrounds() {
    if (Game.world.theme == 5) {
      if (skyBackground == null || skyBackground.image == null) {
        skyBackground = new AnimatedSprite("bg_1.bin");
      }
    } else if (Game.world.theme == 20) {
      if (skyBackground == null || skyBackground.image == null) {
        skyBackground = new AnimatedSprite("bg_2.bin");
      }
      if (bgLayers == null) {
        bgLayers = new AnimatedSprite[Scenery.layers.length];
      }
      for (int i = 0; i < bgLayers.length; i++) {
        if (bgLayers[i] == null || bgLayers[i].image == null) {
          bgLayers[i] = new AnimatedSprite("bg_2.bin");
          bgLayers[i].play(0, true);
          int skipFrames = (Game.random.nextInt()>>>1) % 10;
          for (int k = 0; k < skipFrames; k++) {
            bgLayers[i].advance();
          }
        }
      }
    }
  }

  // A message in the garden; closed, the garden goes on.
  public static void showLabel(Label l) {
    MessageBox.show(l, MessageBox.DEFAULT, (byte)-1, 13, -1, (byte)5, true, true);
  }

  // A report (an INFO box, scrolled with up/down when long); closed, the garden goes on.
  public static void showPopup(Label l) {
    MessageBox.show(l, MessageBox.INFO, (byte)-1, 13, -1, (byte)5, true, true);
  }

  // ---- Serialization ----

  public final void saveState(DataOutputStream out) throws IOException {
    // Writes the base Level state, a flag for whether current is present, current if it is, then
    // the units. loadState reads the same order.
    super.saveState(out);
    if (current == null) {
      out.writeBoolean(false);
    } else {
      out.writeBoolean(true);
      current.saveState(out);
    }
    Inventory.save(out, units);
  }

  public final void loadState(DataInputStream in) throws IOException {
    super.loadState(in);
    final boolean hasCurrent = in.readBoolean();
    if (!hasCurrent) {
      current = null;
    } else {
      current = Level.load(in);
    }
    // The unit list is replaced by the loaded one, not merged with it.
    this.units = Inventory.load(in);
  }
}
