/*
 * Builds a SettingsPanel on the Swing event thread and drives it through its components, as a
 * player would. Keys are bound by clicking an action's button and feeding a key press to its
 * listeners, and Save is clicked by its text. A valid map is saved to disk, while a duplicate or
 * reserved key leaves an error label and the stored map unchanged. The test ends by clicking Stop
 * sharing and checking that the diagnostics setting on disk is off.
 */
package pritalio.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pritalio.core.Config;
import pritalio.core.Diagnostics;
import pritalio.input.ChoccyKeys;
import pritalio.input.InputRouter;

/** The Settings window, driven as a player drives it. */
class SettingsPanelTest {
  @TempDir Path home;

  /**
   * Depth-first search that returns the first component passing the test. A matching subtree is
   * searched a second time to return its result.
   */
  private static Component find(Container container, Predicate<Component> wanted) {
    for (var child : container.getComponents()) {
      if (wanted.test(child)) return child;
      if (child instanceof Container inner && find(inner, wanted) != null) return find(inner, wanted);
    }
    return null;
  }

  private static void click(Container tab, String text) {
    ((AbstractButton) find(tab, c -> c instanceof AbstractButton b && text.equals(b.getText()))).doClick();
  }

  /** Chooses an action's key button, then presses the key. */
  private static void bind(Container tab, String action, int key) {
    // Key buttons are found by their component name, which equals the action id.
    var button = (AbstractButton) find(tab, c -> action.equals(c.getName()));
    // Clicking puts the button into waiting for a key. The press is then handed straight to its
    // key listeners, so no focus or visible window is needed.
    button.doClick();
    var event = new KeyEvent(button, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED);
    for (var listener : button.getKeyListeners()) listener.keyPressed(event);
  }

  @Test void keysAreSavedOrRefusedAndSharingStops() throws Exception {
    var config = new Config(home);
    Diagnostics.enable(config, "0427");
    // Swing components are built and driven on the event thread; an assertion failing inside makes
    // invokeAndWait throw, failing the test.
    SwingUtilities.invokeAndWait(() -> {
      var settings = new SettingsPanel(config, new InputRouter(config), null, () -> false);
      var keys = (Container) settings.getComponentAt(settings.indexOfTab("Game keys"));
      bind(keys, "save", KeyEvent.VK_F3);
      click(keys, "Save");
      // A new Config reads the home from disk, so this proves Save wrote the map out.
      assertEquals("save", ChoccyKeys.action(new Config(home), KeyEvent.VK_F3), "the game's F3 saves");

      bind(keys, "load", KeyEvent.VK_F3);
      click(keys, "Save");
      assertTrue(find(keys, c -> c instanceof JLabel l && l.getText().equals("Key assigned twice: F3")) != null);
      bind(keys, "load", KeyEvent.VK_F1);
      click(keys, "Save");
      assertTrue(find(keys, c -> c instanceof JLabel l && l.getText().startsWith("F1 is reserved")) != null);
      // Both refused attempts leave "load" on F4 in the stored map.
      assertEquals(KeyEvent.VK_F4, ChoccyKeys.load(new Config(home)).get("load"), "a refused map isn't saved");

      click((Container) settings.getComponentAt(settings.indexOfTab("System")), "Stop sharing");
    });
    // Default true, so a missing key fails rather than passes.
    assertFalse(new Config(home).getBool("diagnostics.enabled", true));
  }
}
