package pritalio.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * WII-UU's settings, kept as a properties file in its home, and the folders it keeps its data in.
 * The home is {@code ~/.pritalio}, unless {@code PRITALIO_HOME} names another folder or
 * {@link #selectHome} chose one.
 */
public final class Config {
    private static final String FILE = "config.properties";
    private volatile Path home;
    private final Properties values = new Properties();
    /** The chosen profile's id; null means the first profile. */
    private volatile String user;

    /** Reads the settings of the home at {@code home}; a home without settings starts empty. */
    public Config(Path home) {
        this.home = home;
        read();
    }

    /** Goes on from {@code home}, where the data was moved: its settings replace these. */
    public void moveTo(Path home) {
        this.home = home;
        values.clear();
        read();
    }

    private void read() {
        var file = home.resolve(FILE);
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                values.load(in);
            } catch (IOException error) {
                System.err.println("[config] couldn't read " + file + ": " + error.getMessage());
            }
        }
    }

    /** The file outside every home that remembers the home {@link #selectHome} chose. */
    private static Path choice() {
        return Path.of(System.getProperty("user.home"), ".pritalio-home");
    }

    /** The home in use: PRITALIO_HOME, else the one selectHome chose, else {@code ~/.pritalio}. */
    public static Path locate() {
        var fixed = System.getenv("PRITALIO_HOME");
        if (fixed != null && !fixed.isBlank()) return Path.of(fixed);
        try {
            if (Files.isRegularFile(choice())) {
                var chosen = Path.of(Files.readString(choice(), StandardCharsets.UTF_8).strip());
                if (Files.isDirectory(chosen)) return chosen;
            }
        } catch (IOException | RuntimeException unreadable) {
            System.err.println("[config] chosen home unreadable: " + unreadable.getMessage());
        }
        return Path.of(System.getProperty("user.home"), ".pritalio");
    }

    /** Makes {@code home} the home from now on, and points Choccy at it. */
    public static void selectHome(Path home) throws IOException {
        Files.writeString(choice(), home.toAbsolutePath() + "\n", StandardCharsets.UTF_8);
        Choccy.setHome(home);
    }

    public Path home() {
        return home;
    }

    /** Where the ROM folders are: {@code roms.base}, else {@code roms} in the home. */
    public Path romBase() {
        var base = get("roms.base", "");
        return base.isBlank() ? home.resolve("roms") : Path.of(base);
    }

    /** The ROM folder of a system: {@code system.<id>.romdir}, else its id under the ROM base. */
    public Path romDir(GameSystem system) {
        var dir = get("system." + system.id() + ".romdir", "");
        return dir.isBlank() ? romBase().resolve(system.id()) : Path.of(dir);
    }

    /** Scratch space, which is never copied along with the data. */
    public Path tempDir() {
        return home.resolve("tmp");
    }

    public Path logDir() {
        return home.resolve("logs");
    }

    /** Plays as the profile with this id from now on. */
    public void selectUser(String id) {
        user = id;
    }

    /** The chosen profile's own folder. */
    public Path userHome() {
        var id = user;
        if (id == null) id = Users.list(home).get(0).id();
        return Users.folder(home).resolve(id);
    }

    public String get(String key, String fallback) {
        return values.getProperty(key, fallback);
    }

    public boolean getBool(String key, boolean fallback) {
        var value = values.getProperty(key);
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    public int getInt(String key, int fallback) {
        try {
            var value = values.getProperty(key);
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException unreadable) {
            return fallback;
        }
    }

    /** Sets a key, or removes it when {@code value} is null. Nothing is written until a save. */
    public void set(String key, String value) {
        if (value == null) values.remove(key);
        else values.setProperty(key, value);
    }

    /** Writes the settings, telling stderr when that fails. */
    public void save() {
        try {
            saveChecked();
        } catch (IOException error) {
            System.err.println("[config] couldn't save: " + error.getMessage());
        }
    }

    /** Writes the settings through a temporary file, so a failed write leaves the old ones. */
    public synchronized void saveChecked() throws IOException {
        Files.createDirectories(home);
        var part = home.resolve(FILE + ".tmp");
        try (OutputStream out = Files.newOutputStream(part)) {
            values.store(out, "WII-UU settings");
        }
        Files.move(part, home.resolve(FILE), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The people who play on this computer. Each profile is a folder under {@code users} in the
     * home, named by its id; the name players see is in its {@code profile.properties}.
     */
    public static final class Users {
        private Users() {}

        public record Profile(String id, String name) {}

        static Path folder(Path home) {
            return home.resolve("users");
        }

        /** The profiles under {@code home}, by id; with none yet, a first one is made. */
        public static List<Profile> list(Path home) {
            var profiles = new ArrayList<Profile>();
            try {
                if (Files.isDirectory(folder(home))) {
                    try (Stream<Path> dirs = Files.list(folder(home))) {
                        for (var dir : dirs.filter(Files::isDirectory).sorted().toList()) {
                            var id = dir.getFileName().toString();
                            var about = new Properties();
                            var file = dir.resolve("profile.properties");
                            if (Files.isRegularFile(file)) {
                                try (InputStream in = Files.newInputStream(file)) {
                                    about.load(in);
                                }
                            }
                            var name = about.getProperty("name", "").strip();
                            profiles.add(new Profile(id, name.isEmpty() ? id : name));
                        }
                    }
                }
                if (profiles.isEmpty()) {
                    var first = Files.createDirectories(folder(home).resolve("player1"));
                    Files.writeString(first.resolve("profile.properties"), "name=Player 1\n", StandardCharsets.UTF_8);
                    profiles.add(new Profile("player1", "Player 1"));
                }
            } catch (IOException error) {
                System.err.println("[config] users: " + error.getMessage());
                if (profiles.isEmpty()) profiles.add(new Profile("player1", "Player 1"));
            }
            return profiles;
        }
    }
}
