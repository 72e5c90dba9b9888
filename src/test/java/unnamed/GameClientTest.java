package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import stubs.RatingsServer;

// The online profile (screen 17): GameClient against the stand-in of the game's server.
public class GameClientTest extends Harness {
  static final int FIRE = -5, BACK = KeyMap.keyStarA, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
  static RatingsServer server;

  // Runs after the boot (Game.init has read greenhouse.jad) and before GameClient is first used
  // (screen 3, after the logo), so GameClient takes this server's URL.
  @BeforeClass
  public static void serve() throws Exception {
    server = RatingsServer.start(0);
    Game.ratingsUrl = "http://127.0.0.1:" + server.port + "/ratings";
  }

  // A private field of GameClient (o null) or of o.
  static Object get(Object o, String name) throws Exception {
    Field f = (o == null ? GameClient.class : o.getClass()).getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static int state() throws Exception {
    return (Byte) get(null, "screenState");
  }

  static Object title() throws Exception {
    return get(get(null, "statusMenu"), "title");
  }

  static int[] ints(String name) throws Exception {
    return (int[]) get(null, name);
  }

  // The list shown: "rank name score;" a row.
  static String rows() throws Exception {
    Label[][] r = (Label[][]) get(null, "rankRows");
    String s = "";
    for (int i = 0; i < (Integer) get(null, "entryCount"); i++) {
      s += r[i][0] + " " + r[i][1] + " " + r[i][2] + ";";
    }
    return s;
  }

  // Frames as the canvas runs them until the request, and any it chains, is answered.
  static void net() throws Exception {
    for (int i = 0; i < 2000 && (GameClient.requestInFlight || state() == 104); i++) {
      Thread.sleep(10);
      frame(40);
    }
  }

  // Entry i of the online menu, opened from the main menu's entry 3.
  static void pick(int i) throws Exception {
    toMainMenu();
    Game.mainMenu.setCursor(3);
    key(FIRE);
    for (int n = 0; n < 5 && state() != 100; n++) {
      key(state() == 105 ? FIRE : BACK);
    }
    if (i >= 0) {
      ((Menu) get(null, "mainMenu")).setCursor(i);
      key(FIRE);
    }
  }

  // A request to the stand-in as another phone sends it; returns the int after the sub-state.
  static int post(int op, String name, int... v) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeInt(23);
    d.writeInt(op);
    if (name != null) {
      d.writeUTF(name);
      d.writeUTF(name);
      d.writeShort(20);
      d.writeBoolean(true);
    }
    for (int x : v) {
      d.writeInt(x);
    }
    d.writeLong(0); // user id, client score
    d.writeInt(1);
    d.writeUTF("");
    d.writeLong(0); // session count, hint count
    HttpURLConnection c = (HttpURLConnection) new URL(Game.ratingsUrl).openConnection();
    c.setDoOutput(true);
    d = new DataOutputStream(c.getOutputStream());
    d.writeInt(b.size());
    b.writeTo(d);
    DataInputStream in = new DataInputStream(c.getInputStream());
    in.skip(12);
    return in.readInt();
  }

  // The register form: typed fields, focus moves, the sound toggle, wrong forms' error box, a
  // taken name, then a good form's op 11. Once per run: the entry is disabled afterwards.
  static void registered() throws Exception {
    if (ints("profileExists")[0] != 0) {
      return;
    }
    pick(0);
    assertEquals(101, state());
    InputField[] f = (InputField[]) get(null, "fields");
    int[] keys = { '2', '3', 0, DOWN, '4', '6', '8', '8', 0, DOWN, '1', '2', '3', 0, DOWN, RIGHT, UP, UP };
    for (int k : keys) {
      if (k == 0) {
        frame(1000); // the letter's multi-tap time passes; until then up/down do not move the focus
      } else {
        key(k);
      }
    }
    assertEquals("ad", f[0].text);
    assertEquals("gmu", f[1].text);
    assertEquals("12", f[2].text);
    assertEquals(1, get(null, "activeField"));
    assertEquals(false, get(null, "isMale"));
    post(11, "taken");
    String[][] forms = { { "ad", "gmu", "12" }, { "adw", "gm", "12" }, { "adw", "gmu", "" }, { "taken", "gmu", "1" } };
    for (String[] form : forms) {
      for (int i = 0; i < 3; i++) {
        f[i].text = form[i];
      }
      key(KeyMap.keySoftA);
      net();
      assertSame(Game.labels[form[2].equals("1") ? 62 : 66], title());
      key(FIRE);
      assertEquals(101, state());
    }
    f[0].text = "adw";
    key(KeyMap.keySoftA);
    net();
    assertSame(Game.labels[60], title());
    key(FIRE);
    assertEquals(102, state()); // the avatar sheet came with the answer
    key(BACK);
  }

  @Test
  public void onlineMenuOpensAndBackReturns() throws Exception {
    pick(-1);
    assertEquals(17, Game.screenId);
    assertEquals(100, state());
    key(BACK);
    assertEquals(8, Game.screenId);
  }

  @Test
  public void registerCreatesTheProfile() throws Exception {
    registered();
    assertTrue(ints("profileExists")[0] > 0);
    assertFalse(((Menu) get(null, "mainMenu")).isItemEnabled(0));
    pick(-1);
    assertEquals("adw", "" + get(null, "labelPlayerName"));
  }

  @Test
  public void avatarGridMovesAndTheChoiceShowsWithMedals() throws Exception {
    registered();
    pick(1);
    assertEquals(102, state());
    int[] keys = { RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, LEFT };
    for (int k : keys) {
      key(k);
    }
    // GameClient.layoutGrid: the grid starts two lines down, its 16-pixel cells 20 apart.
    int top = Label.lineHeight << 1, rowsShown = (Screen.height - (Label.lineHeight << 2)) / 20;
    assertEquals(8, get(null, "gridRow"));
    assertEquals(1, get(null, "gridCol"));
    assertEquals(9 - rowsShown, get(null, "scrollTop")); // 9 rows, the last shown at the bottom
    tap(7 + 2 * 20 + 8, top + 8); // the third cell of the top row shown
    assertEquals(9 - rowsShown, get(null, "gridRow"));
    assertEquals(2, get(null, "gridCol"));
    tap(166, top + 14); // the scroll bar's top
    assertEquals(0, get(null, "scrollTop"));
    assertEquals(0, get(null, "gridRow"));
    key(FIRE);
    net();
    assertSame(Game.labels[61], title());
    assertEquals(3, ints("profileAvatars")[0]); // as the server keeps it
    GameClient.setBit(1, true);
    GameClient.setBit(6, true);
    key(FIRE);
    assertEquals(100, state());
    Image shown = Image.createImage(Screen.width, Screen.height);
    GameClient.paint(shown.getGraphics());
    same(shown, 80, top, (Image) get(null, "avatarImage"), 3 * 16, 0, 16); // under the name
    same(shown, 77, top + 16, Game.medalSprite.image, 10, 0, 10); // medals 1 and 6 under the avatar
    same(shown, 88, top + 16, Game.medalSprite.image, 60, 0, 10);
  }

  // The square of side n at (x, y) of a shows b's pixels at (bx, by).
  static void same(Image a, int x, int y, Image b, int bx, int by, int n) {
    int[] p = new int[n * n], q = new int[n * n];
    a.getRGB(p, 0, n, x, y, n, n);
    b.getRGB(q, 0, n, bx, by, n, n);
    assertArrayEquals(q, p);
  }

  @Test
  public void scoreUploadSaveAndLoadShowTheirBoxes() throws Exception {
    registered();
    pick(2); // op 20, then op 90 shows the own rank
    net();
    assertEquals(103, state());
    assertTrue(rows().contains(" adw " + Game.computeScore() + ";"));
    key(BACK);
    Defaults.day = 7; // marks this garden
    pick(3);
    assertEquals(107, state());
    key(FIRE);
    net();
    assertSame(Game.labels[69], title());
    assertEquals(0, Defaults.day); // the garden left the phone
    frame(40);
    assertEquals(1, Defaults.mode); // "Your greenhouse has changed."
    key(FIRE);
    pick(4);
    assertEquals(106, state());
    key(FIRE);
    net();
    assertSame(Game.labels[59], title());
    assertEquals(7, Defaults.day);
    // the server now holds the copy marked as loaded; a broken garden (a newer version, then one
    // cut short) is refused
    int[] boxes = { 63, 68, 68 };
    int[][] broken = { { 4, 9 << 24 }, { 1, 3 << 24 } };
    for (int i = 0; i < boxes.length; i++) {
      pick(4);
      key(FIRE);
      net();
      assertSame(Game.labels[boxes[i]], title());
      assertEquals(7, Defaults.day);
      if (i < broken.length) {
        post(60, null, ints("profileExists")[0], broken[i][0], broken[i][1]);
      }
    }
  }

  @Test
  public void bestPlayersAndOwnRankShowAndScroll() throws Exception {
    registered();
    // The list (GameClient.paint, 103) shows as many 21-pixel rows (16-pixel avatars) as fit
    // between its two top lines and the bottom one; the other phones and this one are two more.
    int top = Label.lineHeight << 1, shown = (Screen.height - Label.lineHeight * 3) / 21;
    int others = shown + 1;
    String list = "";
    for (int i = others; i > 0; i--) { // other phones: name, score, medal bits, avatar
      int id = post(11, "p" + i);
      post(20, null, id, 1000 * i, 1, 1 << (i - 1) % 8);
      post(40, null, id, i);
      list += (others + 1 - i) + ". p" + i + " " + 1000 * i + ";";
    }
    list += (others + 1) + ". adw ";
    pick(2);
    net();
    key(BACK);
    pick(5);
    for (int i = 0; i < 3; i++) { // today, this week, all time
      assertEquals(110, state());
      ((Menu) get(null, "rankMenu")).setCursor(i);
      key(FIRE);
      net();
      assertEquals(103, state());
      assertEquals(list + Game.computeScore() + ";", rows());
      assertEquals(others, ints("profileAvatars")[1]);
      assertEquals(1 << (others - 1) % 8, ints("rankBits")[0]);
      key(DOWN);
      assertEquals(1, get(null, "scrollOffset"));
      tap(166, top + shown * 21 - 7); // the scroll bar's end
      assertEquals(2, get(null, "scrollOffset")); // two more players than shown
      key(BACK);
    }
    pick(6);
    net();
    assertEquals(103, state());
    assertEquals(list + Game.computeScore() + ";", rows());
    assertEquals(2, get(null, "scrollOffset")); // scrolled to the own row
  }

  @Test
  public void serverMessageShowsOnceAndOpensItsLink() throws Exception {
    final Vector<String> seen = new Vector<String>();
    Message.addListener((level, t, text, e) -> seen.add(text));
    server.linkUrl = "http://127.0.0.1:1/news";
    server.linkText = "News";
    for (int i = 0; i < 2; i++) {
      pick(5);
      key(FIRE);
      net();
      frame(40);
      assertEquals(i == 0 ? 109 : 103, state());
      if (i == 0) {
        assertEquals("News http://127.0.0.1:1/news", "" + get(null, "confirmLabel"));
        key(KeyMap.keySoftA);
        assertEquals(103, state());
        Thread.sleep(300);
        assertTrue(seen.toString(), seen.toString().contains("URL: http://127.0.0.1:1/news"));
      }
    }
  }

  @Test
  public void profileAndMedalsSurviveTheRecordStore() throws Exception {
    registered();
    int id = ints("profileExists")[0];
    GameClient.setBit(6, true);
    GameClient.setBit(6, false); // medals are only won
    GameClient.saveRecords(false);
    GameClient.resetProfiles(); // as the next start does
    assertEquals(id, ints("profileExists")[0]);
    assertEquals("adw", ((String[]) get(null, "profileNames"))[0]);
    assertTrue(GameClient.testBit(6));
    pick(1); // the avatar sheet from its record store
    assertEquals(102, state());
  }
}
