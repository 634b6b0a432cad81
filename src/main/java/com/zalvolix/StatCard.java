/*
 * Draws one compact statistic card. paintComponent combines the entrance fade and slide, the hover
 * lift handed to Surface.paintCard, a tinted avatar square with a glyph, a bold value with an
 * optional tinted detail beside it, and a caption underneath. The setters either store a field and
 * repaint, or give a target to one of three animated values (number, hover, appear) that
 * paintComponent reads on every pass. setValue and setText compete for the value line; because
 * setValue clears the text, whichever was called last wins. Hover lift and clicks only react once
 * setOnClick has supplied an action.
 */
package com.zalvolix;

import com.formdev.flatlaf.FlatLaf;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * One KPI card: a soft tint avatar with a glyph, a large (optionally animated)
 * number and a caption. Hovering lifts the card via {@link Surface}.
 * Optionally clickable; the cursor then reads as a hand.
 */
final class StatCard extends JComponent {

    /**
     * Shared by the preferred and minimum sizes, so layouts can only change the card's width.
     */
    private static final int HEIGHT = 84;

    private final String caption;
    private final Icons.Glyph glyph;
    /**
     * paintComponent rounds this to the shown integer, so a mid-animation reading of 41.6 is drawn
     * as "42".
     */
    private final Anim.Value number = new Anim.Value(this, 700, 0f);
    private final Anim.Value hover = new Anim.Value(this, 180, 0f);
    /**
     * While this reads 0 the card paints with zero alpha and 12 px low; appear is the only method
     * here that moves it.
     */
    private final Anim.Value appear = new Anim.Value(this, 500, 0f);
    private Color tint;
    private String text;
    /**
     * Kept non-null (setDetail maps null to "") so paintComponent can test isEmpty directly.
     */
    private String detail = "";
    private Runnable onClick;

    StatCard(String caption, Icons.Glyph glyph, Color tint) {
        this.caption = caption;
        this.glyph = glyph;
        this.tint = tint;
        setFont(UIManager.getFont("Label.font"));
        // Entering only lifts the card when a click action exists, but exiting always animates
        // back to 0, so the card still settles if the action is removed while hovered.
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent event) {
                if (onClick != null) hover.animateTo(1f);
            }
            @Override public void mouseExited(MouseEvent event) { hover.animateTo(0f); }
            @Override public void mouseClicked(MouseEvent event) {
                if (onClick != null) onClick.run();
            }
        });
    }

    /**
     * Entrance animation. The card holds at zero for the given delay before
     * sliding and fading into place.
     */
    void appear(int delay) {
        // Resetting to 0 first makes a repeated call replay the entrance from hidden instead of
        // from wherever it was.
        appear.set(0f);
        // Math.max(1, delay) keeps the Timer delay positive for 0 or negative input; with repeats
        // off it fires once on the event thread.
        Timer start = new Timer(Math.max(1, delay), event -> appear.animateTo(1f));
        start.setRepeats(false);
        start.start();
    }

    void setOnClick(Runnable action) {
        this.onClick = action;
        setCursor(Cursor.getPredefinedCursor(action != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    /** Animates the shown number; clears any plain text. */
    void setValue(int value) {
        // Clearing the text hands the value line back to the animated number, which a leftover
        // setText string would otherwise mask.
        this.text = null;
        number.animateTo(value);
    }

    /** Plain text shown instead of the number; not animated. */
    void setText(String value) {
        this.text = value;
        repaint();
    }

    /** A short secondary figure drawn in the tint, beside the value. */
    void setDetail(String value) {
        this.detail = value == null ? "" : value;
        repaint();
    }

    void setTint(Color value) {
        this.tint = value;
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(180, HEIGHT);
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(120, HEIGHT);
    }

    @Override
    protected void paintComponent(Graphics gr) {
        // Drawing on a copy keeps the composite, translations and fonts set below from leaking to
        // the caller; the finally block disposes it.
        Graphics2D g = (Graphics2D) gr.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

            float entrance = appear.get();
            // Clamped because AlphaComposite.derive rejects alpha outside 0..1; at entrance 0.5
            // the card is half transparent and Math.round(0.5 * 12) = 6 px lower.
            g.setComposite(AlphaComposite.SrcOver.derive(Math.max(0f, Math.min(1f, entrance))));
            g.translate(0, Math.round((1f - entrance) * 12));

            float lift = hover.get();
            int inset = 4;
            int cardX = inset;
            int cardY = inset;
            int cardW = getWidth() - 2 * inset;
            // The extra 2 px trimmed from the height leaves room for the shadow that
            // Surface.paintCard draws below the face.
            int cardH = getHeight() - 2 * inset - 2;
            Surface.paintCard(g, cardX, cardY, cardW, cardH, Surface.ARC, lift, tint);
            // paintCard already raises the face by 2 * lift; translating by the same amount makes
            // the avatar and text ride up with it.
            g.translate(0, -2f * lift);

            int avatar = 42;
            int avX = cardX + 14;
            // Centres the avatar vertically: at the preferred height, cardH = 84 - 8 - 2 = 74, so
            // avY = 4 + (74 - 42) / 2 = 20.
            int avY = cardY + (cardH - avatar) / 2;
            boolean dark = FlatLaf.isLafDark();
            // Avatar fill alpha is 0.13 in light themes and 0.24 in dark ones, plus up to 0.08 at
            // full hover.
            g.setColor(SideNav.withAlpha(tint, (dark ? 0.24f : 0.13f) + 0.08f * lift));
            g.fill(new RoundRectangle2D.Float(avX, avY, avatar, avatar, 13, 13));
            Icons.of(glyph, 22, dark ? tint.brighter() : tint).paintIcon(this, g, avX + 10, avY + 10);

            Font base = getFont();
            Font valueFont = base.deriveFont(Font.BOLD, base.getSize2D() + 8f);
            Font captionFont = base.deriveFont(base.getSize2D() - 0.5f);
            Font detailFont = base.deriveFont(base.getSize2D() - 1.5f);
            FontMetrics valueMetrics = g.getFontMetrics(valueFont);
            FontMetrics captionMetrics = g.getFontMetrics(captionFont);
            int textX = avX + avatar + 14;
            int maxTextW = cardX + cardW - textX - 10;

            String valueText = text != null ? text : String.valueOf(Math.round(number.get()));
            // The value's ascent, a 2 px gap and the caption's full height form one block; valueY
            // is the value baseline that centres that block in the card.
            int total = valueMetrics.getAscent() + 2 + captionMetrics.getHeight();
            int valueY = cardY + (cardH - total) / 2 + valueMetrics.getAscent();
            g.setFont(valueFont);
            g.setColor(Surface.text());
            g.drawString(valueText, textX, valueY);

            // The detail starts 8 px past the value's right end and is clipped to leave 10 px of
            // padding at the card's right edge (18 = 8 + 10).
            int detailX = textX + valueMetrics.stringWidth(valueText);
            if (!detail.isEmpty()) {
                FontMetrics detailMetrics = g.getFontMetrics(detailFont);
                g.setFont(detailFont);
                g.setColor(dark ? tint.brighter() : tint.darker());
                String clipped = clip(detail, detailMetrics, cardX + cardW - detailX - 18);
                // clip returns "" when not even one character plus the ellipsis fits, and then
                // nothing is drawn.
                if (!clipped.isEmpty()) g.drawString(clipped, detailX + 8, valueY);
            }

            g.setFont(captionFont);
            g.setColor(Surface.muted());
            // The caption's baseline sits 2 px below the value baseline plus the caption ascent,
            // matching the block measured in total.
            g.drawString(clip(caption, captionMetrics, maxTextW), textX, valueY + 2 + captionMetrics.getAscent());
        } finally {
            g.dispose();
        }
    }

    /**
     * Returns the string unchanged if it fits. Otherwise it drops one trailing character at a time
     * and appends an ellipsis until the width fits, e.g. "Downloads" becomes "Download…", then
     * "Downloa…". It returns "" when the width is non-positive or no prefix fits.
     */
    private static String clip(String value, FontMetrics metrics, int maxWidth) {
        if (maxWidth <= 0) return "";
        if (metrics.stringWidth(value) <= maxWidth) return value;
        for (int i = value.length() - 1; i > 0; i--) {
            String candidate = value.substring(0, i) + "\u2026";
            if (metrics.stringWidth(candidate) <= maxWidth) return candidate;
        }
        return "";
    }
}
