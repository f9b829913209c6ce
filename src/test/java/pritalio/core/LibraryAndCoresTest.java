/*
 * Checks that Library.rescan finds games by extension in each system's ROM folder, and that
 * CoreManager downloads, selects and resolves cores from a local buildbot server. The second test
 * takes a free port, starts the bash buildbot script on it, and points the pritalio.coreBuildbot
 * property there. It probes the port until a connection succeeds before any download.
 */
package pritalio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryAndCoresTest {
  @TempDir Path home;

  @Test void theScanFindsGamesByExtensionInEachSystemsFolder() throws Exception {
    var config = new Config(home);
    Files.createDirectories(home.resolve("roms/gb"));
    Files.write(home.resolve("roms/gb/Tetris.gb"), new byte[] {1});
    Files.write(home.resolve("roms/gb/notes.txt"), new byte[] {1});
    Path custom = Files.createDirectories(home.resolve("elsewhere"));
    Files.write(custom.resolve("Zelda.SFC"), new byte[] {1});
    config.set("system.snes.romdir", custom.toString());
    var snapshot = new Library(config).rescan();
    assertEquals(2, snapshot.total());
    // Only systems that have games appear, and snes comes before gb.
    assertEquals(List.of("snes", "gb"), List.copyOf(snapshot.games().keySet()));
    var zelda = snapshot.find("snes", "Zelda.SFC").orElseThrow();
    // The name drops the extension; the match ignores case, since the .SFC file is found.
    assertEquals("Zelda", zelda.name());
    assertEquals(custom.resolve("Zelda.SFC"), zelda.path());
    assertTrue(snapshot.find("gb", "notes.txt").isEmpty());
  }

  @Test void coresDownloadFromTheBuildbotStandInAndAreChosen() throws Exception {
    int port;
    // Binding port 0 lets the system choose a free port, which is closed again so the script can
    // bind it.
    try (var free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    var buildbot = new ProcessBuilder("bash", "stubs/buildbot", Integer.toString(port)).inheritIO().start();
    System.setProperty("pritalio.coreBuildbot", "http://127.0.0.1:" + port);
    try {
      // Retries the connection every 50 ms until the server answers, and rethrows the last
      // IOException after about 100 tries.
      for (int tries = 0; ; tries++) {
        try (var probe = new Socket("127.0.0.1", port)) {
          break;
        } catch (java.io.IOException notYet) {
          if (tries > 100) throw notYet;
          Thread.sleep(50);
        }
      }
      var config = new Config(home);
      var cores = new CoreManager(config);
      assertNull(cores.download("gb", "mgba"), "the stand-in has no mgba");
      config.set("retroarch.download", "false");
      // With downloads off and nothing installed, coreFor returns null instead of fetching.
      assertNull(cores.coreFor("gb"), "nothing installed, and no downloads");
      Path gambatte = cores.download("gb", "gambatte");
      assertEquals(home.resolve("choccy/cores/gambatte_libretro.so"), gambatte);
      assertTrue(Files.size(gambatte) > 100_000);
      assertEquals(gambatte, cores.entries("gb").get(0).installed());
      // With no selection (Automatic), coreFor takes the first installed core in entries.
      assertEquals(gambatte, cores.coreFor("gb"), "Automatic takes the first installed core");

      cores.select("gb", "sameboy");
      assertEquals("sameboy", new CoreManager(new Config(home)).selected("gb"));
      // A chosen core that is not installed gives null while downloads are off, even with gambatte
      // present.
      assertNull(cores.coreFor("gb"), "the chosen core isn't installed");
      config.set("retroarch.download", "true");
      cores.select("gbc", "gambatte");
      Files.delete(gambatte);
      // With downloads back on, coreFor for gbc fetches the deleted gambatte again to the same
      // path.
      assertEquals(gambatte, cores.coreFor("gbc"), "a launch downloads the missing chosen core");
      // snes9x is not offered for gb, so select refuses it.
      assertThrows(IllegalArgumentException.class, () -> cores.select("gb", "snes9x"));
      // An empty id returns gb to Automatic, and selected reports it as empty.
      cores.select("gb", "");
      assertEquals("", cores.selected("gb"));
    } finally {
      // The property is global to the JVM, so it is cleared for later tests.
      System.clearProperty("pritalio.coreBuildbot");
      buildbot.destroy();
    }
  }
}
