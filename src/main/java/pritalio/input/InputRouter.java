package pritalio.input;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.SwingUtilities;

import pritalio.core.Choccy;
import pritalio.core.Config;
import pritalio.ui.ChangelogDialog;

/**
 * Turns controller input into menu actions. The d-pad (or a stick pushed past half way) navigates,
 * A activates, B goes back, L and R page, and every button is offered to the menu first through
 * {@link MenuActions#pressed}. The menu is called on the Swing thread. While a game runs, buttons
 * and sticks go to its session instead, all but HOME, which the menu still gets. A pad connected
 * under a controller's name has that controller's PadRemap applied first.
 */
public final class InputRouter implements PadSink {
    /** What a menu screen does with controller input. */
    public interface MenuActions {
        void navigate(int dx, int dy);

        void activate();

        void back();

        void page(int delta);

        void toggleGamepadInfo();

        void refresh();

        /** Offered every button first; true when the menu used it. */
        boolean pressed(int pad, PadButton button, boolean down);
    }

    private final PadRemap remap;
    /** The controller name of each connected pad, by pad number; null for a free one. */
    private final String[] names = new String[8];
    private volatile MenuActions menu;
    private volatile Choccy.Session game;
    private volatile String gameSystem;
    /** Per pad, the direction its left stick the stick was last pushed in, so a held push moves once. */
    private final int[] tilt = new int[8];

    public InputRouter(Config config) {
        remap = new PadRemap(config);
    }

    /** Gives a controller of this name the first free pad number, or -1 when all are taken. */
    public synchronized int connect(String name) {
        for (int pad = 0; pad < names.length; pad++) {
            if (names[pad] == null) {
                names[pad] = name;
                return pad;
            }
        }
        return -1;
    }

    /** The names of the connected controllers, each once. */
    public synchronized List<String> controllers() {
        return Arrays.stream(names).filter(Objects::nonNull).distinct().toList();
    }

    /** Frees a pad number, releasing what it held. */
    public synchronized void disconnect(int pad) {
        if (pad < 0 || pad >= names.length) return;
        releaseAll(pad);
        names[pad] = null;
    }

    /**
     * A connected pad's text input: lines {@code b NAME 0|1} for a button and {@code s STICK X Y}
     * for a stick; what can't be read is skipped.
     */
    public void input(int pad, String data) {
        for (String line : data.split("\n")) {
            String[] fields = line.trim().split(" ");
            try {
                if (fields.length == 3 && fields[0].equals("b")) {
                    PadButton button = PadButton.parse(fields[1]);
                    if (button != null) button(pad, button, fields[2].equals("1"));
                } else if (fields.length == 4 && fields[0].equals("s")) {
                    stick(pad, Integer.parseInt(fields[1]), Float.parseFloat(fields[2]), Float.parseFloat(fields[3]));
                }
            } catch (RuntimeException unreadable) {
                // A malformed line is skipped.
            }
        }
    }

    /** The screen that gets menu actions from now on, or null for none. */
    public void setMenu(MenuActions menu) {
        this.menu = menu;
    }

    /** The running game that gets the controllers, and its system id; null when none runs. */
    public void setGame(Choccy.Session session, String system) {
        gameSystem = system;
        game = session;
    }

    @Override public void button(int pad, PadButton b, boolean down) {
        String name = pad >= 0 && pad < names.length ? names[pad] : null;
        PadButton button = name == null ? b : remap.target(name, b.name());
        if (button == null) return;
        Choccy.Session session = game;
        if (session != null && button != PadButton.HOME) {
            session.button(pad, button, down);
            return;
        }
        MenuActions target = menu;
        if (target == null) return;
        SwingUtilities.invokeLater(() -> {
            // An open release-notes dialog takes the buttons first, and the d-pad scrolls it.
            if (ChangelogDialog.controllerButton(button, down)) {
                int dx = button == PadButton.LEFT ? -1 : button == PadButton.RIGHT ? 1 : 0;
                int dy = button == PadButton.UP ? -1 : button == PadButton.DOWN ? 1 : 0;
                if (down && (dx != 0 || dy != 0)) ChangelogDialog.controllerNavigate(dx, dy);
                return;
            }
            if (target.pressed(pad, button, down) || !down) return;
            switch (button) {
                case UP -> target.navigate(0, -1);
                case DOWN -> target.navigate(0, 1);
                case LEFT -> target.navigate(-1, 0);
                case RIGHT -> target.navigate(1, 0);
                case A -> target.activate();
                case B -> target.back();
                case L -> target.page(-1);
                case R -> target.page(1);
                default -> { }
            }
        });
    }

    @Override public void stick(int pad, int stickIndex, float nx, float ny) {
        Choccy.Session session = game;
        if (session != null) {
            if (stickIndex == 0 && Choccy.stickIsDpad(gameSystem)) session.stickAsDpad(pad, nx, ny);
            else session.stick(pad, stickIndex, nx, ny);
            return;
        }
        if (pad < 0 || pad >= tilt.length || stickIndex != 0) return;
        int direction = Math.abs(nx) > Math.abs(ny)
                ? (nx > 0.5f ? 1 : nx < -0.5f ? 2 : 0) : (ny > 0.5f ? 3 : ny < -0.5f ? 4 : 0);
        if (direction == tilt[pad]) return;
        tilt[pad] = direction;
        MenuActions target = menu;
        if (target == null || direction == 0) return;
        int dx = direction == 1 ? 1 : direction == 2 ? -1 : 0, dy = direction == 3 ? 1 : direction == 4 ? -1 : 0;
        SwingUtilities.invokeLater(() -> {
            if (!ChangelogDialog.controllerNavigate(dx, dy)) target.navigate(dx, dy);
        });
    }

    @Override public void releaseAll(int pad) {
        Choccy.Session session = game;
        if (session != null) for (PadButton b : PadButton.values()) session.button(pad, b, false);
        if (pad >= 0 && pad < tilt.length) tilt[pad] = 0;
    }
}
