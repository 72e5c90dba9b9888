package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpTest extends Harness {
  // The pixels of a label drawn (as placed) at the top of a blank screen.
  static int[] shot(Label l) {
    Image img = Image.createImage(Screen.width, Screen.height);
    l.draw(img.getGraphics(), 0, 0);
    int[] p = new int[Screen.width * Screen.height];
    img.getRGB(p, 0, Screen.width, 0, 0, Screen.width, Screen.height);
    return p;
  }

  @Test
  public void eachTopicOpensItsDialogScrollsAndReturns() {
    toMainMenu();
    Game.mainMenu.setCursor(5);
    key(KeyMap.keySoftA);
    // The rows the dialog shows (Game.openDialog); with as many line breaks after it, the tools
    // text is longer than the dialog whatever the font.
    int rows = (Screen.height - 20 - (Label.lineHeight << 1)) / Label.lineHeight;
    Game.labels[365].append(new Label(new String(new char[rows]).replace('\0', '^')));
    for (int i = 0; i < 7; i++) {
      assertEquals(10, Game.screenId);
      key(KeyMap.keySoftA);
      assertEquals(15, Game.screenId);
      if (i == 3) {
        // The tools text is longer than the dialog: down shows its next line, up the first again.
        assertTrue(Game.labels[365].lines > rows);
        int[] first = shot(Game.labels[365]);
        key(Canvas.KEY_NUM8);
        assertFalse(Arrays.equals(first, shot(Game.labels[365])));
        key(Canvas.KEY_NUM2);
        assertArrayEquals(first, shot(Game.labels[365]));
      }
      key(KeyMap.keyStarA);
      key(Canvas.KEY_NUM8);
    }
    // The medals topic draws the medal icons in its text.
    Image m = Image.createImage(20, 20);
    Game.medalSprite.frame = Game.medalSprite.x = Game.medalSprite.y = 0;
    Game.medalSprite.paint(m.getGraphics());
    int[] medal = new int[1];
    m.getRGB(medal, 0, 1, 1, 1, 1, 1);
    assertNotEquals(-1, medal[0]);
    assertEquals(1, Arrays.stream(shot(Game.labels[370])).filter(c -> c == medal[0]).limit(1).count());
    key(KeyMap.keyStarA);
    assertEquals(8, Game.screenId);
  }
}
