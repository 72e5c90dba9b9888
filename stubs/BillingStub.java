// Stand-in for the billing service (not the real one): it answers the requests that the game's
// Worker sends for bonus purchases and the number prompt. A request is an HTTP POST whose body is
// the target (an option's code or the typed number); the answer is the text "1" (paid) or "0"
// (unpaid). It answers every request unpaid; only test code may set `paid` to answer paid.
// Point the game at it with the app property Billing-Url: http://127.0.0.1:PORT/billing
// Run: java stubs/BillingStub.java [port]   (default 8081; 0 = a free port)
// In a test: HttpServer s = BillingStub.start(0); s.getAddress().getPort(); s.stop(0);
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class BillingStub {
  // Set by test code only; there is no flag or property for it.
  public static volatile boolean paid = false;

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ex -> {
      InputStream in = ex.getRequestBody();
      while (in.read() >= 0) {
      }
      byte[] body = (paid ? "1" : "0").getBytes("UTF-8");
      ex.sendResponseHeaders(200, body.length);
      OutputStream out = ex.getResponseBody();
      out.write(body);
      out.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
    System.out.println("Billing stand-in (answers unpaid): http://127.0.0.1:" + server.getAddress().getPort() + "/billing");
  }
}
