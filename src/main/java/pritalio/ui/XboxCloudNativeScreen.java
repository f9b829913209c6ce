/*
 * Runs a full-screen Xbox Cloud Gaming launcher drawn with Java2D and driven by a D-pad, keyboard
 * or mouse. It moves through runtime install, device-code sign-in, a paged and searchable game
 * grid, and launching a Chromium window for the chosen title. Each paint rebuilds the hits list,
 * and the focus indices are positions in that list, so navigate, activate and click act on the
 * layout of the latest paint. A Backend child process exchanges line-delimited JSON over
 * stdin/stdout: unsolicited events reach onMessage, and replies complete the futures returned by
 * call. Results from background threads are applied through SwingUtilities.invokeLater, and close
 * shuts down the timer, the controller task, both processes and both thread pools.
 */
package pritalio.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import pritalio.core.Config;
import pritalio.core.MiniJson;
import pritalio.core.PluginStore;
import pritalio.core.XboxCloudRuntime;
import pritalio.net.XboxCloudPadBridge;

final class XboxCloudNativeScreen implements AutoCloseable {
    private final Config config;
    private final PluginStore.Entry entry;
    private final Runnable repaint, exit;
    private final Supplier<List<Map<String, Object>>> controllerFrames;
    /**
     * Single daemon thread that runs the controller forwarding task, so forwarding never keeps the
     * JVM alive.
     */
    private final ScheduledExecutorService controllerSender = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "xcloud-controller-forwarder"); thread.setDaemon(true); return thread;
    });
    private ScheduledFuture<?> controllerTask;
    /**
     * browser is volatile because the forwarder thread reads it to decide whether a stream is
     * still running.
     */
    private Backend backend; private volatile Process browser;
    /**
     * These flags guard re-entry. startingBackend and installing stop a second startup or install
     * while one is in flight. closed makes late callbacks return without touching the screen.
     */
    private boolean closed, startingBackend, installing, signedIn, pairing;
    private String status = "Checking the Xbox Cloud Gaming runtime...";
    /**
     * verificationUrl keeps this default unless a code event carries one of the two accepted link
     * URLs.
     */
    private String loginCode = "", verificationUrl = "https://www.microsoft.com/link";
    private final List<Hit> hits = new ArrayList<>(); private final List<Game> games = new ArrayList<>();
    /**
     * Insertion-ordered, so the first key is the oldest cover and is the one evicted when the
     * cache is full.
     */
    private final Map<String, BufferedImage> coverImages = new LinkedHashMap<>();
    /**
     * Every URL ever queued for download, including ones that failed. A URL stays here until it is
     * evicted or close runs, so a failed cover is not requested again.
     */
    private final Set<String> requestedCovers = new HashSet<>();
    /**
     * Two daemon threads download and decode covers off the event thread.
     */
    private final ExecutorService coverLoader = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "xcloud-cover-image"); thread.setDaemon(true); return thread;
    });
    private String query = ""; private boolean searchEditing;
    /**
     * Focus indices point into hits. The default of 1 is the first control after Close. columns,
     * rows and pageSize are overwritten on every library paint.
     */
    private int focus = 1, searchFocus, page, columns = 3, rows = 2, pageSize = 6;
    /**
     * While the search overlay is being drawn this returns searchFocus. While search is open but
     * the base screen is being drawn it returns -1, so no base control is highlighted.
     */
    private boolean paintingSearch; private int selectedFocus() { return paintingSearch ? searchFocus : (searchEditing ? -1 : focus); }
    /** Polls the backend every three seconds while a login code is shown. */
    private final Timer pairingStatusTimer = new Timer(3000, ignored -> checkLogin(false));
    XboxCloudNativeScreen(Config config, PluginStore.Entry entry, Runnable repaint, Runnable exit) {
        // List::of supplies an empty list on each tick, so the backend receives no pads.
        this(config, entry, repaint, exit, List::of);
    }

    /** {@code controllerFrames} supplies the controller state sent to the backend on every forwarder tick. */
    XboxCloudNativeScreen(Config config, PluginStore.Entry entry, Runnable repaint, Runnable exit,
            Supplier<List<Map<String, Object>>> controllerFrames) {
        this.controllerFrames = controllerFrames;
        this.config = config; this.entry = entry; this.repaint = repaint; this.exit = exit;
        // The backend is started only when the runtime is installed. Otherwise the screen waits
        // for the user to run the installer, which connects afterwards.
        if (XboxCloudRuntime.ready(config)) {
            connectBackend();
        } else status = "Install the Xbox Cloud runtime to sign in and play.";
    }

    /**
     * One clickable or focusable control from the last paint. card is true only for game tiles.
     */
    private record Hit(Rectangle2D area, Runnable action, boolean card) {}

    private record Game(String id, String name, String cover) {}
    /**
     * A null text becomes empty, and a negative width is clamped to zero before ellipsizing.
     */
    private static String shortened(Graphics2D g, String text, float width) { return UiText.ellipsize(text == null ? "" : text, g.getFontMetrics(), Math.max(0, width)); }
    private static void label(Graphics2D g, String text, float x, float y, int style, float size, Color color, float width) {
        g.setFont(MenuView.font(style, size)); g.setColor(color); g.drawString(shortened(g, text, width), x, y);
    }
    /**
     * Centers only horizontally around x. y is still the text baseline.
     */
    private static void center(Graphics2D g, String text, float x, float y) { g.drawString(text, x - g.getFontMetrics().stringWidth(text) * 0.5f, y); }
    private static void rounded(Graphics2D g, float x, float y, float w, float h, float radius, Color color) {
        g.setColor(color); g.fill(new RoundRectangle2D.Float(x, y, w, h, radius, radius));
    }
    private void action(Graphics2D g, float x, float y, float w, float h, String text, Runnable act,
                        float s, boolean primary) {
        // The index is read before this control is added, so it equals the position the control
        // will take in hits. That is how a focus value selects it.
        int index = hits.size(); boolean focused = selectedFocus() == index;
        rounded(g, x, y, w, h, 16f*s, primary ? MenuView.ACCENT : MenuView.CARD);
        if (focused) {
            g.setColor(MenuView.ACCENT); g.setStroke(new BasicStroke(3f*s));
            g.draw(new RoundRectangle2D.Float(x-3f*s, y-3f*s, w+6f*s, h+6f*s, 18f*s, 18f*s));
        }
        g.setFont(MenuView.font(Font.BOLD, 15f*s)); g.setColor(primary ? Color.WHITE : MenuView.TEXT);
        center(g, shortened(g, text, w-16f*s), x+w/2f, y+h/2f+5f*s); hits.add(new Hit(new Rectangle2D.Float(x,y,w,h), act, false));
    }
    private void card(Graphics2D g, float x, float y, float w, float h, Game game, float s, int index) {
        // Compares against the position this card will occupy in hits, as action does.
        boolean focused = hits.size() == selectedFocus(); rounded(g, x, y, w, h, 20f*s, MenuView.CARD);
        rounded(g, x+12f*s, y+12f*s, w-24f*s, Math.max(40f*s,h*0.47f), 14f*s, focused ? MenuView.ACCENT : (MenuView.dark ? new Color(47,61,80) : new Color(215,228,240)));
        BufferedImage image=cover(game.cover());
        if (image!=null) {
            // The image fits a box 34s narrower than the card and as tall as the tinted band minus
            // 14s, and keeps its aspect ratio. For a 300×250 card at s=1 the box is 266×103.5. A
            // 534×300 image gets ratio min(0.498, 0.345)=0.345 and is drawn at 184×104, centred in
            // the box.
            float max=w-34f*s, areaH=Math.max(32f*s,h*0.47f-14f*s),
                  ratio=Math.min(max/image.getWidth(),areaH/image.getHeight());
            int dw=Math.max(1,Math.round(image.getWidth()*ratio)), dh=Math.max(1,Math.round(image.getHeight()*ratio));
            g.drawImage(image,Math.round(x+(w-dw)/2f),Math.round(y+12f*s+(areaH-dh)/2f),dw,dh,null);
        } else {
            g.setColor(focused ? Color.WHITE : MenuView.TEXT); g.setFont(MenuView.font(Font.BOLD, 32f*s));
            // Without a loaded cover the tile shows the upper-cased first letter of the trimmed
            // name, or "?" for a blank name.
            center(g, game.name().isBlank() ? "?" : game.name().trim().substring(0,1).toUpperCase(Locale.ROOT), x+w/2f, y+Math.max(40f*s,h*0.47f)*0.65f+12f*s);
        }
        g.setFont(MenuView.font(Font.BOLD, 17f*s)); g.setColor(MenuView.TEXT); center(g, shortened(g, game.name(), w-24f*s), x+w/2f, y+Math.max(40f*s,h*0.47f)+43f*s);
        g.setFont(MenuView.font(Font.PLAIN, 12f*s)); g.setColor(MenuView.TEXT_DIM); center(g, "A  Play", x+w/2f, y+h-16f*s);
        if (focused) { g.setStroke(new BasicStroke(3f*s)); g.setColor(MenuView.ACCENT); g.draw(new RoundRectangle2D.Float(x-3f*s,y-3f*s,w+6f*s,h+6f*s,22f*s,22f*s)); }
        // The action captures this card's game, so activating the hit launches exactly the drawn
        // title.
        hits.add(new Hit(new Rectangle2D.Float(x,y,w,h), () -> startGame(game), true));
    }

    void paint(Graphics2D g, int width, int height) {
        // The scale s follows the tighter of the width and height ratios against a 1200×760 design
        // and never drops below 0.54. For 1920×1080 it is min(1.6, 1.42)=1.42. For 640×480 it is
        // min(0.53, 0.63)=0.53, which is clamped to 0.54.
        float s = Math.max(0.54f, Math.min(width / 1200f, height / 760f)), edge = 32f * s, headerY = 64f * s, focusY = 130f * s;
        g.setPaint(new GradientPaint(0, 0, MenuView.bgTop(), 0, height, MenuView.bgBottom())); g.fillRect(0, 0, width, height);
        g.setColor(new Color(MenuView.ACCENT.getRed(), MenuView.ACCENT.getGreen(), MenuView.ACCENT.getBlue(), MenuView.dark ? 22 : 12));
        // Six faint accent-tinted rounded shapes fanned toward the lower right as background
        // decoration. They add no hits.
        for (int index = 0; index < 6; index++) g.fill(new RoundRectangle2D.Float(width * 0.52f + index * 45 * s, height * 0.70f + index * 24 * s, 300 * s, 160 * s, 90 * s, 90 * s));
        // hits is cleared before Close is drawn, so on every base screen Close is index 0 and the
        // panel controls follow from index 1.
        hits.clear();
        label(g, "Xbox Cloud Gaming", edge, headerY, Font.BOLD, 34f * s, MenuView.TEXT, width - edge * 2 - 180 * s);
        label(g, "WII-UU  /  APPS", edge, 96f * s, Font.BOLD, 13f * s, MenuView.TEXT_DIM, width - edge * 2);
        action(g, width - edge - 117f * s, 26f * s, 117f * s, 48f * s, "Close", exit, s, false);
        g.setColor(MenuView.dark ? new Color(100, 113, 134, 120) : new Color(100, 113, 134, 65));
        g.setStroke(new BasicStroke(1f * s)); g.drawLine((int) edge, (int) (112f * s), (int) (width - edge), (int) (112f * s));

        // One panel is shown at a time. A missing runtime shows the installer. Being signed out or
        // mid-pairing shows sign-in. Otherwise the library is shown.
        if (!XboxCloudRuntime.ready(config)) paintInstall(g, width, height, s);
        else if (!signedIn || pairing) paintSignIn(g, width, height, s);
        else paintLibrary(g, width, height, s);
        // The overlay is painted after the base screen and clears hits itself, so while searching
        // only overlay controls are focusable.
        if (searchEditing) paintSearch(g, width, height, s);
        // The active focus is clamped to the controls just drawn, because a panel switch or a
        // filter change can shrink hits below the stored index.
        if (searchEditing) searchFocus = hits.isEmpty() ? 0 : Math.max(0, Math.min(searchFocus, hits.size() - 1));
        else focus = hits.isEmpty() ? 0 : Math.max(0, Math.min(focus, hits.size() - 1));
        label(g, status, edge, height - 40f * s, Font.PLAIN, 15f * s, MenuView.TEXT_DIM, width - edge * 2);
        label(g, searchEditing ? "D-pad: Keys   A: Type   B: Done" : "A: Select   B: Back   L/R: Page   HOME: Return",
              edge, height - 15f * s, Font.PLAIN, 12f * s, MenuView.TEXT_DIM, width - edge * 2);
    }

    private void paintInstall(Graphics2D g, int width, int height, float s) {
        float panelWidth = Math.min(width - 64f * s, 780f * s), x = (width - panelWidth) / 2f, y = 155f * s;
        rounded(g, x, y, panelWidth, Math.max(200f * s, height - y - 95f * s), 24f * s, MenuView.CARD);
        label(g, "One-time setup", x + 24f * s, y + 50f * s, Font.BOLD, 26f * s, MenuView.TEXT, panelWidth - 48f * s);
        label(g, "Install an isolated Chromium WebRTC player and Xbox sign-in service.",
              x + 24f * s, y + 86f * s, Font.PLAIN, 15f * s, MenuView.TEXT_DIM, panelWidth - 48f * s);
        label(g, "Linux ARM64, x86-64, macOS and Windows x64",
              x + 24f * s, y + 113f * s, Font.PLAIN, 14f * s, MenuView.TEXT_DIM, panelWidth - 48f * s);
        // Install controls sit at index 1 after Close. The label changes while installing, but
        // activating it again is ignored by installRuntime.
        action(g, x + 24f * s, y + 142f * s, panelWidth - 48f * s, 48f * s,
               installing ? "Installing runtime..." : "Install / update Xbox Cloud Gaming", this::installRuntime, s, true);
    }

    private void paintSignIn(Graphics2D g, int width, int height, float s) {
        float panelWidth = Math.min(width - 64f * s, 820f * s), x = (width - panelWidth) / 2f, y = 155f * s;
        rounded(g, x, y, panelWidth, Math.max(230f * s, height - y - 93f * s), 24f * s, MenuView.CARD);
        label(g, pairing ? "Link your Microsoft account" : "Sign in to Xbox Cloud Gaming",
              x + 30f * s, y + 49f * s, Font.BOLD, 25f * s, MenuView.TEXT, panelWidth - 60f * s);
        if (pairing) {
            label(g, "Enter this code on another device", x + 30f * s, y + 85f * s, Font.PLAIN, 16f * s, MenuView.TEXT_DIM, panelWidth - 60f * s);
            rounded(g, x + 30f * s, y + 100f * s, panelWidth - 60f * s, 90f * s, 15f * s, MenuView.dark ? new Color(47, 61, 80) : new Color(222, 232, 244));
            g.setColor(MenuView.ACCENT); g.setFont(MenuView.font(Font.BOLD, Math.min(35f * s, panelWidth / 13f)));
            // The code is centred in a tinted box. Its font is capped at a thirteenth of the panel
            // width so long codes stay inside on narrow windows.
            center(g, loginCode, x + panelWidth / 2f, y + 156f * s);
            label(g, "Visit " + verificationUrl, x + 30f * s, y + 222f * s, Font.BOLD, 16f * s, MenuView.TEXT, panelWidth - 60f * s);
            action(g, x + 30f * s, y + 242f * s, (panelWidth - 70f * s) / 2f, 46f * s, "Copy code", this::copyCode, s, true);
            action(g, x + 40f * s + (panelWidth - 70f * s) / 2f, y + 242f * s, (panelWidth - 70f * s) / 2f, 46f * s, "I've signed in", () -> checkLogin(true), s, false);
        } else {
            label(g, "Use microsoft.com/link on your phone or another computer.", x + 30f * s, y + 85f * s, Font.PLAIN, 16f * s, MenuView.TEXT_DIM, panelWidth - 60f * s);
            label(g, "Your password is never entered into WII-UU.", x + 30f * s, y + 112f * s, Font.PLAIN, 15f * s, MenuView.TEXT_DIM, panelWidth - 60f * s);
            // With no backend the label reads "Connecting...", and activating it runs startLogin,
            // which retries connectBackend instead of requesting a code.
            action(g, x + 30f * s, y + 145f * s, panelWidth - 60f * s, 53f * s,
                   backend == null ? "Connecting..." : "Get login code", this::startLogin, s, true);
        }
    }

    private List<Game> filtered() {
        // A blank query returns a copy of every game. Otherwise the match is a case-insensitive
        // substring test against the trimmed query.
        if (query.isBlank()) return List.copyOf(games);
        String needle = query.toLowerCase(Locale.ROOT).trim();
        return games.stream().filter(game -> game.name().toLowerCase(Locale.ROOT).contains(needle)).toList();
    }

    private void paintLibrary(Graphics2D g, int width, int height, float s) {
        float edge = 32f * s, top = 140f * s, gap = 15f * s;
        float buttonWidth = Math.min(230f * s, (width - edge * 2 - gap * 3) / 4f);
        // The four toolbar buttons take indices 1 to 4 after Close, so the first game card is
        // always index 5. loadGames, page and finishSearch rely on this.
        action(g, edge, top, buttonWidth, 45f * s, "Search: " + (query.isBlank() ? "All games" : query), this::openSearch, s, false);
        action(g, edge + buttonWidth + gap, top, buttonWidth, 45f * s, "Reload", this::loadGames, s, false);
        action(g, edge + 2 * (buttonWidth + gap), top, buttonWidth, 45f * s, "Sign out", this::logout, s, false);
        action(g, edge + 3 * (buttonWidth + gap), top, buttonWidth, 45f * s, "Auto audio: " + (autoAudio() ? "On" : "Off"), this::toggleAutoAudio, s, false);

        float cardTop = 208f * s, footer = 75f * s;
        // Columns and rows use raw pixel size, not s. For 1280×720 that is 4 columns by 1 row, so
        // pageSize is 4.
        columns = width >= 1230 ? 4 : width >= 760 ? 3 : 2;
        rows = height >= 730 ? 2 : 1; pageSize = columns * rows;
        List<Game> visible = filtered();
        // total is a ceiling division with at least one page. For example 10 matches with pageSize
        // 6 gives (10+5)/6 = 2 pages. page is clamped because a narrower filter or a resize can
        // leave it past the end.
        int total = Math.max(1, (visible.size() + pageSize - 1) / pageSize); page = Math.max(0, Math.min(page, total - 1));
        float cardWidth = (width - edge * 2 - (columns - 1) * gap) / columns;
        float cardHeight = Math.max(93f * s, (height - cardTop - footer - (rows - 1) * gap) / rows);
        for (int item = 0; item < pageSize; item++) {
            // Games are sliced page by page. The loop stops early on a partly filled last page.
            int index = page * pageSize + item; if (index >= visible.size()) break;
            int column = item % columns, row = item / columns;
            card(g, edge + column * (cardWidth + gap), cardTop + row * (cardHeight + gap), cardWidth,
                 cardHeight, visible.get(index), s, index);
        }
        if (visible.isEmpty()) label(g, query.isBlank() ? "No available games yet" : "No titles match your search.", edge, cardTop + 65f * s, Font.BOLD, 22f * s, MenuView.TEXT, width - edge * 2);
        // The page counter shows 1-based numbering even when there are no games, as "0 games Page
        // 1 / 1".
        label(g, visible.size() + " games    Page " + (page + 1) + " / " + total, width - edge - 270f * s, top + 31f * s, Font.PLAIN, 13f * s, MenuView.TEXT_DIM, 270f * s);
    }

    private void paintSearch(Graphics2D g, int width, int height, float s) {
        // The flag stays set only while the overlay's own controls are drawn, so selectedFocus
        // reads searchFocus for them.
        paintingSearch = true;
        g.setColor(new Color(0, 0, 0, MenuView.dark ? 190 : 145)); g.fillRect(0, 0, width, height);
        // Clearing again drops the base-screen hits drawn underneath, so the keys start at index
        // 0.
        hits.clear();
        float panelWidth = Math.min(width - 48f * s, 720f * s), panelHeight = Math.min(height - 40f * s, 575f * s);
        float x = (width - panelWidth) / 2f, y = (height - panelHeight) / 2f;
        rounded(g, x, y, panelWidth, panelHeight, 24f * s, MenuView.CARD);
        label(g, "Find a game", x + 24f * s, y + 42f * s, Font.BOLD, 25f * s, MenuView.TEXT, panelWidth - 48f * s);
        rounded(g, x + 24f * s, y + 56f * s, panelWidth - 48f * s, 52f * s, 12f * s, MenuView.dark ? new Color(40, 48, 61) : new Color(219, 230, 240));
        label(g, query.isEmpty() ? "Type a game name..." : query, x + 38f * s, y + 91f * s, Font.PLAIN, 20f * s, MenuView.TEXT, panelWidth - 76f * s);
        // The 36 characters fill a 6×6 grid exactly, giving indices 0 to 35. Delete, Clear and
        // Done follow as 36, 37 and 38.
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"; int columnsCount = 6, rowsCount = 6; float gap = 7f * s;
        float keyWidth = (panelWidth - 48f * s - gap * (columnsCount - 1)) / columnsCount;
        // Key height shares the space left below the text box and above the action row, clamped
        // between 20s and 48s.
        float keyHeight = Math.max(20f * s, Math.min(48f * s, (panelHeight - 208f * s - gap * (rowsCount - 1)) / rowsCount)); float keysY = y + 126f * s;
        for (int index = 0; index < letters.length(); index++) {
            char letter = letters.charAt(index);
            // The character is captured per iteration, so each key types its own letter.
            action(g, x + 24f * s + (index % columnsCount) * (keyWidth + gap), keysY + (index / columnsCount) * (keyHeight + gap), keyWidth, keyHeight, String.valueOf(letter), () -> typeLetter(letter), s, false);
        }
        float actionY = keysY + rowsCount * (keyHeight + gap) + 9f * s, buttonWidth = (panelWidth - 58f * s) / 3f;
        action(g, x + 24f * s, actionY, buttonWidth, 43f * s, "Delete", this::erase, s, false);
        // Clear empties the query and returns to the first page of results.
        action(g, x + 29f * s + buttonWidth, actionY, buttonWidth, 43f * s, "Clear", () -> { query = ""; page = 0; repaint.run(); }, s, false);
        action(g, x + 34f * s + buttonWidth * 2, actionY, buttonWidth, 43f * s, "Done", this::finishSearch, s, true);
        paintingSearch = false;
    }

    /** Returns a cached cover image, or starts loading it in the background and returns null. */
    private BufferedImage cover(String url) {
        if (url == null || url.isEmpty()) return null;
        BufferedImage image = coverImages.get(url);
        if (image != null) return image;
        // requestedCovers.add returns false for a URL already queued, so each cover is downloaded
        // at most once at a time. Nothing new is queued after close.
        if (closed || !requestedCovers.add(url)) return null;
        coverLoader.execute(() -> {
            BufferedImage loaded = null;
            // Any failure, including a bad URI string, leaves result null. Only a repaint follows,
            // and the URL stays marked as requested.
            try { loaded = loadCover(URI.create(url)); } catch (Exception ignored) { }
            final BufferedImage result = loaded;
            SwingUtilities.invokeLater(() -> {
                // The cache is updated on the event thread. A download that finishes after close
                // is discarded.
                if (closed) return;
                if (result != null) {
                    // The cache holds at most 96 covers. When full, the oldest entry is removed
                    // from both the cache and requestedCovers, so it can be fetched again if it
                    // comes back into view.
                    if (coverImages.size() >= 96) {
                        String oldest = coverImages.keySet().iterator().next();
                        coverImages.remove(oldest); requestedCovers.remove(oldest);
                    }
                    coverImages.put(url, result);
                }
                repaint.run();
            });
        });
        return null;
    }
    private static BufferedImage loadCover(URI uri) throws IOException {
        // Only plain HTTPS images from the Microsoft store image host are fetched.
        if (!"https".equals(uri.getScheme()) || !"store-images.s-microsoft.com".equals(uri.getHost())
            || uri.getRawUserInfo() != null || uri.getPort() != -1) throw new IOException("Untrusted Xbox cover image origin");
        // Redirects are refused, so the host check above also covers the final response. Connect
        // and read each time out after 4.5 seconds.
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(4500); connection.setReadTimeout(4500);
        connection.setRequestProperty("User-Agent", "WII-UU-Xbox-Catalog");
        try {
            // A declared length over 2 MiB is rejected up front. An unknown length (-1) passes
            // here and is limited by the read loop.
            if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > 2L*1024*1024) return null;
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int count;
                while ((count = input.read(buffer)) != -1) {
                    // The running total is checked before each write, so at most 2 MiB is ever
                    // buffered even when the server sends no Content-Length.
                    if (bytes.size() + count > 2L*1024*1024) return null;
                    bytes.write(buffer, 0, count);
                }
                try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                    // The decoder is picked from the image bytes, not from the URL, and the stream
                    // is dropped when no installed reader recognises them.
                    Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
                    if (!readers.hasNext()) return null;
                    ImageReader reader = readers.next();
                    try {
                        reader.setInput(stream); int width = reader.getWidth(0), height = reader.getHeight(0);
                        // Dimensions come from the image header before decoding, so images over
                        // 8192 pixels on either side are refused without being decoded.
                        if (width < 1 || height < 1 || width > 8192 || height > 8192) return null;
                        ImageReadParam param = reader.getDefaultReadParam();
                        // Cover art is only drawn at card size, so subsample oversized
                        // images instead of decoding them at full resolution.
                        int step = Math.max(1, Math.max(width / 420, height / 250));
                        param.setSourceSubsampling(step, step, 0, 0);
                        return reader.read(0, param);
                    } finally { reader.dispose(); }
                }
            }
        } finally { connection.disconnect(); }
    }
    /**
     * The query is capped at 72 characters. Typing or erasing resets to page 0 so results start
     * from the first match.
     */
    private void typeLetter(char letter) { if (query.length() < 72) { query += letter; page = 0; repaint.run(); } }
    private void erase() { if (!query.isEmpty()) { query = query.substring(0, query.length() - 1); page = 0; repaint.run(); } }
    /**
     * Autoplay defaults to on when the config has no value.
     */
    private boolean autoAudio() { return this.config.getBool("xcloud.audioAutoplay", true); }
    private void toggleAutoAudio() {
        // The setting is saved at once. startGame reads it for both the URL and the Chromium
        // flags, so a running stream keeps its old setting.
        this.config.set("xcloud.audioAutoplay", Boolean.toString(!autoAudio())); this.config.save();
        status = "Xbox audio autoplay " + (autoAudio() ? "enabled" : "disabled") + ". Applies to the next stream.";
        repaint.run();
    }
    /**
     * hits is cleared so no base-screen index is used before the overlay is painted. Focus starts
     * on the A key.
     */
    private void openSearch() { searchEditing = true; hits.clear(); searchFocus = 0; repaint.run(); }
    /**
     * Focus returns to the Search button (index 1) when the library is empty, otherwise to the
     * first card (index 5), and results restart on page 0.
     */
    private void finishSearch() { searchEditing = false; hits.clear(); focus = games.isEmpty() ? 1 : 5; page = 0; repaint.run(); }

    /**
     * The caller uses this to route raw key events here only while the search overlay is open.
     */
    boolean wantsKeys() { return searchEditing; }
    /**
     * Returns true when the key was consumed. Keys outside this set, and every key outside search
     * mode, are passed back to the caller.
     */
    boolean keyPressed(KeyEvent event) {
        if (!searchEditing) return false;
        switch (event.getKeyCode()) {
            case KeyEvent.VK_LEFT -> navigate(-1, 0); case KeyEvent.VK_RIGHT -> navigate(1, 0);
            case KeyEvent.VK_UP -> navigate(0, -1); case KeyEvent.VK_DOWN -> navigate(0, 1);
            case KeyEvent.VK_BACK_SPACE -> erase(); case KeyEvent.VK_ESCAPE, KeyEvent.VK_ENTER -> finishSearch();
            default -> { return false; }
        }
        return true;
    }
    boolean keyTyped(char character) {
        if (!searchEditing) return false;
        // Physical typing accepts any printable character, not just the on-screen A–Z and 0–9, and
        // typeLetter still applies the length cap.
        if (character >= 32 && !Character.isISOControl(character)) typeLetter(character);
        return true;
    }

    void navigate(int deltaX, int deltaY) {
        if (hits.isEmpty()) return;
        // The stored index is clamped first, since it may predate the latest, shorter hits list.
        int current = Math.max(0, Math.min(searchEditing ? searchFocus : focus, hits.size() - 1));
        Rectangle2D from = hits.get(current).area(); double fromX = from.getCenterX(), fromY = from.getCenterY();
        double bestCost = Double.MAX_VALUE; int target = -1;
        // Pick the nearest target on the requested side, weighting off-axis distance more heavily.
        for (int index=0; index<hits.size();index++) {
            if (index == current) continue;
            Rectangle2D next = hits.get(index).area(); double dx = next.getCenterX()-fromX, dy = next.getCenterY()-fromY;
            // Only controls whose centre lies more than one pixel toward the requested side
            // qualify, so items level with the current one are skipped.
            if ((deltaX != 0 && dx * deltaX <= 1) || (deltaY != 0 && dy * deltaY <= 1)) continue;
            double primary = deltaX != 0 ? Math.abs(dx) : Math.abs(dy);
            double secondary = deltaX != 0 ? Math.abs(dy) : Math.abs(dx);
            // Off-axis distance costs 2.2 times as much. Moving right, a control 200 px right on
            // the same row costs 200, while one 60 px right and 70 px down costs 60 + 154 = 214,
            // so the same-row control wins.
            double cost = primary + secondary * 2.2;
            if (cost < bestCost) { bestCost = cost; target = index; }
        }
        // With no control in that direction, up from a card (index above 4) goes to the previous
        // page and down goes to the next page. Otherwise a bump sound plays.
        if (target < 0) {
            if (deltaY != 0 && !searchEditing && signedIn && deltaY < 0 && focus > 4) page(-1);
            else if (deltaY != 0 && !searchEditing && signedIn && deltaY > 0) page(1);
            else Sfx.bump();
            return;
        }
        if (searchEditing) searchFocus = target; else focus = target; Sfx.move(); repaint.run();
    }
    /**
     * Does nothing when the index is outside the latest hits. Otherwise it plays the select sound
     * and runs that control's action.
     */
    void activate() { int selected = searchEditing ? searchFocus : focus; if (hits.isEmpty() || selected < 0 || selected >= hits.size()) return; Sfx.select(); hits.get(selected).action().run(); }
    void page(int direction) {
        if (!signedIn || searchEditing) return;
        List<Game> visible = filtered();
        // pageSize is floored at 1, so a zero page size cannot divide by zero. The step is ±1
        // whatever the magnitude of direction.
        int total = Math.max(1, (visible.size() + Math.max(1, pageSize) - 1) / Math.max(1, pageSize));
        int next = Math.max(0, Math.min(total - 1, page + Integer.signum(direction)));
        if (next == page) { Sfx.bump(); return; }
        // Changing page moves focus to index 5, the first card on the new page.
        page = next; focus = 5; Sfx.move(); repaint.run();
    }
    /**
     * B first closes the search overlay and only exits the screen when search is not open.
     */
    void back() { if (searchEditing) finishSearch(); else { Sfx.back(); exit.run(); } }
    /**
     * The first hit containing the point gets focus and is activated. During search only overlay
     * controls are in hits.
     */
    void click(int x, int y) { for (int index = 0; index < hits.size(); index++) if (hits.get(index).area().contains(x, y)) { if (searchEditing) searchFocus = index; else focus = index; activate(); return; } }

    private void installRuntime() {
        // Both the local flag and the runtime's own state block a second install.
        if (installing || XboxCloudRuntime.installing()) return;
        installing = true; status = "Installing Xbox Cloud Gaming components..."; repaint.run();
        // Progress messages arrive on the installer's thread and are moved to the event thread.
        // Once the runtime no longer reports installing, the backend is started if the install
        // left it ready.
        XboxCloudRuntime.install(config, message -> SwingUtilities.invokeLater(() -> {
            if(closed)return;
            this.status = message; if (!XboxCloudRuntime.installing()) {
                installing = false; if (XboxCloudRuntime.ready(config)) connectBackend(); }
            repaint.run();
        }));
    }

    private void connectBackend() {
        // Returns early when a backend exists, one is starting, the screen is closed or the
        // runtime is missing. This lets startLogin and loadGames call it freely.
        if (backend != null || startingBackend || closed || !XboxCloudRuntime.ready(config)) return;
        startingBackend = true; status = "Starting local Xbox service..."; repaint.run();
        // The Backend constructor blocks for up to 15 seconds waiting for its handshake, so it
        // runs off the event thread.
        CompletableFuture.runAsync(() -> {
            try {
                Path home = XboxCloudRuntime.home(config);
                XboxCloudRuntime.syncBundledService(config);
                Path data = Files.createDirectories(config.userHome().resolve("xcloud"));
                Backend created = new Backend(home, data, message -> SwingUtilities.invokeLater(() -> onMessage(message)));
                SwingUtilities.invokeLater(() -> {
                    // If the screen closed while the backend was starting, the new process is shut
                    // down instead of being kept.
                    startingBackend = false; if(closed){created.close();return;} backend = created; status = "Ready. Sign in with Microsoft to continue.";
                    command("signedIn", reply -> {
                        // A stored session skips pairing. It reloads games when already signed in,
                        // or finishes login otherwise. A signed-out reply resets the status unless
                        // a pairing code is already shown.
                        if (Boolean.TRUE.equals(reply.get("signedIn"))) {
                            if (signedIn) loadGames(); else completeLogin();
                        } else if (!pairing) {
                            signedIn = false; status = "Ready. Sign in with Microsoft to continue."; }
                        repaint.run();
                    }); repaint.run();
                });
            } catch (Exception ex) {
                // Startup failures, including a handshake timeout, only update the status. backend
                // stays null, so later actions try connecting again.
                SwingUtilities.invokeLater(() -> { startingBackend = false; if(!closed){ status="Xbox service failed to start: "+ex.getMessage(); repaint.run(); } });
            }
        });
    }

    private void onMessage(Map<String, Object> message) {
        if (closed) return;
        String event = MiniJson.string(message.get("event"));
        if ("code".equals(event)) {
            String code = MiniJson.string(message.get("code")), url = MiniJson.string(message.get("url"));
            // A blank code leaves pairing unchanged and returns before the repaint at the end.
            if (code == null || code.isBlank()) { status = "Microsoft returned an invalid login code."; return; }
            loginCode = code;
            if (url != null && (url.equals("https://www.microsoft.com/link") || url.equals("https://microsoft.com/link"))) verificationUrl = url;
            pairing = true; status = "Waiting for your approval at " + verificationUrl;
            // Pairing also starts the three-second poll, in case the backend's signedIn event is
            // missed.
            pairingStatusTimer.start();
            focus = 1;
        } else if ("signedIn".equals(event)) completeLogin();
        else if ("authError".equals(event)) {
            pairing = false; pairingStatusTimer.stop(); status = "Microsoft sign-in failed: " + MiniJson.string(message.get("message"));
        } else if ("streamEnded".equals(event)) {
            // Only acts while a browser is tracked. stopGame sends the stop command and clears
            // browser.
            if (browser != null) { stopGame(); status = "Xbox ended the stream. Choose another game."; }
        } else if ("ended".equals(event)) {
            // The reader thread has ended, so backend is cleared. Reload then goes through
            // loadGames to connectBackend for a new process.
            pairingStatusTimer.stop(); backend = null; pairing = false; loginCode = ""; games.clear();
            status = "The local Xbox service stopped. Select Reload to reconnect.";
        }
        repaint.run();
    }

    private void completeLogin() {
        // Returns early if already signed in, so the poll, the event and the startup check cannot
        // load games twice. Focus goes to Close until loadGames moves it to the first card.
        if (signedIn) return; signedIn = true; pairing = false; pairingStatusTimer.stop(); loginCode = ""; focus = 0;
        status = "Microsoft sign-in complete. Loading Xbox games..."; loadGames();
    }

    /** Asks the backend whether pairing has finished; only user-initiated checks report pending or failed states. */
    private void checkLogin(boolean userInitiated) {
        if (closed || !pairing || backend == null) return;
        // Timer ticks and button presses both come through here. The reply is re-checked against
        // closed and pairing on the event thread, since either may change while the call is
        // pending.
        backend.call("signedIn").whenComplete((reply, error) -> SwingUtilities.invokeLater(() -> {
            if (closed || !pairing) return;
            if (error != null) {
                if (userInitiated) status = "Couldn't check Microsoft sign-in: " + error.getMessage();
            } else if (Boolean.TRUE.equals(reply.get("signedIn"))) completeLogin();
            else if (userInitiated) status = "Microsoft has not finished authorizing this device yet. Waiting for approval...";
            repaint.run();
        }));
    }

    /**
     * Runs the backend command and applies the reply on the event thread. Failures become status
     * text prefixed with the command name, and onSuccess runs only for successful replies.
     */
    private void command(String name, java.util.function.Consumer<Map<String, Object>> onSuccess) {
        if (backend == null) { status = "Xbox service is not running."; repaint.run(); return; }
        backend.call(name).whenComplete((reply, error) -> SwingUtilities.invokeLater(() -> {
            if (closed) return;
            if (error != null) { status = name + ": " + error.getMessage(); repaint.run(); }
            else { onSuccess.accept(reply); repaint.run(); }
        }));
    }

    private void startLogin() {
        if (backend == null) { connectBackend(); return; }
        status = "Requesting a Microsoft pairing code...";
        // The code itself arrives later as a code event. If that event came first, pairing is
        // already true and its status is left as is.
        command("auth", reply -> { if (!pairing) status = "Waiting for Microsoft's device-code response..."; });
    }

    private void copyCode() {
        if (loginCode.isBlank()) return;
        // The clipboard can be missing in headless setups or busy with another owner. Either case
        // becomes a status message.
        try { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(loginCode), null); status = "Code copied to clipboard."; }
        catch (IllegalStateException | HeadlessException ignored) { status = "Could not copy code; enter it manually."; }
        repaint.run();
    }

    private void loadGames() {
        if (backend == null) { connectBackend(); return; }
        status = "Loading available Xbox Cloud Gaming titles...";
        command("games", reply -> {
            games.clear();
            for (Object item : MiniJson.array(reply.get("games"))) {
                // Entries without a non-blank id and name are skipped. A missing cover becomes an
                // empty string, which cover treats as no image.
                Map<?, ?> raw = MiniJson.object(item); String id=MiniJson.string(raw.get("id")), name=MiniJson.string(raw.get("name")), cover=MiniJson.string(raw.get("cover"));
                if (id != null && !id.isBlank() && name != null && !name.isBlank()) games.add(new Game(id, name, cover == null ? "" : cover));
            }
            // Titles are sorted case-insensitively by name. page and focus are reset so the first
            // card of page 1 is selected.
            games.sort(Comparator.comparing(Game::name, String.CASE_INSENSITIVE_ORDER));
            page = 0; focus = 5; status = games.size() + " playable games available.";
        });
    }

    private void logout() {
        // A running stream is stopped first, so the logout command follows the stream's stop
        // command.
        if (browser != null && browser.isAlive()) stopGame();
        command("logout", reply -> { signedIn = false; pairing = false; pairingStatusTimer.stop(); loginCode=""; games.clear(); page=0; focus=1; query=""; status="Signed out. Get a new Microsoft login code to continue."; });
    }

    private void startGame(Game game) {
        if (closed || backend == null || !signedIn) return;
        if (browser != null && browser.isAlive()) { status = "A cloud stream is already running."; repaint.run(); return; }
        try {
            // The page is served by the backend on the loopback port it reported. The title id is
            // URL-encoded, and the secret goes in the fragment, which browsers do not send in the
            // HTTP request.
            String url = "http://127.0.0.1:" + backend.port + "/?title="
                + URLEncoder.encode(game.id(), StandardCharsets.UTF_8) + "&autoAudio=" + (autoAudio() ? "1" : "0")
                + "#" + backend.secret;
            // A separate persistent Chromium profile under the user's xcloud directory.
            Path profile = Files.createDirectories(config.userHome().resolve("xcloud/chrome-profile"));
            ProcessBuilder builder = new ProcessBuilder(XboxCloudRuntime.chromium(config).toString(),
                "--user-data-dir=" + profile.toAbsolutePath(), "--app=" + url,
                "--no-first-run", "--disable-sync", "--disable-background-networking", "--disable-infobars");
            // The autoplay flag is added only when autoplay is enabled, matching autoAudio=1 in
            // the URL.
            if (autoAudio()) builder.command().add("--autoplay-policy=no-user-gesture-required");
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
            // browser is set before forwarding starts, because the forwarding task skips ticks
            // while browser is null or dead.
            Process process = builder.start(); browser = process; PluginStore.trackExternal(config, entry, process);
            startControllerForwarding();
            status = "Streaming " + game.name() + " in Chromium. Return here to select another game.";
            process.onExit().thenRun(() -> SwingUtilities.invokeLater(() -> {
                // Cleanup runs only if this is still the tracked browser. After stopGame or a
                // newer launch, the old process's exit changes nothing.
                if (browser == process) { browser = null; stopControllerForwarding(); if(!closed){ status="Stream closed. Choose another game."; command("stop", reply -> repaint.run()); repaint.run(); } }
            }));
        } catch (Exception ex) { status = "Could not start Chromium: " + ex.getMessage(); }
        repaint.run();
    }

    /** Sends controller state to the backend about 30 times per second while a stream is running. */
    private void startControllerForwarding() {
        // Any earlier task is cancelled first, so at most one forwarding loop runs.
        if (controllerTask != null) controllerTask.cancel(false);
        controllerTask = controllerSender.scheduleAtFixedRate(() -> {
            try {
                Backend current = backend; Process currentBrowser = browser;
                // Each tick re-reads the current backend and browser, and skips sending once the
                // screen is closed or the browser has exited.
                if (closed || current == null || currentBrowser == null || !currentBrowser.isAlive()) return;
                current.sendControllers(controllerFrames.get());
            } catch (RuntimeException | IOException ignored) {
                // A transient IPC failure must not cancel the scheduled task.
            }
        }, 0, 33, TimeUnit.MILLISECONDS);
    }
    private void stopControllerForwarding() {
        if (controllerTask != null) controllerTask.cancel(false);
        controllerTask = null;
    }

    private void stopGame() {
        stopControllerForwarding();
        Process process = browser;
        if (process != null && process.isAlive()) {
            // Child processes are destroyed before the browser itself, since Chromium runs its
            // work in descendant processes.
            process.descendants().forEach(ProcessHandle::destroy); process.destroy();
        }
        // stopGame clears browser itself, so the later onExit callback for this process finds a
        // mismatch and skips its own stop command.
        browser = null; command("stop", reply -> status = "Xbox stream stopped.");
    }

    @Override public void close() {
        if (closed) return;
        // Safe to call twice, since the second call returns at once. The poll and the forwarder
        // are stopped before processes are killed, so neither touches a dying backend.
        closed = true; pairingStatusTimer.stop(); stopControllerForwarding(); controllerSender.shutdownNow();
        Process process = browser;
        if (process != null && process.isAlive()) { process.descendants().forEach(ProcessHandle::destroy); process.destroy(); }
        browser = null; if (backend != null) backend.close(); hits.clear(); games.clear();
        // shutdownNow interrupts queued downloads. A download already finished still posts to the
        // event thread, where the closed check discards it.
        coverLoader.shutdownNow(); coverImages.clear(); requestedCovers.clear();
    }

    /** Thin stdio JSON-RPC client for service.cjs. */
    private static final class Backend implements AutoCloseable {
        private final Process process; private final BufferedWriter input;
        private final AtomicInteger ids = new AtomicInteger();
        /**
         * Futures waiting for a reply, keyed by the request id written in each command line.
         */
        private final ConcurrentHashMap<Integer, CompletableFuture<Map<String, Object>>> pending = new ConcurrentHashMap<>();
        private final java.util.function.Consumer<Map<String, Object>> events;
        /**
         * port and secret are written by the reader thread during the ready handshake and read
         * later by startGame.
         */
        private volatile int port; private volatile String secret;
        private final CompletableFuture<Boolean> ready = new CompletableFuture<>();

        Backend(Path home, Path data, java.util.function.Consumer<Map<String, Object>> events) throws IOException, InterruptedException {
            this.events = events;
            // Runs service.cjs with the node executable, passing the runtime home and data
            // directories. stderr is appended to backend.log in the runtime home.
            this.process = new ProcessBuilder("node", home.resolve("service.cjs").toString(), home.toString(), data.toString())
                .directory(home.toFile()).redirectError(ProcessBuilder.Redirect.appendTo(home.resolve("backend.log").toFile())).start();
            this.input = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(this::read, "pritalio-xcloud-backend"); reader.setDaemon(true); reader.start();
            // Waits up to 15 seconds for a valid ready message. A timeout or a bad handshake kills
            // the process and throws.
            try { ready.get(15, TimeUnit.SECONDS); }
            catch (Exception ex) { process.destroyForcibly(); throw new IOException("Xbox backend did not become ready (see backend.log)", ex); }
        }

        private void read() {
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = output.readLine()) != null) {
                    // Lines that are not JSON objects are skipped and do not end the reader.
                    Map<String, Object> message; try { message = MiniJson.object(MiniJson.parse(line)); } catch (RuntimeException ignored) { continue; }
                    if ("ready".equals(message.get("event"))) {
                        Double value = MiniJson.number(message.get("port")); port = value == null ? 0 : value.intValue();
                        secret = MiniJson.string(message.get("secret"));
                        // The handshake needs a positive port and a secret of exactly 64 lowercase
                        // hex characters. Anything else fails the constructor's wait.
                        if (port <= 0 || secret == null || !secret.matches("[a-f0-9]{64}")) ready.completeExceptionally(new IOException("Invalid backend handshake"));
                        else ready.complete(true);
                    } else {
                        Double value = MiniJson.number(message.get("id"));
                        // Messages with a numeric id answer a call. An ok of true yields the
                        // result object, and anything else fails the future with the error text.
                        // Messages without an id are events.
                        if (value != null) {
                            CompletableFuture<Map<String, Object>> future = pending.remove(value.intValue());
                            if (future != null) {
                                if (Boolean.TRUE.equals(message.get("ok"))) future.complete(MiniJson.object(message.get("result")));
                                else future.completeExceptionally(new IOException(String.valueOf(message.getOrDefault("error", "Unknown Xbox error"))));
                            }
                        } else events.accept(message);
                    }
                }
            } catch (IOException ignored) {
                // A read failure ends the backend the same way as the end of its output.
            } finally {
                // Completing ready here has no effect once the handshake has succeeded. It only
                // releases a constructor still waiting.
                ready.completeExceptionally(new IOException("Backend ended unexpectedly"));
                for (CompletableFuture<Map<String, Object>> future : pending.values()) future.completeExceptionally(new IOException("Xbox backend exited"));
                // Every waiting call fails, and the UI gets a synthetic ended event, whether the
                // output closed normally or failed.
                pending.clear(); events.accept(Map.of("event", "ended"));
            }
        }

        /**
         * Synchronized with sendControllers, so lines from the event thread and the forwarder
         * thread never interleave on stdin.
         */
        synchronized CompletableFuture<Map<String, Object>> call(String cmd) {
            int id = ids.incrementAndGet(); CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();
            // The future is registered before writing, so a reply that arrives at once still finds
            // it.
            pending.put(id, future);
            try {
                // Only this fixed set of commands may be sent from the native UI.
                if (!List.of("auth", "games", "signedIn", "logout", "stop").contains(cmd)) throw new IOException("Unsupported native UI command");
                // Only the listed names reach the JSON text, and none of them needs escaping.
                input.write("{\"id\":" + id + ",\"cmd\":\"" + cmd + "\"}\n"); input.flush();
            }
            catch (IOException ex) { pending.remove(id); future.completeExceptionally(ex); }
            // Each call fails with a timeout if no reply arrives within 75 seconds.
            return future.orTimeout(75, TimeUnit.SECONDS);
        }

        synchronized void sendControllers(List<Map<String, Object>> pads) throws IOException {
            // A one-way event with no id, so the service sends no reply for it.
            input.write("{\"event\":\"managedPads\",\"pads\":" + XboxCloudPadBridge.json(pads) + "}\n"); input.flush();
        }

        @Override public void close() {
			// Asks the process to stop, then checks right away, without waiting, and forces
			// termination if it is still running.
			process.destroy();
			if (process.isAlive()) process.destroyForcibly();
		}
    }
}
