/*
 * Drives UserSelectScreen and MenuView headless. Pad buttons and sticks go through InputRouter,
 * keys go straight to the view's key listeners, and paintMenu renders into BufferedImages that are
 * checked pixel by pixel. Overlays (Recorder, a migration playback, the visualizer, a plugin
 * screen and the layout editor) are opened and must close again. settle() follows router input so
 * that work queued on the event thread has run before the assertions.
 */
package pritalio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pritalio.core.Config;
import pritalio.input.InputRouter;
import pritalio.input.PadButton;

/** The picker and the menu, driven as the program drives them, headless. */
class MenuTest {
  @TempDir Path home;

  /**
   * An empty task through invokeAndWait returns only after every event queued before it has run.
   */
  private static void settle() throws Exception {
    SwingUtilities.invokeAndWait(() -> { });
  }

  @Test void thePickerChoosesTheSecondProfileThroughTheRouter() throws Exception {
    var router = new InputRouter(new Config(home));
    var chosen = new AtomicReference<String>();
    var quit = new AtomicReference<Boolean>(false);
    var profiles = List.of(new Config.Users.Profile("anna", "Anna"), new Config.Users.Profile("ben", "Ben"));
    var picker = new UserSelectScreen(profiles, chosen::set, () -> quit.set(true));
    router.setMenu(picker);
    // A press and release of RIGHT moves the selection from Anna to Ben.
    router.button(0, PadButton.RIGHT, true);
    router.button(0, PadButton.RIGHT, false);
    router.stick(0, 0, 0.9f, 0f);   // wraps round to Anna
    router.stick(0, 0, 0.95f, 0f);  // still held: no second move
    router.stick(0, 0, 0f, 0f);
    router.stick(0, 0, -0.8f, 0f);  // back to Ben
    settle();
    assertEquals(1, picker.selectedIndex());
    router.button(0, PadButton.A, true);
    settle();
    // chosen receives the profile id, not its display name.
    assertEquals("ben", chosen.get());
    assertEquals(false, quit.get());
  }

  @Test void homeOnThePickerQuits() throws Exception {
    var router = new InputRouter(new Config(home));
    var quit = new AtomicReference<Boolean>(false);
    // Uses the profile list from the home as it stands, which may be empty.
    var picker = new UserSelectScreen(Config.Users.list(home), id -> { }, () -> quit.set(true));
    router.setMenu(picker);
    router.button(0, PadButton.HOME, true);
    settle();
    assertTrue(quit.get());
  }

  /** An overlay that records its input and closes on back. */
  private static final class Recorder implements MenuView.Overlay {
    /**
     * Each entry is "key <code>" or "navigate dx,dy", so the order of input is checked as well as
     * its kind.
     */
    final List<String> seen = new ArrayList<>();
    boolean open = true;

    /**
     * The magenta 10×10 square at the origin is how the test tells that the view painted this
     * overlay.
     */
    @Override public void paint(Graphics2D g, int width, int height) {
      g.setColor(Color.MAGENTA);
      g.fillRect(0, 0, 10, 10);
    }

    @Override public boolean open() { return open; }

    @Override public void keyPressed(KeyEvent event) { seen.add("key " + event.getKeyCode()); }

    @Override public void navigate(int dx, int dy) { seen.add("navigate " + dx + "," + dy); }

    /**
     * After back, the overlay reports itself closed, and the view is expected to drop it.
     */
    @Override public void back() { open = false; }
  }

  @Test void theMenuHostsAnOverlayUntilItCloses() throws Exception {
    // The view gets a router of its own; the second router, set as its menu, is the one the test
    // presses.
    var view = new MenuView(new Config(home), new InputRouter(new Config(home)));
    var router = new InputRouter(new Config(home));
    router.setMenu(view);
    var overlay = new Recorder();
    SwingUtilities.invokeAndWait(() -> {
      view.setSize(1280, 720);
      view.open(overlay);
      var key = new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_Q, 'q');
      // VK_Q is key code 81, the "key 81" expected below.
      for (var listener : view.getKeyListeners()) listener.keyPressed(key);
    });
    // DOWN through the router arrives at the overlay as navigate(0, 1).
    router.button(0, PadButton.DOWN, true);
    settle();
    assertEquals(List.of("key 81", "navigate 0,1"), overlay.seen);
    var image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
    view.paintMenu(image.createGraphics(), 1280, 720);
    assertEquals(Color.MAGENTA.getRGB(), image.getRGB(5, 5));

    // B through the router ends in back(), so afterwards the view has no overlay and paints its
    // own menu at (5,5).
    router.button(0, PadButton.B, true);
    settle();
    assertNull(view.overlay());
    view.paintMenu(image.createGraphics(), 1280, 720);
    assertTrue(image.getRGB(5, 5) != Color.MAGENTA.getRGB());
    var again = new Recorder();
    // A second overlay can be opened after the first one has closed.
    SwingUtilities.invokeAndWait(() -> view.open(again));
    assertSame(again, view.overlay());
  }

  @Test void aMigrationPlaysOverTheMenuUntilItIsConfirmed() throws Exception {
    var view = new MenuView(new Config(home), new InputRouter(new Config(home)));
    var playback = new MigrationPanel.Playback(false, false);
    SwingUtilities.invokeAndWait(() -> {
      view.setSize(1280, 720);
      view.startMigration(playback);
      playback.start();
      // activate is tried while the playback is still running.
      view.activate();
    });
    assertTrue(view.overlay() != null, "a running move can't be confirmed away");
    var image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
    view.paintMenu(image.createGraphics(), 1280, 720);
    // The playback's own colour shows at the corner, over the menu.
    assertEquals(0x101C29, image.getRGB(2, 2) & 0xFFFFFF, "the playback covers the menu");
    SwingUtilities.invokeAndWait(() -> {
      // Only after complete() does activate close the playback.
      playback.complete();
      view.activate();
    });
    assertNull(view.overlay());
  }

  @Test void vOpensTheVisualizerAndVClosesIt() throws Exception {
    var view = new MenuView(new Config(home), new InputRouter(new Config(home)));
    SwingUtilities.invokeAndWait(() -> {
      // The first V press opens an overlay and the second closes it; the state is checked after
      // each press.
      for (int i = 0; i < 2; i++) {
        var key = new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_V, 'v');
        for (var listener : view.getKeyListeners()) listener.keyPressed(key);
        assertEquals(i == 0, view.overlay() != null);
      }
    });
  }

  @Test void afterAMoveTheMenuAndItsLibraryGoOnFromTheNewHome() throws Exception {
    String userHome = System.getProperty("user.home");
    // user.home points into the temp folder for this test and is restored in finally.
    System.setProperty("user.home", home.toString());
    try {
      Path from = home.resolve("from"), to = home.resolve("to");
      Files.write(Files.createDirectories(from.resolve("roms/gb")).resolve("Old.gb"), new byte[] {1});
      Files.write(Files.createDirectories(to.resolve("roms/gb")).resolve("New.gb"), new byte[] {1});
      var view = new MenuView(new Config(from), new InputRouter(new Config(from)));
      // This library, held from before the move, must afterwards list only the new home's ROMs:
      // New.gb and not Old.gb.
      var library = view.library();  // as the integration API holds it
      var playback = new MigrationPanel.Playback(false, false);
      // The new home is selected before the playback completes, and activate after completion
      // moves the menu over to it.
      Config.selectHome(to);
      SwingUtilities.invokeAndWait(() -> {
        view.startMigration(playback);
        playback.start();
        playback.complete();
        view.activate();
      });
      assertEquals(List.of("New.gb"), library.snapshot().games().get("gb").stream()
          .map(game -> game.path().getFileName().toString()).toList());
    } finally {
      System.setProperty("user.home", userHome);
    }
  }

  @Test void theLayoutEditorTileOpensTheEditorAndCloseReturns() throws Exception {
    var view = new MenuView(new Config(home), new InputRouter(new Config(home)));
    var frame = new javax.swing.JFrame();
    SwingUtilities.invokeAndWait(() -> {
      frame.setContentPane(view);
      // The tile's action swaps the frame's content pane for the editor, and the view comes back
      // when the editor's Close button is clicked.
      view.tiles().stream().filter(t -> t.title().equals("GamePad layouts")).findFirst().orElseThrow().action().run();
    });
    assertTrue(frame.getContentPane() instanceof GamepadLayoutEditor);
    SwingUtilities.invokeAndWait(() -> close(frame.getContentPane()).doClick());
    assertSame(view, frame.getContentPane());
    frame.dispose();
  }

  @Test void aPluginButtonBelowATextFieldTakesItsClick() throws Exception {
    Path plugin = Files.createDirectories(home.resolve("plugins/form"));
    // The plugin is named Form, which is the tile title looked up below, and it is run with
    // python3.
    Files.writeString(plugin.resolve("plugin.properties"), "name=Form\ncommand=python3 plugin.py\n");
    // The script sends one view on stdout: a card with a text field and a Send button. It then
    // reads JSON lines from stdin until one names the send button, and exits.
    Files.writeString(plugin.resolve("plugin.py"), """
        import json, sys
        entry = {'title': 'Name', 'textField': {'id': 'name', 'value': '', 'placeholder': 'Name'},
                 'buttons': [{'id': 'send', 'label': 'Send', 'busy': False}]}
        print(json.dumps({'view': {'id': 'v', 'title': 'Form', 'entries': [entry]}}), flush=True)
        for line in sys.stdin:
            if json.loads(line).get('button') == 'send': break
        """);
    var view = new MenuView(new Config(home), new InputRouter(new Config(home)));
    SwingUtilities.invokeAndWait(() -> view.tiles().stream().filter(t -> t.title().equals("Form")).findFirst().orElseThrow().action().run());
    var image = new BufferedImage(1000, 650, BufferedImage.TYPE_INT_RGB);
    // The plugin ends when Send is chosen, which closes its screen.
    for (int i = 0; i < 100 && view.overlay() != null; i++) {
      SwingUtilities.invokeAndWait(() -> {
        view.paintMenu(image.createGraphics(), 1000, 650);
        view.overlay().click(179, 300, 1);  // low in the first card, below the field
      });
      Thread.sleep(100);
    }
    assertNull(view.overlay());
  }

  /**
   * Depth-first search for the first JButton whose text is Close; returns null if the tree has
   * none.
   */
  private static javax.swing.JButton close(java.awt.Container container) {
    for (var child : container.getComponents()) {
      if (child instanceof javax.swing.JButton button && button.getText().equals("Close")) return button;
      if (child instanceof java.awt.Container inner && close(inner) != null) return close(inner);
    }
    return null;
  }
}
