/*
 * Tests RaConnect against the local Python server that RaStub starts, which knows user ann with
 * password secret and one game whose id and ROM md5 each test picks. The first test covers what
 * ensureSignedIn returns: a readable reason on failure and null on success. It also shows that
 * load gives null for a hash the server does not list. The other tests cover which achievements a
 * loaded set still counts as locked, that awards are recorded once, and the warnings load attaches
 * for the two large game ids.
 */
package pritalio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pritalio.choccy.GbRom;

/** RaConnect against the RetroAchievements stand-in. */
class RaConnectTest {
  /**
   * Each test gets a fresh directory, used both as the Config home and as the folder for ra.json
   * and the test ROM.
   */
  @TempDir Path home;

  private Game game() throws IOException {
    // Entry 2 of Systems.ALL is the one RaHashTest also uses for its .gb file.
    Path rom = GbRom.write(home.resolve("roms/gb/Test.gb"));
    return new Game(Systems.ALL.get(2), "Test.gb", "Test", rom);
  }

  /**
   * Builds a RaConnect from stored credentials only; nothing is sent until ensureSignedIn or load
   * is called.
   */
  private RaConnect signedOut(String user, String password) {
    var config = new Config(home);
    config.set("ra.user", user);
    config.set("ra.password", password);
    return new RaConnect(config, "WII-UU");
  }

  @Test void signInErrorsAreReasonsAndUnknownGamesHaveNoSet() throws Exception {
    var game = game();
    // This md5 is not the ROM's, so the server has no set for the game later in this block.
    try (var stub = new RaStub(home, 1, "0123456789abcdef0123456789abcdef")) {
      assertFalse(signedOut("", "").enabled());
      // ensureSignedIn returns a reason string on failure and null on success, which the
      // assertions below rely on.
      assertEquals("Enter your RetroAchievements user name and password in Settings", signedOut("ann", "").ensureSignedIn());
      var wrong = signedOut("ann", "nope");
      assertTrue(wrong.enabled());
      assertEquals("Invalid user/password combination. Please try again.", wrong.ensureSignedIn());
      // load signs in first, so a refused sign-in surfaces as an IOException carrying the server's
      // message.
      var thrown = assertThrows(IOException.class, () -> wrong.load(game));
      assertTrue(thrown.getMessage().startsWith("Invalid user"));
      // The name is given in capitals; the server accepts it, and user() then reports the
      // lowercase form.
      var ann = signedOut("ANN", "secret");
      assertNull(ann.ensureSignedIn());
      assertTrue(ann.signedIn());
      assertEquals("ann", ann.user(), "the server's spelling of the name is kept");
      assertNull(ann.load(game), "an unknown hash has no set");
      assertEquals("Unknown achievement", ann.award(99, "x"), "a refused award gives the server's reason");
    }
    // The server is closed by now and this home has no ra.json, so sign-in fails to connect at
    // all.
    var config = new Config(home.resolve("elsewhere"));
    config.set("ra.user", "ann");
    config.set("ra.password", "secret");
    var offline = new RaConnect(config, "WII-UU");
    assertTrue(offline.ensureSignedIn().startsWith("Couldn't reach RetroAchievements"));
  }

  @Test void aSetLeavesOutWhatIsEarnedAndAnAwardCountsOnce() throws Exception {
    var game = game();
    try (var stub = new RaStub(home, 1, RaHash.hash(game))) {
      var ann = signedOut("ann", "secret");
      var set = ann.load(game);
      // The server reports console 4, and the points are 5 + 10 = 15 over both achievements. Only
      // 7 is locked because ann's unlocks already hold 8.
      assertEquals(4, set.console());
      assertEquals(15, set.points());
      assertEquals(java.util.List.of(7), set.locked().stream().map(RaConnect.Achievement::id).toList());
      assertNull(ann.award(7, set.hash()));
      assertNull(ann.award(7, set.hash()), "already had counts as accepted");
      // Achievement 7 is appended after the 8 already held, and only once despite the two awards.
      assertEquals(java.util.List.of(8, 7), stub.unlocks());
      assertTrue(ann.load(game).locked().isEmpty());
    }
  }

  @Test void unsupportedVersionsGiveAWarningAndTheRealId() throws Exception {
    var game = game();
    String hash = RaHash.hash(game);
    // With game id 1_100_000_042 the set reports id 42, no achievements and a "hasn't been tested"
    // warning; 1_200_000_042 below gives "needs a patch" instead.
    try (var stub = new RaStub(home, 1_100_000_042, hash)) {
      var set = signedOut("ann", "secret").load(game);
      assertEquals(42, set.id());
      assertTrue(set.achievements().isEmpty());
      assertTrue(set.warning().contains("hasn't been tested"), set.warning());
      assertEquals(Boolean.TRUE, RaConnect.unsupportedVersion(hash, "WII-UU"));
    }
    try (var stub = new RaStub(home, 1_200_000_042, hash)) {
      assertTrue(signedOut("ann", "secret").load(game).warning().contains("needs a patch"));
    }
  }
}
