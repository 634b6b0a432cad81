package com.zalvolix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A stack of pages in the order they were added, one shown at a time, like a card layout. A
 * switch can slide the new page in through {@link Anim}, which skips it when animations are off.
 */
final class PageStack extends JPanel {

    /** How far (px) a page slides in from the right. */
    private static final int SLIDE = 28;

    private Component shown;
    /** Horizontal offset of the shown page while it slides in. */
    private int offset;
    private Anim slide;

    PageStack() {
        setOpaque(false);
        setLayout(new StackLayout());
    }

    /** Adds a page, hidden unless it is the first. */
    void addPage(String key, JComponent page) {
        page.setName(key);
        page.setVisible(shown == null);
        if (shown == null) {
            shown = page;
        }
        add(page);
        revalidate();
    }

    void removePages() {
        if (slide != null) {
            slide.stop();
        }
        removeAll();
        shown = null;
        offset = 0;
        revalidate();
        repaint();
    }

    /** Shows {@code page}, hiding the others; the page already shown stays as it is. */
    void showPage(String key, Component page, boolean animate) {
        if (page == null || (page == shown && page.isVisible())) {
            return;
        }
        if (page.getParent() != this) {
            page.setName(key);
            add(page);
        }
        for (Component c : getComponents()) {
            c.setVisible(c == page);
        }
        shown = page;
        if (slide != null) {
            slide.stop();
        }
        offset = animate ? SLIDE : 0;
        if (animate) {
            slide = Anim.run(220, t -> {
                offset = Math.round(SLIDE * (1f - t));
                doLayout();
                repaint();
            }, null);
        }
        revalidate();
        repaint();
    }

    /** Every page fills the stack; the shown one is shifted by the slide offset. */
    private final class StackLayout implements LayoutManager {
        @Override public void addLayoutComponent(String name, Component comp) { }
        @Override public void removeLayoutComponent(Component comp) { }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return size(parent, false);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return size(parent, true);
        }

        private Dimension size(Container parent, boolean minimum) {
            int w = 0, h = 0;
            for (Component c : parent.getComponents()) {
                Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
                w = Math.max(w, d.width);
                h = Math.max(h, d.height);
            }
            Insets in = parent.getInsets();
            return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets in = parent.getInsets();
            int w = parent.getWidth() - in.left - in.right, h = parent.getHeight() - in.top - in.bottom;
            for (Component c : parent.getComponents()) {
                c.setBounds(in.left + (c == shown ? offset : 0), in.top, w, h);
            }
        }
    }
}
