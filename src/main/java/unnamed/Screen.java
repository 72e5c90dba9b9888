package unnamed;

// Screen size and the player's settings.
public final class Screen {
  public static int width = 176;
  public static int height = 220;
  public static boolean touchEnabled = false;

  public static final String[] languages = { "English", "Deutsch" };
  private static final String[] codes = { "en", "de" };
  // -1 until the player chose a language.
  public static int language = -1;

  public static boolean soundOn = true;
  public static boolean musicOn = true;
  public static boolean vibration = true;
  // Help boxes at the start of the minigames.
  public static boolean hintsOn = true;
  public static boolean tutorialSeen = false;
  public static boolean nightMode = false;
  public static boolean showSplash = true;
  public static boolean useStarLabels = false;
  public static boolean bigGreenhouseAllowed = true;

  // The keys that a touch on the soft-key labels stands for, and the clear key.
  public static int leftKey = KeyMap.keySoftA;
  public static int rightKey = KeyMap.keyStarA;
  public static int cancelKey = KeyMap.keyClear;

  public static String languageCode() {
    return codes[language < 0 ? 0 : language];
  }
}
