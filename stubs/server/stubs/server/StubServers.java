// Stand-in servers for the app's backends (JDK only): one handler over http on 127.0.0.1:80 and https on :443.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServers {
    private static boolean started;
    private static final java.util.List<HttpServer> servers = new java.util.ArrayList<>();
    private static ContentApi content;

    private StubServers() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in servers on 127.0.0.1:80 (http) and 127.0.0.1:443 (https)");
        new CountDownLatch(1).await();
    }

    // For tests (kept in system properties, which every class loader of the JVM shares): the content stand-in
    // publishes this release on latest.php (null: its data file's again), and its clock runs this far ahead.
    public static void release(String version, String message, String url) {
        if (version == null) System.clearProperty("stub.latest");
        else System.setProperty("stub.latest", Json.write(Json.obj("version", version, "message", message, "url", url)));
    }

    public static void skewClock(long seconds) {
        System.setProperty("stub.clock.skew", String.valueOf(seconds));
    }

    /** Starts both servers once per JVM; their threads are daemons (they inherit it from the starting thread). */
    public static synchronized void start() {
        if (started) return;
        Exception[] failure = {null};
        Thread starter = new Thread(() -> {
            try {
                open();
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "stub-servers");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) throw new IllegalStateException("stand-in servers did not start", failure[0]);
        started = true;
    }

    /** Takes both servers down (a test's "server down"); start() brings them up again with the same data. */
    public static synchronized void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        started = false;
    }

    private static void open() throws Exception {
        if (content == null) content = new ContentApi(Json.parse(new String(Files.readAllBytes(dataFile()), UTF_8)));
        HttpHandler handler = exchange -> serve(exchange, content);
        listen(HttpServer.create(), 80, handler);
        HttpsServer https = HttpsServer.create();
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        listen(https, 443, handler);
    }

    private static Path dataFile() throws Exception {
        Path path = Paths.get("stubs/server/content.json");
        if (Files.exists(path)) return path;
        return Paths.get(StubServers.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("../../stubs/server/content.json");
    }

    private static SSLContext tls() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.tls.store", "target/stub-tls.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void listen(HttpServer server, int port, HttpHandler handler) throws IOException {
        try {
            server.bind(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            return; // already served, e.g. by an earlier start() in this JVM from another class loader
        }
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server-" + port);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        servers.add(server);
    }

    private static void form(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    private static void serve(HttpExchange exchange, ContentApi content) throws IOException {
        if (Boolean.getBoolean("stub.empty")) { // a test's hook: every request gets an empty answer
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        if (exchange instanceof HttpsExchange && exchange.getRequestURI().getPath().equals(System.getProperty("stub.redirect"))) {
            // a test's hook: this path moves to http (the JDK's client follows a redirect within one scheme itself, so the app never sees it)
            byte[] moved = "moved".getBytes(UTF_8);
            exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
            exchange.sendResponseHeaders(302, moved.length);
            exchange.getResponseBody().write(moved);
            exchange.close();
            return;
        }
        Map<String, String> params = new HashMap<>();
        form(exchange.getRequestURI().getRawQuery(), params);
        form(new String(exchange.getRequestBody().readAllBytes(), UTF_8), params);
        String path = exchange.getRequestURI().getPath();
        Object answer = path.startsWith("/application/") ? LicenseApi.answer(path, params) : content.answer(path, params);
        byte[] body = answer == null ? "not found".getBytes(UTF_8) : answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/png" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
