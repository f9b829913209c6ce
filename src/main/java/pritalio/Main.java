package pritalio;

import java.io.IOException;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import pritalio.core.Choccy;
import pritalio.core.Config;
import pritalio.core.DemoDevice;
import pritalio.input.InputRouter;
import pritalio.ui.MenuView;
import pritalio.ui.UserSelectScreen;

/** WII-UU's start: the data root, the user picker, then the menu window. */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Path home = Config.locate();
        try {
            DemoDevice.applyPending(home);
        } catch (IOException error) {
            System.err.println("[demo] the scheduled operation failed: " + error.getMessage());
        }
        Choccy.setHome(home);
        Config config = new Config(home);
        boolean console = "1".equals(System.getenv("PRITALIO_CONSOLE"));
        InputRouter router = new InputRouter();
        String user = UserSelectScreen.choose(home, router, console);
        if (user == null) System.exit(0);
        config.selectUser(user);
        SwingUtilities.invokeAndWait(() -> MenuView.open(config, router, console));
    }
}
