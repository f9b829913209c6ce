/*
 * Builds the tabbed Settings view over one shared Config. Each tab is assembled by its own method
 * and wrapped by section(). The Game keys tab edits an in-memory map from ChoccyKeys and writes it
 * back only on Save. Key capture goes through the armed field: clicking a key's button arms its
 * action, and the next key press on that button stores the key code. Slower calls, such as
 * split-play ratings, measuring and deletion requests, go through work(), so they run off the
 * Swing event thread and report failures in their tab's status line.
 */
package pritalio.engine;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import pritalio.core.Config;
import pritalio.core.Diagnostics;
import pritalio.core.GameSystem;
import pritalio.core.Systems;
import pritalio.input.ChoccyKeys;
import pritalio.input.InputRouter;
import pritalio.input.PadButton;
import pritalio.input.PadRemap;
import pritalio.net.SplitPlay;

/** The Settings window: cores, game keys, controllers, achievements, split play and diagnostics. */
public final class SettingsPanel extends JTabbedPane {
    private final Config config;
    /**
     * Action name to key code, loaded once at construction; edits stay here until Save, and
     * VK_UNDEFINED marks an unbound action.
     */
    private final Map<String, Integer> keys;
    /**
     * Filled by gameKeys with one button per action, so showKeys can relabel every button after
     * any change.
     */
    private final Map<String, JButton> keyButtons = new LinkedHashMap<>();
    /** The action whose key the next key press sets, or null. */
    private String armed;

    public SettingsPanel(Config config, InputRouter router, SplitPlay split, BooleanSupplier gameRunning) {
        this.config = config;
        // Must be loaded before gameKeys() runs, because that method builds its rows from these
        // keys.
        keys = ChoccyKeys.load(config);
        addTab("Cores", new CoreManagerPanel(config, gameRunning));
        addTab("Game keys", gameKeys());
        addTab("Controllers", controllers(router));
        addTab("Achievements", achievements());
        // The Split play tab appears only when a SplitPlay is given.
        if (split != null) addTab("Split play", splitPlay(split));
        addTab("System", system());
    }

    private JComponent gameKeys() {
        JPanel rows = new JPanel(new GridLayout(0, 3, 6, 4));
        for (String action : keys.keySet()) {
            JButton key = new JButton(), unbound = new JButton("Unbound");
            key.setName(action);
            // Space is a game key too, so it doesn't press the button.
            key.getInputMap().put(KeyStroke.getKeyStroke("pressed SPACE"), "none");
            key.getInputMap().put(KeyStroke.getKeyStroke("released SPACE"), "none");
            // Arming only changes this button's label; the key itself is taken by the listener
            // below.
            key.addActionListener(e -> { armed = action; key.setText("Press a key…"); });
            key.addKeyListener(new KeyAdapter() {
                @Override public void keyPressed(KeyEvent event) {
                    // A key press counts only on the armed action's own button, and only while
                    // that button has focus; any other press is ignored.
                    if (!action.equals(armed)) return;
                    // Disarms first so that the following press isn't captured too, then relabels
                    // every button and consumes the event so the key does nothing else.
                    armed = null; keys.put(action, event.getKeyCode()); showKeys(); event.consume();
                }
            });
            // VK_UNDEFINED is the value that showKeys shows as "Unbound".
            unbound.addActionListener(e -> { keys.put(action, KeyEvent.VK_UNDEFINED); showKeys(); });
            keyButtons.put(action, key);
            rows.add(new JLabel(action)); rows.add(key); rows.add(unbound);
        }
        showKeys();
        JLabel status = new JLabel("Choose a key's button, then press the key.");
        JButton defaults = new JButton("Defaults"), save = new JButton("Save");
        // putAll overwrites only the actions that the defaults contain, and any other entry keeps
        // its key; nothing is stored until Save.
        defaults.addActionListener(e -> { keys.putAll(ChoccyKeys.defaults()); showKeys(); });
        save.addActionListener(e -> {
            // If ChoccyKeys.save rejects the map with an IllegalArgumentException, its message
            // goes to the status line instead of the saved notice.
            try { ChoccyKeys.save(config, keys); status.setText("Saved: games use these keys now"); }
            catch (IllegalArgumentException error) { status.setText(error.getMessage()); }
        });
        JScrollPane scroll = new JScrollPane(rows);
        // Scrolls 16 pixels per arrow click or wheel step instead of the default of 1.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        return section(scroll, status, defaults, save);
    }

    private void showKeys() {
        keyButtons.forEach((action, button) -> button.setText(
                keys.get(action) == KeyEvent.VK_UNDEFINED ? "Unbound" : KeyEvent.getKeyText(keys.get(action))));
    }

    private JComponent controllers(InputRouter router) {
        PadRemap remap = new PadRemap(config);
        // The controller list is read once, when the tab is built, so a controller that connects
        // later doesn't appear until Settings is opened again.
        JComboBox<String> controller = new JComboBox<>(router.controllers().toArray(String[]::new));
        JComboBox<PadButton> target = new JComboBox<>(PadRemap.TARGETS.toArray(PadButton[]::new));
        // The source choices are the button names as strings, which is the form that assign takes
        // for the controller's own button.
        JComboBox<String> source = new JComboBox<>(PadRemap.TARGETS.stream().map(PadButton::name).toArray(String[]::new));
        JLabel status = new JLabel(" ");
        Runnable show = () -> status.setText(controller.getSelectedItem() == null ? "No controller is connected"
                : "Changed: " + remap.changes((String) controller.getSelectedItem()));
        JButton assign = new JButton("Bind"), reset = new JButton("Reset");
        // With no controller connected the selection is null, and both buttons do nothing.
        assign.addActionListener(e -> { if (controller.getSelectedItem() == null) return;
            remap.assign((String) controller.getSelectedItem(), (PadButton) target.getSelectedItem(), (String) source.getSelectedItem());
            show.run(); });
        reset.addActionListener(e -> { if (controller.getSelectedItem() == null) return;
            remap.reset((String) controller.getSelectedItem()); show.run(); });
        controller.addActionListener(e -> show.run());
        show.run();
        JPanel panel = new JPanel(new GridLayout(0, 1, 6, 6));
        panel.add(new JLabel("Controller")); panel.add(controller);
        panel.add(new JLabel("WII-UU button")); panel.add(target);
        panel.add(new JLabel("comes from the controller's button")); panel.add(source);
        return section(top(panel), status, assign, reset);
    }

    private JComponent achievements() {
        JTextField user = new JTextField(config.get("ra.user", ""));
        JPasswordField password = new JPasswordField(config.get("ra.password", ""));
        JLabel status = new JLabel(" ");
        JButton save = new JButton("Save");
        save.addActionListener(e -> {
            config.set("ra.user", user.getText().trim());
            config.set("ra.password", new String(password.getPassword()));
            // Clearing the stored token makes the next sign-in use the new name and password.
            config.set("ra.token", null);
            config.save();
            status.setText("Saved: the next game signs in with them");
        });
        JPanel panel = new JPanel(new GridLayout(0, 1, 6, 6));
        panel.add(new JLabel("RetroAchievements user name")); panel.add(user);
        panel.add(new JLabel("Password")); panel.add(password);
        return section(top(panel), status, save);
    }

    private JComponent splitPlay(SplitPlay split) {
        JComboBox<String> system = new JComboBox<>(Systems.ALL.stream().map(GameSystem::id).toArray(String[]::new));
        JTextArea ratings = new JTextArea(10, 40);
        ratings.setEditable(false);
        JLabel status = new JLabel(" ");
        // Asks split.all for the selected system in the background, then lists one "name: label"
        // line per row.
        Runnable rate = () -> work(status, () -> split.all((String) system.getSelectedItem()), rows -> {
            ratings.setText(rows.stream().map(r -> r.name() + ": " + r.label()).collect(Collectors.joining("\n")));
            status.setText(" ");
        });
        JButton forget = new JButton("Forget measurements"), measure = new JButton("Measure this computer again");
        // forget runs on the event thread, and the ratings are then fetched again.
        forget.addActionListener(e -> { split.forget(); rate.run(); });
        // The measured score isn't used; once measuring ends, the ratings are simply fetched
        // again.
        measure.addActionListener(e -> { status.setText("Measuring…"); work(status, () -> SplitPlay.measureAgain(config), score -> rate.run()); });
        system.addActionListener(e -> rate.run());
        // Fills the ratings for the first system as soon as the tab is built.
        rate.run();
        JPanel panel = new JPanel(new BorderLayout(6, 6));
        panel.add(system, BorderLayout.NORTH); panel.add(new JScrollPane(ratings), BorderLayout.CENTER);
        return section(panel, status, forget, measure);
    }

    private JComponent system() {
        JLabel sharing = new JLabel(), status = new JLabel(" ");
        Runnable show = () -> sharing.setText(config.getBool("diagnostics.enabled", false)
                ? "Diagnostics are shared, with the PIN " + config.get("diagnostics.pin", "") : "Diagnostics aren't shared");
        JButton stop = new JButton("Stop sharing"), delete = new JButton("Request deletion");
        stop.addActionListener(e -> {
            try { Diagnostics.disable(config); status.setText("No more reports are sent"); }
            catch (java.io.IOException error) { status.setText(error.getMessage()); }
            // Runs whether or not disable failed, so the label always matches the current config.
            show.run();
        });
        // The Callable returns null only to fit work(); the success text shows only if
        // requestDeletion threw nothing.
        delete.addActionListener(e -> work(status, () -> { Diagnostics.requestDeletion(config); return null; },
                none -> status.setText("The archive deleted this device's reports")));
        show.run();
        JComponent diagnostics = section(sharing, status, stop, delete);
        diagnostics.setBorder(BorderFactory.createTitledBorder("Diagnostics"));
        return top(diagnostics);
    }

    /** Keeps a form at its own height, at the top. */
    private static JComponent top(JComponent form) {
        JPanel panel = new JPanel(new BorderLayout());
        // In the NORTH slot the form keeps its preferred height instead of stretching to fill the
        // tab.
        panel.add(form, BorderLayout.NORTH);
        return panel;
    }

    /** A tab: its content, then a row of buttons and a status line. */
    private static JComponent section(JComponent content, JLabel status, JButton... buttons) {
        JPanel panel = new JPanel(new BorderLayout(10, 10)), bottom = new JPanel(new BorderLayout());
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JButton button : List.of(buttons)) row.add(button);
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        bottom.add(row, BorderLayout.NORTH); bottom.add(status, BorderLayout.SOUTH);
        // The content fills the centre; below it, the button row sits above the status line,
        // inside a 16-pixel margin.
        panel.add(content, BorderLayout.CENTER); panel.add(bottom, BorderLayout.SOUTH);
        return panel;
    }

    // Runs the task off the event thread; its result, or its failure in the status line, comes back on it.
    private static <T> void work(JLabel status, Callable<T> task, Consumer<T> onComplete) {
        new SwingWorker<T, Void>() {
            @Override protected T doInBackground() throws Exception { return task.call(); }
            @Override protected void done() {
                // get() wraps the task's exception in an ExecutionException, so the cause's
                // message is shown. An exception thrown by onComplete itself is caught here as
                // well, and its own message is shown.
                try { onComplete.accept(get()); } catch (Exception error) {
                    status.setText(error.getCause() != null ? error.getCause().getMessage() : error.getMessage()); }
            }
        }.execute();
    }

    public static void open(Component parent, Config config, InputRouter router, SplitPlay split, BooleanSupplier gameRunning) {
        // The owner is the parent's window. Application modality makes setVisible block until the
        // dialog is closed.
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(parent), "Settings",
                Dialog.ModalityType.APPLICATION_MODAL);
        dialog.add(new SettingsPanel(config, router, split, gameRunning)); dialog.setSize(900, 600);
        dialog.setLocationRelativeTo(parent); dialog.setVisible(true);
    }
}
