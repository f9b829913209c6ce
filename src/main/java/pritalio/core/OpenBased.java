package pritalio.core;

import java.io.IOException;
import java.net.URI;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client of an OpenBased media library server ({@code -Dpritalio.openBased=URL}). It reads
 * {@code GET /items}, {@code {"items": [...], "recent": [ids]}}, in the background, and a title's
 * details from {@code GET /items/ID}. Posters, backdrops and the media themselves are cached as
 * files in {@code cinema} under the home, from {@code /images/ID/poster}, {@code /images/ID/backdrop}
 * and {@code /media/ID}. Nothing here blocks its caller.
 */
public final class OpenBased {
    private static final String URL = System.getProperty("pritalio.openBased", "http://localhost:8700");
    /** How old the list may grow before it is read again. */
    private static final long STALE_MS = 15_000;
    private static volatile String lastProblem;

    /**
     * One title: MOVIE, EPISODE or TRACK. Episodes carry their series, season and episode. Watch
     * progress is {@code position} of {@code seconds}. The poster is a cached file, or null.
     */
    public record Item(String id, String title, String type, String series, Integer season, Integer episode,
            Integer year, boolean isEpisode, boolean continuing, double progress, double seconds, double position,
            Path poster, Game game) {
    }

    /** What the details of a title add: its overview, a cached backdrop or null, minutes, genres. */
    public record Detail(String overview, Path backdrop, Integer runtime, List<String> genres) {
    }

    private final Path cache;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    private final ExecutorService background = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "openbased");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Detail> details = new ConcurrentHashMap<>();
    private final Map<String, Boolean> loading = new ConcurrentHashMap<>();
    private volatile List<Item> items = List.of();
    private volatile List<String> recent = List.of();
    private volatile String listing;
    private volatile long readAt;
    private volatile boolean reading;

    public OpenBased(Config config) {
        cache = config.home().resolve("cinema");
    }

    /** Why the library couldn't be read the last time, or null when it could. */
    public static String lastProblem() {
        return lastProblem;
    }

    /** The library's titles: the same list until the library changes. Reads it again when stale. */
    public List<Item> items() {
        if (!reading && System.currentTimeMillis() - readAt > STALE_MS) {
            reading = true;
            background.execute(this::read);
        }
        return items;
    }

    /** True while the list is being read. */
    public boolean reading() {
        return reading;
    }

    /** The ids of the titles added last, newest first. */
    public List<String> recentlyAdded() {
        return recent;
    }

    /** The title's details when loaded; else null, and {@code onLoaded} runs once they are. */
    public Detail detail(String id, Runnable onLoaded) {
        Detail detail = details.get(id);
        if (detail == null && loading.putIfAbsent(id, true) == null) {
            background.execute(() -> {
                try {
                    var o = MiniJson.object(MiniJson.parse(get("/items/" + encode(id))));
                    var genres = new ArrayList<String>();
                    var list = MiniJson.array(o.get("genres"));
                    if (list != null) for (Object genre : list) if (genre instanceof String name) genres.add(name);
                    Double runtime = MiniJson.number(o.get("runtime"));
                    details.put(id, new Detail(MiniJson.string(o.get("overview")), image(id, "backdrop"),
                            runtime == null ? null : runtime.intValue(), List.copyOf(genres)));
                    onLoaded.run();
                } catch (IOException | RuntimeException error) {
                    lastProblem = "OpenBased: " + error.getMessage();
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                } finally {
                    loading.remove(id);
                }
            });
        }
        return detail;
    }

    /** The game's media file, fetched into the cache if it isn't there yet. Blocks; call it off the Swing thread. */
    public Path fetch(Game game) throws IOException, InterruptedException {
        if (Files.isRegularFile(game.path())) return game.path();
        if (!download("/media/" + encode(game.id()), game.path())) throw new IOException("OpenBased no longer has it");
        return game.path();
    }

    private void read() {
        try {
            String body = get("/items");
            if (!body.equals(listing)) {
                var o = MiniJson.object(MiniJson.parse(body));
                var video = Systems.ALL.stream().filter(s -> s.id().equals("video")).findFirst().orElseThrow();
                var read = new ArrayList<Item>();
                for (Object node : MiniJson.array(o.get("items"))) {
                    var m = MiniJson.object(node);
                    String id = MiniJson.string(m.get("id")), type = MiniJson.string(m.get("type"));
                    String title = MiniJson.string(m.get("title")), file = MiniJson.string(m.get("file"));
                    if (id == null || type == null) continue;
                    double seconds = number(m.get("seconds")), position = number(m.get("position"));
                    double progress = seconds > 0 ? Math.min(1, position / seconds) : 0;
                    String extension = file != null && file.contains(".") ? file.substring(file.lastIndexOf('.')) : "";
                    var game = new Game(video, id, title == null ? id : title,
                            cache.resolve("media").resolve(id.replaceAll("[^A-Za-z0-9._-]", "_") + extension));
                    read.add(new Item(id, title, type, MiniJson.string(m.get("series")), integer(m.get("season")),
                            integer(m.get("episode")), integer(m.get("year")), "EPISODE".equals(type), position > 0,
                            progress, seconds, position, image(id, "poster"), game));
                }
                var ids = new ArrayList<String>();
                var list = MiniJson.array(o.get("recent"));
                if (list != null) for (Object id : list) if (id instanceof String text) ids.add(text);
                recent = List.copyOf(ids);
                items = List.copyOf(read);
                listing = body;
            }
            lastProblem = null;
        } catch (IOException | RuntimeException error) {
            lastProblem = "OpenBased can't be read at " + URL + ": "
                    + (error instanceof java.net.ConnectException ? "nothing answers there" : error.getMessage());
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        } finally {
            readAt = System.currentTimeMillis();
            reading = false;
        }
    }

    /** A title's image, cached under the home; null when the server has none. */
    private Path image(String id, String kind) throws IOException, InterruptedException {
        Path file = cache.resolve("images").resolve(id.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + kind);
        if (Files.isRegularFile(file)) return file;
        return download("/images/" + encode(id) + "/" + kind, file) ? file : null;
    }

    /** Fetches a file into place; false when the server has no such file. */
    private boolean download(String path, Path file) throws IOException, InterruptedException {
        Files.createDirectories(file.getParent());
        Path part = file.resolveSibling(file.getFileName() + ".part");
        var response = http.send(HttpRequest.newBuilder(URI.create(URL + path)).timeout(Duration.ofSeconds(60)).build(),
                HttpResponse.BodyHandlers.ofFile(part));
        if (response.statusCode() == 404) {
            Files.deleteIfExists(part);
            return false;
        }
        if (response.statusCode() != 200) {
            Files.deleteIfExists(part);
            throw new IOException(path + " answered " + response.statusCode());
        }
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    private String get(String path) throws IOException, InterruptedException {
        var response = http.send(HttpRequest.newBuilder(URI.create(URL + path)).timeout(Duration.ofSeconds(15)).build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) throw new IOException(path + " answered " + response.statusCode());
        return response.body();
    }

    private static String encode(String id) {
        return URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static double number(Object value) {
        Double number = MiniJson.number(value);
        return number == null ? 0 : number;
    }

    private static Integer integer(Object value) {
        Double number = MiniJson.number(value);
        return number == null ? null : number.intValue();
    }
}
