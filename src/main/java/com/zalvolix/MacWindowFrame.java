/*
 * Builds custom minimize, maximize/restore and close buttons and adds window dragging and edge
 * resizing to a frame. Maximizing is emulated by setting bounds to the usable screen area, and the
 * maximized flag and the bounds to restore are stored as root-pane client properties. The maximize
 * button, the drag listener and the resize handler all read that flag, and dragging and resizing
 * are disabled while it is set. The drag listener is attached to each given area, while the resize
 * handler listens to every mouse event in the toolkit and keeps only those from this frame. The
 * handler is removed when the frame closes.
 */
package com.zalvolix;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Draws and installs title-bar controls, window dragging and edge resizing for a frame. */
final class MacWindowFrame {
    /**
     * The title bar is 48 px tall and each control is 46 px wide, so the control panel is 138 px
     * wide. EDGE is the width in pixels of the band along each side that starts a resize.
     */
    private static final int TITLE_BAR_HEIGHT = 48, CONTROL_WIDTH = 46, EDGE = 8;
    /**
     * Root-pane client property keys shared by the button action, `isMaximized` and both handlers.
     */
    private static final String MAXIMIZED = "rackhatch.macWindowMaximized";
    private static final String RESTORE_BOUNDS = "rackhatch.macWindowRestoreBounds";

    private MacWindowFrame() {
    }

    /**
     * The close action is supplied by the caller instead of the frame being disposed here.
     */
    static JPanel controls(JFrame frame, Runnable close) {
        var panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        panel.setOpaque(false);
        panel.setPreferredSize(new Dimension(CONTROL_WIDTH * 3, TITLE_BAR_HEIGHT));
        // The size is fixed so surrounding layouts can neither stretch nor squeeze the controls.
        panel.setMinimumSize(panel.getPreferredSize());
        panel.setMaximumSize(panel.getPreferredSize());

        var minimize = button(WindowIcon.MINIMIZE, "Minimize");
        minimize.addActionListener(event -> frame.setState(Frame.ICONIFIED));
        var maximize = button(WindowIcon.MAXIMIZE, "Maximize");
        maximize.addActionListener(event -> {
            // This reads the client property, not the frame's extended state, because maximizing
            // is done only with bounds.
            if (isMaximized(frame)) {
                // Bounds are restored only if some were recorded; otherwise the frame keeps its
                // size and only the flag is cleared.
                if (frame.getRootPane().getClientProperty(RESTORE_BOUNDS) instanceof Rectangle bounds)
                    frame.setBounds(bounds);
                frame.getRootPane().putClientProperty(MAXIMIZED, Boolean.FALSE);
                maximize.setIcon(WindowIcon.MAXIMIZE);
                maximize.setToolTipText("Maximize");
            } else {
                // Saved before the bounds change so that Restore can return to them.
                frame.getRootPane().putClientProperty(RESTORE_BOUNDS, frame.getBounds());
                var bounds = frame.getGraphicsConfiguration().getBounds();
                var insets = Toolkit.getDefaultToolkit().getScreenInsets(frame.getGraphicsConfiguration());
                // Fills the screen minus its insets. Example: a 1440x900 screen at 0,0 with a 25
                // px top inset and a 70 px bottom inset gives bounds 0, 25, 1440, 805.
                frame.setBounds(bounds.x + insets.left, bounds.y + insets.top,
                        bounds.width - insets.left - insets.right,
                        bounds.height - insets.top - insets.bottom);
                frame.getRootPane().putClientProperty(MAXIMIZED, Boolean.TRUE);
                maximize.setIcon(WindowIcon.RESTORE);
                maximize.setToolTipText("Restore");
            }
        });
        var closeButton = button(WindowIcon.CLOSE, "Close");
        // Replaces the shared button style so the close button alone gets a red hover and a red
        // press color.
        closeButton.putClientProperty("FlatLaf.style", "arc: 0; margin: 0, 0, 0, 0; borderWidth: 0; "
                + "focusWidth: 0; hoverBackground: #E5484D; pressedBackground: #C53030");
        closeButton.addActionListener(event -> close.run());

        panel.add(minimize);
        panel.add(maximize);
        panel.add(closeButton);
        return panel;
    }

    /**
     * Each area becomes a handle that drags the whole window.
     */
    static void install(JFrame frame, Component... areas) {
        var drag = new WindowDrag(frame);
        for (var area : areas) {
            area.addMouseListener(drag);
            area.addMouseMotionListener(drag);
        }
        var resize = new ResizeHandler(frame);
        var toolkit = Toolkit.getDefaultToolkit();
        // A toolkit-wide listener is used because the edge bands overlap child components, which
        // receive the mouse events themselves.
        toolkit.addAWTEventListener(resize, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                // Removing the listener on close stops the toolkit from holding the handler and,
                // through it, the frame.
                toolkit.removeAWTEventListener(resize);
            }
        });
    }

    private static boolean isMaximized(JFrame frame) {
        return Boolean.TRUE.equals(frame.getRootPane().getClientProperty(MAXIMIZED));
    }

    private static JButton button(Icon icon, String tip) {
        var button = new JButton(icon);
        button.putClientProperty("JButton.buttonType", "toolBarButton");
        button.putClientProperty("FlatLaf.style", "arc: 0; margin: 0, 0, 0, 0; borderWidth: 0; "
                + "focusWidth: 0; hoverBackground: $Component.hoverBackground; "
                + "pressedBackground: $Component.focusedBackground");
        button.setPreferredSize(new Dimension(CONTROL_WIDTH, TITLE_BAR_HEIGHT));
        button.setMinimumSize(button.getPreferredSize());
        button.setMaximumSize(button.getPreferredSize());
        button.setToolTipText(tip);
        return button;
    }

    /**
     * A press records the pointer and frame positions, each drag moves the frame by the pointer's
     * offset in screen coordinates, and a release clears the positions.
     */
    private static final class WindowDrag extends MouseAdapter {
        private final JFrame frame;
        private Point origin, frameOrigin;

        WindowDrag(JFrame frame) {
            this.frame = frame;
        }

        @Override
        public void mousePressed(MouseEvent event) {
            // Left presses while maximized record nothing, so the window cannot be dragged out of
            // its maximized bounds.
            if (SwingUtilities.isLeftMouseButton(event) && !isMaximized(frame)) {
                origin = event.getLocationOnScreen();
                frameOrigin = frame.getLocation();
            }
        }

        @Override
        public void mouseDragged(MouseEvent event) {
            // Ignores drags that began with another button or while maximized.
            if (origin == null || frameOrigin == null) return;
            var point = event.getLocationOnScreen();
            // Example: a press at 500,300 with the frame at 100,50, then the pointer at 520,290,
            // moves the frame to 120,40.
            frame.setLocation(frameOrigin.x + point.x - origin.x, frameOrigin.y + point.y - origin.y);
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            origin = null;
            frameOrigin = null;
        }
    }

    private static final class ResizeHandler implements AWTEventListener {
        private final JFrame frame;
        /**
         * Weak keys let components that leave the UI be collected while their saved cursor is
         * still recorded.
         */
        private final Map<Component, Cursor> ownCursors = new WeakHashMap<>();
        private Rectangle startBounds;
        private Point startPoint;
        /**
         * Bitmask of the edges being dragged: 1 left, 2 right, 4 top, 8 bottom.
         */
        private int edges;

        ResizeHandler(JFrame frame) {
            this.frame = frame;
        }

        @Override
        public void eventDispatched(AWTEvent raw) {
            // Keeps only mouse events from components inside this frame, since the listener sees
            // events from every window.
            if (!(raw instanceof MouseEvent event) || !(event.getSource() instanceof Component source)
                    || SwingUtilities.getWindowAncestor(source) != frame) return;
            Point point;
            try {
                // Throws while the source is not showing; such events are skipped.
                point = event.getLocationOnScreen();
            } catch (IllegalComponentStateException e) {
                return;
            }
            if (event.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(event)) {
                var hit = hitEdges(point);
                if (hit != 0 && !isMaximized(frame)) {
                    edges = hit;
                    startPoint = point;
                    startBounds = frame.getBounds();
                    // Marked consumed so that listeners checking `isConsumed` can skip a press
                    // that started a resize.
                    event.consume();
                }
            } else if (event.getID() == MouseEvent.MOUSE_DRAGGED && startBounds != null) {
                resize(point);
                event.consume();
            } else if (event.getID() == MouseEvent.MOUSE_RELEASED && startBounds != null) {
                startBounds = null;
                startPoint = null;
                edges = 0;
                event.consume();
            } else if (event.getID() == MouseEvent.MOUSE_MOVED) {
                // At an edge the component's own cursor is kept aside, and it comes back once the
                // pointer is away from the edges, so a text field keeps its text cursor.
                int hit = hitEdges(point);
                if (hit != 0) {
                    if (!ownCursors.containsKey(source))
                        ownCursors.put(source, source.isCursorSet() ? source.getCursor() : null);
                    source.setCursor(Cursor.getPredefinedCursor(cursorFor(hit)));
                } else if (ownCursors.containsKey(source)) {
                    source.setCursor(ownCursors.remove(source));
                }
            }
        }

        private int hitEdges(Point point) {
            var location = frame.getLocationOnScreen();
            int hit = 0;
            // Left is tested before right and top before bottom, so on a very narrow frame the
            // left or top edge wins. Left and top use <, right and bottom use <=. Example: for a
            // frame at x=100 with width 800, x=105 hits left (1) and x=892 hits right because
            // 900-892=8.
            if (point.x - location.x < EDGE) hit |= 1;
            else if (location.x + frame.getWidth() - point.x <= EDGE) hit |= 2;
            if (point.y - location.y < EDGE) hit |= 4;
            else if (location.y + frame.getHeight() - point.y <= EDGE) hit |= 8;
            return hit;
        }

        private void resize(Point point) {
            // Deltas are taken from the press point and applied to the start bounds on every drag,
            // so errors do not build up across events.
            int dx = point.x - startPoint.x, dy = point.y - startPoint.y;
            int x = startBounds.x, y = startBounds.y, width = startBounds.width, height = startBounds.height;
            if ((edges & 1) != 0) { x += dx; width -= dx; }
            if ((edges & 2) != 0) width += dx;
            if ((edges & 4) != 0) { y += dy; height -= dy; }
            if ((edges & 8) != 0) height += dy;
            var min = frame.getMinimumSize();
            if (width < min.width) {
                // Dragging the left edge past the minimum moves x back so the right edge stays
                // put. Example: start x=100 and width 400 with a minimum of 300, dx=150 gives
                // x=250 and width=250, then x=200 and width=300, keeping the right edge at 500.
                if ((edges & 1) != 0) x -= min.width - width;
                width = min.width;
            }
            if (height < min.height) {
                if ((edges & 4) != 0) y -= min.height - height;
                height = min.height;
            }
            frame.setBounds(x, y, width, height);
        }

        /**
         * Corners combine bits: 5 (left+top) and 10 (right+bottom) share one diagonal, while 6
         * (right+top) and 9 (left+bottom) share the other.
         */
        private int cursorFor(int hit) {
            return switch (hit) {
                case 1, 2 -> Cursor.E_RESIZE_CURSOR;
                case 4, 8 -> Cursor.N_RESIZE_CURSOR;
                case 5, 10 -> Cursor.NW_RESIZE_CURSOR;
                case 6, 9 -> Cursor.NE_RESIZE_CURSOR;
                default -> Cursor.DEFAULT_CURSOR;
            };
        }
    }

    /**
     * `kind` 0 to 3 selects minimize, maximize, restore or close, drawn as vectors in a 16x16 box.
     */
    private static final class WindowIcon implements Icon {
        static final WindowIcon MINIMIZE = new WindowIcon(0), MAXIMIZE = new WindowIcon(1),
                RESTORE = new WindowIcon(2), CLOSE = new WindowIcon(3);
        private final int kind;
        WindowIcon(int kind) { this.kind = kind; }
        @Override public int getIconWidth() { return 16; }
        @Override public int getIconHeight() { return 16; }
        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Works on a copy so the translate and stroke do not leak to the caller's graphics;
            // the copy is disposed in finally.
            var g = (Graphics2D) graphics.create();
            try {
                g.translate(x, y);
                g.setColor(component.isEnabled() ? component.getForeground() : Color.GRAY);
                g.setStroke(new BasicStroke(1.35f));
                switch (kind) {
                    case 0 -> g.draw(new Line2D.Double(3, 8, 13, 8));
                    case 1 -> g.draw(new Rectangle2D.Double(3.5, 3.5, 9, 9));
                    case 2 -> {
                        g.draw(new Rectangle2D.Double(5.5, 2.5, 8, 8));
                        g.draw(new Rectangle2D.Double(2.5, 5.5, 8, 8));
                    }
                    case 3 -> {
                        g.draw(new Line2D.Double(4, 4, 12, 12));
                        g.draw(new Line2D.Double(12, 4, 4, 12));
                    }
                    default -> throw new IllegalStateException("Unknown window control icon");
                }
            } finally {
                g.dispose();
            }
        }
    }
}
