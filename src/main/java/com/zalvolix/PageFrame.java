/*
 * Hosts one content component inside a card panel that fills this panel's insets, either placed
 * directly or inside a vertical scroller. `setContent` replaces the previous content and makes
 * nested panels, tabs and panel scrollers transparent so the card background shows through. When
 * scrolling, the content is wrapped so it always matches the viewport width. The scroller paints
 * fading edges over the content wherever more lies above or below the visible part.
 */
package com.zalvolix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;

final class PageFrame extends JPanel {
    private final Surface.CardPanel card = new Surface.CardPanel(new BorderLayout());

    PageFrame() {
        // With no layout manager, `doLayout` sizes the card to fill the insets.
        setLayout(null);
        setOpaque(false);
        card.setBorder(BorderFactory.createEmptyBorder(4, 4, 8, 4));
        add(card);
        setFocusTraversalPolicyProvider(true);
        setFocusable(true);
    }

    void setContent(JComponent content, boolean scroll) {
        // Each call drops whatever content was shown before.
        card.removeAll();
        if (content != null) {
            blendIntoCard(content);
            if (!scroll) card.add(content, BorderLayout.CENTER);
            else {
                // The wrapper makes content wrap to the viewport width, so only vertical scrolling
                // occurs.
                var scroller = new JScrollPane(new WidthTracking(content)) {
                    // Returning false lets revalidation pass beyond the scroller, so the page and
                    // card can resize when the content changes.
                    @Override public boolean isValidateRoot() { return false; }
                    @Override public void paint(Graphics g) {
                        super.paint(g);
                        // Painted after the children so the fades lie on top of the content.
                        paintScrollEdges(g, this);
                    }
                };
                scroller.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
                // The edges are drawn by the scroller, not the viewport, so every scroll repaints
                // the scroller.
                scroller.getViewport().addChangeListener(event -> scroller.repaint());
                scroller.setOpaque(false);
                scroller.getViewport().setOpaque(false);
                scroller.getVerticalScrollBar().setUnitIncrement(16);
                card.add(scroller, BorderLayout.CENTER);
            }
        }
        revalidate();
        repaint();
    }

    static void paintScrollEdges(Graphics raw, JScrollPane scroller) {
        var viewport = scroller.getViewport();
        var content = viewport.getView();
        if (content == null) return;
        var bounds = viewport.getBounds();
        int position = viewport.getViewPosition().y;
        // Example: a 400 px viewport over 1000 px of content at position 600 gives `before` true
        // and `after` false, since 600+400 is not below 1000.
        boolean before = position > 0, after = position + bounds.height < content.getHeight();
        if (!before && !after) return;
        var g = (Graphics2D) raw.create();
        try {
            var card = Surface.card();
            // The same RGB with zero alpha makes the gradient fade from the card color to
            // transparent.
            var clear = new Color(card.getRed(), card.getGreen(), card.getBlue(), 0);
            int depth = 22, width = bounds.width;
            if (before) {
                g.setPaint(new GradientPaint(0, bounds.y, card, 0, bounds.y + depth, clear));
                g.fillRect(bounds.x, bounds.y, width, depth);
                g.setColor(Surface.border());
                g.fillRect(bounds.x, bounds.y, width, 1);
            }
            if (after) {
                int bottom = bounds.y + bounds.height;
                g.setPaint(new GradientPaint(0, bottom - depth, clear, 0, bottom, card));
                g.fillRect(bounds.x, bottom - depth, width, depth);
                g.setColor(Surface.border());
                g.fillRect(bounds.x, bottom - 1, width, 1);
            }
        } finally {
            g.dispose();
        }
    }

    /** Makes panels, tabs and panel scrollers transparent so the card shows through them. */
    private static void blendIntoCard(Component component) {
        // Only panels and tabbed panes are made transparent; other components keep their own
        // backgrounds.
        if (component instanceof JPanel || component instanceof JTabbedPane) ((JComponent) component).setOpaque(false);
        if (component instanceof JScrollPane scroller && scroller.getViewport().getView() instanceof JPanel) {
            scroller.setOpaque(false);
            scroller.getViewport().setOpaque(false);
        }
        // Recursion does not enter viewports whose view is not a JPanel, so lists, tables and text
        // areas stay opaque.
        if (component instanceof Container container && (!(component instanceof JViewport viewport) || viewport.getView() instanceof JPanel))
            for (var child : container.getComponents()) blendIntoCard(child);
    }

    @Override
    public void doLayout() {
        var insets = getInsets();
        card.setBounds(insets.left, insets.top, getWidth() - insets.left - insets.right,
                getHeight() - insets.top - insets.bottom);
    }

    @Override
    public Dimension getPreferredSize() {
        return card.getPreferredSize();
    }

    @Override
    public Dimension getMinimumSize() {
        // A zero minimum lets parent layouts shrink the page freely.
        return new Dimension(0, 0);
    }

    /** Always fits the viewport width. */
    private static final class WidthTracking extends JPanel implements Scrollable {
        WidthTracking(JComponent content) {
            super(new BorderLayout());
            setOpaque(false);
            add(content, BorderLayout.CENTER);
        }

        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle visible, int axis, int direction) { return 16; }
        /**
         * A vertical page scroll moves by the visible height minus 32 px, so that much stays in
         * view. For example, a 400 px view moves by 368.
         */
        @Override public int getScrollableBlockIncrement(Rectangle visible, int axis, int direction) { return axis == javax.swing.SwingConstants.VERTICAL ? visible.height - 32 : visible.width; }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        /**
         * Height is tracked only when the viewport is taller than the content, so short content
         * stretches to fill it while taller content keeps its height and scrolls.
         */
        @Override public boolean getScrollableTracksViewportHeight() { return getParent() instanceof JViewport viewport && viewport.getHeight() > getPreferredSize().height; }
    }
}
