/*
 * Shows one notification card at a time on the popup layer of the anchor's root pane, positioned
 * at the anchor's bottom-right corner. show hides any visible toast at once, adds the new one,
 * runs a reveal animation that raises progress while place repositions it, and starts a one-shot
 * timer that fades it out. The static showing field tracks the single visible toast, and progress
 * drives both the vertical slide in place and the alpha in paintComponent. A click, like the
 * timer, starts an animated hide that ends with remove.
 */
package com.zalvolix;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * A small non-modal notification that rises from bottom-right and fades away on its own.
 * Hosted on the popup layer of the anchor's root pane; clicking it dismisses it.
 */
final class Toast extends JComponent {

    /**
     * Each kind pairs the accent colour used for the strip and puck with the glyph drawn inside
     * the puck.
     */
    enum Kind {
        SUCCESS(0x22C55E, Icons.Glyph.SHIELD),
        INFO(0x60A5FA, Icons.Glyph.INFO),
        ERROR(0xF87171, Icons.Glyph.ALERT);

        final Color color;
        final Icons.Glyph glyph;

        Kind(int rgb, Icons.Glyph glyph) {
            color = new Color(rgb);
            this.glyph = glyph;
        }
    }

    private static final Color BG = new Color(0x111827); // a dark slate card, on any theme
    private static final int SHOW_MS = 3600;

    private static Toast showing;

    private final JComponent anchor;
    private final Kind kind;
    private final String title;
    private final String text;

    private float progress; // 0..1 reveal
    /**
     * Holds whichever animation is running, the reveal or the fade-out, so hide can stop it before
     * starting another.
     */
    private Anim anim;
    private Timer hideTimer;

    private Toast(JComponent anchor, Kind kind, String title, String text) {
        this.anchor = anchor;
        this.kind = kind;
        this.title = title;
        this.text = text;
        setFont(UIManager.getFont("Label.font"));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                hide(true);
            }
        });
    }

    static void show(JComponent anchor, Kind kind, String title, String text) {
        JRootPane rp = SwingUtilities.getRootPane(anchor);
        // A toast for an anchor that is not in a root pane or not on screen is dropped without any
        // effect.
        if (rp == null || !anchor.isShowing()) {
            return;
        }
        if (showing != null) {
            // The previous toast is removed without animation, so two cards never overlap in the
            // same corner.
            showing.hide(false);
        }
        Toast toast = new Toast(anchor, kind, title, text);
        showing = toast;
        rp.getLayeredPane().add(toast, JLayeredPane.POPUP_LAYER);
        // Placed once before the animation starts so the card has bounds at progress 0, 26 pixels
        // below its resting spot and fully transparent.
        toast.place();
        toast.anim = Anim.run(320, t -> {
            toast.progress = t;
            toast.place();
        }, null);
        toast.hideTimer = new Timer(SHOW_MS, e -> toast.hide(true));
        toast.hideTimer.setRepeats(false);
        toast.hideTimer.start();
    }

    private void hide(boolean animated) {
        if (hideTimer != null) {
            // Both the timer and any running animation are stopped first, so a pending auto-hide
            // or reveal step cannot reposition a toast that is being removed.
            hideTimer.stop();
        }
        if (anim != null) {
            anim.stop();
        }
        // The identity check keeps an older toast finishing its fade from clearing the reference
        // to a newer one.
        if (showing == this) {
            showing = null;
        }
        if (!animated) {
            remove();
            return;
        }
        // The fade starts from the current progress, so a toast clicked at 0.6 fades from 0.6 down
        // to 0 instead of jumping to full opacity.
        final float start = progress;
        anim = Anim.run(260, t -> {
            progress = start * (1f - t);
            place();
        }, this::remove);
    }

    private void remove() {
        Container parent = getParent();
        if (parent != null) {
            Rectangle b = getBounds();
            parent.remove(this);
            // The vacated bounds are repainted so the card's last image does not stay on the
            // layered pane.
            parent.repaint(b.x, b.y, b.width, b.height);
        }
    }

    /** Anchor bottom-right of the requesting view, sliding up a few pixels as it reveals. */
    private void place() {
        Container parent = getParent();
        if (parent == null) {
            return;
        }
        Dimension pref = getPreferredSize();
        Point o = SwingUtilities.convertPoint(anchor, 0, 0, parent);
        int margin = 22;
        // With margin 22 and travel 26, progress 0 puts the card 26 pixels below its resting spot,
        // 0.5 rounds to 13 and 1 settles it.
        int x = o.x + anchor.getWidth() - pref.width - margin;
        int travel = 26;
        int y = o.y + anchor.getHeight() - pref.height - margin + Math.round((1f - progress) * travel);
        Rectangle old = getBounds();
        setBounds(x, y, pref.width, pref.height);
        // Both the old and new bounds are repainted so sliding leaves no trail.
        parent.repaint(old.x, old.y, old.width, old.height);
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        Font base = getFont();
        FontMetrics fmTitle = getFontMetrics(base.deriveFont(Font.BOLD));
        FontMetrics fmBody = getFontMetrics(base.deriveFont(base.getSize2D() - 1f));
        int textW = Math.max(fmTitle.stringWidth(title), text == null ? 0 : fmBody.stringWidth(text));
        // The width is the text width plus room for the puck and padding, clamped to 260..440:
        // text 150 wide gives 234, raised to 260; text 400 wide gives 484, cut to 440.
        int w = Math.min(440, Math.max(260, textW + 84));
        int h = (text == null || text.isEmpty()) ? 52 : 64;
        return new Dimension(w, h);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            // Progress is clamped to 0..1 before becoming the alpha of every stroke that follows.
            g2.setComposite(AlphaComposite.SrcOver.derive(Math.max(0f, Math.min(1f, progress))));

            int w = getWidth();
            int h = getHeight();
            float arc = 14f;
            g2.setColor(BG);
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, arc, arc));
            g2.setColor(new Color(255, 255, 255, 24));
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, arc, arc));

            // Accent strip.
            g2.setColor(kind.color);
            g2.fill(new RoundRectangle2D.Float(0, 12, 3.5f, h - 24, 3.5f, 3.5f));

            // Status puck + icon.
            int puck = 30;
            int px = 16;
            int py = (h - puck) / 2;
            g2.setColor(SideNav.withAlpha(kind.color, 0.20f));
            g2.fill(new Ellipse2D.Float(px, py, puck, puck));
            Icons.of(kind.glyph, 16, kind.color).paintIcon(this, g2, px + 7, py + 7);

            int tx = px + puck + 12;
            Font base = getFont();
            Font fTitle = base.deriveFont(Font.BOLD);
            Font fBody = base.deriveFont(base.getSize2D() - 1f);
            FontMetrics fmTitle = g2.getFontMetrics(fTitle);
            FontMetrics fmBody = g2.getFontMetrics(fBody);
            int maxW = w - tx - 16;
            boolean twoLines = text != null && !text.isEmpty();
            int block = fmTitle.getHeight() + (twoLines ? fmBody.getHeight() : 0);
            // The title, plus the body line when present, is centred vertically as one block.
            int ty = (h - block) / 2;

            g2.setFont(fTitle);
            g2.setColor(Color.WHITE);
            g2.drawString(clip(title, fmTitle, maxW), tx, ty + fmTitle.getAscent());
            if (twoLines) {
                g2.setFont(fBody);
                g2.setColor(new Color(0xCBD5E1));
                g2.drawString(clip(text, fmBody, maxW), tx, ty + fmTitle.getHeight() + fmBody.getAscent());
            }
        } finally {
            g2.dispose();
        }
    }

    private static String clip(String s, FontMetrics fm, int maxW) {
        if (fm.stringWidth(s) <= maxW) {
            return s;
        }
        // Shortens the string one character at a time and appends an ellipsis until it fits, so an
        // oversized "Hello" tries "Hell…", then "Hel…", and so on; if not even one character plus
        // the ellipsis fits, nothing is drawn.
        for (int i = s.length() - 1; i > 0; i--) {
            String t = s.substring(0, i) + "\u2026";
            if (fm.stringWidth(t) <= maxW) {
                return t;
            }
        }
        return "";
    }
}
