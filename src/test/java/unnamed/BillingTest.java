package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.BillingStub;

// Bonus purchases and the number prompt against the billing stand-in, started on a free port.
public class BillingTest extends Harness {
  static HttpServer billing;
  static String url;

  @BeforeClass
  public static void startBilling() throws Exception {
    billing = BillingStub.start(0);
    url = "http://127.0.0.1:" + billing.getAddress().getPort() + "/billing";
    // The two fields Game.init sets from Billing-Url.
    Texts.fallbackName = url;
    Field f = Game.class.getDeclaredField("numberPortalUrl");
    f.setAccessible(true);
    f.set(null, url);
  }

  @AfterClass
  public static void stopBilling() {
    billing.stop(0);
  }

  @After
  public void unpaid() {
    BillingStub.paid = false;
  }

  // Into the garden, then the overlay as the shop opens it with too little money.
  static void garden() {
    Garden.garden();
    assertEquals(5, Defaults.mode);
  }

  static void overlay() {
    Game.showBonus(Game.getMoney() + 50);
    frames(2);
    assertEquals(9, Defaults.mode);
  }

  // The pots panel's last entry, the shop's pot, with too little money; back comes to the panel.
  static void shop() {
    if (Defaults.mode != 7) {
      GardenTest.bar();
      GardenTest.button(2);
    }
    key(Canvas.KEY_NUM2);
    key(KeyMap.keySoftA);
    assertEquals(9, Defaults.mode);
  }

  // The Worker answers on its own thread while the waiting popup (screen 16) stays up.
  static void answer(int label) throws Exception {
    assertEquals(16, Game.screenId);
    for (int i = 0; i < 1000 && Game.screenId != 14; i++) {
      frame(40);
      Thread.sleep(20);
    }
    assertEquals(14, Game.screenId);
    assertSame(Game.labels[label], Game.popupLabel);
    frames(2);
  }

  @Test
  public void slotRequestUnpaidAndBackAtEachStep() throws Exception {
    garden();
    Image shot = Image.createImage(Screen.width, Screen.height);
    g = shot.getGraphics();
    int[] a = new int[Screen.width * Screen.height], b = a.clone();
    Screen.touchEnabled = true;
    Game.addMoney(-Game.getMoney());
    long money = Game.getMoney();
    shop();
    key(KeyMap.keyStarA);
    assertEquals(7, Defaults.mode);
    shop();
    key(KeyMap.keySoftA);
    key(KeyMap.keyStarA);
    assertEquals(12, Game.screenId);
    assertEquals(7, Defaults.mode);
    shop();
    key(KeyMap.keySoftA);
    key(KeyMap.keySoftA);
    answer(29);
    assertEquals(money, Game.getMoney());
    shot.getRGB(a, 0, Screen.width, 0, 0, Screen.width, Screen.height);
    key(KeyMap.keySoftA);
    // The press the popup hands back buys again: still too little money, the overlay shows.
    shot.getRGB(b, 0, Screen.width, 0, 0, Screen.width, Screen.height);
    assertFalse(Arrays.equals(a, b));
    assertEquals(12, Game.screenId);
    assertEquals(9, Defaults.mode);
    key(KeyMap.keyStarA);
    key(KeyMap.keyStarA);
    assertEquals(5, Defaults.mode);
    // Paid, the slot's money buys the pot, put on the next screen's empty stand.
    BillingStub.paid = true;
    key('9');
    shop();
    key(KeyMap.keySoftA);
    key(Canvas.KEY_NUM8);
    key(KeyMap.keySoftA);
    answer(28);
    key(KeyMap.keySoftA);
    assertEquals(5, Defaults.mode);
    assertEquals(Catalog.bonusTable[1] - 120, Game.getMoney());
    assertEquals(3, Game.world.getActiveScreen().getTarget().kind);
  }

  @Test
  public void numberPromptEditsSendsAndGoesBack() throws Exception {
    toMainMenu();
    key(Canvas.KEY_NUM2);
    key(Canvas.KEY_NUM2);
    key(KeyMap.keySoftA);
    assertEquals(109, Game.screenId);
    key(Canvas.KEY_NUM8);
    key(Canvas.KEY_NUM8);
    key(KeyMap.keySoftA);
    assertEquals(110, Game.screenId);
    String t = Game.nameField.text;
    key('1');
    key(Canvas.KEY_NUM2);
    key('3');
    key(KeyMap.keyClear);
    assertEquals(t + "12", Game.nameField.text);
    assertEquals(110, Game.screenId);
    key(KeyMap.keyStarA);
    assertEquals(109, Game.screenId);
    key(KeyMap.keySoftA);
    key(KeyMap.keySoftA);
    int n = Game.nameCount;
    answer(29);
    assertEquals(n, Game.nameCount);
    key(KeyMap.keySoftA);
    assertEquals(8, Game.screenId);
  }

  @Test
  public void paidAddsSlotMoneyAndStoresNumbersUpToThree() throws Exception {
    BillingStub.paid = true;
    garden();
    long money = Game.getMoney();
    overlay();
    key(KeyMap.keySoftA);
    key(Canvas.KEY_NUM8);
    key(KeyMap.keySoftA);
    answer(28);
    assertEquals(money += Catalog.bonusTable[1], Game.getMoney());
    key(KeyMap.keySoftA);
    while (Game.nameCount < 3) {
      int n = Game.nameCount;
      overlay();
      key(KeyMap.keySoftA);
      // Up from the first slot wraps to the last one: the number slot while there is one.
      key(Canvas.KEY_NUM2);
      key(KeyMap.keySoftA);
      assertEquals(110, Game.screenId);
      key('0' + n);
      String number = Game.nameField.text;
      key(KeyMap.keySoftA);
      answer(28);
      assertEquals(number, Game.playerNames[n]);
      assertEquals(n + 1, Game.nameCount);
      assertEquals(money += 10, Game.getMoney());
      key(KeyMap.keySoftA);
      assertEquals(5, Defaults.mode);
    }
    overlay();
    key(KeyMap.keySoftA);
    key(Canvas.KEY_NUM2);
    key(KeyMap.keySoftA);
    answer(28);
    assertEquals(money + Catalog.bonusTable[2], Game.getMoney());
  }

  @Test
  public void disabledSlotIsSkippedAndNoAnswerIsUnpaid() throws Exception {
    String caption = Texts.strings[0];
    Texts.strings[0] = "0";
    Game.buildSlotMenu();
    BillingStub.paid = true;
    Texts.fallbackName = "http://127.0.0.1:1/billing";
    try {
      garden();
      long money = Game.getMoney();
      overlay();
      key(KeyMap.keySoftA);
      // The cursor starts on the disabled slot: selecting it is ignored.
      key(KeyMap.keySoftA);
      assertEquals(12, Game.screenId);
      assertEquals(9, Defaults.mode);
      key(Canvas.KEY_NUM8);
      key(Canvas.KEY_NUM2);
      key(KeyMap.keySoftA);
      assertEquals(110, Game.screenId);
      key(KeyMap.keyStarA);
      assertEquals(9, Defaults.mode);
      key(Canvas.KEY_NUM8);
      key(KeyMap.keySoftA);
      answer(29);
      assertEquals(money, Game.getMoney());
    } finally {
      Texts.strings[0] = caption;
      Game.buildSlotMenu();
      Texts.fallbackName = url;
    }
  }
}
