/*
 * Builds an undecorated, maximized Swing window on the event thread, then runs the system checks
 * on a SwingWorker so the window stays responsive while they run. The worker's check method
 * gathers Check records, rescans the library and formats everything into one text report. done()
 * then writes that report, or a fallback message, into the text area on the event thread. The
 * Power off button stays disabled until done() runs, and pressing it exits the JVM with status 11.
 */
package pritalio.ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import pritalio.core.Config;
import pritalio.core.Library;

/**
 * Full-screen factory self-test: checks the runtime, the virtual controller
 * device, ffmpeg, NetworkManager and data storage, rescans the library and
 * shows pass/fail lines before offering to power off.
 */
public final class OemSelfTest {
    private OemSelfTest() {}

    /**
     * Blocks the caller until the window has been built and shown, because invokeAndWait returns
     * only after the lambda has run on the event thread. The checks keep running in the background
     * after this method returns.
     */
    public static void show(Config config) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("WII-UU self-test");
            frame.setUndecorated(true);
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
            // Closing the window does nothing, so leaving this screen goes through the Power off
            // button.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

            JPanel content = new JPanel(new BorderLayout(16, 16));
            content.setBorder(BorderFactory.createEmptyBorder(28, 32, 28, 32));
            JLabel heading = new JLabel(config.get("oem.model", "WII-UU")
                    + "  |  Factory self-test");
            heading.setFont(heading.getFont().deriveFont(Font.BOLD, 28f));
            content.add(heading, BorderLayout.NORTH);

            JTextArea report = new JTextArea("Running checks…");
            report.setEditable(false);
            report.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
            report.setMargin(new java.awt.Insets(12, 12, 12, 12));
            content.add(new JScrollPane(report), BorderLayout.CENTER);

            JButton poweroff = new JButton("Power off");
            // Stays disabled until the worker's done() enables it, so Power off cannot be pressed
            // before a report is shown.
            poweroff.setEnabled(false);
            poweroff.addActionListener(event -> System.exit(11));
            JLabel hint = new JLabel("Waiting for self-test results");
            JPanel bottom = new JPanel(new BorderLayout(12, 0));
            bottom.add(hint, BorderLayout.CENTER);
            bottom.add(poweroff, BorderLayout.EAST);
            content.add(bottom, BorderLayout.SOUTH);
            // As the root pane's default button, Power off is triggered by Enter once it is
            // enabled.
            frame.getRootPane().setDefaultButton(poweroff);

            frame.setContentPane(content);
            frame.setVisible(true);
            new SwingWorker<String, Void>() {
                // Runs on a worker thread because check can block for seconds on the
                // NetworkManager probe and the library rescan.
                @Override protected String doInBackground() {
                    return check(config);
                }
                // Runs on the event thread, so report, hint and the button may be changed here.
                // get() rethrows any exception from check wrapped in an ExecutionException, which
                // the catch turns into a console line and a generic message.
                @Override protected void done() {
                    try {
                        report.setText(get());
                    } catch (Exception error) {
                        System.err.println("[self-test] " + error);
                        report.setText("Self-test could not finish. Check the "
                                + "console session log.");
                    }
                    // Moves the caret to the start so the scroll pane shows the report from its
                    // first line.
                    report.setCaretPosition(0);
                    // Only the exact value "1" selects the retry hint; any other value, or an
                    // unset variable, shows the setup-guide message.
                    if ("1".equals(System.getenv("PRITALIO_POWEROFF_FAILED"))) {
                        hint.setText("Power off failed. Press Power off to "
                                + "try again.");
                    } else {
                        hint.setText("The setup guide opens the next time "
                                + "the console boots.");
                    }
                    poweroff.setEnabled(true);
                    poweroff.requestFocusInWindow();
                }
            }.execute();
        });
    }

    /**
     * Checks run and are listed in this fixed order. The pass count covers only these Check
     * entries, not the library figures. The elapsed time includes the library rescan.
     */
    private static String check(Config config) {
        long started = System.nanoTime();
        List<Check> checks = new ArrayList<>();
        checks.add(new Check("Java runtime",
                Runtime.version().feature() >= 17, Runtime.version().toString()));
        checks.add(new Check("Setup guide",
                config.getBool("ui.setupNext", false), "first-run request"));
        checks.add(new Check("Virtual controller device",
                Files.isWritable(java.nio.file.Path.of("/dev/uinput")),
                "write access to /dev/uinput"));
        checks.add(new Check("Screen streaming",
                installed("ffmpeg"), "ffmpeg"));
        checks.add(new Check("Network Manager",
                works("systemctl", "is-active", "--quiet", "NetworkManager"),
                "service active"));
        // Passes only if a temp file can be created and deleted in the home folder and its file
        // store can be read. An IOException at any of these steps gives one FAIL line. Example:
        // 5_368_709_120 free bytes divided by 1_073_741_824 prints "5.0 GiB free".
        try {
            java.nio.file.Path probe = Files.createTempFile(
                    config.home(), ".oem-check-", null);
            Files.delete(probe);
            long freeBytes = Files.getFileStore(config.home()).getUsableSpace();
            checks.add(new Check("Data storage", true,
                    "%.1f GiB free".formatted(freeBytes / 1_073_741_824d)));
        } catch (IOException e) {
            checks.add(new Check("Data storage", false,
                    "cannot write to the data folder"));
        }
        // Any exception from the rescan is not caught here; it reaches done() through get().
        Library.Snapshot library = new Library(config).rescan();
        long passed = checks.stream().filter(Check::passed).count();

        StringBuilder report = new StringBuilder();
        for (Check check : checks) {
            report.append("%-5s  %s  (%s)%n".formatted(
                    check.passed() ? "PASS" : "FAIL", check.name(), check.detail()));
        }
        // Counts only systems whose game list is non-empty, so empty entries in the map do not
        // raise the systems figure.
        long systemsWithGames = library.games().values().stream()
                .filter(list -> !list.isEmpty()).count();
        report.append("%n%d of %d checks passed in %.1f s%n%d games across %d systems%n%d logical CPU cores%n".formatted(
                passed, checks.size(), (System.nanoTime() - started) / 1e9,
                library.total(), systemsWithGames,
                Runtime.getRuntime().availableProcessors()));
        return report.toString();
    }

    /**
     * Looks in each PATH entry for an executable file with exactly this name, skipping empty
     * entries. An unset PATH yields no directories and returns false. The command itself is never
     * run.
     */
    private static boolean installed(String command) {
        for (String dir : System.getenv()
                .getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (!dir.isEmpty() && Files.isExecutable(
                    java.nio.file.Path.of(dir, command))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the command with its output discarded. It passes only if the command exits with status
     * 0 within 5 seconds; a start failure, a timeout or an interrupt all return false.
     */
    private static boolean works(String... command) {
        Process process = null;
        try {
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return process.waitFor(5, TimeUnit.SECONDS)
                    && process.exitValue() == 0;
        } catch (IOException ignored) {
            return false;
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so code further up the worker thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return false;
        } finally {
            // Kills a child that outlived the 5-second wait, so a hung command does not keep
            // running after the check.
            if (process != null && process.isAlive()) process.destroyForcibly();
        }
    }

    /** A single self-test line. */
    private record Check(String name, boolean passed, String detail) {}
}
