package unnamed;

import javax.microedition.lcdui.Graphics;

// The box shown while Defaults is in mode 1: a title, the wrapped text (up/down scroll it) and
// two soft keys. Each key does what its kind says: INFO and DEFAULT close the box, PAUSE leaves
// the minigame, BONUS buys the rest of the minigame's levels.
public final class MessageBox {
  public static final byte INFO = 0;
  public static final byte PAUSE = 1;
  public static final byte BONUS = 2;
  public static final byte DEFAULT = 3;
  // What a BONUS costs; the callers' texts name the same amount.
  private static final long PRICE = 99L;

  private static Label text;
  private static Label title;
  // The kind of the left key and of the right (back) key, -1 for none.
  private static byte kind;
  private static byte kind2;
  private static int left;
  private static int right;
  private static byte back;
  private static int textY;

  public static void show(Label t, byte k, byte k2, int l, int r, byte returnMode, boolean b1, boolean b2) {
    show(t, k, k2, l, r, returnMode, b1, b2, null, (byte) 0, null);
  }

  // Every caller passes true, true, null and 0 for b1, b2, o and b; no other use of them exists.
  public static void show(Label t, byte k, byte k2, int l, int r, byte returnMode, boolean b1, boolean b2, Object o,
      byte b, Label head) {
    text = t;
    title = head;
    kind = k;
    kind2 = k2;
    left = l;
    right = r;
    back = returnMode == -1 ? Defaults.mode : returnMode;
    int w = Screen.width - (Label.charWidth << 2);
    textY = Label.padding;
    if (title != null) {
      textY += title.place(w, 0) * Label.lineHeight;
    }
    int h = Screen.height - textY - (Label.padding << 1);
    // A text that fits is centred in the space left; a longer one scrolls.
    if (text.place(w, h) * Label.lineHeight < h) {
      textY += (h - text.lines * Label.lineHeight) >> 1;
    }
    Defaults.setMode((byte) 1);
    Game.needsRedraw = true;
  }

  public static void update() {
    if (DebugControls.upHeld || DebugControls.downHeld) {
      text.setEnabled(DebugControls.downHeld);
      DebugControls.upHeld = false;
      DebugControls.downHeld = false;
      Game.needsRedraw = true;
    }
    byte act;
    if (DebugControls.anyKeyPressed) {
      act = kind;
    } else if (DebugControls.modifierHeld) {
      act = kind2;
    } else {
      return;
    }
    DebugControls.resetAll();
    Game.needsRedraw = true;
    if (act == PAUSE) {
      // Cleared, the minigames start over from level one when entered again.
      ButterflyGame.levelBackground = null;
      MemoryGame.sprite = null;
      Defaults.setMode(back);
      Game.setScreen((byte) 20, Game.helpMenu);
    } else if (act == BONUS && Game.getMoney() < PRICE) {
      // The bonus overlay returns to this box, which can then be paid.
      Game.showBonus(PRICE);
    } else {
      if (act == BONUS) {
        Game.addMoney(-PRICE);
        if (back == 13) {
          ButterflyGame.skipHints = true;
        } else {
          MemoryGame.hideLevelMessages = true;
        }
      }
      Defaults.setMode(back);
    }
  }

  public static void paint(Graphics g) {
    g.setColor(0x320000);
    g.fillRect(0, 0, Screen.width, Screen.height);
    g.setColor(0x640000);
    g.fillRect(2, 2, Screen.width - 4, Screen.height - 4);
    int x = Label.charWidth << 1;
    int w = Screen.width - (x << 1);
    if (title != null) {
      title.drawScaled(g, x, Label.padding >> 1, w);
    }
    text.drawScaled(g, x, textY, w);
    Game.drawHud(g, left, -1, right);
  }
}
