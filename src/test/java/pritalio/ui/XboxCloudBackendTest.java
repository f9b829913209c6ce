/*
 * Drives the Xbox screen's private Backend class through reflection. The test gives it a scratch
 * home holding the service script and catalogue, then calls its commands and waits on the events
 * it pushes into a queue. It also talks to the backend's local HTTP port to finish sign-in and to
 * read the pad state. A second test feeds input lines to the pad bridge and checks which players
 * become Xbox pads and how their buttons and sticks map.
 */
package pritalio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pritalio.core.MiniJson;
import pritalio.net.GamepadServer;
import pritalio.net.XboxCloudPadBridge;

/** The Xbox screen's Backend client against the backend stand-in, and the pad bridge it streams. */
class XboxCloudBackendTest {
  @TempDir Path dir;

  /**
   * Invokes Backend's private call method by name and waits up to ten seconds on the returned
   * future; a failed command surfaces as an ExecutionException whose cause carries the backend's
   * message.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> call(Object backend, String command) throws Exception {
    var method = backend.getClass().getDeclaredMethod("call", String.class);
    method.setAccessible(true);
    return ((CompletableFuture<Map<String, Object>>) method.invoke(backend, command)).get(10, TimeUnit.SECONDS);
  }

  /**
   * Reads a private field; used here for the HTTP port and the bearer secret.
   */
  private static Object field(Object backend, String name) throws Exception {
    var field = backend.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(backend);
  }

  @Test void signInListGamesStreamPadsAndSignOut() throws Exception {
    Path home = Files.createDirectories(dir.resolve("xcloud"));
    for (String file : List.of("service.cjs", "catalogue.json"))
      Files.copy(Path.of("stubs/xcloud", file), home.resolve(file));
    var events = new LinkedBlockingQueue<Map<String, Object>>();
    Class<?> type = Class.forName("pritalio.ui.XboxCloudNativeScreen$Backend");
    Constructor<?> make = type.getDeclaredConstructor(Path.class, Path.class, Consumer.class);
    make.setAccessible(true);
    // Events land in a blocking queue so each can be awaited in order with a timeout.
    Object backend = make.newInstance(home, Files.createDirectories(dir.resolve("data")), (Consumer<Map<String, Object>>) events::add);
    try {
      assertEquals(Boolean.FALSE, call(backend, "signedIn").get("signedIn"));
      // Before sign-in, asking for games fails with a sign-in message.
      var failed = assertThrows(java.util.concurrent.ExecutionException.class, () -> call(backend, "games"));
      assertTrue(failed.getCause().getMessage().contains("Sign in first"));
      call(backend, "auth");
      // auth answers by pushing a code event carrying the link URL and the code to enter.
      var code = events.poll(10, TimeUnit.SECONDS);
      assertEquals("code", code.get("event"));
      assertEquals("https://www.microsoft.com/link", code.get("url"));
      int port = (int) field(backend, "port");
      var http = HttpClient.newHttpClient();
      // The link endpoint rejects a wrong code with 403; only the issued code completes sign-in,
      // which emits signedIn.
      assertEquals(403, http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/link?code=WRONG")).build(),
          HttpResponse.BodyHandlers.ofString()).statusCode());
      http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/link?code=" + code.get("code"))).build(),
          HttpResponse.BodyHandlers.ofString());
      assertEquals("signedIn", events.poll(10, TimeUnit.SECONDS).get("event"));
      assertEquals(4, MiniJson.array(call(backend, "games").get("games")).size());

      var bridge = new XboxCloudPadBridge();
      // Player 1 presses the button named A, which the bridge sends as Xbox B.
      bridge.input("phone", 1, "b A 1");
      var send = type.getDeclaredMethod("sendControllers", List.class);
      send.setAccessible(true);
      send.invoke(backend, bridge.snapshot(List.of(new GamepadServer.Pad("phone", 1))));
      String pads = "";
      // Controller state reaches the service asynchronously, so the pads endpoint is polled every
      // 30 ms, at most 100 times, until B reads 1; each request carries the backend's secret as a
      // bearer token.
      for (int i = 0; i < 100 && !pads.contains("\"B\":1"); i++) {
        Thread.sleep(30);
        pads = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/pads"))
            .header("Authorization", "Bearer " + field(backend, "secret")).build(), HttpResponse.BodyHandlers.ofString()).body();
      }
      assertTrue(pads.contains("\"B\":1"), pads);

      call(backend, "logout");
      assertEquals(Boolean.FALSE, call(backend, "signedIn").get("signedIn"));
      // After logout, a command the backend doesn't know is refused with a fixed message.
      var refused = assertThrows(java.util.concurrent.ExecutionException.class, () -> call(backend, "install"));
      assertEquals("Unsupported native UI command", refused.getCause().getMessage());
    } finally {
      ((AutoCloseable) backend).close();
    }
    // Closing the backend emits ended, so this is checked after the finally block.
    assertEquals("ended", events.poll(10, TimeUnit.SECONDS).get("event"));
  }

  @Test void theBridgeMapsPadsToXboxPositions() {
    var bridge = new XboxCloudPadBridge();
    // b lines set a named button; s lines give a stick index, then x and y. Stick 0 at (0.5, -2)
    // comes out as (0.5, -1.0), so values are clamped.
    bridge.input("one", 2, "b A 1\nb X 1\ns 0 0.5 -2\ns 2 1 1\nb TURBO 1");
    bridge.input("two", 1, "b PLUS 1\nb MINUS 1");
    bridge.input("five", 5, "b A 1");
    var pads = bridge.snapshot(List.of(new GamepadServer.Pad("one", 2), new GamepadServer.Pad("two", 1),
        new GamepadServer.Pad("five", 5), new GamepadServer.Pad("idle", 3)));
    // Pads come out in player order with GamepadIndex one below the player number; player 5 is
    // dropped, while idle player 3 still gets a pad.
    assertEquals(3, pads.size(), "player 5 is not an Xbox pad");
    assertEquals(0, pads.get(0).get("GamepadIndex"));
    // Pressing PLUS and MINUS together gives Nexus 1 and leaves Menu at 0.
    assertEquals(1d, pads.get(0).get("Nexus"), "+ and - together are the guide button");
    assertEquals(0d, pads.get(0).get("Menu"));
    var one = pads.get(1);
    assertEquals(1d, one.get("B"));
    // X is sent as Y and A as B, leaving Xbox A at 0.
    assertEquals(1d, one.get("Y"));
    assertEquals(0d, one.get("A"));
    assertEquals(0.5, one.get("LeftThumbXAxis"));
    assertEquals(-1.0, one.get("LeftThumbYAxis"));
    assertEquals(0.0, one.get("RightThumbXAxis"), "stick 2 doesn't exist");
    // Releasing a device keeps its pad listed but with every button back at 0.0.
    bridge.release("one");
    assertTrue(XboxCloudPadBridge.json(bridge.snapshot(List.of(new GamepadServer.Pad("one", 2))))
        .startsWith("[{\"GamepadIndex\":1,\"A\":0.0,\"B\":0.0"));
  }
}
