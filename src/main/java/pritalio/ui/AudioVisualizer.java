package pritalio.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

/**
 * A full-screen audio scope: the latest samples it was given drawn as a line across the screen,
 * under a header and the two-part brand, with a hint at the bottom.
 */
class AudioVisualizer {
    /** How many points the scope line has across the screen. */
    static final int POINTS = 256;
    private final double rate;
    private final float[] points = new float[POINTS];

    AudioVisualizer(double rate) {
        this.rate = rate;
    }

    /**
     * Takes the latest {@code count} samples: each point of the scope is the sample of largest
     * magnitude in its share of them, keeping its sign.
     */
    void update(float[] samples, int count) {
        int per = Math.max(1, count / POINTS);
        for (int p = 0; p < POINTS; p++) {
            float peak = 0;
            for (int i = p * per; i < Math.min(count, (p + 1) * per); i++) if (Math.abs(samples[i]) > Math.abs(peak)) peak = samples[i];
            points[p] = Math.max(-1, Math.min(1, peak));
        }
    }

    /** The scope's points, from -1 to 1. */
    float[] scope() {
        return points.clone();
    }

    void paintFull(Graphics2D g, int width, int height, String headerLeft, String headerRight,
            String brandA, String brandB, Color colour, String hint) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(0x0B0E12), 0, height, new Color(0x151B22)));
        g.fillRect(0, 0, width, height);
        float unit = Math.max(0.6f, Math.min(width / 1280f, height / 720f));

        g.setFont(MenuView.font(Font.PLAIN, 16 * unit));
        g.setColor(new Color(0x9AA3AD));
        g.drawString(headerLeft, 40 * unit, 44 * unit);
        g.drawString(headerRight, width - 40 * unit - g.getFontMetrics().stringWidth(headerRight), 44 * unit);
        g.setFont(MenuView.font(Font.BOLD, 54 * unit));
        float brandWidth = g.getFontMetrics().stringWidth(brandA + brandB);
        float x = (width - brandWidth) / 2;
        g.setColor(Color.WHITE);
        g.drawString(brandA, x, height * 0.22f);
        g.setColor(colour);
        g.drawString(brandB, x + g.getFontMetrics().stringWidth(brandA), height * 0.22f);

        var line = new Path2D.Float();
        float middle = height * 0.58f, reach = height * 0.25f;
        for (int p = 0; p < POINTS; p++) {
            float px = width * p / (float) (POINTS - 1), py = middle - points[p] * reach;
            if (p == 0) line.moveTo(px, py);
            else line.lineTo(px, py);
        }
        g.setStroke(new BasicStroke(3 * unit, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(colour);
        g.draw(line);

        g.setFont(MenuView.font(Font.PLAIN, 14 * unit));
        g.setColor(new Color(0x9AA3AD));
        String rateText = Math.round(rate / 100) / 10.0 + " kHz";
        g.drawString(rateText, 40 * unit, height - 24 * unit);
        g.drawString(hint, (width - g.getFontMetrics().stringWidth(hint)) / 2f, height - 24 * unit);
    }
}
