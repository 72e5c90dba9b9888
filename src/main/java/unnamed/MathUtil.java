/*
 * Gives the absolute value of an int without using Math.
 */
package unnamed;

// Integer helpers.
public final class MathUtil {
  public static int abs(int v) {
    // Only negatives are negated: -5 gives 5, while 0 and 7 pass unchanged.
    return v < 0 ? -v : v;
  }
}
