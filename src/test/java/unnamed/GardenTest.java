package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The garden's jobs as the player does them: play, screens, toolbar, units, popups, back.
public class GardenTest extends Garden {
  // A new game's garden (no world: Defaults makes one), the toolbar shut and still and no tool
  // left in hand by a test that failed.
  static GameScreen play() {
    Game.world = null;
    GameScreen.activeUnit = null;
    GameScreen.state = GameScreen.stateIdle;
    GameScreen s = garden();
    Screen.touchEnabled = true;
    frames(14);
    if (GameScreen.leftTapTime != -1) {
      key(KeyMap.keySoftA);
      frames(14);
    }
    return s;
  }

  // Points at (x, y) with a touch, then presses select.
  static void pick(int x, int y) {
    tap(x, y);
    key(Canvas.KEY_NUM5);
  }

  // Toolbar button i, the bar open: the same layout as GameScreen.paint.
  static void button(int i) {
    int step = (Screen.width - 24 - 100) / 5 >> 1;
    pick(24 + step + i * (20 + 2 * step) + 10, 13);
  }

  // Opens the toolbar if shut and waits for its slide.
  static void bar() {
    frames(14);
    if (GameScreen.leftTapTime == -1) {
      key(KeyMap.keySoftA);
      frames(14);
    }
  }

  // Takes the n-th thing of the bag panel behind button i.
  static void take(int i, int n) {
    bar();
    button(i);
    for (; n > 0; n--) {
      key(Canvas.KEY_NUM8);
    }
    key(Canvas.KEY_NUM5);
  }

  static void hold(int code, int n) {
    DebugControls.setKeyState(code, true);
    frames(n);
    DebugControls.setKeyState(code, false);
    frame(40);
  }

  static String box() throws Exception {
    Field f = MessageBox.class.getDeclaredField("text");
    f.setAccessible(true);
    return f.get(null).toString();
  }

  @Test
  public void playOpensANewGamesGreenhouseWithToolsUnitAndSeedInTheBag() {
    GameScreen s = play();
    assertEquals(12, Game.screenId);
    assertEquals(5, Defaults.mode);
    assertEquals(3, Game.world.screens.length);
    assertNotNull(s.getCells());
    assertEquals(3, s.getTarget().kind);
    String kinds = "";
    for (int i = 0; i < Inventory.bag.count; i++) {
      kinds += ((Level) Inventory.bag.items()[i]).kind + " ";
    }
    assertEquals("8 9 10 11 7 12 ", kinds);
  }

  @Test
  public void keys7And9ArrowsAndLeftRightOfAToolSwitchScreensWithWrap() {
    play();
    BuildingSet w = Game.world;
    int[] a = new int[320], b = new int[320];
    shot.getRGB(a, 0, 40, Screen.width / 2 - 20, Label.lineHeight + 2, 40, 8);
    key('7');
    assertEquals(2, w.currentIndex);
    shot.getRGB(b, 0, 40, Screen.width / 2 - 20, Label.lineHeight + 2, 40, 8);
    assertFalse(Arrays.equals(a, b)); // the header's number
    key('9');
    assertEquals(0, w.currentIndex);
    pick(16, 64);
    assertEquals(2, w.currentIndex);
    pick(Screen.width - 16, 64);
    assertEquals(0, w.currentIndex);
    take(0, 0);
    key(Canvas.KEY_NUM4);
    assertEquals(2, w.currentIndex);
    key(Canvas.KEY_NUM6);
    assertEquals(0, w.currentIndex);
    key(KeyMap.keyStarA);
    assertNull(GameScreen.activeUnit);
  }

  @Test
  public void toolbarSlidesShowsTipsAndOpensPanelsMenuAndHandsOutPotsAndSeeds() {
    play();
    key(KeyMap.keySoftA);
    frame(210);
    assertEquals(-13, Game.tiles.y); // half way down after 250 ms
    key(KeyMap.keySoftA); // ignored while it slides
    frames(14);
    assertEquals(3, Game.tiles.y);
    assertEquals(1, BuildingSet.cursorSprite.frame); // over button 0: its tip shows
    key(Canvas.KEY_NUM5);
    assertEquals(7, Defaults.mode);
    assertEquals(-1, GameScreen.leftTapTime); // the panel shut the bar
    key(KeyMap.keyStarA);
    bar();
    button(4);
    assertEquals(6, Defaults.mode);
    key(KeyMap.keyStarA);
    pick(16, 6); // the fader shuts the bar and opens it
    assertEquals(-1, GameScreen.leftTapTime);
    frames(14);
    pick(16, 6);
    assertTrue(GameScreen.leftTapTime > 0);
    key('9');
    GameScreen s = Game.world.getActiveScreen();
    Inventory.add(Inventory.bag, new Level((byte) 3));
    take(2, 0);
    assertEquals(3, s.getTarget().kind);
    take(1, 0);
    assertNotNull(s.getCells());
    assertEquals(5, Inventory.bag.count);
  }

  @Test
  public void unitsMoveByKeysAndTouchBackReturnsThemToTheBagOrHome() {
    GameScreen s = play();
    take(3, 0);
    Level u = (Level) s.units.items()[0];
    int x = u.posX;
    assertFalse(Inventory.bag.contains(u));
    hold(Canvas.KEY_NUM6, 10);
    assertEquals(x + 10, u.posX);
    DebugControls.beginTouch(u.posX, 200);
    frames(5);
    DebugControls.releaseTouch(u.posX, 200);
    key(Canvas.KEY_NUM5);
    assertEquals(x + 5, u.posX);
    assertEquals(GameScreen.stateIdle, GameScreen.state);
    pick(u.posX + 2, u.posY + 2);
    assertEquals(6, Defaults.mode); // its cargo screen: Move
    key(Canvas.KEY_NUM5);
    hold(Canvas.KEY_NUM4, 8);
    key(KeyMap.keyStarA);
    assertEquals(x + 5, u.posX); // snapped home
    pick(u.posX + 2, u.posY + 2);
    key(Canvas.KEY_NUM8);
    key(Canvas.KEY_NUM5); // put in bag
    assertTrue(Inventory.bag.contains(u));
    take(3, 0);
    key(KeyMap.keyStarA);
    assertTrue(Inventory.bag.contains(u));
    assertEquals(0, s.units.count);
  }

  @Test
  public void infoAndDetailsOfTheMenuListTheScreen() throws Exception {
    GameScreen s = play();
    bar();
    button(4);
    key(Canvas.KEY_NUM5);
    assertEquals(1, Defaults.mode);
    String t = box();
    assertTrue(t, t.startsWith("01 / 03"));
    assertTrue(t.contains(s.getCells().describe().toString()) && t.contains(s.getTarget().describe().toString()));
    key(Canvas.KEY_NUM5);
    button(4);
    key(Canvas.KEY_NUM6); // the menu goes on to the next screen
    key(Canvas.KEY_NUM8);
    key(Canvas.KEY_NUM5);
    t = box();
    assertTrue(t, t.contains("02 / 03") && t.contains(Game.labelAt(142).toString()));
    assertTrue(t.contains(Game.labelAt(328).toString()) && t.contains(Game.labelAt(329).toString()));
    key(Canvas.KEY_NUM5);
    assertEquals(5, Defaults.mode);
  }

  @Test
  public void backOpensTheMainMenuWhoseBackReturnsToTheGarden() {
    GameScreen s = play();
    key(KeyMap.keyStarA);
    assertEquals(8, Game.screenId);
    key(KeyMap.keyStarA);
    frames(2);
    assertEquals(12, Game.screenId);
    assertEquals(5, Defaults.mode);
    assertSame(s, Game.world.getActiveScreen());
  }
}
