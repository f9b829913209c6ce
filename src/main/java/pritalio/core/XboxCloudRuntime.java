package pritalio.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * What Xbox Cloud Gaming runs on: node, Chromium, and the backend service ({@code service.cjs},
 * with what it reads) in {@code xcloud} under the home. The service is copied in from the folder
 * that {@code -Dpritalio.xcloudService} names.
 */
public final class XboxCloudRuntime {
    private XboxCloudRuntime() {}

    private static final String SERVICE = System.getProperty("pritalio.xcloudService", "");
    private static volatile boolean installing;

    public static Path home(Config config) {
        return config.home().resolve("xcloud");
    }

    /** True when node, Chromium and the service are all there. */
    public static boolean ready(Config config) {
        return onPath("node") != null && chromium(config) != null && Files.isRegularFile(home(config).resolve("service.cjs"));
    }

    public static boolean installing() {
        return installing;
    }

    /** Chromium as the system has it, or null. */
    public static Path chromium(Config config) {
        for (String name : List.of("chromium", "chromium-browser", "google-chrome")) {
            Path found = onPath(name);
            if (found != null) return found;
        }
        return null;
    }

    private static Path onPath(String command) {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (!dir.isEmpty() && Files.isExecutable(Path.of(dir, command))) return Path.of(dir, command);
        }
        return null;
    }

    /**
     * Sets up what is missing on a thread of its own, telling {@code progress} each step;
     * {@link #installing()} is false before the last message.
     */
    public static synchronized void install(Config config, Consumer<String> progress) {
        if (installing) return;
        installing = true;
        Thread install = new Thread(() -> {
            String last;
            try {
                progress.accept("Looking for node…");
                if (onPath("node") == null) throw new IOException("node is missing: sudo apt install nodejs");
                progress.accept("Looking for Chromium…");
                if (chromium(config) == null) throw new IOException("Chromium is missing: sudo apt install chromium");
                progress.accept("Copying the Xbox service…");
                syncBundledService(config);
                last = "The Xbox Cloud runtime is installed.";
            } catch (IOException error) {
                last = "Couldn't install the Xbox Cloud runtime: " + error.getMessage();
            }
            installing = false;
            progress.accept(last);
        }, "xcloud-install");
        install.setDaemon(true);
        install.start();
    }

    /** Copies the service this build carries into the runtime's home. */
    public static void syncBundledService(Config config) throws IOException {
        if (SERVICE.isBlank()) {
            if (Files.isRegularFile(home(config).resolve("service.cjs"))) return;
            throw new IOException("this build carries no Xbox service");
        }
        Path from = Path.of(SERVICE);
        Files.createDirectories(home(config));
        try (Stream<Path> files = Files.list(from)) {
            for (Path file : files.filter(Files::isRegularFile).toList())
                Files.copy(file, home(config).resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
