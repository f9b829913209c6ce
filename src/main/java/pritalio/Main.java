/*
 * Starts the program: finds the data home, applies a restore or factory reset that an earlier
 * start scheduled, and then either runs the one command-line option or opens the interactive
 * session. In the session, the phone GamePad server and MacPads both feed the one InputRouter that
 * the profile picker and the menu share. The profile must be chosen before the menu opens, because
 * the menu's Config then resolves that profile's folder. A failed gamepad server, scheduled
 * operation or split play is printed, and startup goes on without it.
 */
package pritalio;

import java.io.IOException;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import pritalio.core.BuildInfo;
import pritalio.core.Choccy;
import pritalio.core.Config;
import pritalio.core.CoreManager;
import pritalio.core.DemoDevice;
import pritalio.core.Diagnostics;
import pritalio.core.IntegrationApi;
import pritalio.input.InputRouter;
import pritalio.input.MacPads;
import pritalio.input.VirtualPads;
import pritalio.net.GamepadServer;
import pritalio.net.Peers;
import pritalio.ui.MenuView;
import pritalio.ui.OemSelfTest;
import pritalio.ui.UserSelectScreen;

/**
 * WII-UU's start: the data root, the user picker, then the menu window. The demo-device options
 * ({@code --backup DIR}, {@code --verify ZIP}, {@code --restore ZIP}, {@code --factory-reset}) print
 * their result and exit; {@code --self-test} shows the factory self-test instead of the menu.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Path home = Config.locate();
        try {
            // This runs before Config is built, so a scheduled restore or reset is already in
            // place when the settings are read.
            DemoDevice.applyPending(home);
        } catch (IOException error) {
            System.err.println("[demo] the scheduled operation failed: " + error.getMessage());
        }
        Choccy.setHome(home);
        Config config = new Config(home);
        // Any argument, even an unknown one, goes to demo, which always exits, so the window never
        // opens here.
        if (args.length > 0) {
            demo(config, args);
            return;
        }
        // Console mode is on only when PRITALIO_CONSOLE is exactly "1".
        boolean console = "1".equals(System.getenv("PRITALIO_CONSOLE"));
        InputRouter router = new InputRouter(config);
        GamepadServer gamepad = new GamepadServer(config, router);
        try {
            gamepad.start();
        } catch (IOException error) {
            System.err.println("[gamepad] the phone GamePad is off: " + error.getMessage());
        }
        new MacPads().start(config, new VirtualPads.Controllers(router));
        String user = UserSelectScreen.choose(home, router, console);
        // A null choice from the picker ends the program with exit code 0 before any menu is
        // built.
        if (user == null) System.exit(0);
        config.selectUser(user);
        Diagnostics.runSoon(config, BuildInfo.version());
        // invokeAndWait holds the main thread until the menu is built on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            MenuView view = MenuView.open(config, router, console);
            view.gamepad(gamepad);
            view.releaseNotes();
            try {
                view.splitPlay(new Peers(config).start(view));
            } catch (IOException error) {
                System.err.println("[split] split play is off: " + error.getMessage());
            }
            // A game counts as playable when its system has at least one catalogued core, whether
            // or not that core is installed.
            IntegrationApi.start(config, "wii-uu", BuildInfo.version(), view.library(),
                    game -> !CoreManager.catalogue(game.system().id()).isEmpty(), view);
        });
    }

    /** One option of the start; prints its result, or the reason it failed with exit code 1. */
    private static void demo(Config config, String[] args) throws Exception {
        // A missing second argument becomes "", which the next check rejects for the three options
        // that need a path.
        String option = args[0], value = args.length > 1 ? args[1] : "";
        try {
            if (value.isEmpty() && java.util.List.of("--backup", "--verify", "--restore").contains(option))
                throw new IOException(option + " needs a path");
            switch (option) {
                case "--self-test" -> {
                    OemSelfTest.show(config);
                    // Returning here skips System.exit(0), so the self-test window stays open.
                    return;
                }
                case "--backup" -> System.out.println("Backed up to " + DemoDevice.backup(config, Path.of(value)));
                case "--verify" -> {
                    DemoDevice.verify(Path.of(value));
                    System.out.println("The backup is complete and unchanged.");
                }
                case "--restore" -> {
                    DemoDevice.scheduleRestore(config, Path.of(value));
                    System.out.println("The restore is applied at the next start.");
                }
                case "--factory-reset" -> {
                    DemoDevice.scheduleReset(config);
                    System.out.println("The factory reset is applied at the next start.");
                }
                default -> throw new IOException("usage: [--backup DIR | --verify ZIP | --restore ZIP | --factory-reset | --self-test]");
            }
        } catch (IOException error) {
            System.err.println(error.getMessage());
            // Every IOException exits with code 1: a missing path, an unknown option, or a failed
            // backup, verify or schedule.
            System.exit(1);
        }
        System.exit(0);
    }
}
