/*
 * Defines two fixed colour palettes, a dark one and a light one, and the Java2D painters that draw
 * with them. Callers get a palette by name, or from the system dark-mode flag, through the static
 * pick. The instance painters (page background, shadow, chip) read that palette's fields. The
 * static helpers (drips, wave, glass, mix, alpha) take their colours as arguments, so icon can
 * reuse drips and glass with fixed colours at any size. The font family is resolved once on first
 * use and then kept in a static field.
 */
package pritalio.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Colour themes plus the pure Java2D drawing helpers that use them: page
 * background, chips, glasses and the app icon.
 */
public final class MilkTheme {

    public final String name;
    /**
     * Chooses between the dark and light alpha values in paintPage, shadow and pick, because the
     * same faint overlay needs a different strength on each background.
     */
    public final boolean dark;

    public final Color bgTop, bgBottom;     // page background
    public final Color band, bandShade;     // chocolate band
    public final Color panel, panelEdge;
    public final Color pickTop, pickBottom; // selected chip
    public final Color pickText;            // text on the selected chip
    public final Color pickIdle;            // unselected chip
    public final Color text, dim;           // text on the page
    public final Color accent;
    public final Color milk;
    public final Color choc, chocLight;     // chocolate fill

    /**
     * Private, so COCOA and MILK are the only instances and callers can compare themes by
     * reference.
     */
    private MilkTheme(String name, boolean dark,
                      Color bgTop, Color bgBottom,
                      Color band, Color bandShade,
                      Color panel, Color panelEdge,
                      Color pickTop, Color pickBottom, Color pickText, Color pickIdle,
                      Color text, Color dim, Color accent,
                      Color milk, Color choc, Color chocLight) {
        this.name = name;
        this.dark = dark;
        this.bgTop = bgTop;
        this.bgBottom = bgBottom;
        this.band = band;
        this.bandShade = bandShade;
        this.panel = panel;
        this.panelEdge = panelEdge;
        this.pickTop = pickTop;
        this.pickBottom = pickBottom;
        this.pickText = pickText;
        this.pickIdle = pickIdle;
        this.text = text;
        this.dim = dim;
        this.accent = accent;
        this.milk = milk;
        this.choc = choc;
        this.chocLight = chocLight;
    }

    /** Dark cocoa theme. */
    public static final MilkTheme COCOA = new MilkTheme(
            "Cocoa", true,
            new Color(0x1F130D), new Color(0x0F0906),
            new Color(0x6A3D26), new Color(0x4A2919),
            new Color(0x2F1F16), new Color(0x46301F),   // panel: #2f1f16, edge: #46301f
            new Color(0xA0623C), new Color(0x6E3D24),   // pick top: #a0623c, pick bottom: #6e3d24
            new Color(0xFFF4EA), new Color(0x3F2A1D),   // pick text: #fff4ea, pick idle: #3f2a1d
            new Color(0xF7ECE2), new Color(0xB79C88),   // text: #f7ece2, dim: #b79c88
            new Color(0xE3A877),                        // accent: #e3a877
            new Color(0xF6E9DC), new Color(0x6B3E26), new Color(0x9A6040));

    /** Light variant. */
    public static final MilkTheme MILK = new MilkTheme(
            "Milk", false,
            new Color(0xFFF9F2), new Color(0xF2E2D1),
            new Color(0x6B3E26), new Color(0x4E2B19),
            new Color(0xFFFFFF), new Color(0xE9D7C5),   // panel: #ffffff, edge: #e9d7c5
            new Color(0x8C5232), new Color(0x5E3420),   // pick top: #8c5232, pick bottom: #5e3420
            new Color(0xFFF7EF), new Color(0xF0E1D2),   // pick text: #fff7ef, pick idle: #f0e1d2
            new Color(0x3B2417), new Color(0x8E7262),   // text: #3b2417, dim: #8e7262
            new Color(0xB4683A),                        // accent: #b4683a
            new Color(0xFFF7EE), new Color(0x6B3E26), new Color(0x9A6040));

    /**
     * A null name is treated as "auto". The name is trimmed and lower-cased, so " Light " maps to
     * MILK. Any unrecognised string, including "auto", falls back to the systemDark flag.
     */
    public static MilkTheme pick(String name, boolean systemDark) {
        switch (name == null ? "auto" : name.trim().toLowerCase(Locale.ROOT)) {
            case "cocoa":
            case "dark":
                return COCOA;
            case "milk":
            case "light":
                return MILK;
            default:
                return systemDark ? COCOA : MILK;
        }
    }

    // ---- the rounded font -------------------------------------------------

    private static String family;

    /**
     * Synchronized so that concurrent first calls do not race on the static field. Once a non-null
     * result is stored, later calls return it without calling UiFonts again.
     */
    public static synchronized String family() {
        if (family == null) {
            family = UiFonts.choose(
                    "Nunito", "Varela Round", "Quicksand", "Comfortaa",
                    "M PLUS Rounded 1c", "Arial Rounded MT Bold",
                    "SF Pro Rounded", "Ubuntu",
                    "Segoe UI", "Helvetica Neue", "DejaVu Sans");
        }
        return family;
    }

    public static Font font(int style, float size) {
        // The float size is rounded to a whole point size and floored at 1, so 13.6f gives 14 and
        // 0.4f gives 1.
        return new Font(family(), style, Math.max(1, Math.round(size)));
    }

    // ---- backgrounds ------------------------------------------------------

    /** Page background: vertical gradient, two faint waves and the dripping band. */
    public void paintPage(Graphics2D g, int w, int h, float bandH, float s, long ms) {
        g.setPaint(new GradientPaint(0, 0, bgTop, 0, h, bgBottom));
        g.fillRect(0, 0, w, h);

        // soft wave washes
        g.setColor(dark ? new Color(255, 240, 225, 10) : new Color(107, 62, 38, 12));
        g.setStroke(new BasicStroke(26f * s, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Each wave starts 40*s left of the page and runs 80*s past the width, so the round caps
        // and the slope never show at the edges. The phase is counted in whole cycles, so ms/4000
        // shifts this wave by one wavelength every 4 seconds.
        g.draw(wave(-40 * s, h - 70 * s, w + 80 * s, 18 * s, 2.5f, ms / 4000.0));
        g.setStroke(new BasicStroke(14f * s, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The negated phase with a different period makes this wave drift the opposite way from
        // the first one.
        g.draw(wave(-40 * s, h - 30 * s, w + 80 * s, 12 * s, 3.5f, -ms / 5200.0));

        // the chocolate band, dripping at the bottom
        g.setPaint(new GradientPaint(0, 0, band, 0, bandH, bandShade));
        // The gradient spans only the band height, so the drips below bandH are filled with
        // bandShade.
        g.fill(drips(w, bandH, s, 1f));

        // hairline sheen near the top of the band
        g.setColor(new Color(255, 255, 255, dark ? 18 : 30));
        // A strip 3*s tall placed 12% of the way down the band.
        g.fill(new Rectangle2D.Float(0, bandH * 0.12f, w, 3f * s));
    }

    /** A rectangle whose bottom edge hangs in drips. */
    public static Shape drips(int w, float bandH, float s, float intensity) {
        GeneralPath p = new GeneralPath();
        // The outline goes clockwise: the top edge, then down the right side, then back along the
        // bottom. That is why the drips are added from right to left.
        p.moveTo(0, 0);
        p.lineTo(w, 0);
        p.lineTo(w, bandH);
        // drips, right to left
        float[] xs = {0.06f, 0.17f, 0.31f, 0.44f, 0.58f, 0.71f, 0.83f, 0.94f};
        float[] depth = {22f, 10f, 34f, 14f, 26f, 9f, 30f, 16f};
        float[] wid = {16f, 12f, 20f, 13f, 17f, 11f, 19f, 14f};
        for (int i = xs.length - 1; i >= 0; i--) {
            float cx = xs[i] * w;
            float dw = wid[i] * s;
            // intensity scales only the drip depth; the width stays tied to s.
            float dd = depth[i] * s * intensity;
            // Each drip occupies cx ± 1.6*dw on the band edge. With w=400 and s=1, drip 2 has
            // cx=124 and dw=20, giving a flat run to x=156. It then hangs as a tear from x=135 to
            // x=113, down to bandH+34, and rejoins the edge at x=92.
            p.lineTo(cx + dw * 1.6f, bandH);
            // teardrop from cx+dw to cx-dw
            p.curveTo(cx + dw * 0.7f, bandH, cx + dw * 0.55f, bandH + dd * 0.4f, cx + dw * 0.55f, bandH + dd);
            // Both control points sit 0.75*dw below the tip level, so the rounded bottom actually
            // reaches about 0.56*dw below bandH+dd.
            p.curveTo(cx + dw * 0.55f, bandH + dd + dw * 0.75f, cx - dw * 0.55f, bandH + dd + dw * 0.75f, cx - dw * 0.55f, bandH + dd);
            p.curveTo(cx - dw * 0.55f, bandH + dd * 0.4f, cx - dw * 0.7f, bandH, cx - dw * 1.6f, bandH);
        }
        p.lineTo(0, bandH);
        p.closePath();
        return p;
    }

    /**
     * Builds an open polyline of 49 points (48 segments), suited to draw rather than fill. cycles
     * is the number of full sine periods across w. phase is in periods, so adding 1 gives the same
     * curve.
     */
    public static Shape wave(float x, float y, float w, float amp, float cycles, double phase) {
        GeneralPath p = new GeneralPath();
        int steps = 48;
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            float px = x + (float) (t * w);
            float py = y + (float) (Math.sin((t * cycles + phase) * Math.PI * 2) * amp);
            if (i == 0) {
                p.moveTo(px, py);
            } else {
                p.lineTo(px, py);
            }
        }
        return p;
    }

    // ---- shadows ----------------------------------------------------------

    public void shadow(Graphics2D g, float x, float y, float w, float h, float r, float s) {
        // Draws four rounded rectangles from the widest (i=4) to the narrowest, all at the same
        // low alpha. The overlap therefore darkens toward the box. With s=1, the outermost layer
        // grows by e=8.8, extending 4.4 on each side and starting 1.24 below y.
        for (int i = 4; i >= 1; i--) {
            g.setColor(new Color(40, 20, 8, dark ? 22 : 9));
            float e = i * 2.2f * s;
            g.fill(new RoundRectangle2D.Float(x - e * 0.5f, y - e * 0.2f + 3f * s, w + e, h + e, r + e, r + e));
        }
    }

    // ---- chips ------------------------------------------------------------

    public void pick(Graphics2D g, float x, float y, float w, float h, float s, boolean selected) {
        // The corner arc is 62% of the height, which makes the ends nearly semicircular.
        RoundRectangle2D.Float chip = new RoundRectangle2D.Float(x, y, w, h, h * 0.62f, h * 0.62f);
        if (selected) {
            // A soft halo in the pickBottom hue is drawn first. It is 2*s wider on each side and
            // shifted down 2*s, so it reads as a glow under the chip.
            g.setColor(new Color(pickBottom.getRed(), pickBottom.getGreen(), pickBottom.getBlue(), dark ? 70 : 45));
            g.fill(new RoundRectangle2D.Float(x - 2f * s, y + 2f * s, w + 4f * s, h + 2f * s, h * 0.7f, h * 0.7f));
            g.setPaint(new GradientPaint(0, y, pickTop, 0, y + h, pickBottom));
            g.fill(chip);
            g.setColor(new Color(255, 255, 255, 40));
            // A gloss strip inset by 0.3*h at each end and 0.28*h tall, near the chip's top edge.
            g.fill(new RoundRectangle2D.Float(x + h * 0.3f, y + 2f * s, w - h * 0.6f, h * 0.28f, h * 0.28f, h * 0.28f));
        } else {
            g.setColor(pickIdle);
            g.fill(chip);
        }
    }

    // ---- glasses ----------------------------------------------------------

    /**
     * One rounded glass. {@code fill} is 0..1, {@code tint} is 0..1 and blends the
     * drink from {@code foam} toward {@code duskMilk}/{@code sunMilk}, {@code lift}
     * slides the striped straw in (0 hides it), {@code swirl} scales the surface
     * wave and {@code phase} moves it.
     */
    public static void glass(Graphics2D g, float x, float y, float w, float h,
                             float fill, float tint, float lift, float swirl, double phase,
                             Color outline, Color foam, Color duskMilk, Color sunMilk) {
        // The wall is 7.5% of the width but never thinner than 1.2. r sets how far the sides taper
        // inward toward the base.
        float wall = Math.max(1.2f, w * 0.075f);
        float r = w * 0.1f;
        Shape outer = glassShape(x, y, w, h, r);
        // The inner cavity is inset by one wall at each side and half a wall at the top, and ends
        // 1.1 walls above the outer bottom.
        Shape inner = glassShape(x + wall, y + wall * 0.5f, w - 2 * wall, h - wall * 1.6f, r * 0.85f);

        // the straw, drawn first so the drink and rim cover it
        if (lift > 0f) {
            float sw = Math.max(2f, w * 0.11f);
            float sx = x + w * 0.62f;
            // When lift is 1, the straw top sits at y-0.42h. As lift drops, the straw rises by up
            // to 0.9h, and near 0 its 1.25h length ends above the rim.
            float sy = y - h * 0.42f + (1f - lift) * (-h * 0.9f);
            AffineTransform saved = g.getTransform();
            // The straw is tilted 12 degrees about its mid-height point. The saved transform is
            // restored at the end of this block.
            g.rotate(Math.toRadians(12), sx, y + h * 0.5f);
            g.setColor(foam);
            g.fill(new RoundRectangle2D.Float(sx - sw / 2, sy, sw, h * 1.25f, sw, sw));
            g.setColor(new Color(0xE0785A));
            Shape clip = g.getClip();
            // Intersecting the clip with the straw keeps the slanted stripes inside it. The clip
            // was read under the rotated transform, so it is restored before the transform, which
            // keeps the device-space clip unchanged.
            g.clip(new RoundRectangle2D.Float(sx - sw / 2, sy, sw, h * 1.25f, sw, sw));
            // Parallelogram stripes 0.9*sw tall, repeated every 2.2*sw. They start one sw above
            // the straw so its top end is covered too.
            for (float yy = sy - sw; yy < sy + h * 1.3f; yy += sw * 2.2f) {
                GeneralPath stripe = new GeneralPath();
                stripe.moveTo(sx - sw, yy);
                stripe.lineTo(sx + sw, yy - sw * 0.9f);
                stripe.lineTo(sx + sw, yy - sw * 0.9f + sw * 0.9f);
                stripe.lineTo(sx - sw, yy + sw * 0.9f);
                stripe.closePath();
                g.fill(stripe);
            }
            g.setClip(clip);
            g.setTransform(saved);
        }

        // the drink
        if (fill > 0f) {
            Shape oldClip = g.getClip();
            g.clip(inner);
            // fill=1 puts the surface at the inner top and fill=0 at the inner bottom. With y=0,
            // h=100, wall=3 and fill=0.5, this gives 1.5 + 95.2*0.5 = 49.1.
            float level = y + wall * 0.5f + (h - wall * 1.6f) * (1f - fill);
            // When tint is 0, both ends of the gradient equal foam.
            Color deep = mix(foam, duskMilk, tint);
            Color lite = mix(foam, sunMilk, tint);

            GeneralPath liquid = new GeneralPath();
            // The liquid polygon is 10% wider than the glass on each side and runs down to y+2h.
            // The inner clip trims it, so the waving surface never leaves gaps at the walls or the
            // base.
            float lx = x - w * 0.1f;
            float lw = w * 1.2f;
            liquid.moveTo(lx, y + h * 2);
            for (int i = 0; i <= 24; i++) {
                double t = i / 24.0;
                float px = lx + (float) (t * lw);
                // The surface shows 1.6 sine periods across, with an amplitude of swirl*3.5% of
                // the height; swirl 0 gives a flat top.
                float py = level + (float) (Math.sin((t * 1.6 + phase) * Math.PI * 2) * swirl * h * 0.035);
                liquid.lineTo(px, py);
            }
            liquid.lineTo(lx + lw, y + h * 2);
            liquid.closePath();
            g.setPaint(new GradientPaint(0, level, lite, 0, y + h, deep));
            g.fill(liquid);

            // a few foam bubbles along the surface
            if (fill > 0.05f) {
                // Bubble alpha runs from 200 at tint 0 down to 130 at tint 1, so darker drinks
                // show fainter foam.
                g.setColor(new Color(255, 250, 244, Math.round(200 * (1f - tint * 0.35f))));
                for (int i = 0; i < 6; i++) {
                    // Six bubbles spaced evenly from the inner left wall to the inner right wall,
                    // with radii alternating between 7% and 10% of the width. They are still
                    // clipped to the cavity.
                    float bx = x + wall + (w - 2 * wall) * (i / 5f);
                    float br = w * (0.07f + (i % 2) * 0.03f);
                    g.fill(new Ellipse2D.Float(bx - br, level - br * 0.7f, br * 2, br * 1.3f));
                }
            }
            g.setClip(oldClip);
        }

        // the glass wall: a translucent rim plus an outline
        g.setColor(new Color(outline.getRed(), outline.getGreen(), outline.getBlue(), 70));
        // The rim is the outer shape minus the cavity, tinted at alpha 70 so the drink edge shows
        // through the wall colour.
        Area ring = new Area(outer);
        ring.subtract(new Area(inner));
        g.fill(ring);
        g.setColor(outline);
        // The stroke width follows the wall thickness but is never below 1.
        g.setStroke(new BasicStroke(Math.max(1f, wall * 0.45f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(outer);

        // a sliver of a highlight down the left side
        g.setColor(new Color(255, 255, 255, 90));
        g.fill(new RoundRectangle2D.Float(x + w * 0.16f, y + h * 0.14f, Math.max(1.5f, w * 0.07f), h * 0.6f, w * 0.07f, w * 0.07f));
    }

    /**
     * Outlines a flat-topped tumbler. The sides taper inward by r from the top corners, and the
     * base corners are rounded by quadratic curves of size f = 12% of the width. closePath
     * supplies the left side.
     */
    private static Shape glassShape(float x, float y, float w, float h, float r) {
        GeneralPath p = new GeneralPath();
        float f = w * 0.12f;
        p.moveTo(x, y);
        p.lineTo(x + w, y);
        p.lineTo(x + w - r, y + h - f);
        p.quadTo(x + w - r, y + h, x + w - r - f, y + h);
        p.lineTo(x + r + f, y + h);
        p.quadTo(x + r, y + h, x + r, y + h - f);
        p.closePath();
        return p;
    }

    public static Color mix(Color a, Color b, float t) {
        // t is clamped to 0..1, and each channel is linearly interpolated and rounded. The result
        // is opaque whatever the inputs' alpha; mix(black, white, 0.5) gives 128 per channel.
        t = Math.max(0f, Math.min(1f, t));
        return new Color(
                Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    public static Color alpha(Color c, float a) {
        // a is clamped to 0..1 and scaled to 0..255, so 0.5 gives 128 and 2 gives 255.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(255 * Math.max(0f, Math.min(1f, a))));
    }

    // ---- icon -------------------------------------------------------------

    public static BufferedImage icon(int size) {
        // ARGB keeps the area outside the rounded tile transparent.
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        float s = size;
        float inset = s * 0.04f;
        RoundRectangle2D tile = new RoundRectangle2D.Float(inset, inset, s - 2 * inset, s - 2 * inset, s * 0.42f, s * 0.42f);

        g.setPaint(new GradientPaint(0, 0, new Color(0xFFF4E8), 0, s, new Color(0xF0D9C2)));
        g.fill(tile);
        Shape oldClip = g.getClip();
        g.clip(tile);
        g.setPaint(new GradientPaint(0, 0, new Color(0x7A4629), 0, s * 0.3f, new Color(0x5A321E)));
        // drips always starts at the origin, so the graphics are shifted by the inset. The scale
        // size/260 keeps the drip sizes proportional, so a 260-pixel icon uses scale 1.
        g.translate(inset, inset);
        g.fill(drips(Math.round(s - 2 * inset), s * 0.14f, s / 260f, 1f));
        g.translate(-inset, -inset);
        // The clip is restored before the glass is painted, so the glass is drawn unclipped by the
        // tile.
        g.setClip(oldClip);

        float gw = s * 0.42f;
        // The glass is centred and nudged left by 2% of the size. It is 82% full, fully tinted,
        // with the straw fully in and a flat surface.
        glass(g, (s - gw) / 2f - s * 0.02f, s * 0.31f, gw, s * 0.56f,
                0.82f, 1f, 1f, 0f, 0.2,
                new Color(0x5E3420), new Color(0xFFF7EE), new Color(0x6B3E26), new Color(0x9A6040));
        g.dispose();
        return img;
    }

    public static List<BufferedImage> icons() {
        List<BufferedImage> out = new ArrayList<BufferedImage>();
        // Each size is painted from scratch rather than scaled, giving seven images.
        for (int s : new int[]{16, 24, 32, 48, 64, 128, 256}) {
            out.add(icon(s));
        }
        return out;
    }
}
