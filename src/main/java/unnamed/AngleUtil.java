package unnamed;

// Angles on screen axes (y grows downward), in the degrees that FixedMath takes after x 71.
public final class AngleUtil {
  // Direction from (x1, y1) to (x2, y2) in degrees 0..359: 0 right, 90 down, 180 left, 270 up.
  public static int angleBetween(int x1, int y1, int x2, int y2) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    int ax = MathUtil.abs(dx);
    int ay = MathUtil.abs(dy);
    // CLDC has no atan: step up the first quadrant until the slope is reached.
    int a = 0;
    while (a < 90 && FixedMath.sin(a * 71) * ax < FixedMath.cos(a * 71) * ay) {
      a++;
    }
    if (dx < 0) {
      a = 180 - a;
    }
    if (dy < 0) {
      a = 360 - a;
    }
    return a % 360;
  }
}
