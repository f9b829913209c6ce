/*
 * Checks that Config settings survive a save and reload, how ROM folders are resolved, and the
 * per-user profile folders kept under the home directory.
 */
package pritalio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
  @TempDir Path home;

  @Test void settingsPersistAndNullRemovesAKey() {
    var config = new Config(home);
    config.set("ra.user", "ann");
    config.set("ra.token", "t0k");
    config.set("choccy.keys.A", "88");
    config.save();
    // Setting null removes the key, and the second save writes the file without it, so the fresh
    // Config falls back to the default.
    config.set("ra.token", null);
    config.save();
    var again = new Config(home);
    assertEquals("ann", again.get("ra.user", ""));
    assertEquals("gone", again.get("ra.token", "gone"));
    assertEquals(88, again.getInt("choccy.keys.A", 0));
    // getInt returns the default when the stored text is not a number.
    assertEquals(5, again.getInt("ra.user", 5), "a word is no number");
    assertTrue(again.getBool("ra.choccy", true));
  }

  @Test void romFoldersFollowTheirSettings() {
    var config = new Config(home);
    var gb = Systems.ALL.stream().filter(s -> s.id().equals("gb")).findFirst().orElseThrow();
    // With no setting the folder is roms/ plus the system id under the home; roms.base replaces
    // that root, and a per-system romdir overrides both.
    assertEquals(home.resolve("roms/gb"), config.romDir(gb));
    config.set("roms.base", "/data/roms");
    assertEquals(Path.of("/data/roms/gb"), config.romDir(gb));
    config.set("system.gb.romdir", "/media/gb");
    assertEquals(Path.of("/media/gb"), config.romDir(gb));
  }

  @Test void usersGetAFirstProfileAndTheirOwnFolders() throws Exception {
    // An empty home still yields one profile, with a non-empty name.
    var first = Config.Users.list(home);
    assertEquals(1, first.size());
    assertFalse(first.get(0).name().isEmpty());
    Files.createDirectories(home.resolve("users/zoe"));
    Files.writeString(home.resolve("users/zoe/profile.properties"), "name=Zoë\n");
    var both = Config.Users.list(home);
    assertEquals(2, both.size());
    var config = new Config(home);
    // With no selection userHome is the first profile's folder under users; selectUser switches it
    // to the named folder.
    assertEquals(home.resolve("users").resolve(first.get(0).id()), config.userHome());
    config.selectUser("zoe");
    assertEquals(home.resolve("users/zoe"), config.userHome());
  }
}
