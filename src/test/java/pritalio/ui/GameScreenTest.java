/*
 * Launches a Game Boy test ROM through MenuView, with the gambatte libretro core copied into the
 * temp home. It checks the game overlay, a state save, the letterboxed picture, achievement
 * unlocks through an RA stub, the HTTP integration API, and HOME closing the game. Swing work runs
 * on the event thread through onSwing and invokeAndWait, while router input comes from the test
 * thread. waitFor polls a condition on the event thread until the core has started or the overlay
 * has gone.
 */
package pritalio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pritalio.choccy.GbRom;
import pritalio.core.Config;
import pritalio.input.InputRouter;
import pritalio.input.PadButton;

/** A game tile's launch, as the menu runs it: the core, the game view, the keys, HOME back to the menu. */
class GameScreenTest {
  /**
   * Home folder for each Config; ROMs, cores, saves and the integration token all go under it.
   */
  @TempDir Path home;

  /**
   * Runs the task on the event thread and waits for it. A checked failure comes back wrapped in
   * IllegalStateException, and the result is passed out through the AtomicReference.
   */
  private static <T> T onSwing(java.util.concurrent.Callable<T> task) throws Exception {
    var result = new java.util.concurrent.atomic.AtomicReference<T>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(task.call());
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    return result.get();
  }

  /**
   * Checks on the event thread every 50 ms and gives up after about 600 tries, some thirty
   * seconds, which leaves room for a slow core launch.
   */
  private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
    for (int i = 0; !onSwing(condition); i++) {
      if (i > 600) throw new AssertionError("timed out");
      Thread.sleep(50);
    }
  }

  @Test void aGameTilePlaysAndHomeReturnsToTheMenu() throws Exception {
    GbRom.write(home.resolve("roms/gb/Test.gb"));
    Files.createDirectories(home.resolve("choccy/cores"));
    // The menu finds its tile under roms/gb and its core under choccy/cores in the home.
    Files.copy(GbRom.gambatte(), home.resolve("choccy/cores/gambatte_libretro.so"));
    var config = new Config(home);
    var router = new InputRouter(new Config(home));
    var view = onSwing(() -> new MenuView(config, router));
    // Router presses reach the view only after it is set as the menu.
    router.setMenu(view);
    assertEquals("Test", view.tiles().get(0).title());
    SwingUtilities.invokeAndWait(() -> view.activate());
    // Waiting for the first frame as well as the overlay means the core process is up and
    // rendering, not merely launched.
    waitFor(() -> view.overlay() instanceof GameScreen game && game.session().receivedFrame());
    var game = onSwing(() -> (GameScreen) view.overlay());

    SwingUtilities.invokeAndWait(() -> {
      // F2 is fed straight to the view's key listeners, and the test then expects
      // saves/gb/Test.state to appear under the user home.
      var key = new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED);
      for (var listener : view.getKeyListeners()) listener.keyPressed(key);
    });
    Path state = config.userHome().resolve("saves/gb/Test.state");
    waitFor(() -> Files.isRegularFile(state));

    // Once the intro has gone, the 10:9 picture stands in the middle of a 4:3 view, black beside it.
    Thread.sleep(MilkIntro.LENGTH);
    var image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
    SwingUtilities.invokeAndWait(() -> view.paintMenu(image.createGraphics(), 640, 480));
    // At 480 rows, a 10:9 picture is about 533 wide. That leaves some 53 black columns on each
    // side of 640, so column 45 lies in the left bar and column 320 lies in the picture.
    assertEquals(0, image.getRGB(45, 240) & 0xFFFFFF);
    assertTrue((image.getRGB(320, 20) & 0xFFFFFF) != 0);

    router.button(0, PadButton.HOME, true);
    waitFor(() -> view.overlay() == null);
    // The session's process must have ended, not just the overlay closed.
    assertTrue(!game.session().process().isAlive());
    assertNull(onSwing(view::overlay));
  }

  @Test void achievementsAreArmedAtLaunchAndAnUnlockIsAwarded() throws Exception {
    Path rom = GbRom.write(home.resolve("roms/gb/Test.gb"));
    Files.createDirectories(home.resolve("choccy/cores"));
    Files.copy(GbRom.gambatte(), home.resolve("choccy/cores/gambatte_libretro.so"));
    var config = new Config(home);
    // With credentials set, the launch logs in to the stub, which is built with the ROM's MD5 so
    // the achievement set is armed for this game.
    config.set("ra.user", "ann");
    config.set("ra.password", "secret");
    var router = new InputRouter(new Config(home));
    var view = onSwing(() -> new MenuView(config, router));
    router.setMenu(view);
    String md5 = pritalio.core.RaHash.md5(Files.readAllBytes(rom));
    try (var stub = new pritalio.core.RaStub(home, 1, md5)) {
      SwingUtilities.invokeAndWait(view::activate);
      waitFor(() -> view.overlay() instanceof GameScreen game && game.session().receivedFrame());
      // A pressed and released until the armed set sees it and the stand-in holds the unlock.
      for (int i = 0; i < 60 && !stub.unlocks().contains(7); i++) {
        router.button(0, PadButton.A, true);
        Thread.sleep(150);
        router.button(0, PadButton.A, false);
        Thread.sleep(150);
      }
      assertEquals(java.util.List.of(8, 7), stub.unlocks());
      router.button(0, PadButton.HOME, true);
      waitFor(() -> view.overlay() == null);
    }
  }

  @Test void theIntegrationApiListsLaunchesAndStopsAGame() throws Exception {
    GbRom.write(home.resolve("roms/gb/My Game.gb"));
    Files.createDirectories(home.resolve("choccy/cores"));
    Files.copy(GbRom.gambatte(), home.resolve("choccy/cores/gambatte_libretro.so"));
    // A 64-character token. The file holds it with a trailing newline, so the server has to match
    // it without that newline.
    String token = "ab".repeat(32);
    Files.writeString(home.resolve("integration.token"), token + "\n");
    var config = new Config(home);
    int port;
    // Takes a free port by binding to 0 and closing again, then hands it to the API through the
    // config key.
    try (var free = new java.net.ServerSocket(0)) {
      port = free.getLocalPort();
    }
    config.set("integration.wii-uu.port", Integer.toString(port));
    var view = onSwing(() -> new MenuView(config, new InputRouter(new Config(home))));
    // As the start joins them.
    pritalio.core.IntegrationApi.start(config, "wii-uu", "1.0.0", view.library(), game -> true, view);
    var http = java.net.http.HttpClient.newHttpClient();
    // Sends with the bearer token and no body. Failures become IllegalStateException so the lambda
    // fits BiFunction.
    java.util.function.BiFunction<String, String, java.net.http.HttpResponse<String>> call = (method, path) -> {
      try {
        return http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + port + "/api/v1/" + path))
            .header("Authorization", "Bearer " + token).method(method, java.net.http.HttpRequest.BodyPublishers.noBody()).build(),
            java.net.http.HttpResponse.BodyHandlers.ofString());
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    };
    // Ids are the URL-encoded file name, and names drop the extension.
    assertEquals("{\"games\":[{\"system\":\"gb\",\"id\":\"My%20Game.gb\",\"name\":\"My Game\"}]}", call.apply("GET", "games").body());
    var wrong = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + port + "/api/v1/games"))
        .header("Authorization", "Bearer " + "cd".repeat(32)).build(), java.net.http.HttpResponse.BodyHandlers.ofString());
    // A token of the same length but a different value is refused with 401.
    assertEquals(401, wrong.statusCode());
    assertEquals(202, call.apply("POST", "launch/gb/My%20Game.gb").statusCode());
    waitFor(() -> view.overlay() instanceof GameScreen);
    assertTrue(call.apply("GET", "status").body().contains("\"name\":\"My Game\""));
    // A second launch while one is running gets 409. stop answers 202, and the overlay then goes.
    assertEquals(409, call.apply("POST", "launch/gb/My%20Game.gb").statusCode());
    assertEquals(202, call.apply("POST", "stop").statusCode());
    waitFor(() -> view.overlay() == null);
  }
}
