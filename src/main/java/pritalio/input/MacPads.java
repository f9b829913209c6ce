package pritalio.input;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;

import pritalio.core.Config;
import pritalio.screen.ScreenStreamer;

/** On macOS, runs a small Swift helper that reports controllers plugged into the Mac and
 *  their input; each one becomes a Controllers player. Best-effort: if the helper can't be
 *  built or started, WII-UU carries on without it. macOS only. */
public final class MacPads {
    private Process helper;

    public boolean start(Config cfg, VirtualPads.Controllers controllers) {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) return false;
        Path bin = ScreenStreamer.buildSwift(cfg, "pritalio-pads", "pads");
        if (bin == null) {
            System.err.println("[input] controllers plugged into the Mac work in emulators, but "
                    + "not in WII-UU's menu or Choccy Milk: the controller helper didn't build "
                    + "(Xcode Command Line Tools: xcode-select --install)");
            return false;
        }
        try {
            helper = new ProcessBuilder(bin.toString())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            System.err.println("[input] controller helper: " + e.getMessage());
            return false;
        }
        Thread t = new Thread(() -> read(controllers), "mac-pads");
        t.setDaemon(true);
        t.start();
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "mac-pads-stop"));
        System.out.println("[input] controllers plugged into the Mac are players of their own "
                + "(menu and Choccy Milk)");
        return true;
    }

    /** Protocol from the helper: "pad+ K name", "pad- K", "in K b". */
    private void read(VirtualPads.Controllers controllers) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                helper.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] t = line.split(" ", 3);
                if (t.length < 2) continue;
                switch (t[0]) {
                    case "pad+" -> controllers.connected(t[1], t.length > 2 ? t[2] : "Controller");
                    case "pad-" -> controllers.disconnected(t[1]);
                    case "in"   -> { if (t.length > 2) controllers.input(t[1], t[2]); }
                }
            }
        } catch (IOException ignored) {}
    }

    public void stop() { if (helper != null) helper.destroy(); }
}
