package unnamed;

// Fixed-point trigonometry: angles are radians x 4096 (degrees x 71), results are x 4096.
public final class FixedMath {
  public static int sin(int a) {
    return (int) (Math.sin(a / 4096.0) * 4096.0);
  }

  public static int cos(int a) {
    return (int) (Math.cos(a / 4096.0) * 4096.0);
  }

  // Magnitude of a signed step, so a remaining distance falls whatever the direction.
  public static int scale(int v) {
    return MathUtil.abs(v);
  }
}
