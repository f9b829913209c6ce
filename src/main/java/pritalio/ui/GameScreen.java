package pritalio.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import pritalio.core.Choccy;
import pritalio.core.Config;
import pritalio.core.CoreManager;
import pritalio.core.Game;
import pritalio.core.RaConnect;
import pritalio.input.ChoccyKeys;
import pritalio.input.InputRouter;
import pritalio.input.PadButton;
import pritalio.net.SplitPlay;

/**
 * A game playing through Choccy Milk, shown over the menu: its frames at the core's aspect,
 * MilkIntro with the startup step until the first frame, and the session's notices. Keys go
 * through ChoccyKeys; HOME or the quit key ends the game. With RetroAchievements on, the game's
 * set is armed and each unlock awarded.
 */
final class GameScreen implements Choccy.Screen, MenuView.Overlay {
    private final MenuView view;
    private final Config config;
    private final InputRouter router;
    private final Game game;
    private final MilkIntro intro;
    private final long started = System.currentTimeMillis();
    private Choccy.Session session;
    private BufferedImage frame;
    private float aspect = 4f / 3f;
    private volatile String notice;
    private volatile long noticeUntil;

    private GameScreen(MenuView view, Config config, InputRouter router, Game game) {
        this.view = view;
        this.config = config;
        this.router = router;
        this.game = game;
        intro = new MilkIntro(MilkTheme.pick(null, MenuView.dark), game.name(), "Choccy Milk");
    }

    /**
     * Starts {@code game} with its system's core, off the Swing thread, and shows it over the menu.
     * What stands in the way goes to the menu as a notice.
     */
    static void play(MenuView view, Config config, InputRouter router, Game game) {
        if (!Choccy.available()) {
            String why = Choccy.unavailable();
            if (why != null) {
                view.toast(why);
                return;
            }
            view.toast("Getting Java for Choccy Milk…");
            Choccy.getJava(() -> SwingUtilities.invokeLater(() -> view.toast(Choccy.available()
                    ? "Choccy Milk is ready: choose the game again" : "Couldn't get Java for Choccy Milk")));
            return;
        }
        String system = game.system().id();
        view.toast("Starting " + game.name() + "…");
        Thread launch = new Thread(() -> {
            // A clearly stronger computer of the household plays it, when split play finds one.
            SplitPlay split = view.split();
            SplitPlay.Rating better = split == null ? null : split.better(system);
            SplitPlay.Away away = null;
            String reason = null;
            if (better != null) {
                try {
                    away = split.open(better.link(), game, view.options(system));
                    reason = "Playing on " + better.name() + ": " + better.label() + ", " + better.details();
                } catch (IOException error) {
                    reason = "Playing here, since " + better.name() + " can't: " + error.getMessage();
                }
            }
            Path core = away != null ? null : new CoreManager(config).coreFor(system);
            SplitPlay.Away there = away;
            String why = reason;
            SwingUtilities.invokeLater(() -> {
                if (there == null && core == null) {
                    view.toast("No core for " + game.system().name() + " is installed: choose one in Settings");
                    return;
                }
                var screen = new GameScreen(view, config, router, game);
                try {
                    Path log = config.logDir().resolve(system + ".log");
                    if (there != null) {
                        screen.session = Choccy.attach(there.process(), screen, log);
                    } else {
                        Path saves = config.userHome().resolve("saves").resolve(system);
                        screen.session = Choccy.play(core, game.path(), saves, Files.createDirectories(view.systemDir()),
                                view.options(system), screen, log);
                        screen.session.onSpeed(percent -> SplitPlay.recordSpeed(config, system, percent));
                    }
                } catch (IOException | RuntimeException error) {
                    view.toast("Couldn't start " + game.name() + ": " + error.getMessage());
                    return;
                }
                screen.session.onNotice(screen::notice);
                if (why != null) screen.notice(why);
                var ra = new RaConnect(config, "WII-UU");
                if (ra.enabled()) screen.achievements(ra);
                router.setGame(screen.session, system);
                view.open(screen);
            });
        }, "game-launch");
        launch.setDaemon(true);
        launch.start();
    }

    /** Signs in and loads the game's set off the Swing thread, then arms what is still locked. */
    private void achievements(RaConnect ra) {
        Thread load = new Thread(() -> {
            try {
                RaConnect.GameSet set = ra.load(game);
                if (set == null) {
                    notice("RetroAchievements has no achievements for this game");
                } else if (set.warning() != null) {
                    notice(set.warning());
                } else {
                    session.onAchievement(id -> award(ra, set, id));
                    session.achievements(set.console() != 0 ? set.console() : game.system().raConsole(), set.locked());
                    notice(set.title() + ": " + set.locked().size() + " of " + set.achievements().size()
                            + " achievements to earn (" + set.points() + " points)");
                }
            } catch (IOException error) {
                notice("Achievements are off: " + error.getMessage());
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }, "achievements");
        load.setDaemon(true);
        load.start();
    }

    /** Tells RetroAchievements of an unlock, then the player. */
    private void award(RaConnect ra, RaConnect.GameSet set, int id) {
        String title = set.achievements().stream().filter(a -> a.id() == id).findFirst()
                .map(a -> a.title() + " (" + a.points() + " points)").orElse("Achievement " + id);
        Thread award = new Thread(() -> {
            String refused = ra.award(id, set.hash());
            notice(refused == null ? "Achievement unlocked: " + title : title + " wasn't recorded: " + refused);
        }, "achievement-award");
        award.setDaemon(true);
        award.start();
    }

    Game game() {
        return game;
    }

    Choccy.Session session() {
        return session;
    }

    void notice(String message) {
        notice = message;
        noticeUntil = System.currentTimeMillis() + 3000;
    }

    @Override public void frame(int[] rgb, int width, int height, float aspect) {
        var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, rgb, 0, width);
        SwingUtilities.invokeLater(() -> {
            frame = image;
            this.aspect = aspect > 0 ? aspect : width / (float) height;
            view.repaint();
        });
    }

    @Override public boolean open() {
        if (session.process().isAlive()) return true;
        router.setGame(null, null);
        String ending = session.ending();
        if (ending != null && !ending.isEmpty()) view.toast(ending);
        return false;
    }

    @Override public boolean animating() {
        return true;
    }

    @Override public void paint(Graphics2D g, int width, int height) {
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, width, height);
        var shown = frame;
        if (shown != null) {
            int w = width, h = Math.round(width / aspect);
            if (h > height) {
                h = height;
                w = Math.round(height * aspect);
            }
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(shown, (width - w) / 2, (height - h) / 2, w, h, null);
        }
        long now = System.currentTimeMillis();
        if (!session.receivedFrame()) {
            // The intro holds its cover until the first picture arrives.
            intro.paint(g, width, height, Math.min(now, started + 3000));
            paintLine(g, session.startup(), width, height - 40, Color.WHITE);
        } else if (!intro.done(now)) {
            intro.paint(g, width, height, now);
        }
        if (notice != null && now < noticeUntil) paintLine(g, notice, width, height - 40, Color.WHITE);
    }

    private static void paintLine(Graphics2D g, String text, int width, int y, Color colour) {
        g.setFont(MenuView.font(Font.BOLD, 18));
        int w = g.getFontMetrics().stringWidth(text);
        g.setColor(new Color(0, 0, 0, 150));
        g.fillRoundRect((width - w) / 2 - 14, y - 26, w + 28, 38, 18, 18);
        g.setColor(colour);
        g.drawString(text, (width - w) / 2f, y);
    }

    @Override public void keyPressed(KeyEvent event) {
        key(event.getKeyCode(), true);
        event.consume();
    }

    @Override public void keyReleased(KeyEvent event) {
        key(event.getKeyCode(), false);
    }

    /** A key's ChoccyKeys action: a pad button, a state command, quit or full screen. */
    private void key(int code, boolean down) {
        String action = ChoccyKeys.action(config, code);
        if (action == null) return;
        PadButton button = PadButton.parse(action);
        if (button != null) {
            session.button(0, button, down);
            return;
        }
        if (!down) return;
        switch (action) {
            case "quit" -> session.quit();
            case "fullscreen" -> {
                Window window = SwingUtilities.getWindowAncestor(view);
                GraphicsDevice screen = window == null ? null : window.getGraphicsConfiguration().getDevice();
                if (screen != null) screen.setFullScreenWindow(screen.getFullScreenWindow() == window ? null : window);
            }
            default -> {
                String status = session.state(action);
                if (status != null) notice(status);
            }
        }
    }

    @Override public boolean pressed(PadButton button, boolean down) {
        if (button == PadButton.HOME && down) session.quit();
        return button == PadButton.HOME;
    }
}
