/*
 * Converts interleaved stereo 16-bit audio from a per-call input rate to a fixed output rate by
 * windowed-sinc interpolation, as Resampler does by cubic. Each output frame sums TAPS input frames
 * on each side of its position, weighted by a sinc whose cutoff drops below the input's Nyquist
 * when the rate goes down, under a Blackman window. out holds produced * 2 valid shorts until the
 * next push.
 */
package pritalio.choccy;

import java.util.Arrays;

final class SincResampler {
  /** Input frames used on each side of an output position. */
  private static final int TAPS = 16;
  private final double outRate;
  private float[] in = new float[16384];
  private int frames;
  /** Starts at TAPS so every neighbour before the first position exists (as silence). */
  private double pos = TAPS;
  private short[] out = new short[0];

  SincResampler(int outRate) {
    this.outRate = outRate;
    frames = TAPS;
  }

  int push(short[] samples, int count, double inRate) {
    if ((frames + count) * 2 > in.length) in = Arrays.copyOf(in, Math.max(in.length * 2, (frames + count) * 2));
    for (int i = 0; i < count * 2; i++) in[frames * 2 + i] = samples[i];
    frames += count;
    double step = inRate / outRate;
    // Going down in rate, the cutoff follows the output's Nyquist so nothing folds back.
    double cutoff = Math.min(1, 1 / step);
    int needed = (int) ((frames - pos) / step) + 2;
    if (out.length < needed * 2) out = new short[needed * 2];
    int produced = 0;
    // The last tap, i + TAPS, stays below frames.
    while (pos + TAPS < frames) {
      int i = (int) pos;
      double left = 0, right = 0, sum = 0;
      for (int k = i - TAPS + 1; k <= i + TAPS; k++) {
        double x = pos - k;
        double w = cutoff * sinc(cutoff * x) * blackman(x / TAPS);
        left += w * in[k * 2];
        right += w * in[k * 2 + 1];
        sum += w;
      }
      // Normalised by the weights' sum so a steady level passes unchanged.
      out[produced * 2] = clamp(left / sum);
      out[produced * 2 + 1] = clamp(right / sum);
      produced++;
      pos += step;
    }
    // Keeps TAPS frames before pos for the next call.
    int drop = (int) pos - TAPS;
    if (drop > 0) {
      System.arraycopy(in, drop * 2, in, 0, (frames - drop) * 2);
      frames -= drop;
      pos -= drop;
    }
    return produced;
  }

  private static double sinc(double x) {
    return x == 0 ? 1 : Math.sin(Math.PI * x) / (Math.PI * x);
  }

  /** The Blackman window over -1..1, zero outside. */
  private static double blackman(double t) {
    if (t <= -1 || t >= 1) return 0;
    double phase = Math.PI * (t + 1);
    return 0.42 - 0.5 * Math.cos(phase) + 0.08 * Math.cos(2 * phase);
  }

  private static short clamp(double value) {
    return (short) Math.max(-32768, Math.min(32767, Math.round(value)));
  }

  short[] out() {
    return out;
  }
}
