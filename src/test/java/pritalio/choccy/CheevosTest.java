/*
 * Exercises Cheevos trigger parsing and per-frame evaluation against a 16-byte array read through
 * a Memory lambda. Each test builds a trigger string, feeds it RAM snapshots through firesOn, and
 * checks the 1-based frame on which frame(memory) first returns true, or that parse throws
 * IllegalArgumentException. JUnit makes a new instance per test by default, so each test starts
 * from zeroed RAM.
 */
package pritalio.choccy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The trigger rules achievements rest on, over a small little-endian RAM. */
class CheevosTest {
  private final byte[] ram = new byte[16];
  /**
   * Builds a little-endian value of the requested byte count from address, walking from the
   * highest byte down and shifting left by 8 each step, so bytes {0x34, 0x12} at 0 read as 0x1234
   * for two bytes.
   */
  private final Cheevos.Memory memory = (address, bytes) -> {
    int value = 0;
    for (int i = bytes - 1; i >= 0; i--) value = value << 8 | (ram[(int)address + i] & 0xFF);
    return value;
  };

  /** The frame (1-based) on which the trigger fires, with RAM set from each row first; 0 for never. */
  private int firesOn(String trigger, int[]... frames) {
    var parsed = Cheevos.parse(trigger);
    for (int f = 0; f < frames.length; f++) {
      // Only the first frames[f].length bytes are overwritten; later bytes keep whatever an
      // earlier row set.
      for (int i = 0; i < frames[f].length; i++) ram[i] = (byte)frames[f][i];
      if (parsed.frame(memory)) return f + 1;
    }
    return 0;
  }

  @Test void sizesReadTheirBytesAndBits() {
    assertEquals(2, firesOn("0x 0000=h1234", new int[] {0}, new int[] {0x34, 0x12}));
    assertEquals(2, firesOn("0xX0000=h12345678", new int[] {0}, new int[] {0x78, 0x56, 0x34, 0x12}));
    // 0xA5 gives a low nibble of 5 and an upper nibble of 10 (0xA), so both conditions hold
    // together only on frame 2.
    assertEquals(2, firesOn("0xL0000=5_0xU0000=10", new int[] {0}, new int[] {0xA5}));
    // A byte of 2 leaves M reading something other than 1, while 0x80 makes T read 1: each of
    // these sizes picks out a single bit.
    assertEquals(0, firesOn("0xM0000=1", new int[] {0}, new int[] {2}));
    assertEquals(2, firesOn("0xT0000=1", new int[] {0}, new int[] {0x80}));
  }

  @Test void comparisonsAndDeltas() {
    assertEquals(3, firesOn("0xH0000>=10", new int[] {0}, new int[] {9}, new int[] {10}));
    assertEquals(2, firesOn("0xH0000!=0", new int[] {0}, new int[] {1}));
    assertEquals(3, firesOn("0xH0000<3", new int[] {5}, new int[] {3}, new int[] {2}));
    // Fires when the value grew since the last frame.
    assertEquals(3, firesOn("0xH0000>d0xH0000", new int[] {4}, new int[] {4}, new int[] {5}));
  }

  @Test void waitsForAFalseFrameBeforeFiring() {
    // RAM already matches on the first frame, so the trigger never sees its false frame and stays
    // quiet for all three.
    assertEquals(0, firesOn("0xH0000=1", new int[] {1}, new int[] {1}, new int[] {1}));
  }

  @Test void hitCountsResetAndPause() {
    int[] off = {0, 0}, on = {1, 0}, onReset = {1, 1};
    // Hits accrue on frames 2, 3 and 4, and the third hit meets the .3. target.
    assertEquals(4, firesOn("0xH0000=1.3.", off, on, on, on));
    // The reset in frame 3 clears the two hits gathered so far.
    assertEquals(6, firesOn("0xH0000=1.3._R:0xH0001=1", off, on, onReset, on, on, on));
    // Paused frames count no hits.
    assertEquals(5, firesOn("0xH0000=1.2._P:0xH0001=1", off, on, onReset, onReset, on));
  }

  @Test void alternatesNeedTheCoreAndAnyOneAlternate() {
    String trigger = "0xH0000=1S0xH0001=1S0xH0002=1";
    // The core holds without any alternate; the next case adds the third condition and fires; the
    // last has both alternates without the core and never fires.
    assertEquals(0, firesOn(trigger, new int[] {0}, new int[] {1, 0, 0}));
    assertEquals(2, firesOn(trigger, new int[] {0}, new int[] {1, 0, 1}));
    assertEquals(0, firesOn(trigger, new int[] {0}, new int[] {0, 1, 1}));
  }

  @Test void malformedTriggersAreRefused() {
    // A hit count without its closing dot, an unknown size letter and an unknown flag prefix are
    // all refused at parse time.
    assertThrows(IllegalArgumentException.class, () -> Cheevos.parse("0xH0000=1.3"));
    assertThrows(IllegalArgumentException.class, () -> Cheevos.parse("0xY0000=1"));
    assertThrows(IllegalArgumentException.class, () -> Cheevos.parse("X:0xH0000=1"));
  }
}
