package pritalio.ui;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * The menu's background sound: a short loop made in code, a soft arpeggio over a held chord,
 * played while the menu shows. Its latest samples feed the visualizer's scope; where there is no
 * audio device it stays silent but still keeps time.
 */
final class MenuAudio {
    private static final float RATE = 44_100;
    /** The arpeggio's notes in hertz, one every quarter of a second, round and round. */
    private static final double[] NOTES = {261.63, 329.63, 392.00, 493.88, 523.25, 493.88, 392.00, 329.63};
    private static final MenuAudio AUDIO = new MenuAudio();
    private final float[] recent = new float[4096];
    private int written;
    private volatile boolean playing;
    private Thread thread;

    static MenuAudio get() {
        return AUDIO;
    }

    /** Plays while {@code on}; the first call starts the sound's thread. */
    synchronized void play(boolean on) {
        playing = on;
        if (on && thread == null) {
            thread = new Thread(this::run, "menu-audio");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Fills {@code out} with the latest samples, oldest first; silence while paused. */
    synchronized void scope(float[] out) {
        for (int i = 0; i < out.length; i++) {
            int at = written - out.length + i;
            out[i] = at < 0 ? 0 : recent[Math.floorMod(at, recent.length)];
        }
    }

    private void run() {
        SourceDataLine line = null;
        try {
            var format = new AudioFormat(RATE, 16, 1, true, false);
            line = AudioSystem.getSourceDataLine(format);
            line.open(format, (int) RATE / 4);
            line.start();
        } catch (Exception | LinkageError none) {
            line = null;
        }
        int block = (int) RATE / 20;
        byte[] pcm = new byte[block * 2];
        long sample = 0;
        while (true) {
            for (int i = 0; i < block; i++, sample++) {
                float value = playing ? voice(sample) : 0;
                synchronized (this) {
                    recent[Math.floorMod(written++, recent.length)] = value;
                }
                short level = (short) (value * 6000);
                pcm[i * 2] = (byte) level;
                pcm[i * 2 + 1] = (byte) (level >> 8);
            }
            if (line != null) {
                line.write(pcm, 0, pcm.length);
            } else {
                try {
                    Thread.sleep(block * 1000L / (long) RATE);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    /** The loop at one sample: the arpeggio's note, fading within its beat, over a quiet low C. */
    private static float voice(long sample) {
        double t = sample / RATE;
        int beat = (int) (t * 4);
        double within = t * 4 - beat;
        double note = Math.sin(2 * Math.PI * NOTES[beat % NOTES.length] * t) * Math.exp(-4 * within);
        double pad = Math.sin(2 * Math.PI * 130.81 * t) * 0.25;
        return (float) ((note * 0.6 + pad) * 0.5);
    }
}
