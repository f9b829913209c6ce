package pritalio.core;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The RetroAchievements client: signing in, loading a game's achievements and unlocks, and
 * awarding achievements, all through form-encoded requests to dorequest.php.
 */
public final class RaConnect {

  /**
   * One achievement: "MemAddr" is RetroAchievements' name for its trigger condition.
   */
  public record Achievement(int id, String title, String description, int points,
                            String memAddr, String badge) {}

  /**
   * A game's achievements, the ones already unlocked, the ROM hash, and a warning for the player
   * when RetroAchievements doesn't support this version of the game (else null).
   */
  public record GameSet(int id, String title, int console, List<Achievement> achievements,
                        Set<Integer> unlocked, String hash, String warning) {
    /**
     * The points the game is worth all told.
     */
    public int points() {
      return achievements.stream().mapToInt(Achievement::points).sum();
    }

    /**
     * The achievements still to be earned.
     */
    public List<Achievement> locked() {
      return achievements.stream().filter(a -> !unlocked.contains(a.id())).toList();
    }
  }

  /**
   * Game IDs above these offsets mark ROM versions RetroAchievements knows but doesn't support;
   * subtracting the offset gives the real game ID. WARNING_ID is the ID of the server's warning
   * entry in an achievement list.
   */
  private static final int INCOMPATIBLE = 1_000_000_000;
  private static final int UNTESTED = 1_100_000_000;
  private static final int PATCH_REQUIRED = 1_200_000_000;
  static final int WARNING_ID = 101_000_001;

  private static final String URL =
      System.getProperty("pritalio.raConnect", "https://retroachievements.org/dorequest.php");

  private final Config config;
  private final String userAgent;
  private final HttpClient http = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(15))
      .followRedirects(HttpClient.Redirect.NORMAL)
      .build();

  public RaConnect(Config config, String appName) {
    this.config = config;
    this.userAgent = appName + " ("
        + System.getProperty("os.name", "") + " " + System.getProperty("os.version", "") + ") ChoccyMilk";
  }

  /** Whether the player has signed in with a token from a successful login. */
  public boolean signedIn() {
    return !user().isEmpty() && !token().isEmpty()
        && config.get("ra.tokenUser", "").equalsIgnoreCase(user());
  }

  /**
   * Whether achievements should run: signed in, or a user name and password to sign in with, and
   * the switch left on.
   */
  public boolean enabled() {
    return (signedIn() || (!user().isEmpty() && !password().isEmpty()))
        && config.getBool("ra.choccy", true);
  }

  private String password() {
    return config.get("ra.password", "");
  }

  /**
   * Sign in if there is no valid token and a user name and password are saved.
   *
   * @return null if signed in, else a reason.
   */
  public String ensureSignedIn() {
    if (signedIn()) {
      return null;
    }
    return user().isEmpty() || password().isEmpty()
        ? "Enter your RetroAchievements user name and password in Settings"
        : login(user(), password());
  }

  /**
   * The RetroAchievements user name.
   */
  public String user() {
    return config.get("ra.user", "").trim();
  }

  private String token() {
    return config.get("ra.token", "").trim();
  }

  /**
   * Sign in and keep the token that comes back.
   *
   * @return null if it worked, else a reason to show the player.
   */
  public String login(String user, String password) {
    try {
      Map<String, Object> r = post("r", "login2", "u", user.trim(), "p", password);
      if (!ok(r)) {
        return error(r, "RetroAchievements didn't accept that");
      }
      String token = MiniJson.string(r.get("Token"));
      if (token == null || token.isEmpty()) {
        return "RetroAchievements gave no token";
      }
      // Prefer the user name as the server gives it back, so the saved name matches the token.
      String canonical = MiniJson.string(r.get("User"));
      String name = canonical != null && !canonical.isEmpty() ? canonical : user.trim();
      config.set("ra.user", name);
      config.set("ra.token", token);
      config.set("ra.tokenUser", config.get("ra.user", ""));
      config.save();
      return null;
    } catch (IOException e) {
      return "Couldn't reach RetroAchievements: " + e.getMessage();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return "Stopped";
    }
  }

  /**
   * Forget the token; the user name stays.
   */
  public void logout() {
    config.set("ra.token", null);
    config.save();
  }

  /**
   * Load a game's achievements and the player's unlocks.
   *
   * @return the game's set, or null when the game has none.
   * @throws IOException if signing in fails or the server cannot be reached.
   */
  public GameSet load(Game game) throws IOException, InterruptedException {
    String hash = RaHash.hash(game);
    if (hash == null) {
      return null;
    }
    String auth = ensureSignedIn();
    if (auth != null) {
      throw new IOException(auth);
    }

    Map<String, Object> g = post("r", "gameid", "m", hash);
    int raId = num(g.get("GameID"));
    if (!ok(g) || raId <= 0) {
      return null; // Unknown hash: no achievements.
    }
    if (raId > INCOMPATIBLE) {
      // A known but unsupported version: return an empty set with a warning for the player.
      int realId = raId - (raId > PATCH_REQUIRED ? PATCH_REQUIRED
          : raId > UNTESTED ? UNTESTED : INCOMPATIBLE);
      String why = raId > PATCH_REQUIRED ? "it needs a patch first"
          : raId > UNTESTED ? "it hasn't been tested with them"
          : "they're known not to work with it";
      String name = "";
      try {
        Map<String, Object> p = MiniJson.object(
            post("r", "patch", "u", user(), "t", token(), "g", Integer.toString(raId)).get("PatchData"));
        if (p != null) {
          name = str(p.get("Title")).replaceFirst("^Unsupported Game Version \\((.*)\\)$", "$1");
        }
      } catch (IOException ignore) {
        // The warning is worth giving even without the title.
      }
      if (name.isEmpty()) {
        name = game.name();
      }
      String msg = "This ROM is a version of " + name
          + " RetroAchievements doesn't support: " + why + ". Its Supported Game Files page on"
          + " retroachievements.org lists the ones that work.";
      return new GameSet(realId, name, 0, List.of(), Set.of(), hash, msg);
    }

    Map<String, Object> patch = post("r", "patch", "u", user(), "t", token(), "g", Integer.toString(raId));
    if (!ok(patch)) {
      throw new IOException(error(patch, "no achievement list"));
    }
    Map<String, Object> data = MiniJson.object(patch.get("PatchData"));
    if (data == null) {
      return null;
    }

    // Only achievements with Flags 3 are kept.
    List<Achievement> achievements = new ArrayList<>();
    List<Object> list = MiniJson.array(data.get("Achievements"));
    if (list != null) {
      for (Object item : list) {
        Map<String, Object> a = MiniJson.object(item);
        if (a == null || num(a.get("Flags")) != 3) {
          continue;
        }
        if (num(a.get("ID")) == WARNING_ID) {
          // The server's warning entry, not a real achievement: log it and skip it.
          System.out.println("[achievements] RetroAchievements says: " + str(a.get("Title"))
              + " (" + str(a.get("Description")) + ")");
          continue;
        }
        // An achievement with no condition could never be earned; leave it out.
        String mem = MiniJson.string(a.get("MemAddr"));
        if (mem == null || mem.isEmpty()) {
          continue;
        }
        achievements.add(new Achievement(num(a.get("ID")), str(a.get("Title")),
            str(a.get("Description")), num(a.get("Points")), mem, str(a.get("BadgeName"))));
      }
    }

    // Unlocks come from the session start, softcore and hardcore alike.
    Set<Integer> unlocked = new HashSet<>();
    Map<String, Object> session = post("r", "startsession", "u", user(), "t", token(),
        "g", Integer.toString(raId), "h", "0", "m", hash, "l", "11.0");
    if (ok(session)) {
      for (String key : new String[] {"Unlocks", "HardcoreUnlocks"}) {
        List<Object> earned = MiniJson.array(session.get(key));
        if (earned != null) {
          for (Object e : earned) {
            Map<String, Object> u = MiniJson.object(e);
            if (u != null) {
              unlocked.add(num(u.get("ID")));
            }
          }
        }
      }
    } else {
      // Without a session, ask for the unlocks directly.
      list = MiniJson.array(post("r", "unlocks", "u", user(), "t", token(), "g",
          Integer.toString(raId), "h", "0").get("UserUnlocks"));
      if (list != null) {
        for (Object o : list) {
          unlocked.add(num(o));
        }
      }
    }

    return new GameSet(raId, str(data.get("Title")), num(data.get("ConsoleID")), List.copyOf(achievements),
        unlocked, hash, null);
  }

  /**
   * Ask the server whether this hash is a known but unsupported version of a game (a game ID
   * above INCOMPATIBLE). null means it couldn't say.
   */
  public static Boolean unsupportedVersion(String hash, String userAgent) {
    if (hash == null) {
      return null;
    }
    try {
      HttpRequest req = HttpRequest.newBuilder(URI.create(URL))
          .timeout(Duration.ofSeconds(20))
          .header("User-Agent", userAgent)
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(
              "r=gameid&m=" + URLEncoder.encode(hash, StandardCharsets.UTF_8)))
          .build();
      HttpClient c = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
      HttpResponse<String> res = c.send(req, HttpResponse.BodyHandlers.ofString());
      Map<String, Object> m = MiniJson.object(MiniJson.parse(res.body()));
      if (m == null || !ok(m)) {
        return null;
      }
      return num(m.get("GameID")) > INCOMPATIBLE;
    } catch (IOException | RuntimeException e) {
      return null;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
  }

  /**
   * Award an achievement (softcore, "h" = 0).
   *
   * @return null if accepted (including "already had"), else the reason.
   */
  public String award(int achievementId, String hash) {
    try {
      // The verification the server asks for: md5 of id, user and hardcore flag.
      String vf = RaHash.md5((achievementId + user() + "0").getBytes(StandardCharsets.UTF_8));
      String auth = ensureSignedIn();
      if (auth != null) {
        return "not signed in";
      }
      Map<String, Object> r = post("r", "awardachievement", "u", user(), "t", token(),
          "a", Integer.toString(achievementId), "h", "0", "m", hash, "v", vf);
      if (ok(r)) {
        return null;
      }
      String err = error(r, "not accepted");
      return err.toLowerCase(Locale.ROOT).contains("already") ? null : err;
    } catch (Exception e) {
      return "Couldn't reach RetroAchievements: " + e.getMessage();
    }
  }

  /** The address of an achievement's badge image. */
  public static String badgeUrl(Achievement a) {
    return "https://media.retroachievements.org/Badge/" + a.badge() + ".png";
  }

  // ===== The wire =====

  /**
   * One form-encoded request; the answer is parsed as a JSON object.
   */
  private Map<String, Object> post(String... fields) throws IOException, InterruptedException {
    StringBuilder body = new StringBuilder();
    for (int i = 0; i + 1 < fields.length; i += 2) {
      if (body.length() > 0) {
        body.append('&');
      }
      body.append(fields[i]).append('=')
          .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
    }
    HttpRequest req = HttpRequest.newBuilder(URI.create(URL))
        .timeout(Duration.ofSeconds(20))
        .header("User-Agent", userAgent)
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        .build();
    HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
    Map<String, Object> obj;
    try {
      obj = MiniJson.object(MiniJson.parse(res.body()));
    } catch (RuntimeException e) {
      obj = null;
    }
    if (obj == null) {
      throw new IOException(res.statusCode() == 200 ? "an answer that isn't JSON"
          : "error " + res.statusCode());
    }
    return obj;
  }

  private static boolean ok(Map<String, Object> r) {
    return Boolean.TRUE.equals(r.get("Success"));
  }

  /**
   * The server's own error message, or the fallback when it gives none.
   */
  private static String error(Map<String, Object> r, String fallback) {
    String msg = MiniJson.string(r.get("Error"));
    return msg == null || msg.isEmpty() ? fallback : msg;
  }

  private static int num(Object o) {
    if (o instanceof Number n) {
      return n.intValue();
    }
    if (o instanceof String s) {
      try {
        return Integer.parseInt(s.trim());
      } catch (NumberFormatException e) {
        return 0;
      }
    }
    return 0;
  }

  private static String str(Object o) {
    String s = MiniJson.string(o);
    return s == null ? "" : s;
  }

  /**
   * Read a form body into its fields.
   */
  static Map<String, String> form(String body) {
    Map<String, String> out = new LinkedHashMap<>();
    for (String part : body.split("&")) {
      int eq = part.indexOf('=');
      if (eq > 0) {
        out.put(part.substring(0, eq),
            URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return out;
  }

}
