package pritalio.ui;

import java.awt.Color;
import java.awt.Font;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable set of role-based colours, fonts and dark-mode flag used by the Pritalio controls.
 */
public final class UiTheme {
    private final Map<String, Color> colours;
    private final UiFonts fonts;
    private final boolean dark;

    public UiTheme(Map<String, Color> colours, String preferredFontFamily, boolean dark) {
        this.colours = Map.copyOf(colours);
        for (String role : ThemeScript.PROPERTIES.keySet()) {
            Objects.requireNonNull(this.colours.get(role), "Missing theme colour: " + role);
        }
        this.fonts = new UiFonts(Objects.requireNonNull(preferredFontFamily));
        this.dark = dark;
    }

    /** Built-in light palette. */
    public static UiTheme light() { return builtIn(false); }

    /** Built-in dark palette built from the same semantic roles. */
    public static UiTheme dark() { return builtIn(true); }

    private static UiTheme builtIn(boolean dark) {
        return new UiTheme(MenuPalette.colours(dark),
                UiFonts.choose("Nunito", "Segoe UI", "DejaVu Sans"), dark);
    }

    /** Builds a theme from a theme script result. */
    public static UiTheme from(ThemeScript.Result reviewed) {
        return new UiTheme(reviewed.colours(), UiFonts.choose(reviewed.fonts()
                .toArray(String[]::new)), reviewed.dark());
    }

    public Color colour(String role) {
        return Objects.requireNonNull(colours.get(role), "Unknown colour: " + role);
    }

    public Map<String, Color> colours() { return colours; }

    public Font font(int style, float size) { return fonts.font(style, size); }

    public boolean isDark() { return dark; }

    /** Foreground for accent-filled controls: black or white, whichever contrasts more with the accent. */
    public Color onAccent() {
        Color accent = colour("accent");
        double luminance = 0.2126 * linear(accent.getRed())
                + 0.7152 * linear(accent.getGreen()) + 0.0722 * linear(accent.getBlue());
        double black = (luminance + 0.05) / 0.05;
        double white = 1.05 / (luminance + 0.05);
        return black > white ? Color.BLACK : Color.WHITE;
    }

    private static double linear(int channel) {
        double value = channel / 255d;
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }
}
