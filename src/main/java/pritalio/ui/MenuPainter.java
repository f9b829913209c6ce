/*
 * Static Java2D helpers that paint a menu screen: a background image built from a vertical
 * gradient, thin stripes and two soft corner glows, a layered drop shadow under a shape, and
 * line-art icons scaled to a box. The background takes its colors from a map keyed by name. The
 * shadow, icon and gamepad methods draw on a child of the caller's Graphics2D, so their color,
 * stroke and transform changes are dropped on dispose. The icon method draws its gamepad case by
 * calling gamepad.
 */
package pritalio.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;

public final class MenuPainter {
    public enum Icon { GAMEPAD, SETTINGS, REFRESH, POWER }

    private MenuPainter() {
    }

    /**
     * The size is clamped to at least 1 because BufferedImage rejects zero or negative dimensions.
     * The map must hold "background-top", "background-bottom", "stripes", "glow" and
     * "accent-glow"; a missing "glow" or "accent-glow" throws NullPointerException at getRed.
     */
    public static BufferedImage background(int width, int height, Map<String, Color> colors) {
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        BufferedImage image = new BufferedImage(safeWidth, safeHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setPaint(new GradientPaint(0, 0, colors.get("background-top"), 0, safeHeight, colors.get("background-bottom")));
            g.fillRect(0, 0, safeWidth, safeHeight);
            g.setColor(colors.get("stripes"));
            // Stripes are 2 px tall every 6 px, so a height of 20 gives stripes at y = 0, 6, 12
            // and 18.
            for (int y = 0; y < safeHeight; y += 6) {
                g.fillRect(0, y, safeWidth, 2);
            }
            // The glow is centered 18% across and 20% down, with a radius of half the width, and
            // fades to the same RGB at alpha 0. The full-image fill therefore only tints the upper
            // left.
            g.setPaint(new RadialGradientPaint(safeWidth * 0.18f, safeHeight * 0.2f, safeWidth * 0.5f,
                    new float[]{0f, 1f}, new Color[]{
                            colors.get("glow"),
                            new Color(colors.get("glow").getRed(), colors.get("glow").getGreen(), colors.get("glow").getBlue(), 0)
                    }));
            g.fillRect(0, 0, safeWidth, safeHeight);
            // A second glow, fading the same way, lights the lower right corner.
            g.setPaint(new RadialGradientPaint(safeWidth * 0.90f, safeHeight * 0.95f, safeWidth * 0.45f,
                    new float[]{0f, 1f}, new Color[]{
                            colors.get("accent-glow"),
                            new Color(colors.get("accent-glow").getRed(), colors.get("accent-glow").getGreen(), colors.get("accent-glow").getBlue(), 0)
                    }));
            g.fillRect(0, 0, safeWidth, safeHeight);
        } finally {
            g.dispose();
        }
        return image;
    }

    public static void shadow(Graphics2D g, Shape shape, int blur, Color color, int alpha) {
        if (blur <= 0 || alpha <= 0) {
            return;
        }
        // All drawing goes on a copy so setColor and translate never leak to the caller.
        Graphics2D copy = (Graphics2D) g.create();
        try {
            Rectangle2D bounds = shape.getBounds2D();
            boolean roundRect = shape instanceof RoundRectangle2D;
            boolean ellipse = shape instanceof Ellipse2D;
            // Each grown rounded rectangle uses an arc of arc + 2*grow, so its corners stay
            // concentric with the original.
            double arc = roundRect ? ((RoundRectangle2D) shape).getArcWidth() : 0.0;
            int layers = Math.min(4, blur);
            // Outermost layers first, each inner layer drawn slightly more opaque
            for (int i = layers; i >= 1; i--) {
                // With blur 10 there are 4 layers. The outer layer (i=4) grows 4.5 and drops 4.5,
                // and the inner layer (i=1) grows 1.125 and drops 1.875. Alpha is a multiplier:
                // the outer layer gets 9*alpha and the inner 18*alpha, both capped at 255.
                double grow = blur * 0.45 * i / layers;
                double yOff = blur * 0.35 * i / layers + 1;
                copy.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(),
                        Math.min(255, (9 + (layers - i) * 3) * alpha)));
                double x = bounds.getX() - grow;
                double y = bounds.getY() - grow + yOff;
                double width = bounds.getWidth() + grow * 2;
                double height = bounds.getHeight() + grow * 2;
                if (roundRect) {
                    copy.fill(new RoundRectangle2D.Double(x, y, width, height, arc + grow * 2, arc + grow * 2));
                } else if (ellipse) {
                    copy.fill(new Ellipse2D.Double(x, y, width, height));
                } else {
                    // Other shapes cannot be grown, only shifted down. The translate is undone so
                    // offsets do not pile up across layers.
                    copy.translate(0, yOff);
                    copy.fill(shape);
                    copy.translate(0, -yOff);
                }
            }
        } finally {
            copy.dispose();
        }
    }

    public static void icon(Graphics2D g, Icon icon, Rectangle2D bounds, Color color) {
        Graphics2D c = (Graphics2D) g.create();
        try {
            float cx = (float) bounds.getCenterX();
            float cy = (float) bounds.getCenterY();
            // Only the box width sets the scale. A width of 50 gives s = 21 and a stroke of about
            // 2.94.
            float s = (float) bounds.getWidth() * 0.42f;
            c.setColor(color);
            c.setStroke(new BasicStroke(s * 0.14f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            switch (icon) {
                // The gamepad box is 1.5s by 0.9s, centered on the icon center.
                case GAMEPAD -> gamepad(c, cx - s * 0.75f, cy - s * 0.45f, s * 1.5f, s * 0.9f, color);
                case SETTINGS -> {
                    // Eight spokes, 45 degrees apart, run from the ring at radius 0.45s out to
                    // 0.72s.
                    for (int i = 0; i < 8; i++) {
                        double angle = Math.PI * 2 * i / 8;
                        c.draw(new Line2D.Double(cx + Math.cos(angle) * s * 0.45, cy + Math.sin(angle) * s * 0.45,
                                cx + Math.cos(angle) * s * 0.72, cy + Math.sin(angle) * s * 0.72));
                    }
                    c.draw(new Ellipse2D.Float(cx - s * 0.45f, cy - s * 0.45f, s * 0.9f, s * 0.9f));
                    c.fill(new Ellipse2D.Float(cx - s * 0.16f, cy - s * 0.16f, s * 0.32f, s * 0.32f));
                }
                case REFRESH -> {
                    // Arc2D angles run counterclockwise with y pointing up on screen. That is why
                    // the arrow tip's y subtracts the sine to land on the arc's start point at 70
                    // degrees.
                    c.draw(new Arc2D.Float(cx - s * 0.60f, cy - s * 0.60f, s * 1.20f, s * 1.20f, 70, 290, Arc2D.OPEN));
                    Path2D arrow = new Path2D.Float();
                    double angle = Math.toRadians(70);
                    double px = cx + Math.cos(angle) * s * 0.60;
                    double py = cy - Math.sin(angle) * s * 0.60;
                    arrow.moveTo(px - s * 0.32, py - s * 0.22);
                    arrow.lineTo(px + s * 0.05, py);
                    arrow.lineTo(px - s * 0.25, py + s * 0.30);
                    c.draw(arrow);
                }
                case POWER -> {
                    // The arc leaves a 60 degree gap centered on the top, and the vertical line
                    // passes through it.
                    c.draw(new Arc2D.Float(cx - s * 0.60f, cy - s * 0.55f, s * 1.20f, s * 1.20f, 120, 300, Arc2D.OPEN));
                    c.draw(new Line2D.Float(cx, cy - s * 0.75f, cx, cy - s * 0.05f));
                }
            }
            c.setStroke(new BasicStroke(1f));
        } finally {
            c.dispose();
        }
    }

    public static void gamepad(Graphics2D g, float x, float y, float w, float h, Color color) {
        Graphics2D c = (Graphics2D) g.create();
        try {
            c.setColor(color);
            // An arc of 0.5h gives corners with radius h/4. The stroke never goes thinner than
            // 1.5.
            RoundRectangle2D.Float body = new RoundRectangle2D.Float(x, y, w, h, h * 0.5f, h * 0.5f);
            c.setStroke(new BasicStroke(Math.max(1.5f, h * 0.12f)));
            c.draw(body);
            // The center panel spans 28% to 72% of the width, so it is horizontally centered.
            c.fill(new RoundRectangle2D.Float(x + w * 0.28f, y + h * 0.22f, w * 0.44f, h * 0.56f, h * 0.12f, h * 0.12f));
            // Both buttons have a diameter of 0.28h and are vertically centered (0.36h + 0.14h =
            // 0.5h). They sit 7% of the width in from each side.
            c.fill(new Ellipse2D.Float(x + w * 0.07f, y + h * 0.36f, h * 0.28f, h * 0.28f));
            c.fill(new Ellipse2D.Float(x + w * 0.93f - h * 0.28f, y + h * 0.36f, h * 0.28f, h * 0.28f));
            c.setStroke(new BasicStroke(1f));
        } finally {
            c.dispose();
        }
    }
}
