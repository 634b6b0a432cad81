package com.zalvolix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * RackHatch logo, drawn with Java2D: a server rack with two units and status lights,
 * a golden middle slot with an arrow, and an open door on the left.
 * All geometry is defined on a 64x64 grid and scaled to the requested size.
 */
public final class AppLogo implements Icon {
    // Brand palette
    static final Color TILE_TOP = new Color(0x2563EB), TILE_BOTTOM = new Color(0x1E1B4B);
    static final Color UNIT = Color.WHITE, DOOR = new Color(0xC7D2FE);
    static final Color GLOW_TOP = new Color(0xFCD34D), GLOW_BOTTOM = new Color(0xF59E0B);
    static final Color INK = new Color(0x1E1B4B), STATUS = new Color(0x34D399);

    private final int size;

    public AppLogo(int size) {
        this.size = size;
    }

    /** Pre-rendered icon images for the window title bar and the taskbar. */
    public static List<Image> windowIcons() {
        List<Image> icons = new ArrayList<>();
        // Sizes below 28 (16, 20 and 24) are drawn without rails, status lights or the arrow.
        for (int size : new int[]{16, 20, 24, 32, 40, 48, 64, 128, 256}) {
            icons.add(image(size));
        }
        return icons;
    }

    public static BufferedImage image(int size) {
        // An ARGB image keeps the area outside the rounded tile corners transparent.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // A null component is fine because paintIcon never reads it.
        new AppLogo(size).paintIcon(null, g, 0, 0);
        g.dispose();
        return image;
    }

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
        // Drawing on a copy keeps the translate, scale and strokes from leaking into the caller's
        // Graphics.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                    RenderingHints.VALUE_STROKE_PURE);
            g.translate(x, y);
            // For example, size 32 gives 0.5 and size 256 gives 4.
            double scale = size / 64.0;
            g.scale(scale, scale);
            // Small icons get only the tile, the units, the slot and the door.
            paint64(g, size >= 28); // small sizes skip the details
        } finally {
            g.dispose();
        }
    }

    private static void paint64(Graphics2D g, boolean details) {
        // Tile background: diagonal gradient with a subtle top-light sheen
        g.setPaint(new GradientPaint(0, 0, TILE_TOP, 64, 64, TILE_BOTTOM));
        g.fill(new RoundRectangle2D.Double(0, 0, 64, 64, 30, 30));
        g.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 40), 0, 34, new Color(255, 255, 255, 0)));
        // Uses the tile's arc so the sheen's rounded top corners match the tile. The gradient is
        // fully transparent by y=34.
        g.fill(new RoundRectangle2D.Double(0, 0, 64, 40, 30, 30));

        // Rack with two units
        for (double top : new double[]{12, 42}) {
            g.setColor(UNIT);
            g.fill(new RoundRectangle2D.Double(17, top, 34, 10, 6, 6));
            if (details) {
                g.setColor(TILE_TOP);
                g.fill(new RoundRectangle2D.Double(21.5, top + 3.75, 13, 2.5, 2.5, 2.5)); // rails
                g.setColor(STATUS);
                g.fill(new Ellipse2D.Double(43, top + 3.4, 3.2, 3.2)); // status light
            }
        }

        // Middle slot: a golden glow with an arrow pointing into the rack
        g.setPaint(new GradientPaint(0, 27, GLOW_TOP, 0, 37, GLOW_BOTTOM));
        // The slot has the same x, width and height as the units.
        g.fill(new RoundRectangle2D.Double(17, 27, 34, 10, 6, 6));
        if (details) {
            g.setColor(INK);
            g.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Path2D arrow = new Path2D.Double();
            // The shaft runs along y=32, the vertical centre of the slot (27 + 10/2).
            arrow.moveTo(30, 32);
            arrow.lineTo(41, 32);
            arrow.moveTo(37.5, 28.8);
            arrow.lineTo(41, 32);
            arrow.lineTo(37.5, 35.2);
            g.draw(arrow);
        }

        // Door swung open to the left of the middle slot
        Path2D door = new Path2D.Double();
        // The hinge edge is at x=17, the rack's left edge, and spans 27.5–36.5, inside the slot's
        // 27–37.
        door.moveTo(17, 27.5);
        door.lineTo(8, 24);
        door.quadTo(6.5, 23.5, 6.5, 25);
        door.lineTo(6.5, 39);
        door.quadTo(6.5, 40.5, 8, 40);
        door.lineTo(17, 36.5);
        door.closePath();
        g.setColor(DOOR);
        g.fill(door);

        if (details) {
            // Line on the door face
            g.setColor(new Color(255, 255, 255, 170));
            // Sets its own stroke instead of relying on the one left by the arrow.
            g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(new Line2D.Double(9.5, 29, 9.5, 35));
        }
    }
}
