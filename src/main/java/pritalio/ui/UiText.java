/*
 * Fits text to a pixel width. ellipsize trims one line and adds a trailing ellipsis, and wrap
 * splits words into lines, passing each line through ellipsize so none is wider than the width.
 * Both give empty results for a width that is zero, negative or NaN.
 */
package pritalio.ui;

import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;

/** Layout helpers for single-line labels and wrapped paragraphs. */
public final class UiText {
    private UiText() {}

    /** Returns the longest code-point-aligned prefix whose ellipsized form fits {@code maxWidth}. */
    public static String ellipsize(String text, FontMetrics metrics, float maxWidth) {
        if (!(maxWidth > 0)) return "";
        if (metrics.stringWidth(text) <= maxWidth) return text;
        String ellipsis = "\u2026";
        if (metrics.stringWidth(ellipsis) > maxWidth) return "";
        int end = text.length();
        // Steps back one code point at a time, so surrogate pairs are never split. Trailing spaces
        // are stripped before measuring, so "ab cd" can end up as "ab…".
        while (end > 0 && metrics.stringWidth(text.substring(0, end).stripTrailing() + ellipsis)
                > maxWidth) end = text.offsetByCodePoints(end, -1);
        return text.substring(0, end).stripTrailing() + ellipsis;
    }

    /** Word-wraps into at most {@code maxLines}; overflow is folded into a final ellipsis line. */
    public static List<String> wrap(String text, FontMetrics metrics, float maxWidth, int maxLines) {
        if (maxLines <= 0 || !(maxWidth > 0) || text.isBlank()) return List.of();
        String[] words = text.strip().split("\\s+");
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (int word = 0; word < words.length; word++) {
            // Once only one line is left, every remaining word is appended to it, and ellipsize
            // then cuts the overflow.
            if (lines.size() == maxLines - 1) {
                for (; word < words.length; word++) {
                    if (!line.isEmpty()) line.append(' ');
                    line.append(words[word]);
                }
                break;
            }
            String candidate = line.isEmpty() ? words[word] : line + " " + words[word];
            // A word wider than maxWidth is still taken on an empty line, so the loop always
            // advances; ellipsize truncates it later.
            if (metrics.stringWidth(candidate) <= maxWidth || line.isEmpty()) {
                line.setLength(0);
                line.append(candidate);
            } else {
                lines.add(ellipsize(line.toString(), metrics, maxWidth));
                line.setLength(0);
                line.append(words[word]);
            }
        }
        if (!line.isEmpty()) lines.add(ellipsize(line.toString(), metrics, maxWidth));
        return List.copyOf(lines);
    }
}
