/*
 * Supplies the menu's built-in colours as named entries for a light or a dark look, and evaluates
 * a theme script against them. evaluate passes colours to ThemeScript.evaluate as a method
 * reference, together with the caller's source, name and dark flag. It also passes a function that
 * yields null for every input and an empty set.
 */
package pritalio.ui;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
public final class MenuPalette {
    private MenuPalette() {
    }

    /**
     * Builds a fresh LinkedHashMap on each call, so iteration follows insertion order. Both
     * branches put the same 21 keys in the same order, so any key found in one mode is also found
     * in the other. Only the colour values differ between modes.
     */
    public static Map<String, Color> colours(boolean dark) {
        Map<String, Color> out = new LinkedHashMap<>();
        if (!dark) {
            // The single-int Color constructor reads the value as RGB and gives a fully opaque
            // colour, whatever the top byte holds.
            out.put("accent", new Color(0x00A8E8));
            out.put("text", new Color(0x3C4043));
            out.put("text-dim", new Color(0x8A9099));
            out.put("card", Color.WHITE);
            out.put("divider", new Color(0xD5D9DE));
            out.put("dot", new Color(0xC3C8CE));
            out.put("icon", new Color(0x6B7178));
            out.put("button", new Color(0xEEF0F2));
            out.put("background-top", new Color(0xF7F8FA));
            out.put("background-bottom", new Color(0xE2E6EA));
            // The four-argument constructors carry alpha from 0 to 255, so these entries are
            // translucent. For example, alpha 9 here is about 3.5% opacity.
            out.put("stripes", new Color(0, 0, 0, 9));
            out.put("glow", new Color(255, 255, 255, 170));
            out.put("accent-glow", new Color(0, 168, 232, 26));
            out.put("shelf", new Color(255, 255, 255, 120));
            out.put("outline", new Color(0, 0, 0, 22));
            out.put("shadow", new Color(40, 50, 60));
            out.put("dim", new Color(235, 238, 241, 215));
            out.put("toast", new Color(40, 44, 50, 225));
            out.put("boot-top", Color.WHITE);
            out.put("boot-bottom", new Color(0xEEF2F5));
            out.put("boot-fade", new Color(0xF6F8FA));
        }
        else {
            out.put("accent", new Color(0x26B9F2));
            out.put("text", new Color(0xE6E9EC));
            out.put("text-dim", new Color(0x9AA3AD));
            out.put("card", new Color(0x262B31));
            out.put("divider", new Color(0x3C434B));
            out.put("dot", new Color(0x4A525B));
            out.put("icon", new Color(0xAEB6BF));
            out.put("button", new Color(0x343A42));
            out.put("background-top", new Color(0x1C2025));
            out.put("background-bottom", new Color(0x0F1113));
            out.put("stripes", new Color(255, 255, 255, 6));
            out.put("glow", new Color(255, 255, 255, 16));
            out.put("accent-glow", new Color(38, 185, 242, 30));
            out.put("shelf", new Color(255, 255, 255, 16));
            out.put("outline", new Color(255, 255, 255, 18));
            out.put("shadow", new Color(0, 0, 0));
            out.put("dim", new Color(12, 14, 16, 215));
            out.put("toast", new Color(58, 64, 72, 240));
            out.put("boot-top", new Color(0x1B1F24));
            out.put("boot-bottom", new Color(0x0F1113));
            out.put("boot-fade", new Color(0x16191D));
        }
        return out;
    }

    public static ThemeScript.Result evaluate(String source, String sourceName, boolean dark)
        throws ThemeScript.Error {
        // MenuPalette::colours fits wherever a boolean-to-palette function is expected, so the
        // script receives both palettes through the dark flag rather than a fixed map.
        return ThemeScript.evaluate(source, sourceName, MenuPalette::colours, ignored -> null,
            Set.of(), dark);
    }
}
