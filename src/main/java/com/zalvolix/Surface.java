package com.zalvolix;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.util.ColorFunctions;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Paint definitions for the dashboard's cards: one shared surface style with
 * a layered soft shadow, a flat face and a hairline edge.
 */
final class Surface {

    /** Corner radius shared by cards. */
    static final int ARC = 16;

    /**
     * Static helpers only; no instances.
     */
    private Surface() {}

    /** The card face. */
    static Color card() {
        return TableStyle.color("Table.background", Color.WHITE);
    }

    /** The page backdrop the cards sit on. */
    static Color page() {
        Color face = card();
        if (FlatLaf.isLafDark()) {
            // In dark themes the page is the card face darkened by 4.5%.
            return ColorFunctions.darken(face, 0.045f);
        }
        // Light themes: the darkened card face brushed with a hint of the accent.
        return TableStyle.mix(TableStyle.accent(), ColorFunctions.darken(face, 0.045f), 0.035f);
    }

    /** Hairline edge of a card. */
    static Color border() {
        // The foreground is mixed into the card face, weighted 0.10 in dark themes and 0.075 in
        // light ones.
        return TableStyle.mix(TableStyle.color("Label.foreground", Color.BLACK), card(),
                FlatLaf.isLafDark() ? 0.10f : 0.075f);
    }

    /** Primary text. */
    static Color text() {
        return TableStyle.color("Label.foreground", Color.BLACK);
    }

    /** Secondary text - theme-derived, never hard-coded grey. */
    static Color muted() {
        return TableStyle.muted();
    }

    /**
     * Paint one card surface. Turns antialiasing on for the given context.
     *
     * @param g      the graphics context
     * @param x,y,w,h the card's bounds (shadow is drawn just outside these)
     * @param arc    corner radius
     * @param lift   hover progress 0..1; raises the face and deepens the shadow
     * @param tint   optional per-card hue mixed into the hover edge, or null
     */
    static void paintCard(Graphics2D g, float x, float y, float w, float h,
                          float arc, float lift, Color tint) {
        // This hint stays set on g after return; callers here pass their own copies.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        boolean dark = FlatLaf.isLafDark();

        // Layered shadow: concentric rounded rects, each slightly larger and
        // fainter. The hover lift drops it further and bumps alpha.
        int rings = 6;
        // The shadow drops 1.5 px at rest and 4 px at full hover.
        float drop = 1.5f + 2.5f * lift;
        for (int i = rings; i > 0; i--) {
            float spread = i * 0.7f;
            // The outermost ring (i = 6) gets 1/6 of the base alpha, the innermost gets all of it.
            // Full hover multiplies this by 2.4. Light themes at rest run from about 0.004 to
            // 0.022.
            float alpha = (dark ? 0.060f : 0.022f) * (rings - i + 1) / rings * (1f + 1.4f * lift);
            // Pure black in dark themes, a fixed dark RGB in light ones; alpha is capped at 255.
            g.setColor(new Color(dark ? 0 : 0x0F, dark ? 0 : 0x17, dark ? 0 : 0x2A, Math.round(255 * Math.min(1f, alpha))));
            g.fill(new RoundRectangle2D.Float(x - spread, y - i * 0.5f + drop,
                    w + spread * 2f, h + i * 1.2f, arc + spread * 2f, arc + spread * 2f));
        }

        // The face, risen by a pixel or two as hover grows.
        RoundRectangle2D.Float face = new RoundRectangle2D.Float(x, y - 2f * lift, w, h, arc, arc);
        g.setColor(card());
        g.fill(face);

        // Edge: a hairline that moves toward the tint as it lifts.
        g.setColor(tint != null && lift > 0f ? TableStyle.mix(tint, border(), 0.45f * lift) : border());
        // The half-pixel inset puts the 1 px stroke on pixel centres inside the face.
        g.draw(new RoundRectangle2D.Float(x + 0.5f, y - 2f * lift + 0.5f, w - 1f, h - 1f, arc, arc));
    }

    /**
     * A shadowed, rounded surface container for grouping a control set. The
     * backdrop shows around it and the shadow sells the elevation.
     */
    static class CardPanel extends JPanel {
        CardPanel(LayoutManager layout) {
            super(layout);
            // Not opaque, so the backdrop shows around the rounded corners and the shadow.
            setOpaque(false);
            // These insets are 2 px larger than shadowInsets, so children sit 2 px inside the
            // painted card.
            setBorder(BorderFactory.createEmptyBorder(6, 6, 8, 6));
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            try {
                Insets pad = shadowInsets();
                int x = pad.left;
                int y = pad.top;
                int w = getWidth() - pad.left - pad.right;
                int h = getHeight() - pad.top - pad.bottom;
                paintCard(g, x, y, w, h, ARC, 0f, null);
            } finally {
                g.dispose();
            }
        }

        /** Where the painted card sits, leaving room for its shadow. */
        Insets shadowInsets() {
            return new Insets(4, 4, 6, 4);
        }
    }

    /** Page-backdrop container: opaque, with a background that follows the current theme. */
    static class Page extends JPanel {
        Page(LayoutManager layout) {
            super(layout);
            // Opaque, so JPanel fills itself with getBackground().
            setOpaque(true);
        }

        @Override
        public Color getBackground() {
            // Recomputed on every call, so a theme switch needs no reset.
            return page();
        }
    }
}
