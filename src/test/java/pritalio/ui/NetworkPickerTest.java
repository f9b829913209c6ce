package pritalio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pritalio.core.Config;
import pritalio.input.InputRouter;

/** The Wi-Fi picker's reading of nmcli, and its connecting through the stand-in nmcli. */
class NetworkPickerTest {
  @TempDir Path home;

  @Test void fieldsSplitOnUnescapedColonsAndNetworksMerge() {
    // A backslash keeps the colon in "Cafe: Free" inside one field.
    assertEquals(List.of("*", "Cafe: Free", "64", "--"), LinuxNetworkPicker.split("*:Cafe\\: Free:64:--"));
    // An escaped backslash leaves one backslash, and the trailing colon gives an empty last field.
    assertEquals(List.of("a\\b", ""), LinuxNetworkPicker.split("a\\\\b:"));
    // The two Home rows merge into one, and the rows " :Bad:x:--", " :::--" and "short" give no
    // network.
    var networks = LinuxNetworkPicker.parse(" :Home:40:WPA2\n :Home:70:WPA2\n*:Cafe:20:--\n :Bad:x:--\n :::--\nshort");
    assertEquals(List.of("Cafe", "Home"), networks.stream().map(LinuxNetworkPicker.Network::ssid).toList(),
        "the connected one first, then by signal");
    assertEquals(70, networks.get(1).signal(), "the strongest of one name");
    assertTrue(networks.get(0).connected() && !networks.get(0).secured());
  }

  /**
   * Waits at most five seconds, reading the condition on the event thread each time.
   */
  private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
    for (int i = 0; i < 200; i++) {
      var result = new boolean[1];
      SwingUtilities.invokeAndWait(() -> result[0] = done.getAsBoolean());
      if (result[0]) return;
      Thread.sleep(25);
    }
    throw new AssertionError("timed out");
  }

  @Test void connectsToOpenAndSecuredNetworks() throws Exception {
    Path networks = Path.of(System.getenv("NMCLI_NETWORKS"));
    // Starts from the stub list on every run and deletes the .state file beside it, so earlier
    // connections don't carry over.
    Files.copy(Path.of("stubs/nmcli-networks.txt"), networks, StandardCopyOption.REPLACE_EXISTING);
    Files.deleteIfExists(Path.of(networks + ".state"));
    var picker = new LinuxNetworkPicker(new MenuView(new Config(home), new InputRouter(new Config(home))));
    waitFor(() -> picker.visibleNetworks().size() == 3);
    SwingUtilities.invokeAndWait(() -> {
      // One step down is the open Cafe: Free network, which connects without a password.
      picker.navigate(0, 1);
      picker.activate();
    });
    waitFor(() -> picker.message().startsWith("Connected to Cafe: Free"));
    var field = new JPanel();
    for (String password : List.of("wrong", "correct horse")) {
      SwingUtilities.invokeAndWait(() -> {
        // Moving up three from there is expected to land on the secured Home Network, which puts
        // the picker into typing.
        picker.navigate(0, -3);
        picker.activate();
        assertTrue(picker.typing());
        for (char c : password.toCharArray()) picker.keyTyped(c);
        // Enter submits the typed password. The stub fails "wrong" with nmcli's secrets error and
        // accepts the second password.
        picker.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
      });
      waitFor(() -> !picker.message().startsWith("Connecting"));
      if (password.equals("wrong"))
        assertEquals("Could not connect: Error: Connection activation failed: (7) Secrets were required, but not provided.",
            picker.message());
    }
    assertEquals("Connected to Home Network", picker.message());
  }
}
