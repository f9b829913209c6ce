/*
 * Evaluates theme scripts, made of NAME = VALUE lines over a light or dark base palette, with use
 * to start from another script. It also checks the line-numbered errors and UiTheme's onAccent
 * contrast choice.
 */
package pritalio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ThemeScriptTest {
  @Test void aScriptLaysItsRolesOverTheBasePaletteOfItsChoice() throws Exception {
    // The "# mine" line is accepted without error, dark = true picks the dark base, fonts is a
    // comma-separated list, and the 80 in #FF7A0080 is the alpha.
    var result = MenuPalette.evaluate("# mine\ndark = true\nfonts = Nunito, DejaVu Sans\naccent = #FF7A0080\n", "mine", false);
    assertTrue(result.dark());
    assertEquals(new Color(0xFF, 0x7A, 0x00, 0x80), result.colours().get("accent"));
    // Roles the script leaves alone keep the dark base value, and every known property ends up in
    // the result.
    assertEquals(MenuPalette.colours(true).get("card"), result.colours().get("card"));
    assertEquals(java.util.List.of("Nunito", "DejaVu Sans"), result.fonts());
    assertTrue(result.colours().keySet().containsAll(ThemeScript.PROPERTIES.keySet()));
    // Without a dark line, the caller's choice holds.
    assertEquals(MenuPalette.colours(false).get("text"), MenuPalette.evaluate("", "empty", false).colours().get("text"));
  }

  @Test void useStartsFromAnotherScriptAndRefusesACycle() throws Exception {
    Map<String, String> sources = Map.of("base", "text = #010203\naccent = #000000", "loop", "use loop");
    // Colours from base come first, and the later accent line overrides base's black.
    var result = ThemeScript.evaluate("use base\naccent = #FFFFFF", "top", MenuPalette::colours, sources::get, Set.of(), false);
    assertEquals(new Color(1, 2, 3), result.colours().get("text"));
    assertEquals(Color.WHITE, result.colours().get("accent"));
    var error = assertThrows(ThemeScript.Error.class,
        () -> ThemeScript.evaluate("use loop", "top", MenuPalette::colours, sources::get, Set.of(), false));
    assertEquals("loop:1: \"loop\" uses itself", error.getMessage());
  }

  @Test void errorsNameTheirLine() {
    for (var bad : Map.of("\n\nshine = #FFFFFF", "night:3: unknown role \"shine\"",
        "accent = orange", "night:1: \"orange\" is not a colour (#RRGGBB or #RRGGBBAA)",
        "dark = maybe", "night:1: dark is true or false",
        "accent", "night:1: expected NAME = VALUE",
        "use nothing", "night:1: no theme named \"nothing\"").entrySet()) {
      var error = assertThrows(ThemeScript.Error.class, () -> MenuPalette.evaluate(bad.getKey(), "night", true));
      assertEquals(bad.getValue(), error.getMessage());
    }
  }

  @Test void onAccentPicksTheBetterContrast() {
    var colours = new java.util.HashMap<>(MenuPalette.colours(false));
    colours.put("accent", new Color(0xFFE066));
    // Black text gives the better contrast against pale yellow, and white against deep blue.
    assertEquals(Color.BLACK, new UiTheme(colours, "Dialog", false).onAccent());
    colours.put("accent", new Color(0x1A237E));
    assertEquals(Color.WHITE, new UiTheme(colours, "Dialog", false).onAccent());
  }
}
