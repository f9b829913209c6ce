/*
 * Checks that controller input arriving as text lines reaches the menu callbacks of an InputRouter
 * through PadRemap's per-controller mapping, and stops once the controller disconnects. Only four
 * menu actions are recorded, and the event thread is flushed before the list is read. The second
 * test works on PadRemap alone. Assigning a standard button swaps outputs. An extra button like K1
 * adds a source without taking one, and reset restores the defaults.
 */
package pritalio.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pritalio.core.Config;

/** Controllers from outside the window, and the remaps they go through. */
class ControllersTest {
  @TempDir Path home;

  @Test void aControllersRemapChangesWhatItsButtonsDo() throws Exception {
    var config = new Config(home);
    var router = new InputRouter(config);
    var seen = new ArrayList<String>();
    // Records only the four navigation actions; the rest are ignored.
    router.setMenu(new InputRouter.MenuActions() {
      @Override public void navigate(int dx, int dy) { seen.add("navigate"); }
      @Override public void activate() { seen.add("activate"); }
      @Override public void back() { seen.add("back"); }
      @Override public void page(int delta) { seen.add("page"); }
      @Override public void toggleGamepadInfo() { }
      @Override public void refresh() { }
      @Override public boolean pressed(int pad, PadButton button, boolean down) { return false; }
    });
    var controllers = new VirtualPads.Controllers(router);
    controllers.connected("7", "Pro Controller");
    // The remap is assigned after the controller connected and still applies to its later input.
    new PadRemap(config).assign("Pro Controller", PadButton.B, "A");
    // Lines are "b <button> <1|0>". With A and B swapped, A down gives back, A up gives nothing, B
    // down gives activate, and the unreadable line is dropped.
    controllers.input("7", "b A 1\nb A 0\nb B 1\nnonsense");
    controllers.disconnected("7");
    controllers.input("7", "b A 1");
    // An empty task on the event thread waits for the actions queued there before seen is read.
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(List.of("back", "activate"), seen, "A and B swapped; nothing once gone");
    assertFalse(new MacPads().start(config, controllers), "only on macOS");
  }

  @Test void assigningSwapsAndResetClears() {
    var remap = new PadRemap(new Config(home));
    // Assigning X to A makes A produce X, and X takes over A's previous output.
    remap.assign("pad", PadButton.X, "A");
    assertEquals(PadButton.X, remap.target("pad", "A"));
    assertEquals(PadButton.A, remap.target("pad", "X"), "what produced X takes A's old output");
    assertEquals(List.of("A"), remap.sources("pad", PadButton.X));
    // K1 becomes a second source of Y, while Y keeps producing Y.
    remap.assign("pad", PadButton.Y, "K1");
    assertEquals(PadButton.Y, remap.target("pad", "K1"));
    assertEquals(List.of("Y", "K1"), remap.sources("pad", PadButton.Y), "an extra button takes no output from Y");
    remap.reset("pad");
    assertFalse(remap.changed("pad"));
    assertEquals(PadButton.A, remap.target("pad", "A"));
    assertNull(remap.target("pad", "K9"), "an extra button does nothing until bound");
  }
}
