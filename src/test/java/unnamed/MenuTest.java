/*
 * Checks that the main menu moves with wrap-around and skips the disabled Continue entry, that
 * each other entry opens its screen, and that Exit asks before the MIDlet closes. A static
 * listener on MicroEmulator's messages collects the text of each link that Midlet.openUrl shows.
 * openedUrl() hands that text over and empties the buffer; InfoTest reads links through it too.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import phone.Midlet;

public class MenuTest extends Harness {
  static StringBuffer urls = new StringBuffer();

  // What Midlet.openUrl asks MicroEmulator (its platformRequest shows the link as a message).
  static String openedUrl() throws Exception {
    // Waits up to about a second, since the message may arrive after the key frames, then clears
    // the buffer so the next call sees only a new link.
    for (int i = 0; i < 50 && urls.length() == 0; i++) {
      Thread.sleep(20);
    }
    String s = urls.toString();
    urls.setLength(0);
    return s;
  }

  static {
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable t) {
        urls.append(text);
      }
    });
  }

  @Test
  public void mainMenuMovesOpensEachEntryAndExitAsks() throws Exception {
    toMainMenu();
    // From entry 0, down lands on 2 because the disabled entry 1 is passed over; two ups from 2
    // wrap round to 8.
    key(Canvas.KEY_NUM8);
    assertEquals(2, Game.mainMenu.getSelected());
    key(Canvas.KEY_NUM2);
    key(Canvas.KEY_NUM2);
    assertEquals(8, Game.mainMenu.getSelected());
    // Play, (Continue is off), Minigames, Online profile, Settings, Help, More games, Info.
    int[] to = { 12, 0, 20, 17, 18, 10, 8, 109 };
    for (int i = 0; i < to.length; i++) {
      if (i != 1) {
        toMainMenu();
        Game.mainMenu.setCursor(i);
        key(KeyMap.keySoftA);
        assertEquals(to[i], Game.screenId);
      }
    }
    // This link comes from the More games entry, which keeps the game on the main menu (screen 8).
    assertTrue(openedUrl().indexOf("http://") > 0);
    toMainMenu();
    Game.mainMenu.setCursor(8);
    key(KeyMap.keySoftA);
    assertEquals(9, Game.screenId);
    key(Canvas.KEY_NUM8);
    key(KeyMap.keySoftA);
    assertEquals(8, Game.screenId);
    key(KeyMap.keySoftA);
    // In the Exit dialog, down then select returns to the menu; up then select ends the MIDlet,
    // and the sleep gives the emulator time to let it go.
    key(Canvas.KEY_NUM2);
    assertSame(Midlet.instance, MIDletBridge.getCurrentMIDlet());
    key(KeyMap.keySoftA);
    Thread.sleep(200);
    assertNotSame(Midlet.instance, MIDletBridge.getCurrentMIDlet());
  }
}
