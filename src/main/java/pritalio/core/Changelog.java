/*
 * Reads the release notes from changelog.txt on the class path. A line starting "## " opens a
 * version, holding the version and an optional date after whitespace, and each "- " line adds a
 * note to it; every other line is ignored. load sorts the versions newest first by Version
 * ordering. newSince narrows them to the range after lastSeen up to current, and html renders a
 * list as escaped HTML. A missing or unreadable file is reported and yields whatever was read so
 * far, possibly nothing.
 */
package pritalio.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** WII-UU's release notes, from the data file {@code changelog.txt} shipped beside this class. */
public final class Changelog {
    private Changelog() {}

    /** One version's notes. */
    public record Entry(String version, String date, List<String> notes) {}

    /** Every version's notes, newest first. */
    public static List<Entry> load() {
        var entries = new ArrayList<Entry>();
        // getResourceAsStream gives null when changelog.txt is absent, and the reader then throws
        // a NullPointerException, which the catch below reports.
        try (var lines = new BufferedReader(new InputStreamReader(
                Changelog.class.getResourceAsStream("changelog.txt"), StandardCharsets.UTF_8))) {
            // notes stays null until the first header, so bullets before any version are dropped.
            List<String> notes = null;
            for (String line; (line = lines.readLine()) != null; ) {
                if (line.startsWith("## ")) {
                    // For example, "## 1.2.0 spring build" gives the version "1.2.0" and the date
                    // "spring build"; a bare "## 1.2.0" gives an empty date.
                    String[] head = line.substring(3).trim().split("\\s+", 2);
                    notes = new ArrayList<>();
                    // The entry holds this same list, so the bullets that follow are added to it.
                    entries.add(new Entry(head[0], head.length > 1 ? head[1] : "", notes));
                } else if (line.startsWith("- ") && notes != null) {
                    notes.add(line.substring(2).trim());
                }
            }
        } catch (IOException | NullPointerException error) {
            System.err.println("[changelog] release notes unreadable: " + error);
        }
        entries.sort(Comparator.comparing((Entry e) -> Version.parse(e.version())).reversed());
        return entries;
    }

    /**
     * The versions after {@code lastSeen} up to {@code current}, newest first; none when nothing
     * was seen yet, or when the current version isn't newer.
     */
    public static List<Entry> newSince(String lastSeen, String current) {
        // On a first run, with no version seen, no notes are shown.
        if (lastSeen == null || lastSeen.isBlank()) return List.of();
        Version seen = Version.parse(lastSeen), now = Version.parse(current);
        // The same version or an older one gives nothing, so a downgrade shows no notes.
        if (now.compareTo(seen) <= 0) return List.of();
        // With lastSeen 1.0 and current 1.2, this keeps 1.1 and 1.2 and drops 1.0 and 1.3.
        return load().stream().filter(e -> Version.parse(e.version()).compareTo(seen) > 0
                && Version.parse(e.version()).compareTo(now) <= 0).toList();
    }

    /** The notes as a whole HTML document. */
    public static String html(List<Entry> entries) {
        var html = new StringBuilder("<html><body style='font-family:sans-serif'>");
        for (Entry entry : entries) {
            html.append("<h2>").append(escape(entry.version())).append(" <small>").append(escape(entry.date()))
                    .append("</small></h2><ul>");
            for (String note : entry.notes()) html.append("<li>").append(escape(note)).append("</li>");
            html.append("</ul>");
        }
        return html.append("</body></html>").toString();
    }

    private static String escape(String text) {
        // The & is replaced first so the ampersands added by &lt; and &gt; aren't escaped a second
        // time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
