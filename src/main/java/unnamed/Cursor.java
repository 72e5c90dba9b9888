package unnamed;

// The pointer of the garden: held directions move it, faster the longer they are held, and a
// touch puts it where the finger is. It stays inside bounds {left, top, right, bottom}.
public final class Cursor {
  public int posX;
  public int posY;
  private final int[] bounds;
  private int speed = 1;

  public Cursor(int[] bounds) {
    this.bounds = bounds;
    posX = (bounds[0] + bounds[2]) >> 1;
    posY = (bounds[1] + bounds[3]) >> 1;
  }

  public void update() {
    if (DebugControls.leftHeld || DebugControls.rightHeld || DebugControls.upHeld || DebugControls.downHeld) {
      posX += DebugControls.leftHeld ? -speed : DebugControls.rightHeld ? speed : 0;
      posY += DebugControls.upHeld ? -speed : DebugControls.downHeld ? speed : 0;
      if (speed < 6) {
        speed++;
      }
    } else {
      speed = 1;
    }
    if (Screen.touchEnabled && DebugControls.touchMode != 0 && DebugControls.touchX != -1) {
      posX = DebugControls.touchX;
      posY = DebugControls.touchY;
    }
  }

  // Moves by (dx, dy) and keeps the cursor inside its bounds.
  public void setPos(int dx, int dy) {
    posX = Math.min(Math.max(posX + dx, bounds[0]), bounds[2]);
    posY = Math.min(Math.max(posY + dy, bounds[1]), bounds[3]);
  }
}
