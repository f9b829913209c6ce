/*
 * Runs a small state machine that collects a four-digit PIN and then an explicit yes/no consent
 * before enabling diagnostic sharing, and paints it as a dimmed full-window panel. Controller
 * buttons, keys, d-pad and mouse clicks all feed into navigate, activate and back, which move the
 * stage through CLOSED, PIN, CONSENT and COMPLETE. paint both draws the frame and records the
 * window size and the two button rectangles, so click hit-tests against the layout of the last
 * painted frame. Only agreeing in the consent stage passes the config and the PIN string to
 * Diagnostics.
 */
package pritalio.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pritalio.core.BuildInfo;
import pritalio.core.Config;
import pritalio.core.Diagnostics;
import pritalio.input.PadButton;

/** Four-digit PIN and consent flow for diagnostic sharing, drawn as an overlay. */
final class DiagnosticsOverlay {
    /**
     * CLOSED hides the overlay and ignores input; COMPLETE shows notice after either a success or
     * a failure.
     */
    enum Stage { CLOSED, PIN, CONSENT, COMPLETE }

    private final Config config;
    private Stage stage = Stage.CLOSED;
    /**
     * Each digit stays in 0–9; cursor indexes the selected digit (0–3) and choice is 0 for
     * Decline, 1 for I Agree.
     */
    private final int[] digits = new int[4];
    private int cursor, choice;
    private String notice = "";
    /**
     * Defaults until the first paint; click's digit hit-test uses these values.
     */
    private int width = 1280, height = 720;
    /**
     * Null until the first paint, so clicks before then can only hit digits.
     */
    private Rectangle2D leftButton, rightButton;

    DiagnosticsOverlay(Config config) { this.config = config; }

    boolean active() { return stage != Stage.CLOSED; }
    Stage stage() { return stage; }
    boolean wantsKeys() { return stage == Stage.PIN; }

    /**
     * Resets every field so reopening starts again at 0000 with the first digit selected.
     */
    void open() {
        stage = Stage.PIN;
        cursor = 0;
        choice = 0;
        notice = "";
        Arrays.fill(digits, 0);
    }

    void navigate(int horizontal, int vertical) {
        if (stage == Stage.PIN) {
            // The cursor is clamped and does not wrap between the first and last digit.
            if (horizontal != 0) cursor = Math.max(0, Math.min(3, cursor + Integer.signum(horizontal)));
            // Up (vertical -1) adds one; floorMod wraps, so 9 up gives 0 and 0 down gives (0 − 1)
            // mod 10 = 9.
            if (vertical != 0) digits[cursor] = Math.floorMod(digits[cursor] - Integer.signum(vertical), 10);
        } else if (stage == Stage.CONSENT && horizontal != 0) {
            choice = Math.max(0, Math.min(1, choice + Integer.signum(horizontal)));
        }
    }

    void activate() {
        switch (stage) {
            case PIN -> {
                // Confirming moves one digit right; only on the last digit does it go on to
                // CONSENT, with Decline preselected.
                if (cursor < 3) cursor++;
                else { stage = Stage.CONSENT; choice = 0; }
            }
            case CONSENT -> {
                // Decline closes without calling Diagnostics.
                if (choice == 0) stage = Stage.CLOSED;
                else {
                    try {
                        StringBuilder pin = new StringBuilder();
                        // Digits are joined in order, so {0,4,2,7} becomes "0427" with its leading
                        // zero kept.
                        for (int digit : digits) pin.append(digit);
                        Diagnostics.enable(config, pin.toString());
                        Diagnostics.runSoon(config, BuildInfo.version());
                        notice = "Diagnostic sharing enabled. PIN " + pin + ".";
                        stage = Stage.COMPLETE;
                    } catch (IOException e) {
                        // If either call throws IOException, the error text is shown and the stage
                        // still goes to COMPLETE.
                        notice = "Could not save consent: " + e.getMessage();
                        stage = Stage.COMPLETE;
                    }
                }
            }
            case COMPLETE -> stage = Stage.CLOSED;
            case CLOSED -> {
            }
        }
    }

    void back() {
        switch (stage) {
            // Going back from consent keeps the entered digits.
            case CONSENT -> stage = Stage.PIN;
            case COMPLETE, PIN -> stage = Stage.CLOSED;
            case CLOSED -> {
            }
        }
    }

    /**
     * Returns false only while closed, so the caller handles input elsewhere; releases are
     * consumed but ignored.
     */
    boolean pressed(PadButton button, boolean down) {
        if (!active()) return false;
        if (!down) return true;
        if (button == PadButton.B || button == PadButton.HOME) back();
        else if (button == PadButton.A || button == PadButton.PLUS) activate();
        return true;
    }

    void keyTyped(char character) {
        if (stage == Stage.PIN && character >= '0' && character <= '9') {
            // A typed digit overwrites the selected one and moves right; on the last digit the
            // cursor stays, so further typing overwrites it.
            digits[cursor] = character - '0';
            if (cursor < 3) cursor++;
        }
    }

    void keyPressed(KeyEvent event) {
        if (!active()) return;
        switch (event.getKeyCode()) {
            case KeyEvent.VK_LEFT -> navigate(-1, 0);
            case KeyEvent.VK_RIGHT -> navigate(1, 0);
            case KeyEvent.VK_UP -> navigate(0, -1);
            case KeyEvent.VK_DOWN -> navigate(0, 1);
            case KeyEvent.VK_ENTER, KeyEvent.VK_SPACE -> activate();
            case KeyEvent.VK_ESCAPE -> back();
            case KeyEvent.VK_BACK_SPACE -> {
                // Backspace zeroes the selected digit, then moves left; at the first digit it
                // stays.
                if (stage == Stage.PIN) { digits[cursor] = 0; cursor = Math.max(0, cursor - 1); }
                else back();
            }
            default -> { }
        }
    }

    void click(double x, double y) {
        if (!active()) return;
        if (leftButton != null && leftButton.contains(x, y)) {
            // In CONSENT the left button forces Decline and activates, which closes; in PIN and
            // COMPLETE back closes.
            if (stage == Stage.PIN) back(); else if (stage == Stage.CONSENT) { choice = 0; activate(); } else back();
        } else if (rightButton != null && rightButton.contains(x, y)) {
            // The if covers only the assignment, so activate runs in every stage: in PIN this
            // advances one digit (or to CONSENT from the last), in COMPLETE it closes.
            if (stage == Stage.CONSENT) choice = 1; activate();
        } else if (stage == Stage.PIN) {
            // The same boxes paint draws the digits in, their baselines at 68 % of the panel.
            int panelH = (int) (height * 0.75), boxW = Math.min(100, (int) (width * 0.8) / 6), start = width / 2 - boxW * 2;
            // At 1280×720 this gives panelH 540, boxW min(100, 170) = 100 and start 440, with
            // baseline 90 + 367.2 = 457.2, so digit boxes span x 440–840 and y 357.2–482.2.
            double baseline = (height - panelH) / 2 + panelH * 0.68;
            // The first box containing the point wins, so a click on a shared edge selects the
            // lower index.
            for (int i = 0; i < 4; i++) if (x >= start + i * boxW && x <= start + (i + 1) * boxW && y >= baseline - boxW && y <= baseline + boxW / 4.0) { cursor = i; break; }
        }
    }

    void paint(Graphics2D g, int width, int height) {
        if (!active()) return;
        this.width = width; this.height = height;
        // Works on a copy so composite, color and font changes don't leak to the caller; it is
        // disposed at the end.
        g = (Graphics2D) g.create();
        g.setComposite(AlphaComposite.SrcOver);
        // Alpha 185 of 255 dims whatever was drawn underneath.
        g.setColor(new Color(0, 0, 0, 185));
        g.fillRect(0, 0, width, height);

        int panelW = (int)(width * 0.8);
        int panelH = (int)(height * 0.75);
        int panelX = (width - panelW) / 2;
        int panelY = (height - panelH) / 2;
        g.setColor(MenuView.dark ? new Color(32, 45, 58) : new Color(245, 248, 252));
        g.fill(new RoundRectangle2D.Double(panelX, panelY, panelW, panelH, 25, 25));

        g.setColor(MenuView.TEXT);
        // Text size scales with width, at least 16: 1280 × 0.019 = 24.32 gives 24.
        int unit = Math.max(16, (int)(width * 0.019));
        g.setFont(MenuView.font(Font.BOLD, unit + 8));
        String title = switch (stage) {
            case PIN -> "Diagnostic PIN";
            case CONSENT -> "Optional diagnostic sharing";
            case COMPLETE -> "Diagnostics";
            default -> "";
        };
        center(g, title, width / 2, panelY + unit * 3);
        g.setFont(MenuView.font(Font.PLAIN, unit));
        int y = panelY + unit * 5;
        String body = switch (stage) {
            case PIN -> "Enter a four-digit label for your diagnostic reports. This PIN is NOT a password. Use up/down to set each digit, left/right to move; A or Enter continues.";
            case CONSENT -> "Optional diagnostic sharing sends recent WII-UU error/log lines and the app version to the WII-UU archive server approximately every 15 minutes. Your four-digit PIN labels your reports but is not a password; other consoles may use the same PIN. Logs can contain personal information. WII-UU removes common credentials, home-directory names, URLs and IP addresses before upload, but automatic redaction cannot guarantee complete privacy. The archive keeps up to 30 reports per device for up to 30 days. Only the archive administrator can view them. You can stop sharing and request deletion in Settings > System > Diagnostics. Do you explicitly agree to send these reports?";
            case COMPLETE -> notice;
            default -> "";
        };
        // Lines wrap to the panel width minus 75 and start 38 pixels in, each line unit + 7 pixels
        // below the last.
        for (String line : wrap(g, body, panelW - 75)) {
            g.drawString(line, panelX + 38, y); y += unit + 7;
        }

        if (stage == Stage.PIN) {
            // Same box math as click: four boxes centered on the window, each a sixth of the panel
            // width but at most 100.
            int boxW = Math.min(100, panelW / 6), start = width / 2 - boxW * 2;
            g.setFont(MenuView.font(Font.BOLD, unit + 30));
            for (int i = 0; i < 4; i++) {
                g.setColor(i == cursor ? MenuView.ACCENT : MenuView.TEXT);
                center(g, String.valueOf(digits[i]), start + i * boxW + boxW / 2, (int)(panelY + panelH * 0.68));
            }
        }
        int buttonW = Math.min(210, panelW / 3), buttonH = Math.max(42, height / 14);
        int buttonY = panelY + panelH - buttonH - 30;
        // Rectangles are rebuilt every frame and kept for click.
        leftButton = new Rectangle2D.Double(width / 2 - buttonW - 18, buttonY, buttonW, buttonH);
        rightButton = new Rectangle2D.Double(width / 2 + 18, buttonY, buttonW, buttonH);
        String left = stage == Stage.PIN ? "Cancel" : stage == Stage.CONSENT ? "Decline" : "Close";
        String right = stage == Stage.PIN ? "Next" : stage == Stage.CONSENT ? "I Agree" : "Close";
        drawButton(g, leftButton, left, stage == Stage.CONSENT && choice == 0);
        // Outside consent the right button is always highlighted as the action A or Enter will
        // take.
        drawButton(g, rightButton, right, stage != Stage.CONSENT || choice == 1);
        g.dispose();
    }

    private static void drawButton(Graphics2D g, Rectangle2D r, String label, boolean active) {
        g.setColor(active ? MenuView.ACCENT : new Color(105, 118, 130));
        g.fill(new RoundRectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight(), 18, 18));
        g.setColor(Color.WHITE);
        // Moving the baseline down by 0.35 of the font ascent centers the label vertically within
        // the button.
        center(g, label, (int)r.getCenterX(), (int)(r.getCenterY() + g.getFontMetrics().getAscent() * .35));
    }

    private static void center(Graphics2D g, String text, int x, int y) {
        g.drawString(text, x - g.getFontMetrics().stringWidth(text) / 2, y);
    }

    /**
     * Greedy word wrap on whitespace: a word that alone is wider than maxWidth still gets its own
     * line unsplit, and empty text yields no lines.
     */
    private static List<String> wrap(Graphics2D g, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            String trial = line.isEmpty() ? word : line + " " + word;
            if (g.getFontMetrics().stringWidth(trial) > maxWidth && !line.isEmpty()) {
                lines.add(line.toString()); line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }
}
