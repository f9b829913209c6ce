/*
 * Checks Changelog loading, HTML rendering and the newSince filter, then Version's ordering and
 * parsing rules. newSince returns the entries newer than the last seen version, up to the running
 * one, and returns nothing when no version was seen before.
 */
package pritalio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChangelogTest {
  @Test void theNotesFileBecomesOneHtmlDocument() {
    var entries = Changelog.load();
    assertEquals("1.0.0", entries.get(0).version(), "newest first");
    String html = Changelog.html(entries);
    assertTrue(html.startsWith("<html><body") && html.endsWith("</body></html>"), html);
    assertTrue(html.contains("<h2>1.0.0 <small>2026-12-18</small></h2><ul><li>"), html);
    // Special HTML characters in a note are escaped, and an empty date still yields an empty small
    // element.
    assertEquals("<html><body style='font-family:sans-serif'><h2>2 <small></small></h2><ul><li>a &lt;b&gt; &amp; c</li></ul></body></html>",
        Changelog.html(List.of(new Changelog.Entry("2", "", List.of("a <b> & c")))));
  }

  @Test void onlyTheVersionsSinceTheLastSeenShow() {
    assertEquals(List.of("1.0.0"), Changelog.newSince("0.9.0", "1.0.0").stream().map(Changelog.Entry::version).toList());
    // A pre-release of the running version counts as older, so the release's notes still show.
    assertEquals(List.of("1.0.0"), Changelog.newSince("1.0.0-rc.2", "1.0.0").stream().map(Changelog.Entry::version).toList());
    assertTrue(Changelog.newSince("1.0.0", "1.0.0").isEmpty(), "nothing new");
    // Build metadata after the plus sign is ignored when comparing, so 1.0.0+build.7 equals 1.0.0.
    assertTrue(Changelog.newSince("1.0.0+build.7", "1.0.0").isEmpty(), "metadata makes no version newer");
    assertTrue(Changelog.newSince("", "1.0.0").isEmpty(), "a new user is shown nothing");
    assertTrue(Changelog.newSince("0.9.0", "0.9.5").isEmpty(), "no notes past the running version");
  }

  @Test void versionsOrderBySemanticVersioning() {
    // Numeric pre-release fields compare as numbers (beta.2 before beta.11) and come before
    // alphanumeric ones, and fewer fields sort first; a leading v and a missing patch number are
    // accepted.
    List<String> ordered = List.of("1.0.0-0", "1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta.2",
        "1.0.0-beta.11", "1.0.0-rc.1", "1.0.0", "v1.0.1", "1.2", "1.10.0");
    for (int i = 0; i + 1 < ordered.size(); i++) {
      assertTrue(Version.parse(ordered.get(i)).compareTo(Version.parse(ordered.get(i + 1))) < 0, ordered.get(i));
    }
    assertEquals(0, Version.parse("1.0.0+a").compareTo(Version.parse("1.0.0+b")));
    // Parsing fills the missing patch with 0, drops the leading v and keeps the metadata in
    // toString.
    assertEquals("1.2.0+b", Version.parse("v1.2+b").toString());
    // Leading zeros, an empty identifier and empty metadata are all rejected.
    for (String bad : List.of("1.0.0-01", "1.0.0-a.", "01.0.0", "one", "1.0.0+"))
      assertThrows(IllegalArgumentException.class, () -> Version.parse(bad), bad);
  }
}
