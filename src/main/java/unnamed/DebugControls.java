/*
 * Keeps a static snapshot of key and touch input for the game. setKeyState turns each key press or
 * release into held flags. It checks fixed keys first and falls back to the platform game-action
 * mapping. The touch methods track the pointer position, the gesture phase in touchMode and
 * whether the touch still counts as a tap, and each asks for a redraw. clearPressState and
 * resetAll drop the flags, and a table of key-digit sequences with a matching flag array sits
 * alongside.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import phone.Midlet;

public final class DebugControls
{
  private static GameScreen screen = null;

  public static boolean selectHeld;
  public static boolean upHeld;
  public static boolean downHeld;
  public static boolean leftHeld;
  public static boolean rightHeld;
  public static boolean softKeyHeld;
  public static boolean starKeyHeld;
  public static boolean anyKeyPressed;
  public static boolean modifierHeld;
  public static boolean clearKeyHeld;
  public static boolean keyChanged;
  public static int lastKeyCode;

  public static byte touchMode;
  public static int touchX = -1;
  public static int touchY = -1;
  public static int pressX = -1;
  public static int pressY = -1;
  public static boolean tapPending;
  /**
   * A drag more than this many pixels from the press point, on either axis, stops the touch
   * counting as a tap.
   */
  private static int tapTolerance = 16;

  /**
   * Each entry is a key-digit sequence stored as character codes, and its index matches the labels
   * listed below and flagTable.
   */
  private static final short[][] stringTable;
  static
  {
    stringTable = new short[][]
    {
      /* 0  */ { (short)'9', (short)'1', (short)'1' },
      /* 1  */ { (short)'1', (short)'9', (short)'9' },
      /* 2  */ { (short)'0', (short)'0', (short)'1' },
      /* 3  */ { (short)'0', (short)'7', (short)'9', (short)'1' },
      /* 4  */ { (short)'0', (short)'7', (short)'9', (short)'0' },
      /* 5  */ { (short)'9', (short)'7', (short)'0', (short)'1' },
      /* 6  */ { (short)'9', (short)'7', (short)'0', (short)'5' },
      /* 7  */ { (short)'9', (short)'7', (short)'1', (short)'2' },
      /* 8  */ { (short)'9', (short)'7', (short)'2', (short)'4' },
      /* 9  */ { (short)'9', (short)'7', (short)'4', (short)'8' },
      /* 10 */ { (short)'9', (short)'7', (short)'7', (short)'2' },
      /* 11 */ { (short)'9', (short)'7', (short)'9', (short)'6' },
      /* 12 */ { (short)'9', (short)'7', (short)'1', (short)'6', (short)'8' },
      /* 13 */ { (short)'7', (short)'9', (short)'3', (short)'1' },
      /* 14 */ { (short)'7', (short)'9', (short)'3', (short)'0' },
      /* 15 */ { (short)'2', (short)'2', (short)'2' },
      /* 16 */ { (short)'8', (short)'8', (short)'8' },
      /* 17 */ { (short)'7', (short)'3', (short)'0', (short)'0', (short)'0' },
      /* 18 */ { (short)'7', (short)'3', (short)'1', (short)'1' },
      /* 19 */ { (short)'7', (short)'3', (short)'1', (short)'0' },
      /* 20 */ { (short)'7', (short)'3', (short)'2', (short)'1' },
      /* 21 */ { (short)'7', (short)'3', (short)'2', (short)'0' },
      /* 22 */ { (short)'7', (short)'3', (short)'3', (short)'1' },
      /* 23 */ { (short)'3', (short)'1', (short)'0', (short)'1' },
      /* 24 */ { (short)'3', (short)'1', (short)'0', (short)'2' },
      /* 25 */ { (short)'3', (short)'1', (short)'0', (short)'3' },
      /* 26 */ { (short)'3', (short)'1', (short)'0', (short)'4' },
    };
  }

  private static byte counter;
  public static final byte showFrogIndex;

  public static final boolean[] flagTable;
  static
  {
    // labels of the key sequences in stringTable, in the same order
    String[] descriptions = { "fps.", "memory.", "win.", "score on.", "score off.", "+1 hour.", "+5 hours.", "+12 hours.",
        "+24 hours (1 day).", "+48 hours (2 days).", "+72 hours (3 days).", "+96 hours (4 days).",
        "+168 hours (1 week).", "time auto iteration on.", "time auto iteration off.", "daytime / day.",
        "daytime / night.", "clear structure.", "plant needs on.", "plant needs off.", "grow bounds on.",
        "grow bounds off.", "show frog.", "stress-test 1.", "stress-test 2.", "stress-test 3.", "micro-test 4." };
    // counter walks the table's indices; showFrogIndex keeps the one reached after 22 steps
    counter = 0;
    // Adding 22 to 0 leaves showFrogIndex at 22, the index of the "show frog." sequence. Changing
    // this step changes which table entry showFrogIndex names.
    counter = (byte)(counter + 22);
    showFrogIndex = counter;
    // Five more steps leave counter at 27, the number of entries in stringTable.
    counter = (byte)(counter + 5);
    // Holds one flag per table entry, all false at start.
    flagTable = new boolean[stringTable.length];
  }

  /**
   * Returns every key flag and the touch state to their start values, but leaves tapPending and
   * flagTable as they are.
   */
  public static void resetAll()
  {
    selectHeld = false;
    upHeld = false;
    downHeld = false;
    leftHeld = false;
    rightHeld = false;
    softKeyHeld = false;
    starKeyHeld = false;
    anyKeyPressed = false;
    modifierHeld = false;
    clearKeyHeld = false;
    keyChanged = false;
    lastKeyCode = 0;

    touchMode = 0;
    touchX = -1;
    touchY = -1;
    pressX = -1;
    pressY = -1;
  }

  /**
   * Clears only the one-shot press flags, so direction and modifier flags survive.
   */
  public static void clearPressState()
  {
    anyKeyPressed = false;
    selectHeld = false;
    softKeyHeld = false;
  }

  public static void setKeyState(int keyCode, boolean pressed)
  {
    // Only a press records the key, so after a release lastKeyCode still names the last key
    // pressed, which releaseLastKey relies on.
    if (pressed)
    {
      lastKeyCode = keyCode;
      keyChanged = true;
    }

    if (keyCode == Canvas.KEY_NUM5)
    {
      selectHeld = pressed;
      if (pressed)
      {
        // anyKeyPressed is only ever set true here and is not cleared on release; only
        // clearPressState or resetAll clears it.
        anyKeyPressed = pressed;
      }
      return;
    }

    if (keyCode == KeyMap.keySoftA || keyCode == KeyMap.keySoftB || keyCode == KeyMap.keySoftC)
    {
      softKeyHeld = pressed;
      if (pressed)
      {
        anyKeyPressed = pressed;
      }
      return;
    }

    if (keyCode == KeyMap.keyStarA || keyCode == KeyMap.keyStarB)
    {
      // The star keys, the clear key and pound all share modifierHeld, so releasing any one of
      // them clears it even while another is still down.
      modifierHeld = pressed;
      starKeyHeld = pressed;
      return;
    }

    if (keyCode == KeyMap.keyClear)
    {
      modifierHeld = pressed;
      clearKeyHeld = pressed;
      return;
    }

    if (keyCode == Canvas.KEY_NUM2)
    {
      upHeld = pressed;
      return;
    }
    if (keyCode == Canvas.KEY_NUM4)
    {
      leftHeld = pressed;
      return;
    }
    if (keyCode == Canvas.KEY_NUM6)
    {
      rightHeld = pressed;
      return;
    }
    if (keyCode == Canvas.KEY_NUM8)
    {
      downHeld = pressed;
      return;
    }

    // The diagonal digits return early, so they never reach the game-action mapping below.
    if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3 ||
        keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM9)
    {
      return;
    }

    if (keyCode == Canvas.KEY_STAR)
    {
      if (pressed)
      {
        anyKeyPressed = pressed;
      }
      return;
    }

    if (keyCode == Canvas.KEY_POUND)
    {
      modifierHeld = pressed;
      return;
    }

    // Keys not matched above fall back to the platform game-action mapping. A thrown exception is
    // swallowed, and any action other than the four directions and FIRE changes nothing.
    try
    {
      int mapped = Midlet.minisoyoGameAction(keyCode);
      switch (mapped)
      {
        case Canvas.UP:
          upHeld = pressed;
          break;
        case Canvas.DOWN:
          downHeld = pressed;
          break;
        case Canvas.LEFT:
          leftHeld = pressed;
          break;
        case Canvas.RIGHT:
          rightHeld = pressed;
          break;
        case Canvas.FIRE:
          selectHeld = pressed;
          if (pressed)
          {
            anyKeyPressed = pressed;
          }
          break;
      }
    }
    catch (Exception e)
    {
    }
  }

  public static void setScreen(GameScreen s)
  {
    // Stores the screen in the private static field, replacing any earlier one.
    screen = s;
  }

  public static void releaseLastKey()
  {
    keyChanged = false;
    // Passing false skips the press branch of setKeyState, so lastKeyCode is kept while its held
    // flag is cleared.
    setKeyState(lastKeyCode, false);
  }

  public static void beginTouch(int x, int y)
  {
    // touchMode is 1 on press, 3 while dragging, 2 on release and 0 after resetAll; the press
    // point stays in pressX and pressY for the tap test.
    touchMode = 1;
    touchX = x;
    touchY = y;
    pressX = x;
    pressY = y;
    tapPending = true;
    Game.needsRedraw = true;
  }

  public static void dragTouch(int x, int y)
  {
    touchMode = 3;
    touchX = x;
    touchY = y;
    // Example: pressed at (10,10), a move to (26,10) is 16 away and stays a tap, while (27,10) is
    // 17 away and cancels it. Once cleared, tapPending stays false until the next press.
    if (MathUtil.abs(touchX - pressX) > tapTolerance || MathUtil.abs(touchY - pressY) > tapTolerance)
    {
      tapPending = false;
    }
    Game.needsRedraw = true;
  }

  public static void releaseTouch(int x, int y)
  {
    // tapPending is left unchanged, so after release it still tells whether the gesture stayed
    // within the tolerance.
    touchMode = 2;
    touchX = x;
    touchY = y;
    Game.needsRedraw = true;
  }

}
