/*
 * Stores the user's custom gamepad layouts as one JSON array in the config home directory and
 * turns that JSON into validated Layout and Widget records. Every write goes through change, which
 * holds the Config's lock while it loads the whole list, applies one replace, add or delete, and
 * rewrites the file through a temporary file moved into place. Both loaded entries and entries
 * about to be saved pass through parse, so the file only ever receives layouts that parse accepts.
 * Callers that only need the raw text use json, which yields an empty array instead of failing.
 */
package pritalio.net;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pritalio.core.Config;
import pritalio.core.MiniJson;
import pritalio.input.PadButton;

public final class GamepadLayouts {
  private static final String FILE = "gamepad-layouts.json";
  /**
   * Widget types that parse accepts; widget creates defaults for exactly these four.
   */
  private static final List<String> TYPES = List.of("button", "slider", "stick", "dpad");

  private GamepadLayouts() {
  }

  /**
   * Coordinates and sizes are percentages of a 100 by 100 canvas. The binding, mode, axis, racing
   * and up/down label fields are shared by all types, and each type uses only some of them.
   */
  public record Widget(
      String type,
      int x,
      int y,
      int w,
      int h,
      String label,
      String button,
      String up,
      String down,
      String left,
      String right,
      String upMode,
      String downMode,
      int axis,
      boolean racing,
      String upLabel,
      String downLabel) {

    /**
     * Clamps the size to 5..100 first, then keeps the box on the canvas; for example nextX 90 with
     * nextWidth 20 gives x 80, and nextWidth 120 becomes 100 with x forced to 0.
     */
    public Widget position(int nextX, int nextY, int nextWidth, int nextHeight) {
      int width = Math.min(100, Math.max(5, nextWidth));
      int height = Math.min(100, Math.max(5, nextHeight));
      return new Widget(type, Math.max(0, Math.min(100 - width, nextX)),
          Math.max(0, Math.min(100 - height, nextY)), width, height, label, button, up,
          down, left, right, upMode, downMode, axis, racing, upLabel, downLabel);
    }
  }

  public record Layout(String id, String name, List<Widget> widgets) {
    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * The result matches the ID pattern checked in change and parse, because a UUID string is
   * lowercase hex and hyphens.
   */
  public static String newId() {
    return "custom-" + UUID.randomUUID();
  }

  /**
   * Starting values for a newly placed control, already inside the bounds that parse enforces.
   */
  public static Widget widget(String type) {
    return switch (type) {
      case "button" ->
          new Widget(type, 5, 5, 12, 12, "Button", "A", "", "", "", "", "hold", "tap", 0, false,
              "", "");
      case "slider" ->
          new Widget(type, 76, 18, 18, 60, "Forward", "A", "R", "L", "", "", "hold", "tap", 0,
              false, "Drift", "Item");
      case "stick" ->
          new Widget(type, 5, 10, 19, 32, "Joystick", "", "", "", "", "", "hold", "tap", 0,
              false, "", "");
      case "dpad" ->
          new Widget(type, 4, 35, 21, 38, "Steering", "", "UP", "DOWN", "LEFT", "RIGHT",
              "hold", "tap", 0, true, "", "");
      default -> throw new IllegalArgumentException("Unknown control");
    };
  }

  /**
   * Any read failure becomes an empty array, so callers always get JSON text.
   */
  public static String json(Config config) {
    try {
      return read(config);
    } catch (IOException e) {
      return "[]";
    }
  }

  /**
   * A missing file means no layouts yet rather than an error; other I/O failures still propagate.
   */
  private static String read(Config config) throws IOException {
    try {
      return Files.readString(config.home().resolve(FILE));
    } catch (NoSuchFileException e) {
      return "[]";
    }
  }

  /**
   * A single malformed entry makes parse throw, so the whole load fails rather than skipping that
   * entry.
   */
  public static List<Layout> load(Config config) throws IOException {
    return MiniJson.array(MiniJson.parse(read(config))).stream().map(GamepadLayouts::parse)
        .toList();
  }

  public static void save(Config config, Layout layout) throws IOException {
    change(config, layout.id(), layout);
  }

  public static void delete(Config config, String id) throws IOException {
    change(config, id, null);
  }

  /**
   * A null replacement means delete. Deleting an unknown ID removes nothing, but the file is still
   * rewritten.
   */
  private static void change(Config config, String id, Layout replacement) throws IOException {
    if (id == null || !id.matches("custom-[a-z0-9-]{1,64}")) {
      throw new IllegalArgumentException("Invalid layout ID");
    }
    // Serializes read-modify-write cycles that use the same Config object, so two changes cannot
    // overwrite each other's result.
    synchronized (config) {
      ArrayList<Layout> layouts = new ArrayList<>(load(config));
      int found = -1;
      for (int i = 0; i < layouts.size(); i++) {
        if (layouts.get(i).id().equals(id)) {
          found = i;
          break;
        }
      }
      if (replacement == null && found >= 0) {
        layouts.remove(found);
      }
      if (replacement != null) {
        // Encoding and then reparsing runs the replacement through the same checks as stored data,
        // so an out-of-range widget is rejected before anything is written.
        Layout parsed = parse(MiniJson.parse(encode(new Json(), replacement).toString()));
        if (found >= 0) {
          layouts.set(found, parsed);
        } else if (layouts.size() < 24) {
          layouts.add(parsed);
        } else {
          throw new IllegalArgumentException("Delete a layout before adding another.");
        }
      }
      Json json = new Json().arr();
      for (Layout layout : layouts) {
        encode(json, layout);
      }
      Path dir = Files.createDirectories(config.home());
      // The temporary file sits in the same directory so the atomic move can rename it over the
      // real file without crossing filesystems.
      Path temp = Files.createTempFile(dir, ".gamepad-layouts-", ".tmp");
      try {
        Files.writeString(temp, json.endArr().toString());
        Files.move(temp, dir.resolve(FILE), StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
      } finally {
        // After a successful move the temporary file is gone and this does nothing; after a failed
        // write or move it removes the leftover file.
        Files.deleteIfExists(temp);
      }
    }
  }

  static Layout parse(Object value) {
    Map<String, Object> object = MiniJson.object(value);
    // The maximum of 71 is the 7 characters of "custom-" plus the 64 the ID pattern allows.
    String id = string(object, "id", 71);
    String name = string(object, "name", 32).strip();
    if (!id.matches("custom-[a-z0-9-]{1,64}") || name.isEmpty()
        || !(object.get("widgets") instanceof List<?> source) || source.size() > 32) {
      throw new IllegalArgumentException("Choose a layout name and at most 32 controls.");
    }
    ArrayList<Widget> widgets = new ArrayList<>();
    for (Object item : source) {
      Map<String, Object> widget = MiniJson.object(item);
      String type = string(widget, "type", 8);
      if (!TYPES.contains(type)) {
        throw new IllegalArgumentException("Unknown control type");
      }
      // Upper bound 95 because the smallest width is 5; the sum check below still rejects a case
      // such as x 95 with w 10.
      int x = number(widget, "x", 0, 95);
      int y = number(widget, "y", 0, 95);
      int widgetWidth = number(widget, "w", 5, 100);
      int widgetHeight = number(widget, "h", 5, 100);
      if (x + widgetWidth > 100 || y + widgetHeight > 100) {
        throw new IllegalArgumentException("A control is outside the canvas.");
      }
      widgets.add(new Widget(type, x, y, widgetWidth, widgetHeight,
          string(widget, "label", 24), binding(widget, "button"), binding(widget, "up"),
          binding(widget, "down"), binding(widget, "left"), binding(widget, "right"),
          mode(widget, "upMode"), mode(widget, "downMode"), number(widget, "axis", 0, 1),
          Boolean.TRUE.equals(widget.get("racing")), optionalLabel(widget, "upLabel"),
          optionalLabel(widget, "downLabel")));
    }
    return new Layout(id, name, List.copyOf(widgets));
  }

  private static String string(Map<String, Object> object, String key, int maximum) {
    String value = MiniJson.string(object.get(key));
    if (value == null || value.length() > maximum) {
      throw new IllegalArgumentException("Invalid " + key);
    }
    return value;
  }

  private static String optionalLabel(Map<String, Object> object, String key) {
    return object.containsKey(key) ? string(object, key, 24) : "";
  }

  /**
   * Rejects fractional values: for 12.5, intValue gives 12, which differs from 12.5, so it throws.
   */
  private static int number(Map<String, Object> object, String key, int minimum, int maximum) {
    Double value = MiniJson.number(object.get(key));
    if (value == null || value < minimum || value > maximum
        || value.intValue() != value) {
      throw new IllegalArgumentException("Invalid " + key);
    }
    return value.intValue();
  }

  /**
   * An empty string means unbound. Otherwise the text must equal the name of the PadButton it
   * parses to, so only that exact spelling is stored.
   */
  private static String binding(Map<String, Object> object, String key) {
    String button = string(object, key, 16);
    if (!button.isEmpty() && (PadButton.parse(button) == null
        || !button.equals(PadButton.parse(button).name()))) {
      throw new IllegalArgumentException("Invalid button");
    }
    return button;
  }

  private static String mode(Map<String, Object> object, String key) {
    String value = string(object, key, 4);
    if (!value.equals("hold") && !value.equals("tap")) {
      throw new IllegalArgumentException("Invalid gesture mode");
    }
    return value;
  }

  /**
   * Appends one layout object to the given builder, which lets change write many layouts into one
   * array and lets a single layout be encoded for reparsing.
   */
  private static Json encode(Json json, Layout layout) {
    json.obj().kv("id", layout.id()).kv("name", layout.name()).key("widgets").arr();
    for (Widget widget : layout.widgets()) {
      json.obj().kv("type", widget.type()).kv("x", widget.x()).kv("y", widget.y())
          .kv("w", widget.w()).kv("h", widget.h()).kv("label", widget.label())
          .kv("button", widget.button()).kv("up", widget.up()).kv("down", widget.down())
          .kv("left", widget.left()).kv("right", widget.right())
          .kv("upMode", widget.upMode()).kv("downMode", widget.downMode())
          .kv("axis", widget.axis()).kv("racing", widget.racing())
          .kv("upLabel", widget.upLabel()).kv("downLabel", widget.downLabel()).endObj();
    }
    return json.endArr().endObj();
  }
}
