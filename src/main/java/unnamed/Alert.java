package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import phone.Midlet;

// A short notice shown over the game as a MIDP alert. A kind is the labelAt index of its text:
// the medals (clock turned back, all Butterfly hunt levels, the frog, all Memory levels) and the
// list of plants that grew past their value.
public final class Alert {
  public static final int KIND_RECORD = 456;
  public static final int LEVEL_DONE = 457;
  public static final int RANKINGS = 458;
  public static final int TUTORIAL = 459;
  public static final int memoryComplete = 460;

  private int kind;
  private Label message = null;

  public Alert(int kind) {
    this.kind = kind;
  }

  public void setMessage(Label l) {
    message = l;
  }

  // An alert raised before the texts are loaded (by the load at start) waits for them.
  static Alert pending = null;

  public static void show(Alert a) {
    pending = Game.labels == null ? a : null;
    if (pending != null) {
      return;
    }
    String s = Game.labelAt(a.kind).toString();
    if (a.message != null) {
      s += "\n" + a.message;
    }
    Display.getDisplay(Midlet.instance).setCurrent(new javax.microedition.lcdui.Alert(null, s, null, AlertType.INFO), Midlet.canvas);
  }
}
