/*
 * Checks that AudioVisualizer reduces a sample buffer to one signed peak per scope point, clamped
 * to -1..1, and that paintFull then draws the resting line in the colour it is given.
 */
package pritalio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class AudioVisualizerTest {
  @Test void eachPointIsItsShareOfSamplesStrongestValue() {
    var visualizer = new AudioVisualizer(44_100);
    // There are four samples per point, so point 10 covers samples 40 to 43 and point 20 starts at
    // sample 80. Point 0 holds 0.25 and -0.5, and the larger magnitude wins with its sign.
    float[] samples = new float[AudioVisualizer.POINTS * 4];
    samples[0] = 0.25f;
    samples[1] = -0.5f;
    samples[4 * 10 + 3] = 0.75f;
    samples[4 * 20] = 3f;
    visualizer.update(samples, samples.length);
    float[] scope = visualizer.scope();
    assertEquals(-0.5f, scope[0], "the strongest, with its sign");
    assertEquals(0.75f, scope[10]);
    assertEquals(1f, scope[20], "kept within -1 to 1");
    assertEquals(0f, scope[30]);

    var image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
    visualizer.paintFull(image.createGraphics(), 1280, 720, "left", "right", "WII-", "UU", Color.RED, "hint");
    // The flat part of the line crosses the middle at 58 % of the height.
    assertEquals(Color.RED.getRGB(), image.getRGB(640, Math.round(720 * 0.58f)));
  }
}
