package pritalio.screen;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pritalio.core.Config;

/** Native helpers that WII-UU builds on the computer it runs on. */
public final class ScreenStreamer {
    private ScreenStreamer() {}

    /**
     * The helper {@code name} in the home's {@code bin}, compiled once with swiftc from the bundled
     * source {@code pritalio/screen/<source>.swift}; null off macOS, or when it can't be built.
     */
    public static Path buildSwift(Config config, String name, String source) {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) return null;
        Path binary = config.home().resolve("bin").resolve(name);
        if (Files.isExecutable(binary)) return binary;
        try (InputStream code = ScreenStreamer.class.getResourceAsStream(source + ".swift")) {
            if (code == null) return null;
            Files.createDirectories(binary.getParent());
            Path file = Files.createTempFile(name, ".swift");
            try {
                Files.copy(code, file, StandardCopyOption.REPLACE_EXISTING);
                Process swiftc = new ProcessBuilder("swiftc", "-O", "-o", binary.toString(), file.toString())
                        .redirectErrorStream(true).start();
                String output = new String(swiftc.getInputStream().readAllBytes());
                if (!swiftc.waitFor(5, TimeUnit.MINUTES) || swiftc.exitValue() != 0) {
                    System.err.println("[swift] " + name + ": " + output.strip());
                    return null;
                }
                return binary;
            } finally {
                Files.deleteIfExists(file);
            }
        } catch (IOException error) {
            System.err.println("[swift] " + name + ": " + error.getMessage());
            return null;
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
