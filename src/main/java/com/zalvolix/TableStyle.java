package com.zalvolix;

import com.formdev.flatlaf.FlatLaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Applies the shared style to the server tables: 46px left-aligned rows,
 * horizontal hairlines only, hover and selection tinting, status dots in the
 * name column, per-column renderers and editors, and uppercase tracked
 * column headers.
 *
 * <p>{@link #apply} carries the shared chrome and can be called again after a
 * theme switch to re-read the theme colors; {@link #applyRenderers} assigns a
 * renderer and editor per column kind.
 *
 * <p>The name column's dot is {@link #CONNECTED} when the row's action cell
 * reads "Disconnect &gt;&gt;&gt;", and {@link #BUSY} while {@link ButtonColumn}
 * reports the row busy - read from the cell value, never stored, so the dot
 * follows its row through sorting and filtering.
 */
public final class TableStyle {

    /**
     * Client-property key holding the hovered view row as an Integer, or -1.
     */
    static final String HOVER_ROW = "RackHatch.hoverRow";
    private static final String INSTALLED = "RackHatch.tableStyleInstalled";

    // Status dot colors.
    private static final Color CONNECTED = new Color(0x22C55E);
    private static final Color BUSY = new Color(0xF5A524);

    static final int ROW_HEIGHT = 46;
    static final int CELL_PADDING = 14;

    /**
     * What a column's cells carry. Drives the per-column renderer and editor.
     */
    public enum Kind {
        /** Server name: semibold, leading status dot. */
        NAME,
        /** An identifier such as an instance ID: monospaced, muted. */
        MONO,
        /** A short value in a quiet muted chip around non-empty text. */
        BADGE,
        /** Plain text. */
        TEXT,
        /** Password column. */
        PASSWORD
    }

    private TableStyle() {}

    /**
     * Applies the shared table chrome: horizontal hairlines only, accent
     * selection tint, hover tracking and the header renderer. Hover and header
     * styling are installed once; per-theme values are re-read on each call,
     * so calling this again after a theme switch re-styles the table.
     */
    public static void apply(JTable table) {
        // The client property guards the one-time setup, so repeat calls never add a second set of
        // hover listeners or a second header renderer.
        if (table.getClientProperty(INSTALLED) == null) {
            table.putClientProperty(INSTALLED, Boolean.TRUE);
            installHover(table);
            table.getTableHeader().setDefaultRenderer(new HeaderRenderer());
            // With reordering off, view column 5 stays the action column read by isConnected and
            // isBusy, and column i keeps the kind applyRenderers gave it.
            table.getTableHeader().setReorderingAllowed(false);
        }
        Color bg = color("Table.background", Color.WHITE);
        Color fg = color("Table.foreground", Color.BLACK);

        table.setRowHeight(ROW_HEIGHT);
        table.setShowHorizontalLines(true);
        table.setShowVerticalLines(false);
        // This leaves a 1px vertical gap per row where the grid line shows, and no gap between
        // columns.
        table.setIntercellSpacing(new Dimension(0, 1));
        // Hairline color is 7% foreground over background (10% on dark). For black over white: 255
        // × 0.93 ≈ 237.
        table.setGridColor(mix(fg, bg, FlatLaf.isLafDark() ? 0.10f : 0.07f));
        table.setSelectionBackground(mix(accent(), bg, FlatLaf.isLafDark() ? 0.28f : 0.14f));
        table.setSelectionForeground(fg);
        // This makes the table background fill the viewport below the last row.
        table.setFillsViewportHeight(true);
        table.repaint();
        table.getTableHeader().repaint();
    }

    /**
     * Assigns a renderer and a double-click editor to each leading column,
     * one {@link Kind} per column; columns beyond the known kinds are left
     * alone. Re-applying replaces renderers and editors outright.
     */
    public static void applyRenderers(JTable table) {
        TableColumnModel columns = table.getColumnModel();
        Kind[] kinds = {Kind.NAME, Kind.MONO, Kind.BADGE, Kind.TEXT, Kind.PASSWORD};
        // Positional: the i-th column in the model gets kinds[i]. Extra columns keep whatever they
        // had.
        for (int i = 0; i < kinds.length && i < columns.getColumnCount(); i++) {
            columns.getColumn(i).setCellRenderer(
                    kinds[i] == Kind.PASSWORD ? new PasswordCellRenderer() : new CellRenderer(kinds[i]));
            columns.getColumn(i).setCellEditor(new CellEditor(kinds[i]));
        }
    }

    /**
     * The row fill the renderers paint and the editor sits on: the selection
     * tint for a selected row, a slight foreground lift for the hovered row,
     * otherwise the table background.
     */
    static Color background(JTable table, int row, boolean selected) {
        // Selection wins over hover.
        if (selected) return table.getSelectionBackground();
        if (isHovered(table, row)) {
            Color base = table.getBackground();
            // The hover lift is 3.5% foreground (6% on dark themes), always computed from the
            // current table background.
            return mix(color("Table.foreground", Color.BLACK), base, FlatLaf.isLafDark() ? 0.06f : 0.035f);
        }
        return table.getBackground();
    }

    /** Whether {@code row} is the row currently marked under {@link #HOVER_ROW}. */
    static boolean isHovered(JTable table, int row) {
        Object hover = table.getClientProperty(HOVER_ROW);
        // The marker is an Integer view-row index. -1 or a missing property matches no row.
        return hover instanceof Integer hoverRow && hoverRow == row;
    }

    /** Whether the action cell (column 5) of this row reads {@code "Disconnect >>>"}. */
    static boolean isConnected(JTable table, int row) {
        // Returns false for tables with fewer than six columns and for rows outside the view, such
        // as a stale hover or edit row.
        if (table.getColumnCount() < 6 || row < 0 || row >= table.getRowCount()) return false;
        // A null value becomes "null" here and never matches.
        return ButtonColumn.DISCONNECT.equals(String.valueOf(table.getValueAt(row, 5)));
    }

    /** Whether the action cell (column 5) of this row marks it busy. */
    static boolean isBusy(JTable table, int row) {
        if (table.getColumnCount() < 6 || row < 0 || row >= table.getRowCount()) return false;
        return ButtonColumn.isBusy(table.getValueAt(row, 5));
    }

    static Color muted() {
        return color("Label.disabledForeground", Color.GRAY);
    }

    static Color accent() {
        return color("Component.accentColor", new Color(0x2F80ED));
    }

    static Color color(String key, Color fallback) {
        Color value = UIManager.getColor(key);
        return value != null ? value : fallback;
    }

    /** Linear blend: {@code a} over {@code b} at {@code alpha} in [0,1]. */
    static Color mix(Color a, Color b, float alpha) {
        // Alpha is clamped to [0,1]. The result is always opaque, since input alpha is dropped.
        float t = Math.max(0f, Math.min(1f, alpha));
        return new Color(
                Math.round(a.getRed() * t + b.getRed() * (1 - t)),
                Math.round(a.getGreen() * t + b.getGreen() * (1 - t)),
                Math.round(a.getBlue() * t + b.getBlue() * (1 - t)));
    }

    private static Font font(String key, Font fallback) {
        Font value = UIManager.getFont(key);
        return value != null ? value : fallback;
    }

    /**
     * Tracks the row under the pointer and repaints it (plus the previous
     * row). Renderers read the marker through {@link #background}.
     */
    private static void installHover(JTable table) {
        MouseAdapter hover = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                // rowAtPoint gives -1 below the last row, which clears the marker.
                setHoverRow(table, table.rowAtPoint(e.getPoint()));
            }
            // The marker follows the pointer during a drag as well.
            @Override public void mouseDragged(MouseEvent e) {
                setHoverRow(table, table.rowAtPoint(e.getPoint()));
            }
            @Override public void mouseExited(MouseEvent e) {
                setHoverRow(table, -1);
            }
        };
        table.addMouseListener(hover);
        table.addMouseMotionListener(hover);
    }

    /**
     * Moves the hover marker to {@code row}, repainting the row it left and
     * the row it entered. No-op when the marker hasn't moved.
     */
    private static void setHoverRow(JTable table, int row) {
        Object previous = table.getClientProperty(HOVER_ROW);
        // A missing or non-Integer property counts as -1.
        int oldRow = previous instanceof Integer previousRow ? previousRow : -1;
        // Skipping here avoids repaints on every pointer move within the same row.
        if (oldRow == row) return;
        table.putClientProperty(HOVER_ROW, row);
        repaintRow(table, oldRow);
        repaintRow(table, row);
    }

    private static void repaintRow(JTable table, int row) {
        // Skips -1 and rows that no longer exist after the model shrank.
        if (row < 0 || row >= table.getRowCount()) return;
        // Column 0's rect, spacing included, supplies only y and height. The repaint covers the
        // full table width.
        Rectangle cell = table.getCellRect(row, 0, true);
        table.repaint(0, cell.y, table.getWidth(), cell.height);
    }

    /**
     * Per-column body renderer; the kind decides the font, color treatment,
     * badge, and lead glyph.
     */
    public static class CellRenderer extends DefaultTableCellRenderer {
        private final Kind kind;
        private boolean badge;
        private boolean paintingText; // toggles opaque around the super paint

        public CellRenderer(Kind kind) {
            this.kind = kind;
        }

        /** The text this renderer draws for {@code value}. */
        protected String displayText(Object value) {
            return value == null ? "" : value.toString().trim();
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean selected, boolean focused,
                                                       int row, int col) {
            // Reset first so nothing leaks across recycled renderer instances.
            super.getTableCellRendererComponent(table, null, selected, false, row, col);

            // The text is applied last, at the end, because the super call above was given a null
            // value.
            String text = displayText(value);
            Font base = table.getFont();
            Color fg = selected ? table.getSelectionForeground() : table.getForeground();

            setBorder(new EmptyBorder(0, CELL_PADDING, 0, CELL_PADDING));
            setBackground(background(table, row, selected));
            setForeground(fg);
            setFont(base);
            setIcon(null);
            // One renderer instance serves every cell of its column, so the badge flag, icon, font
            // and border are reset on each call.
            badge = false;

            switch (kind) {
                case NAME:
                    // The bold fallback is used when the theme has no semibold font. Either way it
                    // is resized to the table font's size.
                    setFont(font("semibold.font", base.deriveFont(Font.BOLD))
                            .deriveFont(base.getSize2D()));
                    boolean connected = isConnected(table, row);
                    // A busy row shows the busy dot even while its action cell reads connected.
                    boolean busy = isBusy(table, row); // busy outranks connected (dots)
                    // The idle dot is 55% muted over the row's own fill, so it follows the hover
                    // and selection tint.
                    setIcon(new DotIcon(busy ? BUSY
                            : connected ? CONNECTED : mix(muted(), getBackground(), 0.55f)));
                    setIconTextGap(10);
                    // Setting null on non-connected rows clears a tooltip left by a previous row.
                    setToolTipText(connected ? "Connected" : null);
                    break;
                case MONO:
                    setFont(font("monospaced.font", base).deriveFont(base.getSize2D() - 0.5f));
                    // Selected rows keep full foreground. Otherwise the text is 75% foreground
                    // over the row fill.
                    setForeground(selected ? fg : mix(fg, getBackground(), 0.75f));
                    break;
                case BADGE:
                    // Empty cells get no pill.
                    badge = !text.isEmpty();
                    setBorder(new EmptyBorder(0, CELL_PADDING + 8, 0, CELL_PADDING));
                    setFont(base.deriveFont(base.getSize2D() - 1f));
                    break;
                case TEXT:
                case PASSWORD:
                    break;
            }
            setText(text);
            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            if (badge) {
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    FontMetrics fm = g2.getFontMetrics(getFont());
                    Insets insets = getInsets();
                    // 3px above and below the text line.
                    int height = fm.getHeight() + 6;
                    // Pill spans the text plus 8px on each side: it starts at insets.left - 8 and
                    // the BADGE border puts the text at CELL_PADDING + 8. For a 40px-wide label
                    // the pill runs from x=14 to x=70 and the text from 22 to 62.
                    int width = fm.stringWidth(getText()) + 16;
                    int y = (getHeight() - height) / 2;
                    g2.setColor(mix(getForeground(), getBackground(), FlatLaf.isLafDark() ? 0.14f : 0.08f));
                    // Fully rounded pill: the arc equals the pill height.
                    g2.fillRoundRect(insets.left - 8, y, width, height, height, height);
                } finally {
                    g2.dispose();
                }
            }
            // The background is already filled above; the super paint only
            // draws text and icon while reporting non-opaque.
            paintingText = true;
            // Reporting non-opaque here stops the super paint from refilling the background over
            // the pill drawn above.
            try { super.paintComponent(g); } finally { paintingText = false; }
        }

        /**
         * Opaque at all other times, so Swing still treats the cell as filling its bounds.
         */
        @Override public boolean isOpaque() {
            return !paintingText;
        }
    }

    /** Password column renderer: a fixed mask for a set password, nothing for an empty one. */
    public static class PasswordCellRenderer extends CellRenderer {
        public PasswordCellRenderer() {
            super(Kind.PASSWORD);
        }

        @Override
        protected String displayText(Object value) {
            return super.displayText(value).isEmpty() ? "" : "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";
        }
    }

    /**
     * Double-click editor that edits the trimmed cell text in a field styled
     * like the column's kind.
     */
    public static final class CellEditor extends DefaultCellEditor {
        /**
         * Instance initializers run after the super constructor, so this already holds the field
         * passed to super below. Both field classes implement EditField, so the cast holds.
         */
        private final EditField field = (EditField) getComponent();

        public CellEditor(Kind kind) {
            super(kind == Kind.PASSWORD ? new EditPasswordField() : new EditTextField());
            field.setKind(kind);
            // Two clicks are needed so that single clicks only select the row.
            setClickCountToStart(2);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value,
                                                     boolean selected, int row, int col) {
            Component editor = super.getTableCellEditorComponent(table,
                    value == null ? "" : value.toString().trim(), selected, row, col);
            field.configure(table, row);
            return editor;
        }
    }

    /** The styled editor fields' shared hooks. */
    private interface EditField {
        void setKind(Kind kind);

        void configure(JTable table, int row);
    }

    /**
     * Shared styling and painting for the editor fields: the selected row
     * fill behind a rounded plate with an accent halo and rim, plus the
     * status dot for the name column.
     */
    private static final class EditPainter {
        private static final int INSET_X = 4;
        private static final int INSET_Y = 6;
        private static final float ARC = 10f;

        Kind kind = Kind.TEXT;
        Color rowBackground = Color.WHITE;
        Color dot; // non-null only on the NAME kind
        LookAndFeel laf; // re-derived on theme switch

        void configure(JTextField field, JTable table, int row) {
            // Reference comparison: only a new look and feel triggers the UI update.
            if (laf != UIManager.getLookAndFeel()) {
                laf = UIManager.getLookAndFeel();
                // The editor is not in the component tree while idle, so it
                // is updated to the new look and feel here.
                SwingUtilities.updateComponentTreeUI(field);
                // Set again after the UI update so that super.paintComponent doesn't fill over the
                // painter's plate.
                field.setOpaque(false);
            }
            Font base = table.getFont();
            int leadInset = CELL_PADDING;
            dot = null;
            switch (kind) {
                case NAME:
                    field.setFont(font("semibold.font", base.deriveFont(Font.BOLD))
                            .deriveFont(base.getSize2D()));
                    dot = isBusy(table, row) ? BUSY
                            : isConnected(table, row) ? CONNECTED
                            : mix(muted(), table.getBackground(), 0.55f);
                    // 14 + 8 + 10 = 32: the dot at x=14 is 8px wide and is followed by the
                    // renderer's 10px icon gap, so edited text starts where rendered text does.
                    leadInset = CELL_PADDING + 8 + 10; // dot + text gap
                    break;
                case MONO:
                    field.setFont(font("monospaced.font", base).deriveFont(base.getSize2D() - 0.5f));
                    break;
                case BADGE:
                    field.setFont(base.deriveFont(base.getSize2D() - 1f));
                    // Matches the BADGE renderer's 22px lead, so the text doesn't shift on edit.
                    leadInset = CELL_PADDING + 8;
                    break;
                case TEXT:
                case PASSWORD:
                    field.setFont(base);
                    break;
            }
            field.setBorder(new EmptyBorder(0, leadInset, 0, CELL_PADDING));
            field.setForeground(table.getForeground());
            field.setCaretColor(accent());
            field.setSelectionColor(mix(accent(), table.getBackground(), FlatLaf.isLafDark() ? 0.45f : 0.25f));
            field.setSelectedTextColor(table.getForeground());
            // The editor always sits on the selection fill, whatever the row's hover state.
            rowBackground = background(table, row, true);
        }

        void paint(Graphics g, JTextField field) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                int width = field.getWidth();
                int height = field.getHeight();
                g2.setColor(rowBackground);
                g2.fillRect(0, 0, width, height);

                float x = INSET_X;
                float y = INSET_Y;
                // For a 200×45 field the plate is at (4,6) and measures 192×33.
                float w = width - 2 * INSET_X;
                float h = height - 2 * INSET_Y;

                Color accentColor = accent();
                Color tableBackground = color("Table.background", Color.WHITE);

                // Soft translucent accent halo around the plate.
                g2.setColor(new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(),
                        FlatLaf.isLafDark() ? 0x46 : 0x32));
                g2.setStroke(new BasicStroke(4f));
                // The 4px stroke is centred 1px outside the plate. The plate is filled afterwards,
                // so it covers the stroke's inner pixel and only the outer halo stays visible.
                g2.draw(new RoundRectangle2D.Float(x - 1, y - 1, w + 2, h + 2, ARC + 2, ARC + 2));

                // The plate: table background, slightly lifted on dark themes.
                g2.setColor(FlatLaf.isLafDark()
                        ? mix(Color.WHITE, tableBackground, 0.05f)
                        : tableBackground);
                g2.fill(new RoundRectangle2D.Float(x, y, w, h, ARC, ARC));

                // Accent rim, inset by half the stroke width so it stays
                // inside the plate.
                g2.setColor(accentColor);
                g2.setStroke(new BasicStroke(1.5f));
                g2.draw(new RoundRectangle2D.Float(x + 0.75f, y + 0.75f,
                        w - 1.5f, h - 1.5f, ARC, ARC));

                if (dot != null) {
                    int size = 8;
                    g2.setColor(dot);
                    // x = CELL_PADDING matches where the renderer's DotIcon sits, vertically
                    // centred.
                    g2.fillOval(CELL_PADDING, (height - size) / 2, size, size);
                }
            } finally {
                g2.dispose();
            }
        }
    }

    /** The styled plain-text editor field. */
    private static final class EditTextField extends JTextField implements EditField {
        private final EditPainter painter = new EditPainter();

        EditTextField() { setOpaque(false); }

        @Override public void setKind(Kind kind) { painter.kind = kind; }

        @Override public void configure(JTable table, int row) {
            painter.configure(this, table, row);
        }

        @Override protected void paintComponent(Graphics g) {
            painter.paint(g, this);
            // The painter runs first, so the non-opaque field draws its text and caret on top of
            // the plate.
            super.paintComponent(g);
        }
    }

    /** The password variant, painted like {@link EditTextField}. */
    private static final class EditPasswordField extends JPasswordField implements EditField {
        private final EditPainter painter = new EditPainter();

        EditPasswordField() { setOpaque(false); }

        @Override public void setKind(Kind kind) { painter.kind = kind; }

        @Override public void configure(JTable table, int row) {
            painter.configure(this, table, row);
        }

        @Override protected void paintComponent(Graphics g) {
            painter.paint(g, this);
            super.paintComponent(g);
        }
    }

    /** Bold, tracked, uppercase, muted column headers. */
    static final class HeaderRenderer extends DefaultTableCellRenderer {
        HeaderRenderer() {
            setHorizontalAlignment(SwingConstants.LEADING);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean selected, boolean focused,
                                                       int row, int col) {
            // Locale.ROOT keeps uppercasing independent of the default locale.
            super.getTableCellRendererComponent(table, value == null ? "" : value.toString().toUpperCase(Locale.ROOT),
                    false, false, row, col);
            Font base = font("TableHeader.font", table != null ? table.getFont() : getFont());
            // Bold, 1.5pt smaller, tracked by 0.06 em.
            setFont(base.deriveFont(Font.BOLD, base.getSize2D() - 1.5f)
                    .deriveFont(Map.of(TextAttribute.TRACKING, 0.06f)));
            setForeground(muted());
            setBackground(table != null ? table.getBackground() : color("Table.background", Color.WHITE));
            setBorder(new EmptyBorder(0, CELL_PADDING, 0, CELL_PADDING));
            if (table != null && table.getTableHeader() != null) {
                // The header takes its height from the renderer's preferred height, so headers are
                // 40px tall. The 10px width is not used for column sizing.
                setPreferredSize(new Dimension(10, 40));
            }
            return this;
        }
    }

    /** An 8px filled status dot. */
    private static final class DotIcon implements Icon {
        private static final int SIZE = 8;
        private final Color color;

        DotIcon(Color color) {
            this.color = color;
        }

        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(color);
                g2.fillOval(x, y, SIZE, SIZE);
            } finally {
                g2.dispose();
            }
        }

        @Override public int getIconWidth() { return SIZE; }

        @Override public int getIconHeight() { return SIZE; }
    }
}
