/*
 * Runs OpenBased against a Python media server stub, or against the JDK's HttpServer, on port
 * 18732, and checks the item list, cached details and images, file fetching and the offline
 * message. It then drives Cinema's rails with navigate, activate and back. Each test writes its
 * media folder first, starts the server, and stops it in finally. OpenBased loads in the
 * background, so the tests poll items() before reading from it.
 */
package pritalio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pritalio.core.Config;
import pritalio.core.Game;
import pritalio.core.OpenBased;
import pritalio.input.InputRouter;

/** OpenBased against the media server stand-in, and Cinema's rails built from it. */
class CinemaTest {
  /**
   * Fresh for each test, so the Configs built on homes inside it start from nothing.
   */
  @TempDir Path dir;

  /**
   * Returns once a TCP connect to the port succeeds. It tries about 100 times, 50 ms apart (some
   * five seconds), and rethrows the last refusal. The caller must destroy the process.
   */
  private Process serve(Path folder) throws Exception {
    var server = new ProcessBuilder("python3", "stubs/media_server.py", "18732", folder.toString()).inheritIO().start();
    for (int tries = 0; ; tries++) {
      try (var probe = new Socket("127.0.0.1", 18732)) {
        return server;
      } catch (java.io.IOException notYet) {
        if (tries > 100) throw notYet;
        Thread.sleep(50);
      }
    }
  }

  /**
   * Each title is a three-byte .mp4, with an optional .json of metadata beside it under the same
   * name.
   */
  private static void video(Path folder, String name, String meta) throws Exception {
    Files.write(folder.resolve(name + ".mp4"), new byte[] {1, 2, 3});
    if (meta != null) Files.writeString(folder.resolve(name + ".json"), meta);
  }

  /**
   * Polls up to 200 times at 25 ms, five seconds in all, and returns whatever list is there, which
   * may still be empty.
   */
  private static List<OpenBased.Item> loaded(OpenBased ob) throws InterruptedException {
    for (int i = 0; i < 200 && ob.items().isEmpty(); i++) Thread.sleep(25);
    return ob.items();
  }

  @Test void itemsDetailsAndImagesAreReadAndCached() throws Exception {
    Path folder = Files.createDirectories(dir.resolve("media"));
    // A position of 300 out of 600 seconds gives the 0.5 progress asserted below, and continuing()
    // is expected to be true for it.
    video(folder, "Film", "{\"year\": 2019, \"seconds\": 600, \"position\": 300, \"overview\": \"Big.\", \"runtime\": 10, \"genres\": [\"Drama\"]}");
    Files.write(folder.resolve("Film.poster.jpg"), new byte[] {9});
    Files.write(folder.resolve("Film.backdrop.jpg"), new byte[] {8});
    var server = serve(folder);
    try {
      var ob = new OpenBased(new Config(dir.resolve("home")));
      var items = loaded(ob);
      assertSame(items, ob.items(), "the same list while nothing changed");
      var film = items.get(0);
      assertEquals("MOVIE", film.type());
      assertEquals(0.5, film.progress());
      assertTrue(film.continuing());
      assertEquals(2019, film.year());
      assertEquals("video", film.game().system().id());
      assertEquals(9, Files.readAllBytes(film.poster())[0]);
      assertEquals(List.of("Film"), ob.recentlyAdded());

      var loadedDetail = new CountDownLatch(1);
      // The first call returns null at once and runs the callback when the detail has arrived; the
      // second call then finds it without waiting.
      assertNull(ob.detail("Film", loadedDetail::countDown), "never blocks");
      assertTrue(loadedDetail.await(10, TimeUnit.SECONDS));
      var detail = ob.detail("Film", () -> { });
      assertEquals(10, detail.runtime());
      assertEquals(List.of("Drama"), detail.genres());
      assertEquals(8, Files.readAllBytes(detail.backdrop())[0]);

      // Fetching a listed game gives back its own path, which holds the three bytes written above.
      assertEquals(film.game().path(), ob.fetch(film.game()));
      assertEquals(3, Files.size(film.game().path()));
      var gone = new Game(film.game().system(), "Gone", "Gone", dir.resolve("Gone.mp4"));
      assertThrows(java.io.IOException.class, () -> ob.fetch(gone), "a title the library no longer has");
    } finally {
      server.destroy();
      server.waitFor();
    }
    // A fresh home is used after the server has stopped. items() only starts the load, and the
    // failure shows up later in the static lastProblem, so it is polled.
    var offline = new OpenBased(new Config(dir.resolve("other")));
    offline.items();
    for (int i = 0; i < 200 && OpenBased.lastProblem() == null; i++) Thread.sleep(25);
    assertTrue(OpenBased.lastProblem().contains("nothing answers"), OpenBased.lastProblem());
  }

  @Test void railsGroupSeriesAndMovies() throws Exception {
    Path folder = Files.createDirectories(dir.resolve("media"));
    video(folder, "Film", null);
    video(folder, "Song", "{\"type\": \"TRACK\"}");
    // S2E1 is written first, so the S1E1 assertion below does not rest on the order the files were
    // written in.
    video(folder, "S2E1", "{\"type\": \"EPISODE\", \"series\": \"Show\", \"season\": 2, \"episode\": 1}");
    video(folder, "S1E1", "{\"type\": \"EPISODE\", \"series\": \"Show\", \"season\": 1, \"episode\": 1}");
    var server = serve(folder);
    try {
      var ob = new OpenBased(new Config(dir.resolve("home")));
      loaded(ob);
      var played = new ArrayList<Game>();
      var view = new MenuView(new Config(dir.resolve("home")), new InputRouter(new Config(dir.resolve("home"))));
      var cinema = new Cinema(view, ob, played::add);
      // Rails from the top: recently added, then series, then movies.
      cinema.navigate(0, 1);
      // After two activations on the series rail, the first game played must be S1E1; back() then
      // returns to the rails.
      cinema.activate();
      cinema.activate();
      assertEquals("S1E1", played.get(0).id(), "a series opens on its first season's first episode");
      cinema.back();
      cinema.navigate(0, 1);
      cinema.activate();
      assertEquals("Film", played.get(1).id());
      // A step right on the movies rail plays Film again rather than reaching another tile.
      cinema.navigate(1, 0);
      cinema.activate();
      assertEquals("Film", played.get(2).id(), "the movies rail holds the film alone: no track");
    } finally {
      server.destroy();
      server.waitFor();
    }
  }

  @Test void railsShowWhenTheLibraryAnswersLate() throws Exception {
    var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18732), 0);
    // Any path but /items answers 404 with "{}". The /items request holds its one-movie answer for
    // two seconds, so Cinema is built and ticking before the library arrives.
    server.createContext("/", exchange -> {
      boolean list = exchange.getRequestURI().getPath().equals("/items");
      byte[] body = (list ? "{\"items\": [{\"id\": \"Film\", \"type\": \"MOVIE\"}]}" : "{}").getBytes();
      try {
        if (list) Thread.sleep(2000);
      } catch (InterruptedException stopped) {
        Thread.currentThread().interrupt();
      }
      exchange.sendResponseHeaders(list ? 200 : 404, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      var played = new ArrayList<Game>();
      var config = new Config(dir.resolve("home"));
      var cinema = new Cinema(new MenuView(config, new InputRouter(config)), new OpenBased(config), played::add);
      // As the menu's timer does: it ticks while the cinema animates, with no key pressed.
      while (cinema.animating()) {
        cinema.tick();
        Thread.sleep(16);
      }
      cinema.activate();
      assertEquals("Film", played.get(0).id());
    } finally {
      // stop(0) closes the server at once, without waiting for open exchanges.
      server.stop(0);
    }
  }
}
