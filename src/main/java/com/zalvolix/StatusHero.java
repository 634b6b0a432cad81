/*
 * Paints a full-width gradient banner with an emblem, a two-line headline and an optional action
 * button. show() is the single entry point: it restarts the blend crossfade only when the state
 * changes and the textIn slide only when the title or subtitle changes, then restyles and
 * repositions the button and repaints. paintComponent reads both animated values plus time phases
 * measured from the nanoTime captured at construction. A 33 ms Swing Timer keeps the moving
 * regions repainting; updatePulse runs it only while the component is showing and Anim.isEnabled()
 * is true, and is called again on hierarchy changes, from show and from animationsChanged.
 */
package com.zalvolix;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * The dashboard's hero banner: a gradient panel that carries the one thing the
 * user should know right now, plus an optional call to action.
 *
 * <p>Soft highlights drift across the face, the emblem breathes, and
 * concentric rings pulse outward. Every motion is gated on
 * {@link Anim#isEnabled()} and phases are read off a monotonic clock.
 *
 * <p>State changes crossfade between the two palettes rather than snapping.
 */
final class StatusHero extends JComponent {

    /** What the hero has to say. Colors belong to a fixed, theme-independent palette. */
    enum State {
        /**
         * Each constant gives the two RGB endpoints of the diagonal banner gradient (top-left to
         * bottom-right) and the glyph drawn in the emblem.
         */
        READY(0x2563EB, 0x7C3AED, Icons.Glyph.SHIELD),
        CONNECTED(0x059669, 0x0891B2, Icons.Glyph.PLUG),
        BUSY(0xB45309, 0xEA580C, Icons.Glyph.REFRESH),
        ATTENTION(0xDC2626, 0xBE185D, Icons.Glyph.ALERT),
        SETUP(0x4F46E5, 0x0EA5E9, Icons.Glyph.GEAR);

        final Color from;
        final Color to;
        final Icons.Glyph glyph;

        State(int fromRgb, int toRgb, Icons.Glyph glyphIcon) {
            from = new Color(fromRgb);
            to = new Color(toRgb);
            glyph = glyphIcon;
        }
    }

    /**
     * The banner body is HEIGHT tall, and GLOW px of margin on every side holds the outer glow, so
     * the component is 112 + 16 = 128 px high; EMBLEM is the disc's diameter.
     */
    private static final int HEIGHT = 112;
    private static final int ARC = 20;
    private static final int GLOW = 8;
    private static final int EMBLEM = 64;

    private final JButton action = new JButton();
    private final Anim.Value blend = new Anim.Value(this, 450, 1f); // 0=from state, 1=current
    private final Anim.Value textIn = new Anim.Value(this, 380, 1f);
    private final Timer pulse; // repaints the animated regions while shown and animations are on
    /**
     * Origin for phase(); nanoTime measures elapsed time independently of wall-clock changes.
     */
    private final long born = System.nanoTime();

    private State state = State.READY;
    /**
     * The palette being faded out; paintComponent mixes it with state according to blend.
     */
    private State previous = State.READY;
    private String title = "";
    private String subtitle = "";
    private Runnable onAction;

    StatusHero() {
        // With no layout manager, doLayout alone places the button.
        setLayout(null);
        action.setFocusable(true);
        action.addActionListener(event -> {
            if (onAction != null) onAction.run();
        });
        add(action);
        pulse = new Timer(33, event -> repaintEmblem());
        addHierarchyListener(event -> {
            // Reacting to showing changes starts the timer when the banner becomes visible and
            // stops it when it is hidden or removed.
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) updatePulse();
        });
        styleButton();
    }

    void show(State next, String newTitle, String newSubtitle, String actionText, Runnable newAction) {
        // Only the text is compared here, so a state change with the same text crossfades the
        // colors without replaying the text slide.
        boolean changed = !newTitle.equals(title) || !newSubtitle.equals(subtitle);
        if (next != state) {
            // If an earlier crossfade is still under halfway, the older palette remains the fade
            // origin. Example: READY to BUSY, then ATTENTION arrives at blend 0.3, so previous
            // stays READY; at blend 0.7 it would become BUSY.
            previous = currentBlendBase();
            state = next;
            // Setting 0 first makes every state change run the full fade from the previous
            // palette.
            blend.set(0f);
            blend.animateTo(1f);
        }
        if (changed) {
            title = newTitle;
            subtitle = newSubtitle;
            textIn.set(0f);
            textIn.animateTo(1f);
        }
        onAction = newAction;
        // A null actionText hides the button, and paintText then lets the text extend to 20 px
        // from the banner's right edge.
        action.setVisible(actionText != null);
        if (actionText != null) action.setText(actionText);
        // Restyled on every call because the button's text color follows state.from.
        styleButton();
        updatePulse();
        revalidate();
        // revalidate only schedules layout; calling doLayout now places the button from its new
        // preferred size before paintComponent reads action.getX().
        doLayout();
        repaint();
    }

    private State currentBlendBase() {
        return blend.get() < 0.5f ? previous : state;
    }

    /** White pill button with state-colored text, styled directly so the theme palette is bypassed. */
    private void styleButton() {
        Color start = state.from;
        // A per-component FlatLaf style: the foreground is the darker shade of the state's first
        // color in #RRGGBB form, and arc 999 rounds the ends into a pill.
        action.putClientProperty("FlatLaf.style",
                "background: #FFFFFF;"
                        + " foreground: " + hex(start.darker())
                        + "; hoverBackground: #EEF2FF; pressedBackground: #E0E7FF; borderWidth: 0;"
                        + " focusWidth: 0; innerFocusWidth: 0; arc: 999; font: bold; margin: 7,18,7,18");
    }

    void animationsChanged() {
        updatePulse();
        repaint();
    }

    private void updatePulse() {
        boolean run = isShowing() && Anim.isEnabled();
        if (run && !pulse.isRunning()) pulse.start();
        else if (!run && pulse.isRunning()) pulse.stop();
    }

    /**
     * On each timer tick, stops the timer once the component is no longer showing and skips while
     * the frame is iconified. Otherwise it repaints only three strips: the emblem with its 22 px
     * ring growth (EMBLEM + 80 = 144 px wide), the rightmost 360 px with two highlights, and a 120
     * px strip around the 90 px blob at 42% of the width, which drifts up to 14 px.
     */
    private void repaintEmblem() {
        if (!isShowing()) {
            pulse.stop();
            return;
        }
        // Minimized window: nothing is visible, so skip the repaint.
        if (SwingUtilities.getWindowAncestor(this) instanceof Frame frame
                && (frame.getExtendedState() & Frame.ICONIFIED) != 0) {
            return;
        }
        // The emblem area.
        repaint(GLOW, GLOW, EMBLEM + 80, getHeight() - 2 * GLOW);
        // The drifting highlights near the right edge.
        repaint(getWidth() - 360, 0, 360, getHeight());
        // The third highlight, which drifts near 42% of the width.
        repaint(GLOW + (int) ((getWidth() - 2 * GLOW) * 0.42f) - 15, 0, 120, getHeight());
    }

    /** Fixed height; width stretches. */
    @Override
    public Dimension getPreferredSize() {
        // 128 px in all three size methods, so only the width can vary.
        return new Dimension(600, HEIGHT + 2 * GLOW);
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(300, HEIGHT + 2 * GLOW);
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, HEIGHT + 2 * GLOW);
    }

    @Override
    public void doLayout() {
        Dimension size = action.getPreferredSize();
        // Right-aligns the button 28 px inside the banner body (GLOW + 28 from the component edge)
        // and centres it vertically.
        int x = getWidth() - GLOW - 28 - size.width;
        int y = (getHeight() - size.height) / 2;
        action.setBounds(x, y, size.width, size.height);
    }

    /** 0..1 cycle for {@code periodMs}; frozen when effects are off. */
    private float phase(float periodMs) {
        // With effects off every phase returns the fixed 0.35, so highlights, rings, breathing and
        // spinner are all drawn in one still pose.
        if (!Anim.isEnabled()) return 0.35f;
        float ms = (System.nanoTime() - born) / 1_000_000f;
        // For example, 13500 ms after construction with a 9000 ms period gives 4500 / 9000 = 0.5.
        return (ms % periodMs) / periodMs;
    }

    @Override
    protected void paintComponent(Graphics gr) {
        Graphics2D g = (Graphics2D) gr.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            float blend01 = blend.get();
            Color from = SideNav.mix(state.from, previous.from, blend01);
            Color to = SideNav.mix(state.to, previous.to, blend01);

            int x = GLOW;
            int y = GLOW;
            int w = getWidth() - 2 * GLOW;
            int h = getHeight() - 2 * GLOW;

            // Layered glow in the gradient's own color.
            for (int i = GLOW; i > 0; i--) {
                // i runs from 8 down to 1: the outermost ring, 8 px larger, has alpha 0.011 and
                // the innermost 0.088. Every ring is shifted 4 px down, so the overlapping fills
                // make the glow heaviest just below the banner.
                float a = 0.011f * (GLOW - i + 1);
                g.setColor(SideNav.withAlpha(from, a));
                g.fill(new RoundRectangle2D.Float(x - i, y - i + 4, w + 2 * i, h + 2 * i,
                        ARC + i * 2, ARC + i * 2));
            }

            RoundRectangle2D.Float shape = new RoundRectangle2D.Float(x, y, w, h, ARC, ARC);
            g.setPaint(new GradientPaint(x, y, from, x + w, y + h, to));
            g.fill(shape);

            // Texture: three soft white blobs drifting on a slow sine path, then a
            // glossy top wash.
            Graphics2D deco = (Graphics2D) g.create();
            // A separate copy clipped to the rounded shape keeps the blobs and wash inside the
            // banner without clipping the emblem and text drawn later on g.
            deco.clip(shape);
            // drift swings between -1 and 1 over a 9 s cycle; the blobs shift by at most 10, 8 and
            // 14 px.
            float drift = (float) Math.sin(2 * Math.PI * phase(9000));
            deco.setColor(new Color(255, 255, 255, 20));
            deco.fill(new Ellipse2D.Float(x + w - 190 + 10 * drift, y - 70 + 6 * drift, 240, 240));
            deco.setColor(new Color(255, 255, 255, 14));
            deco.fill(new Ellipse2D.Float(x + w - 330 - 8 * drift, y + h - 50, 160, 160));
            deco.setColor(new Color(255, 255, 255, 10));
            deco.fill(new Ellipse2D.Float(x + w * 0.42f + 14 * drift, y - 40, 90, 90));
            // The top wash fades from white at alpha 34 at the top edge to transparent 60% of the
            // way down.
            deco.setPaint(new GradientPaint(0, y, new Color(255, 255, 255, 34), 0,
                    y + h * 0.6f, new Color(255, 255, 255, 0)));
            deco.fill(shape);
            deco.dispose();

            paintEmblem(g, x + 26, y + (h - EMBLEM) / 2, from);
            // When the button is visible, the text stops 16 px left of it.
            paintText(g, x + 26 + EMBLEM + 22, y, h,
                    action.isVisible() ? action.getX() - 16 : x + w - 20);
        } finally {
            g.dispose();
        }
    }

    /** Glowing white disc with the state glyph, pulsing rings, and a spinner while busy. */
    private void paintEmblem(Graphics2D g, int x, int y, Color accent) {
        float cx = x + EMBLEM / 2f;
        float cy = y + EMBLEM / 2f;
        float radius = EMBLEM / 2f;

        // Expanding, fading rings signal "look here" without shouting.
        float period = state == State.ATTENTION ? 1400 : state == State.CONNECTED ? 2000 : 2600;
        for (int band = 0; band < 2; band++) {
            // The two bands run half a cycle apart, so one ring emerges as the other fades. Each
            // grows from the disc edge by up to 22 px while its alpha drops from 0.38 to 0.
            float progress = (phase(period) + band * 0.5f) % 1f;
            float expand = radius + progress * 22f;
            g.setColor(new Color(1f, 1f, 1f, 0.38f * (1f - progress)));
            g.setStroke(new BasicStroke(2f));
            g.draw(new Ellipse2D.Float(cx - expand, cy - expand, 2 * expand, 2 * expand));
        }

        g.setColor(new Color(255, 255, 255, 46));
        g.fill(new Ellipse2D.Float(cx - radius, cy - radius, 2 * radius, 2 * radius));
        // A touch of breathing makes the eye dwell without moving across the screen.
        float breathe = 1f + 0.035f * (float) Math.sin(2 * Math.PI * phase(2600));
        g.setColor(Color.WHITE);
        // Before breathing the core radius is 32 - 8 = 24, leaving an 8 px translucent rim around
        // it.
        float core = (radius - 8) * breathe;
        g.fill(new Ellipse2D.Float(cx - core, cy - core, 2 * core, 2 * core));

        boolean spinning = state == State.BUSY;
        if (spinning) {
            // An orbiting arc around the disc acts as the spinner.
            float angle = -phase(900) * 360f;
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(new Arc2D.Float(cx - radius + 1.5f, cy - radius + 1.5f,
                    2 * radius - 3f, 2 * radius - 3f, angle, 100, Arc2D.OPEN));
        }

        int glyphSize = 26;
        Graphics2D glyph = (Graphics2D) g.create();
        // Rotating a separate copy turns only the glyph, once every 1400 ms about the disc centre,
        // while busy.
        if (spinning) glyph.rotate(2 * Math.PI * phase(1400), cx, cy);
        Icons.of(state.glyph, glyphSize, accent.darker())
                .paintIcon(this, glyph, Math.round(cx - glyphSize / 2f), Math.round(cy - glyphSize / 2f));
        glyph.dispose();
    }

    /** Two-line headline: white title over a translucent subtitle. */
    private void paintText(Graphics2D g, int x, int y, int h, int maxX) {
        Font base = UIManager.getFont("Label.font");
        Font titleFont = base.deriveFont(Font.BOLD, base.getSize2D() + 9f);
        Font subFont = base.deriveFont(base.getSize2D() + 0.5f);
        FontMetrics titleMetrics = g.getFontMetrics(titleFont);
        FontMetrics subMetrics = g.getFontMetrics(subFont);

        float appear = textIn.get();
        // As textIn goes from 0 to 1, the block fades in and slides up from 10 px below its
        // centred position.
        int slide = Math.round((1f - appear) * 10);
        int total = titleMetrics.getHeight() + 4 + subMetrics.getHeight();
        int top = y + (h - total) / 2 + slide;

        Graphics2D text = (Graphics2D) g.create();
        text.setComposite(AlphaComposite.SrcOver.derive(Math.max(0f, Math.min(1f, appear))));
        text.setFont(titleFont);
        text.setColor(Color.WHITE);
        text.drawString(clip(title, titleMetrics, maxX - x), x, top + titleMetrics.getAscent());
        text.setFont(subFont);
        text.setColor(new Color(255, 255, 255, 215));
        text.drawString(clip(subtitle, subMetrics, maxX - x), x,
                top + titleMetrics.getHeight() + 4 + subMetrics.getAscent());
        text.dispose();
    }

    /**
     * Drops trailing characters one at a time and appends an ellipsis until the result fits
     * maxWidth; returns "" when not even one character plus the ellipsis fits.
     */
    private static String clip(String value, FontMetrics metrics, int maxWidth) {
        if (metrics.stringWidth(value) <= maxWidth) return value;
        for (int i = value.length() - 1; i > 0; i--) {
            String candidate = value.substring(0, i) + "\u2026";
            if (metrics.stringWidth(candidate) <= maxWidth) return candidate;
        }
        return "";
    }

    private static String hex(Color color) {
        // Produces uppercase #RRGGBB for the FlatLaf style string; alpha is dropped.
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }
}
