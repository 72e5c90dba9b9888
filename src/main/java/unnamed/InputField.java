package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

// A text box typed on the phone keys: a numeric field takes the digits, a text field cycles the
// letters of a key while it is pressed again within a second (multi-tap). The clear key deletes
// the last character.
public final class InputField {
  private static final String[] KEYS = { " 0", ".,-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
  private static final long TIMEOUT = 1000L;
  // The field last typed in, its key and when.
  private static InputField editing = null;
  private static int lastKey = 0;
  private static long keyTime = 0;
  private static int tap = 0;

  public String text;
  public int width;
  private int maxLen;
  private boolean numeric;

  public InputField(String text, int width, int maxLen, boolean numeric) {
    this.text = text;
    this.width = width;
    this.maxLen = maxLen;
    this.numeric = numeric;
  }

  // True while a key was typed less than a second ago (the keys also move the focus).
  public static boolean isEditing() {
    return Midlet.currentTime - keyTime < TIMEOUT;
  }

  // Called each frame for the focused field: takes the key pressed since the last call.
  public void commit() {
    if (!DebugControls.keyChanged) {
      return;
    }
    DebugControls.keyChanged = false;
    int key = DebugControls.lastKeyCode;
    if (key == Screen.cancelKey) {
      if (text.length() > 0) {
        text = text.substring(0, text.length() - 1);
      }
      // Ends a multi-tap letter, so the next key starts a new one.
      keyTime = 0;
    } else if (key >= '0' && key <= '9') {
      String k = KEYS[key - '0'];
      if (!numeric && isEditing() && editing == this && key == lastKey) {
        // The same key again replaces the letter it typed with the next one.
        tap = (tap + 1) % k.length();
        text = text.substring(0, text.length() - 1) + k.charAt(tap);
      } else if (maxLen >= 0 && text.length() >= maxLen) {
        return;
      } else {
        tap = 0;
        text += numeric ? (char) key : k.charAt(0);
      }
      editing = this;
      lastKey = key;
      keyTime = Midlet.currentTime;
    }
    Game.needsRedraw = true;
  }

  // The box at (x, y); the focused one is framed in red with a caret.
  public void paint(Graphics g, int x, int y, boolean focused) {
    box(g, x, y, width, focused);
  }

  // The line being typed, across the screen at y, with the letters of the pressed key.
  public void paintAt(Graphics g, int y) {
    box(g, 0, y, Screen.width - 1, true);
    if (!numeric) {
      String k = KEYS[lastKey - '0'];
      Label.drawText(g, k, Screen.width - new Label(k).getWidth() - 3, y + 1);
    }
  }

  // A text too long for the box shows its end.
  private void box(Graphics g, int x, int y, int w, boolean focused) {
    Label shown = new Label(text);
    int h = Label.lineHeight;
    g.setColor(0x18191A);
    g.fillRect(x, y, w, h);
    g.setColor(focused ? 0xFF0000 : 0xCDCDCD);
    g.drawRect(x, y, w, h);
    g.setClip(x + 1, y, w - 1, h);
    int end = shown.draw(g, Math.min(x + 2, x + w - 4 - shown.getWidth()), y + 1);
    if (focused) {
      g.setColor(0xFFFFFF);
      g.drawLine(end + 1, y + 2, end + 1, y + h - 2);
    }
    g.setClip(0, 0, Screen.width, Screen.height);
  }
}
