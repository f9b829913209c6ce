package pritalio.core;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * The libretro cores Choccy Milk can use for each system, the ones installed in
 * {@code choccy/cores} under the home, and the one chosen for each system ({@code choccy.core.<id>},
 * empty for Automatic). Cores are downloaded from the libretro buildbot as
 * {@code <core>_libretro.<so|dylib|dll>.zip}; {@code -Dpritalio.coreBuildbot} names another folder.
 */
public final class CoreManager {
    /** The cores each system can use, the usual choice first. */
    private static final Map<String, List<String>> CATALOGUE = Map.ofEntries(
            Map.entry("nes", List.of("mesen", "nestopia", "fceumm", "quicknes")),
            Map.entry("snes", List.of("snes9x", "bsnes", "mesen-s")),
            Map.entry("gb", List.of("gambatte", "sameboy", "mgba", "gearboy")),
            Map.entry("gbc", List.of("gambatte", "sameboy", "mgba", "gearboy")),
            Map.entry("gba", List.of("mgba", "vbam", "vba_next")),
            Map.entry("sms", List.of("genesis_plus_gx", "picodrive", "gearsystem")),
            Map.entry("gg", List.of("genesis_plus_gx", "gearsystem")),
            Map.entry("genesis", List.of("genesis_plus_gx", "picodrive")),
            Map.entry("pce", List.of("mednafen_pce_fast", "mednafen_pce")),
            Map.entry("ps1", List.of("pcsx_rearmed", "swanstation", "mednafen_psx")),
            Map.entry("nds", List.of("melondsds", "melonds", "desmume")),
            Map.entry("n64", List.of("mupen64plus_next", "parallel_n64")),
            Map.entry("saturn", List.of("mednafen_saturn", "yabause")),
            Map.entry("psp", List.of("ppsspp")),
            Map.entry("dreamcast", List.of("flycast")),
            Map.entry("video", List.of("ffmpeg")));

    /** One core of a system's catalogue, and where it is installed (null when it isn't). */
    public record Entry(String id, Path installed) {
        @Override public String toString() {
            return id + (installed == null ? "" : " (installed)");
        }
    }

    private final Config config;

    public CoreManager(Config config) {
        this.config = config;
    }

    /** The cores a system can use; empty for a system with none. */
    public static List<String> catalogue(String systemId) {
        return CATALOGUE.getOrDefault(systemId, List.of());
    }

    private Path folder() {
        return config.home().resolve("choccy").resolve("cores");
    }

    /** The platform's library ending. */
    private static String extension() {
        var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("win") ? "dll" : os.contains("mac") ? "dylib" : "so";
    }

    private Path file(String coreId) {
        return folder().resolve(coreId + "_libretro." + extension());
    }

    public List<Entry> entries(String systemId) {
        var entries = new ArrayList<Entry>();
        for (var id : catalogue(systemId)) entries.add(new Entry(id, Files.isRegularFile(file(id)) ? file(id) : null));
        return entries;
    }

    /** Chooses a core for a system's next game; "" is Automatic. */
    public void select(String systemId, String coreId) {
        if (!coreId.isEmpty() && !catalogue(systemId).contains(coreId))
            throw new IllegalArgumentException(coreId + " can't play this system");
        config.set("choccy.core." + systemId, coreId.isEmpty() ? null : coreId);
        config.save();
    }

    public String selected(String systemId) {
        return config.get("choccy.core." + systemId, "");
    }

    /** The buildbot folder for this platform. */
    private static String buildbot() {
        var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        var platform = os.contains("win") ? "windows/x86_64" : os.contains("mac")
                ? "apple/osx/" + (Choccy.arch().equals("arm64") ? "arm64" : "x86_64")
                : "linux/" + (Choccy.arch().equals("arm64") ? "aarch64" : "x86_64");
        return System.getProperty("pritalio.coreBuildbot", "https://buildbot.libretro.com/nightly/" + platform + "/latest");
    }

    /** Downloads and installs a core; its path, or null when that failed. */
    public Path download(String systemId, String coreId) {
        if (!catalogue(systemId).contains(coreId)) return null;
        var target = file(coreId);
        var url = buildbot() + "/" + target.getFileName() + ".zip";
        try {
            Files.createDirectories(folder());
            var response = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(20)).build()
                    .send(HttpRequest.newBuilder(URI.create(url)).header("User-Agent", "WII-UU").build(),
                            HttpResponse.BodyHandlers.ofInputStream());
            try (var zip = new ZipInputStream(response.body())) {
                if (response.statusCode() != 200) throw new IOException(url + " answered " + response.statusCode());
                for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (!entry.getName().equals(target.getFileName().toString())) continue;
                    var part = target.resolveSibling(target.getFileName() + ".part");
                    Files.copy(zip, part, StandardCopyOption.REPLACE_EXISTING);
                    Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("[cores] installed " + target);
                    return target;
                }
            }
            throw new IOException(url + " holds no " + target.getFileName());
        } catch (IOException | IllegalArgumentException error) {
            System.err.println("[cores] " + coreId + ": " + error);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /**
     * The core a game of this system starts with: the chosen one, else the first one installed.
     * A missing one is downloaded first when {@code retroarch.download} allows it. Null when there
     * is none.
     */
    public Path coreFor(String systemId) {
        var chosen = selected(systemId);
        var wanted = chosen.isEmpty() ? entries(systemId).stream().filter(e -> e.installed() != null).findFirst()
                .map(Entry::id).orElse(catalogue(systemId).isEmpty() ? null : catalogue(systemId).get(0)) : chosen;
        if (wanted == null) return null;
        if (Files.isRegularFile(file(wanted))) return file(wanted);
        return config.getBool("retroarch.download", true) ? download(systemId, wanted) : null;
    }
}
