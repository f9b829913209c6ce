/*
 * Checks Choccy.play with the option map MenuView builds for n64. A hardware-rendering core from
 * target/glcore should draw through OpenGL, its centre pixel starting at 0x0040FF and changing to
 * 0xFF8000 once A is pressed. The gambatte core given the same options must instead end with a
 * message that it did not open GLideN64, and exit code 1.
 */
package pritalio.choccy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pritalio.core.Choccy;
import pritalio.core.Config;
import pritalio.input.InputRouter;
import pritalio.input.PadButton;
import pritalio.ui.MenuView;

/** Choccy Milk's OpenGL path with the switches the play path gives an n64 game. */
class OpenGlPathTest {
  @TempDir Path dir;

  /**
   * Each call builds a fresh Config under the temporary home, so no setting from another test
   * changes the options.
   */
  private Map<String, String> n64Options() {
    var config = new Config(dir.resolve("home"));
    return new MenuView(config, new InputRouter(config)).options("n64");
  }

  @Test void aHardwareCoreDrawsThroughOpenGlAndFollowsTheJoypad() throws Exception {
    Path core = Path.of("target/glcore/glcore_libretro.so").toAbsolutePath();
    assertTrue(Files.isRegularFile(core), "run .ci/install to build the stand-in core");
    Path game = Files.writeString(dir.resolve("game.n64"), "any");
    var colours = new LinkedBlockingQueue<Integer>();
    var session = Choccy.play(core, game, dir.resolve("saves"), dir.resolve("system"), n64Options(),
        (rgb, width, height, aspect) -> colours.offer(rgb[rgb.length / 2]), dir.resolve("gl.log"));
    try {
      assertEquals(0x0040FF, colours.poll(30, TimeUnit.SECONDS));
      session.button(0, PadButton.A, true);
      Integer colour;
      // Frames drawn before the press still carry the first colour, so they are drained until
      // another colour arrives or a 10-second poll returns null.
      do colour = colours.poll(10, TimeUnit.SECONDS); while (colour != null && colour == 0x0040FF);
      assertEquals(0xFF8000, colour);
    } finally {
      session.quit();
    }
    assertTrue(session.process().waitFor(10, TimeUnit.SECONDS));
  }

  @Test void aSoftwareCoreGivenTheSwitchEndsWithItsReason() throws Exception {
    var session = Choccy.play(GbRom.gambatte(), GbRom.write(dir.resolve("test.gb")), dir.resolve("saves"),
        dir.resolve("system"), n64Options(), (rgb, width, height, aspect) -> { }, dir.resolve("gb.log"));
    assertTrue(session.process().waitFor(30, TimeUnit.SECONDS));
    // Allows up to about two seconds for ending to be set after the process has already exited.
    for (int i = 0; i < 100 && session.ending() == null; i++) Thread.sleep(20);
    assertEquals("This N64 core did not open GLideN64.", session.ending());
    assertEquals(1, session.process().exitValue());
  }
}
