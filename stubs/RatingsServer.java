// Stand-in for the game's server (the online profile, screen 17): not game code and not the real
// server. It speaks the protocol of GameClient.run/sendRequest/parseResponse on this machine and
// keeps profiles, scores, avatars and saved games in memory. Start: java stubs.RatingsServer [port
// [link text]] (default 8080; link and text: the server's message); the game reaches it with the app
// property Ratings-Url: http://127.0.0.1:PORT/ratings
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public final class RatingsServer implements HttpHandler {
  static final int VERSION = 23;       // GameClient.version
  static final int ERR_REFUSED = 100;  // any code but 120/150 shows the general error
  static final int SHEET = 2;          // avatar sheet version, kept by the client as sessionCount
  static final int CELL = 16, CELLS = 72, COLS = 8; // cell 0 is "no avatar"; more rows than the grid shows
  // days each list covers (0 = all time), by op % 10: ops 80..85 are top lists, 90/91 around the player
  static final int[] DAYS = { 0, 30, 1, 7, 0, 0 };

  static final class Profile {
    int id, avatar, score, level, bits;
    String name, title;
    short code;
    boolean flag;
    byte[] save;
  }

  public final int port;
  // optional message the server shows once (screen 109): the link opened and its text; none by default
  public volatile String linkUrl, linkText;
  private final HttpServer http;
  private final List<Profile> profiles = new ArrayList<>();
  private final List<long[]> scores = new ArrayList<>(); // {profile id, score, time}
  private final byte[] sheet = makeSheet();

  private RatingsServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/ratings", this);
    http.start();
    this.port = http.getAddress().getPort();
  }

  /** Starts the server on 127.0.0.1; port 0 takes a free port (see {@link #port}). */
  public static RatingsServer start(int port) throws IOException {
    return new RatingsServer(port);
  }

  public void stop() {
    http.stop(0);
  }

  public static void main(String[] args) throws IOException {
    RatingsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    if (args.length > 2) {
      s.linkUrl = args[1];
      s.linkText = args[2];
    }
    System.out.println("Ratings stand-in: http://127.0.0.1:" + s.port + "/ratings");
  }

  public synchronized void handle(HttpExchange ex) throws IOException {
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(reply);
    byte[] body;
    try {
      // the POST body: int length, the request, a zero byte
      DataInputStream req = new DataInputStream(ex.getRequestBody());
      byte[] r = new byte[req.readInt()];
      req.readFully(r);
      body = answer(new DataInputStream(new ByteArrayInputStream(r)));
    } catch (Exception e) {
      body = null;
    }
    if (body == null) {
      out.writeInt(ERR_REFUSED);
    } else {
      out.writeInt(0);
      out.writeInt(body.length);
      out.write(body);
    }
    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
    ex.sendResponseHeaders(200, reply.size());
    try (OutputStream o = ex.getResponseBody()) {
      reply.writeTo(o);
    }
  }

  // Reads one request as GameClient.sendRequest writes it; returns the body parseResponse reads,
  // null to refuse the request.
  private byte[] answer(DataInputStream in) throws IOException {
    if (in.readInt() != VERSION) {
      return null;
    }
    int op = in.readInt();
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    Profile p = null;
    int sub = 0;
    if (op == 11) {
      String name = in.readUTF(), title = in.readUTF();
      short code = in.readShort();
      boolean flag = in.readBoolean();
      for (Profile q : profiles) {
        if (q.name.equalsIgnoreCase(name)) {
          sub = 40; // the name is taken: back to the fields
        }
      }
      if (sub == 0) {
        p = new Profile();
        p.id = profiles.size() + 1;
        p.name = name;
        p.title = title;
        p.code = code;
        p.flag = flag;
        profiles.add(p);
        sub = 10;
      }
      out.writeInt(sub);
      out.writeInt(p == null ? 0 : p.id);
    } else {
      p = find(in.readInt());
      if ((p == null) && (op < 80 || op >= 90)) {
        sub = 40; // unknown profile: register again
      }
      ByteArrayOutputStream opBody = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(opBody);
      switch (op) {
      case 20: {
        int score = in.readInt(), level = in.readInt(), bits = in.readInt();
        if (p != null) {
          sub = (score > p.score) ? 110 : 120; // a new best, or the old best stays
          p.score = Math.max(p.score, score);
          p.level = Math.max(p.level, level);
          p.bits |= bits;
          scores.add(new long[] { p.id, score, System.currentTimeMillis() });
        }
        break;
      }
      case 40: {
        int avatar = in.readInt();
        if (p != null) {
          p.avatar = (avatar > 0 && avatar < CELLS) ? avatar : 0;
          sub = 20;
        }
        break;
      }
      case 60: {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        if (p != null) {
          p.save = data;
        }
        break;
      }
      case 70: {
        o.writeInt(p == null ? 0 : p.score);
        o.writeInt(p == null ? 0 : p.level);
        o.writeInt(p == null ? 0 : p.bits);
        if (sub == 0) {
          byte[] data = (p.save == null) ? new byte[0] : p.save; // length 0: no saved game
          o.writeInt(data.length);
          o.write(data);
        }
        break;
      }
      case 80: case 81: case 82: case 83: case 84: case 85: case 90: case 91: {
        int limit = Math.max(0, in.readInt());
        List<long[]> list = sub == 0 ? ranking(DAYS[op % 10]) : new ArrayList<long[]>();
        int first = 0;
        for (int i = 0; (op >= 90) && (i < list.size()); i++) {
          if (list.get(i)[0] == p.id) {
            first = Math.max(0, Math.min(i - limit / 2, list.size() - limit));
          }
        }
        int n = Math.min(limit, list.size() - first);
        o.writeInt(first); // the client shows first + 1 as the first rank
        o.writeInt(n);
        for (int i = first; i < first + n; i++) {
          Profile q = find((int) list.get(i)[0]);
          o.writeInt(q.id);
          o.writeInt(q.avatar);
          o.writeUTF(q.name);
          o.writeInt((int) list.get(i)[1]);
          o.writeInt(q.level);
          o.writeInt(q.bits);
        }
        break;
      }
      default:
        return null;
      }
      out.writeInt(sub);
      opBody.writeTo(out);
    }
    // common tail: userId, clientScore, providerCode, player name, sessionCount, hintCount
    in.readInt();
    in.readInt();
    in.readInt();
    in.readUTF();
    int session = in.readInt();
    in.readInt();
    out.writeBoolean(p != null); // the player's avatar as the server keeps it
    if (p != null) {
      out.writeInt(p.avatar);
    }
    out.writeBoolean(session != SHEET); // the avatar sheet, when the client lacks this version
    if (session != SHEET) {
      out.writeInt(SHEET);
      out.writeInt(CELL);
      out.writeInt(CELL);
      out.writeInt(CELLS);
      out.writeInt(sheet.length);
      out.write(sheet);
    }
    String url = linkUrl, text = linkText;
    out.writeBoolean(url != null && text != null);
    if (url != null && text != null) {
      out.writeUTF(url);
      out.writeUTF(text);
    }
    return b.toByteArray();
  }

  private Profile find(int id) {
    return (id > 0 && id <= profiles.size()) ? profiles.get(id - 1) : null;
  }

  // Each player's best score sent within the last `days` days (0: ever), best first; {id, score}.
  private List<long[]> ranking(int days) {
    long since = (days == 0) ? Long.MIN_VALUE : System.currentTimeMillis() - days * 86400000L;
    List<long[]> list = new ArrayList<>();
    for (long[] s : scores) {
      if (s[2] < since) {
        continue;
      }
      long[] e = null;
      for (long[] x : list) {
        if (x[0] == s[0]) {
          e = x;
        }
      }
      if (e == null) {
        list.add(new long[] { s[0], s[1] });
      } else {
        e[1] = Math.max(e[1], s[1]);
      }
    }
    list.sort((x, y) -> (x[1] != y[1]) ? Long.compare(y[1], x[1]) : Long.compare(x[0], y[0]));
    return list;
  }

  // The avatar sheet: COLS cells a row, each one flat colour with a darker border; cell 0 grey.
  private static byte[] makeSheet() {
    BufferedImage img = new BufferedImage(CELL * COLS, CELL * (CELLS / COLS), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    for (int i = 0; i < CELLS; i++) {
      Color c = (i == 0) ? Color.GRAY : Color.getHSBColor((i - 1f) / (CELLS - 1), 0.6f, 0.95f);
      g.setColor(c.darker());
      g.fillRect(i % COLS * CELL, i / COLS * CELL, CELL, CELL);
      g.setColor(c);
      g.fillRect(i % COLS * CELL + 1, i / COLS * CELL + 1, CELL - 2, CELL - 2);
    }
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    try {
      ImageIO.write(img, "png", png);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return png.toByteArray();
  }
}
