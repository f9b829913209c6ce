package pritalio.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pritalio.input.PadButton;

/**
 * Runs games through Choccy Milk: a core in a child JVM that streams its frames back over a pipe
 * and takes input as text commands.
 */
public final class Choccy {
    private Choccy() {}

    /** Where WII-UU lives. */
    private static volatile Path home = Path.of(System.getProperty("user.home"), ".pritalio");
    /** The JVM to run Choccy Milk in: WII-UU's own if it is new enough, else one found elsewhere. */
    private static volatile Path javaExe;
    private static volatile boolean looked;

    /** Re-points WII-UU's home and forgets the JVM found so far. */
    public static synchronized void setHome(Path home) {
        Choccy.home = home;
        looked = false;
        javaExe = null;
    }

    /** The JVM WII-UU downloaded for Choccy Milk, kept out of the way of anything else's. */
    private static Path ownJre() {
        return home.resolve("choccy").resolve("jre");
    }

    /**
     * True when this copy of WII-UU carries Choccy Milk and has a JVM (22+) to run it with.
     */
    public static boolean available() {
        // The resource is absent when the build JDK was too old to have compiled Choccy Milk.
        return built() && java() != null;
    }

    /** True when this build carries {@code ChoccyMilk} at all (it is compiled only on a new JDK). */
    static boolean built() {
        return Choccy.class.getResource("/pritalio/choccy/ChoccyMilk.class") != null;
    }

    /**
     * Why Choccy Milk can't run, or null when it can (or when a JVM for it can be downloaded).
     */
    public static String unavailable() {
        if (!built()) {
            return "This copy of WII-UU was built without Choccy Milk (by a JDK older than 22): update WII-UU, or run install.sh again";
        }
        if (java() == null && !canGetJava()) {
            var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            return "Choccy Milk needs Java 22 or newer next to WII-UU's" + (os.contains("linux")
                    ? ": sudo apt install openjdk-25-jre"
                    : os.contains("mac") ? ": brew install openjdk" : ": install a current Java (JDK 25)");
        }
        return null;
    }

    /**
     * The java binary (22+) to run Choccy Milk with — WII-UU's own if it is new enough and native,
     * else one in WII-UU's home, else one installed on the system — or null. Cached.
     */
    public static Path java() {
        if (looked) return javaExe;
        synchronized (Choccy.class) {
            if (looked) return javaExe;
            // A translated (x86_64-on-ARM) JVM is passed over in favour of a native one.
            if (Runtime.version().feature() >= 22 && !translated()) {
                javaExe = ProcessHandle.current().info().command().map(Path::of).orElse(null);
            }
            if (javaExe == null) {
                // A JRE WII-UU obtained for Choccy Milk is preferred to a system Java.
                javaExe = findJava(List.of(ownJre()));
            }
            if (javaExe == null) {
                javaExe = findJava(List.of());
            }
            looked = true;
            if (javaExe != null) System.out.println("[choccy] runs on " + javaExe);
            return javaExe;
        }
    }

    /** The newest java binary ≥ 22 under the {@code extra} roots, or, with none, in the usual system homes. */
    private static Path findJava(List<Path> extra) {
        var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        var windows = os.contains("win");
        var homes = new ArrayList<>(extra);
        if (extra.isEmpty()) {
            if (os.contains("mac")) {
                homes.add(Path.of("/Library/Java/JavaVirtualMachines"));
                homes.add(Path.of(System.getProperty("user.home"), "Library", "Java", "JavaVirtualMachines"));
            } else if (windows) {
                // Every place a JDK installer puts a JDK.
                for (var root : new String[]{
                        System.getenv("ProgramFiles"), System.getenv("ProgramW6432")}) {
                    if (root == null) continue;
                    for (var vendor : new String[]{"Java", "Eclipse Adoptium", "Microsoft", "Zulu", "Amazon Corretto", "BellSoft"}) {
                        homes.add(Path.of(root, vendor));
                    }
                }
            } else {
                homes.add(Path.of("/usr/lib/jvm"));
                homes.add(Path.of("/opt/java"));
                homes.add(Path.of(System.getProperty("user.home"), ".sdkman", "candidates", "java"));
                homes.add(Path.of(System.getProperty("user.home"), ".jdks"));
            }
        }
        // Homebrew keeps keg-only JDKs under its opt and Cellar directories.
        if (extra.isEmpty() && os.contains("mac")) {
            for (var prefix : new String[]{"/opt/homebrew/opt", "/usr/local/opt"}) homes.add(Path.of(prefix));
            for (var cellar : new String[]{"/opt/homebrew/Cellar", "/usr/local/Cellar"}) {
                for (var formula : new String[]{"openjdk", "openjdk@25", "openjdk@24", "openjdk@23", "openjdk@22"}) {
                    homes.add(Path.of(cellar, formula));
                }
            }
        }
        Path best = null;
        int bestFeature = 0;
        for (var home : homes) {
            if (!Files.isDirectory(home)) continue;
            try (Stream<Path> dirs = Files.list(home)) {
                for (var jdk : dirs.toList()) {
                    // Keg-only macOS JDKs nest: <keg>/libexec/openjdk.jdk/Contents/Home.
                    var keg = jdk.resolve("libexec").resolve("openjdk.jdk").resolve("Contents").resolve("Home");
                    for (var h : new Path[]{jdk, jdk.resolve("Contents").resolve("Home"), keg}) {
                        var java = h.resolve("bin").resolve(windows ? "java.exe" : "java");
                        if (!Files.isExecutable(java)) continue;
                        int feature = version(h);
                        if (feature >= 22 && feature > bestFeature && sameArch(h)) {
                            best = java;
                            bestFeature = feature;
                        }
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return best;
    }

    /** The Eclipse Temurin JRE 25 archive for this OS/arch, or null for an unknown OS or architecture. */
    private static String jreUrl() {
        var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        var machine = arch();
        var osName = os.contains("mac") ? "mac" : os.contains("win") ? "windows"
                : os.contains("linux") ? "linux" : null;
        var arch = machine.equals("arm64") ? "aarch64" : machine.equals("x64") ? "x64" : null;
        return osName == null || arch == null ? null
                : "https://api.adoptium.net/v3/binary/latest/25/ga/" + osName + "/" + arch
                + "/jre/hotspot/normal/eclipse";
    }

    /**
     * True when this build carries Choccy Milk and a JRE for it can be fetched — Linux, macOS or
     * Windows on a known architecture.
     */
    public static boolean canGetJava() {
        return built() && jreUrl() != null;
    }

    private static Runnable javaDownloadDone;

    /**
     * Downloads the Temurin JRE WII-UU needs for Choccy Milk into its home, once, asynchronously;
     * calls onDone on its own thread when done — whether it worked is visible from
     * {@link #available()} turning true.
     */
    public static synchronized void getJava(Runnable onDone) {
        var alreadyRunning = javaDownloadDone != null;
        javaDownloadDone = Objects.requireNonNull(onDone);
        if (alreadyRunning) return;
        var download = new Thread(() -> {
            var target = ownJre();
            var partial = target.resolveSibling("jre-download");
            try {
                var url = jreUrl();
                var windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
                Files.createDirectories(target.getParent());
                var archive = target.resolveSibling(windows ? "jre.zip" : "jre.tar.gz");
                System.out.println("[choccy] getting Java for Choccy Milk: " + url);
                var response = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS)
                        .connectTimeout(java.time.Duration.ofSeconds(20)).build()
                        .send(HttpRequest.newBuilder(URI.create(url)).header("User-Agent", "WII-UU").build(),
                                HttpResponse.BodyHandlers.ofFile(archive));
                if (response.statusCode() != 200) throw new IOException("download answered " + response.statusCode());
                // Extract beside the target and only replace it once unpacking succeeded.
                deleteTree(partial);
                Files.createDirectories(partial);
                if (windows) {
                    // Windows gets a .zip, unpacked here.
                    unzip(archive, partial);
                } else {
                    var tar = new ProcessBuilder("tar", "-xzf", archive.toString(), "-C", partial.toString())
                            .redirectErrorStream(true).start();
                    var tarOut = new String(tar.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    if (tar.waitFor() != 0) throw new IOException("tar: " + tarOut.trim());
                }
                deleteTree(target);
                Files.move(partial, target);
                Files.deleteIfExists(archive);
                // The new JRE did not exist when java() last looked, so it looks again.
                synchronized (Choccy.class) {
                    looked = false;
                    javaExe = null;
                }
                System.out.println("[choccy] Java for Choccy Milk: " + java());
            } catch (Exception error) {
                System.err.println("[choccy] couldn't get Java: " + error.getMessage());
            } finally {
                Runnable done;
                synchronized (Choccy.class) {
                    done = javaDownloadDone;
                    javaDownloadDone = null;
                }
                done.run();
            }
        }, "choccy-java");
        download.setDaemon(true);
        download.start();
    }

    /** Unpacks a zip, refusing entries that would escape {@code into} (zip-slip). */
    private static void unzip(Path zipFile, Path into) throws IOException {
        try (var zip = new ZipInputStream(Files.newInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                var out = into.resolve(entry.getName()).normalize();
                if (!out.startsWith(into)) continue;
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Removes a directory tree like {@code rm -rf}, whatever it holds. */
    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            for (var path : walk.sorted(java.util.Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /** The JAVA_VERSION a JDK's release file declares ({@code "1.8.0_…"} reads as 8, {@code "21"} as 21). */
    private static int version(Path javaHome) {
        try {
            for (var line : Files.readAllLines(javaHome.resolve("release"))) {
                var matcher = Pattern.compile("^JAVA_VERSION=\"(?:1\\.)?(\\d+)").matcher(line.trim());
                if (matcher.find()) return Integer.parseInt(matcher.group(1));
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return 0;
    }

    /**
     * True when this JDK's OS_ARCH is the machine's own. A JDK whose release file names no
     * architecture, or that has none to read, is trusted.
     */
    private static boolean sameArch(Path javaHome) {
        var machine = arch();
        try {
            for (var line : Files.readAllLines(javaHome.resolve("release"))) {
                if (!line.startsWith("OS_ARCH=")) continue;
                return arch(line.substring("OS_ARCH=".length()).replace("\"", "").trim()).equals(machine);
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return true;
    }

    /** The machine's real architecture (arm64 or x64) — the JVM's own view lies under Rosetta. */
    private static volatile String nativeArch;

    /** The machine's architecture WII-UU runs on: {@code arm64} or {@code x64}. */
    public static String arch() {
        if (nativeArch != null) return nativeArch;
        var arch = arch(System.getProperty("os.arch", ""));
        if (arch.equals("x64") && System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) {
            // Under Rosetta 2 the translated JVM reports x86_64 even though the silicon is arm64.
            try {
                var probe = new ProcessBuilder("sysctl", "-n", "hw.optional.arm64")
                        .redirectErrorStream(true).start();
                var answer = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                probe.waitFor();
                if (answer.equals("1")) arch = "arm64";
            } catch (IOException | RuntimeException ignored) {
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        return nativeArch = arch;
    }

    /** True when this machine's silicon runs the JVM translated (Rosetta). */
    public static boolean translated() {
        return !arch().equals(arch(System.getProperty("os.arch", "")));
    }

    private static String arch(String osArch) {
        var arch = osArch.toLowerCase(Locale.ROOT);
        if (arch.contains("aarch64") || arch.contains("arm64")) return "arm64";
        if (arch.contains("amd64") || arch.contains("x86_64")) return "x64";
        return arch;
    }

    private static String classPath() {
        try {
            return Path.of(Choccy.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        } catch (Exception whatever) {
            return System.getProperty("java.class.path");
        }
    }

    /**
     * The command line that runs Choccy Milk with a core, its directories, a ROM, and core
     * variables passed as {@code key=value}. melonDS and DeSmuME cores also get their screens
     * stacked top over bottom with no gap, and touch input.
     */
    public static List<String> command(Path core, Path rom, Path saves, Path system, Map<String, String> variables) {
        var command = new ArrayList<>(List.of(java().toString(),
                "--enable-native-access=ALL-UNNAMED",
                // The child's stdout carries the frame stream, so the VM's own output goes to stderr.
                "-XX:+DisplayVMOutputToStderr",
                "-cp", classPath(), "pritalio.choccy.ChoccyMilk",
                core.toString(), rom.toAbsolutePath().toString(), saves.toString(), system.toString()));
        for (var variable : variables.entrySet()) {
            command.add(variable.getKey() + "=" + variable.getValue());
        }
        var coreName = core.getFileName().toString().toLowerCase(Locale.ROOT);
        if (coreName.contains("melonds")) {
            // melonDS DS spells its touch mode in lower case.
            command.add("melonds_touch_mode=" + (coreName.contains("melondsds") ? "touch" : "Touch"));
            command.add("melonds_screen_layout=Top/Bottom");
            command.add("melonds_screen_layout1=top-bottom");
            command.add("melonds_number_of_screen_layouts=1");
            command.add("melonds_screen_gap=0");
        } else if (coreName.contains("desmume")) {
            command.add("desmume_screens_layout=top/bottom");
            command.add("desmume_pointer_mouse=enabled");
            command.add("desmume_pointer_type=touch");
            command.add("desmume_screens_gap=0");
        }
        return command;
    }

    /** One frame: pixels are 0xRRGGBB; {@code aspect} is the core's display aspect ratio. */
    public interface Screen {
        void frame(int[] rgb, int width, int height, float aspect);
    }

    /** One running game, and input for it. */
    public static final class Session {
        private final Process process;
        private final OutputStream input;
        private volatile String core = "";
        private volatile String ending;

        /** True once any picture has left the core. */
        public boolean receivedFrame() {
            return receivedFrame;
        }

        private volatile boolean receivedFrame;
        private volatile boolean readingFinished;
        private volatile String startup = "Starting Choccy Milk…";
        private volatile java.util.function.Consumer<String> onStartup = text -> {};

        /** The most recent startup step. */
        public String startup() {
            return startup;
        }

        /** Tells the player about startup steps until the core delivers frames. */
        public void onStartup(java.util.function.Consumer<String> listener) {
            this.onStartup = listener;
            if (!receivedFrame) listener.accept(startup);
        }

        private void progress(String step) {
            startup = step;
            if (!receivedFrame) onStartup.accept(step);
        }

        Session(Process process, Screen screen, Path crashLog) {
            this.process = process;
            this.input = process.getOutputStream();
            var frames = new Thread(() -> read(screen, crashLog), "choccy-frames");
            frames.setDaemon(true);
            frames.start();
            // Says what is happening when no picture has arrived after ten seconds.
            CompletableFuture.delayedExecutor(10, java.util.concurrent.TimeUnit.SECONDS).execute(() -> {
                if (!receivedFrame && !readingFinished && process.isAlive()) {
                    var message = "Choccy Milk has not sent a picture yet (" + startup + "). Core log: " + crashLog;
                    System.err.println("[choccy] " + message);
                    try { onNotice.accept(message); } catch (RuntimeException ignored) {}
                }
            });
        }

        private void read(Screen screen, Path crashLog) {
            try (var in = new DataInputStream(new BufferedInputStream(process.getInputStream(), 65536))) {
                var scratch = new byte[0];
                int tag;
                while ((tag = in.read()) >= 0) {
                    if (tag == 'F') {
                        var width = in.readInt();
                        var height = in.readInt();
                        var aspect = in.readFloat();
                        // Refuse a garbage size instead of allocating a buffer the size of it.
                        if (width <= 0 || height <= 0 || width > 4096 || height > 4096) {
                            throw new IOException("Invalid frame size " + width + "x" + height);
                        }
                        var pixels = width * height;
                        if (scratch.length < pixels << 2) scratch = new byte[pixels << 2];
                        in.readFully(scratch, 0, pixels << 2);
                        var rgb = new int[pixels];
                        for (int p = 0, s = 0; p < pixels; p++, s += 4) {
                            rgb[p] = (scratch[s + 1] & 0xff) << 16 | (scratch[s + 2] & 0xff) << 8
                                    | (scratch[s + 3] & 0xff);
                        }
                        screen.frame(rgb, width, height, aspect);
                        if (!receivedFrame) System.out.println("[choccy] first picture " + width + "x" + height);
                        receivedFrame = true;
                    } else if (tag == 'R') {
                        var loaded = line(in);
                        core = loaded;
                        progress("Core loaded; waiting for video…");
                        System.out.println("[choccy] playing with " + loaded);
                    } else if (tag == 'X') {
                        ending = line(in);
                    } else if (tag == 'N') {
                        var message = line(in);
                        if (message.startsWith("[startup] ")) {
                            progress(message.substring("[startup] ".length()));
                        } else {
                            try { onNotice.accept(message); } catch (RuntimeException error) { System.err.println("[choccy] " + error); }
                        }
                    } else if (tag == 'P') {
                        try {
                            var pps = Integer.parseInt(line(in).trim());
                            speed = pps;
                            onSpeed.accept(pps);
                        } catch (RuntimeException ignored) {}
                    } else if (tag == 'A') {
                        // A listener's failure must not end the frame-stream thread.
                        var id = line(in);
                        try { onAchievement.accept(Integer.parseInt(id.trim())); }
                        catch (RuntimeException error) { System.err.println("[achievements] " + error); }
                    } else {
                        throw new IOException("Unexpected frame protocol byte 0x" + Integer.toHexString(tag));
                    }
                }
            } catch (IOException | RuntimeException error) {
                ending = "Choccy Milk frame stream failed: " + error + ". Core log: " + crashLog;
                System.err.println("[choccy] " + ending);
                try { onNotice.accept(ending); } catch (RuntimeException ignored) {}
                process.destroy();
            } finally {
                readingFinished = true;
            }
        }

        private static String line(DataInputStream in) throws IOException {
            var line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') line.write(c);
            return line.toString(StandardCharsets.UTF_8);
        }

        public String ending() {
            return ending;
        }

        public String core() {
            return core;
        }

        private volatile IntConsumer onAchievement = id -> {};
        private volatile IntConsumer onSpeed = pps -> {};
        private volatile int speed = -1;

        /** Tells the player how fast the core runs, as the core reports it. */
        public void onSpeed(IntConsumer listener) {
            this.onSpeed = listener;
        }

        /** The core's last-reported speed (negative until known). */
        public int speed() {
            return speed;
        }

        private volatile java.util.function.Consumer<String> onNotice = message -> {};
        private volatile int slot;

        /** Tells the player anything worth saying about a session. */
        public void onNotice(java.util.function.Consumer<String> listener) {
            this.onNotice = listener;
        }

        // --- Save states, by slot (0-9).

        /** The save-state slot saving and loading use. */
        public int slot() {
            return slot;
        }

        public int slot(int delta) {
            slot = Math.floorMod(slot + delta, 10);
            return slot;
        }

        public void saveState() {
            send("save " + slot);
        }

        public void loadState() {
            send("load " + slot);
        }

        /**
         * Drives save states by name — "save", "load", "slotup", "slotdown" or "slot&lt;N&gt;" (0-9).
         * Returns a status line when the slot changed, else null.
         */
        public String state(String what) {
            return switch (what) {
                case "save" -> {
                    saveState();
                    yield null;
                }
                case "load" -> {
                    loadState();
                    yield null;
                }
                case "slotup" -> "State slot " + slot(1);
                case "slotdown" -> "State slot " + slot(-1);
                default -> {
                    if (what.startsWith("slot")) {
                        try {
                            slot = Math.max(0, Math.min(9, Integer.parseInt(what.substring(4))));
                            yield "State slot " + slot;
                        } catch (NumberFormatException ignored) {}
                    }
                    yield null;
                }
            };
        }

        /** Tells what achievement was just earned (its RetroAchievements id). */
        public void onAchievement(IntConsumer listener) {
            this.onAchievement = listener;
        }

        /**
         * Arms a RetroAchievements set: the console id, then each achievement's id and its
         * conditions on one line.
         */
        public void achievements(int console, java.util.List<RaConnect.Achievement> set) {
            send("c " + console);
            for (var achievement : set) {
                send("a " + achievement.id() + " " + achievement.memAddr().replace('\n', ' '));
            }
        }

        /** The pointer: x and y from 0 to 1 (clamped), and whether it is pressed. */
        public void pointer(double x, double y, boolean pressed) {
            if (!Double.isFinite(x) || !Double.isFinite(y)) return;
            // 0..1 maps onto the core's pointer range of -32767..32767.
            send("p " + Math.round(Math.max(0, Math.min(1, x)) * 65534 - 32767) + " "
                    + Math.round(Math.max(0, Math.min(1, y)) * 65534 - 32767) + " " + (pressed ? 1 : 0));
        }

        private synchronized void send(String command) {
            try {
                input.write((command + "\n").getBytes(StandardCharsets.UTF_8));
                input.flush();
            } catch (IOException ignored) {
                // The game process already exited; there is no one left to press anything.
            }
        }

        /** Sends one button state change to the running core. */
        public void button(int player, PadButton button, boolean pressed) {
            var retro = retroId(button);
            if (retro >= 0) send("b " + player + " " + retro + " " + (pressed ? 1 : 0));
        }

        /** Sends a normalized analog-stick position to the running core. */
        public void stick(int player, int stick, float x, float y) {
            send(String.format(Locale.ROOT, "s %d %d %.3f %.3f", player, stick, x, y));
        }

        /** Asks the game to stop. */
        public void quit() {
            send("q");
        }

        public Process process() {
            return process;
        }

        /**
         * Tilt held past the threshold reads as the same button a d-pad press would be.
         */
        private final java.util.Map<Integer, java.util.Set<PadButton>> stickDpad = new java.util.concurrent.ConcurrentHashMap<>();

        public void stickAsDpad(int player, float x, float y) {
            var held = stickDpad.computeIfAbsent(player, p -> java.util.EnumSet.noneOf(PadButton.class));
            var wanted = java.util.EnumSet.noneOf(PadButton.class);
            if (x < -0.5f) wanted.add(PadButton.LEFT);
            if (x > 0.5f) wanted.add(PadButton.RIGHT);
            if (y < -0.5f) wanted.add(PadButton.UP);
            if (y > 0.5f) wanted.add(PadButton.DOWN);
            for (var button : PadButton.values()) {
                if (wanted.contains(button) != held.contains(button)) {
                    button(player, button, wanted.contains(button));
                }
            }
            held.clear();
            held.addAll(wanted);
        }
    }

    /** Adopts an already-running core process. */
    static Session start(Process process, Screen screen, Path crashLog) {
        return new Session(process, screen, crashLog);
    }

    /** Adopts a player the caller launched with its own ProcessBuilder. */
    public static Session attach(Process process, Screen screen, Path crashLog) {
        return new Session(process, screen, crashLog);
    }

    /**
     * Starts one game from a core, as a child process of our JVM. Blocks only until the process
     * is up.
     */
    public static Session play(Path core, Path rom, Path saves, Path system,
                               java.util.Map<String, String> variables, Screen screen, Path crashLog)
            throws IOException {
        var builder = new ProcessBuilder(command(core, rom, saves, system, variables));
        // The child's stderr goes to the core log, or is discarded when that can't be made.
        try {
            java.nio.file.Files.createDirectories(crashLog.getParent());
            builder.redirectError(crashLog.toFile());
        } catch (IOException ignored) {
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        }
        return start(builder.start(), screen, crashLog);
    }

    /**
     * Button ids follow libretro's RETRO_DEVICE_ID_JOYPAD numbering; -1 for a button with no id.
     */
    static int retroId(PadButton button) {
        return switch (button) {
            case B -> 0;
            case Y -> 1;
            case MINUS -> 2;
            case PLUS -> 3;
            case UP -> 4;
            case DOWN -> 5;
            case LEFT -> 6;
            case RIGHT -> 7;
            case A -> 8;
            case X -> 9;
            case L -> 10;
            case R -> 11;
            case ZL -> 12;
            case ZR -> 13;
            case L3 -> 14;
            case R3 -> 15;
            default -> -1;
        };
    }

    /** True when this emulated system maps the stick onto the d-pad. */
    public static boolean stickIsDpad(String system) {
        switch (system) {
            case "nes", "snes", "gb", "gba", "sms", "genesis", "saturn", "nds" -> {
                return true;
            }
            default -> {
                return false;
            }
        }
    }
    /** The platform's file separator. */
    static String fileSep() { return java.io.File.separator; }
}
