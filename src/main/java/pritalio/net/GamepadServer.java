package pritalio.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import pritalio.core.Config;
import pritalio.input.InputRouter;

/**
 * The web server that turns a phone into a GamePad. The phone opens its page, presents the pairing
 * code shown on the TV to {@code /api/hello} and becomes a Pad: a player of the InputRouter whose
 * input ({@code /api/input}) also reaches the Xbox bridge. With the tunnel program
 * {@code bin/cloudflared} in the home, a RelayGateway fronts the same handler for phones elsewhere.
 */
public final class GamepadServer implements AutoCloseable {
  /** A paired phone: its id and its player number, from 1. */
  public record Pad(String id, int player) {
  }

  /**
   * What the phone shows while the TV runs something other than the menu: a title, a progress
   * percentage, a message, a step of the running scene (negative while waiting), a mood for the
   * mascot, an image or null, whether the phone's buttons are busy, the id that a skip request
   * names, and whether it may be skipped.
   */
  public record Idle(String title, int percent, String message, int step, String mood, String image,
      boolean busy, String requestId, boolean skippable) {
  }

  /** The menu, which tells the phones about a running migration and takes their skip requests. */
  public interface Host {
    /** What the phones show now, or null when the menu shows. */
    Idle idle();

    void skip(String requestId);
  }

  private static final Pattern ROOT = Pattern.compile("https://[A-Za-z0-9.-]+(:[0-9]+)?");
  /** A phone not heard from for this long (its page asks for the idle state every second) has left. */
  private static final long SILENT_MS = 10_000;
  private final Config config;
  private final InputRouter router;
  private final XboxCloudPadBridge bridge = new XboxCloudPadBridge();
  private final String code;
  /** Each paired phone's id, with its pad number in the InputRouter. */
  private final Map<String, Integer> pads = new LinkedHashMap<>();
  /** When each paired phone was last heard from. */
  private final Map<String, Long> heard = new HashMap<>();
  private HttpServer server;
  private RelayGateway relay;
  private Process tunnel;
  private volatile String relayRoot;
  private volatile Host host;

  public GamepadServer(Config config, InputRouter router) {
    this.config = config;
    this.router = router;
    var random = new SecureRandom();
    code = String.format("%04d", random.nextInt(10_000));
  }

  /** Serves on {@code gamepad.port} (7070), and starts the relay when the tunnel program is there. */
  public void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress(config.getInt("gamepad.port", 7070)), 16);
    server.setExecutor(Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "gamepad-http");
      thread.setDaemon(true);
      return thread;
    }));
    server.createContext("/", this::handle);
    server.start();
    System.out.println("[gamepad] phones open http://" + address() + ":" + port() + " with the code " + code);
    Path cloudflared = config.home().resolve("bin").resolve("cloudflared");
    if (Files.isExecutable(cloudflared)) {
      relay = new RelayGateway(this::handle);
      tunnel = new ProcessBuilder(cloudflared.toString(), "tunnel", "--url", "http://127.0.0.1:" + relay.port())
          .redirectErrorStream(true).start();
      Thread read = new Thread(() -> readRoot(tunnel.getInputStream()), "gamepad-tunnel");
      read.setDaemon(true);
      read.start();
    }
  }

  /** The tunnel prints its https root among its log lines. */
  private void readRoot(InputStream output) {
    try (var lines = new BufferedReader(new InputStreamReader(output, StandardCharsets.UTF_8))) {
      for (String line; (line = lines.readLine()) != null; ) {
        var found = ROOT.matcher(line);
        if (relayRoot == null && found.find()) relayRoot = found.group();
      }
    } catch (IOException ended) {
      // The tunnel has gone; the relay stays without a root.
    }
  }

  public void host(Host host) {
    this.host = host;
  }

  /** The code a phone presents to pair. */
  public String code() {
    return code;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** This computer's address on the local network, for the phone to open. */
  public static String address() {
    try {
      for (NetworkInterface face : NetworkInterface.networkInterfaces().toList()) {
        if (!face.isUp() || face.isLoopback()) continue;
        for (InetAddress address : face.inetAddresses().toList())
          if (address instanceof Inet4Address) return address.getHostAddress();
      }
    } catch (IOException ignored) {
      // Loopback then.
    }
    return "127.0.0.1";
  }

  /** The relay's pairing address for phones elsewhere, or null while there is none. */
  public String pairingUrl() {
    return relay == null || relayRoot == null ? null : relay.pairingUrl(relayRoot, code);
  }

  public XboxCloudPadBridge bridge() {
    return bridge;
  }

  /** The paired phones. */
  public synchronized List<Pad> pads() {
    var list = new ArrayList<Pad>();
    pads.forEach((id, pad) -> list.add(new Pad(id, pad + 1)));
    return list;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      boolean post = exchange.getRequestMethod().equals("POST");
      String body = post ? new String(exchange.getRequestBody().readNBytes(8192), StandardCharsets.UTF_8) : "";
      switch (post ? "POST " + path : "GET " + path) {
        case "GET /", "GET /index.html" -> {
          try (InputStream page = GamepadServer.class.getResourceAsStream("gamepad.html")) {
            reply(exchange, 200, new String(page.readAllBytes(), StandardCharsets.UTF_8), "text/html; charset=utf-8");
          }
        }
        case "POST /api/hello" -> hello(exchange, Peers.form(body).getOrDefault("code", ""));
        case "POST /api/input" -> {
          String id = Peers.form(exchange.getRequestURI().getRawQuery()).get("id");
          Integer pad;
          synchronized (this) {
            pad = id == null ? null : pads.get(id);
            if (pad != null) heard.put(id, System.currentTimeMillis());
          }
          if (pad == null) {
            Peers.replyJson(exchange, 403, new Json().obj().kv("error", "Pair again with the code on the TV").endObj());
            return;
          }
          router.input(pad, body);
          bridge.input(id, pad + 1, body);
          Peers.replyJson(exchange, 200, new Json().obj().kv("ok", true).endObj());
        }
        case "GET /api/layouts" -> {
          // The layout chosen under Controls, which every phone starts with.
          exchange.getResponseHeaders().set("X-Layout", config.get("gamepad.layout", ""));
          reply(exchange, 200, GamepadLayouts.json(config), "application/json");
        }
        case "POST /api/layouts" -> {
          config.set("gamepad.layout", Peers.form(body).getOrDefault("id", ""));
          config.save();
          Peers.replyJson(exchange, 200, new Json().obj().kv("ok", true).endObj());
        }
        case "POST /api/idle" -> {
          String id = Peers.form(exchange.getRequestURI().getRawQuery()).get("id");
          synchronized (this) {
            if (pads.containsKey(id)) heard.put(id, System.currentTimeMillis());
          }
          Host menu = host;
          Idle idle = menu == null ? null : menu.idle();
          Peers.replyJson(exchange, 200, idle == null ? new Json().obj().endObj() : new Json().obj()
              .kv("title", idle.title()).kv("percent", idle.percent()).kv("message", idle.message())
              .kv("step", idle.step()).kv("mood", idle.mood()).kv("image", idle.image())
              .kv("busy", idle.busy()).kv("requestId", idle.requestId()).kv("skippable", idle.skippable()).endObj());
        }
        case "POST /api/migration/skip" -> {
          Host menu = host;
          if (menu != null) menu.skip(Peers.form(body).getOrDefault("id", ""));
          Peers.replyJson(exchange, 200, new Json().obj().kv("ok", true).endObj());
        }
        default -> Peers.replyJson(exchange, 404, new Json().obj().kv("error", "not found").endObj());
      }
    }
  }

  private void hello(HttpExchange exchange, String presented) throws IOException {
    if (!presented.equals(code)) {
      Peers.replyJson(exchange, 403, new Json().obj().kv("error", "That code isn't the one on the TV").endObj());
      return;
    }
    releaseSilent();
    int pad = router.connect("GamePad");
    if (pad < 0) {
      Peers.replyJson(exchange, 409, new Json().obj().kv("error", "All players are taken").endObj());
      return;
    }
    byte[] bytes = new byte[12];
    new SecureRandom().nextBytes(bytes);
    String id = HexFormat.of().formatHex(bytes);
    synchronized (this) {
      pads.put(id, pad);
      heard.put(id, System.currentTimeMillis());
    }
    Peers.replyJson(exchange, 200, new Json().obj().kv("id", id).kv("player", pad + 1).endObj());
  }

  /** Gives back the players of the phones that have left. */
  private synchronized void releaseSilent() {
    long now = System.currentTimeMillis();
    for (var left : heard.entrySet().stream().filter(e -> now - e.getValue() > SILENT_MS).toList()) {
      heard.remove(left.getKey());
      router.disconnect(pads.remove(left.getKey()));
      bridge.release(left.getKey());
    }
  }

  private static void reply(HttpExchange exchange, int status, String body, String type) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  @Override public void close() {
    if (server != null) server.stop(0);
    if (relay != null) relay.close();
    if (tunnel != null) tunnel.destroy();
  }
}
