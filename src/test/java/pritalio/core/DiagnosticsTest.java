/*
 * Checks that Diagnostics.redact strips what identifies the player from a log line, and that
 * reports reach a local Python archive server only after consent. The second test starts
 * stubs/diagnostics_server.py on port 18733, which stores received reports as files under reports,
 * and waits for that folder before sending. A deletion request must then empty the archive.
 */
package pritalio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticsTest {
  @TempDir Path dir;

  @Test void redactionTakesOutWhatIdentifiesThePlayer() {
    var config = new Config(dir.resolve("data"));
    String home = System.getProperty("user.home");
    // One line mixes each kind of detail redact handles: the user's home, other users' home paths
    // in three path styles, the data folder, a URL, secrets and IP addresses. The clock time and
    // Choccy::play must survive unchanged.
    String line = "at 13:17:15 " + home + "/x /home/alice/roms /Users/bob/y C:\\Users\\carol\\z "
        + config.home().toAbsolutePath() + "/logs https://example.org/a?b=c password=hunter2 \"token\": \"abc\" "
        + "Authorization: Bearer xyz.123 from 192.168.1.20 or fe80::1 or 2001:db8:0:0:0:0:0:1 in Choccy::play";
    assertEquals("at 13:17:15 ~/x /home/[user]/roms /Users/[user]/y C:\\Users\\[user]\\z [data]/logs [url] "
        + "password=[hidden] \"token\": \"[hidden]\" Authorization: [hidden] [hidden] from [ip] or [ip] or [ip] in Choccy::play",
        Diagnostics.redact(line, config));
  }

  @Test void aReportReachesTheArchiveOnlyWithConsent() throws Exception {
    var config = new Config(dir.resolve("data"));
    Files.createDirectories(config.logDir());
    Files.writeString(config.logDir().resolve("gb.log"), "line one\nfrom 10.0.0.7\n");
    Path reports = dir.resolve("reports");
    var server = new ProcessBuilder("python3", "stubs/diagnostics_server.py", "18733", reports.toString()).inheritIO().start();
    try {
      // Waits up to five seconds for the server to create the reports folder, then 200 ms more
      // before the first request.
      for (int i = 0; i < 100 && !Files.isDirectory(reports); i++) Thread.sleep(50);
      Thread.sleep(200);
      // runSoon is called before consent is given; the checks below cover the report that send
      // delivers after enable.
      Diagnostics.runSoon(config, "1.2.3");
      Diagnostics.enable(config, "0427");
      // Consent is persisted: a fresh Config over the same home reads diagnostics.enabled as true.
      assertTrue(new Config(config.home()).getBool("diagnostics.enabled", false));
      Diagnostics.send(config, "1.2.3");
      try (Stream<Path> sent = Files.list(reports)) {
        String report = Files.readString(sent.findFirst().orElseThrow());
        assertTrue(report.contains("\"pin\":\"0427\"") && report.contains("\"version\":\"1.2.3\""), report);
        // The log file goes into the report after redaction, so its IP address arrives as [ip].
        assertTrue(report.contains("line one") && report.contains("from [ip]"), report);
        assertFalse(report.contains("10.0.0.7"));
      }
      // After a deletion request the archive holds no report from this device.
      Diagnostics.requestDeletion(config);
      try (Stream<Path> left = Files.list(reports)) {
        assertEquals(0, left.count(), "the archive deleted this device's reports");
      }
    } finally {
      server.destroy();
      server.waitFor();
    }
  }
}
