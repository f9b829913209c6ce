package pritalio.ui;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Audio visualizer whose scope is fed by the menu audio.
 */
final class Visualizer extends AudioVisualizer {
    private final float[] samples = new float[2_048];

    Visualizer() {
        super(44_100.0);
    }

    void update() {
        // Copy the current menu audio samples into the scope buffer.
        MenuAudio.get().scope(samples);
        update(samples, samples.length);
    }

    void paintFull(Graphics2D g, int width, int height, String headerLeft, String headerRight) {
        paintFull(g, width, height, headerLeft, headerRight,
                "WII-", "UU", new Color(0x00A8E8), "V or Esc: back");
    }
}
