/*
 * Builds a Swing panel where the user picks a console, sees which core it currently uses, and
 * lists, downloads and selects cores for it through CoreManager. Choosing a console or pressing
 * Refresh reloads the core list on a background worker. Download also runs on a worker, then
 * reloads the list with the new core preselected. The busy flag, shared by work and refresh,
 * allows one background task at a time and keeps the controls disabled until it finishes. Core
 * selections are written through manager.select at once, and open shows the panel in an
 * application-modal dialog.
 */
package pritalio.engine;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import pritalio.core.Config;
import pritalio.core.CoreManager;
import pritalio.core.GameSystem;
import pritalio.core.Systems;

public final class CoreManagerPanel extends JPanel {
    private final CoreManager manager;
    /**
     * Consulted only when Download is pressed; a true answer blocks the download.
     */
    private final BooleanSupplier gameRunning;
    private final JComboBox<GameSystem> console;
    private final JComboBox<CoreManager.Entry> choices = new JComboBox<>();
    private final JLabel current = new JLabel(" "), status = new JLabel(" ");
    private final JTextField location = new JTextField();
    private final JButton refresh = new JButton("Refresh"), download = new JButton("Download / reinstall"),
                          use = new JButton("Use selected core"), automatic = new JButton("Use Automatic");
    /**
     * Set by work before a worker starts and cleared in done, which runs on the event thread;
     * while true, work and refresh return without doing anything.
     */
    private boolean busy;

    public CoreManagerPanel(Config config, BooleanSupplier gameRunning) {
        super(new BorderLayout(10, 10));
        manager = new CoreManager(config);
        this.gameRunning = gameRunning;
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        // Only systems with a non-empty catalogue are offered; if none qualify, the combo is empty
        // and refresh returns early because nothing is selected.
        console = new JComboBox<>(Systems.ALL.stream()
                .filter(system -> !CoreManager.catalogue(system.id()).isEmpty())
                .toArray(GameSystem[]::new));
        // Shows the system's name instead of its toString; any other value is passed through
        // unchanged.
        console.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list,
                        value instanceof GameSystem system ? system.name() : value, index, selected, focus);
            }
        });
        JPanel panel = new JPanel(new GridLayout(0, 1, 6, 6));
        panel.add(new JLabel("Console")); panel.add(console); panel.add(current);
        JCheckBox auto = new JCheckBox("Download missing cores automatically on launch",
                config.getBool("retroarch.download", true));
        // Each toggle writes the setting and saves the config at once; the box starts ticked when
        // the key is absent.
        auto.addActionListener(event -> { config.set("retroarch.download", Boolean.toString(auto.isSelected())); config.save(); });
        panel.add(auto);
        panel.add(new JLabel("Cores available from the libretro buildbot")); panel.add(choices);
        location.setEditable(false); panel.add(location);
        panel.add(new JLabel("Selections are shared with WII-UU / standalone Choccy Milk and apply to the next game."));
        panel.add(new JLabel("Core availability varies by platform. Choccy Milk needs software rendering."));
        panel.add(new JLabel("DS online requires melonDS DS. Other cores may change picture settings or save-state compatibility."));
        panel.add(new JLabel("Stop the running game before downloading. Game saves and BIOS files are kept."));
        panel.add(new JLabel("Use selected core applies immediately; closing this window does not undo it."));
        add(panel, BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout()); JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JButton button : List.of(refresh, download, use, automatic)) row.add(button);
        bottom.add(row, BorderLayout.NORTH); bottom.add(status, BorderLayout.SOUTH); add(bottom, BorderLayout.SOUTH);
        // A console change reloads the whole list, while a core change only updates the location
        // field.
        console.addActionListener(e -> refresh()); choices.addActionListener(e -> showLocation());
        refresh.addActionListener(e -> refresh());
        // An empty core id means Automatic, which updateCurrent displays for an empty selection;
        // an IllegalArgumentException from select is shown in the status line instead of
        // propagating.
        automatic.addActionListener(e -> { try { manager.select(system(), ""); updateCurrent();
                status.setText("Automatic selected for the next game"); } catch (IllegalArgumentException error) { status.setText(error.getMessage()); } });
        use.addActionListener(e -> {
            CoreManager.Entry entry = (CoreManager.Entry) choices.getSelectedItem();
            if (entry == null) return;
            try { manager.select(system(), entry.id()); updateCurrent();
                // A null installed path means the core is not on disk yet, so the message points
                // to downloading.
                status.setText(entry.installed() == null
                        ? "Selected. Download it now, or allow automatic downloads on next launch."
                        : "Selected for the next game"); } catch (IllegalArgumentException error) { status.setText(error.getMessage()); }
        });
        download.addActionListener(e -> {
            if (gameRunning.getAsBoolean()) {
                status.setText("Stop the running game before downloading or reinstalling a core");
                return;
            }
            CoreManager.Entry entry = (CoreManager.Entry) choices.getSelectedItem();
            // The system id is read here on the event thread, so the background task never touches
            // the combo box.
            if (entry == null) return; String id = system();
            work("Downloading " + entry.id() + "…", () -> manager.download(id, entry.id()), path -> {
                // A null path counts as failure. On success the list is rebuilt with the new core
                // preselected, but it only becomes active through Use selected core.
                if (path == null) status.setText("Download unavailable or failed. Try another core, or check your connection and logs.");
                else { status.setText("Installed " + entry.id() + ". Choose Use selected core to enable it."); refreshEntries(entry.id()); }
            });
        });
        refresh();
    }
    /**
     * refresh checks for an empty console combo before this is reached.
     */
    private String system() { return ((GameSystem) console.getSelectedItem()).id(); }
    private void updateCurrent() { String selected = manager.selected(system());
        current.setText("Using: " + (selected.isEmpty() ? "Automatic" : selected)); }
    private void showLocation() {
        CoreManager.Entry entry = (CoreManager.Entry) choices.getSelectedItem();
        location.setText(entry == null || entry.installed() == null ? "Not installed" : entry.installed().toString());
        location.setCaretPosition(0); }
    /**
     * After updating the label, the list is rebuilt with the manager's current selection
     * preselected.
     */
    private void refresh() { if (busy || console.getSelectedItem() == null) return; updateCurrent();
        refreshEntries(manager.selected(system())); }
    /**
     * For example, after core X installs, refreshEntries(X) selects X if the rebuilt list contains
     * it; otherwise the combo keeps whichever item it selected while items were added.
     */
    private void refreshEntries(String selectedCore) {
        String id = system(); work("Looking for installed cores…", () -> manager.entries(id), entries -> {
            choices.removeAllItems(); for (CoreManager.Entry entry : entries) {
                choices.addItem(entry); if (entry.id().equals(selectedCore)) choices.setSelectedItem(entry); }
            // Called after the rebuild so the location field matches the final selection.
            status.setText("Ready. Downloads install into your Choccy Milk core folder."); showLocation();
        });
    }
    private void enabled(boolean enable) {
        for (JComponent component : List.of(console, choices, refresh, download, use, automatic)) component.setEnabled(enable);
    }
    // Runs the task off the event thread with the controls disabled; ignored while another task is running.
    private <T> void work(String message, Callable<T> task, Consumer<T> onComplete) {
        // busy is set before execute, so a second request arriving before this task finishes is
        // dropped.
        if (busy) return; busy = true; enabled(false); status.setText(message);
        new SwingWorker<T, Void>() {
            @Override protected T doInBackground() throws Exception { return task.call(); }
            // busy is cleared and the controls are re-enabled before onComplete runs, so a
            // callback can start another task, as the download callback does through
            // refreshEntries.
            @Override protected void done() { busy = false; enabled(true);
                // get rethrows a task failure wrapped in an exception; that, or an exception
                // thrown by onComplete, is logged to stderr and reported with a generic status,
                // and on a task failure onComplete is skipped.
                try { onComplete.accept(get()); } catch (Exception error) {
                    System.err.println("[cores] " + error);
                    status.setText("Core operation failed. Check the app log and try again."); }
            }
        }.execute();
    }
    /**
     * Because the dialog is application-modal, setVisible blocks the caller until the dialog is
     * closed; the dialog is owned by the window containing parent and is centred on parent.
     */
    public static void open(Component parent, Config config, BooleanSupplier gameRunning) {
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(parent), "Choccy Milk cores",
                Dialog.ModalityType.APPLICATION_MODAL);
        dialog.add(new CoreManagerPanel(config, gameRunning)); dialog.setSize(900, 550);
        dialog.setLocationRelativeTo(parent); dialog.setVisible(true);
    }
}
