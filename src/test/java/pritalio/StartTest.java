/*
 * Runs the program in child JVMs against a temporary home to check backup, verify, restore and
 * factory reset by exit code, printed output and files left behind. Tampered archives and ones
 * with an entry climbing out of the target directory are expected to be refused with exit code 1
 * and a fixed message. The self-test case instead calls Main.main in this JVM and polls Swing for
 * the report window's text.
 */
package pritalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pritalio.core.DemoDevice;

/** What the start hands on: the demo-device options and the factory self-test. */
class StartTest {
  @TempDir Path dir;

  /** Runs the start with these options on {@code home}; its exit code, then what it printed. */
  private String[] start(Path home, String... options) throws Exception {
    // Reuses this JVM's java executable and class path so the child runs the same compiled Main.
    var command = new java.util.ArrayList<>(java.util.List.of(ProcessHandle.current().info().command().orElseThrow(),
        "-cp", System.getProperty("java.class.path"), Main.class.getName()));
    command.addAll(java.util.List.of(options));
    var builder = new ProcessBuilder(command).redirectErrorStream(true);
    // Points the child at the test's home instead of any real one.
    builder.environment().put("PRITALIO_HOME", home.toString());
    var process = builder.start();
    // Standard error is merged in, and all output is read before waitFor so the child never blocks
    // on a full pipe; element 1 therefore holds error messages too.
    String output = new String(process.getInputStream().readAllBytes()).strip();
    return new String[] {Integer.toString(process.waitFor()), output};
  }

  @Test void backupRestoreAndFactoryReset() throws Exception {
    Path home = Files.createDirectories(dir.resolve("home"));
    Files.createDirectories(home.resolve("roms/gb"));
    Files.writeString(home.resolve("roms/gb/A.gb"), "rom");
    Files.writeString(home.resolve("config.properties"), "ra.user=ann\n");
    Path usb = Files.createDirectories(dir.resolve("usb"));
    assertEquals("0", start(home, "--backup", usb.toString())[0]);
    Path zip = DemoDevice.archive(usb);
    assertEquals("0", start(home, "--verify", zip.toString())[0]);

    Files.writeString(home.resolve("config.properties"), "ra.user=bob\n");
    assertEquals("0", start(home, "--restore", zip.toString())[0]);
    // The next start applies it first.
    assertEquals("1", start(home, "--restore")[0]);
    assertTrue(Files.readString(home.resolve("config.properties")).contains("ra.user=ann"));
    // The ROM comes back with roms replaced by migrated-roms and the gb/A.gb part kept.
    assertEquals("rom", Files.readString(home.resolve("migrated-roms/gb/A.gb")));

    assertEquals("0", start(home, "--factory-reset")[0]);
    start(home, "--verify", zip.toString());
    try (var left = Files.list(home)) {
      assertEquals(java.util.Set.of("config.properties", "migrated-roms"),
          java.util.Set.copyOf(left.map(p -> p.getFileName().toString()).toList()));
    }
    assertTrue(Files.readString(home.resolve("config.properties")).contains("update.channel=stable"));
  }

  @Test void aTamperedBackupOrAnEscapingEntryIsRefused() throws Exception {
    Path home = Files.createDirectories(dir.resolve("home"));
    Files.writeString(home.resolve("config.properties"), "a=b\n");
    Path usb = Files.createDirectories(dir.resolve("usb"));
    start(home, "--backup", usb.toString());
    Path zip = DemoDevice.archive(usb);
    // One appended byte changes the archive's SHA-256, so it no longer matches its checksum file.
    Files.write(zip, new byte[] {1}, java.nio.file.StandardOpenOption.APPEND);
    assertEquals("1", start(home, "--restore", zip.toString())[0]);
    assertEquals("USB backup checksum does not match. Reset cancelled.", start(home, "--restore", zip.toString())[1]);

    Path evil = dir.resolve("evil/" + zip.getFileName());
    Files.createDirectories(evil.getParent());
    try (var out = new ZipOutputStream(Files.newOutputStream(evil))) {
      out.putNextEntry(new ZipEntry("../outside.txt"));
      out.write(1);
    }
    // The checksum is written correctly for the crafted archive, so the refusal below must come
    // from the ../ entry and not from a digest mismatch.
    var digest = java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(evil));
    Files.writeString(DemoDevice.checksum(evil), java.util.HexFormat.of().formatHex(digest) + "\n");
    var refused = start(home, "--restore", evil.toString());
    assertEquals("1", refused[0]);
    assertEquals("Unsafe ZIP entry: ../outside.txt", refused[1]);
    assertFalse(Files.exists(dir.resolve("outside.txt")));
  }

  @Test void theSelfTestListsItsChecks() throws Exception {
    String userHome = System.getProperty("user.home");
    // Main.main runs in this JVM, so user.home is moved to the temp directory for the run and put
    // back in finally.
    System.setProperty("user.home", dir.toString());
    try {
      Main.main(new String[] {"--self-test"});
      JTextArea report = null;
      // Polls up to 200 times at 50 ms, about 10 seconds, until the window exists and its text no
      // longer starts with Running.
      for (int i = 0; i < 200; i++) {
        report = reportArea();
        if (report != null && !report.getText().startsWith("Running")) break;
        Thread.sleep(50);
      }
      String text = report.getText();
      assertTrue(text.contains("PASS   Java runtime"), text);
      assertTrue(text.contains("Virtual controller device"), text);
      assertTrue(text.contains("0 games across 0 systems"), text);
      // Frames are disposed on the event thread so the self-test window does not outlive the test.
      for (Frame frame : Frame.getFrames()) SwingUtilities.invokeAndWait(frame::dispose);
    } finally {
      System.setProperty("user.home", userHome);
    }
  }

  private static JTextArea reportArea() throws Exception {
    // A one-element array carries the result out of the lambda; invokeAndWait returns only after
    // it ran, so found[0] is set by then.
    var found = new JTextArea[1];
    SwingUtilities.invokeAndWait(() -> {
      for (Frame frame : Frame.getFrames()) {
        if (frame.getTitle().equals("WII-UU self-test")) found[0] = find(frame);
      }
    });
    return found[0];
  }

  private static JTextArea find(java.awt.Container container) {
    for (var child : container.getComponents()) {
      if (child instanceof JTextArea area) return area;
      // Depth-first in component order: the first JTextArea met at any depth is returned.
      if (child instanceof java.awt.Container inner && find(inner) != null) return find(inner);
    }
    return null;
  }
}
