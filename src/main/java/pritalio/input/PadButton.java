package pritalio.input;

import java.util.Locale;

/**
 * The buttons of a Wii U GamePad, plus the four of a Buzz! buzzer.
 */
public enum PadButton {
    A, B, X, Y, L, R, ZL, ZR, PLUS, MINUS, HOME, L3, R3, UP, DOWN, LEFT, RIGHT,
    BUZZ_RED, BUZZ_YELLOW;

    /** The button with this name, in any case, or null when there is none. */
    public static PadButton parse(String name) {
        if (name == null) return null;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
