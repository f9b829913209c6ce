package pritalio.core;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/** The games in each system's ROM folder, found by their file extensions. */
public final class Library {
    /** The games of one scan, per system id in menu order. */
    public record Snapshot(Map<String, List<Game>> games) {
        public int total() {
            return games.values().stream().mapToInt(List::size).sum();
        }

        public Optional<Game> find(String systemId, String gameId) {
            return games.getOrDefault(systemId, List.of()).stream().filter(g -> g.id().equals(gameId)).findFirst();
        }
    }

    private final Config config;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private volatile Snapshot snapshot = new Snapshot(Map.of());

    public Library(Config config) {
        this.config = config;
    }

    /** The last scan's games. */
    public Snapshot snapshot() {
        return snapshot;
    }

    /** Tells {@code listener}, on the scanning thread, whenever a scan has finished. */
    public void onChange(Runnable listener) {
        listeners.add(listener);
    }

    /** Scans every system's ROM folder now. */
    public synchronized Snapshot rescan() {
        var games = new LinkedHashMap<String, List<Game>>();
        for (var system : Systems.ALL) {
            var found = new ArrayList<Game>();
            var dir = config.romDir(system);
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.list(dir)) {
                    for (var file : files.filter(Files::isRegularFile).sorted(Comparator.comparing(Path::toString)).toList()) {
                        var name = file.getFileName().toString();
                        int dot = name.lastIndexOf('.');
                        if (dot <= 0 || !system.extensions().contains(name.substring(dot + 1).toLowerCase(Locale.ROOT))) continue;
                        // The id goes into URLs as it is, so it is the file name percent-encoded.
                        var id = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
                        found.add(new Game(system, id, name.substring(0, dot), file));
                    }
                } catch (IOException error) {
                    System.err.println("[library] " + dir + ": " + error.getMessage());
                }
            }
            if (!found.isEmpty()) games.put(system.id(), List.copyOf(found));
        }
        snapshot = new Snapshot(java.util.Collections.unmodifiableMap(games));
        for (var listener : listeners) listener.run();
        return snapshot;
    }

    /** Scans on a thread of its own. */
    public void rescanAsync() {
        var scan = new Thread(this::rescan, "library-scan");
        scan.setDaemon(true);
        scan.start();
    }
}
