package unnamed;

import javax.microedition.midlet.MIDlet;

import phone.Midlet;

// The bonus purchase options (captions and targets come from the app properties) and the
// pending request that Worker sends.
public final class Texts {
  public static String[] strings = new String[3];
  public static String[] levelNames = new String[3];
  // The billing service; Game.init points it at the Billing-Url setting.
  public static String fallbackName = "http://wap.game-portal.example/billing";
  public static boolean busy = false;

  static String url = null;
  static String target = null;
  // The option being bought; -1 for the number prompt.
  static int slot = -1;

  public static void load() {
    for (int i = 0; i < 3; i++) {
      String pv = ((MIDlet) Midlet.instance).getAppProperty("Ingame-Text-" + (i + 1));
      // An option without a caption is "0", that is, not offered.
      strings[i] = ((pv != null) && (pv.length() > 0)) ? pv : "0";
      levelNames[i] = ((MIDlet) Midlet.instance).getAppProperty("Ingame-Target-" + (i + 1));
    }
  }

  public static void openUrl(String t, String u) {
    target = t;
    url = u;
    // A purchase passes its levelNames entry itself, the number prompt the typed text.
    slot = -1;
    for (int i = 0; i < levelNames.length; i++) {
      if (levelNames[i] == t) {
        slot = i;
      }
    }
    busy = true;
  }
}
