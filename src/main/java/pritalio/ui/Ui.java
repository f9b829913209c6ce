/*
 * Builds Swing controls styled from one current UiTheme, and restyles them when the theme changes.
 * Each factory creates a component, stores a theming callback on it through bind, and runs that
 * callback once with the current theme. applyTheme later walks a component tree depth first and
 * reruns each stored callback, so controls pick up a new palette without being rebuilt. UiButton
 * instances are restyled through their own setTheme instead of a stored callback. row and column
 * bind nothing and stay transparent, so the themed background behind them shows through.
 */
package pritalio.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.text.JTextComponent;

public final class Ui {
    /**
     * Client-property key under which bind stores each component's theming callback; applyTheme
     * finds callbacks only under this same key.
     */
    private static final String THEMER = "pritalio.controls.applyTheme";

    /**
     * Theme given to new controls and to every callback on the next applyTheme; only setTheme
     * replaces it.
     */
    private UiTheme theme;

    public Ui() { this(UiTheme.light()); }

    public Ui(UiTheme theme) { this.theme = Objects.requireNonNull(theme); }

    public UiTheme theme() { return theme; }

    /**
     * Restyles only the tree under root; components outside it keep the old styling until
     * applyTheme reaches them.
     */
    public void setTheme(UiTheme newTheme, Component root) {
        theme = Objects.requireNonNull(newTheme);
        applyTheme(root);
    }

    /**
     * Visits root, then all its descendants: a UiButton gets the theme directly, and a JComponent
     * with a stored callback reruns it. Root is then invalidated, repainted and revalidated, so
     * font and border size changes reach the layout.
     */
    public void applyTheme(Component root) {
        Objects.requireNonNull(root);
        if (root instanceof UiButton b) b.setTheme(theme);
        // A missing property gives null and fails the instanceof test, so components that bind
        // never touched are skipped without error.
        if (root instanceof JComponent c
                && c.getClientProperty(THEMER) instanceof Consumer<?> raw) {
            @SuppressWarnings("unchecked")
            Consumer<UiTheme> themer = (Consumer<UiTheme>) raw;
            themer.accept(theme);
        }
        // Recursion goes through every child container, including a JScrollPane's viewport, so the
        // scrolled view is restyled too.
        if (root instanceof Container container)
            for (var child : container.getComponents()) applyTheme(child);
        root.invalidate();
        root.repaint();
        if (root instanceof JComponent j) j.revalidate();
    }

    /**
     * Registers themer for later applyTheme passes and runs it once now, so the returned component
     * is already styled. A second bind on the same component replaces the earlier callback.
     */
    private <T extends JComponent> T bind(T component, Consumer<UiTheme> themer) {
        component.putClientProperty(THEMER, themer);
        themer.accept(theme);
        return component;
    }

    /**
     * No callback is bound, because applyTheme recognises UiButton by its type.
     */
    public UiButton button(String text) {
        return new UiButton(text, theme, false);
    }

    public UiButton button(String text, ActionListener action) {
        UiButton button = button(text);
        button.addActionListener(action);
        return button;
    }

    /**
     * The primary flag makes UiButton.configure use onAccent for the text instead of the text
     * role.
     */
    public UiButton primaryButton(String text) {
        return new UiButton(text, theme, true);
    }

    public UiButton primaryButton(String text, ActionListener action) {
        UiButton button = primaryButton(text);
        button.addActionListener(action);
        return button;
    }

    public JToggleButton toggle(String text, boolean selected) {
        // updateUI also runs during construction and on look-and-feel switches, so overriding it
        // keeps the rounded UI installed in every case.
        JToggleButton button = new JToggleButton(text, selected) {
            @Override
            public void updateUI() {
                setUI(new RoundedButtonUI());
            }
        };
        // Styled through UiButton.configure, which also stores the theme under UiButton.THEME.
        // PRIMARY is never set here, so the text uses the normal text colour.
        return bind(button, th -> UiButton.configure(button, th));
    }

    public JCheckBox checkBox(String text, boolean selected) {
        var box = new JCheckBox(text, selected);
        box.setOpaque(false);
        // CheckIcon reads the theme from the THEME client property, which the bind callback below
        // sets before the box can paint.
        box.setIcon(new CheckIcon());
        box.setIconTextGap(8);
        return bind(box, th -> {
            // Without this property, CheckIcon.paintIcon would get null for the theme and fail on
            // its first colour lookup.
            box.putClientProperty(UiButton.THEME, th);
            box.setFont(th.font(Font.PLAIN, 14));
            box.setForeground(th.colour("text"));
        });
    }

    public JLabel label(String text) { return label(text, false, false); }

    /**
     * Links the label to a control. The label text becomes the control's accessible name only if
     * none is set, so an explicit name is kept.
     */
    public JLabel label(String text, JComponent labelFor) {
        var label = label(text);
        label.setLabelFor(labelFor);
        if (labelFor.getAccessibleContext().getAccessibleName() == null)
            labelFor.getAccessibleContext().setAccessibleName(text);
        return label;
    }

    public JLabel mutedLabel(String text) { return label(text, false, true); }

    public JLabel heading(String text) { return label(text, true, false); }

    /**
     * strong gives a 26-point bold heading, otherwise 14-point plain text; muted switches the
     * colour role from text to text-dim.
     */
    private JLabel label(String text, boolean strong, boolean muted) {
        var label = new JLabel(text);
        return bind(label, th -> {
            label.setFont(th.font(strong ? Font.BOLD : Font.PLAIN, strong ? 26 : 14));
            label.setForeground(th.colour(muted ? "text-dim" : "text"));
        });
    }

    public JTextField textField(String text, int columns) {
        // The field paints its own rounded fill and is non-opaque, so the parent's background
        // shows outside the corners.
        var field = new JTextField(text, columns) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(getBackground());
                    // Inset by one pixel with a 14-pixel arc, matching the outline FieldBorder
                    // draws; super then paints the text and caret on top.
                    g2.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 14, 14);
                } finally {
                    g2.dispose();
                }
                super.paintComponent(g);
            }
        };
        field.setOpaque(false);
        return bind(field, th -> {
            textStyle(field, th);
            // A FieldBorder keeps the theme it was built with, so a new one is created on each
            // theme pass.
            field.setBorder(new FieldBorder(th));
        });
    }

    public JTextArea textArea(String text, int rows, int columns) {
        var area = new JTextArea(text, rows, columns);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        return bind(area, th -> {
            textStyle(area, th);
            area.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        });
    }

    /**
     * Shared colours for text components. Selected text uses onAccent so it stays readable on the
     * accent selection colour.
     */
    private static void textStyle(JTextComponent component, UiTheme theme) {
        component.setFont(theme.font(Font.PLAIN, 14));
        component.setForeground(theme.colour("text"));
        component.setBackground(theme.colour("card"));
        component.setCaretColor(theme.colour("accent"));
        component.setSelectionColor(theme.colour("accent"));
        component.setSelectedTextColor(theme.onAccent());
        component.setDisabledTextColor(theme.colour("text-dim"));
    }

    public <T> JComboBox<T> comboBox(T[] items) {
        JComboBox<T> box = new JComboBox<>(items);
        return bind(box, th -> {
            box.setFont(th.font(Font.PLAIN, 14));
            box.setForeground(th.colour("text"));
            box.setBackground(th.colour("card"));
            // Replaces only a missing renderer or one installed by the look and feel (UIResource),
            // so a caller's renderer is kept. An existing ThemeRenderer just receives the new
            // theme.
            if (box.getRenderer() == null || box.getRenderer() instanceof UIResource)
                box.setRenderer(new ThemeRenderer(th));
            else if (box.getRenderer() instanceof ThemeRenderer renderer)
                renderer.theme = th;
        });
    }

    public JProgressBar progressBar(int minimum, int maximum) {
        var bar = new JProgressBar(minimum, maximum);
        bar.setStringPainted(true);
        // The percentage string uses the selection foreground over the filled part and the
        // selection background over the unfilled part. Both read the THEME property, which the
        // bind callback sets before any paint.
        bar.setUI(new BasicProgressBarUI() {
            @Override
            protected Color getSelectionForeground() {
                return ((UiTheme) bar.getClientProperty(UiButton.THEME)).onAccent();
            }

            @Override
            protected Color getSelectionBackground() {
                return ((UiTheme) bar.getClientProperty(UiButton.THEME)).colour("text");
            }
        });
        return bind(bar, th -> {
            bar.putClientProperty(UiButton.THEME, th);
            bar.setBorder(BorderFactory.createLineBorder(th.colour("divider")));
            bar.setFont(th.font(Font.PLAIN, 13));
            bar.setForeground(th.colour("accent"));
            bar.setBackground(th.colour("button"));
        });
    }

    public JPanel panel(LayoutManager layout) {
        var panel = new JPanel(layout);
        return bind(panel, th -> panel.setBackground(th.colour("card")));
    }

    public JPanel card(LayoutManager layout) {
        var card = new JPanel(layout) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(getBackground());
                    // Fills the whole bounds with a 22-pixel arc. The component is non-opaque so
                    // the parent shows in the cut corners, and the 16-pixel empty border keeps
                    // children off the curve.
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), 22, 22);
                } finally {
                    g2.dispose();
                }
                super.paintComponent(g);
            }
        };
        card.setOpaque(false);
        card.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        return bind(card, th -> card.setBackground(th.colour("card")));
    }

    /**
     * Panel that paints a background image generated at its own size and caches it until the size
     * or the theme changes.
     */
    public JPanel page(java.awt.LayoutManager layout) {
        class Page extends JPanel {
            private UiTheme palette;
            private BufferedImage image;

            Page() { super(layout); }

            /**
             * Used as the bound callback: it stores the new theme and drops the cached image, so
             * the next paint rebuilds it with the new colours.
             */
            void theme(UiTheme theme) {
                palette = theme;
                image = null;
            }

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Skips drawing at zero size, for example before layout, because a BufferedImage
                // cannot have a zero width or height.
                if (getWidth() <= 0 || getHeight() <= 0) return;
                // Rebuilt only when missing or sized differently. For example, resizing from
                // 800x600 to 801x600 rebuilds it, while repaints at the same size reuse it.
                if (image == null || image.getWidth() != getWidth()
                        || image.getHeight() != getHeight())
                    image = MenuPainter.background(getWidth(), getHeight(), palette.colours());
                // Drawn after super.paintComponent, so the image covers the default background
                // fill.
                g.drawImage(image, 0, 0, null);
            }
        }
        Page page = new Page();
        return bind(page, page::theme);
    }

    public JScrollPane scrollPane(Component view) {
        var scrollPane = new JScrollPane(view);
        return bind(scrollPane, th -> {
            scrollPane.setBorder(BorderFactory.createLineBorder(th.colour("divider")));
            scrollPane.getViewport().setBackground(th.colour("card"));
        });
    }

    /**
     * Leading-aligned row with 8-pixel horizontal gaps and no vertical gap.
     */
    public JPanel row(Component... components) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 0));
        panel.setOpaque(false);
        for (Component component : components) panel.add(component);
        return panel;
    }

    /**
     * Puts gap pixels only between neighbours, so n components get n-1 struts; a gap of 0 still
     * adds zero-height struts.
     */
    public JPanel column(int gap, Component... components) {
        if (gap < 0) throw new IllegalArgumentException("Gap must be nonnegative");
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        for (int i = 0; i < components.length; i++) {
            if (i > 0) panel.add(Box.createVerticalStrut(gap));
            // BoxLayout lines children up by their alignmentX, so setting LEFT_ALIGNMENT keeps
            // each JComponent flush left. Other components keep their own alignment.
            if (components[i] instanceof JComponent child) child.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(components[i]);
        }
        return panel;
    }

    /**
     * Rounded outline with fixed insets of 11 pixels top and bottom and 12 left and right. The
     * stroke turns 2 pixels wide and accent-coloured while the field has focus.
     */
    private static final class FieldBorder extends AbstractBorder {
        private final UiTheme theme;

        FieldBorder(UiTheme theme) { this.theme = theme; }

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            insets.set(11, 12, 11, 12);
            return insets;
        }

        @Override
        public Insets getBorderInsets(Component c) { return new Insets(11, 12, 11, 12); }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setStroke(new BasicStroke(c.hasFocus() ? 2f : 1f));
                g2.setColor(theme.colour(c.hasFocus() ? "accent" : "divider"));
                // Drawn one pixel in and 3 pixels smaller than the bounds, so the 2-pixel focus
                // stroke is not clipped at the right and bottom edges.
                g2.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 14, 14);
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * 20x20 icon painted from the button's state. It casts the component to AbstractButton and
     * needs a UiTheme under THEME.
     */
    private static final class CheckIcon implements Icon {
        @Override
        public int getIconWidth() { return 20; }

        @Override
        public int getIconHeight() { return 20; }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            var button = (AbstractButton) c;
            var theme = (UiTheme) button.getClientProperty(UiButton.THEME);
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // The fill uses the button role when disabled; otherwise it uses accent when
                // checked and card when unchecked.
                g2.setColor(theme.colour(!button.isEnabled() ? "button"
                        : button.isSelected() ? "accent" : "card"));
                g2.fillRoundRect(x + 1, y + 1, 17, 17, 5, 5);
                g2.setColor(theme.colour(button.hasFocus() ? "accent" : "divider"));
                g2.drawRoundRect(x + 1, y + 1, 17, 17, 5, 5);
                if (button.isSelected()) {
                    g2.setColor(button.isEnabled() ? theme.onAccent() : theme.colour("text-dim"));
                    g2.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // The two strokes form the tick: a short drop to (8,13), then a longer rise to
                    // (14,6), inside the 17-pixel box.
                    g2.drawLine(x + 5, y + 10, x + 8, y + 13);
                    g2.drawLine(x + 8, y + 13, x + 14, y + 6);
                }
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * theme is mutable so that comboBox can update an installed renderer in place.
     */
    private static final class ThemeRenderer extends DefaultListCellRenderer {
        private UiTheme theme;

        ThemeRenderer(UiTheme theme) { this.theme = theme; }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean selected, boolean focus) {
            // super sets the text and the look-and-feel defaults first; the theme colours, font
            // and padding then override them.
            super.getListCellRendererComponent(list, value, index, selected, focus);
            setBackground(theme.colour(selected ? "accent" : "card"));
            setForeground(selected ? theme.onAccent() : theme.colour("text"));
            setFont(theme.font(Font.PLAIN, 14));
            setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
            return this;
        }
    }
}
