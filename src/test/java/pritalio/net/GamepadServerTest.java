/*
 * Starts a GamepadServer on a free port and talks to it over HTTP as a phone's page would. A phone
 * pairs by posting the server's code to /api/hello, receives an id and a player number, and posts
 * button lines to /api/input with that id. Those lines reach the recorded menu through the
 * InputRouter and show up in the bridge's pad snapshot. Other tests cover layout selection through
 * /api/layouts, the idle report and skip call forwarded to a Host, and that phones which stop
 * polling give up their player numbers.
 */
package pritalio.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pritalio.core.Config;
import pritalio.core.MiniJson;
import pritalio.input.InputRouter;

/** A phone pairs with the GamePad server and drives the menu through the InputRouter. */
class GamepadServerTest {
  @TempDir Path home;
  private final HttpClient http = HttpClient.newHttpClient();

  /**
   * Sends to the port the server actually bound; a null body becomes an empty request body.
   */
  private HttpResponse<String> call(GamepadServer server, String method, String path, String body) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
        .build(), HttpResponse.BodyHandlers.ofString());
  }

  /** Records the menu actions it gets. */
  private static final class Menu implements InputRouter.MenuActions {
    final List<String> seen = new ArrayList<>();
    @Override public void navigate(int dx, int dy) { seen.add("navigate " + dx + "," + dy); }
    @Override public void activate() { seen.add("activate"); }
    @Override public void back() { seen.add("back"); }
    @Override public void page(int delta) { seen.add("page " + delta); }
    @Override public void toggleGamepadInfo() { }
    @Override public void refresh() { }
    @Override public boolean pressed(int pad, pritalio.input.PadButton button, boolean down) { return false; }
  }

  @Test void aPhonePairsAndItsInputReachesTheMenuAndTheBridge() throws Exception {
    var config = new Config(home);
    // Port 0 lets the system choose a free port, which server.port() then reports.
    config.set("gamepad.port", "0");
    var router = new InputRouter(config);
    var menu = new Menu();
    router.setMenu(menu);
    try (var server = new GamepadServer(config, router)) {
      server.start();
      assertTrue(call(server, "GET", "/", null).body().contains("/api/hello"));
      // Picks a four-digit code that cannot equal the real one.
      String wrong = server.code().equals("0000") ? "1111" : "0000";
      assertEquals(403, call(server, "POST", "/api/hello", "code=" + wrong).statusCode());
      // An input post with an unpaired id is refused, as is a wrong code.
      assertEquals(403, call(server, "POST", "/api/input?id=nobody", "b A 1").statusCode());

      // JSON numbers parse as doubles, hence player 1.0.
      var paired = MiniJson.object(MiniJson.parse(call(server, "POST", "/api/hello", "code=" + server.code()).body()));
      String id = MiniJson.string(paired.get("id"));
      assertEquals(1.0, MiniJson.number(paired.get("player")));
      // RIGHT down then up gives one navigate 1,0; A down gives activate.
      assertEquals(200, call(server, "POST", "/api/input?id=" + id, "b RIGHT 1\nb RIGHT 0\nb A 1").statusCode());
      // Menu calls are delivered on the event thread; this waits for them before reading seen.
      SwingUtilities.invokeAndWait(() -> { });
      assertEquals(List.of("navigate 1,0", "activate"), menu.seen);
      // Pad 0's snapshot reports 1.0 for B while the phone still holds A.
      assertEquals(1.0, server.bridge().snapshot(server.pads()).get(0).get("B"), "the phone's A is the Xbox B");

      // A layout saved through GamepadLayouts is listed right away, without restarting the server.
      GamepadLayouts.save(config, new GamepadLayouts.Layout("custom-kart", "Kart", List.of(GamepadLayouts.widget("dpad"))));
      assertTrue(call(server, "GET", "/api/layouts", null).body().contains("\"name\":\"Kart\""));
      call(server, "POST", "/api/layouts", "id=custom-kart");
      // A new Config reads from disk, so the choice was saved, not only kept in memory.
      assertEquals("custom-kart", new Config(home).get("gamepad.layout", ""));
      assertEquals("custom-kart", call(server, "GET", "/api/layouts", null).headers().firstValue("X-Layout").orElse(""),
          "another phone starts with the chosen layout");
    }
  }

  @Test void whileAMigrationRunsThePhoneSeesItAndMaySkip() throws Exception {
    var config = new Config(home);
    config.set("gamepad.port", "0");
    var skipped = new ArrayList<String>();
    try (var server = new GamepadServer(config, new InputRouter(config))) {
      server.start();
      // Without a Host the idle report is an empty object.
      assertEquals("{}", call(server, "POST", "/api/idle", "").body());
      server.host(new GamepadServer.Host() {
        @Override public GamepadServer.Idle idle() {
          // A host reporting the message "Packing up", request id "r-1" and skippable true.
          return new GamepadServer.Idle("Migration", 0, "Packing up", 1, "focus", null, false, "r-1", true);
        }
        @Override public void skip(String requestId) { skipped.add(requestId); }
      });
      Map<String, Object> idle = MiniJson.object(MiniJson.parse(call(server, "POST", "/api/idle", "").body()));
      assertEquals("Packing up", idle.get("message"));
      assertEquals(Boolean.TRUE, idle.get("skippable"));
      // The skip request's id is passed unchanged to Host.skip.
      call(server, "POST", "/api/migration/skip", "id=r-1");
      assertEquals(List.of("r-1"), skipped);
    }
  }

  @Test void phonesThatLeaveGiveTheirPlayersBack() throws Exception {
    var config = new Config(home);
    config.set("gamepad.port", "0");
    try (var server = new GamepadServer(config, new InputRouter(config))) {
      server.start();
      var ids = new ArrayList<String>();
      // Pairs repeatedly with the real code until a reply is not 200.
      for (HttpResponse<String> reply; (reply = call(server, "POST", "/api/hello", "code=" + server.code())).statusCode() == 200; )
        ids.add(MiniJson.string(MiniJson.object(MiniJson.parse(reply.body())).get("id")));
      assertEquals(8, ids.size(), "eight players, then all are taken");
      // The first phone's page keeps asking for the idle state; the others have left.
      for (int second = 0; second < 11; second++) {
        call(server, "POST", "/api/idle?id=" + ids.get(0), "");
        Thread.sleep(1000);
      }
      var again = MiniJson.object(MiniJson.parse(call(server, "POST", "/api/hello", "code=" + server.code()).body()));
      // Player 1 is still held by the polling phone, so the lowest free number is 2.
      assertEquals(2.0, MiniJson.number(again.get("player")), "the first free player comes back");
      assertEquals(200, call(server, "POST", "/api/input?id=" + ids.get(0), "b A 1").statusCode());
      // A lapsed phone's id is refused again.
      assertEquals(403, call(server, "POST", "/api/input?id=" + ids.get(1), "b A 1").statusCode());
    }
  }
}
