/*
 * Draws a 60-second looping cutscene of a move onto a fixed 720×390 canvas. start stamps the
 * clock, and paint wraps elapsed seconds into the loop. paintScene then picks one of four chapters
 * at the 14, 28 and 47 second marks and hands that chapter's painter a chapter-local time. The
 * network flag swaps terminal labels and one caption, and complete swaps the final caption. One
 * Mascot instance is shared by every chapter and is aimed and drawn through drawMascot.
 */
package pritalio.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

final class MigrationCutscene {
    /**
     * Length of one loop in seconds. All chapter boundaries used by chapterAt fall inside it.
     */
    static final double SECONDS = 60d;
    static final int WIDTH = 720;
    static final int HEIGHT = 390;
    private static final String[] TITLES = {
        "01  Packing up", "02  All aboard", "03  In transit", "04  A new home"};
    /**
     * Y of the ground line. Mascot feet, terminals and the vehicle's resting height are placed
     * relative to it.
     */
    private static final int FLOOR = 286;
    private static final Color INK = new Color(0x203348);
    private static final Color BLUE = new Color(0x58D4F4);
    private static final Color PAPER = new Color(0xF1F7FD);
    private static final Color GOLD = new Color(0xFFC772);
    private final Mascot mascot = new Mascot();
    private final boolean network;
    /**
     * Zero means start has not been called, and elapsed reports 0 in that state.
     */
    private long started;
    private boolean complete;

    MigrationCutscene(boolean network) {
        this.network = network;
    }

    void start() {
        started = System.nanoTime();
    }

    void complete() {
        complete = true;
    }

    double elapsed() {
        // Converts nanoseconds to seconds. For example, 2.5e9 ns after start gives 2.5.
        return started == 0 ? 0 : (System.nanoTime() - started) / 1_000_000_000.0;
    }

    static double endOfLoop(double elapsed) {
        // Returns the next multiple of SECONDS strictly above elapsed. For 75 s, floor(1.25) is 1,
        // giving 120. An exact 60 also gives 120.
        return (Math.floor(elapsed / SECONDS) + 1) * SECONDS;
    }

    void paint(Graphics2D g) {
        // The modulo keeps t in [0, 60), so the scene repeats from the start.
        paintScene(g, elapsed() % SECONDS);
    }

    /**
     * Paints layers back to front: sky gradient, floor, header, chapter title, chapter content,
     * then the caption bar over everything. chapterAt maps any t of 47 or more to 3, so the
     * default branch is never taken.
     */
    void paintScene(Graphics2D g, double t) {
        int chapter = chapterAt(t);
        g.setPaint(new GradientPaint(0, 0, INK, WIDTH, HEIGHT,
            new Color(chapter == 2 ? 0x334B81 : 0x28617B)));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(new Color(0x13273A));
        g.fillRect(0, FLOOR, WIDTH, HEIGHT - FLOOR);
        g.setColor(new Color(0x35536B));
        g.drawLine(0, FLOOR, WIDTH, FLOOR);
        g.setFont(MenuView.font(Font.BOLD, 15));
        g.setColor(BLUE);
        g.drawString("WII-UU  /  MIGRATION", 30, 35);
        g.setColor(PAPER);
        g.drawString(TITLES[chapter], 30, 62);

        switch (chapter) {
            case 0 -> pack(g, t);
            // Subtracting each chapter's start time gives its painter a local clock from 0. For
            // example, t = 30 runs travel at 2.
            case 1 -> depart(g, t - 14);
            case 2 -> travel(g, t - 28);
            case 3 -> arrive(g, t - 47);
            default -> throw new AssertionError(chapter);
        }

        g.setColor(new Color(0x101C29));
        g.fillRoundRect(30, 312, WIDTH - 60, 50, 14, 14);
        String caption = caption(chapter);
        g.setFont(MenuView.font(Font.PLAIN, 18));
        g.setColor(PAPER);
        // Centres the caption horizontally by halving the space left after its measured width.
        g.drawString(caption, (WIDTH - g.getFontMetrics().stringWidth(caption)) / 2, 343);
    }

    int chapter() {
        return chapterAt(elapsed() % SECONDS);
    }

    private static int chapterAt(double t) {
        // Thresholds are half-open, so t = 14 already belongs to chapter 1 and t = 20 gives 1.
        return t < 14 ? 0 : t < 28 ? 1 : t < 47 ? 2 : 3;
    }

    String caption(int index) {
        return switch (index) {
            case 0 -> "“Games, saves, settings … did I pack everything?”";
            case 1 -> "“Last box on board. Here we go!”";
            case 2 -> network
                ? "“So this is what the network looks like from the inside.”"
                : "“Next stop, the new drive!”";
            // Covers chapter 3 and any other index.
            default -> complete
                ? "“Everything made it. Welcome home!”"
                : "“I’ll set up while the last boxes come in.”";
        };
    }

    private void pack(Graphics2D g, double t) {
        terminal(g, 125, network ? "Computer A" : "Old drive");
        // One more box turns gold every 4 s, capped at 2. At t = 5, loaded is 1, so boxes 0 and 1
        // are filled. Because the test is index <= loaded, box 0 is filled from t = 0.
        int loaded = Math.min(2, (int) (t / 4));
        for (int index = 0; index < 3; index++) {
            parcel(g, 410 + index * 62, 261, index <= loaded);
        }
        // p is progress through the current 4-second trip. sin(p·π) rises and falls, so the mascot
        // walks from x 256 out to 381 and back, looking 80 px ahead on the way out and behind on
        // the way back.
        double p = (t % 4) / 4;
        float sourceX = 256 + (float) (Math.sin(p * Math.PI) * 125);
        drawMascot(g, sourceX, FLOOR, (float) Math.sin(t * 12), sourceX + (p < .5 ? 80 : -80));
    }

    private void depart(Graphics2D g, double t) {
        terminal(g, 125, network ? "Computer A" : "Old drive");
        // The van drives from x 285 to 650 between local seconds 5 and 14.
        float carX = lerp(285, 650, phase(t, 5, 14));
        // The van lifts off in an arc while it drives away.
        float launch = (float) (Math.sin(phase(t, 5, 14) * Math.PI) * 80);
        vehicle(g, carX, FLOOR - launch);
        // The mascot boards between seconds 1 and 5, rising from the floor to 243 while sliding to
        // the van's x. Subtracting launch keeps it riding the arc.
        float mascotY = lerp(FLOOR, 243, phase(t, 1, 5)) - launch;
        drawMascot(g, lerp(210, carX, phase(t, 1, 5)), mascotY,
            t < 5 ? (float) Math.sin(t * 10) : 0, carX + 70);
    }

    private void travel(Graphics2D g, double t) {
        g.setColor(new Color(0x567BA5));
        for (int i = 0; i < 20; i++) {
            // Each streak moves left at 55, 75 or 95 px/s, chosen by i % 3, and the modulo wraps
            // it back to the right edge. The i·47 term staggers their starting positions.
            int x = WIDTH - (int) ((i * 47 + t * (55 + i % 3 * 20)) % WIDTH);
            // Rows fall between y 90 and 270.
            int y = 90 + (i * 23) % 181;
            g.fillRoundRect(x, y, 12 + i % 5 * 6, 3, 3, 3);
        }
        float carX = lerp(118, 614, phase(t, 0, 19));
        // The van floats up to 13 px above or below y 251.
        float carY = 251 + (float) Math.sin(t * 1.2) * 13;
        vehicle(g, carX, carY);
        drawMascot(g, carX, carY - 43, 0, carX + 90);
    }

    private void arrive(Graphics2D g, double t) {
        terminal(g, 578, network ? "Computer B" : "New drive");
        // Over the first 4 seconds the van descends from (80, 226) to (284, FLOOR).
        float carX = lerp(80, 284, phase(t, 0, 4));
        float carY = lerp(226, FLOOR, phase(t, 0, 4));
        vehicle(g, carX, carY);
        for (int i = 0; i < 3; i++) {
            // The boxes appear one at a time at 4, 5.8 and 7.6 seconds.
            if (t >= 4 + i * 1.8) {
                parcel(g, 427 + i * 51, 261, true);
            }
        }
        // The mascot rides at the van's roof until second 4, then stands on the floor, with one 16
        // px hop between seconds 9 and 10.
        float mascotY = t < 4
            ? carY - 43
            : FLOOR - (float) Math.sin(Math.PI * phase(t, 9, 10)) * 16;
        // Walks from the van to x 465 between seconds 4 and 9, looking toward the terminal at 578.
        drawMascot(g, lerp(carX, 465, phase(t, 4, 9)), mascotY,
            t > 4 && t < 9 ? (float) Math.sin(t * 12) : 0, 578);
    }

    /**
     * feetY is the ground contact point. The gaze target sits 42 px above it, and |bob|·3 lifts
     * the body by up to 3 px.
     */
    private void drawMascot(Graphics2D g, float cx, float feetY, float bob, float lookX) {
        mascot.look(lookX, feetY - 42);
        mascot.paintWalking(g, cx, feetY - Math.abs(bob) * 3, 31, bob);
    }

    /**
     * Draws a monitor on a stand, centred on cx, with the label centred on its screen.
     */
    private static void terminal(Graphics2D g, int cx, String label) {
        g.setColor(new Color(0x0E2030));
        g.fillRoundRect(cx - 79, 132, 158, 105, 14, 14);
        g.setColor(BLUE);
        g.fillRoundRect(cx - 68, 143, 136, 83, 8, 8);
        g.setColor(INK);
        g.fillRoundRect(cx - 35, 247, 70, 8, 8, 8);
        g.fillRect(cx - 7, 236, 14, 13);
        g.setFont(MenuView.font(Font.BOLD, 15));
        g.drawString(label, cx - g.getFontMetrics().stringWidth(label) / 2, 189);
    }

    private static void parcel(Graphics2D g, int x, int y, boolean filled) {
        // A filled box is gold, an unfilled one darker tan.
        g.setColor(filled ? GOLD : new Color(0xC99E6F));
        g.fillRoundRect(x, y, 40, 25, 4, 4);
        g.setColor(new Color(0x915D3E));
        g.fillRect(x + 17, y, 6, 14);
    }

    /**
     * (x, y) is the reference point: the hull spans y−46 to y−13, and a gold box rides on top at
     * y−71.
     */
    private static void vehicle(Graphics2D g, float x, float y) {
        g.setColor(BLUE);
        Path2D body = new Path2D.Float();
        body.moveTo(x - 76, y - 46);
        body.lineTo(x + 77, y - 46);
        body.lineTo(x + 53, y - 13);
        body.lineTo(x - 59, y - 13);
        body.closePath();
        g.fill(body);
        g.setColor(PAPER);
        g.fillRoundRect((int) x - 58, (int) y - 45, 110, 7, 7, 7);
        parcel(g, (int) x + 30, (int) y - 71, true);
    }

    private static float phase(double t, double start, double end) {
        // Normalises t between start and end, then clamps it to [0, 1]. For example, phase(3, 1,
        // 5) is 0.5, with 0 before start and 1 after end.
        return (float) Math.max(0, Math.min(1, (t - start) / (end - start)));
    }

    private static float lerp(float start, float end, float phase) {
        // Straight-line blend: a phase of 0 gives start, 1 gives end and 0.5 the midpoint.
        return start + (end - start) * phase;
    }
}
