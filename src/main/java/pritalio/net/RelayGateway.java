/*
 * Binds an HTTP server to a random loopback port and screens every request before passing it to
 * the wrapped handler. A request must match the method and path whitelist and, if it sends an
 * Origin header, that origin's authority must equal Host. A GET of / whose relay parameter equals
 * the secret sets the secret cookie and redirects. Every other request needs that cookie. The
 * secret is made once per instance, so cookies issued by an earlier gateway no longer match.
 */
package pritalio.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Local HTTP gateway that only forwards whitelisted paths from clients holding the relay secret cookie. */
public final class RelayGateway implements AutoCloseable {
    private static final String COOKIE = "pritalio_relay";
    /**
     * Paths allowed for each method; /api/layouts is in both sets, so it takes GET and POST, and
     * any other path or method answers 404 even without a cookie.
     */
    private static final Set<String> GET = Set.of("/", "/index.html", "/manifest.json", "/music.js", "/icon.png",
            "/api/status", "/api/layouts", "/api/frame", "/api/audio", "/api/library");
    private static final Set<String> POST = Set.of("/api/hello", "/api/input", "/api/launch",
            "/api/player", "/api/state", "/api/layouts", "/api/close", "/api/idle", "/api/migration/skip");
    private final String secret;
    private final HttpServer server;
    private final ExecutorService executor;

    public RelayGateway(HttpHandler handler) throws IOException {
        // 24 random bytes encode to a 32-character unpadded URL-safe Base64 secret, which can sit
        // in a query string or cookie without escaping.
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        secret = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Daemon threads so in-flight requests do not keep the JVM alive; close() shuts this pool
        // down.
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "relay-http"); thread.setDaemon(true); return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", exchange -> handle(exchange, handler));
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    /**
     * Builds the link that the pairing branch of handle() recognises: relay carries the secret and
     * code carries the pin that is echoed into the redirect.
     */
    public String pairingUrl(String httpsRoot, String pin) {
        return httpsRoot + "/?relay=" + secret + "&code=" + pin;
    }

    private void handle(HttpExchange exchange, HttpHandler handler) throws IOException {
        // Set before any check so rejections and redirects carry these headers too.
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("Referrer-Policy", "no-referrer");
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (!(method.equals("GET") && GET.contains(path)) && !(method.equals("POST") && POST.contains(path))) {
            reject(exchange, 404); return;
        }
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        if (origin != null) {
            try {
                var authority = URI.create(origin).getRawAuthority();
                if (!authority.equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Host"))) {
                    reject(exchange, 403); return;
                }
            } catch (RuntimeException e) { reject(exchange, 403); return; }
        }
        String supplied = parameter(exchange.getRequestURI().getRawQuery(), "relay");
        if (path.equals("/") && method.equals("GET") && matches(supplied)) {
            // Secure means browsers return the cookie only over HTTPS, and SameSite=Strict
            // withholds it from cross-site requests.
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + secret + "; Path=/; Secure; HttpOnly; SameSite=Strict");
            String pin = parameter(exchange.getRequestURI().getRawQuery(), "code");
            // The Location keeps only code, so the secret leaves the address bar after the 303; a
            // missing code gives /?code= because parameter() returns an empty string.
            exchange.getResponseHeaders().set("Location", "/?code=" + URLEncoder.encode(pin, StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(303, -1); exchange.close(); return;
        }
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        boolean authorized = false;
        // Any cookie pair with the right name and value authorizes, whatever its position among
        // the others.
        if (header != null) for (String item : header.split(";")) {
            String[] kv = item.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE) && matches(kv[1])) authorized = true;
        }
        if (!authorized) { reject(exchange, 403); return; }
        handler.handle(exchange);
    }

    private boolean matches(String provided) {
        // Null never matches, and MessageDigest.isEqual compares the bytes without stopping at the
        // first difference.
        return provided != null && MessageDigest.isEqual(
                secret.getBytes(StandardCharsets.UTF_8), provided.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the first matching value, decoded; a null query, a missing key or invalid
     * percent-encoding all yield an empty string, never null.
     */
    private static String parameter(String query, String wanted) {
        if (query == null) return "";
        for (String item : query.split("&")) {
            String[] kv = item.split("=", 2);
            if (kv.length == 2 && kv[0].equals(wanted)) {
                try { return URLDecoder.decode(kv[1], StandardCharsets.UTF_8); }
                catch (IllegalArgumentException e) { return ""; }
            }
        }
        return "";
    }

    private static void reject(HttpExchange exchange, int status) throws IOException {
        byte[] body = "Open the current relay QR code shown on the WII-UU computer."
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        // Both 403 and 404 send the same body; try-with-resources closes the exchange after
        // writing it.
        try (exchange) { exchange.getResponseBody().write(body); }
    }

    /**
     * stop(0) closes the listener without waiting, and shutdownNow interrupts worker threads.
     */
    @Override public void close() { server.stop(0); executor.shutdownNow(); }
}
