/*
 * A full-window Swing panel lets the user pick a profile at startup, showing profiles four per
 * page with one focus target that is either the current card or the Quit button. Key bindings,
 * mouse clicks, the wheel and controller calls arriving through InputRouter.MenuActions all go
 * through navigate, activate, back and changePage, which update selected and quitFocused and then
 * repaint. paintComponent rebuilds the card, page and quit rectangles on every paint, and the
 * mouse listener hit-tests against the latest ones. The completed flag lets only the first
 * activate or back run a callback and makes later input a no-op. choose builds the frame on the
 * event thread and blocks its caller on a latch until a callback fires.
 */
package pritalio.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import pritalio.core.Config;
import pritalio.input.InputRouter;
import pritalio.input.PadButton;

/**
 * Startup profile picker that takes the whole application window.
 *
 * <p>Keyboard, mouse and mapped controller events move one focused target:
 * either a profile card or the Quit/Shut Down button. Profiles are shown in
 * pages of four cards.</p>
 */
public final class UserSelectScreen extends JPanel implements InputRouter.MenuActions {
    private static final Color WHITE = new Color(245, 247, 253);
    private static final Color MUTED = new Color(163, 179, 204);
    private static final Color ACCENT = new Color(91, 204, 222);
    /**
     * The page of a profile is selected / 4, so selected 6 is on page 1, whose first card is index
     * 4.
     */
    private static final int CARDS_PER_PAGE = 4;

    private final List<Config.Users.Profile> users;
    private final Consumer<String> onSelect;
    private final Runnable onQuit;
    /**
     * Index i in this list is the card for users.get(firstIndex + i) as of the last paint. Until
     * the first paint, these lists and rectangles are empty, so clicks hit nothing.
     */
    private final List<Rectangle> cardBounds = new ArrayList<>();
    private Rectangle quitBounds = new Rectangle();
    private Rectangle previousPageBounds = new Rectangle();
    private Rectangle nextPageBounds = new Rectangle();
    /**
     * This index into users keeps its value while quitFocused is set, so moving horizontally off
     * Quit returns to the same card.
     */
    private int selected;
    private boolean quitFocused;
    /**
     * Once set, every input handler returns early, so at most one of onSelect or onQuit runs.
     */
    private boolean completed;

    public UserSelectScreen(List<Config.Users.Profile> profiles,
                            Consumer<String> onSelect,
                            Runnable onQuit) {
        // selected starts at 0 and the page maths use size - 1, so at least one profile is
        // required.
        if (profiles.isEmpty()) {
            throw new IllegalArgumentException("At least one profile is required");
        }
        // List.copyOf makes an unmodifiable copy and throws on null elements.
        this.users = List.copyOf(profiles);
        this.onSelect = onSelect;
        this.onQuit = onQuit;
        setFocusable(true);
        // This size is what pack uses in windowed mode.
        setPreferredSize(new Dimension(1280, 720));
        bind("UP", () -> navigate(0, -1));
        bind("DOWN", () -> navigate(0, 1));
        bind("LEFT", () -> navigate(-1, 0));
        bind("RIGHT", () -> navigate(1, 0));
        bind("ENTER", this::activate);
        bind("SPACE", this::activate);
        bind("ESCAPE", this::back);
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent event) {
                if (completed) return;
                // Page buttons are tested before Quit and cards. With a single page, their
                // rectangles are empty and contain no point.
                if (previousPageBounds.contains(event.getPoint())) {
                    changePage(-1);
                    return;
                }
                if (nextPageBounds.contains(event.getPoint())) {
                    changePage(1);
                    return;
                }
                if (quitBounds.contains(event.getPoint())) {
                    quitFocused = true;
                    activate();
                    return;
                }
                // This is the first index of the shown page. For example, with selected 5,
                // firstIndex is 4, and clicking the third card gives selected 6.
                int firstIndex = selected / CARDS_PER_PAGE * CARDS_PER_PAGE;
                for (int i = 0; i < cardBounds.size(); i++) {
                    if (cardBounds.get(i).contains(event.getPoint())) {
                        selected = firstIndex + i;
                        quitFocused = false;
                        activate();
                        return;
                    }
                }
            }
        });
        // Any nonzero rotation turns exactly one page, forward for positive and back for negative,
        // whatever its size.
        addMouseWheelListener(event -> {
            if (event.getWheelRotation() != 0) {
                changePage(event.getWheelRotation() > 0 ? 1 : -1);
            }
        });
    }

    /**
     * Shows the picker and blocks until a user is chosen or the picker is
     * dismissed. Must be called outside the Swing event thread.
     *
     * @return the chosen profile id, or {@code null} when the user quit
     */
    public static String choose(Path path, InputRouter router, boolean undecorated)
            throws InterruptedException, InvocationTargetException {
        // Waiting on the latch from the event thread would block the very events that count it
        // down.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("The startup picker must run outside the Swing event thread");
        }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("WII-UU · Choose a user");
            Runnable closeFrame = () -> {
                frame.dispose();
                latch.countDown();
            };
            // If Config.Users.list returns no profiles, the constructor's exception reaches the
            // caller wrapped in InvocationTargetException from invokeAndWait.
            UserSelectScreen picker = new UserSelectScreen(Config.Users.list(path), id -> {
                result.set(id);
                frame.dispose();
                latch.countDown();
            }, closeFrame);
            // Closing the window goes through picker.back, so onQuit disposes the frame and
            // releases the latch, leaving result null.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override public void windowClosing(WindowEvent event) {
                    picker.back();
                }

                @Override public void windowActivated(WindowEvent event) {
                    picker.requestFocusInWindow();
                }
            });
            frame.setContentPane(picker);
            frame.setMinimumSize(new Dimension(960, 540));
            frame.setUndecorated(undecorated);
            // Undecorated mode fills the bounds of the frame's screen and then also maximizes.
            if (undecorated) {
                if (frame.getGraphicsConfiguration() != null) {
                    frame.setBounds(frame.getGraphicsConfiguration().getBounds());
                }
                frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
            } else {
                frame.pack();
                frame.setLocationRelativeTo(null);
            }
            router.setMenu(picker);
            frame.setVisible(true);
            picker.requestFocusInWindow();
        });
        latch.await();
        router.setMenu(null);
        return result.get();
    }

    /**
     * Each key name, such as "UP", is parsed by KeyStroke.getKeyStroke and registered under the
     * action name "select.<key>" so that it fires anywhere in the focused window.
     */
    private void bind(String key, Runnable action) {
        String actionName = "select." + key;
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key), actionName);
        getActionMap().put(actionName, new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) { action.run(); }
        });
    }

    /**
     * dy is applied before dx, so a down-right move focuses Quit and then leaves it again.
     * Horizontal moves wrap across all users and pages: with 6 users, 5 + 1 gives floorMod(6, 6) =
     * 0, and 0 - 1 gives 5.
     */
    @Override public void navigate(int dx, int dy) {
        if (completed) return;
        if (dy > 0) quitFocused = true;
        else if (dy < 0) quitFocused = false;
        if (dx != 0) {
            if (quitFocused) quitFocused = false;
            else selected = Math.floorMod(selected + Integer.signum(dx), users.size());
        }
        repaint();
    }

    @Override public void activate() {
        if (completed) return;
        // The flag is set before the callback, so input that arrives while the callback runs is
        // ignored.
        completed = true;
        if (quitFocused) onQuit.run();
        else onSelect.accept(users.get(selected).id());
    }

    @Override public void back() {
        if (completed) return;
        completed = true;
        onQuit.run();
    }

    /**
     * The page moves by at most one, clamped to the range 0..lastPage, and focus goes to the
     * target page's first card. For example, with 9 users lastPage is 2, and selected 5 with delta
     * +1 becomes 8. On the last page, +1 changes nothing and causes no repaint.
     */
    private void changePage(int delta) {
        if (completed || delta == 0) return;
        int currentPage = selected / CARDS_PER_PAGE;
        int lastPage = (users.size() - 1) / CARDS_PER_PAGE;
        int targetPage = Math.max(0, Math.min(lastPage, currentPage + Integer.signum(delta)));
        if (targetPage != currentPage) {
            selected = targetPage * CARDS_PER_PAGE;
            quitFocused = false;
            repaint();
        }
    }

    @Override public void page(int delta) {
        changePage(delta);
    }

    // The picker has no gamepad help overlay.
    @Override public void toggleGamepadInfo() { }

    // Nothing to refresh in the picker.
    @Override public void refresh() { }

    /**
     * Only a HOME press is consumed; every other button and every release returns false.
     */
    @Override public boolean pressed(int pad, PadButton button, boolean down) {
        if (down && button == PadButton.HOME) {
            back();
            return true;
        }
        return false;
    }

    int selectedIndex() {
        return selected;
    }

    boolean quitFocused() {
        return quitFocused;
    }

    /**
     * A negative value means Previous and any other value means Next. The result is a copy, so
     * callers cannot move the hit area.
     */
    Rectangle pageButtonBounds(int which) {
        return new Rectangle(which < 0 ? previousPageBounds : nextPageBounds);
    }

    /**
     * The index is relative to the shown page and must be below the number of cards in the last
     * paint.
     */
    Rectangle profileButtonBounds(int index) {
        return new Rectangle(cardBounds.get(index));
    }

    @Override protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // A child Graphics keeps the stroke and hint changes from leaking to the caller; the
        // finally block disposes it.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            int width = getWidth();
            int height = getHeight();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setPaint(new GradientPaint(0, 0, new Color(24, 38, 64),
                    width, height, new Color(9, 17, 30)));
            g.fillRect(0, 0, width, height);

            g.setColor(ACCENT);
            g.fillRoundRect(width / 2 - 94,
                    Math.max(30, height / 7 - 26), 188, 5, 5, 5);
            g.setFont(new Font("SansSerif", Font.BOLD, 44));
            center(g, "WII-UU", width / 2, height / 7 + 35, WHITE);
            g.setFont(new Font("SansSerif", Font.BOLD, 30));
            center(g, "Who's playing?", width / 2, height / 7 + 91, WHITE);
            g.setFont(new Font("SansSerif", Font.PLAIN, 16));
            center(g, "Select a user to start WII-UU", width / 2, height / 7 + 120, MUTED);

            int firstIndex = selected / CARDS_PER_PAGE * CARDS_PER_PAGE;
            // For example, 6 users with selected 5 give firstIndex 4 and cardCount 2.
            int cardCount = Math.min(CARDS_PER_PAGE, users.size() - firstIndex);
            int gap = 18;
            // At width 1280 with 4 cards, (1280 - 112 - 54) / 4 = 278 clamps to 228, and startX is
            // (1280 - 966) / 2 = 157.
            int cardWidth = Math.max(126, Math.min(228,
                    (width - 112 - gap * (cardCount - 1)) / cardCount));
            int cardHeight = Math.max(160, Math.min(228, height / 3));
            int startX = (width - (cardCount * cardWidth + (cardCount - 1) * gap)) / 2;
            // The card row stays at least 145 px below height / 7, so it never overlaps the
            // subtitle.
            int y = Math.max(height / 2 - 44, height / 7 + 145);
            // The list is rebuilt from scratch so that mouse hit-tests match exactly what is
            // drawn.
            cardBounds.clear();
            for (int i = 0; i < cardCount && firstIndex + i < users.size(); i++) {
            Config.Users.Profile profile = users.get(firstIndex + i);
            int x = startX + i * (cardWidth + gap);
            Rectangle bounds = new Rectangle(x, y, cardWidth, cardHeight);
            cardBounds.add(bounds);
            boolean focused = !quitFocused && firstIndex + i == selected;

            g.setColor(focused ? new Color(42, 82, 112) : new Color(32, 44, 64));
            g.fillRoundRect(x, y, cardWidth, cardHeight, 24, 24);
            g.setStroke(new BasicStroke(focused ? 3F : 1.5F));
            g.setColor(focused ? ACCENT : new Color(72, 91, 116));
            g.drawRoundRect(x, y, cardWidth, cardHeight, 24, 24);
            int centerX = x + cardWidth / 2;
            int avatarY = y + Math.max(51, cardHeight / 3);
            int avatarSize = Math.max(62, Math.min(86, cardHeight / 2 - 6));
            // Avatar tint derived from the profile id.
            g.setColor(new Color(74 + Math.floorMod(profile.id().hashCode(), 35),
                    110 + Math.floorMod(profile.id().hashCode() >>> 8, 30), 161));
            // floorMod keeps each channel non-negative for negative hash codes, so red stays in
            // 74..108 and green in 110..139.
            g.fillOval(centerX - avatarSize / 2, avatarY - avatarSize / 2,
                    avatarSize, avatarSize);
            // The name must be non-empty, because substring(0, 1) throws on an empty string.
            String initial = profile.name().substring(0, 1).toUpperCase(Locale.ROOT);
            g.setFont(new Font("SansSerif", Font.BOLD, 38));
            center(g, initial, centerX, avatarY + 13, WHITE);
            g.setFont(new Font("SansSerif", Font.BOLD, 19));
            center(g, shorten(g, profile.name(), cardWidth - 20), centerX,
                    y + cardHeight - 41, WHITE);
            if (focused) {
                g.setFont(new Font("SansSerif", Font.PLAIN, 13));
                center(g, "Press A to start", centerX, y + cardHeight - 17, ACCENT);
            }
            }

            // Both rectangles are reset on each paint, so with one page no stale button area still
            // catches clicks.
            previousPageBounds = new Rectangle();
            nextPageBounds = new Rectangle();
            if (users.size() > CARDS_PER_PAGE) {
                int currentPage = selected / CARDS_PER_PAGE;
                int lastPage = (users.size() - 1) / CARDS_PER_PAGE;
                int buttonY = y + cardHeight + 9;
                int buttonWidth = 120;
                int buttonHeight = 40;
                // The buttons sit symmetrically 125 to 245 px either side of centre, with the page
                // label between them.
                previousPageBounds = new Rectangle(width / 2 - 245,
                        buttonY, buttonWidth, buttonHeight);
                nextPageBounds = new Rectangle(width / 2 + 125, buttonY,
                        buttonWidth, buttonHeight);
                // A disabled button keeps its bounds, but clicking it does nothing because
                // changePage clamps to the current page.
                paintPageButton(g, previousPageBounds, "Previous", currentPage > 0);
                paintPageButton(g, nextPageBounds, "Next", currentPage < lastPage);
                g.setFont(new Font("SansSerif", Font.PLAIN, 14));
                center(g, "Page " + (currentPage + 1) + " / " + (lastPage + 1),
                        width / 2, buttonY + 25, MUTED);
            }

            int quitWidth = 172;
            int quitHeight = 45;
            int quitY = height - 82;
            quitBounds = new Rectangle(width / 2 - quitWidth / 2, quitY,
                    quitWidth, quitHeight);
            g.setColor(quitFocused ? new Color(55, 81, 111) : new Color(27, 39, 57));
            g.fillRoundRect(quitBounds.x, quitY, quitWidth, quitHeight, 18, 18);
            g.setColor(quitFocused ? ACCENT : new Color(89, 108, 132));
            g.setStroke(new BasicStroke(quitFocused ? 3F : 1F));
            g.drawRoundRect(quitBounds.x, quitY, quitWidth, quitHeight, 18, 18);
            g.setFont(new Font("SansSerif", Font.BOLD, 16));
            // Only the label depends on PRITALIO_CONSOLE being "1"; either way the button runs
            // onQuit.
            center(g, "1".equals(System.getenv("PRITALIO_CONSOLE"))
                    ? "Shut Down" : "Quit", width / 2, quitY + 29, WHITE);

            g.setFont(new Font("SansSerif", Font.PLAIN, 14));
            center(g, "D-pad / Stick  ·  A Select  ·  B Back  ·  Mouse & keyboard",
                    width / 2, height - 17, MUTED);
        } finally {
            g.dispose();
        }
    }

    /**
     * Enabled only changes colours; hit-testing is unaffected.
     */
    private static void paintPageButton(Graphics2D g, Rectangle bounds,
                                        String label, boolean enabled) {
        g.setColor(enabled ? new Color(42, 82, 112) : new Color(27, 39, 57));
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 15, 15);
        g.setStroke(new BasicStroke(1.5F));
        g.setColor(enabled ? ACCENT : new Color(64, 78, 99));
        g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 15, 15);
        g.setFont(new Font("SansSerif", Font.BOLD, 15));
        center(g, label, bounds.x + bounds.width / 2, bounds.y + 26,
                enabled ? WHITE : MUTED);
    }

    /**
     * x is the horizontal centre and y the baseline. The width is measured with the current font,
     * so the font must be set before calling.
     */
    private static void center(Graphics2D g, String text, int x, int y, Color color) {
        g.setColor(color);
        g.drawString(text, x - g.getFontMetrics().stringWidth(text) / 2, y);
    }

    /**
     * Trailing characters are dropped until text plus an ellipsis fits. If even the ellipsis alone
     * is too wide, the loop empties the text and only "…" is returned.
     */
    private static String shorten(Graphics2D g, String text, int maxWidth) {
        if (g.getFontMetrics().stringWidth(text) <= maxWidth) return text;
        while (!text.isEmpty()
                && g.getFontMetrics().stringWidth(text + "…") > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "…";
    }
}
