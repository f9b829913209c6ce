/*
 * Synthesizes short menu sounds as 16-bit mono PCM sine sweeps and writes them to one shared audio
 * line. Each public method queues a sweep on a single daemon thread, which opens the line on first
 * use and stays silent for good once that fails.
 */
package pritalio.ui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/** The menu's short sounds, made in code; silent where there is no audio device. */
final class Sfx {
    private Sfx() {
    }

    private static final float RATE = 44100;
    /**
     * One daemon thread plays sounds in call order and never keeps the JVM alive.
     */
    private static final ExecutorService PLAYER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "sfx");
        thread.setDaemon(true);
        return thread;
    });
    private static SourceDataLine line;
    private static boolean silent;

    static void move() { play(880, 880, 25); }

    static void bump() { play(180, 150, 60); }

    static void select() { play(660, 1320, 70); }

    static void back() { play(990, 500, 70); }

    /** A sine sweep from one pitch to another, faded out, played on its own thread. */
    private static void play(double fromHz, double toHz, int millis) {
        PLAYER.execute(() -> {
            SourceDataLine out = line();
            if (out == null) return;
            // For example 25 ms gives 44100 × 25 / 1000 = 1102 frames after truncation.
            int frames = (int) (RATE * millis / 1000);
            byte[] pcm = new byte[frames * 2];
            double phase = 0;
            for (int i = 0; i < frames; i++) {
                double t = i / (double) frames;
                // Phase accumulates the instantaneous pitch, so the sweep stays continuous instead
                // of clicking as the frequency changes.
                phase += 2 * Math.PI * (fromHz + (toHz - fromHz) * t) / RATE;
                // Peak 6000 of 32767, fading linearly to zero at the end.
                short sample = (short) (Math.sin(phase) * 6000 * (1 - t));
                pcm[i * 2] = (byte) sample;
                pcm[i * 2 + 1] = (byte) (sample >> 8);
            }
            out.write(pcm, 0, pcm.length);
        });
    }

    private static SourceDataLine line() {
        if (line != null || silent) return line;
        try {
            var format = new AudioFormat(RATE, 16, 1, true, false);
            line = AudioSystem.getSourceDataLine(format);
            // 8820 bytes, about 0.1 s of 16-bit mono audio.
            line.open(format, (int) RATE / 5);
            line.start();
        } catch (Exception | LinkageError none) {
            silent = true;
            line = null;
        }
        return line;
    }
}
