/*
 * Checks that GamepadLayouts.save clamps or refuses a layout before storing it, and that load,
 * delete and json read back the stored list. A widget pushed past the edge is moved inside. A
 * widget with bad field values, an id containing a path, or an unknown widget kind each throw
 * IllegalArgumentException and store nothing.
 */
package pritalio.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pritalio.core.Config;

class GamepadLayoutsTest {
  @TempDir Path home;

  @Test void layoutsAreCheckedBeforeTheyAreKept() throws Exception {
    var config = new Config(home);
    var button = GamepadLayouts.widget("button");
    // At x 90 with width 30, the widget is moved back to x 70, so its right edge lands at 100.
    GamepadLayouts.save(config, new GamepadLayouts.Layout("custom-a", "Mine", List.of(button.position(90, 90, 30, 30))));
    var kept = GamepadLayouts.load(config).get(0);
    assertEquals(70, kept.widgets().get(0).x(), "a widget stays inside the page");
    var bad = new GamepadLayouts.Widget("button", 1, 1, 10, 10, "x", "TURBO", "", "", "", "", "hold", "tap", 0, false, "", "");
    assertThrows(IllegalArgumentException.class,
        () -> GamepadLayouts.save(config, new GamepadLayouts.Layout("custom-b", "Bad", List.of(bad))));
    assertThrows(IllegalArgumentException.class,
        () -> GamepadLayouts.save(config, new GamepadLayouts.Layout("../escape", "Bad", List.of())));
    assertThrows(IllegalArgumentException.class, () -> GamepadLayouts.widget("wheel"));
    // Only custom-a survived; both refused saves left nothing behind.
    assertEquals(1, GamepadLayouts.load(config).size());
    GamepadLayouts.delete(config, "custom-a");
    assertEquals("[]", GamepadLayouts.json(config));
  }
}
