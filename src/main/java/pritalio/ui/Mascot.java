/*
 * Draws a small walking figure with Java2D: two swinging legs, a rounded body with a cap, and two
 * eyes whose pupils lean toward a point. look stores that point in two fields, and paintWalking
 * reads them on every paint, so look must be called before painting for the eyes to follow a new
 * target. Painting happens on a copy of the caller's graphics, so the antialiasing hint and stroke
 * set here never reach the caller.
 */
package pritalio.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

/** The migration's mascot: a little milk carton on legs, drawn with Java2D, whose eyes follow a point. */
final class Mascot {
    private static final Color BODY = new Color(0xF1F7FD);
    private static final Color LINE = new Color(0x203348);
    private static final Color CAP = new Color(0x58D4F4);
    private float lookX, lookY;

    /** Where the eyes look, in the coordinates it is painted in. */
    void look(float x, float y) {
        lookX = x;
        lookY = y;
    }

    /**
     * Paints it standing on {@code feetY}, centred on {@code cx}, {@code size} wide; {@code stride}
     * from -1 to 1 swings the legs.
     */
    void paintWalking(Graphics2D graphics, float cx, float feetY, int size, float stride) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Legs take 0.35 of size and the body 1.3 of size above them. For example, size 40 and
            // feetY 100 give leg 14, bodyBottom 86 and bodyTop 34.
            float leg = size * 0.35f, bodyBottom = feetY - leg, bodyTop = bodyBottom - size * 1.3f;
            g.setStroke(new BasicStroke(Math.max(2, size / 9f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(LINE);
            // The swing is added to one foot and subtracted from the other, so the legs scissor.
            // With stride 1 and size 40, each foot moves 8.8 pixels.
            float swing = stride * size * 0.22f;
            g.draw(new Line2D.Float(cx - size * 0.2f, bodyBottom, cx - size * 0.2f + swing, feetY));
            g.draw(new Line2D.Float(cx + size * 0.2f, bodyBottom, cx + size * 0.2f - swing, feetY));
            var body = new RoundRectangle2D.Float(cx - size / 2f, bodyTop, size, bodyBottom - bodyTop, size / 3f, size / 3f);
            g.setColor(BODY);
            g.fill(body);
            g.setColor(CAP);
            // The cap is filled after the body but before the body's outline, so the outline is
            // drawn over the cap where they overlap.
            g.fill(new RoundRectangle2D.Float(cx - size * 0.3f, bodyTop - size * 0.2f, size * 0.6f, size * 0.28f, 6, 6));
            g.setColor(LINE);
            g.draw(body);
            float eyeY = bodyTop + size * 0.45f, eye = size * 0.24f;
            for (float side : new float[] {-1, 1}) {
                float ex = cx + side * size * 0.2f;
                g.setColor(Color.WHITE);
                g.fill(new Ellipse2D.Float(ex - eye / 2, eyeY - eye / 2, eye, eye));
                // Clamping the distance to at least 1 avoids dividing by zero when the target sits
                // on the eye's centre. The pupil then moves a fixed 0.22 of the eye's width along
                // the unit direction, so it never leaves the eye.
                double dx = lookX - ex, dy = lookY - eyeY, length = Math.max(1, Math.hypot(dx, dy));
                float reach = eye * 0.22f, pupil = eye * 0.5f;
                g.setColor(LINE);
                g.fill(new Ellipse2D.Float((float) (ex + dx / length * reach) - pupil / 2,
                        (float) (eyeY + dy / length * reach) - pupil / 2, pupil, pupil));
            }
        } finally {
            // The copy is disposed even if a draw throws, so it is never leaked.
            g.dispose();
        }
    }
}
