/*
 * Hosts a libretro core inside the JVM: it loads the core as a native library, binds private Java
 * methods as the core's callbacks through upcall stubs, and drives retro_run in a paced loop on
 * one core thread. Three threads cooperate. A stdin reader turns text lines into button bits,
 * stick axes and pointer state, and queues state and achievement requests. A frame writer takes
 * the single pending frame handed over under frameLock. The core thread runs frames and drains
 * those queues between them. Every stdout message starts with a type byte and is written while
 * holding a lock on out. The order of setup matters: callbacks before retro_init, option
 * declarations before the online check, and game load before the av info and memory handles.
 */
package pritalio.choccy;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Runs a libretro core loaded from a native library through
 * {@code java.lang.foreign}.
 *
 * <p>The core must speak libretro API 1 ({@code retro_api_version}). Frames,
 * sound, notices and results go to stdout as typed messages; input and
 * commands arrive as lines on stdin.
 */
public final class ChoccyMilk {

  /**
   * Values the core may pick through environment request 10, which accepts only 0 to PIXEL_RGB565.
   */
  private static final int PIXEL_0RGB1555 = 0, PIXEL_XRGB8888 = 1, PIXEL_RGB565 = 2;

  /**
   * Taken from the first four command-line arguments in this order.
   */
  private final Path corePath, romPath, saveDir, systemDir;
  /**
   * Filled from every key=value argument after the fourth. Holds both the pritalio.* switches read
   * here and core option values, which request 15 prefers over the declared defaults.
   */
  private final Map<String, String> overrides = new HashMap<>();
  /** The default value of each option the core declares. */
  private final Map<String, String> defaults = new HashMap<>();
  /**
   * Native copies of option values, keyed "key=value", so a repeated query hands the core the same
   * pointer instead of allocating again.
   */
  private final Map<String, MemorySegment> valueStrings = new HashMap<>();
  /**
   * Owns every native string, upcall stub, interface struct and the ROM copy. Nothing here closes
   * it, so pointers given to the core stay valid while the process runs.
   */
  private final Arena arena = Arena.ofShared();
  /**
   * Every writer locks on this stream, so frame, sound and text messages never interleave inside
   * the 64 KiB buffer.
   */
  private final DataOutputStream out;

  private MethodHandle run;
  /**
   * Fetched only after the game has loaded; saveRam and coreMemory depend on them.
   */
  private MethodHandle getMemoryData, getMemorySize;
  private int pixelFormat = PIXEL_0RGB1555;
  /**
   * Defaults used until readAv sees plausible values. fps sets the frame period, and sampleRate
   * decides whether audio needs resampling.
   */
  private double fps = 60, sampleRate = 44100;
  /**
   * Sent with every frame; readGeometry derives it from the base size when the core gives none.
   */
  private float aspect = 4f / 3f;
  /**
   * The core's base geometry, passed to the OpenGL renderer when it starts.
   */
  private int baseW = 256, baseH = 240;
  /**
   * Set whenever the core asks for a hardware context, even when that is refused. It chooses the
   * wording of a load failure and must be set when the OpenGL renderer was opened.
   */
  private boolean wantsHardware;
  private OpenGl graphics;
  private SincResampler sinc;
  /**
   * Native copies allocated once, then handed to the core by the environment callback.
   */
  private MemorySegment systemDirC, saveDirC, usernameC;

  private static final int DEVICE_JOYPAD = 1, DEVICE_ANALOG = 5;
  /**
   * JOYPAD_MASK as a joypad id asks for every button at once as a bitmask. MEMORY_SAVE_RAM is the
   * region saveRam reads. EXPERIMENTAL is a flag bit that environment strips before printing a
   * command.
   */
  private static final int JOYPAD_MASK = 256, MEMORY_SAVE_RAM = 0, EXPERIMENTAL = 0x10000;

  /**
   * Per-port button bitmasks, where bit n is button id n, written by the input thread. latched
   * collects presses since the last poll, and seen is the snapshot inputState answers from.
   */
  private final int[] buttons = new int[8];
  /** A press tap shorter than one frame has to reach the game anyway. */
  private final int[] latched = new int[8], seen = new int[8];
  /**
   * sticks[port][stick * 2 + axis] holds stick 0 or 1, x then y, each between -32767 and 32767.
   */
  private final short[][] sticks = new short[8][4];

  /**
   * Stays null in pipe mode or when no line could be opened; the main loop then paces itself by
   * the clock.
   */
  private SourceDataLine audio;
  private boolean pipeSound;
  /**
   * Grows to frames * 4 + 5 bytes so one array serves both the line and the 'S' message with its
   * header.
   */
  private byte[] audioBytes = new byte[16384];
  /**
   * Guards pixels, sending, pendingW, pendingH and pending, which move between the core thread and
   * the frame writer.
   */
  private final Object frameLock = new Object();
  /**
   * Filled by the core thread. sending holds the frame waiting for the writer, and pending stays
   * true until the writer has copied it.
   */
  private int[] pixels = new int[0];
  private int[] sending = new int[0];
  private int pendingW, pendingH;
  private boolean pending;
  private ByteBuffer frameBuffer = ByteBuffer.allocate(0);

  /**
   * When set, frames are never skipped, there is no pacing, and speed is reported every 5 seconds
   * instead of 10.
   */
  private static final boolean BENCH = System.getenv("CHOCCY_BENCH") != null;
  private boolean hideFrame;
  /**
   * Counts consecutive hidden frames so that no more than three in a row go undrawn.
   */
  private int skippedInARow;
  /**
   * Counters for the periodic speed report. framesDropped counts frames the writer was too slow to
   * take.
   */
  private long framesRun, framesSkipped, framesDropped;
  private int audioBufferBytes;
  /**
   * Cleared by any thread that finds stdout closed or stdin ended; the main loop and the frame
   * writer both stop on it.
   */
  private volatile boolean running = true;

  private MemorySegment logInterface, perfInterface;
  private MemorySegment rumbleInterface;

  /**
   * Only stores its arguments; nothing native happens until play.
   */
  private ChoccyMilk(Path corePath, Path romPath, Path saveDir, Path systemDir, OutputStream stream) {
    this.corePath = corePath;
    this.romPath = romPath;
    this.saveDir = saveDir;
    this.systemDir = systemDir;
    this.out = new DataOutputStream(new BufferedOutputStream(stream, 65536));
  }

  public static void main(String[] args) throws Exception {
    // Four paths are required; any further arguments are optional key=value pairs.
    if (args.length < 4) {
      System.err.println("usage: ChoccyMilk CORE ROM SAVES SYSTEM [key=value ...]");
      System.exit(2);
    }
    // Checked from the raw arguments because the output stream must be chosen before overrides are
    // parsed.
    boolean openGl = Arrays.asList(args).contains(
        "pritalio.n64OpenGl=true");
    // The frame stream is chosen before System.out is redirected, so Java-side prints go to stderr
    // while frames keep the real stdout.
    OutputStream stream = framesOut(openGl);
    System.setOut(System.err);
    var milk = new ChoccyMilk(Path.of(args[0]), Path.of(args[1]), Path.of(args[2]), Path.of(args[3]), stream);
    // Splits at the first '=': "a=b=c" gives key "a" and value "b=c". An argument without '=', or
    // one that starts with it, is ignored.
    for (int i = 4; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      if (eq > 0) milk.overrides.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    // A one-element array lets the lambda report an error; it stays empty unless play throws.
    var failure = new String[] {""};
    var play = (Runnable)() -> {
      try {
        milk.play();
      } catch (Throwable t) {
        failure[0] = t.getMessage() == null ? t.toString() : t.getMessage();
        System.err.println("[choccy] " + failure[0]);
      }
    };
    // Cores that need the normal stack get a thread with a large one; the rest
    // try LowStack first and fall back to that thread.
    boolean normalStack = coreUsesNormalStack(milk.corePath);
    milk.progress("Starting core thread…");
    // If LowStack.run returns false, or the core needs the normal stack, play runs on a thread
    // with a 256 MiB stack (256 << 20 bytes) and main waits for it.
    if (!normalStack && LowStack.run(play)) { /* ran through LowStack */ }
    else {
      var t = new Thread(null, play, "choccy-core", 256L << 20);
      t.start();
      t.join();
    }
    // Sends 'X' with the failure text, then exits with 0 on success and 1 on failure.
    milk.finish(failure[0]);
    System.exit(failure[0].isEmpty() ? 0 : 1);
  }

  /** The stream the frames are written to, kept apart from what the core
   *  prints where that is possible. */
  private static OutputStream framesOut(boolean openGl) throws Exception {
    // File descriptor 1, used as it is whenever separation isn't possible.
    var stream = new FileOutputStream(FileDescriptor.out);
    // On Windows the OpenGL profile uses WindowsFrameOutput; elsewhere stdout is
    // duplicated for the frames and then pointed at stderr, so nothing the core
    // writes to stdout lands among the frames.
    if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT)
        .contains("win")) {
      return openGl ? WindowsFrameOutput.open() : stream;
    }
    try {
      var linker = Linker.nativeLinker();
      var lookup = linker.defaultLookup();
      var dup = linker.downcallHandle(lookup.find("dup").orElseThrow(),
          FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
      var dup2 = linker.downcallHandle(lookup.find("dup2").orElseThrow(),
          FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
      // dup(1) gives a second descriptor for the real stdout, reopened through /dev/fd. dup2(2, 1)
      // then points descriptor 1 at stderr. If either call fails, descriptor 1 is used as it is.
      int fd = (int)dup.invokeExact(1);
      if (fd < 0) return stream;
      var frames = new FileOutputStream("/dev/fd/" + fd);
      if ((int)dup2.invokeExact(2, 1) < 0) return stream;
      return frames;
    } catch (Throwable t) {
      System.err.println("[choccy] stdout stays shared: " + t);
      return stream;
    }
  }

  static boolean coreUsesNormalStack(Path core) {
    // Matched by a lowercase file-name prefix, so any path or extension variant of that core
    // counts.
    String name = core.getFileName().toString().toLowerCase(Locale.ROOT);
    return name.startsWith("melondsds_libretro");
  }

  /**
   * Goes to stderr and, as an 'N' message, to the reader. A write failure means the reader has
   * gone, so the main loop stops.
   */
  private void progress(String stage) {
    System.err.println("[choccy] " + stage);
    try {
      send('N', "[startup] " + stage);
    } catch (IOException closed) {
      running = false;
    }
  }

  private void play() throws Throwable {
    // The renderer has to exist before the game loads, because the core asks for its hardware
    // context during retro_load_game.
    if ("true".equals(overrides.get("pritalio.n64OpenGl"))) {
      progress("Opening N64 OpenGL renderer…");
      graphics = new OpenGl(arena);
    }
    progress("Loading native core…");
    var linker = Linker.nativeLinker();
    var core = SymbolLookup.libraryLookup(corePath, arena);
    // The cast to int is needed for invokeExact to match the handle's type exactly.
    int api = (int)fn(linker, core, "retro_api_version", FunctionDescriptor.of(ValueLayout.JAVA_INT)).invokeExact();
    if (api != 1) throw new IllegalStateException("this core speaks libretro API " + api + ", not 1");
    // Allocated before the callbacks are set, so the environment can hand these out during
    // retro_init.
    systemDirC = arena.allocateFrom(systemDir.toString());
    saveDirC = arena.allocateFrom(saveDir.toString());
    Files.createDirectories(saveDir);

    // A private lookup lets bind reach the private instance methods used as callbacks.
    var lk = MethodHandles.lookup();
    // Built first, because the environment callback may ask for these structs as soon as it is
    // installed.
    interfaces(linker, lk);
    // The callbacks are set before retro_init.
    set(linker, core, "retro_set_environment", lk.bind(this, "environment",
        MethodType.methodType(boolean.class, int.class, MemorySegment.class)),
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
    set(linker, core, "retro_set_video_refresh", lk.bind(this, "video",
        MethodType.methodType(void.class, MemorySegment.class, int.class, int.class, long.class)),
        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG));
    set(linker, core, "retro_set_audio_sample", lk.bind(this, "sample",
        MethodType.methodType(void.class, short.class, short.class)),
        FunctionDescriptor.ofVoid(ValueLayout.JAVA_SHORT, ValueLayout.JAVA_SHORT));
    set(linker, core, "retro_set_audio_sample_batch", lk.bind(this, "samples",
        MethodType.methodType(long.class, MemorySegment.class, long.class)),
        FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
    set(linker, core, "retro_set_input_poll", lk.bind(this, "poll", MethodType.methodType(void.class)),
        FunctionDescriptor.ofVoid());
    set(linker, core, "retro_set_input_state", lk.bind(this, "inputState",
        MethodType.methodType(short.class, int.class, int.class, int.class, int.class)),
        FunctionDescriptor.of(ValueLayout.JAVA_SHORT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));

    progress("Initializing core…");
    fn(linker, core, "retro_init", FunctionDescriptor.ofVoid()).invokeExact();
    checkOnlineCapabilities();
    // Read as three string pointers at 0, 8 and 16, then a flag at 24 that says whether the core
    // wants a path instead of the bytes.
    var system = arena.allocate(40, 8);
    fn(linker, core, "retro_get_system_info", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)).invokeExact(system);
    String library = cString(system.get(ValueLayout.ADDRESS, 0));
    String version = cString(system.get(ValueLayout.ADDRESS, 8));
    String extensions = cString(system.get(ValueLayout.ADDRESS, 16));
    boolean needsPath = system.get(ValueLayout.JAVA_BOOLEAN, 24);
    System.err.println("[choccy] " + library + " " + version + " (" + extensions + ")"
        + (needsPath ? ", needs the file's path" : ""));

    Path rom = unzipIfNeeded(romPath, extensions);
    // Path at offset 0, data pointer at 8 and size at 16. When the core loads by path, the data
    // and size stay zero as allocate left them.
    var info = arena.allocate(32, 8);
    info.set(ValueLayout.ADDRESS, 0, arena.allocateFrom(rom.toString()));
    if (!needsPath) {
      byte[] data = Files.readAllBytes(rom);
      // At least one byte is allocated, so an empty file still gets a valid segment with size 0.
      var nativeData = arena.allocate(Math.max(1, data.length), 16);
      MemorySegment.copy(data, 0, nativeData, ValueLayout.JAVA_BYTE, 0, data.length);
      info.set(ValueLayout.ADDRESS, 8, nativeData);
      info.set(ValueLayout.JAVA_LONG, 16, data.length);
    }
    progress("Loading game…");
    if (!(boolean)fn(linker, core, "retro_load_game", FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS))
        .invokeExact(info))
      throw new IllegalStateException(wantsHardware
          ? library + " requested a graphics context this Choccy Milk profile cannot open"
          : library + " couldn't load this game");
    // Read after loading, since only a loaded game has its timing and geometry.
    var av = arena.allocate(40, 8);
    fn(linker, core, "retro_get_system_av_info", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)).invokeExact(av);
    readAv(av);
    if (graphics != null) {
      // When the renderer was opened, the core must have asked for a hardware context during load;
      // the renderer then starts at the base size.
      if (!wantsHardware) throw new IllegalStateException("This N64 core did not open GLideN64.");
      graphics.start(baseW, baseH);
    }

    getMemoryData = fn(linker, core, "retro_get_memory_data", FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
    serializeSize = fn(linker, core, "retro_serialize_size", FunctionDescriptor.of(ValueLayout.JAVA_LONG));
    serialize = fn(linker, core, "retro_serialize", FunctionDescriptor.of(
        ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
    unserialize = fn(linker, core, "retro_unserialize", FunctionDescriptor.of(
        ValueLayout.JAVA_BOOLEAN, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
    getMemorySize = fn(linker, core, "retro_get_memory_size", FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.JAVA_INT));
    // Runs before the first frame, so the game sees its battery save from the start.
    loadSave();
    // Writes the battery save on exit unless the game was already unloaded.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> { if (!unloaded) writeSave(); }, "choccy-save"));

    pipeSound = "pipe".equals(overrides.get("pritalio.sound"));
    // Without this override, the default Resampler is used.
    if ("sinc".equals(overrides.get("pritalio.audioResampler")))
      sinc = new SincResampler(OUT_RATE);
    if (!pipeSound) {
      progress("Opening audio…");
      openAudio();
    }
    progress("Starting video…");
    // Sent before either thread starts, so 'R' precedes every frame message.
    send('R', library);
    var inputThread = new Thread(this::readInput, "choccy-input");
    inputThread.setDaemon(true);
    inputThread.start();
    run = fn(linker, core, "retro_run", FunctionDescriptor.ofVoid());
    var sendThread = new Thread(this::writeFrames, "choccy-frames");
    sendThread.setDaemon(true);
    sendThread.start();

    // At 60 fps this is 16,666,666 ns.
    long frameNanos = (long)(1e9 / fps);
    long due = System.nanoTime(), saved = System.currentTimeMillis();
    long counted = System.nanoTime(), runAtStart = 0, skipsAtStart = 0;
    while (running) {
      // Behind when the audio buffer runs low, or, without audio, when the
      // clock is more than two frames past due.
      boolean behind = BENCH ? false : audio != null
          ? audioBufferBytes - audio.available() < audioBufferBytes / 3
          : System.nanoTime() - due > 2 * frameNanos;
      // At most three frames in a row go undrawn.
      hideFrame = behind && skippedInARow < 3;
      // After three hidden frames the fourth is drawn and the count resets.
      skippedInARow = hideFrame ? skippedInARow + 1 : 0;
      if (hideFrame) framesSkipped++;
      // These steps run in order on this thread between frames: single samples are flushed, then
      // state commands and achievements see the finished frame's memory.
      run.invokeExact();
      flushSingle();
      doStates();
      checkAchievements();
      framesRun++;
      if (audio == null && !BENCH) {
        // Sleeps until the next due time, split into milliseconds and nanoseconds. If more than
        // five frames late, due resets to now, so the loop does not race to catch up.
        due += frameNanos;
        long wait = due - System.nanoTime();
        if (wait > 0) Thread.sleep(wait / 1_000_000, (int)(wait % 1_000_000));
        else if (wait < -frameNanos * 5) due = System.nanoTime();
      }
      long now = System.nanoTime();
      if (now - counted > (BENCH ? 5_000_000_000L : 10_000_000_000L)) {
        // Frames run per second over the window: 600 frames in 10 s gives 60.0.
        double run = (framesRun - runAtStart) / ((now - counted) / 1e9);
        System.err.printf(Locale.ROOT,
            "[choccy] speed: %.1f of %.1f frames a second (%.0f %%), %d not drawn, %d not shown%n",
            run, fps, 100 * run / fps, framesSkipped - skipsAtStart, framesDropped);
        // The reported pace counts only the frames that were drawn.
        double shownRatio = framesRun - runAtStart == 0 ? 1
            : 1 - (framesSkipped - skipsAtStart) / (double)(framesRun - runAtStart);
        send('P', String.format(Locale.ROOT, "%.0f",
            100 * run / fps * shownRatio));
        counted = now;
        runAtStart = framesRun;
        skipsAtStart = framesSkipped;
        framesDropped = 0;
      }
      // Checked about once a second; writeSave writes only when the save RAM has changed.
      if (System.currentTimeMillis() - saved > 1000) {
        writeSave();
        saved = System.currentTimeMillis();
      }
    }
    // Saves before unloaded is set, so the shutdown hook then skips its own write.
    writeSave();
    unloaded = true;
    // The renderer stops before the core unloads the game.
    if (graphics != null) graphics.stop();
    fn(linker, core, "retro_unload_game", FunctionDescriptor.ofVoid()).invokeExact();
    fn(linker, core, "retro_deinit", FunctionDescriptor.ofVoid()).invokeExact();
  }

  // --- The cores' interfaces -----------------------------------------------

  private void interfaces(Linker linker, MethodHandles.Lookup lk) throws ReflectiveOperationException {
    // A struct holding a single function pointer, copied to the core by request 27.
    logInterface = arena.allocate(ValueLayout.ADDRESS);
    logInterface.set(ValueLayout.ADDRESS, 0, linker.upcallStub(lk.bind(this, "log",
        MethodType.methodType(void.class, int.class, MemorySegment.class)),
        FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT, ValueLayout.ADDRESS), arena));

    // Seven pointer slots, filled in the order of the slots array below; the three ignore entries
    // share one stub.
    perfInterface = arena.allocate(ValueLayout.ADDRESS.byteSize() * 7);
    var now = linker.upcallStub(lk.findStatic(ChoccyMilk.class, "usec",
        MethodType.methodType(long.class)), FunctionDescriptor.of(ValueLayout.JAVA_LONG), arena);
    var features = linker.upcallStub(lk.findStatic(ChoccyMilk.class, "noFeatures",
        MethodType.methodType(long.class)), FunctionDescriptor.of(ValueLayout.JAVA_LONG), arena);
    // The counter slot calls System.nanoTime directly, with no wrapper.
    var counter = linker.upcallStub(lk.findStatic(System.class, "nanoTime",
        MethodType.methodType(long.class)), FunctionDescriptor.of(ValueLayout.JAVA_LONG), arena);
    var ignore = linker.upcallStub(lk.findStatic(ChoccyMilk.class, "ignore",
        MethodType.methodType(void.class, MemorySegment.class)), FunctionDescriptor.ofVoid(ValueLayout.ADDRESS), arena);
    var nothing = linker.upcallStub(lk.findStatic(ChoccyMilk.class, "nothing",
        MethodType.methodType(void.class)), FunctionDescriptor.ofVoid(), arena);
    var slots = new MemorySegment[] { now, features, counter, ignore, ignore, ignore, nothing };
    for (int i = 0; i < slots.length; i++)
      perfInterface.set(ValueLayout.ADDRESS, i * ValueLayout.ADDRESS.byteSize(), slots[i]);

    // No rumble here: every effect is refused.
    rumbleInterface = arena.allocate(ValueLayout.ADDRESS);
    rumbleInterface.set(ValueLayout.ADDRESS, 0, linker.upcallStub(
        lk.findStatic(ChoccyMilk.class, "rumble",
            MethodType.methodType(boolean.class, int.class, int.class, short.class)),
        FunctionDescriptor.of(ValueLayout.JAVA_BOOLEAN, ValueLayout.JAVA_INT,
            ValueLayout.JAVA_INT, ValueLayout.JAVA_SHORT), arena));
  }

  /** The core's log callback; the format string is printed as it is. */
  private void log(int level, MemorySegment format) {
    // Every callback catches everything, because an exception escaping an upcall stub terminates
    // the JVM.
    try {
      // Debug-level lines only show in debug mode.
      if (level < 1 && !DEBUG) return;
      String line = cString(format).strip();
      if (!line.isEmpty()) System.err.println("[core] " + line);
    } catch (Throwable ignore) {}
  }

  /**
   * Microseconds derived from nanoTime, which is a monotonic clock rather than wall time.
   */
  private static long usec() { return System.nanoTime() / 1000; }
  private static long noFeatures() { return 0; }
  private static void ignore(MemorySegment counter) {}
  private static void nothing() {}
  private static boolean rumble(int port, int effect, short strength) { return false; }

  /**
   * A missing symbol becomes an IllegalStateException that names it, which reaches the 'X' message
   * through main.
   */
  private static MethodHandle fn(Linker linker, SymbolLookup core, String name, FunctionDescriptor d) {
    return linker.downcallHandle(core.find(name)
        .orElseThrow(() -> new IllegalStateException("not a libretro core (no " + name + ")")), d);
  }

  private void set(Linker linker, SymbolLookup core, String name, MethodHandle callback, FunctionDescriptor d) throws Throwable {
    // The stub lives in the shared arena, so the pointer the core keeps stays valid.
    var stub = linker.upcallStub(callback, d, arena);
    fn(linker, core, name, FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)).invokeExact(stub);
  }

  private void finish(String error) {
    // The line closes first; a closed stdout is ignored because the process is exiting.
    if (audio != null) audio.close();
    try {
      send('X', error);
    } catch (IOException ignore) {}
  }

  // --- environment ----------------------------------------------------------

  // Set by the CHOCCY_DEBUG environment variable.
  private static final boolean DEBUG = System.getenv("CHOCCY_DEBUG") != null;

  /**
   * Fixed output rate for both the sound line and the 'S' messages.
   */
  private static final int OUT_RATE = 48_000;

  private boolean environment(int cmd, MemorySegment data) {
    // A failed request is answered false and logged instead of escaping the upcall.
    try {
      boolean ok = env(cmd, data);
      // Prints the command with the flag bit removed and "x" appended: 65572 prints as "36x".
      if (DEBUG) System.err.println("[choccy] env " + (cmd & ~EXPERIMENTAL)
          + ((cmd & EXPERIMENTAL) != 0 ? "x" : "") + " -> " + ok);
      return ok;
    } catch (Throwable t) {
      System.err.println("[choccy] environment " + cmd + ": " + t);
      return false;
    }
  }

  /**
   * Runs after retro_init, because defaults is filled from option declarations (request 16) that
   * the core sends during init.
   */
  private void checkOnlineCapabilities() {
    boolean want = "true".equals(overrides.get("pritalio.dsOnline"));
    if (!want) return;
    // DS online needs a core that declares melonDS's network mode option.
    if (!defaults.containsKey("melonds_network_mode"))
      throw new IllegalStateException("This DS core was built without WFC networking. "
          + "Install a networking-enabled melonDS DS core, or turn off DS online.");
  }

  /**
   * Returns true for a handled request; unknown commands fall to false.
   */
  private boolean env(int cmd, MemorySegment data) {
    return switch (cmd) {
      // Writes true into a one-byte answer.
      case 3 -> { data.reinterpret(1).set(ValueLayout.JAVA_BOOLEAN, 0, true); yield true; }

      // Acknowledged without acting on the data.
      case 6, 8, 11, 18, 35, 60 -> true;

      case 9 -> { data.reinterpret(8).set(ValueLayout.ADDRESS, 0, systemDirC); yield true; }
      case 31 -> { data.reinterpret(8).set(ValueLayout.ADDRESS, 0, saveDirC); yield true; }
      case 10 -> {
        int format = data.reinterpret(4).get(ValueLayout.JAVA_INT, 0);
        // Values outside 0 to 2 are refused and the previous format stays.
        if (format < 0 || format > PIXEL_RGB565) yield false;
        pixelFormat = format;
        yield true;
      }

      // Reads the key and answers with its override, or else its default. A key with neither is
      // refused.
      case 15 -> {
        var pair = data.reinterpret(16);
        String key = cString(pair.get(ValueLayout.ADDRESS, 0));
        String value = overrides.getOrDefault(key, defaults.get(key));
        if (value == null) yield false;
        // An override "on" for key k is cached as "k=on"; the pointer lives in the arena.
        pair.set(ValueLayout.ADDRESS, 8, valueStrings.computeIfAbsent(key + "=" + value, k -> arena.allocateFrom(value)));
        yield true;
      }
      case 16 -> {
        // A NULL-terminated array of {key, description} pairs.
        for (long i = 0;; i += 16) {
          // The array length is unknown, so each step reinterprets just far enough to reach the
          // next 16-byte entry.
          var entry = data.reinterpret(i + 16).asSlice(i, 16);
          var key = entry.get(ValueLayout.ADDRESS, 0);
          if (key.address() == 0) break;
          String description = cString(entry.get(ValueLayout.ADDRESS, 8));
          // The options follow "; ", separated by '|'; the first is the default.
          int semi = description.indexOf("; ");
          String options = semi >= 0 ? description.substring(semi + 2) : description;
          // "Speed; 1x|2x|4x" gives "1x". A description without "; " is split as a whole.
          defaults.put(cString(key), options.split("\\|")[0]);
        }
        yield true;
      }
      case 17 -> { data.reinterpret(1).set(ValueLayout.JAVA_BOOLEAN, 0, false); yield true; }

      // Copies the one-pointer struct into the core's own struct.
      case 23 -> { data.reinterpret(8).copyFrom(rumbleInterface); yield true; }

      case 27 -> { data.reinterpret(8).copyFrom(logInterface); yield true; }
      case 28 -> {
        // Copies all seven pointers, 56 bytes on a 64-bit platform.
        data.reinterpret(perfInterface.byteSize()).copyFrom(perfInterface);
        yield true;
      }
      // The core may change timing and geometry mid-game; frames pick up the new aspect.
      case 32 -> { readAv(data.reinterpret(40)); yield true; }
      case 37 -> { readGeometry(data.reinterpret(20)); yield true; }
      case 38 -> {
        String username = overrides.get("pritalio.username");
        // A missing or blank username is refused, and the native copy is made once.
        if (username == null || username.isBlank()) yield false;
        if (usernameC == null) usernameC = arena.allocateFrom(username);
        data.reinterpret(8).set(ValueLayout.ADDRESS, 0, usernameC);
        yield true;
      }
      case 39 -> { data.reinterpret(4).set(ValueLayout.JAVA_INT, 0, 0); yield true; }
      case 52 -> { data.reinterpret(4).set(ValueLayout.JAVA_INT, 0, 0); yield true; }
      case 56 -> {
        if (graphics == null) yield false;
        // Answered with 3 only when the OpenGL renderer exists; otherwise refused.
        data.reinterpret(4).set(ValueLayout.JAVA_INT, 0, 3);
        yield true;
      }
      // Handled with or without the flag bit. It is refused when no renderer was opened, which
      // makes the load fail.
      case 14, EXPERIMENTAL | 14 -> {
        wantsHardware = true;
        yield graphics != null && graphics.register(data);
      }
      case 65572 -> {
        // The core's memory map, used for achievements.
        var header = data.reinterpret(16);
        var blocks = header.get(ValueLayout.ADDRESS, 0);
        // A pointer to the descriptors and their count. Each descriptor is 64 bytes, with seven
        // fields read at offsets 0 to 48 in order.
        int count = header.get(ValueLayout.JAVA_INT, 8);
        var list = new ArrayList<CheevosMemory.Descriptor>();
        var table = blocks.reinterpret(64L * count);
        for (int i = 0; i < count; i++) {
          long at = 64L * i;
          list.add(new CheevosMemory.Descriptor(
              table.get(ValueLayout.JAVA_LONG, at),
              table.get(ValueLayout.ADDRESS, at + 8),
              table.get(ValueLayout.JAVA_LONG, at + 16),
              table.get(ValueLayout.JAVA_LONG, at + 24),
              table.get(ValueLayout.JAVA_LONG, at + 32),
              table.get(ValueLayout.JAVA_LONG, at + 40),
              table.get(ValueLayout.JAVA_LONG, at + 48)));
        }
        memoryMap = list;
        // Cleared so checkAchievements builds memory from the new map.
        cheevoMemory = null;
        yield true;
      }

      case 65583 -> {
        // 2 while this frame is not drawn, 3 otherwise.
        if (data.address() != 0) data.reinterpret(4).set(ValueLayout.JAVA_INT, 0, hideFrame ? 2 : 3);
        yield true;
      }
      case 65587 -> true;

      default -> false;
    };
  }

  /** retro_system_av_info: geometry, then frame rate and sample rate. */
  private void readAv(MemorySegment av) {
    readGeometry(av);
    // Frame rate at offset 24 and sample rate at 32, after the 20-byte geometry.
    double newFps = av.get(ValueLayout.JAVA_DOUBLE, 24);
    double newRate = av.get(ValueLayout.JAVA_DOUBLE, 32);
    // Implausible values keep the previous ones.
    if (newFps > 1 && newFps < 500) fps = newFps;
    if (newRate > 1000) sampleRate = newRate;
  }

  /** retro_game_geometry, the start of av_info. */
  private void readGeometry(MemorySegment g) {
    // Base width and height at 0 and 4, aspect at 16. A non-positive size keeps the previous one.
    int w = g.get(ValueLayout.JAVA_INT, 0);
    int h = g.get(ValueLayout.JAVA_INT, 4);
    float geoAspect = g.get(ValueLayout.JAVA_FLOAT, 16);
    if (w > 0 && h > 0) {
      baseW = w;
      baseH = h;
    }
    // A non-positive aspect falls back to the base ratio: 256 × 240 gives about 1.067.
    aspect = geoAspect > 0 ? geoAspect : (float)baseW / baseH;
  }

  // --- video ------------------------------------------------------------------

  private void video(MemorySegment data, int width, int height, long pitch) {
    try {
      // A null pointer or an empty size means nothing to draw.
      if (data.address() == 0 || width <= 0 || height <= 0) return;
      // One frame in flight at a time; a frame arriving while one is still
      // pending is dropped and counted.
      synchronized (frameLock) {
        if (pending) {
          framesDropped++;
          return;
        }
      }
      int count = width * height;
      if (pixels.length < count) pixels = new int[count];
      // Address -1 marks a frame rendered through OpenGL. A hidden or unreadable one is not sent.
      if (data.address() == -1) {
        // A hardware-rendered frame is read back from OpenGL unless it is hidden.
        if (hideFrame || graphics == null || !graphics.read(pixels, width, height)) return;
      }
      else copySoftwareFrame(data.reinterpret(pitch * height), width, height, pitch);
      synchronized (frameLock) {
        // Two buffers trade places: the frame thread reads one while the core
        // fills the other.
        var swap = sending;
        sending = pixels;
        pixels = swap;
        pendingW = width;
        pendingH = height;
        pending = true;
        frameLock.notifyAll();
      }
    } catch (Throwable t) {
      System.err.println("[choccy] video: " + t);
    }
  }

  /**
   * pitch is in bytes per row and may exceed width times the pixel size.
   */
  private void copySoftwareFrame(MemorySegment data, int width, int height, long pitch) {
    for (int y = 0; y < height; y++) {
      long row = y * pitch;
      int out = y * width;
      switch (pixelFormat) {
        case PIXEL_XRGB8888 -> {
          MemorySegment.copy(data, ValueLayout.JAVA_INT, row, pixels, out, width);
          // The top byte is cleared, so every pixel reaches the writer as 0x00RRGGBB.
          for (int x = 0; x < width; x++) pixels[out + x] &= 0x00FFFFFF;
        }
        case PIXEL_RGB565 -> {
          for (int x = 0; x < width; x++) {
            int v = data.get(ValueLayout.JAVA_SHORT, row + 2L * x) & 0xFFFF;
            // Five- and six-bit channels are widened by repeating their top bits: 31 becomes 248 |
            // 7 = 255 and 0 stays 0.
            int r5 = v >> 11 & 0x1F, g6 = v >> 5 & 0x3F, b5 = v & 0x1F;
            pixels[out + x] = ((r5 << 3 | r5 >> 2) << 16)
                | ((g6 << 2 | g6 >> 4) << 8) | (b5 << 3 | b5 >> 2);
          }
        }
        default -> {
          for (int x = 0; x < width; x++) {
            int v = data.get(ValueLayout.JAVA_SHORT, row + 2L * x) & 0xFFFF;
            // Five bits each from bits 10–14, 5–9 and 0–4; the top bit is ignored.
            int r = v >> 10 & 0x1F, g = v >> 5 & 0x1F, b = v & 0x1F;
            pixels[out + x] = ((r << 3 | r >> 2) << 16)
                | ((g << 3 | g >> 2) << 8) | (b << 3 | b >> 2);
          }
        }
      }
    }
  }

  /** Sends pending frames on their own thread. */
  private void writeFrames() {
    try {
      while (running) {
        int width, height;
        int[] frame;
        synchronized (frameLock) {
          while (!pending && running) frameLock.wait(200);
          if (!pending) continue;
          width = pendingW;
          height = pendingH;
          frame = sending;
        }
        // 'F', width, height, aspect, then the pixels as big-endian ints.
        int bytes = 13 + width * height * 4;
        if (frameBuffer.capacity() < bytes) frameBuffer = ByteBuffer.allocate(bytes).order(ByteOrder.BIG_ENDIAN);
        frameBuffer.clear();
        frameBuffer.put((byte)'F').putInt(width).putInt(height).putFloat(aspect);
        // The int view starts at position 13, right after the header, in the buffer's big-endian
        // order.
        frameBuffer.asIntBuffer().put(frame, 0, width * height);
        synchronized (frameLock) {
          // Cleared only after the copy, so the core thread can't swap sending while it is being
          // read.
          pending = false;
        }
        // Written outside frameLock, so the core can fill the next frame meanwhile.
        synchronized (out) {
          out.write(frameBuffer.array(), 0, bytes);
          out.flush();
        }
      }
    } catch (IOException gone) {
      running = false;
    } catch (InterruptedException ignore) {
      Thread.currentThread().interrupt();
    }
  }

  // --- audio, always 48 kHz stereo s16 ----------------------------------------

  private void openAudio() {
    try {
      // 48 kHz, 16-bit, stereo, signed, little-endian.
      var format = new AudioFormat(OUT_RATE, 16, 2, true, false);
      var line = AudioSystem.getSourceDataLine(format);
      // 100 ms of buffer.
      line.open(format, OUT_RATE * 4 * 100 / 1000);
      line.start();
      audioBufferBytes = line.getBufferSize();
      audio = line;
    } catch (Exception | LinkageError e) {
      System.err.println("[choccy] no sound: " + e.getMessage());
      audio = null;
    }
  }

  /** Single samples are collected during retro_run and passed on after it. */
  private short[] single = new short[4096];
  private int singleFrames;

  private void sample(short left, short right) {
    try {
      // Samples are dropped when there is neither a line nor pipe mode.
      if (audio == null && !pipeSound) return;
      if (singleFrames * 2 + 2 > single.length) single = Arrays.copyOf(single, single.length * 2);
      single[singleFrames * 2] = left;
      single[singleFrames * 2 + 1] = right;
      singleFrames++;
    } catch (Throwable t) {
      System.err.println("[choccy] sample: " + t);
    }
  }

  private void flushSingle() {
    // Called after every retro_run; the count resets before resampling.
    if (singleFrames == 0) return;
    int frames = singleFrames;
    singleFrames = 0;
    resample(single, frames);
  }

  /** Batches are copied out before the core reuses its buffer. */
  private short[] batch = new short[8192];

  /**
   * Each frame is a stereo pair, so n frames are n × 4 bytes. All frames are always reported as
   * consumed.
   */
  private long samples(MemorySegment data, long frames) {
    try {
      if (audio == null && !pipeSound || frames <= 0) return frames;
      int n = (int)frames;
      if (batch.length < n * 2) batch = new short[n * 2];
      MemorySegment.copy(data.reinterpret(n * 4L), ValueLayout.JAVA_SHORT, 0, batch, 0, n * 2);
      resample(batch, n);
    } catch (Throwable t) {
      System.err.println("[choccy] samples: " + t);
    }
    return frames;
  }

  private final Resampler resampler = new Resampler(OUT_RATE);

  /** Converts to 48 kHz when the core's rate differs, then plays. */
  void resample(short[] in, int frames) {
    var line = audio;
    if (line == null && !pipeSound || frames <= 0) return;
    // Rates within half a hertz of 48 kHz pass through unchanged. Otherwise the chosen resampler
    // returns how many output frames it produced.
    if (Math.abs(sampleRate - OUT_RATE) < 0.5) {
      play(line, in, frames);
      return;
    }
    if (sinc != null) {
      int n = sinc.push(in, frames, sampleRate);
      play(line, sinc.out(), n);
    } else {
      int n = resampler.push(in, frames, sampleRate);
      play(line, resampler.out(), n);
    }
  }

  /**
   * Packs samples little-endian. In pipe mode it starts at byte 5 to leave room for the header.
   */
  private void play(SourceDataLine line, short[] in, int frames) {
    int bytes = frames * 4;
    if (audioBytes.length < bytes + 5) audioBytes = new byte[bytes + 5];
    int at = pipeSound ? 5 : 0;
    for (int i = 0; i < frames * 2; i++, at += 2) {
      audioBytes[at] = (byte)in[i];
      audioBytes[at + 1] = (byte)(in[i] >> 8);
    }
    if (!pipeSound) {
      // SourceDataLine.write blocks until the data fits, which is what paces the main loop when
      // audio is on.
      line.write(audioBytes, 0, bytes);
      return;
    }
    // 'S', the big-endian frame count, then the little-endian samples.
    audioBytes[0] = 'S';
    // Example: 800 frames gives the header bytes 'S', 0, 0, 3, 32.
    audioBytes[1] = (byte)(frames >>> 24);
    audioBytes[2] = (byte)(frames >>> 16);
    audioBytes[3] = (byte)(frames >>> 8);
    audioBytes[4] = (byte)frames;
    try {
      synchronized (out) {
        out.write(audioBytes, 0, bytes + 5);
        out.flush();
      }
    } catch (IOException gone) {
      running = false;
    }
  }

  // --- input ------------------------------------------------------------------

  private void poll() {
    try {
      // What the core sees is what is held plus what was pressed since the last poll.
      // Taken under the latch's lock, so a press latched meanwhile isn't cleared unseen.
      synchronized (latched) {
        for (int port = 0; port < buttons.length; port++) {
          seen[port] = buttons[port] | latched[port];
          latched[port] = 0;
        }
      }
    } catch (Throwable t) {
      System.err.println("[choccy] poll: " + t);
    }
  }

  /** The pointer position and whether it is pressed. */
  private record Pointer(short x, short y, boolean down) {}
  private volatile Pointer pointer = new Pointer((short)0, (short)0, false);

  /**
   * Out-of-range ports, other devices and any failure all answer 0.
   */
  private short inputState(int port, int device, int index, int id) {
    try {
      if (port < 0 || port >= buttons.length) return 0;
      // The low byte is the device type; the pointer device is 6.
      if ((device & 0xFF) == 6 && port == 0 && index == 0) {
        var current = pointer;
        return switch (id) {
          case 0 -> current.x();
          case 1 -> current.y();
          case 2, 3 -> (short)(current.down() ? 1 : 0);
          default -> 0;
        };
      }
      if (device == DEVICE_JOYPAD)
        return id == JOYPAD_MASK ? (short)seen[port]
            : (short)(id >= 0 && id < 16 && (seen[port] & 1 << id) != 0 ? 1 : 0);
      if (device != DEVICE_ANALOG) return 0;
      if (index == 2) // buttons read through the analog device
        return (short)(id >= 0 && id < 16 && (seen[port] & 1 << id) != 0 ? 32767 : 0);
      if (index >= 2 || id >= 2) return 0;
      // Index 0 or 1 selects the stick and id 0 or 1 the axis, matching the layout of sticks.
      return sticks[port][index * 2 + id];
    } catch (Throwable t) {
      return 0;
    }
  }

  /** A stick position from -1 to 1, clamped, as a signed 16-bit axis. */
  private static short axis(float position) {
    // 0.5 rounds 16,383.5 to 16,384, and -2 clamps to -32,767.
    return (short)Math.round(Math.max(-1f, Math.min(1f, position)) * 32767);
  }

  /** Reads commands from stdin, one per line; unreadable lines are ignored. */
  private void readInput() {
    // Accepts "q", "p X Y DOWN", "save N", "load N", "c ID", "a ID DEFINITION", "x", "b PORT
    // BUTTON 0|1" and "s PORT STICK X Y". Any parse error just skips the line.
    try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null) {
        String[] parts = line.trim().split(" ");
        try {
          if (parts[0].equals("q")) break;
          if (parts[0].equals("p") && parts.length == 4) {
            pointer = new Pointer(Short.parseShort(parts[1]), Short.parseShort(parts[2]), parts[3].equals("1"));
            continue;
          }
          if ((parts[0].equals("save") || parts[0].equals("load")) && parts.length == 2) {
            stateQueue.add(parts);
            continue;
          }
          if (parts[0].equals("c") || parts[0].equals("a") || parts[0].equals("x")) {
            // A limit of 3 keeps the spaces inside the definition.
            cheevoQueue.add(line.trim().split(" ", 3)); // the definition is everything after the id
            continue;
          }
          // Here parts[1] must be a port number; a missing or unparsable one throws and the line
          // is skipped.
          int port = Integer.parseInt(parts[1]);
          if (port < 0 || port >= buttons.length) continue;
          if (parts[0].equals("b") && parts.length == 4) {
            int bit = 1 << Integer.parseInt(parts[2]);
            // A press is also latched so the game sees it even if released before the next poll.
            if (parts[3].equals("1")) {
              buttons[port] |= bit;
              synchronized (latched) {
                latched[port] |= bit;
              }
            }
            else buttons[port] &= ~bit;
          } else if (parts[0].equals("s") && parts.length == 5) {
            int stick = Integer.parseInt(parts[2]);
            if (stick < 0 || stick > 1) continue;
            sticks[port][stick * 2] = axis(Float.parseFloat(parts[3]));
            sticks[port][stick * 2 + 1] = axis(Float.parseFloat(parts[4]));
          }
        } catch (RuntimeException ignore) {}
      }
    } catch (IOException ignore) {}
    // Reached on "q", at end of input or on a read error, which stops the whole run.
    running = false;
  }

  // --- achievements -------------------------------------------------------------

  private final ConcurrentLinkedQueue<String[]> cheevoQueue = new ConcurrentLinkedQueue<>();
  /**
   * Filled on the core thread from cheevoQueue. Keys are ids, so re-adding an id replaces its
   * trigger.
   */
  private final Map<Integer, Cheevos.Trigger> cheevos = new LinkedHashMap<>();
  /**
   * Set by "c", which also resets cheevoMemory so it is rebuilt for the new console.
   */
  private int cheevoConsole;
  private List<CheevosMemory.Descriptor> memoryMap;
  private CheevosMemory cheevoMemory;
  private boolean memoryReported;
  /**
   * Bound after loading and used only by doStates.
   */
  private MethodHandle serializeSize, serialize, unserialize;

  /** Runs between retro_run calls, so conditions see the memory of a finished frame. */
  private void checkAchievements() {
    // Drained here on the core thread, so the input thread never touches cheevos.
    for (String[] line; (line = cheevoQueue.poll()) != null; ) {
      try {
        switch (line[0]) {
          case "c" -> { cheevoConsole = Integer.parseInt(line[1]); cheevoMemory = null; }
          case "x" -> cheevos.clear();
          case "a" -> {
            int id = Integer.parseInt(line[1]);
            try {
              cheevos.put(id, Cheevos.parse(line[2]));
            } catch (RuntimeException malformed) {
              System.err.println("[choccy] achievement " + id + " can't be read: "
                  + malformed.getMessage());
            }
          }
        }
      } catch (RuntimeException ignore) {} // malformed lines are skipped
    }
    // With no triggers, no memory view is built.
    if (cheevos.isEmpty()) return;
    if (cheevoMemory == null) {
      // Built lazily with the core's map if it sent one; coreMemory serves reads by region.
      cheevoMemory = new CheevosMemory(cheevoConsole, memoryMap, this::coreMemory);
      // Reported once only.
      if (!memoryReported) {
        memoryReported = true;
        System.err.println("[choccy] achievements: " + cheevos.size()
            + ", memory " + (memoryMap != null ? "from the core's map" : "from its RAM blocks")
            + ": " + cheevoMemory);
        if (!cheevoMemory.usable())
          System.err.println("[choccy] achievements: this core shows no memory");
      }
    }
    for (var it = cheevos.entrySet().iterator(); it.hasNext(); ) {
      var entry = it.next();
      // A trigger that fires is removed, so each achievement unlocks once and is sent as 'A' with
      // its id.
      if (entry.getValue().frame(cheevoMemory)) {
        it.remove();
        System.err.println("[choccy] achievement " + entry.getKey() + " unlocked");
        try {
          send('A', Integer.toString(entry.getKey()));
        } catch (IOException gone) {
          running = false;
        }
      }
    }
  }

  /** One memory region of the core, or null when it has none. */
  private MemorySegment coreMemory(int region) {
    try {
      // The size comes before the data, and both must be present for a region to count.
      long size = (long)getMemorySize.invokeExact(region);
      var data = (MemorySegment)getMemoryData.invokeExact(region);
      return size > 0 && data.address() != 0 ? data.reinterpret(size) : null;
    } catch (Throwable t) {
      return null;
    }
  }

  // --- save states --------------------------------------------------------------

  private final ConcurrentLinkedQueue<String[]> stateQueue = new ConcurrentLinkedQueue<>();
  /**
   * Bytes last written or loaded, used to skip writes when nothing has changed.
   */
  private byte[] lastSaved;
  /**
   * Volatile because the shutdown hook reads it from its own thread.
   */
  private volatile boolean unloaded;

  private Path stateFile(int slot) {
    // Only the last extension is stripped: "game.sfc" with slot 3 gives "game.state3", and slot 0
    // gives "game.state".
    String name = romPath.getFileName().toString().replaceFirst("\\.[^.]+$", "");
    return saveDir.resolve(name + ".state" + (slot == 0 ? "" : Integer.toString(slot)));
  }

  /** Runs between retro_run calls, never during a frame. */
  private void doStates() {
    for (String[] line; (line = stateQueue.poll()) != null; ) {
      int slot;
      try {
        // The slot is clamped to 0–9: "12" becomes 9 and "-1" becomes 0; a non-number is skipped.
        slot = Math.max(0, Math.min(9, Integer.parseInt(line[1])));
      } catch (NumberFormatException ignore) {
        continue;
      }
      String kind = slot == 0 ? "State" : "State " + slot;
      // A confined arena per command frees the state buffer when the command ends.
      try (var call = Arena.ofConfined()) {
        if (line[0].equals("save")) {
          long size = (long)serializeSize.invokeExact();
          if (size <= 0) {
            notice("This core can't save states");
            continue;
          }
          var buffer = call.allocate(size);
          if (!(boolean)serialize.invokeExact(buffer, size)) {
            notice("Couldn't save " + kind.toLowerCase(Locale.ROOT));
            continue;
          }
          var target = stateFile(slot);
          // Written to a temporary file and then moved atomically, so an interrupted write never
          // replaces a good state. Where the file system can't move atomically, the move throws
          // and the failure is reported.
          var temp = target.resolveSibling(target.getFileName() + ".tmp");
          Files.createDirectories(target.getParent());
          Files.write(temp, buffer.toArray(ValueLayout.JAVA_BYTE));
          Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
              StandardCopyOption.ATOMIC_MOVE);
          System.err.println("[choccy] saved " + target);
          notice(kind + " saved");
        } else {
          var target = stateFile(slot);
          if (!Files.isRegularFile(target)) {
            notice("No " + kind.toLowerCase(Locale.ROOT) + " yet");
            continue;
          }
          byte[] data = Files.readAllBytes(target);
          // At least one byte is allocated, so an empty file still gives a valid segment.
          var buffer = call.allocate(Math.max(1, data.length));
          MemorySegment.copy(data, 0, buffer, ValueLayout.JAVA_BYTE, 0, data.length);
          // The core refuses a state that doesn't fit it.
          if ((boolean)unserialize.invokeExact(buffer, (long)data.length)) {
            System.err.println("[choccy] loaded " + target);
            notice(kind + " loaded");
          } else {
            notice(kind + " doesn't fit this game or core");
          }
        }
      } catch (Throwable t) {
        System.err.println("[choccy] state: " + t);
        notice("Couldn't " + line[0] + " the state: " + t.getMessage());
      }
    }
  }

  /**
   * A failed write means the reader has gone, so the run stops.
   */
  private void notice(String message) {
    try {
      send('N', message);
    } catch (IOException gone) {
      running = false;
    }
  }

  // --- battery saves --------------------------------------------------------------

  private Path saveFile() {
    // Shares the state files' base name, with ".srm" as the extension.
    String name = romPath.getFileName().toString().replaceFirst("\\.[^.]+$", "");
    return saveDir.resolve(name + ".srm");
  }

  /** The core's save RAM, or null when it has none. */
  private MemorySegment saveRam() throws Throwable {
    // Region 0, with the same size-then-data rule as coreMemory.
    long size = (long)getMemorySize.invokeExact(MEMORY_SAVE_RAM);
    var ram = (MemorySegment)getMemoryData.invokeExact(MEMORY_SAVE_RAM);
    return size > 0 && ram.address() != 0 ? ram.reinterpret(size) : null;
  }

  private void loadSave() throws Throwable {
    var ram = saveRam();
    var file = saveFile();
    if (ram == null || !Files.isRegularFile(file)) return;
    byte[] data = Files.readAllBytes(file);
    // Copies the smaller of the two sizes. A longer file is cut off, and a shorter one leaves the
    // rest as the core set it.
    MemorySegment.copy(data, 0, ram, ValueLayout.JAVA_BYTE, 0,
        (int)Math.min(data.length, ram.byteSize()));
    // What was just loaded is what's already on disk.
    lastSaved = data;
    System.err.println("[choccy] loaded " + file);
  }

  /** Writes the save RAM when it has changed since the last write. */
  private synchronized void writeSave() {
    try {
      var ram = saveRam();
      if (ram == null) return;
      byte[] data = ram.toArray(ValueLayout.JAVA_BYTE);
      if (lastSaved != null && Arrays.equals(data, lastSaved)) return;
      // Untouched, all-zero save RAM isn't written as a new file.
      if (lastSaved == null && allZero(data)) return;
      var file = saveFile();
      // Written to ".part" first and then moved over the old file.
      var part = file.resolveSibling(file.getFileName() + ".part");
      Files.write(part, data);
      Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
      lastSaved = data;
      System.err.println("[choccy] saved " + file);
    } catch (Throwable t) {
      System.err.println("[choccy] couldn't save: " + t);
    }
  }

  private static boolean allZero(byte[] b) {
    for (byte x : b)
      if (x != 0) return false;
    return true;
  }

  /** Extracts the first file of a zip unless the core lists zip among its extensions. */
  private Path unzipIfNeeded(Path rom, String extensions) throws IOException {
    // The extension list is "|"-separated and padded on both sides: "sfc|smc|zip" becomes
    // "|sfc|smc|zip|", which matches, so the zip is passed as it is.
    if (!rom.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")
        || ("|" + extensions.toLowerCase(Locale.ROOT) + "|").contains("|zip|"))
      return rom;
    // The first non-directory entry replaces any earlier extraction. An archive with no files
    // leaves the original path.
    var dir = saveDir.resolve(".unzipped");
    Files.createDirectories(dir);
    try (var zip = new ZipInputStream(Files.newInputStream(rom))) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        if (entry.isDirectory()) continue;
        // Only the entry's file name is used, never its path.
        var target = dir.resolve(Path.of(entry.getName()).getFileName().toString());
        Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
      }
    }
    return rom;
  }

  /** A NUL-terminated C string, or "" for NULL. */
  private static String cString(MemorySegment s) {
    // Reinterpreted to the largest length so getString can scan up to the terminating NUL.
    return s == null || s.address() == 0 ? "" : s.reinterpret(Integer.MAX_VALUE).getString(0);
  }

  /**
   * A type byte, then UTF-8 text and a newline, flushed at once so the reader sees each message
   * promptly.
   */
  private void send(char type, String text) throws IOException {
    synchronized (out) {
      out.write(type);
      out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
    }
  }
}
