package pritalio.input;

import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import pritalio.core.Config;

/** Choccy Milk's per-action keyboard map, kept in the config under
 *  {@code choccy.keys.<ACTION>=<keycode>} (KeyEvent VK codes; 0 = unbound).
 *  F1 stays the Settings hotkey, so it's never a game key. */
public final class ChoccyKeys {
    private ChoccyKeys() {}

    /** The default map: arrows for d-pad, X/Z/S/A for A/B/X/Y, Q/W/E/R for L/R/ZL/ZR,
     *  ENTER/SPACE for +/-, F-keys and ESC for the host hotkeys (specials). */
    public static Map<String, Integer> defaults() {
        Map<String, Integer> m = new LinkedHashMap<>();
        String[] acts = {"UP", "DOWN", "LEFT", "RIGHT", "A", "B", "X", "Y", "L", "R", "ZL", "ZR",
                "PLUS", "MINUS", "L3", "R3", "save", "load", "slotdown", "slotup", "quit",
                "fullscreen"};
        int[] keys = {KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT,
                KeyEvent.VK_X, KeyEvent.VK_Z, KeyEvent.VK_S, KeyEvent.VK_A, KeyEvent.VK_Q,
                KeyEvent.VK_W, KeyEvent.VK_E, KeyEvent.VK_R, KeyEvent.VK_ENTER, KeyEvent.VK_SPACE,
                0, 0, KeyEvent.VK_F2, KeyEvent.VK_F4, KeyEvent.VK_F6, KeyEvent.VK_F7,
                KeyEvent.VK_ESCAPE, KeyEvent.VK_F11};
        for (int i = 0; i < acts.length; i++) m.put(acts[i], keys[i]);
        return m;
    }

    /** The effective map: defaults overridden by {@code choccy.keys.*} entries. */
    public static Map<String, Integer> load(Config cfg) {
        Map<String, Integer> m = defaults();
        m.replaceAll((action, def) -> cfg.getInt("choccy.keys." + action, def));
        return m;
    }

    /** Check a map: every action present, keys in range, no F1 (that's the Settings hotkey),
     *  no double-assigned key (unbound duplicates are fine). Throws IllegalArgumentException. */
    public static void validate(Map<String, Integer> keys) {
        Set<Integer> used = new HashSet<>();
        for (String action : defaults().keySet()) {
            Integer k = keys.get(action);
            if (k == null || k < 0 || k == KeyEvent.VK_F1)
                throw new IllegalArgumentException(
                        "F1 is reserved for Settings; each action needs a valid key or Unbound");
            if (k != KeyEvent.VK_UNDEFINED && !used.add(k))
                throw new IllegalArgumentException(
                        "Key assigned twice: " + KeyEvent.getKeyText(k));
        }
    }

    /** Write the map into config and save it. */
    public static void save(Config cfg, Map<String, Integer> keys) {
        validate(keys);
        keys.forEach((action, k) -> cfg.set("choccy.keys." + action, Integer.toString(k)));
        cfg.save();
    }

    /** Resolve a pressed key to an action name (null = not a Choccy key). SHIFT also
     *  resolves to MINUS while MINUS is on SPACE. */
    public static String action(Config cfg, int keyCode) {
        if (keyCode == KeyEvent.VK_UNDEFINED) return null;
        Map<String, Integer> keys = load(cfg);
        for (Map.Entry<String, Integer> e : keys.entrySet())
            if (e.getValue() == keyCode) return e.getKey();
        if (keyCode == KeyEvent.VK_SHIFT && load(cfg).get("MINUS") == KeyEvent.VK_SPACE) return "MINUS";
        return null;
    }
}
