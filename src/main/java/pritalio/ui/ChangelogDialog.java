/*
 * Builds Swing dialogs that show release-note entries as HTML in a scroll pane, either as a viewer
 * with one Close button (show) or as a modal accept/cancel prompt (confirm). Both build the body
 * with dialog(), then add the button row, size and place the window with buttons(), then
 * registerController stores the dialog in the static active slot so controller input passed to
 * controllerButton and controllerNavigate reaches it. The slot holds one dialog at a time: a newer
 * registration replaces it, and closing a dialog clears the slot only if it still points at that
 * dialog.
 */
package pritalio.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import pritalio.core.Changelog;
import pritalio.input.PadButton;

/** Scrollable release-note viewer. */
public final class ChangelogDialog {
    private ChangelogDialog() {}

    /* ---- Controller input -----------------------------------------------
     * Controller button and d-pad events are forwarded to the currently
     * registered dialog's bindings. */
    static final class ControllerBindings {
        /**
         * accept and cancel run on the matching buttons; scroll receives a direction of -1 (up) or
         * 1 (down).
         */
        private final Runnable accept, cancel;
        private final IntConsumer scroll;

        ControllerBindings(Runnable accept, Runnable cancel, IntConsumer scroll) {
            this.accept = accept;
            this.cancel = cancel;
            this.scroll = scroll;
        }

        /**
         * Returns true for every button and for every release, so all controller input counts as
         * consumed while the dialog is up; buttons not listed do nothing.
         */
        boolean button(PadButton button, boolean pressed) {
            if (!pressed) return true; // absorb releases too
            switch (button) {
                case A, BUZZ_RED, PLUS -> accept.run();
                case B, BUZZ_YELLOW, HOME -> cancel.run();
                case L, ZL -> scroll.accept(-1);
                case R, ZR -> scroll.accept(1);
                default -> {
                }
            }
            return true;
        }

        /**
         * signum turns any magnitude into a single step, so vertical -3 scrolls up once;
         * horizontal input is ignored but still reported as consumed.
         */
        boolean navigate(int horizontal, int vertical) {
            // Only vertical movement scrolls; the release notes have no other
            // interactive element to navigate to.
            if (vertical != 0) scroll.accept(Integer.signum(vertical));
            return true;
        }
    }

    /**
     * Keeps the dialog with its bindings so routing can first check that this dialog is still
     * showing.
     */
    private record Active(JDialog dialog, ControllerBindings bindings) {}
    private static Active active;

    /** Route a button event to the open changelog dialog. Always consumed
     * while the dialog is up. */
    public static boolean controllerButton(PadButton button, boolean pressed) {
        Active a = active;
        // False when nothing is registered or the registered dialog is no longer showing, which
        // lets the caller handle the event itself.
        return a != null && a.dialog().isShowing() && a.bindings().button(button, pressed);
    }

    /** Route d-pad movement to the open changelog dialog (scrolls the notes). */
    public static boolean controllerNavigate(int horizontal, int vertical) {
        Active a = active;
        return a != null && a.dialog().isShowing() && a.bindings().navigate(horizontal, vertical);
    }

    private static void registerController(JDialog dialog, JButton accept, JButton cancel) {
        // Finds the scroll pane by layout position, which relies on dialog() having set a
        // BorderLayout content pane with the scroll pane at CENTER and buttons() adding only at
        // SOUTH.
        JScrollPane scroll = (JScrollPane) ((BorderLayout) dialog.getContentPane()
                .getLayout()).getLayoutComponent(BorderLayout.CENTER);
        ControllerBindings bindings = new ControllerBindings(accept::doClick,
                cancel != null ? cancel::doClick : dialog::dispose, dir -> {
                    JScrollBar bar = scroll.getVerticalScrollBar();
                    // One step is a third of the visible height, at least 40 pixels: a 420-pixel
                    // viewport scrolls 140 per press, a 90-pixel one scrolls 40.
                    int step = Math.max(40, scroll.getViewport().getExtentSize().height / 3);
                    bar.setValue(bar.getValue() + dir * step);
                });
        Active a = new Active(dialog, bindings);
        active = a;
        // Clear only our own binding, in case another dialog registered since.
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) {
                // windowClosed fires once the dialog is disposed, which DISPOSE_ON_CLOSE also does
                // for the window's close button.
                if (active == a) active = null;
            }
        });
    }

    public static void show(Window owner, String title, String message,
                            List<Changelog.Entry> entries, boolean modal) {
        JDialog dialog = dialog(owner, title, message, entries);
        // A modal dialog blocks inside setVisible until it is disposed; a non-modal one returns at
        // once.
        dialog.setModal(modal);
        JButton close = new JButton("Close");
        close.addActionListener(e -> dialog.dispose());
        buttons(dialog, close);
        dialog.getRootPane().setDefaultButton(close);
        // Registration has to come before setVisible, because on a modal dialog that call does not
        // return until the dialog has closed.
        registerController(dialog, close, null);
        dialog.setVisible(true);
    }

    /** @return true only when the user pressed the accept button. */
    public static boolean confirm(Window owner, String title, String message, List<Changelog.Entry> entries,
                                  String acceptLabel, String cancelLabel) {
        JDialog dialog = dialog(owner, title, message, entries);
        dialog.setModal(true);
        // A one-element array lets the listener store the result. It is read only after the modal
        // setVisible returns, so Escape, the window's close button and cancel all leave it false.
        final boolean[] accepted = {false};
        JButton accept = new JButton(acceptLabel);
        JButton cancel = new JButton(cancelLabel);
        accept.addActionListener(e -> { accepted[0] = true; dialog.dispose(); });
        cancel.addActionListener(e -> dialog.dispose());
        buttons(dialog, accept, cancel);
        dialog.getRootPane().setDefaultButton(accept);
        registerController(dialog, accept, cancel);
        dialog.setVisible(true);
        return accepted[0];
    }

    /**
     * Returns the dialog without buttons, size or position; callers finish it through buttons().
     */
    private static JDialog dialog(Window owner, String title, String message, List<Changelog.Entry> entries) {
        JDialog dialog = new JDialog(owner, title);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel root = new JPanel(new BorderLayout(0, 8));
        root.setBorder(BorderFactory.createEmptyBorder(12, 14, 8, 14));
        if (message != null && !message.isBlank())
            root.add(new JLabel("<html>" + message.replace("\n", "<br>") + "</html>"), BorderLayout.NORTH);
        JEditorPane body = new JEditorPane("text/html", entries.isEmpty()
                ? "<html><body style='font-family:sans-serif'><p>No release notes available.</p></body></html>"
                : Changelog.html(entries));
        body.setEditable(false);
        // Makes the HTML pane use the component's own font and foreground color.
        body.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        // Caret at the start keeps the view scrolled to the top of the notes.
        body.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(body);
        // Three or more entries give a 620×420 view, two or fewer 620×260.
        scroll.setPreferredSize(new Dimension(620, entries.size() > 2 ? 420 : 260));
        root.add(scroll, BorderLayout.CENTER);
        dialog.setContentPane(root);
        // Escape disposes from anywhere in the window, which confirm reads as not accepted.
        dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        return dialog;
    }

    private static void buttons(JDialog dialog, JButton... buttons) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        for (JButton button : buttons) panel.add(button);
        dialog.getContentPane().add(panel, BorderLayout.SOUTH);
        // pack runs after the button row is added so the size includes it.
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        // Mirror the owner's always-on-top state so the dialog stays raised
        // over its owner; ownerless dialogs are always on top.
        dialog.setAlwaysOnTop(dialog.getOwner() == null || dialog.getOwner().isAlwaysOnTop());
        // The first button (Close, or the accept button) takes focus; calling with no buttons
        // would throw ArrayIndexOutOfBoundsException here.
        buttons[0].requestFocusInWindow();
    }
}
