/*
 * Button drawn by RoundedButtonUI that keeps its theme and primary flag in client properties.
 * configure is static, so Ui gives its toggle buttons the same styling.
 */
package pritalio.ui;

import java.awt.Font;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * Rounded, themed button rendered by {@link RoundedButtonUI}.
 */
public class UiButton extends JButton {
    static final String THEME = "pritalio.controls.theme";
    static final String PRIMARY = "pritalio.controls.primary";

    public UiButton(String text) {
        this(text, UiTheme.light(), false);
    }

    public UiButton(String text, UiTheme theme, boolean primary) {
        super(text);
        // Set before setTheme, because configure reads PRIMARY to pick the text colour.
        putClientProperty(PRIMARY, primary);
        setTheme(theme);
    }

    @Override
    public void updateUI() {
        setUI(new RoundedButtonUI());
    }

    public final void setTheme(UiTheme theme) { configure(this, Objects.requireNonNull(theme)); }

    /**
     * Turns off default fill and border painting so the custom UI draws the shape; the empty
     * border gives 11 by 20 pixels of padding.
     */
    static void configure(AbstractButton button, UiTheme theme) {
        button.putClientProperty(THEME, theme);
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusPainted(true);
        button.setRolloverEnabled(true);
        button.setBorder(BorderFactory.createEmptyBorder(11, 20, 11, 20));
        button.setFont(theme.font(Font.BOLD, 14));
        button.setForeground(Boolean.TRUE.equals(button.getClientProperty(PRIMARY))
                ? theme.onAccent() : theme.colour("text"));
        button.setBackground(theme.colour("button"));
        button.revalidate();
        button.repaint();
    }
}
