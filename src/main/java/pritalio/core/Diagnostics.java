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
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import pritalio.net.Json;

/**
 * Optional diagnostic sharing: with the player's consent, the recent lines of WII-UU's logs and its
 * version go to the archive server ({@code -Dpritalio.diagnostics=URL}) about every 15 minutes,
 * labelled with the player's PIN and this device's id, after credentials, home-folder names, URLs
 * and IP addresses are taken out. The player can stop sharing and have the device's reports deleted.
 */
public final class Diagnostics {
    private Diagnostics() {}

    private static final String URL = System.getProperty("pritalio.diagnostics", "");
    /** How many of the last lines of each log a report holds. */
    private static final int LINES = 200;
    private static final Pattern SECRET = Pattern.compile(
            "(?i)((?:password|passwd|token|secret|psk|key|auth\\w*|cookie|ticket)[\"']?\\s*[=:]\\s*[\"']?)[^\\s\"',;&]+");
    private static final Pattern BEARER = Pattern.compile("(?i)(bearer|basic)\\s+[A-Za-z0-9._~+/=-]+");
    private static final Pattern URLS = Pattern.compile("(?i)\\b[a-z][a-z0-9+.-]*://\\S+");
    private static final Pattern HOMES = Pattern.compile("(?i)(/home/|/Users/|[A-Z]:\\\\Users\\\\)[^/\\\\\\s]+");
    private static final Pattern IPV4 = Pattern.compile("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b");
    /** Full IPv6 addresses, and shortened ones with "::"; not times such as 12:30:05. */
    private static final Pattern IPV6 = Pattern.compile("(?i)(?<![\\w:])(?:(?:[0-9a-f]{1,4}:){7}[0-9a-f]{1,4}"
            + "|(?:[0-9a-f]{1,4}(?::[0-9a-f]{1,4})*)?::(?:[0-9a-f]{1,4}(?::[0-9a-f]{1,4})*)?)(?![\\w:])");
    private static ScheduledExecutorService reporter;

    /** Keeps the player's consent and PIN. */
    public static void enable(Config config, String pin) throws IOException {
        config.set("diagnostics.enabled", "true");
        config.set("diagnostics.pin", pin);
        config.saveChecked();
    }

    /** Stops sharing: no more reports are sent. */
    public static void disable(Config config) throws IOException {
        config.set("diagnostics.enabled", "false");
        config.saveChecked();
    }

    /** Asks the archive server to delete the reports of this device. */
    public static void requestDeletion(Config config) throws IOException, InterruptedException {
        archive("?device=" + URLEncoder.encode(device(config), StandardCharsets.UTF_8), HttpRequest.newBuilder().DELETE());
    }

    /** Sends a request to the archive server, at its address with {@code query}; fails unless it was taken. */
    private static void archive(String query, HttpRequest.Builder request) throws IOException, InterruptedException {
        if (URL.isBlank()) throw new IOException("no archive server is set (-Dpritalio.diagnostics)");
        var response = HttpClient.newHttpClient().send(request.uri(URI.create(URL + query))
                .timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.discarding());
        if (response.statusCode() / 100 != 2) throw new IOException("the archive answered " + response.statusCode());
    }

    /** The id that this device's reports carry, made once and kept in the settings. */
    private static String device(Config config) {
        String id = config.get("diagnostics.device", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            config.set("diagnostics.device", id);
            config.save();
        }
        return id;
    }

    /** Sends a report soon, then about every 15 minutes, while sharing is on. */
    public static synchronized void runSoon(Config config, String version) {
        if (!config.getBool("diagnostics.enabled", false) || reporter != null) return;
        reporter = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "diagnostics");
            thread.setDaemon(true);
            return thread;
        });
        reporter.scheduleWithFixedDelay(() -> {
            if (!config.getBool("diagnostics.enabled", false)) return;
            try {
                send(config, version);
            } catch (IOException | RuntimeException error) {
                System.err.println("[diagnostics] not sent: " + error.getMessage());
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }, 5, 15 * 60, TimeUnit.SECONDS);
    }

    /** Sends one report of the logs' recent lines. */
    static void send(Config config, String version) throws IOException, InterruptedException {
        var lines = new StringBuilder();
        Path logs = config.logDir();
        if (Files.isDirectory(logs)) {
            try (Stream<Path> files = Files.list(logs)) {
                for (Path log : files.filter(f -> f.toString().endsWith(".log")).sorted().toList()) {
                    List<String> all = Files.readAllLines(log, java.nio.charset.StandardCharsets.UTF_8);
                    lines.append("== ").append(log.getFileName()).append('\n');
                    for (String line : all.subList(Math.max(0, all.size() - LINES), all.size())) lines.append(line).append('\n');
                }
            }
        }
        String body = new Json().obj().kv("version", version).kv("pin", config.get("diagnostics.pin", "")).kv("device", device(config))
                .kv("log", redact(lines.toString(), config)).endObj().toString();
        archive("", HttpRequest.newBuilder().header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /** The text with credentials, home-folder names, URLs and IP addresses taken out. */
    static String redact(String text, Config config) {
        String home = System.getProperty("user.home", "");
        if (home.length() > 1) text = text.replace(home, "~");
        text = text.replace(config.home().toAbsolutePath().toString(), "[data]");
        text = BEARER.matcher(text).replaceAll("$1 [hidden]");
        text = SECRET.matcher(text).replaceAll("$1[hidden]");
        text = URLS.matcher(text).replaceAll("[url]");
        text = HOMES.matcher(text).replaceAll("$1[user]");
        text = IPV4.matcher(text).replaceAll("[ip]");
        return IPV6.matcher(text).replaceAll("[ip]");
    }
}
