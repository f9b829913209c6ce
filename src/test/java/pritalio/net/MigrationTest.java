/*
 * Runs the three data moves on homes built in a temporary directory, with user.home pointed there
 * for each test. Relocating copies ROMs into migrated-roms, switches Config.locate to the new home
 * and keeps peer.id. Sending and receiving run over loopback, with Migration.send on a daemon
 * thread that hands its code to the receiver through a future. The result drops peers.properties
 * and peer.id. A code with a changed secret, a zeroed middle part or a bad form is refused, and a
 * refused secret creates no target folder.
 */
package pritalio.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pritalio.core.Config;
import pritalio.core.DataTransfer;

/** The panel's three jobs: move to a drive, send, and receive over loopback. */
class MigrationTest {
  @TempDir Path dir;
  private String userHome;

  /**
   * Config.locate is read after relocate and receive, so user.home is redirected to keep what they
   * record inside the temp directory; the real value is restored afterwards.
   */
  @BeforeEach void ownUserHome() {
    userHome = System.getProperty("user.home");
    System.setProperty("user.home", dir.toString());
  }

  @AfterEach void restore() {
    System.setProperty("user.home", userHome);
  }

  /**
   * A home "a" with one ROM, a peers.properties file and a saved peer.id of a-1.
   */
  private Config sender() throws Exception {
    Path home = Files.createDirectories(dir.resolve("a"));
    Files.createDirectories(home.resolve("roms/gb"));
    Files.writeString(home.resolve("roms/gb/Game.gb"), "rom");
    Files.writeString(home.resolve("peers.properties"), "peer=1");
    var config = new Config(home);
    config.set("peer.id", "a-1");
    config.save();
    return config;
  }

  @Test void moveToADriveCopiesAndSwitchesHome() throws Exception {
    var config = sender();
    Path target = dir.resolve("drive/WII-UU Data");
    Files.createDirectories(target.getParent());
    DataTransfer.relocate(config, target);
    assertEquals("rom", Files.readString(target.resolve("migrated-roms/gb/Game.gb")));
    assertEquals(target, Config.locate());
    var moved = new Config(Config.locate());
    // The moved home's ROMs live under migrated-roms rather than roms.
    assertEquals(target.resolve("migrated-roms"), moved.romBase());
    assertEquals("a-1", moved.get("peer.id", ""), "a move keeps the device's identity");
    assertTrue(Files.exists(config.home().resolve("roms/gb/Game.gb")), "the original stays");
  }

  /** Sends from the sender's home; the code reaches the returned future. */
  private CompletableFuture<String> send(Config config, AtomicBoolean started, CompletableFuture<Void> done) {
    // The code callback completes this future; the second callback sets started. Errors from send
    // land in done, so the test can check them.
    var code = new CompletableFuture<String>();
    var thread = new Thread(() -> {
      try {
        Migration.send(config, "127.0.0.1", code::complete, () -> started.set(true), socket -> { });
        done.complete(null);
      } catch (Exception error) {
        done.completeExceptionally(error);
      }
    });
    // A daemon thread cannot keep the JVM alive if send never returns.
    thread.setDaemon(true);
    thread.start();
    return code;
  }

  @Test void sendAndReceiveOverLoopback() throws Exception {
    var started = new AtomicBoolean();
    var done = new CompletableFuture<Void>();
    // Blocks until the sender has published its code, for at most 30 seconds.
    String code = send(sender(), started, done).get(30, TimeUnit.SECONDS);
    Path target = dir.resolve("b");
    var received = new AtomicBoolean();
    // Receive runs on the test thread, and done then waits for the sender to finish.
    Migration.receive(code, target, () -> received.set(true), socket -> { });
    done.get(30, TimeUnit.SECONDS);
    assertTrue(started.get() && received.get());
    assertEquals("rom", Files.readString(target.resolve("migrated-roms/gb/Game.gb")));
    assertFalse(Files.exists(target.resolve("peers.properties")), "the peer list stays behind");
    // Passing "" as the default makes a missing peer.id read as empty.
    assertEquals("", new Config(target).get("peer.id", ""), "a received home is a new device");
    assertEquals(target, Config.locate());
  }

  @Test void aWrongSecretOrFingerprintIsRefused() throws Exception {
    var done = new CompletableFuture<Void>();
    String code = send(sender(), new AtomicBoolean(), done).get(30, TimeUnit.SECONDS);
    // Changes only the last character, e.g. "...7" becomes "...0" and "...0" becomes "...1".
    String wrongSecret = code.substring(0, code.length() - 1) + (code.endsWith("0") ? "1" : "0");
    assertThrows(java.io.IOException.class, () -> Migration.receive(wrongSecret, dir.resolve("b"), () -> { }, s -> { }));
    // done.get wraps the sender's failure, so its message is read from the cause.
    var refused = assertThrows(Exception.class, () -> done.get(30, TimeUnit.SECONDS));
    assertEquals("Invalid migration code.", refused.getCause().getMessage());
    assertFalse(Files.exists(dir.resolve("b")));

    var second = new CompletableFuture<Void>();
    String other = send(sender(), new AtomicBoolean(), second).get(30, TimeUnit.SECONDS);
    // The code splits into three parts on '/'; only the middle one is replaced, with 64 zeros.
    String[] parts = other.split("/");
    String wrongPrint = parts[0] + "/" + "0".repeat(64) + "/" + parts[2];
    var error = assertThrows(Exception.class, () -> Migration.receive(wrongPrint, dir.resolve("c"), () -> { }, s -> { }));
    assertTrue(String.valueOf(error.getMessage()).contains("does not match"), error.toString());
    // A code of only two parts is refused with an IOException.
    assertThrows(java.io.IOException.class, () -> Migration.receive("127.0.0.1:1/short", dir.resolve("d"), () -> { }, s -> { }));
  }
}
