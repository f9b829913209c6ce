package pritalio.ui;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Font family with cached style and size derivations.
 *
 * <p>Requested sizes are rounded to half-point steps, with a minimum of 8 points.</p>
 */
public final class UiFonts {
    private static final Set<String> INSTALLED = discover();

    private final Map<Long, Font> cache = new ConcurrentHashMap<>();
    private String family;

    /** @param family available family; callers should use {@link #choose} for fallbacks. */
    public UiFonts(String family) { this.family = Objects.requireNonNull(family); }

    public synchronized void family(String family) {
        Objects.requireNonNull(family);
        if (!this.family.equals(family)) {
            this.family = family;
            cache.clear();
        }
    }

    /** Returns a cached style/size derivation of the current family. */
    public synchronized Font font(int style, float size) {
        if (!Float.isFinite(size)) throw new IllegalArgumentException("Font size must be finite");
        float quantized = Math.max(8f, Math.round(size * 2f) / 2f);
        long key = ((long) style << 32) | Float.floatToIntBits(quantized);
        return cache.computeIfAbsent(key,
                ignored -> new Font(family, style, 1).deriveFont(style, quantized));
    }

    public static boolean installed(String family) { return INSTALLED.contains(family); }

    /** Selects the first locally installed family, falling back to the logical sans-serif family. */
    public static String choose(String... candidates) {
        for (String candidate : candidates) if (installed(candidate)) return candidate;
        return Font.SANS_SERIF;
    }

    private static Set<String> discover() {
        try {
            return Set.copyOf(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getAvailableFontFamilyNames()));
        } catch (RuntimeException | LinkageError ignored) {
            return Set.of();
        }
    }
}
