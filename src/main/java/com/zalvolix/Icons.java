/*
 * Supplies square, scalable line icons for the app. Each `of` call returns an immutable record
 * holding a glyph, a size and an optional colour, and nothing is drawn until Swing paints it. At
 * paint time the record settles the ink, prepares a translated and scaled copy of the graphics,
 * and hands it to `draw`. `draw` switches on the glyph and builds the shape from a few helpers
 * that stroke or fill in grid units. Because the scale comes from the size, the same coordinates
 * serve every pixel size.
 */
package com.zalvolix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * The app's symbolic glyphs, drawn with Java2D as rounded 2-unit strokes on a 24x24 grid and
 * scaled to the requested size. Without a colour a glyph paints in the foreground of the
 * component it is painted on, dimmed while that component is disabled.
 */
final class Icons {

    /** Every glyph the app shows. */
    enum Glyph {
        /**
         * `draw` is a switch statement with no default, so a constant added here without a
         * matching case paints nothing.
         */
        ALERT, ARROW_DOWN, ARROW_UP, BOLT, BOX, CLEAR, CODE, COPY, EDIT, EXIT, EXPORT, EXTERNAL,
        FLASK, GEAR, GLOBE, IMPORT, INFO, KEY, LINK, MOON, MORE, PALETTE, PANEL_RIGHT, PLUG, PLUS,
        PRESENTATION, REFRESH, SAVE, SERVER, SHIELD, SUN, TERMINAL, TRASH, UNDO, UNPLUG,
        USER_CHECK, WRENCH
    }

    /** The design grid every glyph is drawn on. */
    private static final float GRID = 24f;

    private Icons() {
    }

    /** A 16 px glyph in the component's foreground. */
    static Icon of(Glyph glyph) {
        return new GlyphIcon(glyph, 16, null);
    }

    /** A 16 px glyph in {@code color}, or the component's foreground when it is null. */
    static Icon of(Glyph glyph, Color color) {
        return new GlyphIcon(glyph, 16, color);
    }

    /**
     * This is the general form. The other two overloads fix the size at 16 px.
     */
    static Icon of(Glyph glyph, int size, Color color) {
        return new GlyphIcon(glyph, size, color);
    }

    /**
     * As a record, two icons with the same glyph, size and colour are equal. Width and height are
     * both `size`, so every icon is square.
     */
    private record GlyphIcon(Glyph glyph, int size, Color color) implements Icon {

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }

        @Override
        public void paintIcon(Component c, Graphics graphics, int x, int y) {
            // The ink falls back in turn through the explicit colour, the component's foreground,
            // the look and feel's label foreground, and finally gray. That way a null component or
            // an unset UI key still paints something.
            Color ink = color;
            if (ink == null) {
                ink = c != null ? c.getForeground() : UIManager.getColor("Label.foreground");
                if (ink == null) {
                    ink = Color.GRAY;
                }
            }
            // For example, an opaque ink with alpha 255 becomes round(102.0) = 102, and a colour
            // already at alpha 128 becomes 51.
            if (c != null && !c.isEnabled()) {
                // A disabled component shows the glyph at 40% strength.
                ink = new Color(ink.getRed(), ink.getGreen(), ink.getBlue(), Math.round(ink.getAlpha() * 0.4f));
            }
            // Working on a copy keeps the hints, translation, scale, colour and stroke set below
            // out of the caller's Graphics. The finally block disposes the copy even if drawing
            // throws.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Pure stroke control leaves fractional coordinates unrounded, which matters here
                // because one grid unit is smaller than a pixel at 16 px.
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                // The translation comes before the scale, so x and y stay in device pixels while
                // all glyph coordinates are in grid units.
                g.translate(x, y);
                g.scale(size / GRID, size / GRID);
                g.setColor(ink);
                // The stroke width is given in grid units and so scales along with the glyph.
                // Round caps and joins give the soft ends.
                g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                draw(g, glyph);
            } finally {
                g.dispose();
            }
        }
    }

    private static void draw(Graphics2D g, Glyph glyph) {
        switch (glyph) {
            case ALERT -> {
                // The triangle is closed so its apex gets a round join. The exclamation dot is
                // filled, not stroked.
                poly(g, true, 12, 3, 22, 20, 2, 20);
                line(g, 12, 9, 12, 13);
                dot(g, 12, 16.5, 1.2);
            }
            case ARROW_DOWN -> {
                line(g, 12, 5, 12, 19);
                poly(g, false, 5, 12, 12, 19, 19, 12);
            }
            case ARROW_UP -> {
                line(g, 12, 19, 12, 5);
                poly(g, false, 5, 12, 12, 5, 19, 12);
            }
            case BOLT -> poly(g, true, 13, 2, 3, 14, 12, 14, 11, 22, 21, 10, 12, 10);
            case BOX -> {
                poly(g, true, 12, 2, 21, 7, 21, 17, 12, 22, 3, 17, 3, 7);
                poly(g, false, 3, 7, 12, 12, 21, 7);
                line(g, 12, 12, 12, 22);
            }
            case CLEAR -> {
                circle(g, 12, 12, 9);
                line(g, 9, 9, 15, 15);
                line(g, 15, 9, 9, 15);
            }
            case CODE -> {
                poly(g, false, 16, 18, 22, 12, 16, 6);
                poly(g, false, 8, 6, 2, 12, 8, 18);
            }
            case COPY -> {
                // The back sheet is an open polyline along only its left and top edges, so it
                // never crosses the front square.
                g.draw(rect(8, 8, 13, 13, 3));
                poly(g, false, 4, 16, 3, 16, 3, 3, 16, 3, 16, 4);
            }
            case EDIT -> {
                poly(g, true, 17, 3, 21, 7, 8, 20, 3, 21, 4, 16);
                line(g, 15, 5, 19, 9);
            }
            case EXIT -> {
                poly(g, false, 9, 21, 4, 21, 4, 3, 9, 3);
                poly(g, false, 16, 17, 21, 12, 16, 7);
                line(g, 21, 12, 9, 12);
            }
            case EXPORT -> {
                poly(g, false, 3, 15, 3, 20, 21, 20, 21, 15);
                poly(g, false, 7, 8, 12, 3, 17, 8);
                line(g, 12, 3, 12, 15);
            }
            case IMPORT -> {
                poly(g, false, 3, 15, 3, 20, 21, 20, 21, 15);
                poly(g, false, 7, 10, 12, 15, 17, 10);
                line(g, 12, 15, 12, 3);
            }
            case EXTERNAL -> {
                poly(g, false, 15, 3, 21, 3, 21, 9);
                line(g, 10, 14, 21, 3);
                poly(g, false, 18, 13, 18, 20, 4, 20, 4, 6, 11, 6);
            }
            case FLASK -> {
                poly(g, false, 9, 3, 9, 9, 4, 19, 5, 21, 19, 21, 20, 19, 15, 9, 15, 3);
                line(g, 8, 3, 16, 3);
                line(g, 6.5, 15, 17.5, 15);
            }
            case GEAR -> {
                circle(g, 12, 12, 3);
                circle(g, 12, 12, 7);
                // This draws eight teeth at 45 degree steps, from radius 7 out to 10, starting
                // just outside the ring of radius 7.
                rays(g, 8, 7, 10);
            }
            case GLOBE -> {
                circle(g, 12, 12, 10);
                line(g, 2, 12, 22, 12);
                // A narrow ellipse, 8 units wide and full height, stands for the meridian.
                g.draw(new Ellipse2D.Double(8, 2, 8, 20));
            }
            case INFO -> {
                circle(g, 12, 12, 10);
                line(g, 12, 16, 12, 11);
                dot(g, 12, 8, 1.2);
            }
            case KEY -> {
                circle(g, 7.5, 15.5, 4.5);
                line(g, 10.7, 12.3, 21, 2);
                poly(g, false, 15.5, 7.5, 18.5, 10.5, 21.5, 7.5, 18.5, 4.5);
            }
            case LINK -> {
                // A rotated copy turns the two pills 45 degrees about the centre (12, 12) and is
                // disposed so the rotation goes no further than this glyph. The pills span x 2 to
                // 13 and 11 to 22, overlapping by 2 units. An arc of 7 equals their height, so
                // their ends are fully round.
                Graphics2D r = (Graphics2D) g.create();
                r.rotate(Math.toRadians(-45), 12, 12);
                r.draw(rect(2, 8.5, 11, 7, 7));
                r.draw(rect(11, 8.5, 11, 7, 7));
                r.dispose();
            }
            case MOON -> {
                // Subtracting the offset circle from the full disc leaves a crescent, and drawing
                // the Area strokes only its outline.
                Area moon = new Area(new Ellipse2D.Double(3, 3, 18, 18));
                moon.subtract(new Area(new Ellipse2D.Double(9, 0, 15, 15)));
                g.draw(moon);
            }
            case MORE -> {
                dot(g, 5, 12, 1.8);
                dot(g, 12, 12, 1.8);
                dot(g, 19, 12, 1.8);
            }
            case PALETTE -> {
                circle(g, 12, 12, 10);
                dot(g, 7.5, 11, 1.5);
                dot(g, 10.5, 7, 1.5);
                dot(g, 15, 7.5, 1.5);
                dot(g, 17, 11.5, 1.5);
            }
            case PANEL_RIGHT -> {
                g.draw(rect(3, 3, 18, 18, 4));
                line(g, 15, 3, 15, 21);
            }
            case PLUG -> plug(g);
            case PLUS -> {
                line(g, 12, 5, 12, 19);
                line(g, 5, 12, 19, 12);
            }
            case PRESENTATION -> {
                line(g, 2, 3, 22, 3);
                poly(g, false, 4, 3, 4, 15, 20, 15, 20, 3);
                line(g, 12, 15, 12, 18);
                poly(g, false, 8, 21, 12, 18, 16, 21);
            }
            case REFRESH -> {
                // The arc starts at 30 degrees and sweeps 300, leaving a 60 degree gap centred on
                // the right. The arrowhead at the top right marks one end of that gap.
                g.draw(new Arc2D.Double(4, 4, 16, 16, 30, 300, Arc2D.OPEN));
                poly(g, false, 19.5, 3, 19.5, 8.5, 14, 8.5);
            }
            case SAVE -> {
                poly(g, true, 3, 3, 16, 3, 21, 8, 21, 21, 3, 21);
                poly(g, false, 7, 21, 7, 13, 17, 13, 17, 21);
                poly(g, false, 7, 3, 7, 8, 15, 8);
            }
            case SERVER -> {
                g.draw(rect(2, 2, 20, 8, 4));
                g.draw(rect(2, 14, 20, 8, 4));
                dot(g, 6, 6, 1.2);
                dot(g, 6, 18, 1.2);
            }
            case SHIELD -> {
                Path2D.Double shield = new Path2D.Double();
                shield.moveTo(12, 22);
                shield.quadTo(20, 18, 20, 12);
                shield.lineTo(20, 5);
                shield.lineTo(12, 2);
                shield.lineTo(4, 5);
                shield.lineTo(4, 12);
                shield.quadTo(4, 18, 12, 22);
                g.draw(shield);
            }
            case SUN -> {
                circle(g, 12, 12, 4);
                // There are eight rays from radius 7.5 to 10, which leaves a gap of 3.5 units
                // around the circle of radius 4.
                rays(g, 8, 7.5, 10);
            }
            case TERMINAL -> {
                poly(g, false, 4, 17, 10, 11, 4, 5);
                line(g, 12, 19, 20, 19);
            }
            case TRASH -> {
                line(g, 3, 6, 21, 6);
                poly(g, false, 19, 6, 18, 21, 6, 21, 5, 6);
                poly(g, false, 8, 6, 8, 3, 16, 3, 16, 6);
            }
            case UNDO -> {
                poly(g, false, 9, 14, 4, 9, 9, 4);
                Path2D.Double back = new Path2D.Double();
                back.moveTo(4, 9);
                back.lineTo(14.5, 9);
                // The arc's bounds put its top at (14.5, 9), exactly where the straight line ends.
                // A -180 degree extent sweeps clockwise on screen through the right side down to
                // (14.5, 20). Connecting the arc joins it without a gap, and the last line runs
                // back left to x 11.
                back.append(new Arc2D.Double(9, 9, 11, 11, 90, -180, Arc2D.OPEN), true);
                back.lineTo(11, 20);
                g.draw(back);
            }
            case UNPLUG -> {
                plug(g);
                // The strike runs corner to corner across the whole grid, over the plug.
                line(g, 3, 3, 21, 21);
            }
            case USER_CHECK -> {
                circle(g, 9, 7, 4);
                Path2D.Double body = new Path2D.Double();
                body.moveTo(2, 21);
                body.lineTo(2, 19);
                body.quadTo(2, 15, 6, 15);
                body.lineTo(12, 15);
                body.quadTo(16, 15, 16, 19);
                body.lineTo(16, 21);
                g.draw(body);
                // The check mark sits to the right of the head, clear of the body that ends at x
                // 16.
                poly(g, false, 16, 11, 18, 13, 22, 9);
            }
            case WRENCH -> {
                // The jaw circle has centre (16, 8) and radius 5, and its gap runs from 15 to 75
                // degrees. The handle starts on the circle at 225 degrees: 16 + 5·cos 225 ≈ 12.5
                // and 8 − 5·sin 225 ≈ 11.5.
                g.draw(new Arc2D.Double(11, 3, 10, 10, 75, 300, Arc2D.OPEN));
                line(g, 12.5, 11.5, 4, 20);
            }
        }
    }

    /** The plug shared by PLUG and UNPLUG: two prongs, the body and the cable. */
    private static void plug(Graphics2D g) {
        line(g, 9, 2, 9, 8);
        line(g, 15, 2, 15, 8);
        // The body is 12 units wide down to y 12, then tapers to 4 units at y 17, where the cable
        // starts.
        poly(g, true, 6, 8, 18, 8, 18, 12, 14, 17, 10, 17, 6, 12);
        line(g, 12, 17, 12, 22);
    }

    /** {@code count} short strokes around the centre, from radius {@code from} to {@code to}. */
    private static void rays(Graphics2D g, int count, double from, double to) {
        for (int i = 0; i < count; i++) {
            // Rays are spaced evenly over a full turn. With eight of them, i = 0 points right and
            // i = 2 points down, because screen y grows downward.
            double a = Math.PI * 2 * i / count;
            line(g, 12 + Math.cos(a) * from, 12 + Math.sin(a) * from, 12 + Math.cos(a) * to, 12 + Math.sin(a) * to);
        }
    }

    private static void line(Graphics2D g, double x1, double y1, double x2, double y2) {
        // This strokes with whatever stroke is current, the scaled 2-unit round one while a glyph
        // is being painted.
        g.draw(new Line2D.Double(x1, y1, x2, y2));
    }

    private static void circle(Graphics2D g, double cx, double cy, double r) {
        g.draw(new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2));
    }

    /**
     * `dot` fills rather than strokes, so its size is exactly r and does not grow with the stroke
     * width.
     */
    private static void dot(Graphics2D g, double cx, double cy, double r) {
        g.fill(new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2));
    }

    private static Shape rect(double x, double y, double w, double h, double arc) {
        // The arc value is used for both corner width and corner height and is a diameter, so an
        // arc of 4 rounds each corner with radius 2.
        return new RoundRectangle2D.Double(x, y, w, h, arc, arc);
    }

    /** Strokes a polyline through the given x, y pairs, closed back to the start when asked. */
    private static void poly(Graphics2D g, boolean closed, double... points) {
        // Points must come in x, y pairs, at least one pair. An odd count makes `points[i + 1]`
        // throw at the last step.
        Path2D.Double path = new Path2D.Double();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        if (closed) {
            // Closing with closePath applies the round join at the starting corner, where
            // repeating the first point would only meet two caps.
            path.closePath();
        }
        g.draw(path);
    }
}
