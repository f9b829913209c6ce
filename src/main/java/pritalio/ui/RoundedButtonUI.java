/*
 * Paints buttons that carry a UiTheme under the UiButton.THEME client property. paint draws a
 * rounded fill whose colour reflects primary, disabled, pressed and rollover state, then a divider
 * outline and an optional accent focus ring, and finally hands off to BasicButtonUI, which draws
 * the text through paintText. Buttons without that property are painted by the basic UI unchanged.
 */
package pritalio.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Paints themed buttons as a flat rounded fill with a divider outline and an
 * accent focus ring; buttons without a theme client property fall back to the
 * basic look.
 */
final class RoundedButtonUI extends BasicButtonUI {
    @Override public void paint(Graphics graphics, JComponent component) {
        AbstractButton button = (AbstractButton) component;
        UiTheme theme = (UiTheme) button.getClientProperty(UiButton.THEME);
        if (theme == null) {
            super.paint(graphics, component);
            return;
        }
        // Draws on a copy of the graphics so the hints and the 2-pixel stroke set below do not
        // leak to the caller; the finally block disposes the copy.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Selected buttons get the same accent fill as buttons marked PRIMARY.
            boolean primary =
                    Boolean.TRUE.equals(button.getClientProperty(UiButton.PRIMARY))
                    || button.isSelected();
            Color base = theme.colour(primary ? "accent" : "button");
            // Only one tint applies, checked in this order: disabled mixes with card at 0.60, a
            // press that is still armed mixes with text at 0.15, and rollover mixes with text at
            // 0.07. Because of the armed test, dragging off a pressed button drops the press tint.
            if (!button.isEnabled()) {
                base = MilkTheme.mix(base, theme.colour("card"), 0.60f);
            } else if (button.getModel().isPressed() && button.getModel().isArmed()) {
                base = MilkTheme.mix(base, theme.colour("text"), 0.15f);
            } else if (button.getModel().isRollover()) {
                base = MilkTheme.mix(base, theme.colour("text"), 0.07f);
            }
            int width = button.getWidth();
            int height = button.getHeight();
            g.setColor(base);
            // The fill is inset 2 pixels on every side, and Math.max keeps sizes non-negative on
            // buttons under 4 pixels wide. The outline uses width - 5 because drawRoundRect covers
            // one pixel more than its width; for a width of 100 both shapes span x 2 to 97.
            g.fillRoundRect(2, 2, Math.max(0, width - 4), Math.max(0, height - 4),
                    18, 18);
            g.setColor(theme.colour("divider"));
            g.drawRoundRect(2, 2, Math.max(0, width - 5), Math.max(0, height - 5),
                    18, 18);
            // The ring appears when focus painting is on and the button either has focus or is its
            // root pane's default button. It sits one pixel outside the fill, with 20-pixel arcs.
            if (button.isFocusPainted()
                    && (button.hasFocus() || button instanceof JButton defaultButton
                            && defaultButton.isDefaultButton())) {
                g.setStroke(new BasicStroke(2f));
                g.setColor(theme.colour("accent"));
                g.drawRoundRect(1, 1, Math.max(0, width - 3),
                        Math.max(0, height - 3), 20, 20);
            }
            // super.paint lays out the icon and label and calls paintText below, so the text lands
            // on top of the fill.
            super.paint(g, component);
        } finally {
            g.dispose();
        }
    }

    @Override protected void paintText(
            Graphics graphics, AbstractButton button, Rectangle textRect, String text) {
        UiTheme theme = (UiTheme) button.getClientProperty(UiButton.THEME);
        if (theme == null) {
            super.paintText(graphics, button, textRect, text);
            return;
        }
        boolean primary = Boolean.TRUE.equals(button.getClientProperty(UiButton.PRIMARY))
                || button.isSelected();
        // Disabled text uses text-dim, primary or selected buttons use the theme's onAccent
        // colour, and all others keep their own foreground.
        graphics.setColor(!button.isEnabled() ? theme.colour("text-dim")
                : primary ? theme.onAccent() : button.getForeground());
        // The text is drawn on the baseline, which is the top of textRect plus the font ascent,
        // with the mnemonic character underlined. getTextShiftOffset adds the same pressed-state
        // shift to both x and y.
        BasicGraphicsUtils.drawStringUnderlineCharAt(graphics, text,
                button.getDisplayedMnemonicIndex(),
                textRect.x + getTextShiftOffset(),
                textRect.y + graphics.getFontMetrics().getAscent()
                        + getTextShiftOffset());
    }
}
