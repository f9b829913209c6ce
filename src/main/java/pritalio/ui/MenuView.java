/*
 * Runs the main window's menu and is the single receiver of its input. Keys, mouse clicks, the
 * wheel and the routed pad actions (navigate, activate, back, page, pressed) go first to the open
 * overlay, if there is one; otherwise they move focus across a row of icons and a scrolling row of
 * tiles. Each overlay is an anonymous adapter over a screen, and each adapter keeps a closed flag
 * that its open() reports. tick polls that flag after every input and on a 16 ms timer while the
 * overlay animates, then drops the overlay and turns the menu's sound back on. Painting records
 * the on-screen rectangles of the icons and of the visible tiles, and mouse clicks and paging read
 * them back. The class also answers the gamepad server's and split play's queries, and it carries
 * a migration from its playback through to a moved or newly picked profile.
 */
package pritalio.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import pritalio.core.BuildInfo;
import pritalio.core.Changelog;
import pritalio.core.Config;
import pritalio.core.Game;
import pritalio.core.IntegrationApi;
import pritalio.core.Library;
import pritalio.core.OpenBased;
import pritalio.core.PluginStore;
import pritalio.engine.SettingsPanel;
import pritalio.input.InputRouter;
import pritalio.input.PadButton;
import pritalio.net.GamepadServer;
import pritalio.net.SplitPlay;

/**
 * The main window's menu: a row of tiles over MenuPainter's background, with four icons (gamepad
 * info, settings, refresh and power) above it. It hosts one overlay at a time, hands it the input,
 * and keeps repainting while the overlay animates.
 */
public final class MenuView extends JPanel implements InputRouter.MenuActions, IntegrationApi.Controls,
        GamepadServer.Host, SplitPlay.Games {
    /**
     * The theme is static, so every instance and the package's painters share one palette.
     * palette() replaces it.
     */
    static boolean dark;
    static Color TEXT, TEXT_DIM, ACCENT, CARD;
    private static Map<String, Color> colours;
    private static final UiFonts FONTS = new UiFonts(UiFonts.choose("Nunito", "Segoe UI", "DejaVu Sans"));

    static {
        // Runs before any instance exists, so the static colours are never null when font or
        // colour helpers are first used.
        palette(false);
    }

    /** Takes the light or dark roles of MenuPalette. */
    static void palette(boolean dark) {
        MenuView.dark = dark;
        colours = MenuPalette.colours(dark);
        TEXT = colours.get("text");
        TEXT_DIM = colours.get("text-dim");
        ACCENT = colours.get("accent");
        CARD = colours.get("card");
    }

    static Font font(int style, float size) {
        return FONTS.font(style, size);
    }

    static Color bgTop() {
        return colours.get("background-top");
    }

    static Color bgBottom() {
        return colours.get("background-bottom");
    }

    /** Something the menu shows over itself, given the input while it is open. */
    interface Overlay {
        void paint(Graphics2D g, int width, int height);

        /** False once the overlay is done; polled as it repaints. */
        boolean open();

        /** True while it hides the whole menu, which then isn't painted. */
        default boolean covers() { return false; }

        /** True while it needs repainting on its own. */
        default boolean animating() { return false; }

        default void navigate(int dx, int dy) { }

        default void activate() { }

        default void back() { }

        default void page(int delta) { }

        /** A key; one it consumes isn't also taken as a menu action. */
        default void keyPressed(KeyEvent event) { }

        default void keyReleased(KeyEvent event) { }

        default void keyTyped(char character) { }

        default void click(int x, int y, int clicks) { }

        default void wheel(int rotation) { }

        default boolean pressed(PadButton button, boolean down) { return false; }
    }

    /** One tile of the row: its title, a line under it, and what choosing it does. */
    record Tile(String title, String detail, Runnable action) {
    }

    private static final MenuPainter.Icon[] ICONS = MenuPainter.Icon.values();

    private final Config config;
    private final InputRouter router;
    private final Library library;
    /** The name of the profile playing. */
    private String player;
    private final List<Tile> tiles = new ArrayList<>();
    /**
     * Rectangles of the tiles drawn at the last paint, visible ones only. Entry i is tile
     * firstVisible + i.
     */
    private final List<Rectangle> tileBounds = new ArrayList<>();
    /**
     * Rectangles of the icons from the last paint, one per MenuPainter.Icon, in the same order as
     * ICONS.
     */
    private final Rectangle[] iconBounds = new Rectangle[ICONS.length];
    /**
     * Fires tick about sixty times a second, but only while an overlay reports animating.
     */
    private final Timer animation = new Timer(16, event -> tick());
    private Overlay overlay;
    private GamepadServer gamepad;
    private SplitPlay split;
    /** Repaints now and then while split play may lend this computer out. */
    private final Timer lendingWatch = new Timer(2000, event -> repaint());
    /** The migration being shown, until endMigration. */
    private MigrationPanel.Playback migration;
    private BufferedImage background;
    /** The focused tile, or, when onIcons, the focused icon. */
    private int focus;
    /**
     * Chooses which row focus indexes: ICONS when true, tiles when false.
     */
    private boolean onIcons;
    /**
     * Index of the leftmost tile shown. paintTiles moves it so that the focused tile stays in
     * view.
     */
    private int firstVisible;
    private boolean gamepadInfo;
    private String toast;
    /**
     * The time, in epoch milliseconds, after which paintMenu stops drawing the toast.
     */
    private long toastUntil;
    private final Timer toastTimer = new Timer(4000, event -> repaint());

    public MenuView(Config config, InputRouter router) {
        this.config = config;
        this.router = router;
        library = new Library(config);
        // The library is scanned and the tiles are built before the change listener is added, so
        // the first build runs on the constructing thread. Later changes hop to the event thread,
        // where painting reads the tiles.
        library.rescan();
        rebuildTiles();
        library.onChange(() -> SwingUtilities.invokeLater(this::rebuildTiles));
        // The timer fires once, four seconds after a toast, to repaint the menu without it.
        toastTimer.setRepeats(false);
        player = playerName(config);
        // The saved theme replaces the static light default before the first paint.
        palette(config.getBool("ui.dark", false));
        setFocusable(true);
        setPreferredSize(new Dimension(1280, 720));
        // Empty rectangles stand in until the first paint, so a click before then matches no icon
        // rather than hitting a null.
        for (int i = 0; i < iconBounds.length; i++) iconBounds[i] = new Rectangle();
        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent event) {
                // F1 opens Settings, in the menu and during a game.
                if (event.getKeyCode() == KeyEvent.VK_F1) {
                    settings();
                    return;
                }
                if (overlay != null) {
                    overlay.keyPressed(event);
                    // tick runs after every key handed to the overlay, so an overlay that closed
                    // itself on that key is dropped at once.
                    tick();
                    // What the overlay leaves goes to it as the menu's own actions.
                    if (event.isConsumed()) return;
                }
                switch (event.getKeyCode()) {
                    case KeyEvent.VK_UP -> navigate(0, -1);
                    case KeyEvent.VK_DOWN -> navigate(0, 1);
                    case KeyEvent.VK_LEFT -> navigate(-1, 0);
                    case KeyEvent.VK_RIGHT -> navigate(1, 0);
                    case KeyEvent.VK_ENTER, KeyEvent.VK_SPACE -> activate();
                    case KeyEvent.VK_ESCAPE, KeyEvent.VK_BACK_SPACE -> back();
                    case KeyEvent.VK_PAGE_UP -> page(-1);
                    case KeyEvent.VK_PAGE_DOWN -> page(1);
                    case KeyEvent.VK_F5 -> refresh();
                    case KeyEvent.VK_V -> {
                        // V opens the visualizer only from the bare menu. The visualizer consumes
                        // V itself to close.
                        if (overlay == null) visualizer();
                    }
                    case KeyEvent.VK_P -> {
                        if (overlay == null) MigrationPanel.preview(MenuView.this);
                    }
                    default -> { }
                }
            }

            @Override public void keyReleased(KeyEvent event) {
                if (overlay != null) overlay.keyReleased(event);
            }

            @Override public void keyTyped(KeyEvent event) {
                if (overlay != null && event.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                    overlay.keyTyped(event.getKeyChar());
                    tick();
                }
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent event) {
                requestFocusInWindow();
                if (overlay != null) {
                    overlay.click(event.getX(), event.getY(), event.getClickCount());
                    tick();
                    return;
                }
                for (int i = 0; i < iconBounds.length; i++) {
                    if (iconBounds[i].contains(event.getPoint())) {
                        onIcons = true;
                        focus = i;
                        activate();
                        return;
                    }
                }
                for (int i = 0; i < tileBounds.size(); i++) {
                    if (tileBounds.get(i).contains(event.getPoint())) {
                        onIcons = false;
                        // The matched rectangle's index is relative to the first visible tile, so
                        // firstVisible is added to get the tile's index.
                        focus = firstVisible + i;
                        activate();
                        return;
                    }
                }
            }
        });
        addMouseWheelListener(event -> {
            if (overlay != null) {
                overlay.wheel(event.getWheelRotation());
                tick();
            } else if (event.getWheelRotation() != 0) {
                // Only the sign is used, so a fast spin still moves one tile at a time.
                navigate(Integer.signum(event.getWheelRotation()), 0);
            }
        });
    }

    /** Opens the main window with a menu filling it; {@code console} means full screen, undecorated. */
    public static MenuView open(Config config, InputRouter router, boolean console) {
        var view = new MenuView(config, router);
        var frame = new JFrame("WII-UU");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(view);
        frame.setUndecorated(console);
        if (console) {
            // In console mode, the frame first takes the whole screen's bounds and is then
            // maximised as well.
            if (frame.getGraphicsConfiguration() != null) frame.setBounds(frame.getGraphicsConfiguration().getBounds());
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        } else {
            frame.setMinimumSize(new Dimension(960, 540));
            frame.pack();
            frame.setLocationRelativeTo(null);
        }
        // The router gets this menu before the frame shows, so pad input arriving at once has
        // somewhere to go.
        router.setMenu(view);
        MenuAudio.get().play(true);
        frame.setVisible(true);
        view.requestFocusInWindow();
        return view;
    }

    /** Shows {@code next} over the menu until it says it is done. */
    void open(Overlay next) {
        overlay = next;
        // The menu's sound is paused while a game runs and plays under every other overlay.
        MenuAudio.get().play(!(next instanceof GameScreen));
        requestFocusInWindow();
        // The timer is started here even for an overlay that does not animate; the first tick
        // stops it again.
        animation.start();
        repaint();
    }

    Overlay overlay() {
        return overlay;
    }

    /** Closes the overlay once it is done, and stops repainting when nothing moves. */
    private void tick() {
        // The closed check comes first, so a finished overlay is removed before the timer
        // decision. Otherwise the timer would follow a stale overlay.
        if (overlay != null && !overlay.open()) {
            overlay = null;
            MenuAudio.get().play(true);
            requestFocusInWindow();
        }
        if (overlay == null || !overlay.animating()) animation.stop();
        // An overlay can start animating later, for example when the cinema begins a transition;
        // this restarts the timer that an earlier tick stopped.
        if (overlay != null && overlay.animating() && !animation.isRunning()) animation.start();
        repaint();
    }

    /** Shows a message at the bottom of the menu for a few seconds. */
    void toast(String message) {
        toast = message;
        toastUntil = System.currentTimeMillis() + 4000;
        // restart resets the four seconds, so a second toast gets its full time instead of
        // vanishing with the first one's timer.
        toastTimer.restart();
        repaint();
    }

    /** A tile for each game of the library. */
    private void rebuildTiles() {
        tiles.clear();
        // Games come grouped by the snapshot map's values, in that map's iteration order, followed
        // by the fixed tiles in the order added here.
        for (var games : library.snapshot().games().values()) {
            for (var game : games) {
                tiles.add(new Tile(game.name(), game.system().name(), () -> GameScreen.play(this, config, router, game)));
            }
        }
        tiles.add(new Tile("Cinema", "Videos from OpenBased", this::cinema));
        for (var app : PluginStore.entries(config)) {
            // The cloud gaming entry gets its own screen. Every other plugin opens as a native
            // app.
            if (app.id().equals(PluginStore.XBOX_CLOUD)) tiles.add(new Tile(app.name(), "Play in the cloud", () -> xboxCloud(app)));
            else tiles.add(new Tile(app.name(), "App", () -> nativePlugin(app)));
        }
        tiles.add(new Tile("GamePad layouts", "Controls for the phone", this::layoutEditor));
        if (LinuxNetworkPicker.supported()) tiles.add(new Tile("Wi-Fi", "Networks nearby", this::wifi));
        tiles.add(new Tile("Diagnostics", "Share error reports", this::diagnostics));
        tiles.add(new Tile("Release notes", "What's new", () -> ChangelogDialog.show(SwingUtilities.getWindowAncestor(this),
                "Release notes", null, Changelog.load(), false)));
        tiles.add(new Tile("Move data", "To a drive or a computer", () -> MigrationPanel.open(this, config)));
        // Keeps focus on an existing tile when the list shrinks. For example, focus 7 with 5 tiles
        // becomes 4, and with no tiles it becomes 0. Focus on the icons row is left as it is.
        focus = Math.min(focus, onIcons ? focus : Math.max(0, tiles.size() - 1));
        repaint();
    }

    /** The phone GamePad's server, whose address and code the gamepad info shows. */
    public void gamepad(GamepadServer server) {
        gamepad = server;
        // The server calls back into this menu through the GamepadServer.Host methods (idle and
        // skip).
        server.host(this);
    }

    /** Split play, which games may be played through, and which may lend this computer out. */
    public void splitPlay(SplitPlay split) {
        this.split = split;
        // Repaints every two seconds, so the "Playing a game for" line appears and goes without
        // any input.
        lendingWatch.start();
    }

    SplitPlay split() {
        return split;
    }

    @Override public boolean busy() {
        // Busy exactly while a game overlay is open.
        return current() != null;
    }

    @Override public java.nio.file.Path core(String systemId) throws java.io.IOException {
        var core = new pritalio.core.CoreManager(config).coreFor(systemId);
        // A missing core is reported as an IOException naming the system.
        if (core == null) throw new java.io.IOException("no core for " + systemId + " is installed there");
        return core;
    }

    @Override public java.nio.file.Path systemDir() {
        return config.home().resolve("choccy").resolve("system");
    }

    /**
     * Choccy Milk's switches for a system: the OpenGL renderer for n64, and the resampler, and for
     * nds the online mode and user name, where the settings of the same names hold them.
     */
    @Override public java.util.Map<String, String> options(String systemId) {
        var options = new java.util.LinkedHashMap<String, String>();
        // n64 always gets the OpenGL renderer. The other keys are copied only when their setting
        // is not blank, so unset settings leave no entry at all.
        if (systemId.equals("n64")) options.put("pritalio.n64OpenGl", "true");
        var keys = systemId.equals("nds") ? List.of("pritalio.audioResampler", "pritalio.dsOnline", "pritalio.username")
                : List.of("pritalio.audioResampler");
        for (String key : keys) {
            String value = config.get(key, "");
            if (!value.isBlank()) options.put(key, value);
        }
        return options;
    }

    @Override public GamepadServer.Idle idle() {
        // The field is read once, so the null check and the call use the same playback even if the
        // migration ends in between.
        var playback = migration;
        return playback == null ? null : playback.gamepadState();
    }

    @Override public void skip(String requestId) {
        // The skip runs on the event thread and checks migration again there, because the
        // migration may have ended before it runs.
        SwingUtilities.invokeLater(() -> {
            if (migration != null) migration.skip(this, requestId);
        });
    }

    /** Shows the GamePad layout editor in the window until it is closed. */
    private void layoutEditor() {
        // Works only when the menu sits in a JFrame; otherwise nothing opens.
        if (!(SwingUtilities.getWindowAncestor(this) instanceof JFrame frame)) return;
        // The editor replaces the whole content pane, so the menu stops painting and receiving
        // keys until the callback puts it back.
        frame.setContentPane(new GamepadLayoutEditor(config, () -> {
            frame.setContentPane(this);
            frame.revalidate();
            requestFocusInWindow();
        }));
        frame.revalidate();
    }

    /** Opens Xbox Cloud Gaming; the phone pads' state goes to its stream. */
    private void xboxCloud(PluginStore.Entry app) {
        // A one-element array gives the lambdas and the anonymous overlay a shared mutable flag.
        boolean[] closed = {false};
        var screen = new XboxCloudNativeScreen(config, app, this::repaint, () -> {
            closed[0] = true;
            // Closing from inside the screen also calls tick at once, so open() sees the flag and
            // the overlay is torn down without waiting for input.
            tick();
        },
                () -> gamepad == null ? List.of() : gamepad.bridge().snapshot(gamepad.pads()));
        open(new Overlay() {
            @Override public void paint(Graphics2D g, int width, int height) { screen.paint(g, width, height); }

            @Override public boolean open() {
                if (closed[0]) {
                    // Cleanup happens where tick polls open(), so every way of setting closed,
                    // whether the screen, HOME or back, ends in the same place.
                    screen.close();
                    PluginStore.closeExternal(app);
                }
                return !closed[0];
            }

            @Override public boolean covers() { return true; }

            @Override public void navigate(int dx, int dy) { screen.navigate(dx, dy); }

            @Override public void activate() { screen.activate(); }

            @Override public void back() { screen.back(); }

            @Override public void page(int delta) { screen.page(delta); }

            @Override public void click(int x, int y, int clicks) { screen.click(x, y); }

            @Override public void keyPressed(KeyEvent event) {
                if (screen.keyPressed(event)) event.consume();
            }

            @Override public void keyTyped(char character) { screen.keyTyped(character); }

            @Override public boolean pressed(PadButton button, boolean down) {
                // Only HOME is claimed, on both press and release, so its release goes nowhere
                // else. Returning false for any other button leaves it unused here.
                if (button != PadButton.HOME) return false;
                if (down) closed[0] = true;
                return true;
            }
        });
    }

    /** Opens a native plugin's app; back, HOME or its close button returns to the menu. */
    private void nativePlugin(PluginStore.Entry app) {
        boolean[] closed = {false};
        var screen = new NativePluginScreen(app.name(), this::repaint, () -> {
            closed[0] = true;
            tick();
        });
        screen.start(config, app);
        open(new Overlay() {
            @Override public void paint(Graphics2D g, int width, int height) { screen.paint(g, width, height); }

            @Override public boolean open() {
                if (closed[0]) screen.close();
                return !closed[0];
            }

            @Override public boolean covers() { return true; }

            @Override public void navigate(int dx, int dy) { screen.navigate(dx, dy); }

            @Override public void activate() { screen.activate(); }

            // Back closes the app directly instead of passing it to the screen.
            @Override public void back() { closed[0] = true; }

            @Override public void page(int delta) { screen.page(delta); }

            @Override public void wheel(int rotation) { screen.page(rotation); }

            @Override public void click(int x, int y, int clicks) { screen.click(x, y); }

            @Override public boolean pressed(PadButton button, boolean down) {
                if (button != PadButton.HOME) return false;
                if (down) closed[0] = true;
                return true;
            }
        });
    }

    /** Opens the Wi-Fi picker; keys it doesn't take while typing reach it as menu actions. */
    private void wifi() {
        var picker = new LinuxNetworkPicker(this);
        open(new Overlay() {
            @Override public void paint(Graphics2D g, int width, int height) { picker.paint(g, width, height); }

            @Override public boolean open() { return !picker.closed(); }

            @Override public void navigate(int dx, int dy) { picker.navigate(dx, dy); }

            @Override public void activate() { picker.activate(); }

            @Override public void back() { picker.back(); }

            @Override public void click(int x, int y, int clicks) { picker.click(x, y); }

            @Override public void keyPressed(KeyEvent event) {
                // Keys are taken and consumed only while the picker is typing. Otherwise they fall
                // through to the menu's own actions, which forward navigate, activate and back to
                // the picker.
                if (!picker.typing()) return;
                picker.keyPressed(event);
                event.consume();
            }

            @Override public void keyTyped(char character) { picker.keyTyped(character); }

            @Override public boolean pressed(PadButton button, boolean down) {
                if (button != PadButton.HOME) return false;
                if (down) picker.back();
                return true;
            }
        });
    }

    /** Opens the diagnostics consent: a PIN, then agree or decline. */
    private void diagnostics() {
        var overlay = new DiagnosticsOverlay(config);
        // The diagnostics overlay is started before it is shown, and its active() then stands in
        // for open().
        overlay.open();
        open(new Overlay() {
            @Override public void paint(Graphics2D g, int width, int height) { overlay.paint(g, width, height); }

            @Override public boolean open() { return overlay.active(); }

            @Override public void navigate(int dx, int dy) { overlay.navigate(dx, dy); }

            @Override public void activate() { overlay.activate(); }

            @Override public void back() { overlay.back(); }

            @Override public void click(int x, int y, int clicks) { overlay.click(x, y); }

            @Override public void keyPressed(KeyEvent event) {
                // Every key is consumed, so no key press reaches the menu's actions while the
                // consent is open. Typed characters still arrive through keyTyped.
                overlay.keyPressed(event);
                event.consume();
            }

            @Override public void keyTyped(char character) { overlay.keyTyped(character); }

            @Override public boolean pressed(PadButton button, boolean down) { return overlay.pressed(button, down); }
        });
    }

    /** Shows the scope of the menu's sound until V or Esc. */
    private void visualizer() {
        var visualizer = new Visualizer();
        boolean[] closed = {false};
        open(new Overlay() {
            @Override public void paint(Graphics2D g, int width, int height) {
                // The scope is refreshed on every paint. animating() is always true, so the timer
                // keeps repainting it.
                visualizer.update();
                visualizer.paintFull(g, width, height, "WII-UU", player);
            }

            @Override public boolean open() { return !closed[0]; }

            @Override public boolean covers() { return true; }

            @Override public boolean animating() { return true; }

            @Override public void back() { closed[0] = true; }

            @Override public void keyPressed(KeyEvent event) {
                // V closes the overlay and is consumed. Esc is not handled here, so it reaches
                // back() as a menu action and closes the overlay there.
                if (event.getKeyCode() == KeyEvent.VK_V) {
                    closed[0] = true;
                    event.consume();
                }
            }
        });
    }

    /**
     * Shows the release notes of the versions since the one this user last saw, and remembers
     * this one as seen.
     */
    public void releaseNotes() {
        // The seen version is kept per user, keyed by that user's home folder name.
        String key = "changelog.seen." + config.userHome().getFileName();
        var entries = Changelog.newSince(config.get(key, ""), BuildInfo.version());
        // The version is saved before the dialog shows, so the same notes are not offered again
        // even if the dialog is dismissed.
        config.set(key, BuildInfo.version());
        config.save();
        if (!entries.isEmpty()) ChangelogDialog.show(SwingUtilities.getWindowAncestor(this), "What's new in WII-UU",
                "WII-UU was updated to " + BuildInfo.version() + ".", entries, false);
    }

    /** Opens the video browser; a chosen video is fetched, then played as a game is. */
    private void cinema() {
        // This local library is separate from the menu's game library.
        OpenBased library = new OpenBased(config);
        Cinema cinema = new Cinema(this, library, game -> {
            toast("Fetching " + game.name() + "…");
            // Fetching runs on its own daemon thread, so the event thread stays free. Both the
            // result and any error are posted back to the event thread.
            Thread fetch = new Thread(() -> {
                try {
                    library.fetch(game);
                    SwingUtilities.invokeLater(() -> GameScreen.play(this, config, router, game));
                } catch (Exception error) {
                    SwingUtilities.invokeLater(() -> toast("Couldn't fetch " + game.name() + ": " + error.getMessage()));
                }
            }, "cinema-fetch");
            fetch.setDaemon(true);
            fetch.start();
        });
        open(new Overlay() {
            @Override public void paint(Graphics2D g, int width, int height) { cinema.paint(g, width, height); }

            @Override public boolean open() { return cinema.tick(); }

            @Override public boolean covers() { return cinema.covers(); }

            @Override public boolean animating() { return cinema.animating(); }

            @Override public void navigate(int dx, int dy) { cinema.navigate(dx, dy); }

            @Override public void activate() { cinema.activate(); }

            @Override public void back() { cinema.back(); }

            @Override public void page(int delta) { cinema.page(delta); }

            @Override public void click(int x, int y, int clicks) { cinema.click(x, y, clicks); }

            @Override public void wheel(int rotation) { cinema.wheel(rotation); }
        });
    }

    /** Shows a migration's playback over the menu until it ends. */
    void startMigration(MigrationPanel.Playback playback) {
        // The field is set before open, so idle and skip can see the playback from the first
        // frame.
        migration = playback;
        open(new Overlay() {
            @Override public void paint(Graphics2D g, int width, int height) { playback.paint(g, width, height); }

            @Override public boolean open() {
                // A finished playback ends itself when polled. The overlay stays open only while
                // it is still the current migration, so endMigration or a newer migration closes
                // it.
                if (migration == playback && playback.finished()) endMigration(playback, playback.result());
                return migration == playback;
            }

            @Override public boolean animating() { return true; }

            @Override public void activate() { playback.confirm(MenuView.this); }

            @Override public void back() { playback.back(MenuView.this); }

            @Override public void click(int x, int y, int clicks) { playback.click(MenuView.this, x, y); }
        });
    }

    /**
     * Ends a migration with a message, or none. When it moved the data, the menu goes on from the
     * new home; after a receive, with the received profile that the picker chooses.
     */
    void endMigration(MigrationPanel.Playback playback, String message) {
        // A playback that is no longer current is ignored, so a late end from an earlier migration
        // cannot undo the current one.
        if (migration != playback) return;
        migration = null;
        // With migration cleared, this tick finds the overlay's open() false and removes it.
        tick();
        var home = Config.locate();
        // Data that did not move home only needs the message.
        if (home.equals(config.home())) {
            if (message != null) toast(message);
            return;
        }
        config.moveTo(home);
        // After a local move, the same user is reselected under the new home. After a network
        // receive, a picker chooses which received profile to use.
        if (!playback.network) {
            moved(config.userHome().getFileName().toString(), message);
            return;
        }
        // The picker gets the same full-screen mode as the main window, read from whether the
        // frame is undecorated.
        boolean console = SwingUtilities.getWindowAncestor(this) instanceof JFrame frame && frame.isUndecorated();
        Thread pick = new Thread(() -> {
            try {
                // The picker blocks until a choice is made, so it runs on its own thread. Its
                // answer is posted back to the event thread, and null (no choice) quits.
                String user = UserSelectScreen.choose(home, router, console);
                SwingUtilities.invokeLater(() -> {
                    if (user == null) quit();
                    else moved(user, message);
                });
            } catch (InterruptedException | java.lang.reflect.InvocationTargetException error) {
                System.err.println("[menu] the picker failed: " + error);
            }
        }, "picker");
        pick.setDaemon(true);
        pick.start();
    }

    /** Shows the moved home's library for {@code user}. */
    private void moved(String user, String message) {
        // The user is selected first, so the player name and the rescan both read the new user's
        // home. The rescan's change listener rebuilds the tiles.
        config.selectUser(user);
        player = playerName(config);
        library.rescan();
        // Registering again points the router at this menu after the move.
        router.setMenu(this);
        requestFocusInWindow();
        if (message != null) toast(message);
    }

    /** The name of the profile playing. */
    private static String playerName(Config config) {
        String id = config.userHome().getFileName().toString();
        // Falls back to the folder id when no profile in the list has a matching id.
        return Config.Users.list(config.home()).stream().filter(p -> p.id().equals(id))
                .map(Config.Users.Profile::name).findFirst().orElse(id);
    }

    /** Ends WII-UU, with the phone GamePad's server and its tunnel. */
    private void quit() {
        if (gamepad != null) gamepad.close();
        System.exit(0);
    }

    public Library library() {
        return library;
    }

    /** The game being played, or null. */
    @Override public Game current() {
        // A game runs exactly when the open overlay is a GameScreen.
        return overlay instanceof GameScreen game ? game.game() : null;
    }

    /** Starts a game as its tile does, unless one is running. */
    @Override public boolean launch(Game game) {
        // Refuses while a game is open and returns false instead of replacing it.
        if (current() != null) return false;
        GameScreen.play(this, config, router, game);
        return true;
    }

    @Override public void stop() {
        if (overlay instanceof GameScreen game) game.session().quit();
    }

    List<Tile> tiles() {
        // Callers get a copy, so they cannot change the tile row.
        return List.copyOf(tiles);
    }

    @Override public void navigate(int dx, int dy) {
        if (overlay != null) {
            overlay.navigate(dx, dy);
            tick();
            return;
        }
        // Vertical moves switch rows: up goes to the icons, down goes to the tiles. Moving toward
        // the row that is already focused, or down when there are no tiles, only bumps.
        if (dy != 0) {
            boolean icons = dy < 0;
            if (icons == onIcons || (!icons && tiles.isEmpty())) {
                Sfx.bump();
                return;
            }
            onIcons = icons;
            // Entering the icons focuses the last icon, which is painted rightmost. Returning to
            // the tiles focuses the leftmost visible tile.
            focus = icons ? ICONS.length - 1 : Math.min(firstVisible, tiles.size() - 1);
        } else {
            int count = onIcons ? ICONS.length : tiles.size();
            int next = focus + Integer.signum(dx);
            // No wrapping at either end. For example, with 3 tiles and focus 2, a move right gives
            // 3, which is not less than 3, so it bumps.
            if (next < 0 || next >= count) {
                Sfx.bump();
                return;
            }
            focus = next;
        }
        Sfx.move();
        repaint();
    }

    @Override public void activate() {
        if (overlay != null) {
            overlay.activate();
            tick();
            return;
        }
        if (onIcons) {
            Sfx.select();
            // The icons row acts by the enum constant at the focused index.
            switch (ICONS[focus]) {
                case GAMEPAD -> toggleGamepadInfo();
                case SETTINGS -> settings();
                case REFRESH -> refresh();
                case POWER -> quit();
            }
        } else if (focus < tiles.size()) {
            Sfx.select();
            tiles.get(focus).action().run();
        }
        repaint();
    }

    @Override public void back() {
        if (overlay != null) {
            overlay.back();
            tick();
        } else if (gamepadInfo) {
            toggleGamepadInfo();
        } else {
            Sfx.bump();
        }
    }

    @Override public void page(int delta) {
        if (overlay != null) {
            overlay.page(delta);
            tick();
            return;
        }
        if (onIcons || tiles.isEmpty()) return;
        // A page is the number of tiles drawn at the last paint, and at least one. For example,
        // with 12 tiles, 5 visible and focus 9, paging forward gives 14, which is clamped to 11.
        int visible = Math.max(1, tileBounds.size());
        focus = Math.max(0, Math.min(tiles.size() - 1, focus + Integer.signum(delta) * visible));
        Sfx.move();
        repaint();
    }

    @Override public void toggleGamepadInfo() {
        gamepadInfo = !gamepadInfo;
        repaint();
    }

    /** Scans the library again. */
    @Override public void refresh() {
        // The rescan runs asynchronously, and the tiles update through the library's change
        // listener.
        library.rescanAsync();
    }

    /** Opens the Settings window. */
    private void settings() {
        // The supplier lets Settings ask, each time it needs to, whether a game is running.
        SettingsPanel.open(this, config, router, split, () -> overlay instanceof GameScreen);
    }

    @Override public boolean pressed(int pad, PadButton button, boolean down) {
        if (overlay != null) {
            // Without an overlay, raw pad buttons are not used here. The pad index is not used.
            // tick runs only when the overlay took the button.
            boolean used = overlay.pressed(button, down);
            if (used) tick();
            return used;
        }
        return false;
    }

    @Override protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // Painting uses a copy, so the rendering hints set in paintMenu do not stay on Swing's
        // graphics.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            paintMenu(g, getWidth(), getHeight());
        } finally {
            g.dispose();
        }
    }

    /** Paints the whole menu, and the overlay over it; also used to paint into an image. */
    void paintMenu(Graphics2D g, int width, int height) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Scale relative to 1280 by 720, never below 0.6. For example, 1920 by 1080 gives 1.5,
        // while 640 by 360 gives 0.5, which is raised to 0.6.
        float unit = Math.max(0.6f, Math.min(width / 1280f, height / 720f));
        // A covering overlay stops the menu underneath from painting at all, so icon and tile
        // rectangles keep their last painted values.
        if (overlay == null || !overlay.covers()) paintItself(g, width, height, unit);
        if (overlay != null) {
            // The overlay paints on its own copy, so any clip, transform or font it sets does not
            // reach the toast drawn after it.
            Graphics2D layer = (Graphics2D) g.create();
            overlay.paint(layer, width, height);
            layer.dispose();
        }
        // The toast is drawn last, above any overlay, including covering ones.
        if (toast != null && System.currentTimeMillis() < toastUntil) paintToast(g, width, height, unit);
    }

    /** The menu under any overlay: background, title, icons, tiles and hints. */
    private void paintItself(Graphics2D g, int width, int height, float unit) {
        // The background image is rebuilt only when the panel size changes.
        if (background == null || background.getWidth() != width || background.getHeight() != height)
            background = MenuPainter.background(width, height, colours);
        g.drawImage(background, 0, 0, null);

        g.setColor(TEXT);
        g.setFont(font(Font.BOLD, 30 * unit));
        g.drawString("WII-UU", 40 * unit, 58 * unit);
        g.setColor(TEXT_DIM);
        g.setFont(font(Font.PLAIN, 20 * unit));
        g.drawString(player, 170 * unit, 56 * unit);
        int size = Math.round(44 * unit);
        for (int i = 0; i < ICONS.length; i++) {
            // Icons are aligned to the right edge, each 58 units apart. The last one starts 98
            // units from the right; at 1280 wide and unit 1, that is x 1182 with size 44.
            var bounds = new Rectangle(width - Math.round((40 + (ICONS.length - i) * 58) * unit), Math.round(22 * unit), size, size);
            iconBounds[i] = bounds;
            // Focus is not shown while an overlay has the input.
            boolean focused = overlay == null && onIcons && focus == i;
            g.setColor(focused ? ACCENT : colours.get("button"));
            g.fillOval(bounds.x, bounds.y, bounds.width, bounds.height);
            MenuPainter.icon(g, ICONS[i], new Rectangle(bounds.x + size / 4, bounds.y + size / 4, size / 2, size / 2),
                    focused ? Color.WHITE : colours.get("icon"));
        }

        paintTiles(g, width, height, unit);
        // The lending line is shown only while split play reports someone to play for;
        // lendingWatch keeps it current.
        String lending = split == null ? null : split.lendingTo();
        if (lending != null) {
            g.setColor(ACCENT);
            g.setFont(font(Font.BOLD, 18 * unit));
            String text = "Playing a game for " + lending;
            g.drawString(text, (width - g.getFontMetrics().stringWidth(text)) / 2f, 110 * unit);
        }
        g.setColor(TEXT_DIM);
        g.setFont(font(Font.PLAIN, 14 * unit));
        String hint = "D-pad / arrows move  ·  A / Enter choose  ·  L / R page";
        g.drawString(hint, (width - g.getFontMetrics().stringWidth(hint)) / 2f, height - 20 * unit);

        // The gamepad info panel is drawn after everything else, so its dimming covers the tiles
        // and hints.
        if (gamepadInfo) paintGamepadInfo(g, width, height, unit);
    }

    private void paintTiles(Graphics2D g, int width, int height, float unit) {
        // The list is cleared on each paint, so clicks and paging only ever see the tiles from the
        // latest frame.
        tileBounds.clear();
        if (tiles.isEmpty()) {
            g.setColor(TEXT_DIM);
            g.setFont(font(Font.PLAIN, 20 * unit));
            String empty = "Nothing here yet";
            g.drawString(empty, (width - g.getFontMetrics().stringWidth(empty)) / 2f, height / 2f);
            return;
        }
        int tileWidth = Math.round(220 * unit), tileHeight = Math.round(260 * unit), gap = Math.round(24 * unit);
        // The number of whole tiles that fit, at least one. At 1280 wide and unit 1, (1280 - 48) /
        // 244 gives 5.
        int visible = Math.max(1, (width - 2 * gap) / (tileWidth + gap));
        // The window scrolls to keep the focused tile in view, but only while focus is on the
        // tiles. On the icons row, focus is an icon index, and the window stays where it was.
        if (!onIcons) {
            if (focus < firstVisible) firstVisible = focus;
            if (focus >= firstVisible + visible) firstVisible = focus - visible + 1;
        }
        // The clamp keeps the window within the list, so near the end it fills up instead of
        // leaving gaps.
        firstVisible = Math.max(0, Math.min(firstVisible, Math.max(0, tiles.size() - visible)));
        int shown = Math.min(visible, tiles.size() - firstVisible);
        // Centres the shown tiles. With 5 tiles at unit 1 on a 1280 wide panel, x = (1280 - 1100 -
        // 96) / 2 = 42.
        int x = (width - shown * tileWidth - (shown - 1) * gap) / 2, y = (height - tileHeight) / 2;
        for (int i = 0; i < shown; i++) {
            Tile tile = tiles.get(firstVisible + i);
            var bounds = new Rectangle(x + i * (tileWidth + gap), y, tileWidth, tileHeight);
            tileBounds.add(bounds);
            boolean focused = overlay == null && !onIcons && focus == firstVisible + i;
            var shape = new RoundRectangle2D.Float(bounds.x, bounds.y, bounds.width, bounds.height, 28 * unit, 28 * unit);
            MenuPainter.shadow(g, shape, Math.round(12 * unit), colours.get("shadow"), 2);
            g.setColor(CARD);
            g.fill(shape);
            g.setStroke(new BasicStroke(focused ? 4 * unit : 1.5f * unit));
            g.setColor(focused ? ACCENT : colours.get("outline"));
            g.draw(shape);
            g.setColor(TEXT);
            g.setFont(font(Font.BOLD, 19 * unit));
            drawCentred(g, tile.title(), bounds, bounds.y + bounds.height - 52 * unit);
            g.setColor(TEXT_DIM);
            g.setFont(font(Font.PLAIN, 14 * unit));
            drawCentred(g, tile.detail(), bounds, bounds.y + bounds.height - 26 * unit);
        }
    }

    private static void drawCentred(Graphics2D g, String text, Rectangle bounds, float y) {
        var metrics = g.getFontMetrics();
        String shown = text;
        while (shown.length() > 1 && metrics.stringWidth(shown + "…") > bounds.width - 20) shown = shown.substring(0, shown.length() - 1);
        if (!shown.equals(text)) shown += "…";
        g.drawString(shown, bounds.x + (bounds.width - metrics.stringWidth(shown)) / 2f, y);
    }

    private void paintToast(Graphics2D g, int width, int height, float unit) {
        g.setFont(font(Font.BOLD, 17 * unit));
        // The pill is capped at 40 pixels narrower than the panel, and drawCentred trims a longer
        // message to fit it.
        int w = Math.min(width - 40, g.getFontMetrics().stringWidth(toast) + Math.round(40 * unit));
        var bounds = new Rectangle((width - w) / 2, height - Math.round(110 * unit), w, Math.round(46 * unit));
        g.setColor(colours.get("toast"));
        // Using the height as the arc diameter makes the ends fully round.
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, bounds.height, bounds.height);
        g.setColor(Color.WHITE);
        drawCentred(g, toast, bounds, bounds.y + bounds.height * 0.64f);
    }

    private void paintGamepadInfo(Graphics2D g, int width, int height, float unit) {
        g.setColor(colours.get("dim"));
        g.fillRect(0, 0, width, height);
        MenuPainter.gamepad(g, width / 2f - 200 * unit, height / 2f - 170 * unit, 400 * unit, 240 * unit, ACCENT);
        g.setColor(TEXT);
        g.setFont(font(Font.PLAIN, 18 * unit));
        var lines = new ArrayList<>(List.of("D-pad or stick: move", "A: choose  ·  B: back", "L / R: page  ·  HOME: close a screen"));
        if (gamepad != null) {
            lines.add("Phone GamePad: open http://" + GamepadServer.address() + ":" + gamepad.port() + "  ·  code " + gamepad.code());
            // The address line appears only when a server is set, and the away line only when the
            // server has a pairing URL.
            if (gamepad.pairingUrl() != null) lines.add("Away from home: " + gamepad.pairingUrl());
        }
        // The lines stack 30 units apart, starting 110 units below the panel's centre, under the
        // gamepad drawing.
        for (int i = 0; i < lines.size(); i++)
            g.drawString(lines.get(i), (width - g.getFontMetrics().stringWidth(lines.get(i))) / 2f, height / 2f + (110 + 30 * i) * unit);
    }
}
