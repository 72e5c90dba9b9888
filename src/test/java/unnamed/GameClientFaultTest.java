package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameClientTest.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import org.junit.BeforeClass;
import org.junit.Test;

// The online profile's connecting screen and error boxes, against a server of this test's own
// that hangs, answers badly or is down.
public class GameClientFaultTest extends Harness {
  static final Object hold = new Object(); // held: the server does not answer
  static byte[] reply, next; // next: the answer after this one
  static HttpServer http;

  @BeforeClass
  public static void serve() throws Exception {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", ex -> {
      synchronized (hold) {
        ex.sendResponseHeaders(200, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
        if (next != null) {
          reply = next;
          next = null;
        }
      }
    });
    http.start();
    Game.ratingsUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
  }

  // A good answer: the error code, the body's length, then the body (these ints and no extras).
  static byte[] answer(int... v) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeInt(0);
    d.writeInt(v.length * 4 + 3);
    for (int x : v) {
      d.writeInt(x);
    }
    d.write(new byte[3]);
    return b.toByteArray();
  }

  // The best players of today (op 82) asked from the online menu.
  static void ask() throws Exception {
    pick(5);
    key(FIRE);
    net();
  }

  @Test
  public void connectingCancelsAndFaultsGiveTheirBoxes() throws Exception {
    for (int i = 0; i < 2; i++) { // the cancel key, then a time-out
      synchronized (hold) {
        pick(5);
        key(FIRE);
        assertEquals(104, state());
        Thread.sleep(200); // the request's thread waits for the answer
        if (i == 0) {
          key(FIRE);
        } else {
          Field f = GameClient.class.getDeclaredField("requestStartTime");
          f.setAccessible(true);
          f.set(null, System.currentTimeMillis() - 120001);
          frames(2);
        }
        assertEquals(105, state());
        assertSame(Game.labels[58], title());
      }
      Thread.sleep(300); // the closed request's thread ends
    }
    byte[][] replies = { { 0, 0, 0, 0, 0, 0, 0, 2, 0, 0 }, { 0, 0, 0, 100 } };
    for (byte[] r : replies) { // a body too short (140), the server's refusal
      reply = r;
      ask();
      assertSame(Game.labels[53], title());
    }
    // A registration answered with a new best (110) goes on to the own rank, and back from it to
    // the online menu.
    reply = answer(110, 5);
    next = answer(0, 0, 0);
    pick(0);
    InputField[] f = (InputField[]) get(null, "fields");
    String[] form = { "adw", "gmu", "12" };
    for (int i = 0; i < 3; i++) {
      f[i].text = form[i];
    }
    key(KeyMap.keySoftA);
    net();
    assertEquals(103, state());
    GameClient.paint(g);
    key(BACK);
    assertEquals(100, state());
    http.stop(0); // down (110)
    ask();
    assertSame(Game.labels[53], title());
    key(FIRE);
    assertEquals(100, state());
  }
}
