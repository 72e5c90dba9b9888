/*
 * Drives the memory minigame through the harness frames and reads or sets MemoryGame's private
 * static state by reflection: the board, the cursor, the picks, the counters and the game clock.
 * start() opens level one and presses the soft key twice, through the intro box and then the
 * pause. pick() and clearBoard() turn cards by placing the cursor and pressing select. The tests
 * cover the intro and pause, pair matching and tap picking, the deals of five levels, the
 * countdown, and the minigame flags kept through a save and load.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MemoryTest extends Harness {
  /**
   * The field is found through ButterflyTest.field, and get and v read it with a null target, so
   * these helpers only reach static fields.
   */
  static java.lang.reflect.Field f(String n) throws Exception {
    return ButterflyTest.field(MemoryGame.class, n);
  }

  static Object get(String n) throws Exception {
    return f(n).get(null);
  }

  static int v(String n) throws Exception {
    return f(n).getInt(null);
  }

  /**
   * Indexed [x][y] over four columns of four; a card that has been matched reads -1, as the tests
   * assert.
   */
  static int[][] board() throws Exception {
    return (int[][]) get("board");
  }

  static boolean paused() throws Exception {
    return ((Clock) get("gameClock")).paused;
  }

  // The memory game from level one, past its intro box, its timers started with the soft key.
  static void start() throws Exception {
    MemoryGame.sprite = null;
    ButterflyTest.play(1);
    key(KeyMap.keySoftA);
    key(KeyMap.keySoftA);
  }

  /**
   * Sets cursorX and cursorY directly instead of stepping there with the arrow keys, then presses
   * 5 so the game picks the card under the cursor.
   */
  static void pick(int x, int y) throws Exception {
    f("cursorX").setInt(null, x);
    f("cursorY").setInt(null, y);
    key(Canvas.KEY_NUM5);
  }

  // How many cards of each type the board holds, by type.
  static String deal() throws Exception {
    // Counts type 0, 1, 2 and so on, and stops at the first type with no cards. For "44422" that
    // means types 0 to 2 hold four cards each and types 3 and 4 two each.
    String s = "";
    for (int t = 0, n = 1; n > 0; t++) {
      n = 0;
      for (int i = 0; i < 16; i++) {
        n += board()[i >> 2][i & 3] == t ? 1 : 0;
      }
      s += n > 0 ? "" + n : "";
    }
    return s;
  }

  // Turns over every pair of the board shown.
  static void clearBoard() throws Exception {
    // Works on a copy so that each pair can be marked -1 as soon as it is picked, which keeps a
    // card from being matched twice. After each pair, 20 frames let the game resolve the match.
    int[][] b = new int[4][];
    for (int x = 0; x < 4; x++) {
      b[x] = (int[]) board()[x].clone();
    }
    for (int i = 0; i < 16; i++) {
      for (int j = i + 1; j < 16; j++) {
        if (b[i >> 2][i & 3] >= 0 && b[i >> 2][i & 3] == b[j >> 2][j & 3]) {
          b[i >> 2][i & 3] = b[j >> 2][j & 3] = -1;
          pick(i >> 2, i & 3);
          pick(j >> 2, j & 3);
          frames(20);
        }
      }
    }
  }

  @Test
  public void introPauseCursorAndQuit() throws Exception {
    MemoryGame.sprite = null;
    ButterflyTest.play(1);
    assertEquals(1, Defaults.mode);
    key(KeyMap.keySoftA);
    assertEquals(14, Defaults.mode);
    // After a box the timers wait, with the paused text, for the soft key.
    assertTrue(paused());
    assertTrue(ButterflyTest.shadow() > 0);
    key(KeyMap.keySoftA);
    assertFalse(paused());
    assertEquals(0, ButterflyTest.shadow());
    for (int i = 0; i < 5; i++) {
      key(Canvas.KEY_NUM6);
      key(Canvas.KEY_NUM8);
    }
    // The value 15 means both coordinates stand at 3. Five presses each way from (0, 0) therefore
    // stop at the board's edge rather than wrapping.
    assertEquals(15, v("cursorX") * 4 + v("cursorY"));
    for (int i = 0; i < 5; i++) {
      key(Canvas.KEY_NUM4);
      key(Canvas.KEY_NUM2);
    }
    assertEquals(0, v("cursorX") + v("cursorY"));
    // The star key moves between the box (mode 1) and play (mode 14). A third star followed by the
    // soft key leaves for the minigame list (screen 20) and drops the sprite.
    key(KeyMap.keyStarA);
    assertEquals(1, Defaults.mode);
    key(KeyMap.keyStarA);
    assertEquals(14, Defaults.mode);
    key(KeyMap.keyStarA);
    key(KeyMap.keySoftA);
    assertEquals(20, Game.screenId);
    assertNull(MemoryGame.sprite);
  }

  @Test
  public void pairsResolveAndTapPicks() throws Exception {
    start();
    int[][] b = board();
    int same = 1, other = 1;
    while (b[same >> 2][same & 3] != b[0][0]) {
      same++;
    }
    while (b[other >> 2][other & 3] == b[0][0]) {
      other++;
    }
    // A tap picks the card it hits: the one in the cursor's (green) outline before it moved.
    int[] p = new int[Screen.width * Screen.height];
    ButterflyTest.shot.getRGB(p, 0, Screen.width, 0, 0, Screen.width, Screen.height);
    int i = 0;
    // Finds the first pixel whose colour is pure green (0x00FF00), the top-left of the cursor's
    // outline around (0, 0). The cursor then moves right, so only the tap can pick card (0, 0).
    while (p[i] << 8 != 0xFF0000) {
      i++;
    }
    key(Canvas.KEY_NUM6);
    tap(i % Screen.width + 4, i / Screen.width + 4);
    frame(40);
    assertEquals(0, v("firstX") + v("cursorX"));
    assertEquals("1", get("movesLabel").toString());
    pick(other >> 2, other & 3);
    frames(20);
    // A mismatched pair stays on the board and the first pick is cleared.
    assertTrue(b[0][0] >= 0 && b[other >> 2][other & 3] >= 0);
    assertEquals(-1, v("firstX"));
    pick(0, 0);
    pick(same >> 2, same & 3);
    frames(20);
    assertEquals(-1, b[0][0]);
    assertEquals(-1, b[same >> 2][same & 3]);
    // An empty cell is not picked; a second pick of the same card does not count.
    pick(0, 0);
    assertEquals(-1, v("firstX"));
    pick(other >> 2, other & 3);
    pick(other >> 2, other & 3);
    assertEquals(-1, v("secondX"));
    assertEquals(3, v("moves"));
  }

  @Test
  public void dealsFiveLevelsThenEnds() throws Exception {
    start();
    MemoryGame.hideLevelMessages = false;
    ButterflyTest.alert(false);
    String[] deals = { "4444", "44422", "442222", "2222224", "22222222" };
    for (int level = 1; level <= 5; level++) {
      assertEquals(level, v("level"));
      assertEquals(deals[level - 1], deal());
      clearBoard();
      if (level == 1) {
        // The box between levels: its left key buys the rest, no box after that.
        assertEquals(1, Defaults.mode);
        // With 99 in hand the purchase leaves 0, so buying the rest takes all of it.
        Game.addMoney(99 - Game.getMoney());
        key(KeyMap.keySoftA);
        assertTrue(MemoryGame.hideLevelMessages);
        assertEquals(0, Game.getMoney());
        key(KeyMap.keySoftA);
      }
      assertEquals(14, Defaults.mode);
    }
    assertEquals(2, v("state"));
    assertTrue(GameClient.testBit(4));
    assertTrue(ButterflyTest.alert(true));
    key(Canvas.KEY_NUM5);
    assertEquals(20, Game.screenId);
    // Done again: the alert is not shown twice.
    ButterflyTest.alert(false);
    start();
    // Jumping to level 5 lets one cleared board end the game, to check that bit 4 keeps the alert
    // from showing again.
    f("level").setInt(null, 5);
    clearBoard();
    assertEquals(2, v("state"));
    assertFalse(ButterflyTest.alert(true));
  }

  @Test
  public void countdownShowsAndTimeOutEnds() throws Exception {
    start();
    frame(61000);
    assertEquals("03:58", get("timeLabel").toString());
    // Time paused does not count.
    key(KeyMap.keySoftA);
    // The 400 s passed while paused must not count. After unpausing, 240 s more ends the game
    // (state 2).
    frame(400000);
    key(KeyMap.keySoftA);
    assertEquals(1, v("state"));
    frame(240000);
    assertEquals(2, v("state"));
    key(Canvas.KEY_NUM5);
    assertEquals(20, Game.screenId);
    assertNull(MemoryGame.sprite);
  }

  @Test
  public void minigameFlagsAreKeptWithTheGame() throws Exception {
    toMainMenu();
    ButterflyGame.skipHints = true;
    MemoryGame.hideLevelMessages = true;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Game.save(new DataOutputStream(out), true, false);
    ButterflyGame.skipHints = false;
    MemoryGame.hideLevelMessages = false;
    Game.load(new DataInputStream(new ByteArrayInputStream(out.toByteArray())), true);
    assertTrue(ButterflyGame.skipHints);
    assertTrue(MemoryGame.hideLevelMessages);
  }
}
