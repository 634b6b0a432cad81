package com.zalvolix;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.ui.FlatUIUtils;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * A read-only activity feed: newline-terminated lines appended to a backing {@link JTextArea} are
 * tailed into a list of rows, each coloured by what it reports (a success, an error, a connection
 * starting or ending) and drawn against a short timeline rail.
 */
final class ActivityFeed extends JPanel {

    /** How a log line reads. Drives colour and the node on the timeline rail. */
    enum Kind { START, STEP, SUCCESS, END, PROBLEM }

    /**
     * toString is the exact line copyText writes out: the time as HH:mm:ss, two spaces, then the
     * message.
     */
    record Entry(LocalTime time, String text, Kind kind) {
        @Override public String toString() { return TIME.format(time) + "  " + text; }
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final Color GREEN = new Color(0x22C55E);
    private static final Color RED = new Color(0xEF4444);

    private final JTextArea source;
    private final DefaultListModel<Entry> model = new DefaultListModel<>();
    private final JList<Entry> list = new JList<>(model);
    /** Paints the scroll edges over the list via PageFrame.paintScrollEdges. */
    private final JScrollPane scroll = new JScrollPane(list) {
        @Override public void paint(Graphics g) {
            super.paint(g);
            PageFrame.paintScrollEdges(g, this);
        }
    };
    private final CardLayout cards = new CardLayout();
    /**
     * Document offset just past the last newline turned into rows. Any text after it is an
     * unfinished line that will be re-read on the next sync.
     */
    private int consumed;
    /**
     * True while the view should stick to the newest row. It starts true so the first lines scroll
     * into view.
     */
    private boolean follow = true;

    ActivityFeed(JTextArea source) {
        this.source = source;
        setLayout(cards);
        setOpaque(false);

        list.setCellRenderer(new Row());
        list.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setBorder(BorderFactory.createEmptyBorder(8, 0, 12, 0));
        // Toggling the fixed cell height drops the list's cached row heights, so wrapped rows
        // are measured again at the new width.
        list.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                list.setFixedCellHeight(10);
                list.setFixedCellHeight(-1);
            }
        });
        list.setOpaque(false);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // repaint on any viewport change so the scroll edges follow the view
        scroll.getViewport().addChangeListener(e -> scroll.repaint());
        // Follow the tail only while the user is at the foot of the log
        scroll.getVerticalScrollBar().addAdjustmentListener(e -> {
            var bar = scroll.getVerticalScrollBar();
            if (e.getValueIsAdjusting() || bar.getValueIsAdjusting()) {
                // Only a drag on the scroll bar changes follow here. Programmatic moves, such as
                // scrollToEnd or the list growing, never clear it. Landing within 4 pixels of the
                // bottom still counts as being at the foot.
                follow = bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum() - 4;
            }
        });
        // After the wheel has moved the view, re-check whether it is still at the foot of the log
        scroll.addMouseWheelListener(e -> javax.swing.SwingUtilities.invokeLater(() -> {
            var bar = scroll.getVerticalScrollBar();
            follow = bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum() - 4;
        }));
        // Snap to the newest line when the feed becomes visible while following
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing() && follow) {
                scrollToEnd();
            }
        });
        scroll.getVerticalScrollBar().setUnitIncrement(16);

        add(emptyState(), "empty");
        add(scroll, "list");

        source.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { sync(); }
            // Any removal invalidates consumed as an offset, so the rows are rebuilt from the
            // start of the document.
            public void removeUpdate(DocumentEvent e) { model.clear(); consumed = 0; sync(); }
            public void changedUpdate(DocumentEvent e) { }
        });
        // Picks up any text already in the area before the listener existed.
        sync();
    }

    int entryCount() {
        return model.size();
    }

    /** The selected entries as text, one per line, or every entry when nothing is selected. */
    String copyText() {
        List<Entry> selected = list.getSelectedValuesList();
        List<Entry> entries = selected.isEmpty() ? Collections.list(model.elements()) : selected;
        StringBuilder out = new StringBuilder();
        for (Entry entry : entries) {
            out.append(entry).append('\n');
        }
        return out.toString();
    }

    /** Tail whatever was appended since the last sync. Always explicit complete lines only. */
    private void sync() {
        int len = source.getDocument().getLength();
        // No new text, but the card is still refreshed, for example after a removal emptied the
        // model.
        if (len <= consumed) {
            showCard();
            return;
        }
        String fresh;
        try {
            fresh = source.getDocument().getText(consumed, len - consumed);
        } catch (BadLocationException e) {
            // Nothing is consumed, so the next insert retries from the same offset.
            return;
        }
        int lastNewline = fresh.lastIndexOf('\n');
        if (lastNewline < 0) return; // no complete line yet
        // Captured before rows are added, so the decision reflects where the user was before this
        // batch.
        boolean atEnd = follow;
        LocalTime now = LocalTime.now(); // one stamp per batch
        // For example, fresh "a\n\nb\nc" gives lastNewline 4 and rows "a" and "b". The blank line
        // is dropped, "c" waits, and consumed grows by 5.
        for (String line : fresh.substring(0, lastNewline).split("\n")) {
            line = line.strip();
            if (!line.isEmpty()) model.addElement(new Entry(now, line, kindOf(line)));
        }
        consumed += lastNewline + 1;
        showCard();
        if (atEnd) scrollToEnd();
    }

    /** Pin to the newest line after two event-queue hops, once layout has settled. */
    private void scrollToEnd() {
        javax.swing.SwingUtilities.invokeLater(() -> javax.swing.SwingUtilities.invokeLater(() -> {
            var bar = scroll.getVerticalScrollBar();
            bar.setValue(bar.getMaximum());
        }));
    }

    private void showCard() {
        // The card names must match those registered in the constructor.
        cards.show(this, model.isEmpty() ? "empty" : "list");
    }

    /** Classify a raw log line by its wording; problems take precedence over everything else. */
    static Kind kindOf(String line) {
        var s = line.toLowerCase(java.util.Locale.ROOT);
        // Checked first so a mixed line counts as a problem. "Saved config failed" is PROBLEM, not
        // SUCCESS. "cannot " needs its trailing space to match.
        if (s.startsWith("could not") || s.contains("error") || s.contains("failed")
                || s.contains("not found") || s.contains("denied") || s.contains("cannot ")
                || s.contains("timed out")) {
            return Kind.PROBLEM;
        }
        if (s.startsWith("starting connection") || s.startsWith("reopening remote desktop")) {
            return Kind.START;
        }
        if (s.startsWith("connection accepted") || s.startsWith("saved ")
                || s.startsWith("settings saved") || s.startsWith("all sessions")
                || (s.startsWith("port ") && s.contains("opened"))) {
            return Kind.SUCCESS;
        }
        // The leading space in " ended" keeps words such as "appended" from matching.
        if (s.startsWith("exiting session") || s.startsWith("disconnected") || s.contains(" ended")
                || s.contains("cancelled") || s.contains("was disconnected")) {
            return Kind.END;
        }
        return Kind.STEP;
    }

    private static JComponent emptyState() {
        var icon = new JLabel(Icons.of(
                Icons.Glyph.TERMINAL, 36, UIManager.getColor("Component.accentColor")));
        icon.setAlignmentX(0.5f);
        var title = new JLabel("No activity yet");
        title.putClientProperty("FlatLaf.styleClass", "h4");
        title.setAlignmentX(0.5f);
        var hint = new WrapText(
                "Connections, sessions and what RackHatch does for them appear here as they happen.",
                true).muted();
        hint.setAlignmentX(0.5f);
        var stack = new JPanel();
        stack.setOpaque(false);
        stack.setLayout(new javax.swing.BoxLayout(stack, javax.swing.BoxLayout.Y_AXIS));
        stack.add(icon);
        stack.add(javax.swing.Box.createVerticalStrut(10));
        stack.add(title);
        stack.add(javax.swing.Box.createVerticalStrut(4));
        stack.add(hint);
        var wrap = new JPanel(new java.awt.GridBagLayout());
        wrap.setOpaque(false);
        var c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets = new java.awt.Insets(0, 24, 0, 24);
        wrap.add(stack, c);
        return wrap;
    }

    /** One row: time column, rail node, message - message indented to align under the node. */
    private final class Row extends JComponent implements ListCellRenderer<Entry> {
        private static final int PAD_X = 14;
        private static final int PAD_Y = 4;
        private static final int DOT = 9;
        /** Breathing room above a session-start line - sessions read as separate entries. */
        private static final int START_GAP = 10;
        private Entry entry;
        private int index;
        private boolean selected;
        /**
         * Used until the list has a real width; wrapping and row height both depend on it.
         */
        private int width = 300;

        @Override
        public Component getListCellRendererComponent(JList<? extends Entry> list, Entry value,
                int idx, boolean isSelected, boolean cellHasFocus) {
            this.entry = value;
            this.index = idx;
            this.selected = isSelected;
            this.width = list.getWidth() > 0 ? list.getWidth() : 300;
            return this;
        }

        private Font textFont() {
            Font f = UIManager.getFont("Label.font");
            // Lines that start a connection are bold so each session stands out in the log
            return entry != null && entry.kind() == Kind.START ? f.deriveFont(Font.BOLD) : f;
        }

        private Font timeFont() {
            Font f = UIManager.getFont("monospaced.font");
            f = f != null ? f : UIManager.getFont("Label.font");
            // One and a half points smaller than the base font.
            return f.deriveFont(f.getSize2D() - 1.5f);
        }

        /**
         * Every HH:mm:ss string is as wide as this in a monospaced font, so the column is fixed.
         */
        private int timeWidth() { return getFontMetrics(timeFont()).stringWidth("00:00:00"); }

        /**
         * Time column, 12px gap, node width, 10px gap. For example, with a 56px time column the
         * text starts at 14+56+12+9+10 = 101.
         */
        private int textX() { return PAD_X + timeWidth() + 12 + DOT + 10; }

        private int topGap() {
            // The first row never gets the gap; there is nothing above it to separate from.
            return entry != null && entry.kind() == Kind.START && index > 0 ? START_GAP : 0;
        }

        @Override
        public java.awt.Dimension getPreferredSize() {
            FontMetrics fm = getFontMetrics(textFont());
            // This must wrap at the same width as paintComponent, or rows get clipped or padded.
            int lines = wrap(entry == null ? "" : entry.text(), fm,
                    Math.max(40, width - textX() - PAD_X)).size();
            // For example, a START row that is not first, wraps to 2 lines and has a 16px line
            // height is 10 + 8 + 32 = 50px tall.
            return new java.awt.Dimension(width, topGap() + PAD_Y * 2 + Math.max(1, lines) * fm.getHeight());
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (entry == null) return;
            // Works on a copy so the hints, font and colour set here do not leak into the list's
            // Graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                FlatUIUtils.setRenderingHints(g2);
                int w = getWidth(), h = getHeight();
                int top = topGap();
                Color bg = Surface.card();
                Color fg = UIManager.getColor("Label.foreground");
                Color muted = UIManager.getColor("Label.disabledForeground");
                Color accent = UIManager.getColor("Component.accentColor");

                if (selected) {
                    g2.setColor(TableStyle.mix(accent, bg, FlatLaf.isLafDark() ? 0.25f : 0.12f));
                    // Leaves the session gap unhighlighted so the break between sessions stays
                    // visible.
                    g2.fillRect(0, top, w, h - top);
                }

                FontMetrics fm = g2.getFontMetrics(textFont());
                // Centre of the first text line. The time and the node align to it even when the
                // message wraps.
                int midY = top + PAD_Y + fm.getHeight() / 2;
                // Time - monospaced, understated
                Font tf = timeFont();
                FontMetrics tfm = g2.getFontMetrics(tf);
                g2.setFont(tf);
                g2.setColor(muted);
                g2.drawString(TIME.format(entry.time()), PAD_X, midY + tfm.getAscent() / 2 - 1);

                // Rail: a thin line down every row, the node where the line was written
                int railX = PAD_X + timeWidth() + 12 + DOT / 2;
                boolean newSession = entry.kind() == Kind.START;
                g2.setColor(TableStyle.mix(fg, bg, 0.12f));
                // Break the rail where a new session starts
                int railTop = index == 0 ? midY : (newSession ? midY : 0);
                boolean lastRow = index == model.size() - 1;
                // Only the last row stops at its node. A row followed by a START runs full height
                // because the break sits in the next row.
                int railBottom = lastRow ? midY : h;
                if (index + 1 < model.size() && model.get(index + 1).kind() == Kind.START) {
                    railBottom = h; // this session closes here; its line runs the full height
                }
                g2.fillRect(railX, railTop, 1, Math.max(0, railBottom - railTop));
                Color dot = switch (entry.kind()) {
                    case START -> accent;
                    case SUCCESS -> GREEN;
                    case PROBLEM -> RED;
                    case END -> muted;
                    default -> TableStyle.mix(fg, bg, 0.35f);
                };
                // Node sizes are drawn independently of DOT, which only reserves layout space.
                int dotSize = newSession ? 11 : 7;
                // A ring in the card colour keeps the node reading against the rail behind it
                g2.setColor(bg);
                // The ring is 2px wider than the node on every side.
                g2.fillOval(railX - dotSize / 2 - 2, midY - dotSize / 2 - 2, dotSize + 4, dotSize + 4);
                g2.setColor(dot);
                g2.fillOval(railX - dotSize / 2, midY - dotSize / 2, dotSize, dotSize);

                // Message, wrapped - a feed line may legitimately run longer than the pane
                g2.setFont(textFont());
                g2.setColor(entry.kind() == Kind.PROBLEM
                        ? (FlatLaf.isLafDark() ? new Color(0xFF8A8A) : new Color(0xC81E1E))
                        : (entry.kind() == Kind.END ? muted : fg));
                int tx = textX(), ty = top + PAD_Y + fm.getAscent();
                for (String seg : wrap(entry.text(), fm, Math.max(40, w - tx - PAD_X))) {
                    g2.drawString(seg, tx, ty);
                    ty += fm.getHeight();
                }
            } finally {
                g2.dispose();
            }
        }
    }

    /** Greedy word wrap by pixel width. Single words wider than the line get split mid-word, a
     *  column never scrolls sideways to follow a line. */
    static List<String> wrap(String text, FontMetrics fm, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // Runs of spaces yield empty words, which are skipped, so they collapse to one space.
        for (String word : text.split(" ")) {
            if (word.isEmpty()) continue;
            String joined = cur.length() == 0 ? word : cur + " " + word;
            if (fm.stringWidth(joined) <= maxWidth) {
                cur.setLength(0);
                cur.append(joined);
                continue;
            }
            if (cur.length() > 0) {
                lines.add(cur.toString());
                cur.setLength(0);
            }
            // A lone character wider than maxWidth is kept whole. This stops the loop from ever
            // producing empty pieces.
            while (fm.stringWidth(word) > maxWidth && word.length() > 1) {
                int cut = word.length() - 1;
                while (cut > 1 && fm.stringWidth(word.substring(0, cut)) > maxWidth) cut--;
                lines.add(word.substring(0, cut));
                word = word.substring(cut);
            }
            // The tail of a split word, or an oversized word, starts the next line.
            cur.append(word);
        }
        // Empty text still yields one empty line, so a row is never zero lines tall.
        if (cur.length() > 0 || lines.isEmpty()) lines.add(cur.toString());
        return lines;
    }
}
