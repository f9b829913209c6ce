/*
 * Shows a plugin's view as a paged grid of cards holding text fields and buttons, plus an optional
 * close button, and turns key, pad and mouse input into session calls. Views from the session
 * reach accept on the Swing thread, and accept rebuilds a flat list of focusable actions.
 * navigate, page, click and activate move a focus index through that list. paint lays out the
 * current page from the window size and records the hit rectangles that click reads. Card images
 * are fetched on two daemon threads and cached on the Swing thread, and close makes late callbacks
 * and image results do nothing.
 */
package pritalio.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import pritalio.core.Config;
import pritalio.core.NativePluginSession;
import pritalio.core.PluginStore;

/**
 * The session callbacks and the image tasks post their state changes to the Swing thread with
 * invokeLater, so fields are changed there.
 */
final class NativePluginScreen implements AutoCloseable {
    private final Runnable repaint;
    private final Runnable exit;
    private NativePluginSession session;
    private NativePluginSession.View model;
    /**
     * focus indexes actions. columns and perPage are recomputed by each paint from the window
     * size, and 3 and 6 are only used before the first paint.
     */
    private int focus, page, columns = 3, perPage = 6;
    private boolean closed;
    private String error;
    /**
     * Flat focus order: the close button comes first when there is one, then for each entry its
     * text field (if any) followed by its buttons.
     */
    private final List<Action> actions = new ArrayList<>();
    /**
     * An entry of -1 with a null button is the close button; an entry of zero or more with a null
     * button is that entry's text field.
     */
    private record Action(int entry, NativePluginSession.Button button) {}
    private record Hit(Rectangle2D rectangle, int focus) {}
    /**
     * Rebuilt on every paint; the focus in each hit is an index into actions.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Insertion order lets the loader evict the oldest image once 64 are cached.
     */
    private final Map<String, BufferedImage> images = new LinkedHashMap<>();
    /**
     * URLs already submitted for loading, so each is fetched once; failed loads stay here and are
     * not retried.
     */
    private final Set<String> requested = new HashSet<>();
    /**
     * Daemon threads, so pending image loads do not keep the JVM running.
     */
    private final ExecutorService loader = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "native-plugin-images");
        thread.setDaemon(true);
        return thread;
    });

    NativePluginScreen(String title, Runnable repaint, Runnable exit) {
        this.repaint = repaint;
        this.exit = exit;
        // Placeholder view with no entries, so paint and navigation have a model before start is
        // called.
        model = new NativePluginSession.View("v0", title, true, "Loading plugin...", List.of());
        rebuild();
    }

    /**
     * The session may call back from another thread, so each callback hops to the Swing thread and
     * checks closed first.
     */
    void start(Config config, PluginStore.Entry plugin) {
        session = NativePluginSession.open(config, plugin,
                view -> SwingUtilities.invokeLater(() -> { if (!closed) accept(view); }),
                error -> SwingUtilities.invokeLater(() -> { if (!closed) { this.error = error; repaint.run(); } }),
                () -> SwingUtilities.invokeLater(() -> { if (!closed) exit.run(); }));
    }

    /**
     * Remembers the focused button's id, installs the view, and then either resets to the first
     * page or puts focus back on the same button id. For example, if focus is on button "save" at
     * index 4 and the new view adds a text field before it, "save" moves to index 5 and the loop
     * finds it there.
     */
    void accept(NativePluginSession.View next) {
        String focused = focus >= 0 && focus < actions.size() && actions.get(focus).button() != null
                ? actions.get(focus).button().id() : null;
        // && binds tighter than ||, so a new layout is also assumed when the first entries arrive
        // for the same view id.
        boolean replace = !model.id().equals(next.id())
                || model.entries().isEmpty() && !next.entries().isEmpty();
        model = next;
        error = null;
        rebuild();
        if (replace) { page = 0; focus = firstOnPage(); }
        else if (focused != null) {
            for (int index = 0; index < actions.size(); index++) {
                if (actions.get(index).button() != null
                        && focused.equals(actions.get(index).button().id())) { focus = index; break; }
            }
        }
        // With no actions this clamps to -1 and then to 0, so navigate and activate check for an
        // empty list before using focus.
        focus = Math.max(0, Math.min(focus, actions.size() - 1));
        page = Math.max(0, Math.min(page, pages() - 1));
        repaint.run();
    }

    /**
     * Hits are cleared too, because their focus values point into the old action list.
     */
    private void rebuild() {
        hits.clear(); actions.clear();
        if (model.closeButton()) actions.add(new Action(-1, null));
        for (int entry = 0; entry < model.entries().size(); entry++) {
            NativePluginSession.Entry plugin = model.entries().get(entry);
            if (plugin.textField() != null) actions.add(new Action(entry, null));
            for (NativePluginSession.Button button : plugin.buttons())
                actions.add(new Action(entry, button));
        }
    }

    /**
     * Ceiling division with at least one page: 7 entries at 6 per page gives (7 + 5) / 6 = 2
     * pages, and 0 entries gives 1.
     */
    private int pages() { return Math.max(1, (model.entries().size() + perPage - 1) / perPage); }

    /**
     * Finds the first action whose entry lies on the current page, for example entries 6 to 11 on
     * page 1 at 6 per page. The close button's entry of -1 never matches, and 0 is the fallback.
     */
    private int firstOnPage() {
        for (int index = 0; index < actions.size(); index++)
            if (actions.get(index).entry() >= page * perPage &&
                    actions.get(index).entry() < (page + 1) * perPage) return index;
        return 0;
    }

    /**
     * Left and right step through the flat action list one control at a time. Up and down jump a
     * whole row of cards by adding or subtracting columns from the entry index.
     */
    void navigate(int horizontal, int vertical) {
        if (actions.isEmpty()) return;
        if (horizontal != 0) {
            // signum limits any horizontal delta to one step.
            focus = Math.max(0, Math.min(actions.size() - 1, focus + Integer.signum(horizontal)));
        } else if (vertical != 0) {
            Action current = actions.get(focus);
            if (current.entry() < 0) {
                // Nothing lies above the close button.
                if (vertical < 0) return;
                // From the close button down to the first panel that has a control.
                int target = 0;
                // Scans from entry 0 toward the direction of travel until an entry that owns an
                // action is found; entries with no text field and no buttons are skipped.
                for (int index = target; index >= 0 && index < model.entries().size(); index += Integer.signum(vertical)) {
                    boolean found = false;
                    for (int action = 0; action < actions.size(); action++) {
                        if (actions.get(action).entry() == index) { focus = action; found = true; break; }
                    }
                    if (found) break;
                }
            } else {
                // With 3 columns, moving down from entry 4 targets entry 7 and keeps scanning 8, 9
                // and so on if 7 has no controls. Moving up from entry 1 gives -2, which selects
                // the close button at index 0 when there is one; otherwise the loop does not run
                // and focus stays put.
                int target = current.entry() + Integer.signum(vertical) * columns;
                if (target < 0 && model.closeButton()) { focus = 0; }
                else for (int index = target; index >= 0 && index < model.entries().size(); index += Integer.signum(vertical)) {
                    boolean found = false;
                    for (int action = 0; action < actions.size(); action++) {
                        if (actions.get(action).entry() == index) { focus = action; found = true; break; }
                    }
                    if (found) break;
                }
            }
        }
        // The page follows the focused card; focusing the close button leaves the page as it is.
        if (actions.get(focus).entry() >= 0) page = actions.get(focus).entry() / perPage;
        repaint.run();
    }

    void activate() {
        if (actions.isEmpty()) return;
        Action action = actions.get(focus);
        // The close action exits instead of calling the session.
        if (action.entry() < 0) { exit.run(); return; }
        if (action.button() == null) {
            NativePluginSession.TextField field = model.entries().get(action.entry()).textField();
            if (field != null) {
                // A modal prompt prefilled with the current value; it returns null when cancelled.
                String value = (String) JOptionPane.showInputDialog(null,
                        "Enter " + model.entries().get(action.entry()).title(),
                        model.entries().get(action.entry()).title(), JOptionPane.PLAIN_MESSAGE,
                        null, null, field.value());
                // Cancelled input and text longer than 256 characters are dropped without a
                // message, as are submits before start has opened a session.
                if (value != null && value.length() <= 256 && session != null)
                    session.submitText(field.id(), value);
            }
        } else if (!action.button().busy() && session != null) {
            session.activate(action.button().id());
        }
    }

    void page(int delta) {
        // Steps one page at a time whatever the delta's size, kept within the page count.
        page = Math.max(0, Math.min(pages() - 1, page + Integer.signum(delta)));
        // Rectangles from the old page must not be clickable before the next paint records the new
        // ones.
        hits.clear();
        focus = firstOnPage();
        repaint.run();
    }

    void click(int x, int y) {
        // The first rectangle containing the point wins; hits only exist after a paint.
        for (Hit hit : hits) if (hit.rectangle().contains(x, y)) { focus = hit.focus(); activate(); return; }
    }

    void paint(Graphics2D g, int width, int height) {
        g.setColor(MenuView.dark ? new Color(25, 29, 38) : new Color(243, 246, 250));
        g.fillRect(0, 0, width, height);
        // The scale stays at 1 up to 1000 by 650 and then grows with the smaller ratio: 2000 by
        // 1300 gives 2, while 2000 by 650 stays at 1.
        float partitionScale = Math.max(1f, Math.min(width / 1000f, height / 650f));
        float margin = 28f * partitionScale;
        float top = 90f * partitionScale;
        float bottom = 68f * partitionScale;
        float gutter = 18f * partitionScale;
        g.setColor(MenuView.TEXT);
        g.setFont(MenuView.font(Font.BOLD, 28f * partitionScale));
        g.drawString(ellipsize(g, model.title(), width - margin * 2f - 110f * partitionScale), margin, 46f * partitionScale);
        g.setFont(MenuView.font(Font.PLAIN, 13f * partitionScale));
        g.setColor(MenuView.TEXT_DIM);
        g.drawString("WII-UU Apps", margin, 69f * partitionScale);
        // Hits are rebuilt in the same order the controls are drawn.
        hits.clear();
        if (model.closeButton()) {
            Rectangle2D.Float close = new Rectangle2D.Float(width - margin - 90f * partitionScale, 22f * partitionScale, 90f * partitionScale, 42f * partitionScale);
            // Index 0 is the close button only when one exists, because rebuild adds it first.
            button(g, close, "Close", focus == 0, false, partitionScale);
            hits.add(new Hit(close, 0));
        }
        // For example, 1200 by 700 gives 3 columns and 2 rows (6 per page), and 800 by 600 gives 2
        // columns and 1 row (2 per page).
        columns = width >= 1000 ? 3 : width >= 650 ? 2 : 1;
        int rows = height >= 650 ? 2 : 1;
        int nextPerPage = columns * rows;
        // When a resize changes the page size, the page is recomputed so the focused card stays
        // visible: focus on entry 7 with the page size dropping from 6 to 2 gives page 3.
        if (perPage != nextPerPage && !actions.isEmpty() && actions.get(focus).entry() >= 0)
            page = actions.get(focus).entry() / nextPerPage;
        perPage = nextPerPage;
        // pages() already uses the new perPage here.
        page = Math.min(page, pages() - 1);
        float cardWidth = (width - margin * 2f - gutter * (columns - 1)) / columns;
        float cardHeight = (height - top - bottom - gutter * (rows - 1)) / rows;
        for (int slot = 0; slot < perPage; slot++) {
            int entryIndex = page * perPage + slot;
            if (entryIndex >= model.entries().size()) break;
            NativePluginSession.Entry entry = model.entries().get(entryIndex);
            // Slots fill left to right, then top to bottom.
            float x = margin + (slot % columns) * (cardWidth + gutter);
            float y = top + (slot / columns) * (cardHeight + gutter);
            RoundRectangle2D.Float card = new RoundRectangle2D.Float(x, y, cardWidth, cardHeight, 20f * partitionScale, 20f * partitionScale);
            g.setColor(MenuView.CARD);
            g.fill(card);
            // The image area takes 38% of the card height, but never less than 32 scaled pixels.
            float imageSlot = Math.max(32f * partitionScale, cardHeight * .38f);
            // Returns null until a background load finishes; the card shows the title's first
            // letter meanwhile.
            BufferedImage image = image(entry.imageURL());
            if (image != null) {
                // Fits the image inside the padded card width and the image area while keeping its
                // aspect ratio, which can enlarge small images.
                float scale = Math.min((cardWidth - 24f * partitionScale) / image.getWidth(), imageSlot / image.getHeight());
                int drawWidth = (int) (image.getWidth() * scale);
                int drawHeight = (int) (image.getHeight() * scale);
                g.drawImage(image, (int) (x + (cardWidth - drawWidth) / 2), (int) (y + 10f * partitionScale + (imageSlot - drawHeight) / 2), drawWidth, drawHeight, null);
            } else {
                g.setColor(MenuView.ACCENT);
                g.setFont(MenuView.font(Font.BOLD, 28f * partitionScale));
                // An empty title is shown as "?".
                centered(g, entry.title().isEmpty() ? "?" : entry.title().substring(0, 1), x + cardWidth / 2, y + 10f * partitionScale + imageSlot * .60f);
            }
            g.setColor(MenuView.TEXT);
            g.setFont(MenuView.font(Font.BOLD, 17f * partitionScale));
            centered(g, ellipsize(g, entry.title(), cardWidth - 24f * partitionScale), x + cardWidth / 2, y + imageSlot + 35f * partitionScale);
            // The buttons start below the text field, where there is one.
            float buttonsTop = y + imageSlot + 48f * partitionScale;
            if (entry.textField() != null) {
                NativePluginSession.TextField field = entry.textField();
                Rectangle2D.Float input = new Rectangle2D.Float(x + 12f * partitionScale, y + imageSlot + 53f * partitionScale, cardWidth - 24f * partitionScale, Math.min(42f * partitionScale, Math.max(24f * partitionScale, cardHeight - imageSlot - 65f * partitionScale)));
                // Finds this field's action index so it can be highlighted when focused and
                // clicked through its hit.
                int action = -1;
                for (int index = 0; index < actions.size(); index++)
                    if (actions.get(index).entry() == entryIndex && actions.get(index).button() == null) { action = index; break; }
                g.setColor(focus == action ? MenuView.ACCENT : MenuView.TEXT_DIM);
                g.setStroke(new BasicStroke(2f * partitionScale));
                g.draw(new RoundRectangle2D.Double(input.getX(), input.getY(), input.getWidth(), input.getHeight(), 10 * partitionScale, 10 * partitionScale));
                g.setFont(MenuView.font(Font.PLAIN, 14f * partitionScale));
                g.setColor(MenuView.TEXT);
                // Shows the placeholder while the value is empty.
                g.drawString(ellipsize(g, (field.value().isEmpty() ? field.placeholder() : field.value()) + "  [Edit]", (float) input.getWidth() - 16f * partitionScale), (float) input.getX() + 8f * partitionScale, (float) input.getCenterY() + 5f * partitionScale);
                hits.add(new Hit(input, action));
                buttonsTop = input.y + input.height + 6f * partitionScale;
            }
            // Splits the space left under the field or title across the rows of a two-column grid,
            // minus a 5-pixel gap, and clamps the result to 14 to 36 scaled pixels. At scale 1
            // with 3 buttons (2 rows) and 100 pixels left: (100 - 8) / 2 - 5 = 41, clamped to 36.
            float buttonHeight = Math.min(36f * partitionScale, Math.max(14f * partitionScale, (y + cardHeight - buttonsTop - 8f * partitionScale) / Math.max(1, (entry.buttons().size() + 1) / 2) - 5f * partitionScale));
            for (int buttonIndex = 0; buttonIndex < entry.buttons().size(); buttonIndex++) {
                NativePluginSession.Button button = entry.buttons().get(buttonIndex);
                // A single button takes the full card width; otherwise buttons sit two per row.
                int buttonColumns = entry.buttons().size() == 1 ? 1 : 2;
                float buttonWidth = (cardWidth - 24f * partitionScale - (buttonColumns - 1) * 6 * partitionScale) / buttonColumns;
                Rectangle2D.Float rect = new Rectangle2D.Float(x + 12f * partitionScale + (buttonIndex % buttonColumns) * (buttonWidth + 6f * partitionScale), buttonsTop + (buttonIndex / buttonColumns) * (buttonHeight + 5f * partitionScale), buttonWidth, buttonHeight);
                int action = -1;
                // Buttons are matched to actions by id within this entry.
                for (int index = 0; index < actions.size(); index++)
                    if (actions.get(index).entry() == entryIndex && actions.get(index).button() != null && actions.get(index).button().id().equals(button.id())) { action = index; break; }
                button(g, rect, button.busy() ? button.label() + "..." : button.label(), focus == action, button.busy(), partitionScale);
                hits.add(new Hit(rect, action));
            }
        }
        if (model.entries().isEmpty()) {
            g.setColor(MenuView.TEXT_DIM);
            g.setFont(MenuView.font(Font.PLAIN, 20f * partitionScale));
            // With no entries, the message tells waiting apart from a reported error.
            centered(g, error == null ? "Waiting for plugin entries..." : "The plugin could not load.", width / 2f, height / 2f);
        }
        // A reported error replaces the status line and is drawn in red.
        g.setColor(error == null ? MenuView.TEXT_DIM : new Color(200, 65, 65));
        g.setFont(MenuView.font(Font.PLAIN, 14f * partitionScale));
        g.drawString(ellipsize(g, error == null ? model.status() : error, width - margin * 2f), margin, height - 38f * partitionScale);
        g.setColor(MenuView.TEXT_DIM);
        g.setFont(MenuView.font(Font.PLAIN, 12f * partitionScale));
        // The page counter is shown one-based.
        g.drawString("A: Select/Edit   B: Close   Left/Right: controls   Up/Down: panels   L/R or scroll: page " + (page + 1) + "/" + pages(), margin, height - 15f * partitionScale);
    }

    private static String ellipsize(Graphics2D g, String text, float width) {
        // Uses the metrics of the font currently set on g.
        return UiText.ellipsize(text, g.getFontMetrics(), width);
    }
    private static void centered(Graphics2D g, String text, float x, float y) {
        // Centers horizontally only; y is the text baseline.
        g.drawString(text, x - g.getFontMetrics().stringWidth(text) / 2f, y);
    }
    private static void button(Graphics2D g, Rectangle2D rect, String label, boolean focused, boolean busy, float partitionScale) {
        // Focus decides the fill, and for a busy button the dim text colour below overrides the
        // focus colour.
        g.setColor(focused ? MenuView.ACCENT : (MenuView.dark ? new Color(60, 68, 82) : new Color(225, 232, 240)));
        g.fill(new RoundRectangle2D.Double(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight(), 12 * partitionScale, 12 * partitionScale));
        g.setColor(focused ? Color.WHITE : MenuView.TEXT);
        if (busy) g.setColor(MenuView.TEXT_DIM);
        // The font is capped at half the button's height so short buttons still fit their label.
        g.setFont(MenuView.font(Font.BOLD, Math.min(13f * partitionScale, (float) rect.getHeight() * .50f)));
        // Shifting the baseline by 35% of the ascent puts the text near the vertical middle.
        centered(g, ellipsize(g, label, (float) rect.getWidth() - 10 * partitionScale), (float) rect.getCenterX(), (float) rect.getCenterY() + g.getFontMetrics().getAscent() * .35f);
    }
    /**
     * Returns a cached image, or queues at most one fetch per URL and returns null; the result is
     * stored on the Swing thread and a repaint is requested.
     */
    private BufferedImage image(String url) {
        if (url.isEmpty()) return null;
        BufferedImage cached = images.get(url);
        if (cached != null) return cached;
        // Once closed, no work is submitted to the shut-down executor.
        if (closed || !requested.add(url)) return null;
        loader.submit(() -> {
            BufferedImage loaded = null;
            // Any failure leaves the result null, and since the URL stays in requested it is not
            // fetched again.
            try { loaded = loadImage(URI.create(url)); } catch (Exception ignored) { }
            final BufferedImage result = loaded;
            SwingUtilities.invokeLater(() -> {
                // Results that arrive after close are dropped.
                if (closed) return;
                if (result != null) {
                    // Evicts the oldest cached image and forgets that it was requested, so it is
                    // fetched again if it is shown later.
                    if (images.size() >= 64) { String first = images.keySet().iterator().next(); images.remove(first); requested.remove(first); }
                    images.put(url, result);
                }
                // Repaints even after a failure; the card keeps its letter placeholder.
                repaint.run();
            });
        });
        return null;
    }

    // Follows redirects by hand so every hop is checked against the scheme and user-info rules.
    private static BufferedImage loadImage(URI uri) throws java.io.IOException {
        // Allows at most 6 requests; when every one of them redirects, the method returns null.
        for (int redirect = 0; redirect < 6; redirect++) {
            if (!List.of("http", "https").contains(uri.getScheme())
                    || uri.getHost() == null || uri.getRawUserInfo() != null)
                throw new java.io.IOException("Invalid image URL");
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            // Automatic following is turned off so each redirect goes back through the checks at
            // the top of the loop.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "WII-UU-Native-Plugins");
            try {
                int code = connection.getResponseCode();
                // A redirect without a Location header gives no image.
                if (List.of(301, 302, 303, 307, 308).contains(code)) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) return null;
                    // Relative locations are resolved against the current URI.
                    uri = uri.resolve(location);
                    continue;
                }
                // Rejects a non-200 reply or a declared length over 2 MiB; an unknown length
                // reports -1 and is capped by the read loop instead.
                if (code != 200 || connection.getContentLengthLong() > 2 * 1024 * 1024)
                    return null;
                byte[] bytes;
                try (InputStream input = connection.getInputStream();
                        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    // The whole body must arrive within 10 seconds, whatever the per-read timeouts
                    // are.
                    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
                    byte[] buffer = new byte[8192];
                    // Reading stops once more than 2 MiB has been collected, and the length check
                    // after the loop then rejects the body.
                    while (output.size() <= 2 * 1024 * 1024) {
                        long millis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                        // shutdownNow in close interrupts the loader threads, which ends a
                        // download here.
                        if (millis <= 0 || Thread.currentThread().isInterrupted())
                            throw new java.io.IOException("Image request cancelled or timed out");
                        // Each pass sets the read timeout to the remaining time, capped at 2
                        // seconds and at least 1 ms, because a timeout of 0 means wait forever.
                        connection.setReadTimeout((int) Math.max(1, Math.min(2_000, millis)));
                        int count = input.read(buffer);
                        if (count < 0) break;
                        output.write(buffer, 0, count);
                    }
                    bytes = output.toByteArray();
                }
                if (bytes.length > 2 * 1024 * 1024) return null;
                // The reader is chosen by the bytes' content, not by the URL or headers.
                try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
                    Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
                    if (!readers.hasNext()) return null;
                    ImageReader reader = readers.next();
                    try {
                        reader.setInput(input);
                        int width = reader.getWidth(0), height = reader.getHeight(0);
                        // The size is checked before any pixels are decoded.
                        if (width <= 0 || height <= 0 || width > 8192 || height > 8192) return null;
                        ImageReadParam parameter = reader.getDefaultReadParam();
                        // Subsamples so the decoded image is about 400 by 240 or smaller: a 4000
                        // by 1000 source gives max(10, 4) = 10, which decodes to 400 by 100, while
                        // a 300 by 200 source uses 1.
                        int sampling = Math.max(1, Math.max(width / 400, height / 240));
                        parameter.setSourceSubsampling(sampling, sampling, 0, 0);
                        return reader.read(0, parameter);
                    } finally { reader.dispose(); }
                }
            } finally {
                // Runs for every request, including redirects and failures.
                connection.disconnect();
            }
        }
        return null;
    }

    @Override public void close() {
        // Set first, so callbacks already queued on the Swing thread see it and do nothing.
        closed = true;
        loader.shutdownNow();
        if (session != null) session.close();
        images.clear();
    }
}
