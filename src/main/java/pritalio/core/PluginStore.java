package pritalio.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * The apps installed beside the games: Xbox Cloud Gaming, which WII-UU carries, and each native
 * plugin in a folder under {@code plugins} in the home, described by its {@code plugin.properties}
 * ({@code name}, and the {@code command} that runs it from that folder).
 */
public final class PluginStore {
    private PluginStore() {}

    /** Xbox Cloud Gaming's id. */
    public static final String XBOX_CLOUD = "xcloud";

    /** An installed app: its id, its name, its folder, and its command (null for Xbox Cloud). */
    public record Entry(String id, String name, Path folder, String command) {}

    /** The processes each app started, by app id, until the app closes or WII-UU quits. */
    private static final Map<String, List<Process>> EXTERNAL = new ConcurrentHashMap<>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> EXTERNAL.values().forEach(PluginStore::end), "plugin-processes"));
    }

    /** The installed apps: Xbox Cloud first, then the plugins by folder name. */
    public static List<Entry> entries(Config config) {
        var entries = new ArrayList<Entry>();
        entries.add(new Entry(XBOX_CLOUD, "Xbox Cloud Gaming", XboxCloudRuntime.home(config), null));
        Path plugins = config.home().resolve("plugins");
        if (!Files.isDirectory(plugins)) return entries;
        try (Stream<Path> folders = Files.list(plugins)) {
            for (Path folder : folders.sorted().toList()) {
                Path about = folder.resolve("plugin.properties");
                if (!Files.isRegularFile(about)) continue;
                var properties = new Properties();
                try (InputStream in = Files.newInputStream(about)) {
                    properties.load(in);
                }
                String command = properties.getProperty("command", "").strip();
                if (command.isEmpty()) continue;
                String id = folder.getFileName().toString();
                entries.add(new Entry(id, properties.getProperty("name", id).strip(), folder, command));
            }
        } catch (IOException error) {
            System.err.println("[plugins] " + error.getMessage());
        }
        return entries;
    }

    /** Keeps a process an app started, so that it ends with the app or with WII-UU. */
    public static void trackExternal(Config config, Entry entry, Process process) {
        List<Process> started = EXTERNAL.computeIfAbsent(entry.id(), id -> new CopyOnWriteArrayList<>());
        started.removeIf(old -> !old.isAlive());
        started.add(process);
    }

    /** Ends what an app started, when the app closes. */
    public static void closeExternal(Entry entry) {
        List<Process> started = EXTERNAL.remove(entry.id());
        if (started != null) end(started);
    }

    private static void end(List<Process> processes) {
        for (Process process : processes) {
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
        }
    }
}
