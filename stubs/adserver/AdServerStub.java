/*
 * Stand-in for the ad network's HTTPS servers: an ad service is not rebuilt here. It listens on
 * 127.0.0.1:443, where stubs/hosts points the SDK's fixed host names, with the certificate that
 * the build makes with keytool. /configuration.aspx answers the ad JSON that its caller sets, other
 * paths serve the files that its caller puts, every answer sets a cookie with an expiry date, and
 * every request's path, query and Cookie header are recorded for its caller to read.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServerStub {

  public static class Request {
    public final String path;
    public final String query;
    public final String cookie;

    Request(String path, String query, String cookie) {
      this.path = path;
      this.query = query;
      this.cookie = cookie;
    }
  }

  // The Netscape cookie date format, the one that servers of the SDK's day sent.
  private static final DateTimeFormatter EXPIRES =
      DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);

  private final HttpsServer server;
  private final List<Request> requests = new CopyOnWriteArrayList<>();
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final AtomicInteger sessions = new AtomicInteger();
  private volatile String ad = "";

  public AdServerStub() throws Exception {
    char[] password = System.getProperty("stubs.password").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.start();
  }

  public void setAd(String json) {
    ad = json;
  }

  public void putFile(String path, byte[] data) {
    files.put(path, data);
  }

  public List<Request> requests() {
    return requests;
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    URI uri = exchange.getRequestURI();
    requests.add(new Request(uri.getPath(), uri.getRawQuery(),
        exchange.getRequestHeaders().getFirst("Cookie")));
    exchange.getRequestBody().readAllBytes();
    byte[] body = uri.getPath().equals("/configuration.aspx")
        ? ad.getBytes(StandardCharsets.UTF_8) : files.get(uri.getPath());
    exchange.getResponseHeaders().add("Set-Cookie", "session=" + sessions.incrementAndGet()
        + "; Expires=" + EXPIRES.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(1))
        + "; Path=/");
    if (body == null) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }
}
