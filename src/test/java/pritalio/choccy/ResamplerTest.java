package pritalio.choccy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/** Both resamplers turn a second of input into about a second of output, and keep a steady level. */
class ResamplerTest {
  /** Pushes one second at inRate in 10 ms blocks of level 1000; checks the count and the last frame. */
  private static void second(BiFunction<short[], Integer, Integer> push, Supplier<short[]> out, int inRate) {
    int block = inRate / 100, produced = 0, last = 0;
    short[] samples = new short[block * 2];
    Arrays.fill(samples, (short)1000);
    for (int i = 0; i < 100; i++) produced += last = push.apply(samples, block);
    assertTrue(Math.abs(produced - 48000) <= 40, "produced " + produced + " from " + inRate);
    assertEquals(1000, out.get()[(last - 1) * 2]);
    assertEquals(1000, out.get()[(last - 1) * 2 + 1]);
  }

  @Test void cubic() {
    var cubic = new Resampler(48000);
    second((s, n) -> cubic.push(s, n, 32000), cubic::out, 32000);
  }

  @Test void sincUpAndDown() {
    var up = new SincResampler(48000);
    second((s, n) -> up.push(s, n, 44100), up::out, 44100);
    var down = new SincResampler(48000);
    second((s, n) -> down.push(s, n, 96000), down::out, 96000);
  }
}
