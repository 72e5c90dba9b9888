package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeysTest extends Harness {
  static boolean[] held() {
    return new boolean[] { DebugControls.upHeld, DebugControls.downHeld, DebugControls.leftHeld, DebugControls.rightHeld,
        DebugControls.selectHeld, DebugControls.softKeyHeld, DebugControls.modifierHeld, DebugControls.clearKeyHeld };
  }

  // Taps (x, y) as the emulator's pointer does and runs the frame that takes the press.
  static void touch(int x, int y) {
    canvas.pointerPressed(x, y);
    frame(40);
    canvas.pointerReleased(x, y);
    frames(2);
  }

  @Test
  public void emulatorKeysAndTouchesActAsTheGameExpects() {
    // The codes MicroEmulator sends for the arrows, Enter, F1, F2, BackSpace and '5'; each sets
    // its flag while down (BackSpace also the back flag).
    int[] codes = { -1, -2, -3, -4, -5, -6, -7, -8, '5' };
    int[] flag = { 0, 1, 2, 3, 4, 5, 6, 7, 4 };
    for (int i = 0; i < codes.length; i++) {
      DebugControls.resetAll();
      canvas.keyPressed(codes[i]);
      boolean[] h = held();
      for (int f = 0; f < h.length; f++) {
        assertEquals(codes[i] + " " + f, f == flag[i] || (codes[i] == -8 && f == 6), h[f]);
      }
      assertEquals(codes[i] == -5 || codes[i] == -6 || codes[i] == '5', DebugControls.anyKeyPressed);
      canvas.keyReleased(codes[i]);
      assertFalse(held()[flag[i]]);
    }
    canvas.keyPressed('7');
    assertEquals('7', DebugControls.lastKeyCode);
    // A tap on a menu item selects it; taps on the soft-key labels act as those keys.
    toMainMenu();
    int bar = Screen.height - Label.padding - 1 + Label.lineHeight / 2;
    touch(Screen.width / 2, Game.mainMenu.getY() + 4 * Label.lineHeight + 2);
    assertEquals(18, Game.screenId);
    touch(Screen.width - 3, bar);
    assertEquals(8, Game.screenId);
    assertEquals(4, Game.mainMenu.getSelected());
    touch(3, bar);
    assertEquals(18, Game.screenId);
  }
}
