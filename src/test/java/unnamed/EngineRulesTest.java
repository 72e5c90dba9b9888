package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import phone.Midlet;

public class EngineRulesTest extends Harness {
  static int w(String s) {
    return new Label(s).getWidth();
  }

  // Leftmost and rightmost drawn column of what draw paints into a blank screen.
  static int[] span(Label l, int x, int w) {
    Image img = Image.createImage(Screen.width, 40);
    if (w < 0) {
      l.draw(img.getGraphics(), x, 0);
    } else {
      l.drawScaled(img.getGraphics(), x, 0, w);
    }
    int[] p = new int[Screen.width * 40];
    img.getRGB(p, 0, Screen.width, 0, 0, Screen.width, 40);
    int[] s = { 999, -1 };
    for (int i = 0; i < p.length; i++) {
      if ((p[i] & 0xFFFFFF) != 0xFFFFFF) {
        s[0] = Math.min(s[0], i % Screen.width);
        s[1] = Math.max(s[1], i % Screen.width);
      }
    }
    return s;
  }

  @Test
  public void labelWrapsAtSpacesBreaksAndLongWordsAndCentres() {
    Label l = new Label("aa bb cc");
    assertEquals(2, l.place(w("aa bb"), 0));
    assertEquals(w("aa bb"), l.width);
    assertEquals(2, new Label("a^b").place(500, 0));
    assertEquals(3, new Label("abcdefgh").place(w("abc"), 0));
    assertEquals(5 + w("abc"), new Label("abc").draw(Image.createImage(9, 9).getGraphics(), 5, 0));
    // -199 centres on the screen, drawScaled in [x, x + w] (the shadow adds a column right).
    int[] s = span(new Label("centred"), -199, -1);
    assertEquals(Screen.width - 1 - s[1], s[0], 1);
    s = span(new Label("centred"), 20, 100);
    assertEquals(120 - 1 - s[1], s[0] - 20, 1);
  }

  static void press(Menu m, int key) {
    DebugControls.resetAll();
    DebugControls.setKeyState(key, true);
    m.update();
  }

  @Test
  public void menuSkipsDisabledItemsAndStepsChoices() {
    Menu m = new Menu(new Label[] { new Label("a"), new Label("b"), new Label("c"), new Label("d") });
    m.layout((short) -1, (short) 0);
    m.setItemEnabled(1, false);
    m.setItemEnabled(2, false);
    press(m, Canvas.KEY_NUM8);
    assertEquals(3, m.getSelected());
    press(m, Canvas.KEY_NUM8);
    assertEquals(0, m.getSelected());
    press(m, Canvas.KEY_NUM2);
    assertEquals(3, m.getSelected());
    // Left/right on a plain item do nothing; on a choice they wrap round and count as a press.
    press(m, Canvas.KEY_NUM6);
    assertFalse(DebugControls.anyKeyPressed);
    m.setItemLabels(3, new Label[] { new Label("x"), new Label("y"), new Label("z") });
    press(m, Canvas.KEY_NUM4);
    assertEquals(2, m.getValue(3));
    assertTrue(DebugControls.anyKeyPressed);
    press(m, Canvas.KEY_NUM6);
    assertEquals(0, m.getValue(3));
    // A tap on a disabled item is ignored; on an enabled one it picks it and steps its choice.
    DebugControls.resetAll();
    DebugControls.releaseTouch(5, m.getY() + Label.lineHeight + 1);
    m.paint(g);
    assertEquals(3, m.getSelected());
    assertFalse(DebugControls.anyKeyPressed);
    DebugControls.releaseTouch(5, m.getY() + 3 * Label.lineHeight + 1);
    m.paint(g);
    assertEquals(3, m.getSelected());
    assertEquals(1, m.getValue(3));
    assertTrue(DebugControls.anyKeyPressed);
  }

  @Test
  public void itemListKeysReplaceAllocateAndRemove() {
    ItemList l = new ItemList((byte) 1, (byte) 3, 2);
    l.set(0, 10).set(1, 11).set(3, 13).set(1, 12);
    assertEquals(3, l.count);
    assertEquals(12, l.getValue(1));
    assertEquals(2, l.allocate());
    Object v = l.get(1);
    l.remove(v);
    assertFalse(l.contains(v));
    assertNull(l.get(1));
    assertEquals(2, l.count);
    assertEquals(3, l.keys()[1]);
    assertEquals(13, l.getValue(3));
    assertEquals(1, l.allocate());
  }

  @Test
  public void keysAndTapsFollowTheirRules() {
    DebugControls.resetAll();
    // A select press stays noticed after its release; clearPressState forgets it.
    DebugControls.setKeyState(Canvas.KEY_NUM5, true);
    DebugControls.setKeyState(Canvas.KEY_NUM5, false);
    assertTrue(DebugControls.anyKeyPressed);
    DebugControls.clearPressState();
    assertFalse(DebugControls.anyKeyPressed);
    // Releasing back drops the back flag though the clear key is still down; diagonals do nothing.
    DebugControls.setKeyState(KeyMap.keyClear, true);
    DebugControls.setKeyState(KeyMap.keyStarA, true);
    DebugControls.setKeyState(KeyMap.keyStarA, false);
    assertFalse(DebugControls.modifierHeld);
    assertTrue(DebugControls.clearKeyHeld);
    DebugControls.setKeyState(Canvas.KEY_NUM1, true);
    assertFalse(DebugControls.upHeld || DebugControls.leftHeld);
    // A drag up to 16 pixels keeps a tap, further cancels it for good; resetAll keeps it.
    DebugControls.beginTouch(10, 10);
    DebugControls.dragTouch(26, 26);
    assertTrue(DebugControls.tapPending);
    DebugControls.dragTouch(27, 10);
    DebugControls.dragTouch(10, 10);
    DebugControls.releaseTouch(10, 10);
    assertEquals(2, DebugControls.touchMode);
    assertFalse(DebugControls.tapPending);
    DebugControls.beginTouch(10, 10);
    DebugControls.resetAll();
    assertTrue(DebugControls.tapPending);
    assertEquals(0, DebugControls.touchMode);
  }

  @Test
  public void clockStandsStillWhilePaused() {
    Midlet.currentTime = 1000;
    Clock c = new Clock();
    Midlet.currentTime = 1500;
    c.pause();
    Midlet.currentTime = 2500;
    c.pause();
    assertEquals(500, c.elapsed());
    c.resume();
    Midlet.currentTime = 2600;
    assertEquals(600, c.elapsed());
  }
}
