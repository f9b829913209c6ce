/*
 * Draws a timed intro on a vertical gradient: a glass drops in and fills under a wobbling stream,
 * droplets and bubble rings move, a dripping band slides down, the title letters pop in one by
 * one, then the tagline fades up. The whole picture fades out over the last 450 ms. Every stage is
 * computed from age = now - start, mapped into 0..1 by range and shaped by an easing curve, so any
 * moment can be painted without stored frame state. Callers repaint with the current time, can use
 * cover to blend, and stop once done is true.
 */
package pritalio.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

/** Reusable chocolate-milk loading cutscene. */
public final class MilkIntro {
  /**
   * Length in milliseconds; the fade in cover also ends here (3050 + 450).
   */
  public static final long LENGTH = 3500;

  private final long start;
  private final String title;
  private final String tagline;
  private final MilkTheme look;

  public MilkIntro(MilkTheme look, String title, String tagline) {
    this(look, title, tagline, System.currentTimeMillis());
  }

  /**
   * start is on the same millisecond clock as the now values later passed to paint, done and
   * cover.
   */
  public MilkIntro(MilkTheme look, String title, String tagline, long start) {
    this.look = Objects.requireNonNull(look);
    this.title = Objects.requireNonNull(title);
    this.tagline = Objects.requireNonNull(tagline);
    this.start = start;
  }

  public boolean done(long now) { return now - start >= LENGTH; }

  /** Cover opacity: solid at first, then fading out over the last 450 ms. */
  public float cover(long now) {
    long age = now - start;
    // For example, at age 3275 the result is 1 - 225 / 450 = 0.5.
    if (age < 3050) return 1;
    return Math.max(0, 1 - (age - 3050) / 450f);
  }

  public void paint(Graphics2D graphics, int width, int height, long now) {
    // Paints on a copy so transform, composite, hint and clip changes never leak to the caller.
    Graphics2D g = (Graphics2D) graphics.create();
    try {
      paintIntro(g, width, height, now);
    } finally {
      g.dispose();
    }
  }

  private void paintIntro(Graphics2D g, int width, int height, long now) {
    float age = now - start;
    float cover = cover(now);
    // From 3500 ms on, cover is 0 and nothing is drawn.
    if (cover <= 0) return;

    Composite oldComposite = g.getComposite();
    // The later composites each derive their own alpha from cover times a stage factor, because
    // derive replaces the alpha rather than multiplying it.
    g.setComposite(AlphaComposite.SrcOver.derive(cover));
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    // Scale is relative to a 1100x680 reference, with 0.5 as the minimum; 550x340 gives 0.5 and
    // 2200x680 gives 1.
    float scale = Math.max(.5f, Math.min(width / 1100f, height / 680f));
    g.setPaint(new GradientPaint(0, 0, look.bgTop, 0, height, look.bgBottom));
    g.fillRect(0, 0, width, height);

    float dripIn = range(age, 1500, 2200);
    if (dripIn > 0) {
      float bandHeight = 96 * scale;
      AffineTransform previous = g.getTransform();
      // The band starts 1.5 band heights above the top and slides in over 1500–2200 ms, while the
      // drips lengthen over 1800–2600 ms.
      g.translate(0, -bandHeight * 1.5f * (1 - easeOut(dripIn)));
      g.setPaint(new GradientPaint(0, 0, look.band, 0, bandHeight, look.bandShade));
      g.fill(MilkTheme.drips(width, bandHeight, scale, easeOut(range(age, 1800, 2600))));
      g.setTransform(previous);
    }

    float size = Math.min(height * .34f, 230 * scale);
    float glassWidth = size * .72f;
    float x = (width - glassWidth) / 2;
    float top = height * .43f - size * .62f;
    // easeOutBack overshoots, so the glass drops from a quarter of the height above, dips past its
    // rest position, then settles by 520 ms.
    float earlySettle = 1 - easeOutBack(range(age, 0, 520));
    float glassTop = top - earlySettle * height * .25f;
    float glassOpacity = range(age, 0, 260);
    float rawFill = range(age, 380, 1450);
    // Fill rises from 0.5 to 0.82 between 380 and 1450 ms.
    float fill = .5f + .32f * easeOut(rawFill);
    float ripple = easeInOut(range(age, 650, 1900));
    float jiggle = easeOutBounce(range(age, 1650, 2250));
    // drink decays exponentially from 1.6 after 500 ms, plus 0.6 while the fill is still changing.
    float drink = (float) (Math.exp(-Math.max(0, age - 500) / 700.0) * 1.6
        + (rawFill > 0 && rawFill < 1 ? .6 : 0));

    // Chocolate stream into the glass, then trailing off as it leaves.
    if (age > 380 && age < 1650) {
      float pour = easeIn(range(age, 380, 640));
      float leave = easeIn(range(age, 1250, 1650));
      float surface = glassTop + .5f * glassWidth * .075f + (size - glassWidth * .075f * 1.6f) * (1 - fill);
      // The bottom reaches the surface over 380–640 ms, and the top follows over 1250–1650 ms, so
      // the stream detaches and shortens until it vanishes.
      float streamTop = -10 + (surface + 10) * leave;
      float streamBottom = -10 + (surface + 10) * pour;
      if (streamBottom > streamTop) {
        GeneralPath stream = new GeneralPath();
        float streamX = x + glassWidth * .42f;
        float streamWidth = Math.max(3, glassWidth * .07f);
        int segments = 30;
        // Traces the left edge downwards and then the right edge back up, giving a closed outline
        // whose sine offset of y and age makes it ripple.
        for (int i = 0; i <= segments; i++) {
          float y = streamTop + (streamBottom - streamTop) * i / segments;
          float wobble = streamX + (float) Math.sin(y / (24 * scale) + age / 90.0) * 1.6f * scale;
          if (i == 0) stream.moveTo(wobble - streamWidth / 2, y);
          else stream.lineTo(wobble - streamWidth / 2, y);
        }
        for (int i = segments; i >= 0; i--) {
          float y = streamTop + (streamBottom - streamTop) * i / segments;
          float wobble = streamX + (float) Math.sin(y / (24 * scale) + age / 90.0) * 1.6f * scale;
          stream.lineTo(wobble + streamWidth / 2, y);
        }
        stream.closePath();
        g.setPaint(new GradientPaint(streamX - streamWidth, 0, look.chocLight, streamX + streamWidth, 0, look.choc));
        g.fill(stream);
      }
    }

    Composite overlayComposite = g.getComposite();
    // The glass fades in over the first 260 ms, multiplied by the cover fade.
    g.setComposite(AlphaComposite.SrcOver.derive(cover * glassOpacity));
    MilkTheme.glass(g, x, glassTop, glassWidth, size, fill, ripple, jiggle, drink, age / 650.0,
        look.dark ? new Color(0xF6E9DC) : new Color(0x6B3E26),
        look.milk, look.choc, look.chocLight);
    g.setComposite(overlayComposite);

    // Small droplets arc out of the glass during the pour.
    if (age > 560 && age < 1500) {
      for (int i = 0; i < 7; i++) {
        float local = range(age, 560 + i * 120, 1080 + i * 120);
        if (local <= 0 || local >= 1) continue;
        // Droplets alternate sides by index parity, with spread 0.5 + (i * 37 % 10) / 14, e.g. i =
        // 1 gives 7 / 14 and a spread of 1.0; sin(local * π) makes the arc rise and fall.
        float bx = x + glassWidth * .42f + (i % 2 == 0 ? -1 : 1) * (.5f + i * 37 % 10 / 14f) * local * glassWidth * .5f;
        float by = glassTop + size * .12f - (float) (Math.sin(local * Math.PI) * size * .22f) + local * size * .08f;
        float radius = (2.4f + i % 3) * scale * (1 - local * .4f);
        g.setColor(MilkTheme.mix(look.milk, look.choc, Math.min(1, ripple + .4f)));
        g.fill(new Ellipse2D.Float(bx - radius, by - radius, radius * 2, radius * 2));
      }
    }

    // Bubble rings rising inside the milk, clipped to the liquid.
    if (age > 1100 && age < 2900) {
      Shape clip = g.getClip();
      // The clip starts 6 scaled px below the liquid surface, so rings show only inside the milk.
      g.clip(new Rectangle2D.Float(x, glassTop + size * (1 - fill) + 6 * scale, glassWidth, size));
      for (int i = 0; i < 6; i++) {
        float local = range(age, 1100 + i * 230, 2000 + i * 230);
        if (local <= 0 || local >= 1) continue;
        // The horizontal slot comes from (i * 53 % 10) / 10, e.g. i = 2 gives 6 and sits at 0.55
        // of the glass width.
        float fx = x + glassWidth * (.25f + .5f * (i * 53 % 10) / 10f) + (float) Math.sin(local * 9 + i) * 2 * scale;
        float fy = glassTop + size * .92f - local * size * .75f;
        float radius = (2 + i % 3) * scale;
        g.setColor(new Color(255, 245, 235, 110));
        g.setStroke(new BasicStroke(1.2f * scale));
        g.draw(new Ellipse2D.Float(fx - radius, fy - radius, radius * 2, radius * 2));
      }
      g.setClip(clip);
    }

    // Bouncy logo reveal: each letter pops in with its own delayed spring.
    g.setFont(MilkTheme.font(Font.BOLD, 64 * scale));
    FontMetrics metrics = g.getFontMetrics();
    float textX = (width - metrics.stringWidth(title)) / 2f;
    float baseline = top + size + 30 * scale + metrics.getAscent();
    for (int i = 0; i < title.length(); i++) {
      String letter = title.substring(i, i + 1);
      float letterWidth = metrics.stringWidth(letter);
      // Each letter starts 55 ms after the previous one and pops over 380 ms, e.g. letter 4 runs
      // from 2070 to 2450 ms.
      float local = range(age, 1850 + i * 55, 2230 + i * 55);
      if (local > 0 && !letter.isBlank()) {
        float scaleLetter = easeOutBack(local);
        AffineTransform previous = g.getTransform();
        // Scales about the letter's centre, about a third of the ascent above the baseline.
        g.translate(textX + letterWidth / 2, baseline - metrics.getAscent() * .35f);
        g.scale(scaleLetter, scaleLetter);
        g.translate(-letterWidth / 2, metrics.getAscent() * .35f);
        Composite letterComposite = g.getComposite();
        g.setComposite(AlphaComposite.SrcOver.derive(cover * Math.min(1, local * 2.5f)));
        g.setColor(MilkTheme.alpha(look.choc, look.dark ? .55f : .18f));
        g.drawString(letter, 0, 4 * scale);
        // The first six characters use the main colour and the rest use the accent colour.
        g.setColor(i < 6 ? (look.dark ? look.milk : look.choc) : look.accent);
        g.drawString(letter, 0, 0);
        g.setComposite(letterComposite);
        g.setTransform(previous);
      }
      // Advances even past blank or not yet visible letters, so later letters keep their
      // positions.
      textX += letterWidth;
    }

    float taglineIn = range(age, 2450, 2850);
    if (taglineIn > 0) {
      g.setFont(MilkTheme.font(Font.PLAIN, 18 * scale));
      FontMetrics taglineMetrics = g.getFontMetrics();
      Composite taglineComposite = g.getComposite();
      g.setComposite(AlphaComposite.SrcOver.derive(cover * taglineIn));
      g.setColor(look.dim);
      g.drawString(tagline, (width - taglineMetrics.stringWidth(tagline)) / 2f,
          baseline + 34 * scale + (1 - easeOut(taglineIn)) * 8 * scale);
      g.setComposite(taglineComposite);
    }
    g.setComposite(oldComposite);
  }

  static float range(float value, float from, float to) {
    // Linear position clamped to [0, 1], e.g. range(1000, 500, 1500) = 0.5.
    return value <= from ? 0 : value >= to ? 1 : (value - from) / (to - from);
  }

  static float easeOut(float t) { return 1 - (1 - t) * (1 - t) * (1 - t); }
  static float easeIn(float t) { return t * t; }
  static float easeInOut(float t) {
    return t < .5f ? 4f * t * t * t : 1 - (float) Math.pow(-2f * t + 2, 3) / 2;
  }

  static float easeOutBack(float t) {
    if (t <= 0) return 0;
    // Overshoots 1 before settling, e.g. t = 0.8 gives 1 - 0.0216 + 0.0681 ≈ 1.047.
    float c1 = 1.70158f;
    return 1 + (c1 + 1) * (float) Math.pow(t - 1, 3) + c1 * (float) Math.pow(t - 1, 2);
  }

  static float easeOutBounce(float t) {
    // Four parabolic pieces form the bounces; at t = 1 the last piece gives 7.5625 × 0.0455² +
    // 0.984375 = 1.
    float n1 = 7.5625f, d1 = 2.75f;
    float shifted;
    if (t < 1 / d1) return n1 * t * t;
    if (t < 2 / d1) return n1 * (shifted = t - 1.5f / d1) * shifted + .75f;
    if (t < 2.5 / d1) return n1 * (shifted = t - 2.25f / d1) * shifted + .9375f;
    return n1 * (shifted = t - 2.625f / d1) * shifted + .984375f;
  }
}
