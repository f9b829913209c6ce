/*
 * Presents a full-window Wi-Fi chooser drawn with Java2D and uses the nmcli command-line tool to
 * scan for and join networks. Input arrives through navigate/activate, mouse clicks and key
 * events, and runs in one of two modes: a network list that ends in Refresh and Back entries, or
 * an on-screen keyboard for the password. Scans and connects run on daemon threads that spawn
 * nmcli through run(), then hand their results to the Swing event thread with invokeLater, where
 * busy is cleared and the view is repainted. Clicks are tested against rectangles recorded by the
 * most recent paint, so paint must run before click. In preview mode a fixed demo list replaces
 * scanning and connects are only simulated.
 */
package pritalio.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/** Native Linux Wi-Fi picker backed by NetworkManager's CLI. */
final class LinuxNetworkPicker {
    /**
     * One network row: signal is clamped to 0..100 by parse, security is the raw nmcli SECURITY
     * text, and connected is true when the IN-USE column held "*".
     */
    record Network(String ssid, int signal, String security, boolean connected) {
        /**
         * nmcli prints "--" for an open network, so blank or "--" counts as open; for example
         * "WPA2" gives true and "--" gives false.
         */
        boolean secured() { return !security.isBlank() && !security.equals("--"); }
    }
    /**
     * Exit code plus stdout and stderr merged into one string; run uses 124 to mean its own
     * timeout.
     */
    private record Result(int exit, String output) {}

    /**
     * Each row must hold exactly ten characters, because activate reads charAt(keyCol) with keyCol
     * up to 9; keyboard row 4 is the command row, not part of this table.
     */
    private static final String[] KEYS = {"1234567890", "qwertyuiop", "asdfghjkl-", "zxcvbnm._/"};
    /**
     * Same ten-by-four shape as KEYS, used in its place while symbols is on.
     */
    private static final String[] SYMBOLS = {"!@#$%^&*()", "{}[]<>=+~?", "\"':;,?|\\_-", "./@#&%+=*$"};
    /**
     * Labels are matched by string in activate's switch, so renaming one here without its case
     * sends it to the empty default; the count sets how many cells keyboard row 4 has and the
     * highest keyCol there.
     */
    private static final String[] COMMANDS = {"Shift", "Symbols", "Space", "Erase", "Cancel", "Connect"};
    private final MenuView view;
    private final boolean preview;
    private List<Network> networks = List.of();
    /**
     * Hit rectangles from the last paint, keyed by network index in list mode (size means Refresh,
     * size+1 means Back) and by row*10+col or 40+col for command keys in keyboard mode.
     */
    private final Map<Integer, Rectangle2D> hits = new LinkedHashMap<>();
    /**
     * Kept in a StringBuilder so wipePassword can overwrite the characters in place.
     */
    private final StringBuilder password = new StringBuilder();
    private Network selected;
    /**
     * focus indexes the list including its two trailing entries; keyRow 0..3 are character rows
     * and 4 is the command row.
     */
    private int focus, keyRow = 1, keyCol;
    /**
     * busy is set while a scan or connect thread runs and blocks input; closed is set by back and
     * makes late thread results be dropped.
     */
    private boolean typing, shift, symbols, busy, closed;
    private String status = "Scanning for nearby Wi-Fi networks...";

    LinuxNetworkPicker(MenuView view) {
        this(view, false);
    }

    LinuxNetworkPicker(MenuView view, boolean preview) {
        this.view = view;
        this.preview = preview;
        // Starts a scan at once; in preview the demo list is filled synchronously.
        refresh();
    }

    boolean isPreview() { return preview; }
    List<Network> visibleNetworks() { return List.copyOf(networks); }
    String message() { return status; }

    /**
     * A missing os.name property is read as "" and so reports false.
     */
    static boolean supported() { return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux"); }
    boolean typing() { return typing; }
    boolean closed() { return closed; }

    /**
     * Two levels: in typing mode it returns to the list, otherwise it marks the picker closed; the
     * password is wiped either way.
     */
    void back() {
        if (typing) {
            typing = false;
            wipePassword();
            status = "Choose a network";
        } else {
            closed = true;
            wipePassword();
        }
        Sfx.back();
    }

    /**
     * Ignored while busy. In keyboard mode, moving down from row 3 col 9 gives row 4 with col
     * clamped to 5, the last command.
     */
    void navigate(int dx, int dy) {
        if (busy) return;
        if (typing) {
            keyRow = Math.max(0, Math.min(4, keyRow + dy));
            // The column bound uses the row just computed, so stepping into the command row pulls
            // keyCol into range before it is used.
            keyCol = Math.max(0, Math.min(keyRow == 4 ? COMMANDS.length - 1 : 9, keyCol + dx));
        } else {
            // The list is one-dimensional, so a horizontal move steps it too; with three networks
            // focus ranges 0..4, where 3 is Refresh and 4 is Back.
            focus = Math.max(0, Math.min(networks.size() + 1, focus + (dy == 0 ? dx : dy)));
        }
        Sfx.move();
    }

    void activate() {
        if (busy) return;
        if (typing) {
            if (keyRow < 4) {
                // toUpperCase changes only letters, so digits and symbols pass through; shift is
                // one-shot and is cleared after a single character.
                char c = (symbols ? SYMBOLS : KEYS)[keyRow].charAt(keyCol);
                append(shift ? Character.toUpperCase(c) : c);
                shift = false;
            } else switch (COMMANDS[keyCol]) {
                case "Shift" -> shift = !shift;
                case "Symbols" -> symbols = !symbols;
                case "Space" -> append(' ');
                case "Erase" -> erase();
                // Cancel delegates to back, which in typing mode leaves the keyboard rather than
                // closing the picker.
                case "Cancel" -> back();
                case "Connect" -> submit();
                default -> {}
            }
        } else if (focus == networks.size()) refresh();
        else if (focus == networks.size() + 1) back();
        else if (focus < networks.size()) {
            // Remembered so submit knows which network the password belongs to.
            selected = networks.get(focus);
            // Order matters: the 802.1X and WEP rejection comes before the secured test, because
            // those security strings would also pass secured() and open the keyboard.
            if (selected.connected()) status = "Already connected to " + selected.ssid();
            else if (selected.security().contains("802.1X") || selected.security().contains("WEP")) {
                status = "This network needs advanced credentials. Use a supported WPA-Personal network.";
            } else if (selected.secured()) {
                // Each password entry starts with the cursor on the first letter row.
                typing = true;
                keyRow = 1;
                keyCol = 0;
                status = "Enter the password for " + selected.ssid();
            } else connect(selected, null);
        }
        Sfx.select();
    }

    /**
     * Only acts in typing mode when not busy; arrows reuse navigate, so the same clamping applies.
     */
    void keyPressed(KeyEvent event) {
        if (!typing || busy) return;
        switch (event.getKeyCode()) {
            case KeyEvent.VK_UP -> navigate(0, -1);
            case KeyEvent.VK_DOWN -> navigate(0, 1);
            case KeyEvent.VK_LEFT -> navigate(-1, 0);
            case KeyEvent.VK_RIGHT -> navigate(1, 0);
            case KeyEvent.VK_ENTER -> submit();
            case KeyEvent.VK_BACK_SPACE -> erase();
            case KeyEvent.VK_ESCAPE -> back();
            case KeyEvent.VK_V -> {
                // Plain V falls through to keyTyped; only Ctrl or Cmd with V pastes.
                if (!event.isControlDown() && !event.isMetaDown()) break;
                try {
                    // Pasted text goes through append, so control characters such as newlines are
                    // dropped and the 128-character cap still holds; clipboard errors leave the
                    // password unchanged.
                    if (Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor) instanceof String s) {
                        for (char c : s.toCharArray()) append(c);
                    }
                } catch (Exception ignored) {}
            }
            default -> {}
        }
    }

    void keyTyped(char character) {
        // Rejects characters below space and DEL (127).
        if (typing && !busy && character >= 0x20 && character != 127) append(character);
    }

    private void append(char c) {
        // Characters past 128 are silently dropped.
        if (!Character.isISOControl(c) && password.length() < 128) password.append(c);
    }
    private void erase() {
        if (!password.isEmpty()) password.deleteCharAt(password.length() - 1);
    }
    private void wipePassword() {
        // Overwrites each character with NUL before truncating, so the buffer contents are cleared
        // rather than only hidden by the length.
        for (int i = 0; i < password.length(); i++) password.setCharAt(i, '\0');
        password.setLength(0);
    }

    private void submit() {
        // Without a chosen network or any text, the keyboard stays open with a hint.
        if (selected == null || password.isEmpty()) {
            status = "Enter a Wi-Fi password";
            return;
        }
        // Preview throws the password away and runs the simulated connect.
        if (preview) {
            wipePassword();
            typing = false;
            connect(selected, null);
            return;
        }
        // The String copy is taken before the wipe, because wiping empties the builder; only the
        // copy reaches the worker thread.
        String copy = password.toString();
        wipePassword();
        typing = false;
        connect(selected, copy);
    }

    private void refresh() {
        // Doing nothing while busy or closed stops repeated Refresh presses from starting parallel
        // scans.
        if (busy || closed) return;
        if (preview) {
            networks = List.of(
                    new Network("WII-UU Demo", 93, "WPA2", true),
                    new Network("Guest Wi-Fi", 77, "--", false),
                    new Network("Home Network", 68, "WPA2", false),
                    new Network("WPA3 Test", 59, "WPA3", false),
                    new Network("Enterprise (unavailable)", 34, "802.1X", false));
            focus = 0;
            busy = false;
            status = "Demo networks only. No system settings will be changed.";
            return;
        }
        // busy is set on the calling thread before the worker starts, so input is blocked at once.
        busy = true;
        status = "Scanning for nearby Wi-Fi networks...";
        Thread thread = new Thread(() -> {
            List<Network> found = List.of();
            String message = "Choose a network";
            try {
                // -t gives colon-separated output, --escape yes backslash-escapes colons inside
                // values as split expects, -f fixes the four columns in the order parse reads
                // them, and --rescan yes forces a fresh scan within 20 seconds.
                Result result = run(List.of("nmcli", "-t", "--escape", "yes", "-f",
                        "IN-USE,SSID,SIGNAL,SECURITY", "device", "wifi", "list", "--rescan", "yes"), null, 20);
                if (result.exit() == 0) {
                    found = parse(result.output());
                    if (found.isEmpty()) message = "No networks found. Check Wi-Fi or connect Ethernet.";
                } else message = "Scan failed: " + shortError(result.output());
            } catch (Exception ignored) {
                // Reached for any exception from run, such as an IOException when the nmcli
                // program cannot be started.
                message = "NetworkManager (nmcli) is unavailable or did not respond.";
            }
            // Final copies are needed for capture by the invokeLater lambda.
            final List<Network> parsed = found;
            final String text = message;
            SwingUtilities.invokeLater(() -> {
                // A result that arrives after the picker closed is dropped.
                if (closed) return;
                networks = parsed;
                // Focus returns to the top because list indices change with the new scan.
                focus = 0;
                busy = false;
                status = text;
                view.repaint();
            });
        }, "pritalio-wifi-scan");
        // Daemon threads do not keep the JVM alive if nmcli hangs.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * secret is null for open networks; otherwise it is the typed password.
     */
    private void connect(Network network, String secret) {
        if (preview) {
            // Marks only the chosen SSID connected and clears the flag on every other row.
            networks = networks.stream().map(n -> new Network(n.ssid(), n.signal(), n.security(), n.ssid().equals(network.ssid()))).toList();
            status = "Preview: simulated connection to " + network.ssid() + ". No changes made.";
            return;
        }
        busy = true;
        status = "Connecting to " + network.ssid() + "...";
        Thread thread = new Thread(() -> {
            String outcome;
            try {
                Result result;
                if (secret == null) {
                    // nmcli's own --wait of 35 seconds sits inside the 42-second limit, so nmcli
                    // can report its own timeout before run gives up.
                    result = run(List.of("nmcli", "--wait", "35", "device", "wifi", "connect", network.ssid()), null, 42);
                } else {
                    // A new profile with a random UUID in its name avoids clashing with existing
                    // connection profiles.
                    String name = "WII-UU " + UUID.randomUUID();
                    // "sae" only when WPA3 is listed without WPA2: "WPA3" gives sae, while a mixed
                    // "WPA2 WPA3" gives wpa-psk.
                    String key = network.security().contains("WPA3") && !network.security().contains("WPA2") ? "sae" : "wpa-psk";
                    Result create = run(List.of("nmcli", "connection", "add", "type", "wifi", "ifname", "*",
                            "con-name", name, "ssid", network.ssid(), "wifi-sec.key-mgmt", key), null, 15);
                    // A failed profile creation is reported as the connection result.
                    if (create.exit() != 0) result = create;
                    else {
                        // The key is passed on stdin so it never appears in the process arguments.
                        result = run(List.of("nmcli", "--wait", "35", "connection", "up", "id", name,
                                "passwd-file", "/dev/stdin"), "802-11-wireless-security.psk:" + secret, 42);
                        // A failed activation deletes the new profile so failed attempts do not
                        // pile up; errors from the delete are ignored so the original failure is
                        // what gets shown.
                        if (result.exit() != 0) {
                            try { run(List.of("nmcli", "connection", "delete", "id", name), null, 10); }
                            catch (Exception ignored) {}
                        }
                    }
                }
                // Any echo of the password in nmcli output is masked before it can reach the
                // status line.
                String output = secret == null ? result.output() : result.output().replace(secret, "[hidden]");
                // The UI callback tests for the "Connected to " prefix to decide whether to mark
                // the network connected.
                outcome = result.exit() == 0 ? "Connected to " + network.ssid() : "Could not connect: " + shortError(output);
            } catch (Exception ignored) {
                outcome = "Connection failed. Check NetworkManager permissions.";
            }
            final String text = outcome;
            SwingUtilities.invokeLater(() -> {
                if (closed) return;
                busy = false;
                status = text;
                // On success the matching SSID becomes the only connected row.
                if (text.startsWith("Connected to ")) networks = networks.stream()
                        .map(n -> new Network(n.ssid(), n.signal(), n.security(), n.ssid().equals(network.ssid()))).toList();
                view.repaint();
            });
        }, "pritalio-wifi-connect");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs a command with stderr merged into stdout and reads the output on the common pool while
     * the process runs, so a full pipe cannot stall it; optional stdin is written, then the
     * process is waited on up to the timeout.
     */
    private static Result run(List<String> command, String stdin, int timeoutSeconds) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> {
            // A read failure yields empty output rather than an exception.
            try (InputStream in = process.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            catch (IOException e) { return ""; }
        });
        // The writer is closed even when stdin is null, so the child always sees end of input.
        try (var out = process.outputWriter(StandardCharsets.UTF_8)) {
            if (stdin != null) {
                out.write(stdin);
                out.write('\n');
                out.flush();
            }
        } catch (IOException ignored) {}
        // On timeout the process is killed and a fixed 124 result returned instead of its output.
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            return new Result(124, "Connection timed out");
        }
        // join blocks until the reader hits end of stream, which follows the process exit.
        return new Result(process.exitValue(), output.join());
    }

    /**
     * Collapses runs of CR, LF and tab into single spaces and caps at 95 characters plus "...", so
     * a 120-character message becomes 98.
     */
    private static String shortError(String raw) {
        String clean = raw.replaceAll("[\\r\\n\\t]+", " ").trim();
        if (clean.isEmpty()) clean = "NetworkManager reported no details";
        return clean.length() > 95 ? clean.substring(0, 95) + "..." : clean;
    }

    /**
     * Splits a terse nmcli line on unescaped colons, with a backslash making the next character
     * literal: *:My\:Net:80:WPA2 gives "*", "My:Net", "80", "WPA2".
     */
    static List<String> split(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean escaped = false;
        for (char c : line.toCharArray()) {
            if (escaped) {
                value.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == ':') {
                fields.add(value.toString());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        // A lone trailing backslash is kept literally.
        if (escaped) value.append('\\');
        // The last field is always added, so "a:" yields "a" and "".
        fields.add(value.toString());
        return fields;
    }

    static List<Network> parse(String output) {
        Map<String, Network> bySsid = new LinkedHashMap<>();
        // \R matches any line-break sequence, including CRLF.
        for (String line : output.split("\\R")) {
            List<String> fields = split(line);
            // Lines with too few fields or a blank SSID are skipped.
            if (fields.size() < 4 || fields.get(1).isBlank()) continue;
            int signal;
            // Rows with a non-numeric signal are skipped.
            try { signal = Integer.parseInt(fields.get(2)); }
            catch (NumberFormatException ignored) { continue; }
            Network next = new Network(fields.get(1), Math.max(0, Math.min(100, signal)), fields.get(3),
                    fields.get(0).trim().equals("*"));
            Network current = bySsid.get(next.ssid());
            // One SSID can appear once per access point; a connected entry wins, otherwise the
            // strongest. For "Home" at 40 then 70, neither in use, 70 is kept; if the 40 entry was
            // in use it stays.
            if (current == null || next.connected() || (!current.connected() && next.signal() > current.signal()))
                bySsid.put(next.ssid(), next);
        }
        // Connected first (reversing false-before-true), then signal high to low, then SSID
        // ignoring case.
        return bySsid.values().stream()
                .sorted(Comparator.comparing(Network::connected).reversed()
                        .thenComparing(Network::signal, Comparator.reverseOrder())
                        .thenComparing(Network::ssid, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * The first recorded rectangle containing the point sets focus or the key cell, then activate
     * runs as if it had been chosen by navigation.
     */
    void click(double x, double y) {
        if (busy) return;
        for (var entry : hits.entrySet()) if (entry.getValue().contains(x, y)) {
            if (typing) {
                int code = entry.getKey();
                // Decodes hit codes: 23 is row 2 col 3, and 43 is command col 3.
                keyRow = code < 40 ? code / 10 : 4;
                keyCol = code < 40 ? code % 10 : code - 40;
            } else focus = entry.getKey();
            activate();
            return;
        }
    }

    void paint(Graphics2D source, int width, int height) {
        // A copy keeps colour and font changes from leaking into the caller's graphics; it is
        // disposed at the end.
        Graphics2D g = (Graphics2D) source.create();
        g.setColor(new Color(0, 0, 0, MenuView.dark ? 205 : 145));
        g.fillRect(0, 0, width, height);
        // The scale is the smaller of the two ratios with a floor of 0.65; 1920x1080 gives
        // min(1.745, 1.5) = 1.5.
        float ui = Math.max(0.65f, Math.min(width / 1100f, height / 720f));
        // At scale 1.5 the width is min(1728, 1410) = 1410, so the card is capped at 90% of the
        // window.
        float cardW = Math.min(width * .9f, 940 * ui), cardH = Math.min(height * .9f, 640 * ui);
        float cardX = (width - cardW) / 2f, cardY = (height - cardH) / 2f, pad = 32 * ui;
        g.setColor(MenuView.CARD);
        g.fill(new RoundRectangle2D.Float(cardX, cardY, cardW, cardH, 25 * ui, 25 * ui));
        g.setColor(MenuView.ACCENT);
        g.fill(new RoundRectangle2D.Float(cardX, cardY, cardW, 6 * ui, 6 * ui, 6 * ui));
        g.setColor(MenuView.TEXT);
        g.setFont(MenuView.font(Font.BOLD, 32 * ui));
        g.drawString(preview ? "Wi-Fi picker preview" : "Choose a Wi-Fi network", cardX + pad, cardY + 58 * ui);
        g.setFont(MenuView.font(Font.PLAIN, 16 * ui));
        g.setColor(MenuView.TEXT_DIM);
        g.drawString(preview ? "Developer preview · simulated networks · no system changes"
                : "Linux · NetworkManager", cardX + pad, cardY + 84 * ui);
        g.drawString(trim(g, status, cardW - 2 * pad), cardX + pad, cardY + 112 * ui);
        // Hits are rebuilt by whichever view is drawn below.
        hits.clear();
        if (typing) drawKeyboard(g, cardX, cardY, cardW, cardH, ui);
        else drawNetworks(g, cardX, cardY, cardW, cardH, ui);
        g.dispose();
    }

    private void drawNetworks(Graphics2D g, float cardX, float cardY, float cardW, float cardH, float ui) {
        // Eight slots: up to six networks, then Refresh and Back fixed in the last two.
        float pad = 32 * ui, rowH = (cardH - 170 * ui) / 8f;
        // Scrolls so focus stays in view, clamped to 0..size-6; with 10 networks and focus 8 the
        // window starts at 3, showing rows 3..8.
        int first = Math.max(0, Math.min(Math.max(0, networks.size() - 6), focus - 5));
        for (int visible = 0; visible < 8; visible++) {
            // Slots 6 and 7 map to size and size+1, the Refresh and Back indices.
            int item = visible < 6 ? first + visible : networks.size() + visible - 6;
            // With fewer than six networks the unused slots are left empty.
            if (visible < 6 && item >= networks.size()) continue;
            float y = cardY + 134 * ui + rowH * visible;
            Rectangle2D row = new Rectangle2D.Float(cardX + pad, y, cardW - 2 * pad, rowH - 5 * ui);
            hits.put(item, row);
            boolean sel = focus == item;
            g.setColor(sel ? MenuView.ACCENT : MenuView.dark ? new Color(255, 255, 255, 17) : new Color(0, 0, 0, 11));
            g.fill(new RoundRectangle2D.Float((float) row.getX(), (float) row.getY(), (float) row.getWidth(),
                    (float) row.getHeight(), 13 * ui, 13 * ui));
            g.setColor(sel ? Color.WHITE : MenuView.TEXT);
            g.setFont(MenuView.font(Font.BOLD, 19 * ui));
            String label = item == networks.size() ? "Refresh" : item == networks.size() + 1 ? "Back" : networks.get(item).ssid();
            g.drawString(trim(g, label, cardW * .57f), cardX + pad + 15 * ui, y + rowH * .6f);
            if (item < networks.size()) {
                Network n = networks.get(item);
                String detail = n.connected() ? "Connected" : n.signal() + "%  " + (n.secured() ? "Secured" : "Open");
                g.setFont(MenuView.font(Font.PLAIN, 15 * ui));
                // Right-aligned by subtracting the measured text width from the card's right edge.
                g.drawString(detail, cardX + cardW - pad - 15 * ui - g.getFontMetrics().stringWidth(detail), y + rowH * .6f);
            }
        }
        g.setColor(MenuView.TEXT_DIM);
        g.setFont(MenuView.font(Font.PLAIN, 13 * ui));
        g.drawString("D-pad / arrows: select     A / Enter: choose     B / Esc: back", cardX + pad, cardY + cardH - 16 * ui);
    }

    private void drawKeyboard(Graphics2D g, float cardX, float cardY, float cardW, float cardH, float ui) {
        float pad = 32 * ui, inputY = cardY + 135 * ui;
        g.setColor(MenuView.dark ? new Color(255, 255, 255, 20) : new Color(0, 0, 0, 13));
        g.fill(new RoundRectangle2D.Float(cardX + pad, inputY, cardW - 2 * pad, 54 * ui, 12 * ui, 12 * ui));
        g.setColor(MenuView.TEXT);
        g.setFont(MenuView.font(Font.BOLD, 24 * ui));
        // At most 80 dots are drawn, though up to 128 characters are stored.
        g.drawString("•".repeat(Math.min(80, password.length())), cardX + pad + 14 * ui, inputY + 35 * ui);

        float keysY = inputY + 72 * ui, rowH = (cardH - 245 * ui) / 5f;
        String[] rows = symbols ? SYMBOLS : KEYS;
        for (int row = 0; row < 5; row++) {
            int columns = row == 4 ? COMMANDS.length : 10;
            float width = (cardW - 2 * pad) / columns;
            for (int col = 0; col < columns; col++) {
                Rectangle2D key = new Rectangle2D.Float(cardX + pad + col * width + 3 * ui,
                        keysY + row * rowH + 3 * ui, width - 6 * ui, rowH - 6 * ui);
                // Same code scheme that click decodes back into row and column.
                hits.put(row == 4 ? 40 + col : row * 10 + col, key);
                boolean selected = keyRow == row && keyCol == col;
                g.setColor(selected ? MenuView.ACCENT : MenuView.dark ? new Color(255, 255, 255, 20) : new Color(0, 0, 0, 12));
                g.fill(new RoundRectangle2D.Float((float) key.getX(), (float) key.getY(), (float) key.getWidth(),
                        (float) key.getHeight(), 10 * ui, 10 * ui));
                String label = row == 4 ? COMMANDS[col] : String.valueOf(rows[row].charAt(col));
                // Labels follow shift, matching the character activate will append.
                if (shift && row < 4) label = label.toUpperCase(Locale.ROOT);
                g.setColor(selected ? Color.WHITE : MenuView.TEXT);
                g.setFont(MenuView.font(Font.BOLD, (row == 4 ? 13 : 22) * ui));
                g.drawString(label, (float) key.getCenterX() - g.getFontMetrics().stringWidth(label) / 2f,
                        (float) key.getCenterY() + g.getFontMetrics().getAscent() / 3f);
            }
        }
        g.setColor(MenuView.TEXT_DIM);
        g.setFont(MenuView.font(Font.PLAIN, 13 * ui));
        g.drawString("Password is hidden     Enter: connect     Esc: cancel", cardX + pad, cardY + cardH - 16 * ui);
    }

    /**
     * Drops characters from the end until the text fits, without an ellipsis; it can return "" if
     * even one character is too wide.
     */
    private static String trim(Graphics2D g, String text, float max) {
        while (!text.isEmpty() && g.getFontMetrics().stringWidth(text) > max) text = text.substring(0, text.length() - 1);
        return text;
    }
}
