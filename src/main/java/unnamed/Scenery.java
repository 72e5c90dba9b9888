package unnamed;

// The background of the big greenhouse (theme 20).
public final class Scenery {
  // Per animated layer of bg_2.bin: x on a 240 px wide screen, height above the bottom.
  public static int[][] layers = { { 30, 70 }, { 120, 40 }, { 200, 90 } };
}
