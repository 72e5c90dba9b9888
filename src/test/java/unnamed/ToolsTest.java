/*
 * Plays a level and fires the four tools from the bag, then checks target and cell counters, coins
 * and pixels after frames. The tests share static game state, so each tool is put away with the
 * star key before the next is taken; a tool keeps working while Defaults.mode is 5.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GardenTest.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import phone.Midlet;

// The four tools, and the rules they and the units rest on: payments, caps and bounds.
public class ToolsTest extends Garden {
  // Takes tool kind 8 + i from the bag and fires it.
  static Level use(int i) {
    take(0, i);
    key(Canvas.KEY_NUM5);
    return GameScreen.activeUnit;
  }

  @Test
  public void toolsWaterSupportFeedAndCutWithStreamGaugeAndMessagesAndBackPutsThemAway() {
    GameScreen s = play();
    Level pot = s.getTarget();
    CellList p = s.getCells();
    assertEquals(8, use(0).kind);
    frames(30);
    assertEquals(20, pot.minWidth); // full: the can's gauge is lit to the top
    // The gauge top sits 156 pixels above the bottom of a 176-pixel panel centred vertically; on a
    // 320-high screen that is y 248 - 156 = 92.
    assertEquals(0x787E8A, px(Screen.width - 4, (Screen.height + 176 >> 1) - 156));
    assertEquals(0xA6E4D9, px(Level.cursorX, Level.cursorY + 40)); // its stream
    key(KeyMap.keyStarA);
    Display d = Display.getDisplay(Midlet.instance);
    // Firing over a full pot raises an Alert; the canvas is set back so later keys reach the game.
    assertTrue(((Alert) d.getCurrent()).getString().endsWith(p.describe().toString())); // too much water
    d.setCurrent(canvas);
    assertNull(GameScreen.activeUnit);
    Level t = use(1);
    // Frames run until the tool leaves mode 5, capped so a stuck tool fails instead of looping.
    for (int i = 0; i < 400 && Defaults.mode == 5; i++) {
      frame(40);
    }
    assertEquals(1, Defaults.mode); // as high as it goes
    assertEquals(s.getCurrent().getMaxHeight(), pot.minHeight);
    assertTrue(t.getCost() < 100); // coins paid the charge
    key(Canvas.KEY_NUM5);
    key(KeyMap.keyStarA);
    t = use(2);
    for (int i = 0; i < 1000 && Defaults.mode == 5; i++) {
      frame(40);
    }
    assertEquals(1, Defaults.mode); // no more fertilizer
    assertEquals(0, p.remaining);
    assertTrue(t.getCost() < 100);
    key(Canvas.KEY_NUM5);
    key(KeyMap.keyStarA);
    take(0, 3);
    Level.cursorX = (short) (Screen.width >> 1);
    // One pixel above the base line, offset by the first cell's y, on the middle column, puts the
    // blades on cell 0.
    Level.cursorY = (short) (s.getCurrent().baseY - 1 + p.ys[0]);
    assertTrue(p.occupied[0]);
    key(Canvas.KEY_NUM5);
    assertFalse(p.occupied[0]); // cut
    key(KeyMap.keyStarA);
    assertEquals(GameScreen.stateIdle, GameScreen.state);
  }

  @Test
  public void coinsPayTheChargeAtThreeOrThirtyAndAmountsStopAtTheCaps() {
    GameScreen s = play();
    Level pot = s.getTarget();
    CellList p = s.getCells();
    Level t = use(1);
    t.spend(2 - t.getCost());
    // One frame must take 6 coins (10 to 4) and 6 from values[0][4] (7 to 1) while the height, one
    // below the maximum, stops at its cap.
    HudStats.coins = 10;
    HudStats.values[0][4] = 7;
    pot.minHeight = (short) (s.getCurrent().getMaxHeight() - 1);
    frame(0);
    assertEquals(0, t.getCost()); // 3 paid at most what was left
    assertEquals(4, HudStats.coins); // the 6 coins of it taken
    assertEquals(s.getCurrent().getMaxHeight(), pot.minHeight); // capped
    assertEquals(1, HudStats.values[0][4]);
    key(Canvas.KEY_NUM5);
    key(KeyMap.keyStarA);
    t = use(2);
    long c = t.getCost();
    int progress = p.progress;
    p.remaining = 2;
    // With 2 remaining, one frame spends 60 of 65 coins, thirty for each unit of progress.
    HudStats.coins = 65;
    HudStats.values[0][4] = 95;
    frame(0);
    assertEquals(c - 2, t.getCost());
    assertEquals(5, HudStats.coins);
    assertEquals(progress + 2, p.progress); // no further than remaining
    key(Canvas.KEY_NUM5);
    key(KeyMap.keyStarA);
    use(0);
    pot.minWidth = 18;
    HudStats.values[0][4] = 50;
    frame(0);
    assertEquals(s.getCurrent().getMaxUnits(), pot.minWidth);
    assertEquals(0, HudStats.values[0][4]);
    key(KeyMap.keyStarA);
  }

  @Test
  public void unitsAndTheScissorsStayInsideTheirBounds() {
    GameScreen s = play();
    take(3, 0);
    Level u = (Level) s.units.items()[0];
    // Held keys drive the unit to its top-left limits, x 1 and y 33, then to a one-pixel margin at
    // the bottom right.
    hold(Canvas.KEY_NUM4, 200);
    hold(Canvas.KEY_NUM2, 200);
    assertEquals(1, u.posX);
    assertEquals(33, u.posY);
    hold(Canvas.KEY_NUM6, 200);
    hold(Canvas.KEY_NUM8, 200);
    assertEquals(Screen.width - u.sizeW - 1, u.posX);
    assertEquals(Screen.height - u.sizeH - 1, u.posY);
    key(KeyMap.keyStarA);
    take(0, 3);
    // The scissors stop 26 pixels from either side, and between three text lines from the top and
    // one pixel above the base line.
    hold(Canvas.KEY_NUM4, 100);
    hold(Canvas.KEY_NUM2, 100);
    assertEquals(26, Level.cursorX);
    assertEquals(3 * Label.lineHeight + 1, Level.cursorY);
    hold(Canvas.KEY_NUM6, 200); // a pixel a frame, as up and down
    hold(Canvas.KEY_NUM8, 200);
    assertEquals(Screen.width - 26, Level.cursorX);
    assertEquals(s.getCurrent().baseY - 1, Level.cursorY);
    key(KeyMap.keyStarA);
  }
}
