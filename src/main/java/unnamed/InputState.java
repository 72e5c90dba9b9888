package unnamed;

// The value that the bonus overlay puts back to its default when the offer is declined.
public final class InputState {
  public static int value = 0;
  public static int defaultValue = 0;
}
