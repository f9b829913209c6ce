// The Pritalio controls' example: a small page themed by a script, switched between light and dark.
// Run after `mvn package`: java -cp target/wii-uu-1.0.0.jar examples/ThemeExample.java
import java.awt.BorderLayout;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import pritalio.ui.MenuPalette;
import pritalio.ui.Ui;
import pritalio.ui.UiTheme;

public class ThemeExample {
    /**
     * The same script yields both the light and the dark theme, and the dark flag picks between
     * them.
     */
    static final String SCRIPT = """
            # An orange accent, over the built-in palette
            fonts = Nunito, DejaVu Sans
            accent = #FF7A00
            """;

    /**
     * The script is evaluated again on each call, so each switch gets a freshly built theme.
     */
    static UiTheme theme(boolean dark) throws Exception {
        return UiTheme.from(MenuPalette.evaluate(SCRIPT, "orange", dark));
    }

    public static void main(String[] args) {
        // All Swing work runs on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            try {
                Ui ui = new Ui(theme(false));
                var page = ui.page(new BorderLayout(12, 12));
                var dark = ui.toggle("Dark", false);
                dark.addActionListener(event -> {
                    try {
                        // This runs on each click, so the theme follows the toggle's selected
                        // state. The listener can't throw a checked exception, so a failure is
                        // rethrown unchecked.
                        ui.setTheme(theme(dark.isSelected()), page);
                    } catch (Exception error) {
                        throw new IllegalStateException(error);
                    }
                });
                page.add(ui.heading("Orange"), BorderLayout.NORTH);
                page.add(ui.column(8, ui.textField("Type here", 20), ui.checkBox("A choice", true)), BorderLayout.CENTER);
                // The OK button ends the process with exit code 0.
                page.add(ui.row(dark, ui.primaryButton("OK", event -> System.exit(0))), BorderLayout.SOUTH);
                var frame = new JFrame("Pritalio controls");
                frame.setContentPane(page);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                // pack sizes the frame to its contents' preferred sizes before it is shown.
                frame.pack();
                frame.setVisible(true);
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        });
    }
}
