package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InfoTest extends Harness {
  // Loads MenuTest, which listens for the links opened.
  static StringBuffer urls = MenuTest.urls;

  @Test
  public void aboutBonusPromptAndVersionOpenAndClose() throws Exception {
    toMainMenu();
    Game.mainMenu.setCursor(7);
    key(KeyMap.keySoftA);
    assertEquals(109, Game.screenId);
    // About, then the bonus page, whose left key opens the link.
    key(KeyMap.keySoftA);
    assertEquals(15, Game.screenId);
    key(KeyMap.keyStarA);
    key(Canvas.KEY_NUM8);
    key(KeyMap.keySoftA);
    assertEquals(15, Game.screenId);
    key(KeyMap.keySoftA);
    assertEquals(109, Game.screenId);
    assertTrue(MenuTest.openedUrl().indexOf("bonuses") > 0);
    // The number prompt takes digits; the clear key takes the last one back.
    key(Canvas.KEY_NUM8);
    key(KeyMap.keySoftA);
    assertEquals(110, Game.screenId);
    key('0');
    key('1');
    key(KeyMap.keyClear);
    assertEquals("+0", Game.nameField.text);
    key(KeyMap.keyStarA);
    assertEquals(109, Game.screenId);
    // The version dialog names the JAD's MIDlet-Version.
    key(Canvas.KEY_NUM8);
    key(KeyMap.keySoftA);
    assertEquals(15, Game.screenId);
    assertTrue(Game.labels[37].toString().indexOf("1.0.0") > 0);
    key(KeyMap.keyStarA);
    assertEquals(109, Game.screenId);
    key(KeyMap.keyStarA);
    assertEquals(8, Game.screenId);
  }
}
