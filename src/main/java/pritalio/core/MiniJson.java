/*
 * Parses JSON text by recursive descent, with one instance per call holding the text and a cursor
 * that every reader method moves forward. parse reads one value, skips trailing whitespace and
 * rejects anything left. value picks a branch from the first character and recurses for object
 * members and array items, while string decodes quoted text and its escapes. The static accessors
 * let callers narrow a parsed value to a map, list, String or Double, getting null on any other
 * type instead of a cast failure.
 */
package pritalio.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader. Objects become maps in their order, arrays lists, numbers Doubles, true
 * and false Booleans, and null null. Bad input throws IllegalArgumentException.
 */
public final class MiniJson {
    private final String text;
    /**
     * Index of the next unread character; error messages report it as the position.
     */
    private int at;

    private MiniJson(String text) {
        this.text = text;
    }

    public static Object parse(String text) {
        var reader = new MiniJson(text);
        var value = reader.value();
        reader.space();
        // For "1 2" the value ends at index 1, whitespace moves the cursor to 2, and 2 differs
        // from the length 3, so this throws.
        if (reader.at != text.length()) throw reader.bad("text after the value");
        return value;
    }

    /** The value as an object, or null when it is not one. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(Object value) {
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> array(Object value) {
        return value instanceof List<?> list ? (List<Object>) list : null;
    }

    public static String string(Object value) {
        return value instanceof String string ? string : null;
    }

    public static Double number(Object value) {
        return value instanceof Double number ? number : null;
    }

    private IllegalArgumentException bad(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + at);
    }

    private void space() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    /**
     * Whitespace is skipped even when the character doesn't match, so a following check starts on
     * the next real character.
     */
    private boolean take(char c) {
        space();
        if (at < text.length() && text.charAt(at) == c) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!take(c)) throw bad("expected '" + c + "'");
    }

    private Object value() {
        space();
        if (at >= text.length()) throw bad("missing value");
        char c = text.charAt(at);
        if (c == '{') {
            at++;
            var map = new LinkedHashMap<String, Object>();
            // An empty object returns here; otherwise the loop requires a quoted key, so "{,}"
            // fails with "expected a key".
            if (take('}')) return map;
            do {
                space();
                if (at >= text.length() || text.charAt(at) != '"') throw bad("expected a key");
                var key = string();
                expect(':');
                // A repeated key replaces the earlier value but keeps the key's first position in
                // the map.
                map.put(key, value());
            } while (take(','));
            expect('}');
            return map;
        }
        if (c == '[') {
            at++;
            var list = new ArrayList<Object>();
            if (take(']')) return list;
            do list.add(value()); while (take(','));
            expect(']');
            return list;
        }
        if (c == '"') return string();
        // Only the literal's prefix is checked, so "trueX" reads true and the stray X then fails
        // as an expected separator or as text after the value.
        if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
        if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
        if (text.startsWith("null", at)) { at += 4; return null; }
        // The number scan is greedy over sign, digit, dot and exponent characters: "1.5e3" gives
        // 1500.0. A lone "-", or a letter that matches nothing, yields text Double rejects, and
        // the cursor is reset so the error points at its start.
        int start = at;
        while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
        try {
            return Double.valueOf(text.substring(start, at));
        } catch (NumberFormatException notNumber) {
            at = start;
            throw bad("unexpected character");
        }
    }

    private String string() {
        // Callers arrive with the cursor on the opening quote, which this skips.
        at++;
        var out = new StringBuilder();
        while (true) {
            if (at >= text.length()) throw bad("unterminated string");
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (at >= text.length()) throw bad("unterminated escape");
            char e = text.charAt(at++);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    if (at + 4 > text.length()) throw bad("short \\u escape");
                    try {
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    } catch (NumberFormatException notHex) {
                        throw bad("bad \\u escape");
                    }
                    at += 4;
                }
                // Covers \" \\ and \/ by keeping the escaped character; any other escaped letter
                // is kept as it stands.
                default -> out.append(e);
            }
        }
    }
}
