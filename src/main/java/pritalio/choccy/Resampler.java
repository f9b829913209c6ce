/*
 * Converts interleaved stereo 16-bit audio from a per-call input rate to a fixed output rate by
 * cubic interpolation. push appends frames to a growing float buffer, writes output frames into a
 * reused array while four neighbouring input frames exist, and returns the count. out exposes that
 * array, in which produced * 2 shorts are valid until the next push.
 */
package pritalio.choccy;

import java.util.Arrays;

final class Resampler {
    private final double outRate;
    private float[] in = new float[16384];
    private int frames;
    /**
     * Starts at 1 so the previous neighbour, frame pos - 1, always exists.
     */
    private double pos = 1;
    private short[] out = new short[0];

    Resampler(double outRate) {
        this.outRate = outRate;
    }

    int push(short[] samples, int count, double inRate) {
        if ((frames + count) * 2 > in.length) in = Arrays.copyOf(in, Math.max(in.length * 2, (frames + count) * 2));
        for (int i = 0; i < count * 2; i++) in[frames * 2 + i] = samples[i];
        frames += count;
        double step = inRate / outRate;
        // Upper estimate of output frames, plus 2 as headroom.
        int needed = (int) ((frames - pos) / step) + 2;
        if (out.length < needed * 2) out = new short[needed * 2];
        int produced = 0;
        // Index i + 2 stays below frames.
        while (pos + 2 < frames) {
            int i = (int) pos;
            float f = (float) (pos - i);
            // Cubic interpolation over four neighbouring stereo frames.
            for (int c = 0; c < 2; c++) {
                float a = in[(i - 1) * 2 + c], b = in[i * 2 + c], cc = in[(i + 1) * 2 + c], d = in[(i + 2) * 2 + c];
                // Rounded and clamped to 16 bits, since the cubic can overshoot its inputs.
                out[produced * 2 + c] = (short) Math.max(-32768, Math.min(32767, Math.round(
                        (((0.5f * (d - a) + 1.5f * (b - cc)) * f + (a - 2.5f * b + 2f * cc - 0.5f * d)) * f + 0.5f * (cc - a)) * f + b)));
            }
            produced++;
            pos += step;
        }
        // Keeps one frame before pos, so pos 5.3 drops 4 frames and becomes 1.3; a pos that the last
        // step carried past the end drops them all.
        int drop = Math.min((int) pos - 1, frames);
        if (drop > 0) {
            System.arraycopy(in, drop * 2, in, 0, (frames - drop) * 2);
            frames -= drop;
            pos -= drop;
        }
        return produced;
    }

    short[] out() {
        return out;
    }
}
