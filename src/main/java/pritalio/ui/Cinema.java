/*
 * Shows a full-screen browsing overlay that fades in over the menu and groups the library's items
 * into titled rails of cards, with a large hero panel for the focused entry. rebuild() turns the
 * item list into rows and clamps the row/column focus. navigate, click and activate move that
 * focus, drill into one series, or hand an item to the play consumer. paint draws the hero, the
 * rails and a header each frame and records the card rectangles that click later tests. tick
 * rebuilds when ob.items() returns a different list object, and ends the overlay once the closing
 * fade is over. Images decode on two daemon threads into a cache keyed by width and path, and each
 * finished decode asks the view to repaint.
 */
package pritalio.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import pritalio.core.Game;
import pritalio.core.OpenBased;

/**
 * The cinematic browse overlay: a poster-wall home view navigated
 * left/right within a row and up/down between rows. Choosing a series
 * drills into its seasons; back returns to all titles.
 */
final class Cinema {

    /**
     * BG is (10,10,13), which is why the gradients below use Color(10,10,13,alpha) to fade into it
     * without a visible seam.
     */
    private static final Color BG = new Color(0x0A0A0D);
    private static final Color TEXT = new Color(0xF4F1EC);
    private static final Color DIM = new Color(0xA39E97);
    private static final Color GOLD = new Color(0xF2B84B);

    /**
     * The fade-in lasts LIGHTS_MS. After back() starts closing, everything fades over CLOSE_MS,
     * and then tick returns false.
     */
    private static final long LIGHTS_MS = 650;
    private static final long CLOSE_MS = 280;

    private final MenuView view;
    private final OpenBased ob;
    private final Consumer<Game> play;
    /**
     * opened drives the fade-in. closing is 0 while the overlay is open and holds the time back()
     * began closing; once set, navigate, activate and back ignore input.
     */
    private final long opened = System.currentTimeMillis();
    private long closing;

    /** An entry is a single title or all the items of one series. */
    private record Entry(OpenBased.Item item, String series, List<OpenBased.Item> episodes) {
        /**
         * rebuild fills either item alone or series with episodes, so title() falls back to the
         * series name. lead() expects a non-empty episode list and prefers the first episode still
         * in progress.
         */
        String title() { return item != null ? item.title() : series; }
        OpenBased.Item lead() {
            if (item != null) return item;
            for (OpenBased.Item episode : episodes) if (episode.continuing()) return episode;
            return episodes.get(0);
        }
        Path poster() {
            if (item != null) return item.poster();
            for (OpenBased.Item episode : episodes) if (episode.poster() != null) return episode.poster();
            return null;
        }
    }

    /** One rail. Wide rails show backdrops instead of posters. */
    private record Row(String title, List<Entry> entries, boolean wide) {}

    /**
     * The exact list object the rows came from. tick and animating compare it by identity, so a
     * new list from ob.items() triggers a rebuild.
     */
    private List<OpenBased.Item> builtFrom;
    private List<Row> rows = List.of();
    /**
     * Remembered column per rail, keyed by rowKey, so moving up and back down returns to the same
     * card.
     */
    private final Map<String, Integer> colByRow = new HashMap<>();

    private int row;
    private int col;
    private String series;   // drilled-into series, or null
    /**
     * The home focus saved on drilling into a series; back() restores it, clamped to the rebuilt
     * rails.
     */
    private int backRow;
    private int backCol;

    /**
     * rowAnim eases toward row in paintRows. colAnims holds one eased column per rail index and is
     * cleared whenever the rail set changes meaning.
     */
    private float rowAnim;
    private float colAnim;
    private final Map<Integer, Float> colAnims = new java.util.HashMap<>();
    /**
     * Each element is {Rectangle2D, Integer row, Integer col}. paintRows fills it and click reads
     * it, so clicks only match cards drawn in the last frame.
     */
    private final List<Object[]> hits = new ArrayList<>();
    /**
     * The time of the last focus change. The hero copy fades in over 260 ms from it, and animating
     * stays true for 400 ms after it.
     */
    private long focusedAt = System.currentTimeMillis();

    // Keyed by width and path, as one image is decoded at each width asked for.
    private final Map<String, BufferedImage> images = new ConcurrentHashMap<>();
    /**
     * A key is put here when its decode is queued and is never removed, so each width/path pair is
     * queued at most once.
     */
    private final Map<String, Boolean> loading = new ConcurrentHashMap<>();
    /**
     * Two worker threads decode images; they are daemon threads so they never keep the JVM alive.
     */
    private final ExecutorService loader = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "cinema-images");
        thread.setDaemon(true);
        return thread;
    });

    Cinema(MenuView view, OpenBased ob, Consumer<Game> play) {
        this.view = view;
        this.ob = ob;
        this.play = play;
        // The rails exist from construction, so the first paint already has content to show.
        rebuild();
    }

    // ---- content -----------------------------------------------------------

    private void rebuild() {
        // Builds the home rails when no series is selected, otherwise one rail per season of that
        // series.
        List<OpenBased.Item> all = ob.items();
        builtFrom = all;
        List<Row> built = new ArrayList<>();

        if (series == null) {
            List<Entry> continueList = new ArrayList<>();
            List<Entry> movies = new ArrayList<>();
            List<Entry> more = new ArrayList<>();
            Map<String, List<OpenBased.Item>> seriesEpisodes = new LinkedHashMap<>();

            for (OpenBased.Item item : all) {
                // An item at 97% or more counts as finished. The in-progress check comes before
                // the type checks, so an in-progress TRACK still lands in Continue watching.
                if (item.continuing() && item.progress() < 0.97)
                    continueList.add(new Entry(item, null, null));
                if (item.isEpisode()) {
                    // Episodes group by series name in first-seen order (LinkedHashMap), so series
                    // tiles follow library order.
                    seriesEpisodes.computeIfAbsent(item.series(), key -> new ArrayList<>()).add(item);
                } else if ("MOVIE".equals(item.type())) {
                    movies.add(new Entry(item, null, null));
                } else if (!"TRACK".equals(item.type())) {
                    more.add(new Entry(item, null, null));
                }
            }

            List<Entry> seriesRows = new ArrayList<>();
            for (Map.Entry<String, List<OpenBased.Item>> entry : seriesEpisodes.entrySet()) {
                List<OpenBased.Item> episodes = new ArrayList<>(entry.getValue());
                // A null season or episode sorts as 0; for example an episode with no season and
                // episode 3 comes before S1 E1.
                episodes.sort(Comparator
                    .comparing((OpenBased.Item item) -> item.season() == null ? 0 : item.season())
                    .thenComparing(item -> item.episode() == null ? 0 : item.episode()));
                seriesRows.add(new Entry(null, entry.getKey(), episodes));
            }

            if (!continueList.isEmpty()) built.add(new Row("Continue watching", continueList, true));
            // Recently added follows recentlyAdded() order, looked up by id;
            // episodes collapse to one tile per series.
            Map<String, OpenBased.Item> byId = new HashMap<>();
            // If two items share an id, the later one wins the lookup.
            for (OpenBased.Item item : all) byId.put(item.id(), item);
            List<Entry> recent = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (String id : ob.recentlyAdded()) {
                OpenBased.Item item = byId.get(id);
                if (item == null || "TRACK".equals(item.type())) continue;
                if (item.isEpisode()) {
                    // Every episode of a series maps to one "s:"-prefixed key, so a series appears
                    // once. This tile takes the grouping list itself rather than the sorted copy,
                    // so its episodes are in library order.
                    if (seen.add("s:" + item.series()))
                        recent.add(new Entry(null, item.series(), seriesEpisodes.get(item.series())));
                } else if (seen.add(id)) {
                    recent.add(new Entry(item, null, null));
                }
                // Stops once there are 15 recent tiles.
                if (recent.size() >= 15) break;
            }
            // Shown only with at least two tiles; a single recent title would just repeat the
            // hero.
            if (recent.size() > 1) built.add(new Row("Recently added", recent, false));
            if (!seriesRows.isEmpty()) built.add(new Row("Series", seriesRows, false));
            if (!movies.isEmpty()) built.add(new Row("Movies", movies, false));
            if (!more.isEmpty()) built.add(new Row("More", more, false));
        } else {
            // Drilled into one series: one rail per season.
            Map<Integer, List<Entry>> bySeason = new TreeMap<>();
            // TreeMap keeps seasons ascending, with a missing season (0) first and labelled
            // "Episodes".
            for (OpenBased.Item item : all)
                if (item.isEpisode() && series.equals(item.series()))
                    bySeason.computeIfAbsent(item.season() == null ? 0 : item.season(),
                        season -> new ArrayList<>()).add(new Entry(item, null, null));
            for (Map.Entry<Integer, List<Entry>> entry : bySeason.entrySet()) {
                entry.getValue().sort(Comparator.comparing(
                    e -> e.item().episode() == null ? 0 : e.item().episode()));
                built.add(new Row(entry.getKey() == 0 ? "Episodes" : "Season " + entry.getKey(),
                    entry.getValue(), true));
            }
        }

        rows = built;
        // Clamps focus after the rails change. With no rails, row and col both end at 0, and
        // focused() then returns null.
        row = Math.max(0, Math.min(row, rows.size() - 1));
        col = rows.isEmpty() ? 0 : Math.max(0, Math.min(col, rows.get(row).entries().size() - 1));
    }

    /**
     * Returns null when there are no rails or the current rail is empty; col is clamped again here
     * as a guard.
     */
    private Entry focused() {
        if (rows.isEmpty()) return null;
        List<Entry> entries = rows.get(row).entries();
        return entries.isEmpty() ? null : entries.get(Math.min(col, entries.size() - 1));
    }

    // ---- navigation --------------------------------------------------------

    void navigate(int dx, int dy) {
        // dy wins over dx. For example, on row 2 of 4 with dy=+1 focus moves to row 3 and restores
        // that rail's saved column, clamped to its length. A move past either end plays a bump
        // sound and leaves focusedAt unchanged.
        if (closing != 0 || rows.isEmpty()) return;
        if (dy != 0) {
            int target = Math.max(0, Math.min(rows.size() - 1, row + dy));
            if (target == row) { Sfx.bump(); return; }
            colByRow.put(rowKey(row), col);
            row = target;
            col = Math.min(colByRow.getOrDefault(rowKey(row), 0),
                rows.get(row).entries().size() - 1);
        } else if (dx != 0) {
            int target = Math.max(0, Math.min(rows.get(row).entries().size() - 1, col + dx));
            if (target == col) { Sfx.bump(); return; }
            col = target;
        }
        focusedAt = System.currentTimeMillis();
        Sfx.move();
    }

    /** The remembered column is keyed by the rail's title (within the
     *  current series), not by its position index. */
    private String rowKey(int index) {
        // For example, "Show|Season 2" inside a series and "Movies" at home, so season rails of
        // different series keep separate columns.
        return (series == null ? "" : series + "|") + rows.get(index).title();
    }

    /**
     * A page step moves exactly one rail.
     */
    void page(int delta) { navigate(0, delta); }

    /**
     * A single item is handed to play. A series entry rebuilds the rails in series mode and then
     * focuses its lead episode.
     */
    void activate() {
        if (closing != 0) return;
        Entry entry = focused();
        if (entry == null) { Sfx.bump(); return; }
        Sfx.select();
        if (entry.item() != null) {
            play.accept(entry.item().game());
        } else {
            // Drill into the series in place.
            backRow = row;
            backCol = col;
            series = entry.series();
            row = 0;
            col = 0;
            rebuild();
            OpenBased.Item lead = entry.lead();
            // Searches every season rail for the lead's id, so focus opens on the episode in
            // progress; if the id appears more than once, the last match wins.
            for (int r = 0; r < rows.size(); r++) {
                List<Entry> entries = rows.get(r).entries();
                for (int c = 0; c < entries.size(); c++)
                    if (entries.get(c).item().id().equals(lead.id())) { row = r; col = c; }
            }
            // Rail indexes now name different rails, and stale springs would slide in from old
            // positions.
            colAnims.clear();
            focusedAt = System.currentTimeMillis();
        }
    }

    /**
     * Returns false when it only left a series view and the overlay stays open. Returns true once
     * the overlay is closing; repeated calls during the fade also return true.
     */
    boolean back() {
        if (closing != 0) return true;
        Sfx.back();
        if (series != null) {
            series = null;
            rebuild();
            // The home rails may differ from when the series was entered, so the saved position is
            // clamped.
            row = Math.min(backRow, rows.size() - 1);
            col = rows.isEmpty() ? 0 : Math.min(backCol, rows.get(row).entries().size() - 1);
            colAnims.clear();
            focusedAt = System.currentTimeMillis();
            return false;
        }
        closing = System.currentTimeMillis();
        return true;
    }

    /**
     * Tests rectangles from the last paint, and the first one containing the point wins. Clicking
     * the focused card or double-clicking any card activates it; any other click just moves focus.
     */
    void click(int x, int y, int clicks) {
        for (Object[] hit : hits)
            if (((Rectangle2D) hit[0]).contains(x, y)) {
                boolean same = (int) hit[1] == row && (int) hit[2] == col;
                row = (int) hit[1];
                col = (int) hit[2];
                focusedAt = System.currentTimeMillis();
                if (same || clicks >= 2) activate();
                else Sfx.move();
                return;
            }
    }

    /**
     * Only the sign of the rotation matters; any positive value moves down one rail.
     */
    void wheel(int rotation) { navigate(0, rotation > 0 ? 1 : -1); }

    boolean tick() {
        // Closing ends CLOSE_MS after back(): the loader stops and false tells the caller to drop
        // the overlay.
        if (closing != 0 && System.currentTimeMillis() - closing > CLOSE_MS) {
            loader.shutdownNow();
            return false;
        }
        // Picks up a freshly returned item list without any explicit notification.
        if (ob.items() != builtFrom) rebuild();
        return true;
    }

    /** True while anything still moves; once everything has settled the
     *  repaint loop can stop. */
    boolean animating() {
        // Stays busy during the fade-in plus 50 ms, the whole close, and 400 ms after each focus
        // change.
        long now = System.currentTimeMillis();
        if (now - opened < LIGHTS_MS + 50 || closing != 0
            || now - focusedAt < 400) return true;
        // Until the library has answered and its answer is shown.
        if (ob.reading() || ob.items() != builtFrom) return true;
        if (Math.abs(row - rowAnim) > 0.002f) return true;
        for (Map.Entry<Integer, Float> entry : colAnims.entrySet()) {
            int key = entry.getKey();
            // A rail index left from an earlier rail set is skipped.
            if (key >= rows.size()) continue;
            float target = key == row ? col : colByRow.getOrDefault(rowKey(key), 0);
            if (Math.abs(target - entry.getValue()) > 0.002f) return true;
        }
        return false;
    }

    /** True once the fade-in has fully covered the menu and the overlay isn't closing. */
    boolean covers() {
        return closing == 0 && System.currentTimeMillis() - opened > LIGHTS_MS;
    }

    // ---- painting ----------------------------------------------------------

    void paint(Graphics2D g, int width, int height) {
        long now = System.currentTimeMillis();
        // progress runs 0→1 over LIGHTS_MS; fade runs 1→0 over CLOSE_MS once closing, so closing
        // overrides the fade-in.
        float progress = Math.min(1f, (now - opened) / (float) LIGHTS_MS);
        float fade = closing != 0 ? Math.max(0f, 1f - (now - closing) / (float) CLOSE_MS) : 1f;
        Composite composite = g.getComposite();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // Dim the menu first, then the cinema fades up over it.
        float appear = Math.min(1f, progress * 1.8f) * fade;
        g.setComposite(AlphaComposite.SrcOver.derive(appear));
        g.setColor(BG);
        g.fillRect(0, 0, width, height);
        // Content starts at progress 0.45, about 293 ms, and is fully opaque at 1; for example
        // progress 0.725 gives 0.5. Nothing but the dim fill is drawn until then.
        float content = Math.max(0f, (progress - 0.45f) / 0.55f) * fade;
        if (content <= 0f) { g.setComposite(composite); return; }
        g.setComposite(AlphaComposite.SrcOver.derive(content));

        // Scales to a 1280x720 design using the tighter axis, with a floor of 0.5. For example
        // 1920x1080 gives 1.5, and 640x480 gives min(0.5, 0.67) = 0.5.
        float scale = Math.max(0.5f, Math.min(width / 1280f, height / 720f));
        // Cleared every frame so click never hits cards that are no longer drawn.
        hits.clear();

        Entry focused = focused();
        // The header is drawn last so it sits over the hero gradients and the rails.
        paintHero(g, width, height, scale, focused, now);
        paintRows(g, width, height, scale);
        paintTop(g, width, scale);

        if (rows.isEmpty()) {
            g.setFont(MenuView.font(Font.PLAIN, 22 * scale));
            g.setColor(DIM);
            // With no rails, shows the library's last problem if it has one, otherwise a hint to
            // add videos.
            g.drawString(OpenBased.lastProblem() != null ? OpenBased.lastProblem()
                : "Nothing on yet: add videos to OpenBased", 64 * scale, height * 0.5f);
        }

        g.setFont(MenuView.font(Font.PLAIN, 13 * scale));
        g.setColor(new Color(255, 255, 255, 110));
        String hint = "A  Play    B  " + (series != null ? "All titles" : "Back to the menu")
            + "    \u25C0 \u25B6 \u25B2 \u25BC  Browse";
        g.drawString(hint, width - g.getFontMetrics().stringWidth(hint) - 40 * scale, height - 22 * scale);
        g.setComposite(composite);
    }

    private void paintTop(Graphics2D g, int width, float scale) {
        g.setFont(MenuView.font(Font.BOLD, 22 * scale));
        g.setColor(GOLD);
        // The subtitle is placed after the bold word using metrics captured before the font
        // changes to plain.
        g.drawString("OpenBased", 48 * scale, 50 * scale);
        FontMetrics fm = g.getFontMetrics();
        g.setFont(MenuView.font(Font.PLAIN, 15 * scale));
        g.setColor(DIM);
        g.drawString("  \u00B7  " + (series != null ? series : "Cinema"),
            48 * scale + fm.stringWidth("OpenBased"), 50 * scale);
    }

    private void paintHero(Graphics2D g, int width, int height, float scale,
                           Entry focused, long now) {
        // The hero covers the top 62% of the height; paintRows starts the rails at the same line.
        float hero = height * 0.62f;
        if (focused == null) return;
        OpenBased.Item lead = focused.lead();
        // The detail may be null until available; view::repaint is passed along with the request.
        OpenBased.Detail detail = ob.detail(lead.id(), view::repaint);
        BufferedImage backdrop = detail == null || detail.backdrop() == null
            ? null : image(detail.backdrop(), 1600);

        // The copy and art fade in over 260 ms after each focus change.
        float fade = Math.min(1f, (now - focusedAt) / 260f);
        Composite composite = g.getComposite();
        // base is the overlay-wide alpha set by paint; multiplying by it keeps the open/close fade
        // in effect. The cast relies on paint having set an AlphaComposite.
        float base = ((AlphaComposite) composite).getAlpha();

        if (backdrop != null) {
            float cover = width * 0.72f;
            // Cover scaling fills both 72% of the width and the hero height. For example a
            // 1920x1080 backdrop in a 1280x720 window gives cover 921.6 and hero 446.4, so ratio =
            // max(0.48, 0.41) = 0.48 and the image is drawn at 921x518, centred vertically and
            // clipped.
            double ratio = Math.max(cover / backdrop.getWidth(), hero / backdrop.getHeight());
            int dw = (int) (backdrop.getWidth() * ratio);
            int dh = (int) (backdrop.getHeight() * ratio);
            // Right-aligned: the art fills the right part of the hero.
            g.setComposite(AlphaComposite.SrcOver.derive(base * (0.35f + 0.65f * fade)));
            Shape clip = g.getClip();
            g.clip(new Rectangle2D.Float(width - cover, 0, cover, hero));
            g.drawImage(backdrop, width - dw, (int) ((hero - dh) / 2f), dw, dh, null);
            g.setClip(clip);
            g.setComposite(composite);
        } else {
            // No backdrop: a faint poster instead.
            BufferedImage poster = focused.poster() != null ? image(focused.poster(), 600) : null;
            if (poster != null) {
                float cover = width * 0.60f;
                double ratio = cover / poster.getWidth();
                int dw = (int) cover, dh = (int) (poster.getHeight() * ratio);
                g.setComposite(AlphaComposite.SrcOver.derive(base * 0.28f * fade));
                Shape clip = g.getClip();
                g.clip(new Rectangle2D.Float(width - cover, 0, cover, hero));
                g.drawImage(poster, (int) (width - cover), (int) (hero * 0.5f - dh * 0.35f), dw, dh, null);
                g.setClip(clip);
                g.setComposite(composite);
            }
        }

        // Legibility gradients: left for the copy, bottom into the rows.
        float fadeStart = width * 0.28f;
        // The left 28% is solid BG and then ramps to transparent over the next 30%, so the copy
        // stays legible over the art. The -1/+2 overlaps keep rounding from leaving hairline
        // seams.
        g.setPaint(new GradientPaint(fadeStart, 0, BG, fadeStart + width * 0.30f, 0,
            new Color(10, 10, 13, 0)));
        g.fillRect((int) fadeStart - 1, 0, (int) (width * 0.30f) + 2, (int) hero);
        g.setColor(BG);
        g.fillRect(0, 0, (int) fadeStart, (int) hero);
        // The lower 45% of the hero ramps into BG so the art blends into the rails; the top band
        // darkens the header area.
        g.setPaint(new GradientPaint(0, hero * 0.55f, new Color(10, 10, 13, 0), 0, hero, BG));
        g.fillRect(0, (int) (hero * 0.55f) - 1, width, (int) (hero * 0.45f) + 2);
        g.setPaint(new GradientPaint(0, 0, new Color(10, 10, 13, 160), 0, 90 * scale,
            new Color(10, 10, 13, 0)));
        g.fillRect(0, 0, width, (int) (90 * scale));

        // Copy.
        float x = 48 * scale;
        float y = hero * 0.30f;
        // The copy column is 44% of the width; titles wrap to two lines and the overview to three.
        float max = width * 0.44f;
        g.setComposite(AlphaComposite.SrcOver.derive(base * fade));
        // A single episode shows its series name as the heading; the episode appears in the facts
        // line.
        String title = focused.item() != null && focused.item().isEpisode()
            ? focused.item().series() : focused.title();
        g.setFont(MenuView.font(Font.BOLD, 46 * scale));
        g.setColor(TEXT);
        for (String line : wrap(g, title, max, 2)) {
            g.drawString(line, x, y);
            y += 50 * scale;
        }

        g.setFont(MenuView.font(Font.BOLD, 15 * scale));
        List<String> facts = new ArrayList<>();
        if (focused.item() == null) {
            // A series with 3 distinct seasons reads "3 seasons"; a single season with 8 episodes
            // reads "8 episodes". A missing season counts as season 0.
            long seasons = focused.episodes().stream()
                .map(ep -> ep.season() == null ? 0 : ep.season()).distinct().count();
            facts.add(seasons > 1 ? seasons + " seasons"
                : focused.episodes().size() + (focused.episodes().size() == 1 ? " episode" : " episodes"));
        } else if (focused.item().isEpisode()) {
            facts.add(se(focused.item()) + " \u00B7 " + epTitle(focused.item()));
        }
        if (lead.year() != null) facts.add(Integer.toString(lead.year()));
        // Uses the item's own seconds, or else the detail's runtime in minutes times 60; series
        // tiles show no length.
        double runtime = lead.seconds() > 0 ? lead.seconds()
            : detail != null && detail.runtime() != null ? detail.runtime() * 60.0 : 0;
        if (runtime > 0 && focused.item() != null) facts.add(length(runtime));
        if (detail != null && !detail.genres().isEmpty())
            facts.add(String.join(", ", detail.genres().subList(0, Math.min(3, detail.genres().size()))));
        g.setColor(GOLD);
        g.drawString(ellipsize(g, String.join("   \u00B7   ", facts), max), x, y);
        y += 30 * scale;

        if (detail != null && detail.overview() != null && !detail.overview().isBlank()) {
            g.setFont(MenuView.font(Font.PLAIN, 16 * scale));
            g.setColor(new Color(0xD9D4CC));
            for (String line : wrap(g, detail.overview(), max, 3)) {
                g.drawString(line, x, y);
                y += 23 * scale;
            }
        }

        // The action row: one pill, progress beside it while unfinished.
        y += 14 * scale;
        OpenBased.Item action = focused.item() != null ? focused.item() : lead;
        // The Resume label and progress bar appear only between 1% and 97% watched, matching the
        // Continue watching cut-off.
        boolean continuing = action.progress() > 0.01 && action.progress() < 0.97;
        String label = focused.item() == null ? "\u25B6  Episodes"
            : continuing ? "\u25B6  Resume" : "\u25B6  Play";
        g.setFont(MenuView.font(Font.BOLD, 16 * scale));
        FontMetrics fm = g.getFontMetrics();
        float pillW = fm.stringWidth(label) + 44 * scale;
        float pillH = 40 * scale;
        g.setColor(TEXT);
        g.fill(new RoundRectangle2D.Float(x, y, pillW, pillH, 8 * scale, 8 * scale));
        g.setColor(BG);
        // 0.36 of the ascent below the centre line roughly centres the capitals in the pill.
        g.drawString(label, x + 22 * scale, y + pillH / 2f + fm.getAscent() * 0.36f);
        if (continuing && focused.item() != null) {
            float barX = x + pillW + 20 * scale;
            float barW = 160 * scale;
            g.setColor(new Color(255, 255, 255, 50));
            g.fill(new RoundRectangle2D.Float(barX, y + pillH / 2f - 2 * scale, barW, 4 * scale, 4 * scale, 4 * scale));
            g.setColor(GOLD);
            g.fill(new RoundRectangle2D.Float(barX, y + pillH / 2f - 2 * scale,
                (float) (barW * action.progress()), 4 * scale, 4 * scale, 4 * scale));
            g.setFont(MenuView.font(Font.PLAIN, 13 * scale));
            g.setColor(DIM);
            // Remaining time is seconds minus position, floored at 0.
            g.drawString(length(Math.max(0, action.seconds() - action.position())) + " left",
                barX + barW + 12 * scale, y + pillH / 2f + 5 * scale);
        }
        g.setComposite(composite);
    }

    private void paintRows(Graphics2D g, int width, int height, float scale) {
        if (rows.isEmpty()) return;
        // Each paint closes 22% of the gap to the focused row and snaps within 0.002, so the speed
        // depends on paint rate.
        rowAnim += (row - rowAnim) * 0.22f;
        if (Math.abs(row - rowAnim) < 0.002f) rowAnim = row;

        float hero = height * 0.62f;
        float pad = 34 * scale;
        float gap = 34 * scale;
        Composite composite = g.getComposite();
        float base = ((AlphaComposite) composite).getAlpha();

        float y = hero;
        for (int r = 0; r < rows.size(); r++) {
            Row data = rows.get(r);
            // Wide cards are 16% of the height at 16:9, posters 24% at 2:3. At 720 px that gives
            // 115.2x204.8 and 172.8x115.2.
            float cardH = data.wide() ? height * 0.16f : height * 0.24f;
            float cardW = data.wide() ? cardH * 16f / 9f : cardH * 2f / 3f;
            float rowHeight = pad + cardH + gap;
            // y walks the unscrolled layout, and top subtracts the eased scroll so the focused
            // rail rises to the hero line.
            float top = y - offset(height, scale, gap);
            y += rowHeight;
            // Rails entirely below the window, or scrolled wholly above the hero, are skipped.
            if (top > height || top + rowHeight < hero - 10 * scale) continue;

            boolean focusedRow = r == row;
            float titleAlpha = top < hero - 4 * scale   // fade behind the hero as it scrolls away
                ? Math.max(0f, 1f - (hero - top) / (rowHeight * 0.6f)) : 1f;
            if (titleAlpha <= 0f) continue;
            g.setComposite(AlphaComposite.SrcOver.derive(base * titleAlpha
                * (focusedRow ? 1f : 0.75f)));
            g.setFont(MenuView.font(Font.BOLD, 18 * scale));
            g.setColor(focusedRow ? TEXT : DIM);
            g.drawString(data.title(), 48 * scale, top + 18 * scale);

            // This row's own horizontal scroll, spring toward its position.
            float target = r == row ? col : colByRow.getOrDefault(rowKey(r), 0);
            float anim = colAnims.getOrDefault(r, target);
            anim += (target - anim) * 0.22f;
            if (Math.abs(target - anim) < 0.002f) anim = target;
            colAnims.put(r, anim);
            float step = cardW + 16 * scale;
            // Keeps one card to the left of the focused one. For anim 0 or 1 nothing shifts; for
            // anim 3 the rail shifts left by two steps.
            float left = 48 * scale - Math.max(0, anim - 1) * step;
            for (int c = 0; c < data.entries().size(); c++) {
                float x = left + c * step;
                // Cards are culled, but one card width past the left edge still draws so sliding
                // cards do not pop.
                if (x > width || x + cardW < -cardW) continue;
                boolean focus = focusedRow && c == col;
                paintCard(g, data.entries().get(c), x, top + 30 * scale, cardW, cardH,
                    scale, focus, data.wide());
                // The hit area is the unzoomed card, while the focused card draws 7% larger.
                hits.add(new Object[] { new Rectangle2D.Float(x, top + 30 * scale, cardW, cardH), r, c });
            }
        }
        g.setComposite(composite);
    }

    /** Pixel scroll for the animated row position, summed from per-row
     *  heights since wide and poster rails differ in height. */
    private float offset(int height, float scale, float gap) {
        // Handles fractional positions; for example rowAnim 1.5 gives the height of rail 0 plus
        // half of rail 1.
        int whole = (int) Math.floor(rowAnim);
        float frac = rowAnim - whole;
        float offset = rowHeightUpTo(whole, height, scale, gap);
        if (frac > 0 && whole + 1 < rows.size() + 1) {
            offset += frac * rowHeight(whole, height, scale, gap);
        }
        return offset;
    }

    /** Summed heights of rows [0, count). */
    private float rowHeightUpTo(int count, int height, float scale, float gap) {
        float total = 0;
        // Rows beyond the last rail add nothing, so an oversized count still sums safely.
        for (int r = 0; r < count && r < rows.size(); r++) {
            total += rowHeight(r, height, scale, gap);
        }
        return total;
    }

    private float rowHeight(int index, int height, float scale, float gap) {
        if (index >= rows.size()) return 0;
        float cardH = rows.get(index).wide() ? height * 0.16f : height * 0.24f;
        // Must match the pad + cardH + gap layout in paintRows, or the scroll would drift off the
        // rails.
        return 34 * scale + cardH + gap;
    }

    private void paintCard(Graphics2D g, Entry entry, float x, float y, float w, float h,
                           float scale, boolean focused, boolean wide) {
        Composite composite = g.getComposite();
        float zoom = focused ? 1.07f : 1f;
        // The zoomed card keeps its centre, growing 3.5% on every side.
        float cx = x - w * (zoom - 1) / 2f;
        float cy = y - h * (zoom - 1) / 2f;
        float cw = w * zoom;
        float ch = h * zoom;
        RoundRectangle2D.Float shape = new RoundRectangle2D.Float(cx, cy, cw, ch,
            10 * scale, 10 * scale);

        // A soft amber glow around the focused card.
        if (focused) {
            // Three translucent layers, each 4*scale larger, overlap so the glow is strongest
            // nearest the card.
            for (int i = 3; i >= 1; i--) {
                g.setColor(new Color(0xF2, 0xB8, 0x4B, 18));
                float out = i * 4 * scale;
                g.fill(new RoundRectangle2D.Float(cx - out, cy - out, cw + out * 2, ch + out * 2,
                    14 * scale + out, 14 * scale + out));
            }
        }
        g.setColor(new Color(0x1C1B21));
        g.fill(shape);

        Path source = entry.poster();
        BufferedImage thumb = source != null ? image(source, 480) : null;
        // In wide rails single items prefer a 900-wide backdrop once the detail provides one,
        // otherwise the 480-wide poster.
        if (wide && entry.item() != null) {
            OpenBased.Detail detail = ob.detail(entry.item().id(), view::repaint);
            if (detail != null && detail.backdrop() != null) thumb = image(detail.backdrop(), 900);
        }
        Shape clip = g.getClip();
        g.clip(shape);
        if (thumb != null) {
            double ratio = Math.max(cw / thumb.getWidth(), ch / thumb.getHeight());
            int dw = (int) (thumb.getWidth() * ratio);
            int dh = (int) (thumb.getHeight() * ratio);
            // Cover crop; posters split the vertical overflow 1:2 so more of the top of the image
            // stays visible.
            g.drawImage(thumb, (int) (cx + (cw - dw) / 2f), (int) (cy + (ch - dh) / (wide ? 2f : 3f)),
                dw, dh, null);
        }
        // A poster already carries its title; everything else gets a caption.
        boolean posterOnly = !wide && thumb != null;
        if (!posterOnly) {
            g.setPaint(new GradientPaint(0, cy + ch * 0.45f, new Color(0, 0, 0, 0),
                0, cy + ch, new Color(0, 0, 0, 215)));
            g.fill(new Rectangle2D.Float(cx, cy + ch * 0.45f, cw, ch * 0.55f));
            g.setFont(MenuView.font(Font.BOLD, 14 * scale));
            g.setColor(TEXT);
            OpenBased.Item item = entry.item();
            // Inside a series the thumbnail names the episode; the header
            // names the series. From home a tile spans the show, so it
            // names the series.
            String label = item != null && item.isEpisode() ? series != null
                ? epTitle(item) : item.series() : entry.title();
            // The subtitle is the S/E code, plus the episode title from home, or the year for
            // other items, or empty. An empty subtitle lowers the title line.
            String sub = item != null && item.isEpisode() ? se(item)
                + (series != null ? "" : " \u00B7 " + epTitle(item))
                : item != null && item.year() != null ? Integer.toString(item.year()) : "";
            g.drawString(ellipsize(g, label, cw - 20 * scale), cx + 10 * scale,
                cy + ch - (sub.isEmpty() ? 14 : 30) * scale);
            if (!sub.isEmpty()) {
                g.setFont(MenuView.font(Font.PLAIN, 12 * scale));
                g.setColor(DIM);
                g.drawString(ellipsize(g, sub, cw - 20 * scale), cx + 10 * scale, cy + ch - 13 * scale);
            }
        }
        OpenBased.Item item = entry.item();
        // The progress strip is drawn inside the clip so it follows the rounded bottom.
        if (item != null && item.progress() > 0.01) {
            g.setColor(new Color(255, 255, 255, 70));
            g.fill(new Rectangle2D.Float(cx, cy + ch - 4 * scale, cw, 4 * scale));
            g.setColor(GOLD);
            g.fill(new Rectangle2D.Float(cx, cy + ch - 4 * scale, (float) (cw * item.progress()), 4 * scale));
        }
        g.setClip(clip);
        // The outline is drawn after restoring the clip so the stroke is not cut in half.
        if (focused) {
            g.setColor(TEXT);
            g.setStroke(new BasicStroke(3f * scale));
            g.draw(shape);
        }
        g.setComposite(composite);
    }

    /** Decoded once, off the paint thread, scaled down to at most maxWidth. */
    private BufferedImage image(Path path, int maxWidth) {
        // Key "480 /path" keeps each requested width separately. Returns null until the decode
        // finishes, and callers draw without the image for that frame.
        String key = maxWidth + " " + path;
        BufferedImage image = images.get(key);
        if (image != null) return image;
        if (loading.putIfAbsent(key, true) == null)
            loader.execute(() -> {
                try {
                    BufferedImage src = ImageIO.read(path.toFile());
                    if (src != null) {
                        // Only downscales: a 3000-wide source at maxWidth 480 gets factor 0.16,
                        // while a narrower source stays at its size.
                        double factor = Math.min(1.0, maxWidth / (double) src.getWidth());
                        int w = Math.max(1, (int) (src.getWidth() * factor));
                        int h = Math.max(1, (int) (src.getHeight() * factor));
                        // TYPE_INT_RGB has no alpha channel, so transparent areas become opaque.
                        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                        Graphics2D gg = small.createGraphics();
                        gg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                        gg.drawImage(src, 0, 0, w, h, null);
                        gg.dispose();
                        // The cache entry is stored before the repaint request, so the next paint
                        // finds it.
                        images.put(key, small);
                        view.repaint();
                    }
                } catch (Exception ignored) {}
            });
        return null;
    }

    // ---- formatting --------------------------------------------------------

    private static String epTitle(OpenBased.Item item) {
        // Gives "Episode N" when the title is empty, equals the series, or is just an optional
        // series name plus an SxxEyy code. For example series "Show" with title "Show.S01E02"
        // matches and yields "Episode 2". Pattern.quote treats the series name literally.
        String title = item.title() == null ? "" : item.title().trim();
        String pattern = "(?i)(" + Pattern.quote(item.series() == null ? "" : item.series())
            + ")?[\\s._-]*S\\d+\\s*E\\d+";
        if (title.isEmpty() || title.equalsIgnoreCase(item.series()) || title.matches(pattern))
            return "Episode " + (item.episode() == null ? "" : item.episode());
        return title;
    }

    private static String se(OpenBased.Item item) {
        // Locale.ROOT keeps the digits ASCII; missing numbers print as 0, for example "S1 · E3".
        return String.format(Locale.ROOT, "S%d \u00B7 E%d",
            item.season() == null ? 0 : item.season(), item.episode() == null ? 0 : item.episode());
    }

    private static String length(double seconds) {
        // Rounds to whole minutes with a floor of 1: 20 s gives "1 min", 5400 s gives "1 h 30
        // min", 7200 s gives "2 h ".
        int minutes = (int) Math.round(seconds / 60);
        return minutes >= 60 ? minutes / 60 + " h " + (minutes % 60 > 0 ? (minutes % 60) + " min" : "")
            : Math.max(1, minutes) + " min";
    }

    private static List<String> wrap(Graphics2D g, String text, float max, int lines) {
        // Greedy word wrap; a single word wider than max still takes a line of its own.
        FontMetrics fm = g.getFontMetrics();
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            String joined = line.length() == 0 ? word : line + " " + word;
            if (fm.stringWidth(joined) <= max || line.length() == 0) {
                line.setLength(0);
                line.append(joined);
            } else {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
                // On reaching the line limit, the word that did not fit is kept and any later
                // words are dropped.
                if (out.size() == lines) break;
            }
        }
        if (out.size() < lines && line.length() > 0) out.add(line.toString());
        else if (out.size() == lines && line.length() > 0) {
            // The last line plus that word was already too wide, so ellipsizing always ends it
            // with "…" to mark the cut.
            out.set(lines - 1, ellipsize(g, out.get(lines - 1) + " " + line, max));
        }
        return out;
    }

    private static String ellipsize(Graphics2D g, String text, float max) {
        FontMetrics fm = g.getFontMetrics();
        if (fm.stringWidth(text) <= max) return text;
        // Drops one character at a time until the text plus "…" fits, always keeping at least one
        // character even if still too wide.
        while (text.length() > 1 && fm.stringWidth(text + "\u2026") > max)
            text = text.substring(0, text.length() - 1);
        return text + "\u2026";
    }
}
