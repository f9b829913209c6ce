/*
 * Swing panel for editing the widget list of one controller page: choosing an entry in the layout
 * combo loads its widgets into the shared widgets list, which the canvas paints in percent
 * coordinates and the property panel edits. Palette buttons add widgets either by click or by
 * dragging their type string onto the canvas. Mouse presses select a widget and drags move or
 * resize it, and select rebuilds the property editors, whose listeners write replacement widgets
 * back into the list. Save and Delete go through GamepadLayouts, then refresh reloads the combo
 * from storage. The shared state is widgets, selected and id.
 */
package pritalio.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import pritalio.core.Config;
import pritalio.input.PadButton;
import pritalio.net.GamepadLayouts;

/// Drag-and-drop editor for custom GamePad controller pages.
final class GamepadLayoutEditor extends JPanel {
    /**
     * TYPES and TITLES are parallel arrays: TITLES[i] is the palette caption for TYPES[i]. TYPES
     * is also the list that canvas drops are checked against.
     */
    private static final String[] TYPES = {"button", "slider", "stick", "dpad"};
    private static final String[] TITLES = {"Button", "Gesture slider", "Joystick", "D-pad"};

    /**
     * Passed unchanged to every GamepadLayouts load, save and delete call.
     */
    private final Config config;
    private final JComboBox<GamepadLayouts.Layout> profiles = new JComboBox<>();
    private final JTextField name = new JTextField(16);
    private final JLabel message =
            new JLabel("Drag a control to move it. Drag its lower-right corner to resize it.");
    private final JPanel properties = new JPanel(new GridLayout(0, 2, 6, 5));
    private final Canvas canvas = new Canvas();
    /**
     * Working copy being edited; painting, hit testing, selection and property listeners all index
     * into it, and save snapshots it with List.copyOf.
     */
    private final List<GamepadLayouts.Widget> widgets = new ArrayList<>();
    /**
     * Identifier the next save writes under; for the template entry it is freshly generated, and
     * after saving, refresh reselects that layout so later saves reuse the same id.
     */
    private String id;
    /**
     * Index into widgets of the highlighted control, or -1 for none; select keeps it in step with
     * the property panel.
     */
    private int selected = -1;

    /**
     * close is run both by the Close button and by Escape pressed anywhere inside this panel.
     */
    GamepadLayoutEditor(Config config, Runnable close) {
        super(new BorderLayout(12, 10));
        this.config = config;
        setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        JPanel top = new JPanel(new GridLayout(0, 1, 0, 5));
        JPanel first = new JPanel(new FlowLayout(FlowLayout.LEFT));
        first.add(new JLabel("Layout"));
        first.add(profiles);
        first.add(new JLabel("Name"));
        first.add(name);
        first.add(button("Save", this::save));
        first.add(button("Delete", this::delete));
        first.add(button("Close", close));
        top.add(first);

        JPanel second = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (int i = 0; i < TYPES.length; i++) second.add(paletteButton(TYPES[i], TITLES[i]));
        top.add(second);
        add(top, BorderLayout.NORTH);

        add(canvas, BorderLayout.CENTER);
        JScrollPane scroll = new JScrollPane(properties);
        scroll.setPreferredSize(new Dimension(260, 260));
        add(scroll, BorderLayout.EAST);
        add(message, BorderLayout.SOUTH);

        // Choosing another entry reloads the editor from it, discarding unsaved changes in
        // widgets.
        profiles.addActionListener(e -> edit((GamepadLayouts.Layout) profiles.getSelectedItem()));
        // Starts on the template entry, so the editor opens with the default new layout.
        refresh(null);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Escape close the editor even while focus is in a
        // child such as the name field.
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                close.run();
            }
        });
    }

    /**
     * Rebuilds the combo model with the template entry first, then each loaded layout, selects the
     * layout whose id equals selectedId (or the template when selectedId is null or unmatched) and
     * loads it through edit. If reading fails, only the template is offered and the error is
     * shown.
     */
    private void refresh(String selectedId) {
        DefaultComboBoxModel<GamepadLayouts.Layout> model = new DefaultComboBoxModel<>();
        // The empty id marks the template for a new layout; edit and delete test id().isEmpty() to
        // recognise it.
        model.addElement(new GamepadLayouts.Layout("", "New from Mario Kart DS", List.of()));
        GamepadLayouts.Layout match = model.getElementAt(0);
        List<GamepadLayouts.Layout> loaded;
        try {
            loaded = GamepadLayouts.load(config);
        } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException exception) {
            loaded = List.of();
            message.setText("Could not read layouts: " + exception.getMessage());
        }
        for (GamepadLayouts.Layout layout : loaded) {
            model.addElement(layout);
            // If ids repeat, the last matching layout wins because match keeps being overwritten.
            if (layout.id().equals(selectedId)) match = layout;
        }
        // Selecting on the model before installing it makes the combo show match right away.
        model.setSelectedItem(match);
        profiles.setModel(model);
        edit(match);
    }

    /**
     * Replaces the editor state: the template gets a new id, a blank name and six default widgets,
     * and a stored layout supplies its own id, name and widgets. A null item is ignored.
     * select(-1) then clears the property panel and repaints.
     */
    private void edit(GamepadLayouts.Layout layout) {
        if (layout == null) return;
        id = layout.id().isEmpty() ? GamepadLayouts.newId() : layout.id();
        name.setText(layout.id().isEmpty() ? "" : layout.name());
        widgets.clear();
        // widgets is final, so it is cleared and refilled rather than replaced.
        widgets.addAll(layout.id().isEmpty()
                ? List.of(GamepadLayouts.widget("dpad"), GamepadLayouts.widget("slider"),
                buttonWidget(4, 76, 21, "Map", "Y"),
                buttonWidget(4, 88, 10, "Select", "MINUS"),
                buttonWidget(15, 88, 10, "Start", "PLUS"),
                buttonWidget(76, 80, 18, "Brake / Back", "B"))
                : layout.widgets());
        select(-1);
    }

    /**
     * Default button widget of height 11 at the given percent position and width, with no
     * direction bindings, modes hold and tap, axis 0 and racing off. For example, buttonWidget(76,
     * 80, 18, ...) spans x 76 to 94 and y 80 to 91.
     */
    private static GamepadLayouts.Widget buttonWidget(
            int x, int y, int w, String label, String button) {
        return new GamepadLayouts.Widget("button", x, y, w, 11, label, button,
                "", "", "", "", "hold", "tap", 0, false, "", "");
    }

    /**
     * Writes a snapshot of widgets under id with the stripped name, then refresh(id) reloads from
     * storage and reselects it; on failure the message shows the error and the editor keeps its
     * state.
     */
    private void save() {
        try {
            GamepadLayouts.save(config, new GamepadLayouts.Layout(
                    id, name.getText().strip(), List.copyOf(widgets)));
            refresh(id);
            message.setText("Saved. Select this layout from Controls on your GamePad.");
        } catch (IOException | IllegalArgumentException exception) {
            message.setText(exception.getMessage());
        }
    }

    /**
     * Acts on the combo's selected entry rather than id and ignores the template; afterwards
     * refresh(null) returns to the template.
     */
    private void delete() {
        GamepadLayouts.Layout selected = (GamepadLayouts.Layout) profiles.getSelectedItem();
        if (selected == null || selected.id().isEmpty()) return;
        try {
            GamepadLayouts.delete(config, selected.id());
            refresh(null);
            message.setText("Layout deleted.");
        } catch (IOException | IllegalArgumentException exception) {
            message.setText(exception.getMessage());
        }
    }

    /**
     * Allows at most 32 widgets. With a null dropPoint (palette click) the widget keeps its
     * default position; otherwise it is centred on the drop point, so a drop at (50, 40) with w 20
     * and h 10 gives position(40, 35, 20, 10). The new widget is then selected.
     */
    private void addWidget(String type, Point dropPoint) {
        if (widgets.size() >= 32) {
            message.setText("A layout can have up to 32 controls.");
            return;
        }
        GamepadLayouts.Widget base = GamepadLayouts.widget(type);
        if (dropPoint != null) {
            base = base.position(dropPoint.x - base.w() / 2,
                    dropPoint.y - base.h() / 2, base.w(), base.h());
        }
        widgets.add(base);
        select(widgets.size() - 1);
    }

    /**
     * Clicking adds the widget at its default position, and dragging exports the type string so
     * the canvas importData can place it where it is dropped.
     */
    private JButton paletteButton(String type, String title) {
        JButton button = button(title, () -> addWidget(type, null));
        button.setTransferHandler(new TransferHandler() {
            @Override
            public int getSourceActions(JComponent component) {
                return COPY;
            }

            @Override
            protected Transferable createTransferable(JComponent component) {
                return new StringSelection(type);
            }
        });
        button.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent event) {
                // Each drag event starts a drag-and-drop export with COPY, matching
                // getSourceActions.
                button.getTransferHandler().exportAsDrag(button, event, TransferHandler.COPY);
            }
        });
        return button;
    }

    /**
     * Rebuilds the property panel for index, or leaves it empty for -1. Every editor is created
     * from the widget's current values even when its row isn't shown for that type, so apply can
     * rebuild the whole widget from them.
     */
    private void select(int index) {
        selected = index;
        properties.removeAll();
        if (index >= 0) {
            GamepadLayouts.Widget widget = widgets.get(index);
            JTextField label = new JTextField(widget.label(), 12);
            JTextField upLabel = new JTextField(widget.upLabel(), 12);
            JTextField downLabel = new JTextField(widget.downLabel(), 12);
            List<String> buttons = new ArrayList<>();
            // The empty first entry lets a binding stay unassigned.
            buttons.add("");
            for (PadButton button : PadButton.values()) buttons.add(button.name());
            JComboBox<String> first = choice(buttons, widget.button());
            JComboBox<String> up = choice(buttons, widget.up());
            JComboBox<String> down = choice(buttons, widget.down());
            JComboBox<String> left = choice(buttons, widget.left());
            JComboBox<String> right = choice(buttons, widget.right());
            JComboBox<String> upMode = choice(List.of("hold", "tap"), widget.upMode());
            JComboBox<String> downMode = choice(List.of("hold", "tap"), widget.downMode());
            // axis 0 shows as Left and any other value as Right; apply writes the selected index
            // back, so Left becomes 0 and Right becomes 1.
            JComboBox<String> axis = choice(List.of("Left", "Right"),
                    widget.axis() == 0 ? "Left" : "Right");
            JCheckBox racing = new JCheckBox("Favor left and right", widget.racing());

            field("Label", label);
            switch (widget.type()) {
                case "button" -> field("Button", first);
                case "slider" -> {
                    field("Held button", first);
                    field("Up", up);
                    field("Up action", upMode);
                    field("Down", down);
                    field("Down action", downMode);
                    field("Up label", upLabel);
                    field("Down label", downLabel);
                }
                case "stick" -> field("Joystick", axis);
                case "dpad" -> {
                    field("Up", up);
                    field("Down", down);
                    field("Left", left);
                    field("Right", right);
                    field("Racing steering", racing);
                }
                default -> {}
            }
            // Builds a replacement widget, taking type and position from the current list entry so
            // canvas moves made since select are kept, and every other field from the editors.
            Runnable apply = () -> {
                GamepadLayouts.Widget old = widgets.get(index);
                widgets.set(index, new GamepadLayouts.Widget(old.type(), old.x(), old.y(),
                        old.w(), old.h(), label.getText(), value(first), value(up), value(down),
                        value(left), value(right), value(upMode), value(downMode),
                        axis.getSelectedIndex(), racing.isSelected(),
                        upLabel.getText(), downLabel.getText()));
                canvas.repaint();
            };
            // Listeners are added only after the combos are built and preselected, so building the
            // panel does not run apply.
            for (JComboBox<String> combo : List.of(first, up, down, left, right, upMode, downMode, axis)) {
                combo.addActionListener(event -> apply.run());
            }
            racing.addActionListener(event -> apply.run());
            // Every text edit rewrites the widget, so the canvas label updates while typing.
            DocumentListener listener = new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent event) {
                    apply.run();
                }

                @Override
                public void removeUpdate(DocumentEvent event) {
                    apply.run();
                }

                @Override
                public void changedUpdate(DocumentEvent event) {
                    apply.run();
                }
            };
            for (JTextField field : List.of(label, upLabel, downLabel)) {
                field.getDocument().addDocumentListener(listener);
            }
            // Selection is cleared after removal because later indices shift and this panel refers
            // to the old index.
            properties.add(button("Remove control", () -> {
                widgets.remove(index);
                select(-1);
            }));
        }
        // revalidate is needed after removeAll and add so the grid lays out the new rows.
        properties.revalidate();
        properties.repaint();
        canvas.repaint();
    }

    /**
     * Adds a caption and editor as one row of the two-column grid; setLabelFor ties the caption to
     * its editor.
     */
    private void field(String labelText, JComponent component) {
        JLabel label = new JLabel(labelText);
        label.setLabelFor(component);
        properties.add(label);
        properties.add(component);
    }

    private static JComboBox<String> choice(List<String> values, String selected) {
        JComboBox<String> combo = new JComboBox<>(values.toArray(String[]::new));
        combo.setSelectedItem(selected);
        return combo;
    }

    private static String value(JComboBox<String> combo) {
        return (String) combo.getSelectedItem();
    }

    private static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(event -> action.run());
        return button;
    }

    /**
     * Maps widget coordinates, 0 to 100 of its own width and height, to pixels, so the layout
     * scales with the panel. A drag keeps dragStart in percent, a snapshot of the widget at press
     * time and whether the press began a resize.
     */
    private final class Canvas extends JPanel {
        private Point dragStart;
        private GamepadLayouts.Widget original;
        private boolean resizing;

        Canvas() {
            setBackground(new Color(0x24313e));
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    if (event.getButton() != MouseEvent.BUTTON1) return;
                    // Searches from the end because later widgets are painted on top, so the
                    // topmost hit wins.
                    for (int i = widgets.size() - 1; i >= 0; i--) {
                        Rectangle rectangle = bounds(widgets.get(i));
                        if (!rectangle.contains(event.getPoint())) continue;
                        select(i);
                        // A press within 14 pixels of the lower-right corner resizes, which covers
                        // the handle square drawn in paintComponent.
                        resizing = event.getX() >= rectangle.x + rectangle.width - 14
                                && event.getY() >= rectangle.y + rectangle.height - 14;
                        original = widgets.get(i);
                        // Stored in percent so drag deltas are in the same units as the widget
                        // fields.
                        dragStart = point(event.getPoint());
                        return;
                    }
                    select(-1);
                }

                @Override
                public void mouseDragged(MouseEvent event) {
                    // original is null after a release or when the press missed every widget.
                    if (original == null || selected < 0) return;
                    Point now = point(event.getPoint());
                    // Deltas are measured from the press and applied to the snapshot, not to the
                    // current widget, so rounding does not accumulate: pressing at 40 and dragging
                    // to 47 gives x + 7 from the original.
                    int dx = now.x - dragStart.x;
                    int dy = now.y - dragStart.y;
                    GamepadLayouts.Widget old = original;
                    // Resizing caps width at 100 - x and height at 100 - y; for x 76 and w 18
                    // dragged by 10, width becomes min(24, 28) = 24. Moves pass the shifted
                    // position to position() unchanged.
                    widgets.set(selected, resizing
                            ? old.position(old.x(), old.y(),
                            Math.min(100 - old.x(), old.w() + dx),
                            Math.min(100 - old.y(), old.h() + dy))
                            : old.position(old.x() + dx, old.y() + dy, old.w(), old.h()));
                    repaint();
                }

                @Override
                public void mouseReleased(MouseEvent event) {
                    // Ends the gesture; further drags are ignored until a new press.
                    original = null;
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
            setTransferHandler(new TransferHandler() {
                @Override
                public boolean canImport(TransferSupport support) {
                    // Accepts only real drops carrying string data, not pastes.
                    return support.isDrop() && support.isDataFlavorSupported(DataFlavor.stringFlavor);
                }

                @Override
                public boolean importData(TransferSupport support) {
                    if (!canImport(support)) return false;
                    try {
                        String type = (String) support.getTransferable()
                                .getTransferData(DataFlavor.stringFlavor);
                        // Strings that are not a known type, such as text dropped from elsewhere,
                        // are refused.
                        if (!List.of(TYPES).contains(type)) return false;
                        addWidget(type, point(support.getDropLocation().getDropPoint()));
                        return true;
                    } catch (UnsupportedFlavorException | IOException exception) {
                        return false;
                    }
                }
            });
        }

        /**
         * Converts pixels to rounded percent; Math.max avoids dividing by zero before layout. For
         * example, x 300 on an 800-pixel width gives round(37.5) = 38.
         */
        private Point point(Point point) {
            return new Point(Math.round(100f * point.x / Math.max(1, getWidth())),
                    Math.round(100f * point.y / Math.max(1, getHeight())));
        }

        /**
         * Converts percent to pixels with integer truncation; on an 800-pixel width, x 76 becomes
         * 608.
         */
        private Rectangle bounds(GamepadLayouts.Widget widget) {
            return new Rectangle(getWidth() * widget.x() / 100, getHeight() * widget.y() / 100,
                    getWidth() * widget.w() / 100, getHeight() * widget.h() / 100);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            // Draws on a copy so colour and clip changes do not reach the caller's graphics; the
            // finally block disposes it.
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            try {
                graphics2D.setColor(new Color(0x71889a));
                // Guide frame spanning 31 to 69 percent of the width and 6 to 87 percent of the
                // height; it is only drawn, never hit tested.
                int frameX = getWidth() * 31 / 100;
                int frameY = getHeight() * 6 / 100;
                graphics2D.drawRoundRect(frameX, frameY,
                        getWidth() * 38 / 100, getHeight() * 81 / 100, 12, 12);
                graphics2D.drawString("GamePad screen", frameX + 10, frameY + 20);
                for (int i = 0; i < widgets.size(); i++) {
                    GamepadLayouts.Widget widget = widgets.get(i);
                    Rectangle rectangle = bounds(widget);
                    graphics2D.setColor(new Color(i == selected ? 0x117f9c : 0x38526a));
                    graphics2D.fillRoundRect(rectangle.x, rectangle.y,
                            rectangle.width, rectangle.height, 10, 10);
                    graphics2D.setColor(Color.WHITE);
                    Shape oldClip = graphics2D.getClip();
                    // The clip keeps decorations and label inside the widget's rectangle and is
                    // restored before the resize handle is drawn.
                    graphics2D.clip(rectangle);
                    graphics2D.setColor(new Color(0x253848));
                    if (widget.type().equals("dpad")) {
                        graphics2D.fillRoundRect(rectangle.x + rectangle.width / 10,
                                rectangle.y + rectangle.height * 2 / 5, rectangle.width * 4 / 5,
                                rectangle.height / 5, 5, 5);
                        graphics2D.fillRoundRect(rectangle.x + rectangle.width * 2 / 5,
                                rectangle.y + rectangle.height / 10, rectangle.width / 5,
                                rectangle.height * 4 / 5, 5, 5);
                    } else if (widget.type().equals("stick")) {
                        graphics2D.fillOval(rectangle.x + rectangle.width / 4,
                                rectangle.y + rectangle.height / 4,
                                rectangle.width / 2, rectangle.height / 2);
                    } else if (widget.type().equals("slider")) {
                        graphics2D.drawLine(rectangle.x, rectangle.y + rectangle.height / 3,
                                rectangle.x + rectangle.width, rectangle.y + rectangle.height / 3);
                        graphics2D.drawLine(rectangle.x, rectangle.y + rectangle.height * 2 / 3,
                                rectangle.x + rectangle.width, rectangle.y + rectangle.height * 2 / 3);
                    }
                    graphics2D.setColor(Color.WHITE);
                    // A blank label falls back to the type name.
                    String text = widget.label().isBlank() ? widget.type() : widget.label();
                    // Centres the text horizontally but no closer than 4 pixels to the left edge,
                    // with the baseline 4 pixels below the middle.
                    graphics2D.drawString(text, rectangle.x + Math.max(4,
                                    (rectangle.width - graphics2D.getFontMetrics().stringWidth(text)) / 2),
                            rectangle.y + rectangle.height / 2 + 4);
                    graphics2D.setClip(oldClip);
                    // The 8-pixel handle sits 2 pixels in from the lower-right corner, inside the
                    // 14-pixel resize zone that mousePressed tests.
                    graphics2D.fillRect(rectangle.x + rectangle.width - 10,
                            rectangle.y + rectangle.height - 10, 8, 8);
                }
            } finally {
                graphics2D.dispose();
            }
        }
    }
}
