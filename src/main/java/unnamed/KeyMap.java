package unnamed;

// Device key codes of the soft keys and the clear key (-6, -7 and -8 are what MicroEmulator sends).
public final class KeyMap {
  // Left soft key on the common phone families.
  public static final int keySoftA = -6;
  public static final int keySoftB = -21;
  public static final int keySoftC = 21;
  // Right soft key: the back key.
  public static final int keyStarA = -7;
  public static final int keyStarB = -22;
  public static final int keyClear = -8;
}
