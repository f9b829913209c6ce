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
    // More than four input frames an output frame, in small batches: the last step can pass the
    // end of the input.
    var down = new Resampler(11025);
    int produced = 0;
    for (int i = 0; i < 700; i++) produced += down.push(new short[14], 7, 48000);
    assertEquals(1125, produced);
  }

  @Test void sincUpAndDown() {
    var up = new SincResampler(48000);
    second((s, n) -> up.push(s, n, 44100), up::out, 44100);
    var down = new SincResampler(48000);
    second((s, n) -> down.push(s, n, 96000), down::out, 96000);
  }

  /** The mean squared error against the true tone, of a 14 kHz sine resampled from 44.1 to 48 kHz. */
  private static double toneError(BiFunction<short[], Integer, Integer> push, Supplier<short[]> out, double lag) {
    double hz = 14_000, error = 0;
    int produced = 0;
    short[] block = new short[441 * 2];
    for (int b = 0, n = 0; b < 100; b++) {
      for (int i = 0; i < 441; i++, n++) block[i * 2] = block[i * 2 + 1] = (short) Math.round(10_000 * Math.sin(2 * Math.PI * hz * n / 44_100));
      int got = push.apply(block, 441);
      for (int i = 0; i < got; i++, produced++) {
        if (produced < 4_800) continue;   // past the start
        error += Math.pow(out.get()[i * 2] - 10_000 * Math.sin(2 * Math.PI * hz * (produced + lag) / 48_000), 2);
      }
    }
    return error / (produced - 4_800);
  }

  @Test void sincFollowsAPureToneCloserThanCubic() {
    var cubic = new Resampler(48_000);
    var sinc = new SincResampler(48_000);
    // Cubic's first output stands at the second input frame; sinc's at the first.
    double cubicError = toneError((s, n) -> cubic.push(s, n, 44_100), cubic::out, 48_000 / 44_100.0);
    double sincError = toneError((s, n) -> sinc.push(s, n, 44_100), sinc::out, 0);
    assertTrue(sincError < cubicError / 4, "sinc " + sincError + ", cubic " + cubicError);
  }
}
