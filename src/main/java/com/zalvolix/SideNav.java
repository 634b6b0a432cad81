/*
 * Builds a fixed-width sidebar with a painted header, a scrolling list of environment rows and a
 * pinned footer of action rows. SideNav paints its own gradient background and then the selection
 * pill underneath its transparent child rows, so the pill's position is computed from the selected
 * row's on-screen bounds at paint time. select() records the old pill rectangle before switching
 * rows and restarts the slide value, which paintIndicator then interpolates. Each Item paints its
 * own hover, press, focus ring, icon, badge, live dot and clipped label on top of that pill, and
 * runs its action on left-click release or Enter/Space.
 */
package com.zalvolix;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Left sidebar: brand header, a scrollable environments list, and a fixed footer of action rows.
 *
 * <p>The selected row carries an animated gradient highlight pill that slides between rows when
 * the selection changes. Rows track hover / press states with cross-fades, and can show a live
 * status dot and an info badge.
 */
final class SideNav extends JPanel {

    // base palette
    static final Color TOP = new Color(0x1B1846);
    static final Color BOTTOM = new Color(0x0D1229);
    static final Color TEXT = new Color(0xE2E8F0);
    static final Color MUTED = new Color(0x94A3B8);
    static final Color GLOW = new Color(0xFBBF24);

    // selection-pill gradient endpoints
    private static final Color SELECT_FROM = new Color(0x3B82F6);
    private static final Color SELECT_TO = new Color(0x6366F1);
    private static final Color LIVE = new Color(0x34D399);

    /**
     * Used for both preferred and minimum width, so the parent layout can stretch the sidebar
     * vertically but keeps its width at this value.
     */
    static final int WIDTH = 232;

    private final EnvList envList = new EnvList();
    private final JPanel footer = new JPanel();
    private final List<Item> envItems = new ArrayList<>();
    private final List<Item> footerItems = new ArrayList<>();

    /**
     * Starts as a no-op so environment clicks never need a null check before a listener is
     * installed.
     */
    private Consumer<String> selectionListener = k -> { };
    private String selected;
    /**
     * Kept separately from selected so indicatorRect can read the previous row while select() is
     * switching to a new one.
     */
    private Item selectedItem;

    // animated selection pill: slides from the previous selection's rect to the current one
    private Rectangle slideFrom;
    /**
     * Its value is read in paintIndicator as the slide progress p, where 0 places the pill at
     * slideFrom and 1 or more places it on the current row.
     */
    private final Anim.Value slide = new Anim.Value(this, 300, 1f);

    SideNav() {
        super(new BorderLayout());
        setOpaque(true);

        add(brandHeader(), BorderLayout.NORTH);

        // Environments section grows/scrolls; footer items stay pinned below.
        JPanel envPane = new JPanel(new BorderLayout());
        envPane.setOpaque(false);
        envPane.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
        envPane.add(sectionLabel("ENVIRONMENTS"), BorderLayout.NORTH);

        JScrollPane scroll = new JScrollPane(envList,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        // Client-property style string for the look and feel: a transparent track, a translucent
        // white thumb and an 8 px width.
        scroll.getVerticalScrollBar().putClientProperty("FlatLaf.style",
                "track: #00000000; thumb: #FFFFFF26; hoverThumbColor: #FFFFFF40; width: 8");
        // keep the animated selection pill and scroll in sync
        scroll.getViewport().addChangeListener(e -> repaint());
        envPane.add(scroll, BorderLayout.CENTER);
        add(envPane, BorderLayout.CENTER);

        footer.setOpaque(false);
        footer.setLayout(new BoxLayout(footer, BoxLayout.Y_AXIS));
        footer.setBorder(BorderFactory.createEmptyBorder(10, 12, 14, 12));
        add(footer, BorderLayout.SOUTH);
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(WIDTH, super.getPreferredSize().height);
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(WIDTH, super.getMinimumSize().height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Vertical gradient from TOP at y=0 down to BOTTOM at the full height, covering the
            // whole panel before anything else is drawn.
            g2.setPaint(new GradientPaint(0, 0, TOP, 0, getHeight(), BOTTOM));
            g2.fillRect(0, 0, getWidth(), getHeight());
            // soft highlight from the top-left corner
            g2.setComposite(AlphaComposite.SrcOver.derive(0.22f));
            g2.setPaint(new RadialGradientPaint(new Point2D.Float(40, 30), 220f,
                    new float[]{0f, 1f}, new Color[]{SELECT_FROM, new Color(SELECT_FROM.getRGB() & 0x00FFFFFF, true)}));
            g2.fillRect(0, 0, getWidth(), 260);
            g2.setComposite(AlphaComposite.SrcOver);
            // indicator + glow + footer divider
            paintIndicator(g2);
            g2.setComposite(AlphaComposite.SrcOver);
            g2.setColor(new Color(255, 255, 255, 18));
            // One-pixel divider at the footer's top edge, inset 16 px on each side.
            g2.fillRect(16, footer.getY(), getWidth() - 32, 1);
            // 1px dark line along the right edge
            g2.setColor(new Color(0, 0, 0, 60));
            g2.fillRect(getWidth() - 1, 0, 1, getHeight());
        } finally {
            g2.dispose();
        }
    }

    private JComponent brandHeader() {
        JComponent h = new JComponent() {
            private final java.awt.Image logo = AppLogo.image(80);

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(1, 84);
            }

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    // The header height is 84, so the 40 px logo sits at y = (84 - 40) / 2 = 22.
                    // The text starts at x = 20 + 40 + 12 = 72.
                    int lx = 20, ly = (getHeight() - 40) / 2;
                    g2.drawImage(logo, lx, ly, 40, 40, null);
                    int x = lx + 40 + 12;
                    Font base = getFont() != null ? getFont() : UIManager.getFont("Label.font");
                    Font title = base.deriveFont(Font.BOLD, base.getSize2D() + 5f);
                    Font sub = base.deriveFont(base.getSize2D() - 1.5f);
                    g2.setFont(title);
                    FontMetrics fm = g2.getFontMetrics();
                    g2.setColor(Color.WHITE);
                    g2.drawString("RackHatch", x, getHeight() / 2 - 2);
                    g2.setFont(sub);
                    g2.setColor(MUTED);
                    // Placed below the centre line, using the title font's descent plus 10 px so
                    // the subtitle clears the larger title.
                    g2.drawString("Remote Desktop for EC2", x, getHeight() / 2 + fm.getDescent() + 10);
                } finally {
                    g2.dispose();
                }
            }
        };
        h.setFont(UIManager.getFont("Label.font"));
        return h;
    }

    private static JComponent sectionLabel(String text) {
        JLabel l = new JLabel(text);
        Font base = UIManager.getFont("Label.font");
        // Bold, 2.5 pt smaller than the label font, with letter tracking 0.12 for the
        // small-caps-style section heading.
        l.setFont(base.deriveFont(Font.BOLD, base.getSize2D() - 2.5f)
                .deriveFont(Map.of(java.awt.font.TextAttribute.TRACKING, 0.12f)));
        l.setForeground(new Color(0x7C86A8));
        l.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        return l;
    }

    void setSelectionListener(Consumer<String> listener) {
        this.selectionListener = listener;
    }

    void clearEnvironments() {
        envItems.clear();
        envList.removeAll();
        envList.revalidate();
        envList.repaint();
    }

    /**
     * The row's action selects with animation before notifying the listener, so the listener
     * already sees the new selected() value.
     */
    Item addEnvironment(String key, String title, Icon icon) {
        Item item = new Item(key, title, icon, () -> {
            select(key, true);
            selectionListener.accept(key);
        });
        envItems.add(item);
        // A 2 px strut goes only between rows, never before the first one, which is why the
        // component count is checked before the item is added.
        if (envList.getComponentCount() > 0) envList.add(Box.createVerticalStrut(2));
        envList.add(item);
        envList.revalidate();
        return item;
    }

    /**
     * If key matches no row, every row is deselected and the pill is hidden, because indicatorRect
     * returns null when selectedItem is null.
     */
    void select(String key, boolean animate) {
        this.selected = key;
        Item target = item(key);
        for (Item it : allItems()) {
            it.selected = it == target;
            it.repaint();
        }
        // Must run before selectedItem is reassigned: at this point indicatorRect still measures
        // the previously selected row, which becomes the slide's start.
        Rectangle from = indicatorRect();
        this.selectedItem = target;
        // Animates only when there is both a visible old pill and a new target. A first selection,
        // or one whose old row was scrolled out of view, jumps straight to the target.
        if (animate && from != null && target != null) {
            slideFrom = from;
            slide.set(0f);
            slide.animateTo(1f);
        } else {
            slideFrom = null;
            slide.set(1f);
        }
        // Deferred so a row that was just added has been laid out before its bounds are used.
        // getBounds is in the parent's coordinates, so scrollRectToVisible is called on the
        // parent.
        if (target != null) SwingUtilities.invokeLater(() -> {
            if (target.getParent() instanceof JComponent p) {
                p.scrollRectToVisible(target.getBounds());
            }
            repaint();
        });
        repaint();
    }

    String selected() {
        return selected;
    }

    Item item(String key) {
        // Environment rows are searched before footer rows, so with duplicate keys the first
        // environment match wins.
        for (Item it : allItems()) if (it.key.equals(key)) return it;
        return null;
    }

    private List<Item> allItems() {
        // Builds a fresh combined list on each call, so callers can iterate it while the
        // underlying lists stay unchanged.
        List<Item> all = new ArrayList<>(envItems);
        all.addAll(footerItems);
        return all;
    }

    Item addFooterItem(String key, String title, Icon icon, Runnable action) {
        Item item = new Item(key, title, icon, action);
        footerItems.add(item);
        if (footer.getComponentCount() > 0) footer.add(Box.createVerticalStrut(2));
        footer.add(item);
        return item;
    }

    /** A small clickable attribution row at the bottom of the footer. */
    void addMaker(Icon icon, String link, String tip, Runnable action) {
        JComponent row = new JComponent() {
            private final Anim.Value hover = new Anim.Value(this, 160, 0f);
            {
                setToolTipText(tip);
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                setAlignmentX(LEFT_ALIGNMENT);
                setFocusable(true);
                addMouseListener(new java.awt.event.MouseAdapter() {
                    @Override public void mouseEntered(java.awt.event.MouseEvent e) { hover.animateTo(1f); }
                    @Override public void mouseExited(java.awt.event.MouseEvent e) { hover.animateTo(0f); }
                    @Override public void mouseClicked(java.awt.event.MouseEvent e) { action.run(); }
                });
                addKeyListener(new java.awt.event.KeyAdapter() {
                    @Override public void keyPressed(java.awt.event.KeyEvent e) {
                        if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER
                                || e.getKeyCode() == java.awt.event.KeyEvent.VK_SPACE) action.run();
                    }
                });
            }
            @Override public Dimension getPreferredSize() { return new Dimension(-23, 34); }
            @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, 34); }
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                    float h = hover.get();
                    int x = 12;
                    Graphics2D g3 = (Graphics2D) g2.create();
                    // Icon opacity rises from 0.75 at rest to 1.0 when fully hovered. A separate
                    // graphics copy keeps this composite from affecting the text.
                    g3.setComposite(AlphaComposite.SrcOver.derive(0.75f + 0.25f * h));
                    icon.paintIcon(this, g3, x, (getHeight() - icon.getIconHeight()) / 2);
                    g3.dispose();
                    x += icon.getIconWidth() + 10;
                    Font base = UIManager.getFont("Label.font");
                    g2.setFont(base.deriveFont(base.getSize2D() - 1.5f));
                    FontMetrics fm = g2.getFontMetrics();
                    // The blend weight goes from 0.25 toward TEXT at rest to 1.0 when hovered, so
                    // the link brightens from mostly MUTED to TEXT.
                    g2.setColor(mix(TEXT, MUTED, 0.25f + 0.75f * h));
                    g2.drawString(link, x, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
                } finally { g2.dispose(); }
            }
        };
        footer.add(Box.createVerticalStrut(10));
        footer.add(row);
    }

    // --- indicator ---

    /** Selected item bounds expressed in SideNav coordinates (clipped to the scroll viewport). */
    private Rectangle indicatorRect() {
        Item sel = selectedItem;
        if (sel == null || !sel.isShowing()) return null;
        Rectangle r = sel.getVisibleRect();
        if (r.isEmpty()) return null;
        return SwingUtilities.convertRectangle(sel, r, this);
    }

    private void paintIndicator(Graphics2D g2) {
        Rectangle t = indicatorRect();
        if (t == null) return;
        float p = slide.get();
        float x, y, w, h;
        // Linear interpolation of each edge. For example, sliding from y=10 to y=54 at p=0.5 gives
        // y = 10 + 44 * 0.5 = 32.
        if (slideFrom == null || p >= 1f) {
            x = t.x;
            y = t.y;
            w = t.width;
            h = t.height;
        } else {
            x = slideFrom.x + (t.x - slideFrom.x) * p;
            y = slideFrom.y + (t.y - slideFrom.y) * p;
            w = slideFrom.width + (t.width - slideFrom.width) * p;
            h = slideFrom.height + (t.height - slideFrom.height) * p;
        }
        // Horizontal gradient from SELECT_FROM at alpha round(255 * 0.85) = 217 to SELECT_TO at
        // alpha round(255 * 0.55) = 140.
        g2.setPaint(new GradientPaint(x, 0, withAlpha(SELECT_FROM, 0.85f),
                x + w, 0, withAlpha(SELECT_TO, 0.55f)));
        g2.fill(new RoundRectangle2D.Float(x, y, w, h, 12, 12));
        g2.setColor(GLOW);
        // Accent bar 3.5 px wide at the pill's left edge, inset 10 px top and bottom. A 42 px row
        // gives a 22 px bar, and max(0, ...) stops a very short pill from producing a negative
        // height.
        g2.fill(new RoundRectangle2D.Float(x, y + 10, 3.5f, Math.max(0, h - 20), 3.5f, 3.5f));
    }

    /** The environments container: a transparent vertical box of rows. */
    private static final class EnvList extends JPanel {
        EnvList() {
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        }
    }

    static Color withAlpha(Color c, float a) {
        // Alpha is clamped to 0..1 before scaling, so out-of-range inputs give fully transparent
        // or fully opaque rather than an IllegalArgumentException from Color.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(),
                Math.round(255 * Math.max(0f, Math.min(1f, a))));
    }

    // --- nav item row ---

    static final class Item extends JComponent {
        final String key;
        /**
         * hover and press are 0..1 intensities read during painting. The constructor's listeners
         * only set their targets through animateTo.
         */
        private final Anim.Value hover = new Anim.Value(this, 160, 0f);
        private final Anim.Value press = new Anim.Value(this, 120, 0f);
        private String text;
        private Icon icon;
        private String badge;
        private Color badgeColor;
        private boolean live;
        boolean selected;
        /**
         * True only when focus arrived by keyboard traversal, so clicking a row does not draw the
         * focus ring.
         */
        private boolean keyboardFocus;

        Item(String key, String title, Icon icon, Runnable action) {
            this.key = key;
            this.text = title;
            this.icon = icon;
            setFont(UIManager.getFont("Label.font"));
            setFocusable(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setAlignmentX(LEFT_ALIGNMENT);

            addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mouseEntered(java.awt.event.MouseEvent e) {
                    hover.animateTo(1f);
                }

                @Override
                public void mouseExited(java.awt.event.MouseEvent e) {
                    hover.animateTo(0f);
                    press.animateTo(0f);
                }

                @Override
                public void mousePressed(java.awt.event.MouseEvent e) {
                    press.animateTo(1f);
                }

                @Override
                public void mouseReleased(java.awt.event.MouseEvent e) {
                    press.animateTo(0f);
                    // fires like a button, but only if released over the row with the left button
                    if (contains(e.getPoint()) && SwingUtilities.isLeftMouseButton(e)) action.run();
                }
            });
            addKeyListener(new java.awt.event.KeyAdapter() {
                @Override
                public void keyPressed(java.awt.event.KeyEvent e) {
                    if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER
                            || e.getKeyCode() == java.awt.event.KeyEvent.VK_SPACE) {
                        action.run();
                    }
                }
            });
            addFocusListener(new java.awt.event.FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    FocusEvent.Cause cause = e.getCause();
                    // Mouse clicks and programmatic requests come with other causes, so they leave
                    // keyboardFocus false.
                    keyboardFocus = cause == FocusEvent.Cause.TRAVERSAL
                            || cause == FocusEvent.Cause.TRAVERSAL_FORWARD
                            || cause == FocusEvent.Cause.TRAVERSAL_BACKWARD
                            || cause == FocusEvent.Cause.TRAVERSAL_UP
                            || cause == FocusEvent.Cause.TRAVERSAL_DOWN;
                    repaint();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    keyboardFocus = false;
                    repaint();
                }
            });
        }

        void setText(String t) {
            this.text = t;
            repaint();
        }

        void setIcon(Icon i) {
            this.icon = i;
            repaint();
        }

        void setBadge(String b, Color color) {
            this.badge = b;
            this.badgeColor = color;
            repaint();
        }

        /**
         * Repaints only on an actual change, so repeatedly reporting the same live state costs
         * nothing.
         */
        void setLive(boolean on) {
            if (live != on) {
                live = on;
                repaint();
            }
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(-23, 42);
        }

        @Override
        public Dimension getMaximumSize() {
            // The unbounded max width makes the vertical BoxLayout stretch each row to the list's
            // full width, while the height stays fixed at 42.
            return new Dimension(Integer.MAX_VALUE, 42);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
                int w = getWidth(), h = getHeight();
                // Forced to 0 for the selected row, which turns off its hover wash, icon nudge and
                // colour blend so it looks the same whether hovered or not.
                float hv = selected ? 0f : hover.get();   // hover only outside the selected pill

                // hover wash fading in/out
                if (hv > 0.01f) {
                    // The white wash reaches alpha 20 at full hover. Values at or below 0.01 are
                    // skipped so a finished fade-out draws nothing.
                    g2.setColor(new Color(255, 255, 255, Math.round(20 * hv)));
                    g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 12, 12));
                }
                // press feedback
                if (press.get() > 0.01f) {
                    g2.setColor(new Color(255, 255, 255, Math.round(14 * press.get())));
                    g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 12, 12));
                }

                // keyboard-focus ring (only for keyboard navigation, not mouse clicks) -- so a
                // focused row is distinguishable from the selected one
                if (keyboardFocus && isFocusOwner()) {
                    g2.setColor(new Color(255, 255, 255, 90));
                    g2.setStroke(new java.awt.BasicStroke(1.2f));
                    g2.draw(new RoundRectangle2D.Float(0.6f, 0.6f, w - 1.2f, h - 1.2f, 12, 12));
                }

                int x = 12;
                if (icon != null) {
                    int nudge = Math.round(2 * hv);   // small sideways nudge on hover
                    icon.paintIcon(this, g2, x + nudge, (h - icon.getIconHeight()) / 2);
                    // The icon slot is at least 22 px wide, so a 16 px icon still puts the label
                    // at x = 12 + 22 + 12 = 46 and labels line up across rows.
                    x += Math.max(icon.getIconWidth(), 22) + 12;   // fixed slot keeps labels aligned
                }

                Font base = getFont();
                g2.setFont(selected ? base.deriveFont(Font.BOLD) : base);
                FontMetrics fm = g2.getFontMetrics();

                // right-aligned accessories (live dot, info badge) shrink the text width
                int rightEdge = w - 10;
                if (badge != null && !badge.isEmpty()) {
                    Font bf = base.deriveFont(Font.BOLD, base.getSize2D() - 2f);
                    FontMetrics bfm = g2.getFontMetrics(bf);
                    // The badge is the text width plus 7 px padding on each side. Using bh as the
                    // corner arc gives fully rounded ends.
                    int bw = bfm.stringWidth(badge) + 14, bh = bfm.getHeight() + 2;
                    int bx = rightEdge - bw, by = (h - bh) / 2;
                    g2.setColor(badgeColor != null ? withAlpha(badgeColor, 0.22f)
                            : new Color(255, 255, 255, selected ? 46 : 22));
                    g2.fill(new RoundRectangle2D.Float(bx, by, bw, bh, bh, bh));
                    g2.setColor(badgeColor != null ? badgeColor.brighter()
                            : (selected ? Color.WHITE : MUTED));
                    g2.setFont(bf);
                    g2.drawString(badge, bx + 7, by + (bh - bfm.getHeight()) / 2 + bfm.getAscent());
                    // Restores the label font because the badge font was set just above, and fm
                    // still holds the label metrics for clipping.
                    g2.setFont(selected ? base.deriveFont(Font.BOLD) : base);
                    rightEdge = bx - 8;
                }
                if (live) {
                    // An 8 px dot with a 14 px translucent halo, placed left of the badge when
                    // both are shown, then a further 8 px gap is reserved before the text.
                    int d = 8, dx = rightEdge - d, dy = (h - d) / 2;
                    g2.setColor(withAlpha(LIVE, 0.25f));
                    g2.fillOval(dx - 3, dy - 3, d + 6, d + 6);
                    g2.setColor(LIVE);
                    g2.fillOval(dx, dy, d, d);
                    rightEdge = dx - 8;
                }

                // An unselected label is 60% TEXT at rest and pure TEXT when hovered. For red this
                // goes from 226 * 0.6 + 148 * 0.4 = 194.8, rounded to 195, up to 226.
                g2.setColor(selected ? Color.WHITE : mix(TEXT, MUTED, 0.6f + 0.4f * hv));
                String shown = clip(text, fm, rightEdge - x);
                g2.drawString(shown, x, (h - fm.getHeight()) / 2 + fm.getAscent());
            } finally {
                g2.dispose();
            }
        }

        /** Ellipsize {@code s} so it fits {@code max} px. */
        private static String clip(String s, FontMetrics fm, int max) {
            // Shortens the string one character at a time from the end until the prefix plus
            // ellipsis fits. For example, "Production" becomes "Productio…", then "Producti…", and
            // so on down to "P…". If nothing fits, only the ellipsis is returned, even when that
            // alone is wider than max.
            if (s == null) return "";
            if (fm.stringWidth(s) <= max) return s;
            String ell = "…";
            for (int i = s.length() - 1; i > 0; i--) {
                String t = s.substring(0, i) + ell;
                if (fm.stringWidth(t) <= max) return t;
            }
            return ell;
        }
    }

    /** Linear blend: {@code t}=1 -> c1, {@code t}=0 -> c2. */
    static Color mix(Color c1, Color c2, float t) {
        // Clamps t to 0..1 and drops both colours' alpha, so the result is always opaque.
        float a = Math.max(0f, Math.min(1f, t));
        return new Color(Math.round(c1.getRed() * a + c2.getRed() * (1f - a)),
                Math.round(c1.getGreen() * a + c2.getGreen() * (1f - a)),
                Math.round(c1.getBlue() * a + c2.getBlue() * (1f - a)));
    }
}
