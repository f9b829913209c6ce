/*
 * Runs a plugin as a child process and talks to it in JSON lines. open starts the process,
 * registers it with PluginStore so it also ends when the app quits, and starts a daemon thread
 * that reads stdout. That thread turns each line into a View or an error for the callbacks, then
 * reports the exit. activate and submitText write commands to the plugin's stdin through one
 * synchronized writer. close sets the closing flag before destroying the processes, so the reader
 * stays silent when the output ends.
 */
package pritalio.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import pritalio.net.Json;

/**
 * A native plugin app running as a process of its own, speaking JSON lines on stdio. The plugin
 * writes {@code {"view": VIEW}} whenever what it shows changes, and {@code {"error": "..."}} when
 * something fails; WII-UU writes {@code {"cmd":"activate","button":ID}} and
 * {@code {"cmd":"submit","field":ID,"value":TEXT}}. A VIEW is {@code {"id","title","closeButton",
 * "status","entries":[{"title","imageURL","textField":{"id","value","placeholder"},
 * "buttons":[{"id","label","busy"}]}]}}.
 */
public final class NativePluginSession {
    public record View(String id, String title, boolean closeButton, String status, List<Entry> entries) {}

    public record Entry(String title, String imageURL, TextField textField, List<Button> buttons) {}

    public record Button(String id, String label, boolean busy) {}

    public record TextField(String id, String value, String placeholder) {}

    private final Process process;
    private final BufferedWriter input;
    /**
     * Set by close on the caller's thread and read by the reader thread; once set, neither the
     * exit nor a read failure is reported.
     */
    private volatile boolean closing;

    private NativePluginSession(Process process) {
        this.process = process;
        input = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Starts the plugin the entry names, in its folder. Views reach {@code onView}; a plugin that
     * can't start, reports an error, fails or exits before showing anything reaches {@code onError};
     * one that exits after that, {@code onClosed}. Each is called on the session's own thread.
     */
    public static NativePluginSession open(Config config, PluginStore.Entry entry, Consumer<View> onView,
            Consumer<String> onError, Runnable onClosed) {
        Process process;
        try {
            // The command is split on whitespace with no quoting, so "run app.sh" becomes two
            // arguments, and an argument can't contain a space.
            process = new ProcessBuilder(Arrays.asList(entry.command().trim().split("\\s+")))
                    .directory(entry.folder().toFile()).start();
        } catch (IOException | RuntimeException error) {
            // A start failure is reported through onError and returns null, so callers must check
            // the result before using it.
            onError.accept("The plugin couldn't start: " + error.getMessage());
            return null;
        }
        PluginStore.trackExternal(config, entry, process);
        var session = new NativePluginSession(process);
        Thread reader = new Thread(() -> session.read(onView, onError, onClosed), "native-plugin");
        reader.setDaemon(true);
        reader.start();
        return session;
    }

    private void read(Consumer<View> onView, Consumer<String> onError, Runnable onClosed) {
        // Whether any view arrived; at exit this chooses between onError and onClosed.
        boolean shown = false;
        String lastError = null;
        try (var lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = lines.readLine()) != null; ) {
                Map<String, Object> message;
                try {
                    message = MiniJson.object(MiniJson.parse(line));
                } catch (RuntimeException notJson) {
                    // Lines that aren't JSON are skipped, and so are JSON values that aren't
                    // objects.
                    continue;
                }
                if (message == null) continue;
                // A message carrying both "error" and "view" is treated only as an error.
                if (MiniJson.string(message.get("error")) != null) {
                    lastError = MiniJson.string(message.get("error"));
                    onError.accept(lastError);
                } else if (MiniJson.object(message.get("view")) != null) {
                    onView.accept(view(MiniJson.object(message.get("view"))));
                    shown = true;
                }
            }
            // readLine gives null once the plugin closes stdout, and only then is the exit code
            // awaited.
            int code = process.waitFor();
            if (closing) return;
            if (code != 0 || !shown) {
                String said = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).strip();
                // Only the last stderr line is kept: "warn\nfailed" with code 1 and an earlier
                // error "x" gives "The plugin exited with code 1: failed (x)".
                String last = said.isEmpty() ? "" : said.substring(said.lastIndexOf('\n') + 1);
                onError.accept("The plugin exited with code " + code + (last.isEmpty() ? "" : ": " + last)
                        + (lastError == null ? "" : " (" + lastError + ")"));
            } else {
                onClosed.run();
            }
        } catch (IOException error) {
            // A read failure caused by close destroying the process is not reported.
            if (!closing) onError.accept("The plugin stopped answering: " + error.getMessage());
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds the View leniently: missing or non-string texts become "", missing arrays become
     * empty lists, non-object entries and buttons are skipped, and an absent textField stays null.
     */
    private static View view(Map<String, Object> o) {
        var entries = new ArrayList<Entry>();
        List<Object> list = MiniJson.array(o.get("entries"));
        if (list != null) {
            for (Object node : list) {
                var e = MiniJson.object(node);
                if (e == null) continue;
                var field = MiniJson.object(e.get("textField"));
                var buttons = new ArrayList<Button>();
                List<Object> given = MiniJson.array(e.get("buttons"));
                if (given != null) {
                    for (Object b : given) {
                        var button = MiniJson.object(b);
                        if (button != null) buttons.add(new Button(text(button.get("id")), text(button.get("label")),
                                Boolean.TRUE.equals(button.get("busy"))));
                    }
                }
                entries.add(new Entry(text(e.get("title")), text(e.get("imageURL")),
                        field == null ? null : new TextField(text(field.get("id")), text(field.get("value")),
                                text(field.get("placeholder"))), List.copyOf(buttons)));
            }
        }
        // The close button shows unless the plugin sends exactly false, whereas busy holds only
        // for exactly true.
        return new View(text(o.get("id")), text(o.get("title")), !Boolean.FALSE.equals(o.get("closeButton")),
                text(o.get("status")), List.copyOf(entries));
    }

    private static String text(Object value) {
        String text = MiniJson.string(value);
        return text == null ? "" : text;
    }

    /** Tells the plugin a button was chosen. */
    public void activate(String buttonId) {
        send(new Json().obj().kv("cmd", "activate").kv("button", buttonId).endObj());
    }

    /** Tells the plugin what was entered in a text field. */
    public void submitText(String fieldId, String value) {
        send(new Json().obj().kv("cmd", "submit").kv("field", fieldId).kv("value", value).endObj());
    }

    /**
     * Synchronized so that commands sent from different threads don't mix their lines, and flushed
     * so that each line reaches the plugin at once.
     */
    private synchronized void send(Json message) {
        try {
            input.write(message + "\n");
            input.flush();
        } catch (IOException gone) {
            // The reader reports the plugin's end.
        }
    }

    /** Ends the plugin. */
    public void close() {
        closing = true;
        // Ends the plugin's child processes as well as the plugin itself.
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
    }
}
