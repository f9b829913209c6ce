/*
 * Runs Choccy.play end to end as a child process and checks what comes back through its callbacks
 * and on disk: frame sizes, notices, achievement unlocks, the battery save and the exit status.
 * The first test drives the gambatte core with the ROM GbRom builds. The second passes that ROM as
 * the core itself and expects a reported ending, exit code 1 and no frames. A third checks that
 * LowStack.run lets a job catch its own StackOverflowError.
 */
package pritalio.choccy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pritalio.core.Choccy;
import pritalio.core.RaConnect;
import pritalio.input.PadButton;

/** Choccy Milk as the program runs it: a child JVM started by Choccy.play, with Debian's gambatte. */
class ChoccyMilkTest {
  @TempDir Path dir;

  @Test void playsSavesAndUnlocksThroughARealCore() throws Exception {
    Path rom = GbRom.write(dir.resolve("roms/test.gb"));
    Path saves = dir.resolve("saves");
    // Results are collected in blocking queues so the test can poll each one with a timeout
    // instead of racing the session.
    var sizes = new LinkedBlockingQueue<String>();
    var notices = new LinkedBlockingQueue<String>();
    var unlocked = new LinkedBlockingQueue<Integer>();
    var session = Choccy.play(GbRom.gambatte(), rom, saves, dir.resolve("system"), Map.of(),
        (rgb, width, height, aspect) -> sizes.offer(width + "x" + height), dir.resolve("core.log"));
    session.onNotice(notices::offer);
    session.onAchievement(unlocked::offer);
    try {
      // Waits up to 30 seconds for the first frame; the Game Boy screen is 160 by 144.
      assertEquals("160x144", sizes.poll(30, TimeUnit.SECONDS));
      assertEquals("Gambatte", session.core().split(" ")[0]);

      // The ROM writes 0x42 to its battery RAM at once, which reaches the .srm within a second.
      Path srm = saves.resolve("test.srm");
      // Polled rather than checked once, because the .srm file only appears after the session
      // writes battery RAM out.
      waitFor(() -> Files.isRegularFile(srm));
      assertEquals(0x42, Files.readAllBytes(srm)[0]);

      // Choosing a slot returns its message directly, while save and load report through onNotice,
      // which is why those two are polled from notices.
      assertEquals("State slot 2", session.state("slot2"));
      session.state("save");
      assertEquals("State 2 saved", notices.poll(10, TimeUnit.SECONDS));
      assertTrue(Files.size(saves.resolve("test.state2")) > 0);
      session.state("load");
      assertEquals("State 2 loaded", notices.poll(10, TimeUnit.SECONDS));

      // The ROM copies the pressed action buttons to 0xC002: A is 1.
      session.achievements(4, List.of(new RaConnect.Achievement(7, "Press A", "", 5, "0xHc002=1", "")));
      // Lets the session run frames with no button held, so an unlock at this point would be a
      // false one.
      Thread.sleep(300);
      assertEquals(null, unlocked.poll(), "nothing is pressed yet");
      // Pressing A makes the ROM store 1 at 0xC002, which satisfies 0xHc002=1 and unlocks
      // achievement 7.
      session.button(0, PadButton.A, true);
      assertEquals(7, unlocked.poll(10, TimeUnit.SECONDS));
    } finally {
      // quit sits in finally so a failed assertion still ends the child process.
      session.quit();
    }
    // After quit the child must exit by itself within ten seconds, with status 0.
    assertTrue(session.process().waitFor(10, TimeUnit.SECONDS));
    assertEquals(0, session.process().exitValue());
  }

  @Test void aFileThatIsNotACoreEndsWithItsReason() throws Exception {
    Path rom = GbRom.write(dir.resolve("test.gb"));
    var frames = new CopyOnWriteArrayList<int[]>();
    // The ROM is given as the core path, so the child cannot load a core and must exit with status
    // 1.
    var session = Choccy.play(rom, rom, dir.resolve("saves"), dir.resolve("system"), Map.of(),
        (rgb, width, height, aspect) -> frames.add(rgb), dir.resolve("core.log"));
    assertTrue(session.process().waitFor(30, TimeUnit.SECONDS));
    assertEquals(1, session.process().exitValue());
    // ending is set some time after the process exits, so it is polled rather than read once.
    waitFor(() -> session.ending() != null);
    assertNotNull(session.ending());
    assertTrue(session.ending().contains("test.gb"), session.ending());
    assertTrue(frames.isEmpty());
  }

  @Test void aJobThatOutgrowsTheLowStackGetsAStackOverflowError() {
    var overflowed = new AtomicBoolean();
    // The job recurses without bound and catches the overflow itself; run is expected to return
    // true once it finishes.
    assertTrue(LowStack.run(() -> {
      try {
        deeper();
      } catch (StackOverflowError e) {
        overflowed.set(true);
      }
    }));
    assertTrue(overflowed.get());
  }

  private static void deeper() {
    deeper();
  }

  /**
   * Polls the condition every 20 ms for up to ten seconds and throws an AssertionError on timeout;
   * nanoTime is used because it never jumps with the wall clock.
   */
  private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
    while (!condition.getAsBoolean()) {
      if (System.nanoTime() > end) throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }
}
