/*
 * Turns line-based text from phone gamepads into button and stick state for each pad id, and
 * renders the states of assigned pads as ordered maps and JSON. input() creates a State for a pad
 * id on first use and feeds it lines. snapshot() reads states for a given pad list, using zeros
 * when no input has arrived, and json() serialises the result. States live in a concurrent map and
 * each State synchronizes its own methods, so input and snapshots can run on different threads.
 */
package pritalio.net;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pritalio.input.PadButton;

/** Parses phone gamepad text and keeps one state per pad id, exposed as Xbox-style gamepad snapshots. */
public final class XboxCloudPadBridge {
    /**
     * This order sets the key order of every snapshot map and of its JSON.
     */
    private static final String[] BUTTONS = {"A", "B", "X", "Y", "LeftShoulder", "RightShoulder", "LeftTrigger",
        "RightTrigger", "View", "Menu", "LeftThumb", "RightThumb", "DPadUp", "DPadDown", "DPadLeft",
        "DPadRight", "Nexus"};
    private static final String[] AXES = {"LeftThumbXAxis", "LeftThumbYAxis", "RightThumbXAxis", "RightThumbYAxis"};
    /**
     * A/B and X/Y are swapped, so PadButton.A reports as "B"; a parsed button missing from this
     * map is ignored.
     */
    private static final Map<PadButton, String> BUTTON_NAMES = Map.ofEntries(
        Map.entry(PadButton.A, "B"), Map.entry(PadButton.B, "A"), Map.entry(PadButton.X, "Y"),
        Map.entry(PadButton.Y, "X"), Map.entry(PadButton.L, "LeftShoulder"), Map.entry(PadButton.R, "RightShoulder"),
        Map.entry(PadButton.ZL, "LeftTrigger"), Map.entry(PadButton.ZR, "RightTrigger"),
        Map.entry(PadButton.MINUS, "View"), Map.entry(PadButton.PLUS, "Menu"), Map.entry(PadButton.L3, "LeftThumb"),
        Map.entry(PadButton.R3, "RightThumb"), Map.entry(PadButton.UP, "DPadUp"), Map.entry(PadButton.DOWN, "DPadDown"),
        Map.entry(PadButton.LEFT, "DPadLeft"), Map.entry(PadButton.RIGHT, "DPadRight"), Map.entry(PadButton.HOME, "Nexus"));

    private static final class State {
        /**
         * buttons holds only names that have arrived; axes holds stick n's x at n*2 and y at
         * n*2+1.
         */
        final Map<String, Double> buttons = new LinkedHashMap<>(); final double[] axes = new double[4];
        synchronized void input(String data) {
            // "b <button> <v>" presses on v equal to "1" and releases on anything else; "s <stick>
            // <x> <y>" needs stick 0 or 1. Example: "s 1 0.5 -2" sets axes[2]=0.5 and axes[3]=-1.
            for (String line : data.split("\\n")) {
                String[] fields = line.trim().split(" ");
                // A parse exception skips only its own line; later lines still apply.
                try {
                    if (fields.length == 3 && "b".equals(fields[0])) {
                        PadButton button = PadButton.parse(fields[1]); String name = BUTTON_NAMES.get(button);
                        if (name != null) buttons.put(name, "1".equals(fields[2]) ? 1d : 0d);
                    } else if (fields.length == 4 && "s".equals(fields[0])) {
                        int stick = Integer.parseInt(fields[1]); if (stick < 0 || stick > 1) continue;
                        double x = Double.parseDouble(fields[2]); double y = Double.parseDouble(fields[3]);
                        if (Double.isFinite(x) && Double.isFinite(y)) { axes[stick * 2] = Math.max(-1, Math.min(1, x)); axes[stick * 2 + 1] = Math.max(-1, Math.min(1, y)); }
                    }
                } catch (RuntimeException ignored) { /* malformed lines are skipped */ }
            }
        }
        synchronized Map<String, Object> snapshot(int index) {
            Map<String, Object> pad = new LinkedHashMap<>(); pad.put("GamepadIndex", index);
            for (String name : BUTTONS) pad.put(name, buttons.getOrDefault(name, 0d));
            for (int i = 0; i < AXES.length; i++) pad.put(AXES[i], axes[i]);
            // Menu and View held together are reported as Nexus alone.
            if (((Number) pad.get("Menu")).doubleValue() > 0 && ((Number) pad.get("View")).doubleValue() > 0) {
                pad.put("Menu", 0d); pad.put("View", 0d); pad.put("Nexus", 1d);
            }
            return pad;
        }
    }

    private final ConcurrentHashMap<String, State> states = new ConcurrentHashMap<>();

    public void input(String padId, int player, String data) {
        // Invalid calls are dropped silently; player is only range-checked and not stored, and
        // over 4096 characters drops the whole batch.
        if (padId == null || player < 1 || player > 4 || data == null || data.length() > 4096) return;
        states.computeIfAbsent(padId, ignored -> new State()).input(data);
    }

    public void release(String padId) { if (padId != null) states.remove(padId); }

    public List<Map<String, Object>> snapshot(List<GamepadServer.Pad> pads) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (GamepadServer.Pad pad : pads) {
            if (pad.player() < 1 || pad.player() > 4) continue;
            State state = states.get(pad.id());
            // The index is player minus one, so player 1 becomes GamepadIndex 0; a pad with no
            // state yet reports all zeros.
            entries.add((state == null ? new State() : state).snapshot(pad.player() - 1));
        }
        // List.sort is stable, so two pads with the same player keep their input order.
        entries.sort(Comparator.comparingInt(map -> ((Number) map.get("GamepadIndex")).intValue()));
        return entries;
    }

    /**
     * Keys and values are written with their toString, so doubles appear as 1.0 and the index as a
     * plain integer.
     */
    public static String json(List<Map<String, Object>> entries) {
        StringBuilder builder = new StringBuilder("[");
        for (Map<String, Object> entry : entries) {
            // A length above 1 means an entry has already been written after the opening bracket.
            if (builder.length() > 1) builder.append(',');
            builder.append('{');
            for (var field : entry.entrySet()) {
                if (builder.charAt(builder.length() - 1) != '{') builder.append(',');
                builder.append('"').append(field.getKey()).append('"').append(':').append(field.getValue());
            }
            builder.append('}');
        }
        return builder.append(']').toString();
    }
}
