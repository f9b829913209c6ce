/*
 * Shows a three-way choice (move data to a new folder, send it to another computer, or receive it
 * from one), gathers the inputs that choice needs, and hands a Transfer lambda to run. run puts a
 * Playback on the view, runs the transfer on a SwingWorker thread and reports success or the
 * failure message back on the event thread. Playback holds the state shared between that worker
 * and the UI: the invitation code, the started and complete flags, the open socket and a cancel
 * flag. It also draws the waiting screen, status line and buttons, and maps clicks and controller
 * actions onto confirm and back. Calls are expected in the order start then complete; finished
 * becomes true once the scene passes endAt.
 */
package pritalio.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.geom.Rectangle2D;
import java.io.Closeable;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import pritalio.core.Config;
import pritalio.core.DataTransfer;
import pritalio.net.GamepadServer;
import pritalio.net.Migration;

/** Storage relocation and computer-to-computer migration dialogs. */
final class MigrationPanel {
  private MigrationPanel() {}

  static void open(MenuView view, Config config) {
    String[] options = {"Move to another drive", "Send to another computer", "Receive from another computer"};
    int choice = JOptionPane.showOptionDialog(view,
        "Close games and other WII-UU apps before transferring data.", "Storage and migration",
        JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
    // A negative result means the dialog was closed without a choice, so nothing happens.
    if (choice < 0) return;
    try {
      if (choice == 1) {
        ArrayList<String> addresses = new ArrayList<>();
        // Collects every IPv4 address of interfaces that are up and not loopback, so the user can
        // pick the one the other computer can reach.
        for (NetworkInterface ni : NetworkInterface.networkInterfaces().toList()) {
          if (ni.isUp() && !ni.isLoopback()) {
            ni.inetAddresses().filter(Inet4Address.class::isInstance)
                .map(InetAddress::getHostAddress).forEach(addresses::add);
          }
        }
        // The message of this IOException is shown by the error dialog in the catch below.
        if (addresses.isEmpty()) throw new IOException("Connect both computers to the same network.");
        String address = (String) JOptionPane.showInputDialog(view,
            "Choose this computer's address on the shared network.",
            "Send WII-UU data", JOptionPane.PLAIN_MESSAGE, null, addresses.toArray(), addresses.get(0));
        if (address != null) {
          // network is true here, so the Playback offers a cancel button while the send is
          // running.
          run(view, "Send WII-UU data", true,
              (invitation, started, socket) -> Migration.send(config, address, invitation, started, socket));
        }
        return;
      }
      // Move (0) and receive (2) share the folder picker below; only receive asks for a code, and
      // invite stays null for a move, which later selects relocate instead of receive.
      String invite = choice == 2
          ? JOptionPane.showInputDialog(view, "Paste the migration code from the sending computer.") : null;
      if (choice == 2 && (invite == null || invite.isBlank())) return;
      JFileChooser picker = new JFileChooser();
      picker.setDialogTitle("Choose a drive or parent folder for the new WII-UU data folder");
      picker.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      if (picker.showOpenDialog(view) != JFileChooser.APPROVE_OPTION) return;
      String name = JOptionPane.showInputDialog(view, "Name for the new storage folder", "WII-UU Data");
      if (name == null || name.isBlank()) return;
      // Rejects names containing a slash, backslash or colon, and the "." and ".." entries, so
      // resolve yields a direct child of the chosen folder; for example "a/b" is refused.
      if (name.matches(".*[/\\\\:].*") || name.equals(".") || name.equals("..")) {
        throw new IOException("Enter a folder name.");
      }
      Path destination = picker.getSelectedFile().toPath().resolve(name);
      // Only receive counts as a network transfer, so a local move never shows a cancel button.
      run(view, choice == 0 ? "Move WII-UU data" : "Receive WII-UU data", choice == 2,
          (invitation, started, socket) -> {
            // A move has no connection phase, so started is run before relocate and the animation
            // plays while copying.
            if (invite != null) Migration.receive(invite, destination, started, socket);
            else { started.run(); DataTransfer.relocate(config, destination); }
          });
    } catch (Exception x) {
      JOptionPane.showMessageDialog(view, x.getMessage(), "Storage and migration",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Plays the animation without any transfer: start then complete at once, so only the skip button
   * shows and result returns null.
   */
  static void preview(MenuView view) {
    Playback playback = new Playback(true, true);
    playback.start();
    playback.complete();
    view.startMigration(playback);
  }

  private static void run(MenuView owner, String title, boolean network, Transfer transfer) {
    Playback playback = new Playback(network, false);
    owner.startMigration(playback);
    new SwingWorker<Void, Void>() {
      @Override protected Void doInBackground() throws Exception {
        // The invitation and start callbacks are moved to the event thread because paint reads
        // those fields there; the socket callback is called directly because it only touches
        // atomics.
        transfer.run(id -> SwingUtilities.invokeLater(() -> playback.invitation = id),
            () -> SwingUtilities.invokeLater(playback::start), playback::connection);
        return null;
      }
      @Override protected void done() {
        try {
          get();
          playback.complete();
        } catch (InterruptedException x) {
          Thread.currentThread().interrupt();
          owner.endMigration(playback, title + " interrupted.");
        } catch (ExecutionException x) {
          // A failure after the user pressed cancel is reported as a cancellation rather than with
          // its cause's message.
          String message = playback.cancelled.get() ? "Transfer cancelled."
              : title + ": " + x.getCause().getMessage();
          owner.endMigration(playback, message);
        }
      }
    }.execute();
  }

  @FunctionalInterface private interface Transfer {
    void run(Consumer<String> invitation, Runnable started, Consumer<Closeable> socket) throws Exception;
  }

  /** Composite migration animation and controller interaction state. */
  static final class Playback {
    /**
     * Design size of the layout; PRIMARY and CANCEL are in these units and are scaled by paint and
     * click alike.
     */
    private static final int WIDTH = 720, HEIGHT = 445;
    private static final Rectangle2D PRIMARY = new Rectangle2D.Float(385, 399, 155, 35);
    private static final Rectangle2D CANCEL = new Rectangle2D.Float(553, 399, 138, 35);

    private final MigrationCutscene scene;
    private final String id = UUID.randomUUID().toString();
    final boolean network, preview;
    /**
     * socket and cancelled are atomic because the transfer thread and the event thread both reach
     * them.
     */
    private final AtomicReference<Closeable> socket = new AtomicReference<>();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private boolean started, complete, copied;
    /**
     * Stays infinite until complete runs, so finished cannot return true earlier.
     */
    private double endAt = Double.POSITIVE_INFINITY;
    private String invitation;

    Playback(boolean network, boolean preview) {
      this.network = network;
      this.preview = preview;
      scene = new MigrationCutscene(network);
    }

    /**
     * If cancel was pressed before the socket was reported, back had nothing to close, so the late
     * socket is closed here.
     */
    private void connection(Closeable value) {
      socket.set(value);
      if (cancelled.get()) close(value);
    }

    void start() { started = true; scene.start(); }

    /**
     * Calls start when needed, so a transfer that finishes before its start callback still plays;
     * endAt comes from endOfLoop at the current elapsed time.
     */
    void complete() {
      if (!started) start();
      complete = true;
      scene.complete();
      endAt = MigrationCutscene.endOfLoop(scene.elapsed());
    }

    boolean finished() {
      return complete && scene.elapsed() >= endAt;
    }

    /**
     * A non-null invitation means this computer was the sender.
     */
    String result() {
      if (preview) return null;
      if (invitation != null) return "Data sent. Check the receiving computer.";
      return "Data is ready, and WII-UU now uses the new location. The original files are kept.";
    }

    GamepadServer.Idle gamepadState() {
      // step is chapter * 2 plus one when complete, e.g. chapter 3 complete gives 7; before start
      // it is -2 while preparing and -3 while waiting for the receiver.
      int sprite = scene.chapter(), step = sprite * 2 + (complete ? 1 : 0);
      String message = started ? scene.caption(sprite)
          : invitation == null ? "Preparing migration…" : "Waiting for the receiving computer.";
      return new GamepadServer.Idle(preview ? "Migration preview" : "Migration", 0,
          message, started ? step : invitation == null ? -2 : -3, complete ? "happy" : "focus", null, false, id, complete);
    }

    /**
     * Only a skip request carrying this Playback's random id ends it; requests with any other id
     * are ignored.
     */
    void skip(MenuView view, String requestId) {
      if (complete && id.equals(requestId)) confirm(view);
    }

    void confirm(MenuView view) {
      if (complete) view.endMigration(this, result());
      else if (canCopy()) {
        // Clipboard.setContents throws IllegalStateException when the clipboard is unavailable, in
        // which case the button keeps reading "Copy code".
        try {
          Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(invitation), null);
          copied = true;
        } catch (IllegalStateException x) { copied = false; }
      }
    }

    /**
     * After completion back acts like confirm; before it, it sets the cancel flag and closes the
     * socket if one is known, which is how a transfer is interrupted.
     */
    void back(MenuView view) {
      if (complete) confirm(view);
      else if (canCancel()) { cancelled.set(true); close(socket.get()); }
    }

    void click(MenuView view, int mouseX, int mouseY) {
      double scale = scale(view.getWidth(), view.getHeight());
      if (scale <= 0) return;
      // Inverts the centering and scaling done in paint: a 1440x890 view gives scale 2 and zero
      // offset, so a click at (800, 820) maps to (400, 410), inside PRIMARY.
      double x = (mouseX - (view.getWidth() - WIDTH * scale) / 2.0) / scale;
      double y = (mouseY - (view.getHeight() - HEIGHT * scale) / 2.0) / scale;
      if (PRIMARY.contains(x, y)) confirm(view);
      else if (CANCEL.contains(x, y) && canCancel()) back(view);
    }

    private boolean canCopy() { return invitation != null && !started && !cancelled.get(); }
    private boolean canCancel() { return network && !preview && !complete && !cancelled.get(); }

    void paint(Graphics2D g, int width, int height) {
      g.setColor(new Color(0x101C29));
      g.fillRect(0, 0, width, height);
      double scale = scale(width, height);
      // Centres the 720x445 layout at a uniform scale, leaving bars on the longer side.
      g.translate((width - WIDTH * scale) / 2.0, (height - HEIGHT * scale) / 2.0);
      g.scale(scale, scale);
      if (started) scene.paint(g);
      else paintWaiting(g);
      g.setFont(MenuView.font(Font.BOLD, 14));
      g.setColor(new Color(0xAED2E7));
      g.drawString(preview ? "Developer preview" : complete ? "Transfer finished"
          : cancelled.get() ? "Cancelling transfer…" : started ? "Transferring WII-UU data…" : "Migration", 30, 422);
      if (complete) button(g, PRIMARY, preview ? "Skip preview" : "Skip cutscene");
      else if (canCopy()) button(g, PRIMARY, copied ? "Code copied" : "Copy code");
      if (canCancel()) button(g, CANCEL, "Cancel transfer");
    }

    private void paintWaiting(Graphics2D g) {
      g.setColor(new Color(0x203348));
      g.fillRect(0, 0, MigrationCutscene.WIDTH, MigrationCutscene.HEIGHT);
      g.setColor(Color.WHITE);
      g.setFont(MenuView.font(Font.BOLD, 27));
      g.drawString(invitation == null ? "Preparing migration…" : "Waiting for the receiving computer", 30, 92);
      if (invitation == null) return;
      g.setFont(MenuView.font(Font.PLAIN, 16));
      g.drawString("Copy this code to the receiving computer. It expires in five minutes.", 30, 130);
      g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
      // Breaks the code into 60-character rows 25 px apart from y 183, e.g. 130 characters give
      // rows of 60, 60 and 10.
      for (int i = 0; i < invitation.length(); i += 60) {
        g.drawString(invitation.substring(i, Math.min(i + 60, invitation.length())), 30, 183 + i / 60 * 25);
      }
    }

    private static void button(Graphics2D g, Rectangle2D rectangle, String label) {
      int x = (int) rectangle.getX(), y = (int) rectangle.getY(), w = (int) rectangle.getWidth();
      g.setColor(new Color(0x294B62));
      g.fillRoundRect(x, y, w, (int) rectangle.getHeight(), 16, 16);
      g.setColor(Color.WHITE);
      // Centres the label horizontally within the button using the current font metrics.
      g.drawString(label, x + (w - g.getFontMetrics().stringWidth(label)) / 2, y + 23);
    }

    private static double scale(int width, int height) {
      // Takes the smaller ratio so the whole layout fits, e.g. 1000x445 gives min(1.39, 1) = 1.
      return Math.min(width / (double) WIDTH, height / (double) HEIGHT);
    }
  }

  private static void close(Closeable socket) {
    // Null means no socket was reported yet; errors while closing are ignored.
    if (socket != null) try { socket.close(); } catch (IOException ignore) { }
  }
}
