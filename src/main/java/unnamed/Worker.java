package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Sends the request that Texts.openUrl left pending and shows the answer in the popup.
public final class Worker implements Runnable {
  public void run() {
    boolean paid = false;
    HttpConnection c = null;
    try {
      // The body is the target: an option's code or the typed number.
      c = (HttpConnection) Connector.open(Texts.url);
      c.setRequestMethod(HttpConnection.POST);
      OutputStream out = c.openOutputStream();
      out.write(Texts.target.getBytes("UTF-8"));
      out.close();
      if (c.getResponseCode() == HttpConnection.HTTP_OK) {
        InputStream in = c.openInputStream();
        // The service answers "1" when paid; anything else, or no answer, is unpaid.
        paid = in.read() == '1';
        in.close();
      }
    } catch (Exception e) {
    }
    try {
      if (c != null) {
        c.close();
      }
    } catch (Exception e) {
    }
    if (paid) {
      if (Texts.slot >= 0) {
        Game.addMoney(Catalog.bonusTable[Texts.slot]);
      } else if (Game.nameCount < Game.playerNames.length) {
        // A stored number earns the 10 the overlay shows; at three numbers its slot is gone.
        Game.playerNames[Game.nameCount++] = Texts.target;
        Game.buildSlotMenu();
        Game.addMoney(10);
      }
    }
    Game.popupLabel = Game.labels[paid ? 28 : 29];
    Texts.busy = false;
    Game.setScreen((byte) 14, null);
  }
}
