package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.*;
import javax.microedition.lcdui.Alert;

import org.junit.Test;

import phone.Midlet;

public class ButterflyTest extends Harness {
  static Image shot;

  static Field field(Class c, String n) throws Exception {
    Field f = c.getDeclaredField(n);
    f.setAccessible(true);
    return f;
  }

  static int v(String n) throws Exception {
    return field(ButterflyGame.class, n).getInt(null);
  }

  static void set(String n, int x) throws Exception {
    field(ButterflyGame.class, n).setInt(null, x);
  }

  static ItemList list(String n) throws Exception {
    return (ItemList) field(ButterflyGame.class, n).get(null);
  }

  static void add(String n, Object o) throws Exception {
    list(n).put(list(n).allocate(), o);
  }

  // Entry i of the minigames menu (screen 20), the way a player chooses it.
  static void play(int i) {
    toMainMenu();
    Game.mainMenu.setCursor(2);
    key(KeyMap.keySoftA);
    Game.helpMenu.setCursor(i);
    key(KeyMap.keySoftA);
    g = (shot = Image.createImage(Screen.width, Screen.height)).getGraphics();
  }

  // The butterfly game from level one, past its intro box; the critters of the map are dropped.
  static void start() throws Exception {
    ButterflyGame.levelBackground = null;
    play(0);
    key(KeyMap.keySoftA);
    list("enemies").count = 0;
  }

  // A key held for n frames (fire: one frame long enough for a 50 ms step), then released.
  static void hold(int code, int n) {
    DebugControls.setKeyState(code, true);
    frame(n > 0 ? 40 : 60);
    frames(n);
    DebugControls.setKeyState(code, false);
    frame(60);
  }

  // Pixels of the text shadow (black) in the rows where the paused text is drawn.
  static int shadow() {
    int[] p = new int[Screen.width * 20];
    shot.getRGB(p, 0, Screen.width, 0, Screen.height >> 1, Screen.width, 20);
    int n = 0;
    for (int i = 0; i < p.length; i++) {
      n += p[i] << 8 == 0 ? 1 : 0;
    }
    return n;
  }

  // A critter that stays where it is put (its box is one pixel), on the player's path.
  static Critter critter(int kind, int dx) throws Exception {
    Critter c = new Critter((byte) kind, false, new int[] { (v("playerX") >> 8) + dx, v("playerY") >> 8, 1, 1 });
    c.update();
    add("enemies", c);
    return c;
  }

  // Waits up to a second for an alert to show (or not); false first puts the game back.
  static boolean alert(boolean shown) throws Exception {
    Display d = Display.getDisplay(Midlet.instance);
    if (!shown) {
      d.setCurrent(canvas);
    }
    for (int i = 0; i < 20 && d.getCurrent() instanceof Alert != shown; i++) {
      Thread.sleep(50);
    }
    return d.getCurrent() instanceof Alert;
  }

  @Test
  public void menuStartsEachEntryAndBackLeaves() throws Exception {
    ButterflyGame.levelBackground = null;
    play(0);
    assertEquals(1, Defaults.mode);
    key(KeyMap.keySoftA);
    assertEquals(13, Defaults.mode);
    play(2);
    assertEquals(15, Defaults.mode);
    assertEquals(20, Game.screenId);
    key(KeyMap.keyStarA);
    assertEquals(8, Game.screenId);
  }

  @Test
  public void viewScrollsPausesAndQuits() throws Exception {
    start();
    int cam = v("cameraX");
    frames(10);
    assertTrue(v("cameraX") > cam);
    assertEquals(v("cameraX") >> 8, World.level.scrollX);
    assertEquals(0, shadow());
    key(KeyMap.keySoftA);
    cam = v("cameraX");
    frames(10);
    assertEquals(cam, v("cameraX"));
    assertTrue(shadow() > 0);
    key(KeyMap.keySoftA);
    frames(5);
    assertTrue(v("cameraX") > cam);
    // Back opens the quit box: no goes on playing, yes leaves to the menu.
    key(KeyMap.keyStarA);
    assertEquals(1, Defaults.mode);
    key(KeyMap.keyStarA);
    assertEquals(13, Defaults.mode);
    key(KeyMap.keyStarA);
    key(KeyMap.keySoftA);
    assertEquals(20, Game.screenId);
    assertNull(ButterflyGame.levelBackground);
  }

  @Test
  public void keysAndTouchSteerWithinClamps() throws Exception {
    start();
    int x = v("playerX") - v("cameraX");
    hold(Canvas.KEY_NUM6, 40);
    assertEquals(819, v("scrollSpeed"));
    assertTrue(v("playerX") - v("cameraX") > x);
    hold(Canvas.KEY_NUM4, 40);
    assertEquals(245, v("scrollSpeed"));
    hold(Canvas.KEY_NUM2, 60);
    assertEquals(416 - Screen.height << 8, v("playerY"));
    // Touch: held right of the player speeds up, a tap on the bottom strip's left third pauses.
    assertTrue(Screen.touchEnabled);
    DebugControls.beginTouch(Screen.width - 1, (v("playerY") - v("cameraY") >> 8) + 2);
    frames(10);
    assertTrue(v("scrollSpeed") > 245);
    tap(1, Screen.height - 2);
    frames(2);
    assertTrue(((Clock) field(ButterflyGame.class, "gameClock").get(null)).paused);
  }

  @Test
  public void pickupsShotsAndCollisionsScore() throws Exception {
    start();
    // The first berry (kind 1 at tile 9, 9) lies on the player's row: 2 shots and 300 points.
    for (int i = 0; i < 200 && v("coinCount") == 0; i++) {
      frame(40);
    }
    assertEquals(2, v("coinCount"));
    assertEquals(300, v("score"));
    Critter moth = critter(6, 40);
    hold(Canvas.KEY_NUM5, 0);
    assertEquals(1, v("coinCount"));
    frames(10);
    assertFalse(list("enemies").contains(moth));
    assertEquals(0, list("projectiles").count);
    assertEquals(500, v("score"));
    // A shot shows a hidden coin (kind 3) and scores.
    int[] coin = { (v("playerX") >> 8) / 32 + 2, (v("playerY") >> 8) / 32, 3 };
    add("coins", coin);
    hold(Canvas.KEY_NUM5, 0);
    frames(30);
    assertEquals(0, coin[2]);
    assertEquals(800, v("score"));
    assertEquals(0, v("coinCount"));
    // A shot that hits a critter on a hidden coin's tile is spent on the critter alone.
    // The critter's box begins where the tile does, so the shot meets it first.
    int k = ((v("playerX") >> 8) + 56) / 32, r = (v("playerY") >> 8) / 32;
    int[][] hidden = { { k, r, 3 }, { k, r + 1, 3 } };
    add("coins", hidden[0]);
    add("coins", hidden[1]);
    set("coinCount", 1);
    moth = critter(6, k * 32 + 8 - (v("playerX") >> 8));
    hold(Canvas.KEY_NUM5, 0);
    frames(20);
    assertFalse(list("enemies").contains(moth));
    assertEquals(1000, v("score"));
    assertEquals(3, hidden[0][2] & hidden[1][2]);
    // Touching: a ladybug (5) is knocked away for 100 once, a kind 2 in solidSprites costs a
    // shot once, and neither kills.
    set("coinCount", 2);
    Critter bug = critter(5, 0);
    add("solidSprites", critter(2, 0));
    frames(4);
    assertTrue(bug.isLeaving());
    assertEquals(1100, v("score"));
    assertEquals(1, v("coinCount"));
    assertEquals(1, v("state"));
  }

  @Test
  public void terrainAndCrittersKill() throws Exception {
    start();
    critter(6, 0);
    frames(2);
    assertEquals(2, v("state"));
    start();
    hold(Canvas.KEY_NUM8, 40);
    assertEquals(2, v("state"));
    int y = v("playerY");
    frames(40);
    assertTrue(v("playerY") > y);
    assertEquals(3, v("state"));
    key(Canvas.KEY_NUM5);
    assertEquals(20, Game.screenId);
    assertNull(ButterflyGame.levelBackground);
  }

  @Test
  public void levelsEndWithBoxAndFifthWins() throws Exception {
    ButterflyGame.skipHints = false;
    start();
    set("playerX", 6719 << 8);
    frames(2);
    assertEquals(1, v("levelIndex"));
    assertEquals(1, Defaults.mode);
    // The box's left key buys the remaining levels: no box from then on.
    Game.addMoney(99 - Game.getMoney() + 5);
    key(KeyMap.keySoftA);
    assertTrue(ButterflyGame.skipHints);
    assertEquals(5, Game.getMoney());
    assertEquals(13, Defaults.mode);
    for (int run = 0; run < 2; run++) {
      alert(false);
      set("levelIndex", 3);
      set("playerX", 6719 << 8);
      frames(2);
      assertEquals(4, v("levelIndex"));
      assertEquals(13, Defaults.mode);
      set("playerX", 6719 << 8);
      frames(2);
      assertEquals(3, v("state"));
      assertTrue(GameClient.testBit(0));
      // The medal's alert is shown the first time only.
      assertEquals(run == 0, alert(true));
      key(Canvas.KEY_NUM5);
      assertEquals(20, Game.screenId);
      start();
    }
  }
}
