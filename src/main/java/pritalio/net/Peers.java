package pritalio.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import pritalio.core.Config;
import pritalio.core.GameSystem;
import pritalio.core.Systems;

/**
 * The other computers of the household, kept in {@code peers.properties} in the home as
 * {@code ID=NAME,HOST:PORT}, and this computer's server for them on {@code peer.port}. Each
 * request names its sender's {@code peer.id} in an {@code X-Peer} header, and unknown senders are
 * refused. The server answers ping, the list of games and their download, the battery saves, and
 * hands the rest (power, probe, play) to SplitPlay.
 */
public final class Peers {
    public static final int PORT = 26780;

    /** Another computer: its id, the name it goes by, and where its server is. */
    public static final class Link {
        final String id;
        private final String name, host;
        private final int port;

        Link(String id, String name, String host, int port) {
            this.id = id;
            this.name = name;
            this.host = host;
            this.port = port;
        }

        public String name() {
            return name;
        }

        public String host() {
            return host;
        }
    }

    private final Config config;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
    private SplitPlay split;

    public Peers(Config config) {
        this.config = config;
    }

    /** This computer's id among its peers, made once. */
    private String myId() {
        String id = config.get("peer.id", "");
        if (id.isEmpty()) {
            byte[] bytes = new byte[8];
            new java.security.SecureRandom().nextBytes(bytes);
            id = HexFormat.of().formatHex(bytes);
            config.set("peer.id", id);
            config.save();
        }
        return id;
    }

    public String myName() {
        return config.get("peer.name", System.getenv().getOrDefault("HOSTNAME", "This computer"));
    }

    public List<Link> links() {
        var links = new ArrayList<Link>();
        Path file = config.home().resolve("peers.properties");
        if (!Files.isRegularFile(file)) return links;
        var properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException error) {
            System.err.println("[peers] " + error.getMessage());
            return links;
        }
        for (String id : properties.stringPropertyNames().stream().sorted().toList()) {
            String[] value = properties.getProperty(id).split(",", 2);
            if (value.length < 2 || value[1].lastIndexOf(':') < 0) continue;
            String where = value[1].strip();
            try {
                links.add(new Link(id, value[0].strip(), where.substring(0, where.lastIndexOf(':')),
                        Integer.parseInt(where.substring(where.lastIndexOf(':') + 1))));
            } catch (NumberFormatException error) {
                System.err.println("[peers] bad port for " + id);
            }
        }
        return links;
    }

    /** True when the peer's server answers. */
    public boolean online(Link link) {
        try {
            return call(link, "/api/peer/ping", null, Duration.ofSeconds(2), HttpResponse.BodyHandlers.discarding())
                    .statusCode() == 200;
        } catch (IOException error) {
            return false;
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** A request to a peer: a GET, or a form POST when there is a body. */
    public <T> HttpResponse<T> call(Link link, String path, String body, Duration timeout,
            HttpResponse.BodyHandler<T> handler) throws IOException, InterruptedException {
        var request = HttpRequest.newBuilder(URI.create("http://" + link.host + ":" + link.port + path))
                .timeout(timeout).header("X-Peer", myId());
        if (body != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return http.send(request.build(), handler);
    }

    /** Where a game of this computer is, for a path relative to its system's folder; null when it leaves it. */
    public Path gamePath(String system, String relative) {
        GameSystem found = Systems.ALL.stream().filter(s -> s.id().equals(system)).findFirst().orElse(null);
        if (found == null || relative == null || relative.isBlank()) return null;
        Path base = config.romDir(found).toAbsolutePath().normalize();
        Path file = base.resolve(relative).normalize();
        return file.startsWith(base) && !file.equals(base) ? file : null;
    }

    /** Downloads a peer's game into {@code dest}, checking its size. */
    public void fetchGame(Link link, String system, String relative, long size, Path dest)
            throws IOException, InterruptedException {
        Files.createDirectories(dest.getParent());
        Path part = dest.resolveSibling(dest.getFileName() + ".part");
        var response = call(link, "/api/peer/game?s=" + encode(system) + "&f=" + encode(relative), null,
                Duration.ofMinutes(30), HttpResponse.BodyHandlers.ofFile(part));
        if (response.statusCode() != 200 || Files.size(part) != size) {
            Files.deleteIfExists(part);
            throw new IOException("the game couldn't be fetched from " + link.name());
        }
        Files.move(part, dest, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The battery save of a game, by its file name, in this profile's saves. */
    private Path save(String system, String file) {
        String stem = file.replaceFirst("\\.[^.]+$", "");
        if (stem.isBlank() || stem.contains("/") || stem.contains("\\") || stem.startsWith(".")) return null;
        return config.userHome().resolve("saves").resolve(system).resolve(stem + ".srm");
    }

    /**
     * Brings the battery saves of a game played on a peer in step: the newer of the two is copied
     * over the older one, so the peer starts from this save and this one ends with the peer's.
     */
    public void syncGame(Link link, String system, String file) {
        Path here = save(system, file);
        if (here == null) return;
        String query = "/api/peer/save?s=" + encode(system) + "&f=" + encode(file);
        try {
            var theirs = call(link, query, null, Duration.ofSeconds(20), HttpResponse.BodyHandlers.ofByteArray());
            long theirTime = Long.parseLong(theirs.headers().firstValue("X-Modified").orElse("0"));
            long ourTime = Files.isRegularFile(here) ? Files.getLastModifiedTime(here).toMillis() : 0;
            if (theirs.statusCode() == 200 && theirTime > ourTime) {
                Files.createDirectories(here.getParent());
                Files.write(here, theirs.body());
            } else if (ourTime > theirTime) {
                var request = HttpRequest.newBuilder(URI.create("http://" + link.host + ":" + link.port + query))
                        .header("X-Peer", myId()).POST(HttpRequest.BodyPublishers.ofFile(here)).build();
                http.send(request, HttpResponse.BodyHandlers.discarding());
            }
        } catch (IOException | RuntimeException error) {
            System.err.println("[peers] saves of " + file + " not in step: " + error.getMessage());
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    public static Collection<GameSystem> gameSystems() {
        return Systems.ALL;
    }

    /**
     * Starts this computer's server for its peers and split play with the given games side; the
     * measurements stay warm while {@code choccy.split} is on.
     */
    public SplitPlay start(SplitPlay.Games games) throws IOException {
        split = new SplitPlay(config, this, games);
        HttpServer server = HttpServer.create(new InetSocketAddress(config.getInt("peer.port", PORT)), 16);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "peers-http");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/api/peer/", this::handle);
        server.start();
        split.keepWarm();
        return split;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String caller = exchange.getRequestHeaders().getFirst("X-Peer");
            Link link = links().stream().filter(l -> l.id.equals(caller)).findFirst().orElse(null);
            if (link == null) {
                replyJson(exchange, 403, new Json().obj().kv("error", "not a peer of this computer").endObj());
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            switch (path) {
                case "/api/peer/ping" -> replyJson(exchange, 200, new Json().obj().kv("name", myName()).endObj());
                case "/api/peer/roms" -> replyJson(exchange, 200, roms());
                case "/api/peer/game" -> {
                    Path game = gamePath(query.get("s"), query.get("f"));
                    if (game == null || !Files.isRegularFile(game)) {
                        replyJson(exchange, 404, new Json().obj().kv("error", "no such game").endObj());
                        return;
                    }
                    exchange.sendResponseHeaders(200, Files.size(game));
                    Files.copy(game, exchange.getResponseBody());
                }
                case "/api/peer/save" -> {
                    Path save = save(query.getOrDefault("s", ""), query.getOrDefault("f", ""));
                    if (save == null || Systems.ALL.stream().noneMatch(s -> s.id().equals(query.get("s")))) {
                        replyJson(exchange, 404, new Json().obj().kv("error", "no such game").endObj());
                    } else if ("POST".equals(exchange.getRequestMethod())) {
                        Files.createDirectories(save.getParent());
                        Files.write(save, exchange.getRequestBody().readNBytes(16 * 1024 * 1024));
                        replyJson(exchange, 200, new Json().obj().kv("ok", true).endObj());
                    } else if (Files.isRegularFile(save)) {
                        exchange.getResponseHeaders().set("X-Modified",
                                Long.toString(Files.getLastModifiedTime(save).toMillis()));
                        exchange.sendResponseHeaders(200, Files.size(save));
                        Files.copy(save, exchange.getResponseBody());
                    } else {
                        replyJson(exchange, 404, new Json().obj().kv("error", "no save").endObj());
                    }
                }
                default -> {
                    if (!split.handle(exchange, path, link, query))
                        replyJson(exchange, 404, new Json().obj().kv("error", "not found").endObj());
                }
            }
        }
    }

    /** Every game of every system here: its system, its path in the system's folder, its size. */
    private Json roms() throws IOException {
        Json json = new Json().obj().key("files").arr();
        for (GameSystem system : Systems.ALL) {
            Path base = config.romDir(system);
            if (!Files.isDirectory(base)) continue;
            try (Stream<Path> files = Files.walk(base)) {
                for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                    json.obj().kv("s", system.id()).kv("f", base.relativize(file).toString().replace('\\', '/'))
                            .kv("n", (double) Files.size(file)).endObj();
                }
            }
        }
        return json.endArr().endObj();
    }

    public static void replyJson(HttpExchange exchange, int status, Json json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The fields of a form or query string. */
    public static Map<String, String> form(String text) {
        var fields = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty()) return fields;
        for (String item : text.split("&")) {
            String[] kv = item.split("=", 2);
            if (kv.length == 2) fields.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** A request's body as text, up to {@code max} bytes. */
    public static String requestBody(HttpExchange exchange, int max) throws IOException {
        return new String(exchange.getRequestBody().readNBytes(max), StandardCharsets.UTF_8);
    }

    public static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
