/*
 * Rates how well this computer and each online peer would run a system, and lets a game run on one
 * computer while it is played on another. Scores combine an expected speed (from a remembered
 * one-thread benchmark and remembered played speeds) with ping and bandwidth measured over HTTP.
 * Peer results are cached for 60 seconds in two concurrent maps that keepWarm refreshes. Lending
 * goes from handle to lend, which starts the core and a ticketed socket, then to serve and pack.
 * Playing away goes through open, Remote, unpackStream and Sound. The lending field is shared:
 * lend sets it, serve clears it, and while set this computer reports itself busy.
 */
package pritalio.net;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import pritalio.core.Choccy;
import pritalio.core.Config;
import pritalio.core.Game;
import pritalio.core.GameSystem;
import pritalio.core.MiniJson;

/**
 * Playing a game on another computer: rating how well this computer and the
 * reachable peers would run it, lending this computer out to a peer, and
 * playing on a peer with its frames, sound and messages sent back here.
 */
public final class SplitPlay {

    /**
     * The port lend tries to bind first. If it is taken, any free port is used, and the port
     * actually bound is sent back in the reply.
     */
    public static final int PORT = 26781;

    /** What the game side of the app gives us. */
    public interface Games {
        /**
         * While true, lend refuses to start a game and /api/peer/power reports busy.
         */
        boolean busy();
        /**
         * The core file handed to Choccy.command. Its file name is also sent back as "core".
         */
        Path core(String systemId) throws IOException;
        /**
         * Passed to Choccy.command together with the core, game and saves folder.
         */
        Path systemDir();
        /** The options set up for this system. */
        Map<String, String> options(String systemId);
    }

    private final Config config;
    private final Peers peers;
    private final Games games;
    /**
     * Used only by token to make lend tickets.
     */
    private final SecureRandom random = new SecureRandom();

    SplitPlay(Config config, Peers peers, Games games) {
        this.config = config;
        this.peers = peers;
        this.games = games;
    }

    // The scale
    //
    // A processor score alone doesn't predict how well a system runs, so
    // speeds actually played here count first:
    //   1. a system played here below 95% is rated at what it played at,
    //      one played at or above 95% at full speed or better
    //   2. otherwise the estimate from the processor score and NEEDS

    /** Processor score needed per system for full speed. */
    private static final Map<String, Double> NEEDS = Map.ofEntries(
            Map.entry("nes", 6.0), Map.entry("gb", 5.0), Map.entry("gbc", 5.0),
            Map.entry("sms", 5.0), Map.entry("gg", 5.0),
            Map.entry("genesis", 9.0), Map.entry("snes", 16.0),
            Map.entry("gba", 14.0), Map.entry("pce", 7.0),
            Map.entry("ps1", 30.0), Map.entry("nds", 45.0),
            Map.entry("n64", 85.0), Map.entry("saturn", 80.0),
            Map.entry("psp", 90.0), Map.entry("dreamcast", 90.0));

    /** Network traffic in Mbit/s a system needs when played on another computer. */
    private static final Map<String, Double> TRAFFIC = Map.ofEntries(
            Map.entry("nes", 4.0), Map.entry("gb", 3.0), Map.entry("gbc", 3.0),
            Map.entry("sms", 4.0), Map.entry("gg", 3.0),
            Map.entry("genesis", 6.0), Map.entry("snes", 6.0),
            Map.entry("gba", 5.0), Map.entry("pce", 5.0),
            Map.entry("ps1", 14.0), Map.entry("nds", 8.0),
            Map.entry("n64", 18.0), Map.entry("saturn", 16.0));

    /** Words for the scores 1 to 10. */
    private static final String[] WORDS = {
            "", "Horrible", "Awful", "Bad", "Meh", "Playable",
            "OK", "Good", "Great", "Superb", "Holy shit, this will run GTA 6"};

    /**
     * One row of the rating list. A non-null problem makes the row unusable and comes with score
     * 1. A null link marks this computer. speed is a percentage of full speed, and mbit and
     * traffic are in Mbit/s.
     */
    public record Rating(String name, Peers.Link link, int score, double speed,
                         double ping, double mbit, double traffic,
                         boolean measured, String problem) {

        public String words() {
            // Clamps the score into 1..10 so the empty entry at index 0 is never returned; a score
            // of 0 reads as index 1.
            return WORDS[Math.max(1, Math.min(10, score))];
        }

        public String label() {
            // Unusable rows show only the problem. Usable rows show, for example, "7/10 · Good".
            return problem != null ? "can't: " + problem : score + "/10 · " + words();
        }

        public String details() {
            if (problem != null) return problem;
            StringBuilder s = new StringBuilder();
            // Speeds of 1000% or more are shown as words rather than a number. An unknown system
            // on a fast processor can easily reach this.
            s.append(speed >= 1000 ? "far more than full speed"
                                   : "runs it at " + Math.round(speed) + "%");
            s.append(measured ? " (played)" : " (estimate)");
            // Only peers have a network part. The row for this computer has a null link and
            // infinite bandwidth.
            if (link != null) {
                // Pings under 1 ms print as "<1", so a 0.4 ms ping is not rounded to "0".
                s.append(" · ping ").append(ping < 1 ? "<1" : Long.toString(Math.round(ping))).append(" ms");
                s.append(" · ").append(Math.round(mbit)).append(" Mbit/s for ")
                 .append(Math.round(traffic));
            }
            return s.toString();
        }

        public boolean usable() {
            return problem == null;
        }
    }

    /** Score from 1 to 10 out of the expected speed, the ping and the bandwidth against the traffic needed. */
    static int score(double expected, double pingMs, double mbit, double traffic) {
        // The processor factor is min(1, expected/100) cubed, then scaled by 0.8 at 100% rising to
        // 1.0 at 300% or more. So expected 100 gives 0.8, expected 50 gives 0.125·0.8 = 0.1, and
        // expected 300 gives 1.0.
        double cpu = Math.min(1.0, expected / 100.0);
        cpu = cpu * cpu * cpu * (0.8 + 0.2 * Math.max(0.0, Math.min(1.0, (expected - 100.0) / 200.0)));
        // Pings up to 3 ms cost nothing. Above that the factor drops by 0.02 per ms, with a floor
        // of 0.15 reached at 45.5 ms. A 13 ms ping gives 0.8.
        double ping = pingMs <= 3.0 ? 1.0 : Math.max(0.15, 1.0 - (pingMs - 3.0) / 50.0);
        // No traffic needed or infinite bandwidth counts as a ratio of 99, which gives a network
        // factor of 1. This is how here() scores on speed alone.
        double ratio = traffic <= 0.0 || Double.isInfinite(mbit) ? 99.0 : mbit / traffic;
        // Four times the needed bandwidth or more scores 1. Between 1× and 4× the factor goes
        // linearly from 0.75 to 1, so 12 Mbit/s for 6 needed gives 0.833. Below 1× it falls as the
        // square: half the needed bandwidth gives 0.15.
        double net = ratio >= 4.0 ? 1.0
                   : ratio >= 1.0 ? 0.75 + 0.25 * (ratio - 1.0) / 3.0
                   : 0.6 * ratio * ratio;
        // Worked example: expected 200, ping 12 ms, 40 Mbit/s for 6 needed. That gives factors
        // 0.9, 0.82 and 1, so 1 + 9·0.738 = 7.64, which rounds to 8. With a product of 0.8 the
        // result is 8.2, which rounds to 8.
        return (int) Math.max(1, Math.min(10, Math.round(1 + 9 * cpu * ping * net)));
    }

    /** Expected speed in percent of full speed, from the processor score or from what was played. */
    static double expected(double cpu, Map<String, Integer> played, String system) {
        // Systems missing from NEEDS assume a need of 40.
        double need = NEEDS.getOrDefault(system, 40.0);
        // A processor score of 24 for snes (need 16) estimates 150%. An unmeasured or zero score
        // estimates 0.
        double score = cpu <= 0.0 ? 0.0 : cpu / need * 100.0;
        Integer observed = played.get(system);
        if (observed == null) return score;
        // A played speed under 95 overrides the estimate, even a higher one: played 80 with
        // estimate 150 gives 80. A played speed of 95 or more gives at least 100: played 97 with
        // estimate 60 gives 100, and with estimate 150 gives 150.
        return observed < 95 ? observed : Math.max(score, 100.0);
    }

    // ==== rating =======================================================

    /** This computer. */
    public Rating here(String systemId) {
        // The first call may run the one-second benchmark on the calling thread.
        double cpu = cpuScore(config);
        Map<String, Integer> played = playedSpeeds(config);
        // This computer is unusable only if Choccy is not available and Choccy.canGetJava also
        // says no.
        String problem = (!Choccy.available() && !Choccy.canGetJava())
                ? "no Choccy Milk here" : null;
        double expected = expected(cpu, played, systemId);
        // Ping 0, infinite bandwidth and zero traffic make the network factors 1, so the score
        // here depends on the expected speed alone.
        return new Rating(peers.myName() + " (this one)", null,
                score(expected, 0, Double.POSITIVE_INFINITY, 0),
                expected, 0, Double.POSITIVE_INFINITY, 0,
                played.containsKey(systemId), problem);
    }

    /** Another computer, with its power and the network to it measured. */
    public Rating there(Peers.Link link, String systemId) {
        // The checks run in this order: not reached, no Choccy, busy. Each gives score 1 with a
        // problem, and the network is measured only after all three pass.
        Power power = power(link);
        if (power == null) {
            return new Rating(link.name(), link, 1, 0, 0, 0, 0, false,
                    "not reached");
        }
        if (!power.choccy) {
            return new Rating(link.name(), link, 1, 0, 0, 0, 0, false,
                    "no Choccy Milk there");
        }
        if (power.busy) {
            return new Rating(link.name(), link, 1, 0, 0, 0, 0, false,
                    "it's playing something itself");
        }
        Net net = net(link);
        // psp, dreamcast and any system missing from TRAFFIC assume 12 Mbit/s.
        double traffic = TRAFFIC.getOrDefault(systemId, 12.0);
        double expected = expected(power.cpu, power.played, systemId);
        if (net == null) {
            return new Rating(link.name(), link, 1, expected, 0, 0, traffic, false,
                    "the network test failed");
        }
        // The score uses the measured ping plus 2 ms, while the row shows the measured value. A 10
        // ms ping is scored as 12 ms, a factor of 0.82.
        return new Rating(link.name(), link,
                score(expected, net.ping + 2.0, net.mbit, traffic),
                expected, net.ping, net.mbit, traffic,
                power.played.containsKey(systemId), null);
    }

    /** Everyone, usable ones first, best score first. */
    public List<Rating> all(String systemId) {
        // Calls there() once per online peer. For peers without fresh cached results this blocks
        // on HTTP calls, possibly several seconds each.
        List<Rating> rows = new ArrayList<>();
        rows.add(here(systemId));
        for (Peers.Link link : peers.links()) {
            if (peers.online(link)) rows.add(there(link, systemId));
        }
        // Usable rows come first, then higher scores. List.sort is stable, so on a tie this
        // computer, added first, stays ahead of peers.
        rows.sort((a, b) -> a.usable() != b.usable() ? (a.usable() ? -1 : 1)
                : Integer.compare(b.score, a.score));
        return rows;
    }

    /**
     * The best other computer if it scores at least 6 and clearly beats this
     * one (by 2 or more, or this one can't play it at all); otherwise null.
     */
    public Rating better(String systemId) {
        Rating mine = here(systemId);
        Rating best = null;
        for (Peers.Link link : peers.links()) {
            if (!peers.online(link)) continue;
            Rating r = there(link, systemId);
            // The comparison is strict, so among peers with equal scores the first one met in
            // peers.links() is kept.
            if (r.usable() && (best == null || r.score > best.score)) best = r;
        }
        if (best == null || best.score < 6) return null;
        // This computer at 6 and a peer at 8 returns the peer; a peer at 7 returns null. If this
        // computer is unusable, a peer at 6 is enough.
        return best.score >= mine.score + 2 || !mine.usable() ? best : null;
    }

    /**
     * Measures this computer once and, while split play is on and nothing is
     * playing, refreshes the power and network measurements of online peers.
     */
    void keepWarm() {
        // A single low-priority daemon thread, so the benchmark and measurements never keep the
        // program alive or compete hard with a game.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "split-warm");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
        // First run after 5 s, then 45 s after each run ends. cpuScore runs every time, but only
        // the first call does real work.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                cpuScore(config);
                // Nothing is measured while a game is playing here or for someone else
                if (!config.getBool("choccy.split", false) || games.busy() || lending != null) return;
                for (Peers.Link link : peers.links()) {
                    if (!peers.online(link)) continue;
                    // Dropping the entries makes the following power and net calls measure again,
                    // even if the old results are under 60 s old.
                    powers.remove(link.id);
                    nets.remove(link.id);
                    power(link);
                    net(link);
                }
            } catch (RuntimeException e) {
                System.err.println("[split] " + e);
            }
        }, 5, 45, TimeUnit.SECONDS);
    }

    /** Throws away all peer measurements. */
    public void forget() {
        // The next there() for each peer calls it again, taking a few seconds per peer.
        powers.clear();
        nets.clear();
    }

    // this computer's own cpu score

    private static volatile double cpu = -1;
    /** What the benchmark returns, so the JIT can't take out any of the work. */
    private static volatile int sink;

    /**
     * How fast this computer is, from a small interpreter benchmark on one
     * thread. Measured once and remembered in the config for this
     * architecture and processor count.
     */
    public static double cpuScore(Config config) {
        // cpu is -1 until measured. The volatile read lets callers skip the lock once a value
        // exists; the second check inside the lock stops two threads from both running the
        // benchmark.
        if (cpu > 0) return cpu;
        synchronized (SplitPlay.class) {
            if (cpu > 0) return cpu;
            // The saved value reads "score@arch/processors". It is reused only if both the
            // architecture and the processor count still match.
            String stamp = Choccy.arch() + "/" + Runtime.getRuntime().availableProcessors();
            String saved = config.get("choccy.cpuScore", "");
            int at = saved.indexOf('@');
            // at > 0 rejects an empty value or one starting with '@'. Those cases, and unparsable
            // numbers, fall through to a new measurement.
            if (at > 0 && saved.substring(at + 1).equals(stamp)) {
                try {
                    cpu = Double.parseDouble(saved.substring(0, at));
                    return cpu;
                } catch (NumberFormatException ignored) {
                }
            }
            // Runs under the class lock, so other callers block for about 0.9 s: 0.3 s of warm-up
            // plus three 0.2 s passes.
            cpu = bench();
            // Locale.ROOT forces a '.' decimal point, so Double.parseDouble can read the value
            // back in any locale.
            config.set("choccy.cpuScore", String.format(Locale.ROOT, "%.1f@%s", cpu, stamp));
            config.save();
            System.out.printf(Locale.ROOT, "[split] processor test: %.0f%n", cpu);
            return cpu;
        }
    }

    /** Measures the processor again right now. */
    public static double measureAgain(Config config) {
        // Clearing both the field and the saved value makes cpuScore measure again rather than
        // reload the old score.
        synchronized (SplitPlay.class) {
            cpu = -1;
            config.set("choccy.cpuScore", "");
        }
        // Runs outside the first lock; cpuScore takes the lock again for the measurement.
        return cpuScore(config);
    }

    // benchmark

    static double bench() {
        // A fixed seed makes every computer interpret the same random program, so scores from
        // different peers are comparable.
        int[] mem = new int[65536];
        Random seed = new Random(64);
        for (int i = 0; i < mem.length; i++) mem[i] = seed.nextInt();
        // warm up
        long until = System.nanoTime() + 300_000_000L;
        while (System.nanoTime() < until) sink += run(mem, 200_000);

        // best of three passes
        double best = 0;
        // Each pass counts whole 200,000-step runs for at least 200 ms, and the fastest pass is
        // kept to reduce noise.
        for (int pass = 0; pass < 3; pass++) {
            long done = 0;
            long start = System.nanoTime();
            while (System.nanoTime() - start < 200_000_000L) {
                sink += run(mem, 200_000);
                done += 200_000;
            }
            // Steps per microsecond: 6,000,000 steps in 200,000 µs gives 30.
            double rate = done / ((System.nanoTime() - start) / 1000.0); // instructions per microsecond
            best = Math.max(best, rate);
        }
        // The best rate times 1.06 is the score compared against NEEDS.
        return best * 1.06;
    }

    /** A tiny interpreter running random memory as code. Returns its registers so nothing gets skipped. */
    private static int run(int[] mem, int steps) {
        // All registers are masked to 0..255 and every address to 0..65535, so any random word
        // decodes to a valid step.
        int reg = 1, dp = 0, bank = 0, ip = 0;     // accumulator, data pointer, bank, instruction pointer
        for (int step = 0; step < steps; step++) {
            // The low 3 bits choose the operation and the next 8 bits are the immediate; the
            // remaining bits are ignored.
            int op = mem[ip], imm = (op >>> 3) & 0xFF;
            switch (op & 7) {
                case 0 -> reg = (reg + mem[(dp + imm) & 0xFFFF]) & 0xFF;
                // Replaces only the low byte of the word, so the program changes itself as it
                // runs.
                case 1 -> mem[((bank << 8) | imm) & 0xFFFF] =
                        (mem[((bank << 8) | imm) & 0xFFFF] & ~0xFF) | reg;
                case 2 -> dp = (dp + 1) & 0xFF;
                case 3 -> bank = (bank ^ reg) & 0xFF;
                // Jumps ahead by imm (plus the usual 1) only when reg is even, which makes
                // branches depend on the data.
                case 4 -> { if ((reg & 1) == 0) ip = (ip + imm) & 0xFFFF; }
                case 5 -> reg = ((reg << 1) | (reg >>> 7)) & 0xFF;
                case 6 -> reg = (reg - dp) & 0xFF;
                case 7 -> reg ^= bank;
            }
            ip = (ip + 1) & 0xFFFF;
        }
        // Returned and added into sink, so the loop's results are used.
        return reg + dp + bank;
    }

    // the speeds games are really played at

    /** Blends a played speed into the one remembered for the system. */
    public static void recordSpeed(Config config, String systemId, int percent) {
        // Negative speeds and a null system are ignored.
        if (percent < 0 || systemId == null) return;
        String key = "choccy.speed." + systemId;
        int old = config.getInt(key, -1);
        // A first value is stored as it is, even above 100. Later values count 30%, capped at 100:
        // old 80 with new 120 gives 56 + 30 = 86.
        int blended = old < 0 ? percent : (int) Math.round(old * 0.7 + Math.min(percent, 100) * 0.3);
        // Skips the config save when rounding leaves the value unchanged.
        if (blended == old) return;
        config.set(key, Integer.toString(blended));
        config.save();
    }

    /** Every speed remembered here, per system. */
    static Map<String, Integer> playedSpeeds(Config config) {
        // Reads both the NEEDS systems and every known game system. They use the same keys, so an
        // overlap just writes the same value twice.
        Map<String, Integer> played = new HashMap<>();
        for (String systemId : NEEDS.keySet()) {
            int speed = config.getInt("choccy.speed." + systemId, -1);
            if (speed >= 0) played.put(systemId, speed);
        }
        for (GameSystem system : Peers.gameSystems()) {
            int speed = config.getInt("choccy.speed." + system.id(), -1);
            if (speed >= 0) played.put(system.id(), speed);
        }
        return played;
    }

    // measuring peers

    private record Power(double cpu, boolean choccy, boolean busy, Map<String, Integer> played, long at) {}
    private record Net(double ping, double mbit, long at) {}

    /**
     * Both maps are keyed by link id and hold results with their time, reused for 60 s.
     */
    private final Map<String, Power> powers = new ConcurrentHashMap<>();
    private final Map<String, Net> nets = new ConcurrentHashMap<>();

    private Power power(Peers.Link link) {
        Power saved = powers.get(link.id);
        // Fresh results are reused, so within a minute all(), better() and keepWarm share one
        // measurement.
        if (saved != null && System.currentTimeMillis() - saved.at < 60_000) return saved;
        try {
            // An 8 s limit; the peer may first have to run its own benchmark in cpuScore.
            HttpResponse<String> response = peers.call(link, "/api/peer/power", null,
                    Duration.ofSeconds(8), HttpResponse.BodyHandlers.ofString());
            Map<String, Object> o = MiniJson.object(MiniJson.parse(response.body()));
            // Failures return null without caching, so the next call tries again; there() reports
            // them as "not reached".
            if (response.statusCode() != 200 || o == null) return null;
            Map<String, Integer> played = new HashMap<>();
            Map<String, Object> playedJson = MiniJson.object(o.get("played"));
            if (playedJson != null) {
                for (Map.Entry<String, Object> entry : playedJson.entrySet()) {
                    Double value = MiniJson.number(entry.getValue());
                    // Played speeds are truncated to whole percents. Entries that are not numbers
                    // are skipped.
                    if (value != null) played.put(entry.getKey(), value.intValue());
                }
            }
            // A missing cpu becomes 0, which makes the estimate 0 unless the peer has played the
            // system. choccy and busy are true only for a JSON true.
            Power power = new Power(
                    MiniJson.number(o.get("cpu")) == null ? 0 : MiniJson.number(o.get("cpu")),
                    Boolean.TRUE.equals(o.get("choccy")),
                    Boolean.TRUE.equals(o.get("busy")),
                    played, System.currentTimeMillis());
            powers.put(link.id, power);
            return power;
        } catch (IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** The median of five pings, then the bandwidth from downloading 4 MiB. */
    private Net net(Peers.Link link) {
        Net saved = nets.get(link.id);
        if (saved != null && System.currentTimeMillis() - saved.at < 60_000) return saved;
        try {
            // Five pings run one after another, each with a 4 s limit. Any non-200 answer abandons
            // the whole measurement.
            double[] pings = new double[5];
            for (int i = 0; i < pings.length; i++) {
                long start = System.nanoTime();
                if (peers.call(link, "/api/peer/ping", null, Duration.ofSeconds(4),
                        HttpResponse.BodyHandlers.ofString()).statusCode() != 200) return null;
                pings[i] = (System.nanoTime() - start) / 1e6;
            }
            Arrays.sort(pings);
            // The middle of the five sorted times, so one slow outlier does not skew the ping.
            double ping = pings[2];

            int size = 4 * 1024 * 1024;
            long start = System.nanoTime();
            HttpResponse<byte[]> response = peers.call(link, "/api/peer/probe?n=" + size, null,
                    Duration.ofSeconds(30), HttpResponse.BodyHandlers.ofByteArray());
            double seconds = (System.nanoTime() - start) / 1e9;
            // A short or failed download gives no result rather than a bandwidth computed from too
            // few bytes.
            if (response.statusCode() != 200 || response.body().length != size) return null;
            // Takes off one round trip for the request. The 0.0001 s floor stops a zero or
            // negative time. Example: 33,554,432 bits in 0.5 s with a 2 ms ping gives 33,554,432 /
            // 0.498 ≈ 67.4 Mbit/s.
            seconds = Math.max(0.0001, seconds - ping / 1000.0);
            Net net = new Net(ping, size * 8 / seconds / 1e6, System.currentTimeMillis());
            nets.put(link.id, net);
            return net;
        } catch (IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Returns true when this class answered the path, and false so the caller can try its other
     * routes.
     */
    boolean handle(HttpExchange exchange, String path, Peers.Link link,
                   Map<String, String> query) throws IOException {
        switch (path) {
            // This computer's power and the speeds played here
            case "/api/peer/power" -> {
                // busy includes lending, so a computer playing for one peer is not offered to
                // another.
                Json json = new Json().obj()
                        .kv("cpu", cpuScore(config))
                        .kv("choccy", Choccy.available())
                        .kv("busy", games.busy() || lending != null)
                        .kv("threads", Runtime.getRuntime().availableProcessors())
                        .kv("arch", Choccy.arch())
                        .key("played").obj();
                for (Map.Entry<String, Integer> e : playedSpeeds(config).entrySet()) {
                    json.kv(e.getKey(), e.getValue().intValue());
                }
                // The first endObj closes "played" and the second closes the outer object.
                Peers.replyJson(exchange, 200, json.endObj().endObj());
            }

            // Random bytes for measuring the bandwidth
            case "/api/peer/probe" -> {
                int n;
                try {
                    // The size is clamped to 1 byte..8 MiB. A missing n gives 1 MiB, and so does
                    // an unparsable one.
                    n = Math.max(1, Math.min(8 * 1024 * 1024,
                            Integer.parseInt(query.getOrDefault("n", "1048576"))));
                } catch (NumberFormatException e) {
                    n = 1048576;
                }
                byte[] body = probe(n);
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                // The length is sent up front; the body is exactly n bytes, which net() checks.
                exchange.sendResponseHeaders(200, n);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }

            case "/api/peer/play" -> {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    Peers.replyJson(exchange, 405, new Json().obj().kv("error", "POST only").endObj());
                    return true;
                }
                // Form bodies are capped at 64 KiB, which also bounds the option lines.
                Map<String, String> form = Peers.form(Peers.requestBody(exchange, 64 * 1024));
                try {
                    Peers.replyJson(exchange, 200, lend(link, form));
                } catch (IOException e) {
                    // Any IOException from lend, including its refusals, becomes a 409 carrying
                    // the message. A null message is sent as "null".
                    Peers.replyJson(exchange, 409, new Json().obj()
                            .kv("error", String.valueOf(e.getMessage())).endObj());
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    // lending this computer out to another computer

    private volatile byte[] probeBytes = new byte[0];

    /** The same random bytes every time, made once. */
    private byte[] probe(int n) {
        // One buffer of at least 4 MiB is filled once and reused. A larger request replaces it
        // with a bigger one. Smaller requests get a copy of the first n bytes.
        byte[] bytes = probeBytes;
        if (bytes.length < n) {
            bytes = new byte[Math.max(n, 4 * 1024 * 1024)];
            new Random().nextBytes(bytes);
            probeBytes = bytes;
        }
        return n == bytes.length ? bytes : Arrays.copyOf(bytes, n);
    }

    /** The game playing here for another computer, or null. */
    private volatile Lending lending;

    /** True if this computer is playing for another computer. */
    public boolean lending() {
        return lending != null;
    }

    /** Who this computer is playing for, or null. */
    public String lendingTo() {
        // Reads the volatile field once, so a concurrent clear can't cause a null dereference
        // between the check and the use.
        Lending l = lending;
        return l == null ? null : l.forName;
    }

    /**
     * Holds the core process, the ticket, the peer's name and the system. socket is filled in by
     * lend after binding, before the object is published.
     */
    private final class Lending {
        final Process core;
        final String key;
        final String forName;
        final String system;
        ServerSocket socket;
        Lending(Process core, String key, String forName, String system) {
            this.core = core;
            this.key = key;
            this.forName = forName;
            this.system = system;
        }
    }

    /**
     * Starts a game here for another computer: fetches the game if needed,
     * starts Choccy and opens a port that computer connects to with the
     * returned ticket.
     */
    private synchronized Json lend(Peers.Link link, Map<String, String> form) throws IOException {
        // synchronized, so two requests can't both pass this check and start two games.
        if (games.busy() || this.lending != null) throw new IOException("it's playing something itself");
        if (!Choccy.available()) throw new IOException("Choccy Milk can't run there");

        String system = form.get("s");
        String relativePath = form.get("f");
        long expectedSize;
        try {
            // A missing n becomes -1, which no file size matches, so the game is then always
            // fetched.
            expectedSize = Long.parseLong(form.getOrDefault("n", "-1"));
        } catch (NumberFormatException e) {
            throw new IOException("bad request");
        }
        // Old borrowed files are removed before new ones are fetched.
        pruneBorrowed();
        Path game = peers.gamePath(system, relativePath);
        if (game == null) throw new IOException("bad game");
        // The same game here is used as it is; otherwise it's fetched from the peer
        Path localGame = game;
        // A game already here is used only if it is a regular file of exactly the sent size.
        // Otherwise it is fetched into the borrowed folder, which may take minutes.
        if (!Files.isRegularFile(localGame) || Files.size(localGame) != expectedSize) {
            localGame = borrowed(system, relativePath);
            try {
                peers.fetchGame(link, system, relativePath, expectedSize, localGame);
                // the other files a cue, m3u, gdi, ccd or toc needs
                for (String[] companion : companions(link, system, relativePath)) {
                    // Each companion is fetched with the size the peer listed for it.
                    peers.fetchGame(link, system, companion[0], Long.parseLong(companion[1]),
                            borrowed(system, companion[0]));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted");
            }
        }
        // A reference comparison: only a borrowed copy is touched, never a game from this
        // computer's own folder.
        if (localGame != game) {
            // Borrowed games unplayed for 30 days are pruned
            Files.setLastModifiedTime(localGame, FileTime.fromMillis(System.currentTimeMillis()));
        }

        Path core = games.core(system);
        // A copy, so the options stored here are not changed, and LinkedHashMap keeps their order
        // on the command line.
        Map<String, String> options = new LinkedHashMap<>(games.options(system));
        // When the options here include the N64 OpenGL choice, the options set here win over the sent ones
        boolean glChosenHere = options.containsKey("pritalio.n64OpenGl");
        for (String line : form.getOrDefault("o", "").split("\n")) {
            int eq = line.indexOf('=');
            // Lines without '=' or with an empty key are skipped, and so is any pritalio.* key.
            // Those settings come only from this side.
            if (eq > 0 && !line.startsWith("pritalio.")) {
                // Example: the options here hold pritalio.n64OpenGl and x=1, and the peer sends
                // x=2; x stays 1. Without the OpenGL key, x becomes 2. Keys missing here are
                // always added.
                if (glChosenHere && options.containsKey(line.substring(0, eq))) continue;
                options.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        // The sound goes down the pipe to the other computer
        options.put("pritalio.sound", "pipe");
        // Saves from lent games go into this computer's saves folder for that system, not back to
        // the peer.
        Path saves = config.userHome().resolve("saves").resolve(system);
        Files.createDirectories(saves);
        ProcessBuilder builder = new ProcessBuilder(
                Choccy.command(core, localGame, saves, games.systemDir(), options));

        Path log = config.logDir().resolve(system + "-lent.log");
        Files.createDirectories(log.getParent());
        // The core's stderr goes to a per-system log. Its stdout carries the frames pack reads.
        builder.redirectError(log.toFile());

        // 24 random bytes become a 48-character hex ticket, which accept compares with the first
        // line the peer sends.
        String key = HexFormat.of().formatHex(token());
        // The process starts before the socket is bound, so a bind failure must destroy it below.
        Process process = builder.start();
        Lending lending = new Lending(process, key, link.name(), system);
        ServerSocket socket;
        try {
            // the usual port, or any free one
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            try {
                socket.bind(new InetSocketAddress(PORT));
            } catch (IOException e) {
                socket.bind(new InetSocketAddress(0));
            }
            // A 30 s accept timeout, matching the deadline in accept.
            socket.setSoTimeout(30_000);
        } catch (IOException e) {
            process.destroy();
            throw e;
        }
        lending.socket = socket;
        // Set last, after the socket, so serve and lending() never see a half-built lending.
        this.lending = lending;
        Thread thread = new Thread(() -> serve(lending), "split-lend");
        thread.setDaemon(true);
        thread.start();
        System.out.println("[split] playing " + localGame.getFileName() + " for " + link.name()
                + " (" + core.getFileName() + ")");
        // The peer needs the port and the ticket to connect. core is only passed on for its name.
        return new Json().obj()
                .kv("port", socket.getLocalPort()).kv("ticket", key)
                .kv("core", core.getFileName().toString()).endObj();
    }

    /**
     * Drawn from the SecureRandom field.
     */
    private byte[] token() {
        byte[] token = new byte[24];
        random.nextBytes(token);
        return token;
    }

   // Deletes borrowed games not played for 30 days
   private void pruneBorrowed() {
       // Only files are deleted; emptied folders stay. The cutoff is 2,592,000,000 ms, which is 30
       // days.
       Path lent = config.home().resolve("choccy").resolve("lent");
       if (!Files.isDirectory(lent)) return;
       long cutoff = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;
       // An error stops the whole walk; files not yet checked wait for the next lend.
       try (Stream<Path> all = Files.walk(lent)) {
           for (Path file : all.filter(Files::isRegularFile).toList()) {
               if (Files.getLastModifiedTime(file).toMillis() < cutoff) Files.deleteIfExists(file);
           }
       } catch (IOException e) {
           // tried again next time
       }
   }

    // Where a borrowed game is kept; a path leaving the folder is refused.
    private Path borrowed(String system, String relativePath) throws IOException {
        // Normalizing before startsWith turns a relative path like "../x" into one outside base,
        // which is refused. An empty path resolves to base itself and is refused too.
        Path base = config.home().resolve("choccy").resolve("lent").resolve(system)
                .toAbsolutePath().normalize();
        Path file = base.resolve(relativePath).normalize();
        if (!file.startsWith(base) || file.equals(base)) throw new IOException("bad game");
        return file;
    }

    /** The other games of the same system in a disc index's folder, as name and size. */
    private List<String[]> companions(Peers.Link link, String system, String cue)
            throws IOException, InterruptedException {
        List<String[]> result = new ArrayList<>();
        String lower = cue.toLowerCase(Locale.ROOT);
        // Only a disc index (.cue, .m3u, .gdi, .ccd, .toc) has companions; other games return an
        // empty list without asking the peer.
        if (!lower.endsWith(".cue") && !lower.endsWith(".m3u") && !lower.endsWith(".gdi")
                && !lower.endsWith(".ccd") && !lower.endsWith(".toc")) return result;
        // The folder prefix keeps its trailing '/', for example "rpg/" for "rpg/disc.cue".
        String directory = cue.contains("/") ? cue.substring(0, cue.lastIndexOf('/') + 1) : "";
        HttpResponse<String> listing = peers.call(link, "/api/peer/roms", null,
                Duration.ofSeconds(20), HttpResponse.BodyHandlers.ofString());
        Map<String, Object> o = MiniJson.object(MiniJson.parse(listing.body()));
        // A failed or unreadable listing gives no companions. lend then starts with only the index
        // file.
        if (listing.statusCode() != 200 || o == null) return result;
        for (Object node : MiniJson.array(o.get("files"))) {
            Map<String, Object> m = MiniJson.object(node);
            String s = MiniJson.string(m.get("s"));
            String f = MiniJson.string(m.get("f"));
            Double n = MiniJson.number(m.get("n"));
            // Skips other systems, entries missing a name or size, and the index file itself.
            if (!system.equals(s) || f == null || n == null || f.equals(cue)) continue;
            String fd = f.contains("/") ? f.substring(0, f.lastIndexOf('/') + 1) : "";
            // An index at the top of the system folder (empty prefix) gets no companions, so not
            // every game of the system is fetched.
            if (fd.equals(directory) && !directory.isEmpty()) {
                // The JSON size comes as a double and is passed on as a whole-number string for
                // Long.parseLong in lend.
                result.add(new String[]{f, Long.toString((long) (double) n)});
            }
        }
        return result;
    }

    /** Waits for the other computer, then passes controls one way and frames the other until the game ends. */
    private void serve(Lending lending) {
        // Serves exactly one connection. The server socket is closed once the game stream ends, so
        // no second peer can connect to it.
        Process core = lending.core;
        try (ServerSocket server = lending.socket) {
            try (Socket socket = accept(server, lending.key)) {
                // No correct ticket arrived within 30 s; the finally block still stops the core
                // and frees this computer.
                if (socket == null) {
                    System.out.println("[split] " + lending.forName + " didn't connect");
                    return;
                }
                socket.setTcpNoDelay(true);
                // Controls run on their own thread while this thread moves frames, so neither
                // direction waits for the other.
                Thread input = new Thread(() -> controls(socket, core), "split-controls");
                input.setDaemon(true);
                input.start();
                // pack returns when the core's output ends or holds something it can't read.
                pack(new DataInputStream(new BufferedInputStream(core.getInputStream(), 65536)),
                        new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 65536)),
                        lending.system);
            }
        } catch (IOException e) {
            System.out.println("[split] the connection to " + lending.forName + " ended: " + e.getMessage());
        } finally {
            // Runs however serve ends, so the core never outlives the lending and busy turns false
            // again.
            quit(core);
            this.lending = null;
            System.out.println("[split] done playing for " + lending.forName);
        }
    }

    private static Socket accept(ServerSocket server, String key) throws IOException {
        // Wrong or silent connections are closed and the wait continues until the 30 s are used
        // up. A timeout of the blocking accept returns at once.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (SocketTimeoutException e) {
                return null;
            }
            // A connected peer gets 5 s to send its ticket line.
            socket.setSoTimeout(5000);
            String claim;
            try {
                // Lines longer than the limit give null, like a silent connection, and are treated
                // as a wrong ticket.
                claim = readLine(socket.getInputStream(), 200);
            } catch (IOException e) {
                claim = null;   // silent for five seconds, or gone
            }
            // MessageDigest.isEqual takes the same time whatever the first differing byte, so the
            // comparison does not leak the ticket through timing.
            if (claim != null
                    && MessageDigest.isEqual(claim.getBytes(StandardCharsets.UTF_8),
                    key.getBytes(StandardCharsets.UTF_8))) {
                // Removes the read timeout; control lines may pause for any length of time during
                // play.
                socket.setSoTimeout(0);
                return socket;
            }
            socket.close();     // wrong ticket
        }
        return null;
    }

    private static String readLine(InputStream in, int limit) throws IOException {
        // At end of stream it returns the bytes read so far, possibly empty, rather than null.
        // Since the size is checked before each write, lines of up to limit + 1 bytes come back
        // whole.
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        int one;
        while ((one = in.read()) >= 0 && one != '\n') {
            if (line.size() > limit) return null;
            line.write(one);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** Passes the other computer's control lines to the game, then tells the game to quit. */
    private static void controls(Socket socket, Process core) {
        // The game's input stays open for the quit below.
        OutputStream out = core.getOutputStream();
        // Each byte becomes one char and goes back out as ISO-8859-1, so the bytes pass through
        // unchanged.
        try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
            StringBuilder line = new StringBuilder();
            int one;
            while ((one = in.read()) >= 0) {
                if (one != '\n') {
                    // Bytes past 65,536 in a line are dropped, but the shortened line is still
                    // sent when its newline comes.
                    if (line.length() < 65536) line.append((char) one);
                    continue;
                }
                // Only complete lines reach the game; a partial line left at disconnect is
                // discarded.
                out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                line.setLength(0);
            }
        } catch (IOException e) {
            // the connection or the game is gone
        }
        try {
            // Tells the game to quit once the peer's controls stop, so closing the connection ends
            // the game.
            core.getOutputStream().write("q\n".getBytes(StandardCharsets.US_ASCII));
            core.getOutputStream().flush();
        } catch (IOException e) {
            // the game is gone already
        }
    }

    /**
     * The second "q" after the one controls sends may fail because the game has already gone; that
     * is ignored.
     */
    private static void quit(Process core) {
        // ask it to quit, then kill it
        try {
            core.getOutputStream().write("q\n".getBytes(StandardCharsets.US_ASCII));
            core.getOutputStream().flush();
        } catch (IOException ignored) {
        }
        try {
            // The game gets 5 s to exit before it is killed.
            if (!core.waitFor(5, TimeUnit.SECONDS)) core.destroyForcibly();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            core.destroyForcibly();
        }
    }

    // packing the game's output for the network

    /**
     * Reads the game's output and sends it on: each frame as a compressed
     * difference from the one before, sound and message lines as they are.
     * 'P' lines are also remembered as played speeds.
     */
    void pack(DataInputStream in, DataOutputStream out, String system) throws IOException {
        // The buffers only grow and are reused from frame to frame, so a steady size allocates
        // nothing per frame.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        int[] previous = new int[0];
        byte[] raw = new byte[0];
        byte[] delta = new byte[0];
        byte[] packed = new byte[0];
        try {
            while (true) {
                int tag = in.read();
                // The end of the core's output ends packing, and serve then shuts everything down.
                if (tag < 0) return;
                switch (tag) {
                    // message lines, forwarded as they are
                    case 'A', 'N', 'P', 'R', 'X' -> {
                        String text = readLine(in, 1 << 20);
                        if (text == null) return;
                        // The same 'P' line is both recorded here as a played speed and forwarded.
                        if (tag == 'P') {
                            try {
                                recordSpeed(config, system, Integer.parseInt(text.trim()));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        out.write(tag);
                        out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }

                    case 'F' -> {
                        int width = in.readInt(), height = in.readInt();
                        float aspect = in.readFloat();
                        // Sizes outside 1..4096 stop packing. The largest frame, 16,777,216
                        // pixels, needs 67,108,864 bytes, which fits in an int.
                        if (width <= 0 || height <= 0 || width > 4096 || height > 4096) return;
                        int pixels = width * height;
                        if (raw.length < pixels * 4) raw = new byte[pixels * 4];
                        // The core writes 4 bytes per pixel; the first byte of each is dropped and
                        // the other three are kept as RGB.
                        in.readFully(raw, 0, pixels * 4);
                        // After a size change previous is all zeros, so the first frame is sent as
                        // its plain colors.
                        if (previous.length != pixels) previous = new int[pixels];
                        if (delta.length < pixels * 3) delta = new byte[pixels * 3];
                        // RGB of each pixel XORed with the previous frame's
                        for (int p = 0, src = 0, dst = 0; p < pixels; p++, src += 4, dst += 3) {
                            int rgb = ((raw[src + 1] & 0xFF) << 16) | ((raw[src + 2] & 0xFF) << 8) | (raw[src + 3] & 0xFF);
                            int difference = rgb ^ previous[p];
                            previous[p] = rgb;
                            delta[dst] = (byte) (difference >>> 16);
                            delta[dst + 1] = (byte) (difference >>> 8);
                            delta[dst + 2] = (byte) difference;
                        }
                        // Each frame is its own deflate stream, matching the per-frame inflater
                        // reset in unpackStream.
                        deflater.reset();
                        deflater.setInput(delta, 0, pixels * 3);
                        deflater.finish();
                        if (packed.length < pixels * 3 + 1024) packed = new byte[pixels * 3 + 1024];
                        int length = 0;
                        while (!deflater.finished()) {
                            // If the compressed data fills the buffer, it doubles before
                            // continuing, so deflate always has room.
                            if (length == packed.length) packed = Arrays.copyOf(packed, packed.length * 2);
                            length += deflater.deflate(packed, length, packed.length - length);
                        }
                        // Layout: 'Z', width, height, aspect, compressed length, compressed bytes.
                        // unpackStream reads it in this order.
                        out.write('Z');
                        out.writeInt(width);
                        out.writeInt(height);
                        out.writeFloat(aspect);
                        out.writeInt(length);
                        out.write(packed, 0, length);
                        out.flush();
                    }

                    case 'S' -> {
                        int frames = in.readInt();
                        // Sound chunks are bounded at 1,048,576 frames of 4 bytes each and sent
                        // without compression.
                        if (frames < 0 || frames > 1024 * 1024) return;
                        byte[] pcm = in.readNBytes(frames * 4);
                        out.write('S');
                        out.writeInt(frames);
                        out.write(pcm);
                        out.flush();
                    }
                    default -> {
                        // An unknown tag means the stream is out of step, so packing stops.
                        return;
                    }
                }
            }
        } finally {
            // Frees the deflater's native memory whichever way the loop ends.
            deflater.end();
        }
    }

    // playing on another computer

    /**
     * Starts the game on another computer and connects to it. The game must
     * be in this computer's games folder; the other computer fetches it if it
     * doesn't have it.
     */
    public Away open(Peers.Link link, Game game, Map<String, String> options) throws IOException {
        String system = game.system().id();
        // Both paths are normalized absolute paths, so startsWith compares real folders.
        Path roms = config.romDir(game.system()).toAbsolutePath().normalize();
        Path file = game.path().toAbsolutePath().normalize();
        if (!file.startsWith(roms)) throw new IOException("the game isn't in WII-UU's games folder");
        // The path under the games folder, with '/' separators, is what lend gives to gamePath and
        // borrowed.
        String relative = roms.relativize(file).toString().replace('\\', '/');
        // Sent as n, so the other computer can tell whether its own copy matches.
        long size = Files.size(file);

        // Called once before starting and again from Remote's afterwards runnable when the game
        // ends.
        peers.syncGame(link, system, file.getFileName().toString());

        // One key=value line per option; lend splits them on newlines and on the first '='.
        StringBuilder optionText = new StringBuilder();
        for (Map.Entry<String, String> option : options.entrySet()) {
            optionText.append(option.getKey()).append('=').append(option.getValue()).append('\n');
        }
        String body = "s=" + Peers.encode(system)
                + "&f=" + Peers.encode(relative)
                + "&n=" + size
                + "&o=" + Peers.encode(optionText.toString());
        HttpResponse<String> response;
        try {
            // The other computer may need a while to download the game
            response = peers.call(link, "/api/peer/play", body, Duration.ofMinutes(30),
                    HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        }
        Map<String, Object> o = MiniJson.object(MiniJson.parse(response.body()));
        if (o == null) throw new IOException("it answered " + response.statusCode());
        // The reply is parsed before the status is checked. Non-JSON reports the status code, and
        // a JSON error reports its message.
        if (response.statusCode() != 200) {
            throw new IOException(String.valueOf(MiniJson.string(o.get("error"))));
        }
        Double port = MiniJson.number(o.get("port"));
        String key = MiniJson.string(o.get("ticket"));
        String coreName = MiniJson.string(o.get("core"));
        if (port == null || key == null) throw new IOException("it answered without a connection");

        Socket socket = new Socket();
        try {
            // Connects with a 5 s limit, then sends the ticket as the first line, which accept
            // reads.
            socket.connect(new InetSocketAddress(link.host(), port.intValue()), 5000);
            socket.setTcpNoDelay(true);
            socket.getOutputStream().write((key + "\n").getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().flush();
        } catch (IOException e) {
            socket.close();
            throw new IOException("can't connect to it on port " + port.intValue()
                    + " (a firewall?): " + e.getMessage());
        }
        // The peer's game is now reached only through Remote, which returns the same streams a
        // local process would.
        Remote remote = new Remote(socket, () -> peers.syncGame(link, system, file.getFileName().toString()));
        return new Away(remote, coreName == null ? "" : coreName);
    }

    /** The game playing on another computer and the name of its core. */
    public record Away(Process process, String core) {}

    /**
     * A game playing on another computer, looking like a local process: its
     * output stream sends the controls, its input stream gives the frames and
     * message lines as a local copy of Choccy writes them. The sound is
     * played here.
     */
    static final class Remote extends Process {

        private final Socket socket;
        private final OutputStream controls;
        /**
         * A 2 MiB pipe between the unpack thread and whoever reads the frames. The writer blocks
         * while it is full.
         */
        private final PipedInputStream frames = new PipedInputStream(2 * 1024 * 1024);
        /**
         * Counted down once, after cleanup, so waitFor returns only once everything is closed.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private final Runnable afterwards;
        // 1 if the connection broke
        private volatile int exit = 0;
        /**
         * Created per game, and closed when the stream ends.
         */
        private final Sound sound = new Sound();

        Remote(Socket socket, Runnable afterwards) throws IOException {
            this.socket = socket;
            this.controls = new BufferedOutputStream(socket.getOutputStream(), 4096);
            this.afterwards = afterwards;
            // Connected before the unpack thread starts, so the first write always has a reader
            // end.
            PipedOutputStream loop = new PipedOutputStream(frames);
            Thread unpack = new Thread(() -> unpack(loop), "split-frames");
            unpack.setDaemon(true);
            unpack.start();
        }

        /**
         * A normal end of stream leaves exit at 0, while any IOException sets it to 1. Either way
         * sound, socket and afterwards are handled before the latch opens.
         */
        private void unpack(PipedOutputStream loop) {
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(socket.getInputStream(), 65536));
                 DataOutputStream out = new DataOutputStream(loop)) {
                SplitPlay.unpackStream(in, out, sound);
            } catch (IOException e) {
                this.exit = 1;
            } finally {
                sound.close();
                try {
                    // Closing the socket also ends the controls direction, which the other
                    // computer sees as a disconnect and answers with quit.
                    socket.close();
                } catch (IOException ignored) {
                }
                try {
                    afterwards.run();
                } catch (RuntimeException e) {
                    System.err.println("[split] " + e);
                }
                done.countDown();
            }
        }

        /**
         * Control lines are buffered, so the caller must flush them.
         */
        @Override public OutputStream getOutputStream() { return controls; }
        @Override public InputStream getInputStream() { return frames; }
        /**
         * The other computer's log stays there, so this stream is always empty.
         */
        @Override public InputStream getErrorStream() { return InputStream.nullInputStream(); }

        @Override
        public int waitFor() throws InterruptedException {
            done.await();
            return exit;
        }

        @Override
        public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
            // Returns true if the game ended within the time, as Process.waitFor does.
            return done.await(timeout, unit);
        }

        @Override
        public int exitValue() {
            // Throws while still running, as the Process contract asks.
            if (done.getCount() > 0) throw new IllegalThreadStateException("still playing");
            return exit;
        }

        @Override public boolean isAlive() { return done.getCount() > 0; }
        /**
         * There is no local process id.
         */
        @Override public long pid() { return -1; }

        @Override
        public void destroy() {
            try {
                // Makes the unpack thread's read fail, so the game ends with exit 1 and the usual
                // cleanup runs.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Turns the packed stream back into what Choccy writes: every 'Z' frame
     * becomes an 'F' frame again, message lines pass through, sound is played
     * on the given player.
     */
    static void unpackStream(DataInputStream in, DataOutputStream out, Sound sound) throws IOException {
        // Mirrors pack, but bad input throws instead of returning, so Remote reports it as exit 1.
        Inflater inflater = new Inflater();
        int[] previous = new int[0];
        byte[] packed = new byte[0];
        byte[] delta = new byte[0];
        byte[] frame = new byte[0];
        try {
            while (true) {
                int tag = in.read();
                if (tag < 0) return;
                switch (tag) {
                    case 'A', 'N', 'P', 'R', 'X' -> {
                        String text = readLine(in, 1 << 20);
                        // An overlong line means the stream is corrupt.
                        if (text == null) throw new IOException("bad message");
                        out.write(tag);
                        out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                    case 'S' -> {
                        int frames = in.readInt();
                        if (frames < 0 || frames > 1024 * 1024) throw new IOException("bad sound");
                        byte[] pcm = in.readNBytes(frames * 4);
                        // Sound is played here and never written to out, so the reader sees only
                        // frames and message lines.
                        if (sound != null) sound.play(pcm);
                    }
                    case 'Z' -> {
                        int width = in.readInt(), height = in.readInt();
                        float aspect = in.readFloat();
                        int length = in.readInt();
                        if (width <= 0 || height <= 0 || width > 4096 || height > 4096
                                || length < 0 || length > 64 * 1024 * 1024) throw new IOException("bad frame");
                        int pixels = width * height;
                        if (packed.length < length) packed = new byte[length];
                        in.readFully(packed, 0, length);
                        // previous is cleared on a size change, as pack does, so both sides keep
                        // the same last frame.
                        if (previous.length != pixels) previous = new int[pixels];
                        if (delta.length < pixels * 3) delta = new byte[pixels * 3];
                        inflater.reset();
                        inflater.setInput(packed, 0, length);
                        int read = 0;
                        try {
                            while (read < pixels * 3 && !inflater.finished()) {
                                int n = inflater.inflate(delta, read, pixels * 3 - read);
                                // Stops when the inflater can make no progress, instead of looping
                                // forever on a truncated stream.
                                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                                read += n;
                            }
                            // A frame that inflates to fewer than width·height·3 bytes is an
                            // error, not a partly old image.
                            if (read != pixels * 3) throw new IOException("short frame");
                        } catch (DataFormatException e) {
                            throw new IOException("bad frame: " + e.getMessage());
                        }
                        // The header is 13 bytes ('F', width, height, aspect); then 4 bytes per
                        // pixel. ByteBuffer is big-endian by default, like DataOutputStream.
                        if (frame.length < 13 + pixels * 4) frame = new byte[13 + pixels * 4];
                        ByteBuffer.wrap(frame).put((byte) 'F').putInt(width).putInt(height).putFloat(aspect);
                        for (int p = 0, src = 0, dst = 13; p < pixels; p++, src += 3, dst += 4) {
                            // XORing the delta with the last frame restores the colors: previous
                            // 0x102030 with delta 00 00 01 gives 0x102031.
                            int rgb = previous[p]
                                    ^ (((delta[src] & 0xFF) << 16) | ((delta[src + 1] & 0xFF) << 8)
                                       | (delta[src + 2] & 0xFF));
                            previous[p] = rgb;
                            // The dropped first byte comes back as 0, so the pixel layout matches
                            // what the core writes.
                            frame[dst] = 0;
                            frame[dst + 1] = (byte) (rgb >>> 16);
                            frame[dst + 2] = (byte) (rgb >>> 8);
                            frame[dst + 3] = (byte) rgb;
                        }
                        out.write(frame, 0, 13 + pixels * 4);
                        out.flush();
                    }
                    // A tag pack never sends means the two sides have lost step.
                    default -> throw new IOException("out of step");
                }
            }
        } finally {
            inflater.end();
        }
    }

    /** The other computer's sound, played here. */
    static final class Sound {

        /**
         * At most 32 chunks wait; offer drops any further ones, so reading the network never waits
         * on the audio device.
         */
        private final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(32);
        private volatile boolean closed;
        /**
         * Started lazily on the first chunk. Only the unpack thread calls play, so it is created
         * once.
         */
        private Thread player;

        void play(byte[] pcm) {
            if (closed) return;
            // A game with no sound never opens an audio line.
            if (player == null) {
                player = new Thread(this::run, "split-sound");
                player.setDaemon(true);
                player.start();
            }
            queue.offer(pcm);
        }

        /** Plays queued sound on a 120 ms line until closed. */
        private void run() {
            SourceDataLine line;
            try {
                // 48 kHz, 16-bit, stereo, signed, little-endian, which is 4 bytes per frame,
                // matching the frames·4 bytes of each 'S' chunk.
                AudioFormat format = new AudioFormat(48000, 16, 2, true, false);
                line = AudioSystem.getSourceDataLine(format);
                // Asks for 120 ms, which is 48000·4·120/1000 = 23,040 bytes.
                line.open(format, 48000 * 4 * 120 / 1000);
                // start with 40 ms of silence in the line
                line.write(new byte[48000 * 4 * 40 / 1000], 0, 48000 * 4 * 40 / 1000);
                line.start();
            } catch (Exception | LinkageError e) {
                System.err.println("[split] no sound here: " + e.getMessage());
                // Without a line the thread ends; later chunks fill the queue and are then
                // dropped.
                return;
            }
            // The line may grant a different size from the one asked for, so the granted size is
            // used.
            int capacity = line.getBufferSize();
            try {
                while (!closed) {
                    // Waits at most 200 ms, so close is noticed within that time even when no
                    // sound comes.
                    byte[] pcm = queue.poll(200, TimeUnit.MILLISECONDS);
                    if (pcm == null) continue;
                    // drop sound while the line is more than three quarters full
                    if (capacity - line.available() > capacity * 3 / 4) continue;
                    line.write(pcm, 0, pcm.length);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                line.close();
            }
        }

        void close() {
            // Only sets the flag; the player thread notices within 200 ms and closes the line.
            closed = true;
        }
    }
}
