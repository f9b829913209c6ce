package pritalio.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Reads a theme script over a base palette. A script is lines of text; blank lines and lines
 * starting with {@code #} are comments:
 *
 * <pre>
 * use NAME                      start from another script, which the resolver supplies
 * dark = true                   the theme is dark (else the caller's choice holds)
 * fonts = Nunito, DejaVu Sans   font families, the first installed one wins
 * accent = #26B9F2              a colour role, as #RRGGBB or #RRGGBBAA (AA is the alpha)
 * </pre>
 *
 * Roles are those of the base palette. The result's colours are the base palette for the
 * theme's light or dark choice, with the script's roles laid over it.
 */
public final class ThemeScript {
    private ThemeScript() {
    }

    /** The roles every theme must colour, with what each one colours. */
    public static final Map<String, String> PROPERTIES = Map.ofEntries(
            Map.entry("accent", "focus rings, primary buttons and selections"),
            Map.entry("text", "labels and text"),
            Map.entry("text-dim", "secondary text"),
            Map.entry("card", "cards, fields and lists"),
            Map.entry("divider", "borders"),
            Map.entry("button", "button faces"),
            Map.entry("background-top", "the page's gradient at the top"),
            Map.entry("background-bottom", "the page's gradient at the bottom"),
            Map.entry("stripes", "the page's stripes"),
            Map.entry("glow", "the page's light"),
            Map.entry("accent-glow", "the page's accent light"));

    public record Result(Map<String, Color> colours, List<String> fonts, boolean dark) {
    }

    /** A script that can't be read, with the source name and line where it went wrong. */
    public static final class Error extends Exception {
        public Error(String sourceName, int line, String problem) {
            super(sourceName + ":" + line + ": " + problem);
        }
    }

    /** What one script sets, before the base palette is known. */
    private static final class Layer {
        final Map<String, Color> colours = new LinkedHashMap<>();
        List<String> fonts = List.of();
        Boolean dark;
    }

    /**
     * Evaluates {@code source}, named {@code sourceName}. {@code base} gives the palette for light
     * (false) or dark (true); {@code resolver} gives the source of a script that {@code use} names,
     * or null; {@code names} are the scripts already being read, which can't be used again.
     */
    public static Result evaluate(String source, String sourceName, Function<Boolean, Map<String, Color>> base,
            Function<String, String> resolver, Set<String> names, boolean dark) throws Error {
        var layer = new Layer();
        read(source, sourceName, base.apply(dark).keySet(), resolver, names, layer);
        boolean isDark = layer.dark != null ? layer.dark : dark;
        var colours = new LinkedHashMap<>(base.apply(isDark));
        colours.putAll(layer.colours);
        return new Result(Map.copyOf(colours), layer.fonts, isDark);
    }

    private static void read(String source, String sourceName, Set<String> roles, Function<String, String> resolver,
            Set<String> names, Layer into) throws Error {
        String[] lines = source.split("\\R", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].strip();
            int number = i + 1;
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("use ")) {
                String name = line.substring(4).strip();
                if (name.equals(sourceName) || names.contains(name))
                    throw new Error(sourceName, number, "\"" + name + "\" uses itself");
                String used = resolver.apply(name);
                if (used == null) throw new Error(sourceName, number, "no theme named \"" + name + "\"");
                var chain = new HashSet<>(names);
                chain.add(sourceName);
                read(used, name, roles, resolver, chain, into);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) throw new Error(sourceName, number, "expected NAME = VALUE");
            String key = line.substring(0, eq).strip();
            String value = line.substring(eq + 1).strip();
            switch (key) {
                case "dark" -> {
                    if (!value.equals("true") && !value.equals("false"))
                        throw new Error(sourceName, number, "dark is true or false");
                    into.dark = value.equals("true");
                }
                case "fonts" -> {
                    var fonts = new ArrayList<String>();
                    for (String family : value.split(",")) if (!family.isBlank()) fonts.add(family.strip());
                    if (fonts.isEmpty()) throw new Error(sourceName, number, "fonts names no family");
                    into.fonts = List.copyOf(fonts);
                }
                default -> {
                    if (!roles.contains(key)) throw new Error(sourceName, number, "unknown role \"" + key + "\"");
                    into.colours.put(key, colour(value, sourceName, number));
                }
            }
        }
    }

    private static Color colour(String value, String sourceName, int line) throws Error {
        if (value.matches("#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?")) {
            long rgba = Long.parseLong(value.substring(1), 16);
            return value.length() == 7 ? new Color((int) rgba)
                    : new Color((int) (rgba >> 24) & 0xFF, (int) (rgba >> 16) & 0xFF, (int) (rgba >> 8) & 0xFF,
                    (int) rgba & 0xFF);
        }
        throw new Error(sourceName, line, "\"" + value + "\" is not a colour (#RRGGBB or #RRGGBBAA)");
    }
}
