package pritalio.input;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pritalio.core.Config;

/**
 * Controller-specific remapping.
 *
 * <p>Bindings are stored per controller in config under {@code remap.<name>}
 * as comma-separated {@code source=target} entries.</p>
 */
public final class PadRemap {
    /** Buttons that can be the <i>output</i> of a remap. */
    public static final List<PadButton> TARGETS = List.of(
        PadButton.A, PadButton.B, PadButton.X, PadButton.Y,
        PadButton.L, PadButton.R, PadButton.ZL, PadButton.ZR,
        PadButton.PLUS, PadButton.MINUS, PadButton.HOME,
        PadButton.L3, PadButton.R3,
        PadButton.UP, PadButton.DOWN, PadButton.LEFT, PadButton.RIGHT);

    private final Config config;

    public PadRemap(Config config) {
        this.config = config;
    }

    /**
     * Config key for a controller: its name lowercased, with every run of
     * non-alphanumeric characters turned into {@code _} and outer underscores
     * trimmed.
     */
    private static String key(String controller) {
        String safe = controller.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
        return "remap." + (safe.isEmpty() ? "controller" : safe);
    }

    /** All explicit bindings for a controller, in insertion order. */
    public Map<String, String> changes(String controller) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String entry : config.get(key(controller), "").split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                map.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
            }
        }
        return map;
    }

    private void store(String controller, Map<String, String> map) {
        StringBuilder joined = new StringBuilder();
        for (var e : map.entrySet()) {
            if (e.getKey().equals(e.getValue())) {
                continue; // identity rows are the default
            }
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(e.getKey()).append('=').append(e.getValue());
        }
        config.set(key(controller), joined.length() == 0 ? null : joined.toString());
        config.save();
    }

    /**
     * The Wii-U button a press of {@code source} produces, or {@code null} if it
     * has been disabled. Unbound buttons pass through unchanged.
     */
    public PadButton target(String controller, String source) {
        String value = changes(controller).get(source);
        if (value == null) {
            value = source; // identity by default
        }
        return value.equals("NONE") ? null : PadButton.parse(value);
    }

    /** Whether the user has changed anything for this controller. */
    public boolean changed(String controller) {
        return !changes(controller).isEmpty();
    }

    /**
     * Bind Wii-U command {@code target} to physical {@code source}.
     *
     * <p>If {@code source} produced some output before, the buttons that used to
     * produce {@code target} take that output over, so the two swap.</p>
     */
    public void assign(String controller, PadButton target, String source) {
        Map<String, String> map = changes(controller);
        String keep = map.getOrDefault(source, isTarget(source) ? source : "NONE");
        if (!keep.equals("NONE")) {
            for (String old : sources(controller, target)) {
                if (!old.equals(source)) {
                    map.put(old, keep); // hand the source's previous output to the old driver
                }
            }
        }
        map.put(source, target.name());
        store(controller, map);
    }

    /** Clear every binding for a controller. */
    public void reset(String controller) {
        config.set(key(controller), null);
        config.save();
    }

    /**
     * The physical buttons that currently produce {@code target}: the source of
     * any override pointing at it, plus {@code target} itself when its default
     * meaning has not been repurposed.
     */
    public List<String> sources(String controller, PadButton target) {
        Map<String, String> map = changes(controller);
        List<String> out = new ArrayList<>();
        if (!map.containsKey(target.name())) {
            out.add(target.name());
        }
        for (var e : map.entrySet()) {
            if (e.getValue().equals(target.name()) && !e.getKey().equals(target.name())) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    private static boolean isTarget(String name) {
        PadButton b = PadButton.parse(name);
        return b != null && TARGETS.contains(b);
    }

    /**
     * A human label for a physical button.
     */
    public static String describe(String source) {
        return switch (source) {
            case "A" -> "A (right)";
            case "B" -> "B (bottom)";
            case "X" -> "X (top)";
            case "Y" -> "Y (left)";
            case "PLUS" -> "+ / Start";
            case "MINUS" -> "\u2212 / Select";
            case "HOME" -> "Home / Guide";
            case "UP" -> "D-pad up";
            case "DOWN" -> "D-pad down";
            case "LEFT" -> "D-pad left";
            case "RIGHT" -> "D-pad right";
            case "L3" -> "L3 (left stick press)";
            case "R3" -> "R3 (right stick press)";
            default -> source.startsWith("K") ? "Extra button " + source.substring(1) : source;
        };
    }
}
