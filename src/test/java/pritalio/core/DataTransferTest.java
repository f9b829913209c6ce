/*
 * Checks the refusals of DataTransfer.relocate and DataTransfer.receive, each by its exact
 * message. relocate rejects a destination that already exists, one inside the current data folder,
 * and any move while PRITALIO_HOME is set. The last case runs in a child JVM, because Java cannot
 * change the environment of its own process. receive rejects a zip stream that lacks its
 * completion marker and leaves neither the target nor a staging folder behind.
 */
package pritalio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataTransferTest {
  @TempDir Path dir;

  @Test void targetRefusesATakenNameAFolderInsideTheHomeAndAFixedHome() throws Exception {
    var config = new Config(Files.createDirectories(dir.resolve("home")));
    Files.createDirectories(dir.resolve("taken"));
    assertEquals("Choose a folder name that does not exist yet.",
        assertThrows(IOException.class, () -> DataTransfer.relocate(config, dir.resolve("taken"))).getMessage());
    assertEquals("Choose a destination outside the current data and ROM folders.",
        assertThrows(IOException.class, () -> DataTransfer.relocate(config, dir.resolve("home/inner"))).getMessage());

    // PRITALIO_HOME can only be set for a process of its own.
    var java = ProcessHandle.current().info().command().orElseThrow();
    // Starts the same Java binary on the test classpath, so RelocateMain calls DataTransfer with
    // the variable set.
    var builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        RelocateMain.class.getName(), dir.resolve("home").toString(), dir.resolve("new").toString());
    builder.environment().put("PRITALIO_HOME", dir.resolve("home").toString());
    var process = builder.redirectErrorStream(true).start();
    assertEquals("Unset PRITALIO_HOME before changing the data location.",
        new String(process.getInputStream().readAllBytes()).strip());
    // The refused move must not create the destination.
    assertFalse(Files.exists(dir.resolve("new")));
  }

  /** Runs a move in a process whose environment the test chose, and prints why it was refused. */
  public static final class RelocateMain {
    /**
     * Prints moved on success and the IOException message otherwise; the parent compares that
     * output.
     */
    public static void main(String[] args) {
      try {
        DataTransfer.relocate(new Config(Path.of(args[0])), Path.of(args[1]));
        System.out.println("moved");
      } catch (IOException error) {
        System.out.println(error.getMessage());
      }
    }
  }

  @Test void aStreamWithoutItsCompletionMarkerIsRefused() throws Exception {
    var bytes = new ByteArrayOutputStream();
    // The zip holds only a config entry, so the stream ends without the marker receive waits for.
    try (var zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("config.properties"));
      zip.write("a=b\n".getBytes());
    }
    Path target = dir.resolve("received");
    assertEquals("Transfer ended before all data arrived.", assertThrows(IOException.class,
        () -> DataTransfer.receive(new ByteArrayInputStream(bytes.toByteArray()), target)).getMessage());
    assertFalse(Files.exists(target));
    // The temp dir must be empty: the target was not created and no staging folder was left.
    try (var left = Files.list(dir)) {
      assertEquals(0, left.count(), "no staging folder is left behind");
    }
  }
}
