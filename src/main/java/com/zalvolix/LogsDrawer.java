/*
 * Builds a Swing panel that places the main content, a thin clickable rail and a sliding logs pane
 * by hand. The pane has an Activity tab over the shared log text area and an Errors tab over
 * ErrorCollector's list model. One float, value, runs from 0 (collapsed) to 1 (open). A Swing
 * timer moves it along an eased curve, and each tick calls relayout, so doLayout, the shadow
 * painting, the fading viewport and the rail chevron all read the same number. When the mode
 * changes, the content panel moves between the in-window viewport and a dialog made on first use.
 * Mode, side, auto-open and dialog bounds are kept in user preferences, and listeners on both logs
 * keep unseen counts that the rail shows as a badge or a dot.
 */
package com.zalvolix;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.util.ColorFunctions;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.Path2D;
import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Collapsible "Logs" drawer beside the main content.
 *
 * <ul>
 *   <li>A slim rail sits on the right or bottom edge of the window.</li>
 *   <li>Clicking the rail slides a pane with Activity and Errors tabs out;
 *       clicking it again (or pressing Escape while floating) slides it back in.</li>
 *   <li>The pane floats over the content, docks beside it, or opens in a
 *       separate window.</li>
 * </ul>
 */
public class LogsDrawer extends JPanel {

    // Geometry ---------------------------------------------------------------

    private static final int RAIL_W  = 34;
    /**
     * Width used by paneSize on the right side only while the panel has no width yet, before the
     * first layout.
     */
    private static final int PANE_W  = 400;
    /**
     * Number of one-pixel strips the floating shadow is built from in paintChildren, which is also
     * its width in pixels.
     */
    private static final int SHADOW  = 18;
    /**
     * Length of a full 0-to-1 slide. setExpanded scales it by the distance still to go, so
     * reversing at value 0.5 takes round(280 * 0.5) = 140 ms.
     */
    private static final int DURATION_MS = 280;

    /**
     * Component laid out beside the rail. A mouse press on it or its descendants closes a floating
     * pane.
     */
    private final JComponent mainContent;
    /**
     * Shared text area: its document events drive the unseen-activity dot and the subtitle, and
     * Clear on the Activity tab empties it.
     */
    private final JTextArea logArea;
    private final ActivityFeed activity;
    private final Rail rail = new Rail();
    /**
     * Clipping window whose bounds grow with value while content inside keeps its full size, so
     * the pane slides into view rather than being squeezed.
     */
    private final JPanel viewport = new FadingPanel();
    private final JPanel content = new JPanel(new BorderLayout()) {
        // Read the surface colour on every call so it follows theme changes.
        @Override
        public Color getBackground() {
            return Surface.card();
        }
    };
    private final JTabbedPane tabs = new JTabbedPane();
    private final JLabel subtitle = new JLabel();
    private final JButton copyButton;
    /**
     * Switches errorsBody between the "empty" card and the "list" split. errorsChanged picks the
     * card from the model size.
     */
    private final CardLayout errorCards = new CardLayout();
    private final JPanel errorsBody = new JPanel(errorCards);
    private final JList<ErrorCollector.Entry> errorList;
    /**
     * Held as a field so the look-and-feel listener in the constructor can refresh this renderer's
     * delegates.
     */
    private final ErrorCardRenderer errorRenderer = new ErrorCardRenderer();
    private final JTextArea errorDetails = new JTextArea();

    /**
     * Drives tick every 15 ms while a slide runs. It is stopped at the end of each slide and
     * whenever the mode changes.
     */
    private final Timer timer;

    /**
     * Target state, which flips at once, while value trails it during a slide. Logic that asks "is
     * it open" reads expanded, and painting and layout read value.
     */
    private boolean expanded;
    private float value;                // 0 = collapsed .. 1 = expanded
    /**
     * animFrom, animTo, animStart and animDuration are written together by setExpanded and only
     * read by tick.
     */
    private float animFrom;
    private float animTo;
    private long animStart;
    private int animDuration;
    /**
     * Errors added while the Errors tab was not in view. A non-zero count draws the rail badge,
     * hides the activity dot and makes toggle open on the Errors tab.
     */
    private int unseenErrors;
    /**
     * Set when text is appended while the drawer is collapsed, and cleared on opening. The rail
     * draws it as an accent dot.
     */
    private boolean unseenActivity;

    /**
     * The caller passes the scroll pane around logArea only so it can be restyled here. Layout
     * preferences are read first because the rest of the constructor depends on mode.
     */
    public LogsDrawer(JComponent mainContent, JTextArea logArea, JScrollPane scrollPane) {
        // A null layout leaves all placement of the three children to doLayout below.
        super(null);
        this.mainContent = mainContent;
        this.logArea = logArea;
        // readEnum returns the fallback both when the key is missing and when the stored name no
        // longer matches a constant.
        mode = readEnum(PREF_MODE, Mode.class, Mode.FLOATING);
        side = readEnum(PREF_SIDE, Side.class, Side.RIGHT);

        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        logArea.setMargin(new Insets(10, 14, 10, 14));
        logArea.putClientProperty("JTextField.placeholderText",
                "Command output appears here when you connect.");

        activity = new ActivityFeed(logArea);
        // Each update is deferred to the event thread, because document events fire on whichever
        // thread edits the text. An insert can flag unseen activity; a removal only refreshes the
        // subtitle.
        logArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { SwingUtilities.invokeLater(() -> activityChanged(true)); }
            @Override public void removeUpdate(DocumentEvent e) { SwingUtilities.invokeLater(() -> activityChanged(false)); }
            @Override public void changedUpdate(DocumentEvent e) { }
        });

        // The list shows the collector's model directly, so the list, the tab badge, the subtitle
        // counts and errorsChanged all see the same entries.
        DefaultListModel<ErrorCollector.Entry> errorModel = ErrorCollector.getModel();
        errorList = new JList<>(errorModel);
        errorList.setCellRenderer(errorRenderer);
        errorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A cleared selection passes null, which showDetails turns into empty details.
        errorList.addListSelectionListener(e -> showDetails(errorList.getSelectedValue()));
        // Cell heights are cached; toggling the fixed height makes the list re-measure them.
        errorList.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                errorList.setFixedCellHeight(10);
                errorList.setFixedCellHeight(-1);
            }
        });
        JScrollPane errorListScroll = new JScrollPane(errorList);
        errorListScroll.setBorder(BorderFactory.createEmptyBorder());
        // Cards wrap to the width, so there is never a horizontal bar.
        errorListScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        errorDetails.setEditable(false);
        errorDetails.setLineWrap(true);
        errorDetails.setWrapStyleWord(true);
        errorDetails.setMargin(new Insets(10, 14, 10, 14));
        errorDetails.putClientProperty("JTextField.placeholderText",
                "Select a message to see what it means.");
        JScrollPane errorDetailsScroll = new JScrollPane(errorDetails);
        errorDetailsScroll.setBorder(BorderFactory.createEmptyBorder());

        // The list of messages, and the details of the selected one.
        errorSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, errorListScroll, errorDetailsScroll);
        // Resize weight 0.55 gives the list 55% of any extra height. applySide switches to a
        // horizontal split with an even share when the pane sits at the bottom.
        errorSplit.setResizeWeight(0.55);
        errorSplit.setBorder(BorderFactory.createEmptyBorder());
        errorSplit.setContinuousLayout(true);

        // Card names must match the strings in errorsChanged. The empty state must be the first
        // child, because errorsChanged reads component 0's visibility to tell which card showed
        // before.
        errorsBody.add(createEmptyState(), "empty");
        errorsBody.add(errorSplit, "list");

        // Auto-open defaults to on. Each toggle is written back to preferences straight away.
        autoOpen.setSelected(prefs().getBoolean(PREF_AUTO_OPEN, true));
        autoOpen.putClientProperty("FlatLaf.style", "font: -1");
        autoOpen.addActionListener(e -> prefs().putBoolean(PREF_AUTO_OPEN, autoOpen.isSelected()));

        technical.putClientProperty("FlatLaf.style", "font: -1");
        technical.setToolTipText("Also show the technical details (for support) below the explanation");
        // Toggling the technical checkbox re-renders the current selection's details with or
        // without the report.
        technical.addActionListener(e -> showDetails(errorList.getSelectedValue()));

        JButton copyReportButton = toolButton("Copy error report",
                "Copy the technical details of the selected message, to send to support (contains no passwords or keys)");
        copyReportButton.setIcon(Icons.of(Icons.Glyph.COPY));
        // The button is passed in so copyReport can relabel it briefly.
        copyReportButton.addActionListener(e -> copyReport(copyReportButton));

        JButton openFolderButton = toolButton("Open log folder",
                "Folder with the error log for support: " + ErrorCollector.logFolder());
        openFolderButton.setIcon(Icons.of(Icons.Glyph.EXTERNAL));
        openFolderButton.addActionListener(e -> openLogFolder());

        errorsBody.setOpaque(false);
        JPanel optionsRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        optionsRow.setOpaque(false);
        optionsRow.add(technical);
        optionsRow.add(copyReportButton);
        optionsRow.add(openFolderButton);
        JPanel errorFooter = new JPanel(new BorderLayout());
        errorFooter.setOpaque(false);
        errorFooter.setBorder(new EmptyBorder(4, 12, 6, 6));
        errorFooter.add(optionsRow, BorderLayout.NORTH);
        errorFooter.add(autoOpen, BorderLayout.SOUTH);

        JPanel errorsPanel = new JPanel(new BorderLayout());
        errorsPanel.setOpaque(false);
        errorsPanel.add(errorsBody, BorderLayout.CENTER);
        errorsPanel.add(errorFooter, BorderLayout.SOUTH);

        // Tab order matters: the rest of the class treats index 1 as the Errors tab and anything
        // else as Activity.
        tabs.addTab("Activity", activity);
        tabs.addTab("Errors", errorsPanel);
        tabs.putClientProperty("JTabbedPane.tabIconPlacement", SwingConstants.TRAILING);
        tabs.putClientProperty("JTabbedPane.showContentSeparator", true);
        tabs.putClientProperty("JTabbedPane.tabHeight", 34);
        // Switching tabs can clear the unseen-error count when the drawer is open on Errors, and
        // swaps the subtitle between event and error counts.
        tabs.addChangeListener(e -> {
            markSeen();
            updateSubtitle();
        });

        JLabel title = new JLabel("Logs");
        title.putClientProperty("FlatLaf.styleClass", "h3");
        subtitle.putClientProperty("FlatLaf.styleClass", "small");
        subtitle.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground");

        JPanel titles = new JPanel();
        titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        titles.add(title);
        titles.add(subtitle);

        copyButton = toolButton("Copy", "Copy the activity log, or the selected error");
        copyButton.setIcon(Icons.of(Icons.Glyph.COPY));
        copyButton.addActionListener(e -> copy());

        JButton clearButton = toolButton("Clear", "Clear the current tab");
        clearButton.setIcon(Icons.of(Icons.Glyph.CLEAR));
        clearButton.addActionListener(e -> clearCurrentTab());

        // A new popup is built on every click, so its checked items show the mode and side at that
        // moment.
        layoutButton = toolButton(null, "Pane layout: float, dock or separate window");
        layoutButton.setIcon(new LayoutIcon());
        layoutButton.addActionListener(e -> {
            JPopupMenu menu = new JPopupMenu();
            populateLayoutMenu(menu);
            menu.show(layoutButton, 0, layoutButton.getHeight());
        });

        JPanel tools = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        tools.setOpaque(false);
        tools.add(copyButton);
        tools.add(clearButton);
        tools.add(layoutButton);

        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        tabs.setOpaque(false);
        header.setBorder(new EmptyBorder(12, 14, 6, 8));
        header.add(titles, BorderLayout.CENTER);
        header.add(tools, BorderLayout.EAST);

        content.add(header, BorderLayout.NORTH);
        content.add(tabs, BorderLayout.CENTER);

        add(viewport);        // first, so it paints above the main content
        add(rail);
        add(mainContent);
        // In window mode the content is added to the dialog when window() first creates it, so
        // here it is left out of the viewport.
        if (mode != Mode.WINDOW) {
            viewport.add(content);
        }

        // A 15 ms delay gives roughly 66 frames a second during a slide.
        timer = new Timer(15, e -> tick());
        // Any change to the error model, including clearing it, refreshes the card, the tab badge,
        // the selection and the subtitle.
        errorModel.addListDataListener(new ListDataListener() {
            @Override public void intervalAdded(ListDataEvent e) { errorsChanged(); }
            @Override public void intervalRemoved(ListDataEvent e) { errorsChanged(); }
            @Override public void contentsChanged(ListDataEvent e) { errorsChanged(); }
        });
        // errorAdded handles each new entry's unseen count and the auto-open rule; the model
        // listener above handles what the list shows.
        ErrorCollector.addListener(this::errorAdded);

        // When the look and feel changes, the renderer's labels and text area are updated to the
        // new theme.
        UIManager.addPropertyChangeListener(e -> {
            if ("lookAndFeel".equals(e.getPropertyName())) {
                SwingUtilities.updateComponentTreeUI(errorRenderer);
            }
        });

        // WHEN_IN_FOCUSED_WINDOW lets Escape work wherever focus is in the window. The action
        // ignores it unless the pane is open and floating.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeLogs");
        getActionMap().put("closeLogs", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                if (expanded && mode == Mode.FLOATING) setExpanded(false, true);
            }
        });

        // applySide needs errorSplit and layoutButton, both assigned above. errorsChanged sets the
        // first card and badge, and setExpanded(false, false) snaps value to 0 without starting
        // the timer.
        applySide();
        errorsChanged();
        updateSubtitle();
        setExpanded(false, false);
    }

    // State ------------------------------------------------------------------

    public boolean isExpanded() {
        return expanded;
    }

    /** Toggles the drawer, opening it on the Errors tab if there are unseen errors. */
    public void toggle() {
        // With unseen errors, a collapsed drawer opens straight on the Errors tab instead of the
        // last tab used.
        if (!expanded && unseenErrors > 0) {
            showErrors();
        } else {
            setExpanded(!expanded, true);
        }
    }

    /** Opens the drawer on the Errors tab. */
    public void showErrors() {
        // The tab is selected before opening, so the markSeen call inside setExpanded sees Errors
        // in view and clears the unseen count.
        tabs.setSelectedIndex(1);
        setExpanded(true, true);
    }

    /**
     * Opens or closes the drawer. With animated false, value jumps to the target; in window mode
     * it also decides whether the dialog takes focus.
     */
    public void setExpanded(boolean expanded, boolean animated) {
        // Set before markSeen, which only clears the error count once expanded is true.
        this.expanded = expanded;
        if (expanded) {
            unseenActivity = false;
            markSeen();
        }
        rail.setToolTipText(expanded ? "Hide logs (Ctrl+L)" : "Show logs (Ctrl+L)");

        // The dialog has no slide, so value is held at 0. shownSize and doLayout then give the
        // pane no room, and the rail reads expanded instead.
        if (mode == Mode.WINDOW) {
            timer.stop();
            value = 0f;
            JDialog window = window();
            if (expanded) {
                // Opening - or refocusing an already-open window into view.
                window.setAutoRequestFocus(animated);
                window.setVisible(true);
                window.toFront();
            } else {
                window.setVisible(false);
            }
            relayout();
            return;
        }

        // Starting from the current value lets a reversal mid-slide carry on from where the pane
        // is instead of jumping.
        animFrom = value;
        animTo = expanded ? 1f : 0f;
        animDuration = Math.round(DURATION_MS * Math.abs(animTo - animFrom));
        animStart = System.currentTimeMillis();
        // Snaps when no animation is asked for, or when value already sits at the target and there
        // is nothing to move.
        if (!animated || animDuration == 0) {
            timer.stop();
            value = animTo;
            relayout();
        } else {
            // restart also resets a timer that is already running, so a reversal keeps one timer
            // ticking.
            timer.restart();
        }
    }

    // Layout modes -----------------------------------------------------------

    public enum Mode {
        /** Slides out over the content. */
        FLOATING,
        /** Shrinks the content instead, side by side. */
        DOCKED,
        /** Lives in its own resizable window. */
        WINDOW
    }

    public Mode getMode() {
        return mode;
    }

    public Side getSide() {
        return side;
    }

    /**
     * Moves the content panel to its new parent and reapplies the previous open state without
     * animating. Choosing the current mode does nothing.
     */
    public void setMode(Mode mode) {
        if (mode == this.mode) return;
        boolean wasExpanded = expanded;
        // Stopped first so that no tick moves value while the content changes parent.
        timer.stop();

        // Leaving window mode hides the dialog and takes the content out of it before it goes back
        // into the viewport.
        if (this.mode == Mode.WINDOW && window != null) {
            window.setVisible(false);
            window.getContentPane().remove(content);
        }

        this.mode = mode;
        prefs().put(PREF_MODE, this.mode.name());

        if (this.mode == Mode.WINDOW) {
            viewport.remove(content);
            window().getContentPane().add(content, BorderLayout.CENTER);
            // The dialog takes no room in this panel, so value is 0 whatever the open state.
            value = 0f;
        } else {
            viewport.add(content);
            // Value jumps straight to the end state so the pane reappears fully open or closed
            // with no slide.
            value = wasExpanded ? 1f : 0f;
        }

        // Cleared, then the prior state is reapplied through setExpanded with no animation. In
        // window mode this shows the dialog if the drawer was open; otherwise it lays out at the
        // value set above.
        expanded = false;
        setExpanded(wasExpanded, false);
        layoutButton.repaint();
        rail.repaint();
        // The split's size and possibly its orientation change with the move, so its divider is
        // recentred once laid out.
        resetSplitLater();
    }

    /**
     * Changes the edge the rail and pane use, saves it, and relays everything out. The current
     * side does nothing.
     */
    public void setSide(Side side) {
        if (side == this.side) return;
        this.side = side;
        prefs().put(PREF_SIDE, this.side.name());
        applySide();
        relayout();
        resetSplitLater();
    }

    /** Resets the divider of the error split once it has been laid out. */
    private void resetSplitLater() {
        // Two hops: the first waits for revalidate(), the second for real bounds.
        SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> {
            // setDividerLocation with a fraction works from the split's current size, so it is
            // skipped while the split has none, for example when hidden on another card or tab.
            if (errorSplit.getWidth() > 0 && errorSplit.getHeight() > 0) {
                errorSplit.setDividerLocation(side == Side.BOTTOM ? 0.5 : 0.55);
            }
        }));
    }

    private void applySide() {
        // The bottom side is wide and short, so list and details sit side by side there and share
        // extra space evenly.
        errorSplit.setOrientation(side == Side.BOTTOM
                ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);
        errorSplit.setResizeWeight(side == Side.BOTTOM ? 0.5 : 0.55);
        rail.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        layoutButton.repaint();
        rail.repaint();
    }

    /**
     * The layout menu. Rebuilt each time it opens so the checked items always
     * match reality.
     */
    public JMenu createLayoutMenu() {
        // This menu rebuilds its items each time it is selected, the same way layoutButton's popup
        // is built fresh on every click.
        JMenu menu = new JMenu("Logs Pane Layout");
        populateLayoutMenu(menu.getPopupMenu());
        menu.addMenuListener(new MenuListener() {
            @Override public void menuSelected(MenuEvent e) { populateLayoutMenu(menu.getPopupMenu()); }
            @Override public void menuDeselected(MenuEvent e) { }
            @Override public void menuCanceled(MenuEvent e) { }
        });
        return menu;
    }

    /**
     * Clears the menu and refills it with two radio groups, one for mode and one for side. Each
     * item's checked state is read from the fields when the menu is built.
     */
    private void populateLayoutMenu(JPopupMenu menu) {
        menu.removeAll();
        ButtonGroup modes = new ButtonGroup();
        addRadio(menu, modes, "Float over the table", mode == Mode.FLOATING, () -> setMode(Mode.FLOATING));
        addRadio(menu, modes, "Dock beside the table", mode == Mode.DOCKED, () -> setMode(Mode.DOCKED));
        addRadio(menu, modes, "Open in a separate window", mode == Mode.WINDOW, () -> setMode(Mode.WINDOW));
        menu.addSeparator();
        ButtonGroup sides = new ButtonGroup();
        addRadio(menu, sides, "Right side", side == Side.RIGHT, () -> setSide(Side.RIGHT));
        addRadio(menu, sides, "Bottom", side == Side.BOTTOM, () -> setSide(Side.BOTTOM));
    }

    /**
     * Putting the item in the group keeps only one item per group checked. The action runs the
     * matching setter, which ignores the value already in force.
     */
    private static void addRadio(JPopupMenu menu, ButtonGroup group, String text,
                                 boolean selected, Runnable action) {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(text, selected);
        item.addActionListener(e -> action.run());
        group.add(item);
        menu.add(item);
    }

    /** Edge of the window the rail and pane sit on. */
    public enum Side {
        RIGHT, BOTTOM
    }

    /**
     * Keys under the package's user preference node. Mode and side are stored by enum name, and
     * window bounds as "x,y,width,height".
     */
    private static final String PREF_AUTO_OPEN = "logs.autoOpenOnError";
    private static final String PREF_MODE = "logs.mode";
    private static final String PREF_SIDE = "logs.side";
    private static final String PREF_WINDOW_BOUNDS = "logs.windowBounds";

    private static final Color ERROR_COLOR = new Color(0xE5484D);
    private static final Color WARNING_COLOR = new Color(0xF5A524);
    /**
     * 24-hour time of day, used on error cards, in the details and in copied text.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final JCheckBox autoOpen = new JCheckBox("Open this pane when an error occurs");
    private final JButton layoutButton;
    /**
     * mode and side are set in the constructor from preferences before any layout runs. window
     * stays null until window() first needs the dialog.
     */
    private Mode mode;
    private Side side;
    private JDialog window;

    /** Adds the technical report below the explanation in the details. */
    private final JCheckBox technical = new JCheckBox("Show technical details");

    // Geometry -----------------------------------------------------------------

    /** The least the main content keeps while the pane is docked beside it. */
    private static final int MIN_MAIN_WIDTH = 460;
    /**
     * Height counterpart of MIN_MAIN_WIDTH, used when the pane sits at the bottom.
     */
    private static final int MIN_MAIN_HEIGHT = 240;
    /** The least a docked pane shrinks to. */
    private static final int MIN_DOCKED_WIDTH = 260;
    /**
     * Height counterpart of MIN_DOCKED_WIDTH for the bottom side.
     */
    private static final int MIN_DOCKED_HEIGHT = 160;

    /** Rail thickness for the current side. */
    private int railSize() {
        // The rail is 34 px wide on the right and 30 px tall at the bottom.
        return side == Side.RIGHT ? RAIL_W : 30;
    }

    /** Full size of the pane, proportional to the panel and clamped. */
    private int paneSize() {
        // On the right the pane takes 38% of the space left of the rail, kept between 300 and 480.
        // With 1000 px it gets 380. Docked, it shrinks so the content keeps minMainWidth, but
        // never below 260: with 700 px, 300 is capped at 700 - 460 = 240 and then raised to 260.
        if (side == Side.RIGHT) {
            int panelWidth = getWidth() - railSize();
            if (panelWidth <= 0) return PANE_W;
            int target = clamp(Math.round(panelWidth * 0.38f), 300, 480);
            return mode != Mode.DOCKED ? target
                    : Math.max(MIN_DOCKED_WIDTH, Math.min(target, panelWidth - minMainWidth()));
        }
        int panelHeight = getHeight() - railSize();
        // At the bottom the pane takes 42% of the height, kept between 180 and 420. A panel 600 px
        // tall leaves 570, which gives round(239.4) = 239.
        if (panelHeight <= 0) return 260;
        int target = clamp(Math.round(panelHeight * 0.42f), 180, 420);
        return mode != Mode.DOCKED ? target
                : Math.max(MIN_DOCKED_HEIGHT, Math.min(target, panelHeight - minMainHeight()));
    }

    /**
     * Keeps value within low..high. If low exceeds high, low wins.
     */
    private static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    /** How much of the pane shows right now; in a separate window none of it is here. */
    private int shownSize() {
        // The pane's open size times value. A 380 px pane at value 0.5 shows 190 px.
        return mode == Mode.WINDOW ? 0 : Math.round(paneSize() * value);
    }

    /** Children overlap while the pane floats over the content. */
    @Override
    public boolean isOptimizedDrawingEnabled() {
        // Returning false tells Swing that children overlap, so the content under a floating pane
        // is repainted along with it.
        return false;
    }

    @Override
    public Dimension getPreferredSize() {
        // A right-side rail adds to the width and a bottom rail to the height. With content that
        // wants 800 x 600 and a docked, fully open 380 px pane on the right, the result is 800 +
        // 34 + 380 = 1214 x 600.
        Dimension base = mainContent.getPreferredSize();
        // A floating pane asks for nothing - the content laid out under it is
        // meant to reach all the way to the rail.
        int size = railSize() + (mode == Mode.DOCKED ? shownSize() : 0);
        return side == Side.RIGHT
                ? new Dimension(base.width + size, base.height)
                : new Dimension(base.width, base.height + size);
    }

    // Minimum sizes ------------------------------------------------------------

    /** The least main content the drawer leaves. */
    private int minMainWidth() { return Math.max(MIN_MAIN_WIDTH, mainContent.getMinimumSize().width); }

    /**
     * Like minMainWidth: the larger of the fixed floor and what the content itself asks for.
     */
    private int minMainHeight() { return Math.max(MIN_MAIN_HEIGHT, mainContent.getMinimumSize().height); }

    /** Only a docked pane adds to the minimum, scaled by how far it is open. */
    @Override
    public Dimension getMinimumSize() {
        // The docked share grows with value, so a right-side pane half open adds round(260 * 0.5)
        // = 130 px to the minimum width.
        int shown = mode == Mode.DOCKED
                ? Math.round((side == Side.RIGHT ? MIN_DOCKED_WIDTH : MIN_DOCKED_HEIGHT) * value) : 0;
        return side == Side.RIGHT
                ? new Dimension(minMainWidth() + railSize() + shown, minMainHeight())
                : new Dimension(minMainWidth(), minMainHeight() + railSize() + shown);
    }

    /**
     * Keeps the frame from being sized below this panel's minimum, so the
     * content and a docked pane are not clipped.
     */
    private void syncWindowMinimum() {
        // Converts this panel's minimum into a frame minimum by adding whatever the frame spends
        // outside this panel. Example: a 494 x 240 minimum, a 1200 x 800 frame and this panel at
        // 1100 x 700 give 594 x 340.
        Window owner = SwingUtilities.getWindowAncestor(this);
        // Does nothing until the panel is inside a displayable window and has been given a real
        // size, since the size difference above needs both.
        if (owner == null || !owner.isDisplayable() || getWidth() <= 0 || getHeight() <= 0) return;
        Dimension own = getMinimumSize();
        Dimension needed = new Dimension(own.width + owner.getWidth() - getWidth(),
                own.height + owner.getHeight() - getHeight());
        // Only set it when it actually changes.
        if (!needed.equals(owner.getMinimumSize())) owner.setMinimumSize(needed);
    }

    // Layout -------------------------------------------------------------------

    @Override
    public void doLayout() {
        // Places rail, viewport and content from the current side, mode and value. A docked pane
        // takes space from the main content; a floating one overlaps it.
        int w = getWidth();
        int h = getHeight();
        int railW = railSize();
        int paneFull = paneSize();
        int pane = shownSize();

        if (side == Side.RIGHT) {
            int railX = w - railW;
            // The viewport sits just inside the rail and widens toward the content as value grows.
            int paneX = railX - pane;
            rail.setBounds(railX, 0, railW, h);
            viewport.setBounds(paneX, 0, pane, h);
            // Content is sized to the full pane and clipped by the viewport. The parent check
            // skips this in window mode, where the dialog's own layout sizes the content.
            if (content.getParent() == viewport) content.setBounds(0, 0, paneFull, h);

            // Only a docked pane shrinks the content. A floating one leaves it
            // full width and lets the shadow be seen against what is behind it.
            int contentRight = mode == Mode.DOCKED ? paneX : railX;
            mainContent.setBounds(0, 0, contentRight, h);
        } else {
            // The bottom side mirrors the right side on the vertical axis: rail along the bottom,
            // pane growing upward.
            int railY = h - railW;
            int paneY = railY - pane;
            rail.setBounds(0, railY, w, railW);
            viewport.setBounds(0, paneY, w, pane);
            if (content.getParent() == viewport) content.setBounds(0, 0, w, paneFull);

            int contentBottom = mode == Mode.DOCKED ? paneY : railY;
            mainContent.setBounds(0, 0, w, contentBottom);
        }
        // While fully collapsed the pane is hidden.
        viewport.setVisible(pane > 0);

        // Runs on every layout because a docked pane's minimum changes with value during a slide.
        syncWindowMinimum();
    }

    /** Paints the pane's edge line and, while floating, a soft shadow outside it. */
    @Override
    protected void paintChildren(Graphics g) {
        // Children paint first. The shadow and edge line then go on top, the shadow falling on the
        // main content just outside the viewport.
        super.paintChildren(g);
        if (!viewport.isVisible()) return;
        Rectangle pane = viewport.getBounds();
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            if (mode == Mode.FLOATING) {
                // A small feathered shadow outside the floating pane only.
                float shadowAlpha = Math.min(1f, value * 1.5f) * (FlatLaf.isLafDark() ? 0.45f : 0.13f);
                for (int i = 0; i < SHADOW; i++) {
                    // t falls from 1 to 1/18 across the strips and is cubed, so the shadow fades
                    // fast: the ninth strip out has t = 0.5, a factor of 0.125.
                    float t = 1f - i / (float) SHADOW;
                    g2.setColor(withAlpha(new Color(15, 23, 42), shadowAlpha * t * t * t));
                    if (side == Side.RIGHT) g2.fillRect(pane.x - i - 1, pane.y, 1, pane.height);
                    else g2.fillRect(pane.x, pane.y - i - 1, pane.width, 1);
                }
            }
            // A one-pixel border on the pane's inner edge, drawn for both floating and docked
            // panes.
            g2.setColor(Surface.border());
            if (side == Side.RIGHT) g2.fillRect(pane.x, pane.y, 1, pane.height);
            else g2.fillRect(pane.x, pane.y, pane.width, 1);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Kept in a field so removeNotify can remove the same listener instance that addNotify
     * registered.
     */
    private final AWTEventListener outsideClick = this::closeOnOutsideClick;

    @Override
    public void addNotify() {
        super.addNotify();
        // Listens to mouse events across the whole application while this panel is in a
        // displayable hierarchy. removeNotify takes the listener away again.
        Toolkit.getDefaultToolkit().addAWTEventListener(outsideClick, AWTEvent.MOUSE_EVENT_MASK);
    }

    @Override
    public void removeNotify() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(outsideClick);
        super.removeNotify();
    }

    private void closeOnOutsideClick(AWTEvent e) {
        // Acts only on presses while a floating pane is open. Docked and window modes ignore
        // outside clicks.
        if (e.getID() != MouseEvent.MOUSE_PRESSED || !expanded || mode != Mode.FLOATING) {
            return;
        }
        // Only presses on the main content or its descendants close the pane. Presses on the rail,
        // inside the pane or in other windows are left alone.
        if (e.getSource() instanceof Component c
                && SwingUtilities.isDescendingFrom(c, mainContent)) {
            setExpanded(false, true);
        }
    }

    // Badges -----------------------------------------------------------------

    private void activityChanged(boolean appended) {
        // Appending while collapsed lights the rail dot. Any change, including a clear, refreshes
        // the event count in the subtitle.
        if (appended && !expanded) {
            unseenActivity = true;
            rail.repaint();
        }
        updateSubtitle();
    }

    private void errorAdded(ErrorCollector.Entry entry) {
        // Counts the entry as unseen unless the drawer is open with the Errors tab selected.
        boolean current = expanded && tabs.getSelectedIndex() == 1;
        if (!current) {
            unseenErrors++;
        }
        // Only errors, never warnings, auto-open the drawer, and only when it is collapsed and the
        // checkbox is on.
        if (entry.isError() && autoOpen.isSelected() && !expanded) {
            tabs.setSelectedIndex(1);
            // In window mode, animated false tells setExpanded to show the dialog without taking
            // focus.
            setExpanded(true, mode != Mode.WINDOW);
        }
        rail.repaint();
    }

    private void errorsChanged() {
        // Runs after every model change. It picks the card, updates the tab badge, and keeps a
        // selection whenever the list is non-empty.
        int count = ErrorCollector.getModel().size();
        // CardLayout keeps only the shown card visible, so component 0 visible means the empty
        // state was on screen before this change.
        boolean wasEmpty = errorsBody.getComponent(0).isVisible();
        errorCards.show(errorsBody, count == 0 ? "empty" : "list");
        // The divider was laid out while the empty state showed - reset it for the list.
        if (wasEmpty && count > 0) resetSplitLater();
        // A new badge is made on each change; counts over 99 read "99+".
        tabs.setIconAt(1, count == 0 ? null : new CountBadge(count, ERROR_COLOR));
        if (count == 0) {
            // An empty model leaves nothing unseen and nothing to explain.
            unseenErrors = 0;
            errorDetails.setText("");
        } else if (errorList.getSelectedIndex() < 0) {
            // Selecting the first entry fires the selection listener, which fills in its details.
            errorList.setSelectedIndex(0);
        }
        updateSubtitle();
        rail.repaint();
    }

    /**
     * Clears the unseen-error count only when the Errors tab is actually in view. It is called on
     * tab changes and when the drawer opens.
     */
    private void markSeen() {
        if (expanded && tabs.getSelectedIndex() == 1) {
            unseenErrors = 0;
            rail.repaint();
        }
    }

    private void updateSubtitle() {
        // Every entry that is not an error counts as a warning. Three entries with one error read
        // "1 error, 2 warnings".
        if (tabs.getSelectedIndex() == 1) {
            int errors = 0;
            DefaultListModel<ErrorCollector.Entry> model = ErrorCollector.getModel();
            for (int i = 0; i < model.size(); i++) {
                if (model.get(i).isError()) errors++;
            }
            int warnings = model.size() - errors;
            subtitle.setText(model.isEmpty() ? "No problems found"
                    : plural(errors, "error") + ", " + plural(warnings, "warning"));
        } else {
            int count = activity.entryCount();
            // The Activity count comes from the feed. An empty feed reads "Nothing yet", and one
            // entry reads "1 event".
            subtitle.setText(count == 0 ? "Nothing yet" : plural(count, "event"));
        }
    }

    /**
     * Adds "s" for every count except 1, so 0 gives "0 events".
     */
    private static String plural(int count, String noun) {
        return count + " " + noun + (count == 1 ? "" : "s");
    }

    // Errors -------------------------------------------------------------------

    /** Shows the friendly explanation, and optionally the technical report beneath it. */
    private void showDetails(ErrorCollector.Entry entry) {
        // Builds the details text as title, message, an optional "What you can do" section, the
        // severity and time, and, with the checkbox on, the technical report.
        if (entry == null) {
            errorDetails.setText("");
            return;
        }
        StringBuilder sb = new StringBuilder()
                .append(entry.getUserTitle()).append("\n\n")
                .append(entry.getUserMessage()).append('\n');
        // The hint section is left out entirely when the hint is empty.
        if (!entry.getHint().isEmpty()) {
            sb.append("\nWhat you can do\n").append(entry.getHint()).append('\n');
        }
        sb.append('\n').append(entry.isError() ? "Error" : "Warning")
                .append(" at ").append(entry.getTime().format(TIME));
        if (technical.isSelected()) {
            sb.append("\n\n— Technical details (for support) —\n\n").append(entry.getReport());
        }
        errorDetails.setText(sb.toString());
        // Moving the caret to the start scrolls long details back to the top for each new
        // selection.
        errorDetails.setCaretPosition(0);
    }

    /**
     * Copies the technical report of the selected message, or of all messages
     * when none is selected.
     */
    private void copyReport(JButton button) {
        // Copies the selected entry's report, or every report separated by dashed lines when
        // nothing is selected. An empty list copies nothing and leaves the label alone.
        ErrorCollector.Entry entry = errorList.getSelectedValue();
        StringBuilder text = new StringBuilder();
        if (entry != null) {
            text.append(entry.getReport());
        } else {
            // Nothing picked - offer the whole list rather than do nothing.
            DefaultListModel<ErrorCollector.Entry> model = ErrorCollector.getModel();
            for (int i = 0; i < model.size(); i++) {
                text.append(model.get(i).getReport()).append("\n----------------------------------------\n");
            }
        }
        if (text.length() == 0) return;
        Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(text.toString()), null);
        // A click while "Copied!" shows leaves the label to the first click's timer.
        if ("Copied!".equals(button.getText())) return;
        // The current label is saved and restored after 1.2 s by a one-shot timer.
        String original = button.getText();
        button.setText("Copied!");
        Timer reset = new Timer(1200, e -> button.setText(original));
        reset.setRepeats(false);
        reset.start();
    }

    /** Opens the folder with the error log, creating it if needed. */
    private void openLogFolder() {
        // The folder is created first so there is something to open. Any failure, including an
        // unsupported desktop, is logged as a warning and not shown to the user.
        File folder = ErrorCollector.logFolder();
        folder.mkdirs();
        try {
            Desktop.getDesktop().open(folder);
        } catch (Exception e) {
            Logger.getLogger(LogsDrawer.class.getName())
                    .log(Level.WARNING, "Could not open the log folder {0}", folder);
        }
    }

    // Actions ------------------------------------------------------------------

    private void copy() {
        // On Errors this copies one line per entry as time, title, message and hint, limited to
        // the selected entry if there is one. On Activity the feed supplies the text.
        String text;
        if (tabs.getSelectedIndex() == 1) {
            // A selection scopes the copy - that is what picking one is for. No
            // selection means the whole list, so Copy never silently does nothing.
            ErrorCollector.Entry selected = errorList.getSelectedValue();
            StringBuilder sb = new StringBuilder();
            DefaultListModel<ErrorCollector.Entry> model = ErrorCollector.getModel();
            for (int i = 0; i < model.size(); i++) {
                ErrorCollector.Entry e = model.get(i);
                // Compares by identity, so only the selected instance itself is kept.
                if (selected != null && e != selected) continue;
                sb.append(e.getTime().format(TIME)).append("  ")
                        .append(e.getUserTitle()).append(": ").append(e.getUserMessage())
                        .append(e.getHint().isEmpty() ? "" : " " + e.getHint()).append('\n');
            }
            text = sb.toString();
        } else {
            text = activity.copyText();
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        // The label is set back to the fixed text "Copy" after 1.2 s.
        copyButton.setText("Copied!");
        Timer reset = new Timer(1200, e -> copyButton.setText("Copy"));
        reset.setRepeats(false);
        reset.start();
    }

    private void clearCurrentTab() {
        // Clearing the collector fires the model listener, which switches to the empty card.
        // Clearing the text area fires a removal, which refreshes the activity subtitle.
        if (tabs.getSelectedIndex() == 1) {
            ErrorCollector.clear();
        } else {
            logArea.setText("");
        }
    }

    /**
     * Assigned in the constructor before applySide and resetSplitLater first read it.
     */
    private final JSplitPane errorSplit;

    private static JButton toolButton(String text, String tip) {
        // Flat toolbar-style buttons that cannot take focus, so clicking them leaves keyboard
        // focus where it was.
        JButton b = new JButton(text);
        b.setToolTipText(tip);
        b.setFocusable(false);
        b.putClientProperty("JButton.buttonType", "toolBarButton");
        return b;
    }

    /**
     * Builds the "No errors" card: a check icon, a heading and a muted wrapping hint, centred in a
     * column.
     */
    private static JComponent createEmptyState() {
        JLabel icon = new JLabel(new CheckIcon());
        icon.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel heading = new JLabel("No errors");
        heading.putClientProperty("FlatLaf.styleClass", "h4");
        heading.setAlignmentX(Component.CENTER_ALIGNMENT);

        WrapText hint = new WrapText(
                "Errors from the app and from AWS commands will show up here.", true);
        hint.muted();
        hint.setAlignmentX(Component.CENTER_ALIGNMENT);

        JPanel column = new JPanel();
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        column.setOpaque(false);
        column.add(icon);
        column.add(Box.createVerticalStrut(10));
        column.add(heading);
        column.add(Box.createVerticalStrut(4));
        column.add(hint);

        // A wrapper that hands the column its full width, so the wrapping hint
        // is centred as a block.
        JPanel holder = new JPanel(new GridBagLayout());
        holder.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        // Horizontal fill with weight 1 stretches the column to the holder's width minus 24 px
        // each side, while it stays vertically centred.
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1;
        gc.insets = new Insets(0, 24, 0, 24);
        holder.add(column, gc);
        return holder;
    }

    // Persistence --------------------------------------------------------------

    private static Preferences prefs() {
        // All keys live in the user preference node for this class's package.
        return Preferences.userNodeForPackage(LogsDrawer.class);
    }

    private static <E extends Enum<E>> E readEnum(String key, Class<E> type, E fallback) {
        try {
            // A missing key returns the fallback's own name, and a stored name that matches no
            // constant throws IllegalArgumentException, which is caught below.
            return Enum.valueOf(type, prefs().get(key, fallback.name()));
        } catch (IllegalArgumentException ignore) {
            return fallback;
        }
    }

    // Helpers ------------------------------------------------------------------

    private static Color ui(String key, Color fallback) {
        // Returns the theme colour for the key, or the fallback when the look and feel defines
        // none.
        Color c = UIManager.getColor(key);
        return c != null ? c : fallback;
    }

    /**
     * Alpha is clamped to 0..1 and scaled to 0..255: 0.08 gives round(20.4) = 20.
     */
    private static Color withAlpha(Color c, float alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(),
                Math.round(255 * Math.max(0f, Math.min(1f, alpha))));
    }

    /**
     * Antialiasing on for shapes, plus the desktop's own text hints when the toolkit provides them
     * as a map, and plain text antialiasing otherwise.
     */
    private static void setupGraphics(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        Object hints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if (hints instanceof Map<?, ?> map) {
            g2.addRenderingHints(map);
        } else {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
    }

    private static Font labelFont() {
        Font f = UIManager.getFont("Label.font");
        // Falls back to 12 pt plain sans-serif when the look and feel defines no label font.
        return f != null ? f : new Font("SansSerif", Font.PLAIN, 12);
    }

    /** Toolbar icon picturing the current layout mode and side. */
    private final class LayoutIcon implements Icon {
        /**
         * Reads the outer mode and side on each paint, which is why setMode and applySide repaint
         * layoutButton.
         */
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                setupGraphics(g2);
                Color ink = ui("Label.foreground", Color.DARK_GRAY);
                g2.setStroke(new BasicStroke(1.3f));
                g2.setColor(ink);
                if (mode == Mode.WINDOW) {
                    // Two small overlapping windows.
                    g2.drawRoundRect(x + 1, y + 4, 10, 9, 3, 3);
                    // The front window is filled with the panel colour first so the back window's
                    // outline does not show through it.
                    g2.setColor(ui("Panel.background", Color.WHITE));
                    g2.fillRoundRect(x + 5, y + 1, 11, 9, 3, 3);
                    g2.setColor(ink);
                    g2.drawRoundRect(x + 5, y + 1, 10, 9, 3, 3);
                    return;
                }
                // The window with the pane sitting over or beside it.
                g2.drawRoundRect(x + 1, y + 2, 14, 12, 3, 3);
                // The pane strip is fainter for floating and stronger for docked, and sits on the
                // right or bottom edge of the window outline.
                g2.setColor(withAlpha(ink, mode == Mode.FLOATING ? 0.45f : 0.85f));
                if (side == Side.RIGHT) g2.fillRect(x + 10, y + 3, 4, 11);
                else g2.fillRect(x + 2, y + 10, 13, 4);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            // A fixed 17 x 16 box that holds the 14 x 12 window outline and the overlapping pair.
            return 17;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }

    /** The separate "RackHatch - Logs" window, created on first use; closing it only hides it. */
    private JDialog window() {
        // The owner is whatever window holds this panel at first use, which may be none. Icons are
        // copied from it when there is one.
        if (window == null) {
            Window owner = SwingUtilities.getWindowAncestor(this);
            window = new JDialog(owner, "RackHatch - Logs", Dialog.ModalityType.MODELESS);
            // Hiding instead of disposing keeps the dialog and the content inside it for the next
            // time it opens.
            window.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            if (owner != null) window.setIconImages(owner.getIconImages());
            window.setBounds(initialWindowBounds(owner));
            window.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Closing from the title bar skips setExpanded, so the state, tooltip and rail
                    // are updated here. value is already 0 in window mode.
                    expanded = false;
                    rail.setToolTipText("Show logs (Ctrl+L)");
                    rail.repaint();
                }
            });
            // Started in window mode, the content goes into the window when it is first made.
            if (mode == Mode.WINDOW) window.getContentPane().add(content, BorderLayout.CENTER);
            // Every move or resize is written to preferences so the dialog reopens where it was
            // left.
            window.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentMoved(ComponentEvent e) {
                    saveWindowBounds();
                }

                @Override
                public void componentResized(ComponentEvent e) {
                    saveWindowBounds();
                }
            });
        }
        return window;
    }

    /** Remembered bounds if still valid, else a default size near the owner's right edge. */
    private Rectangle initialWindowBounds(Window owner) {
        // Parses the saved "x,y,width,height". Too few parts or non-numbers throw a
        // RuntimeException and fall back to the default.
        String saved = prefs().get(PREF_WINDOW_BOUNDS, null);
        if (saved != null) {
            try {
                String[] p = saved.split(",");
                Rectangle bounds = new Rectangle(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                        Integer.parseInt(p[2]), Integer.parseInt(p[3]));
                // Saved on another monitor? Only honour it if it still lands somewhere.
                GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
                Rectangle desktop = env.getMaximumWindowBounds();
                // Saved bounds are used only if they are at least 300 x 200 and overlap the usable
                // desktop area.
                if (bounds.width >= 300 && bounds.height >= 200 && desktop.intersects(bounds)) {
                    return bounds;
                }
            } catch (RuntimeException ignore) {
                // Fall through to the default.
            }
        }
        // Default is 480 x 600. With an owner it starts 40 px in from the owner's right edge and
        // 40 px below its top, so it overlaps the frame slightly.
        Rectangle b = new Rectangle(0, 0, 480, 600);
        if (owner != null) {
            b.x = owner.getX() + owner.getWidth() - 40;
            b.y = owner.getY() + 40;
        }
        return b;
    }

    private void saveWindowBounds() {
        // Ignores events while the dialog is hidden, so its bounds are only saved from a dialog on
        // screen.
        if (window == null || !window.isShowing()) return;
        Rectangle b = window.getBounds();
        prefs().put(PREF_WINDOW_BOUNDS, b.x + "," + b.y + "," + b.width + "," + b.height);
    }

    private void tick() {
        // t is the elapsed fraction of the slide, capped at 1. Opening from 0 over 280 ms, at 70
        // ms t = 0.25, which eases to 4 * 0.25³ = 0.0625.
        float t = Math.min(1f, (float) (System.currentTimeMillis() - animStart) / animDuration);
        value = animFrom + (animTo - animFrom) * easeInOutCubic(t);
        // The last frame sets value exactly to the target, whatever rounding the curve left, and
        // stops the timer.
        if (t >= 1f) {
            value = animTo;
            timer.stop();
        }
        relayout();
    }

    /**
     * Cubic ease in the first half and its mirror in the second, meeting at 0.5 when t = 0.5. t =
     * 0.75 gives 1 - 0.5³ / 2 = 0.9375.
     */
    private static float easeInOutCubic(float t) {
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    /**
     * revalidate reruns doLayout and sizing through Swing, and repaint redraws the shadow and rail
     * with the new value.
     */
    private void relayout() {
        revalidate();
        repaint();
    }

    /** Coloured dot with a white "!" marking a message's severity. */
    private static final class SeverityIcon implements Icon {
        /**
         * Matches ICON in the card renderer, which lays out a 20 px icon cell.
         */
        private static final int SIZE = 20;
        /**
         * Mutable because one instance serves every cell: the renderer sets the colour per entry
         * just before the cell is painted.
         */
        private Color color = ERROR_COLOR;

        void setColor(Color color) {
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                setupGraphics(g2);
                g2.setColor(color);
                g2.fillOval(x, y, SIZE, SIZE);
                g2.setColor(Color.WHITE);
                // A short rounded bar above a small dot form the white mark on the coloured disc.
                g2.fillRoundRect(x + SIZE / 2 - 1, y + 5, 3, 7, 3, 3);
                g2.fillOval(x + SIZE / 2 - 1, y + 14, 3, 3);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }

    // Paint components -----------------------------------------------------------

    /** Fades its children in and out with the slide. */
    private final class FadingPanel extends JPanel {
        /**
         * A null layout, since doLayout on the drawer gives the content its bounds inside this
         * panel.
         */
        FadingPanel() {
            super(null);
        }

        @Override
        protected void paintChildren(Graphics g) {
            // A fully open pane paints without a composite.
            if (value >= 1f) {
                super.paintChildren(g);
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                // Opacity runs ahead of the slide by 20%, so the content is fully opaque from
                // value 0.83 onward. At 0.5 it paints at 0.6.
                g2.setComposite(AlphaComposite.SrcOver.derive(
                        Math.max(0f, Math.min(1f, value * 1.2f))));
                super.paintChildren(g2);
            } finally {
                g2.dispose();
            }
        }
    }

    /** The clickable strip on the window edge that opens and closes the pane. */
    private final class Rail extends JComponent {
        private static final String LABEL = "LOGS";
        /**
         * Set while the pointer is over the rail. It draws the hover highlight and darkens the
         * label.
         */
        private boolean hover;

        Rail() {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only the left button toggles; other buttons are ignored.
                    if (SwingUtilities.isLeftMouseButton(e)) toggle();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                setupGraphics(g2);
                boolean vertical = side == Side.RIGHT;
                int w = getWidth();
                int h = getHeight();
                int mid = (vertical ? w : h) / 2;
                boolean dark = FlatLaf.isLafDark();
                Color background = ui("Panel.background", Color.LIGHT_GRAY);
                Color ink = ui("Label.foreground", Color.DARK_GRAY);
                Color muted = ui("Label.disabledForeground", Color.GRAY);
                Color accent = ui("Component.accentColor", new Color(0x2F80ED));
                // In window mode value stays 0, so the open state comes from expanded and jumps
                // rather than slides.
                float open = mode == Mode.WINDOW ? (expanded ? 1f : 0f) : value;

                // The background is made slightly lighter on dark themes and slightly darker on
                // light ones, to set it off from the panel.
                g2.setColor(dark ? ColorFunctions.lighten(background, 0.025f)
                        : ColorFunctions.darken(background, 0.03f));
                g2.fillRect(0, 0, w, h);
                g2.setColor(ui("Component.borderColor", ui("Separator.foreground", Color.GRAY)));
                if (vertical) g2.fillRect(0, 0, 1, h);
                else g2.fillRect(0, 0, w, 1);

                // Label font one point smaller, bold, with letter spacing added through
                // TextAttribute.TRACKING.
                Font font = labelFont().deriveFont(Font.BOLD, labelFont().getSize2D() - 1f)
                        .deriveFont(Map.of(TextAttribute.TRACKING, 0.14f));
                FontMetrics fm = g2.getFontMetrics(font);
                boolean badge = unseenErrors > 0;
                // The label starts further along when a badge is shown, leaving room for the
                // chevron at 22 px and the badge at 36 px.
                int labelStart = badge ? 66 : 44;
                int labelLength = fm.stringWidth(LABEL);
                // The hover highlight covers from the chevron to 10 px past the end of the label.
                int hoverLength = labelStart + labelLength + 10;

                if (hover) {
                    g2.setColor(ui("Button.toolbar.hoverBackground", withAlpha(ink, 0.08f)));
                    if (vertical) g2.fillRoundRect(4, 6, w - 8, hoverLength - 6, 12, 12);
                    else g2.fillRoundRect(6, 4, hoverLength - 6, h - 8, 12, 12);
                }
                // Accent bar beside the label, as strong as the pane is open.
                if (open > 0f) {
                    // The accent bar's opacity equals how far the pane is open.
                    g2.setColor(withAlpha(accent, open));
                    if (vertical) g2.fillRoundRect(2, labelStart - 4, 3, labelLength + 8, 3, 3);
                    else g2.fillRoundRect(labelStart - 4, 2, labelLength + 8, 3, 3, 3);
                }

                Color labelColor = hover || expanded ? ink : muted;
                g2.setColor(labelColor);
                g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Chevron that turns around as the pane opens.
                Path2D chevron = new Path2D.Float();
                chevron.moveTo(2.5, -5);
                chevron.lineTo(-2.5, 0);
                chevron.lineTo(2.5, 5);
                Graphics2D arrow = (Graphics2D) g2.create();
                // At the bottom the chevron is turned 90° first. When closed it points left on the
                // right side and up at the bottom, toward where the pane opens, and value turns it
                // a half turn as the pane opens.
                if (vertical) {
                    arrow.translate(mid, 22);
                } else {
                    arrow.translate(22, mid);
                    arrow.rotate(Math.PI / 2);
                }
                arrow.rotate(Math.PI * open);
                arrow.draw(chevron);
                arrow.dispose();

                // The activity dot shows only while collapsed and only without an error badge,
                // which takes its place.
                if (!expanded && unseenActivity && !badge) {
                    g2.setColor(accent);
                    if (vertical) g2.fillOval(mid + 6, 12, 6, 6);
                    else g2.fillOval(28, mid - 9, 6, 6);
                }
                if (badge) {
                    CountBadge count = new CountBadge(unseenErrors, ERROR_COLOR);
                    // The badge is centred across the rail and placed 36 px along it.
                    if (vertical) count.paintIcon(this, g2, mid - count.getIconWidth() / 2, 36);
                    else count.paintIcon(this, g2, 36, mid - count.getIconHeight() / 2);
                }

                g2.setFont(font);
                g2.setColor(labelColor);
                // Centres the band between ascent and descent on the rail's middle. On the right
                // side the text is rotated a quarter turn, so it reads top to bottom starting at
                // labelStart.
                double textX = mid - (fm.getAscent() - fm.getDescent()) / 2.0;
                if (vertical) {
                    g2.translate(textX, labelStart);
                    g2.rotate(Math.PI / 2);
                    g2.drawString(LABEL, 0, 0);
                } else {
                    g2.drawString(LABEL, labelStart,
                            Math.round(mid + (fm.getAscent() - fm.getDescent()) / 2f));
                }
            } finally {
                g2.dispose();
            }
        }
    }

    /** Rounded count pill, used on the Errors tab and the rail. */
    private static final class CountBadge implements Icon {
        private static final int HEIGHT = 16;
        private final String text;
        private final Color color;
        private final Font font;

        CountBadge(int count, Color color) {
            // Counts above 99 show as "99+", which keeps the pill from growing without end.
            this.text = count > 99 ? "99+" : String.valueOf(count);
            this.color = color;
            Font base = labelFont();
            // Bold and two points smaller than the label font, to fit the 16 px pill.
            this.font = base.deriveFont(Font.BOLD, base.getSize2D() - 2f);
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                setupGraphics(g2);
                int w = getIconWidth();
                g2.setColor(color);
                g2.fillRoundRect(x, y, w, HEIGHT, HEIGHT, HEIGHT);
                g2.setColor(Color.WHITE);
                g2.setFont(font);
                FontMetrics fm = g2.getFontMetrics();
                // Text is centred both ways inside the pill.
                int tx = x + (w - fm.stringWidth(text)) / 2;
                int ty = y + (HEIGHT - fm.getHeight()) / 2 + fm.getAscent();
                g2.drawString(text, tx, ty);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            // Width is measured without any component's graphics, with antialiased fractional
            // metrics. It is 10 px wider than the text but never below 16, so a single digit gives
            // a round pill.
            FontRenderContext frc = new FontRenderContext(null, true, true);
            return Math.max(HEIGHT, (int) Math.ceil(font.getStringBounds(text, frc).getWidth()) + 10);
        }

        @Override
        public int getIconHeight() {
            return HEIGHT;
        }
    }

    /** Green check for the empty Errors state. */
    private static final class CheckIcon implements Icon {
        /**
         * The 44 px circle holds the check path drawn at fixed offsets inside it.
         */
        private static final int SIZE = 44;

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                setupGraphics(g2);
                Color green = new Color(0x2ECC71);
                g2.setColor(withAlpha(green, 0.18f));
                g2.fillOval(x, y, SIZE, SIZE);
                g2.setColor(green);
                g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                Path2D tick = new Path2D.Float();
                tick.moveTo(x + 13, y + 23);
                tick.lineTo(x + 19, y + 29);
                tick.lineTo(x + 31, y + 16);
                g2.draw(tick);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }

    /**
     * The error card: severity icon, title with the time, up to three lines of
     * message and the hint below. Laid out by hand so the message wraps to the
     * list width and the list never scrolls sideways.
     */
    private static final class ErrorCardRenderer extends JPanel
            implements ListCellRenderer<ErrorCollector.Entry> {

        /**
         * PAD sets the card's side padding, GAP the space between icon and text, and ICON the icon
         * cell, which matches SeverityIcon.SIZE.
         */
        private static final int PAD = 12;
        private static final int GAP = 10;
        private static final int ICON = 20;
        /** At most this many lines of the message are shown. */
        private static final int MAX_MESSAGE_LINES = 3;
        /** Hard cap on the shown text, whatever the width estimate says. */
        private static final int MAX_MESSAGE_CHARS = 400;

        private final SeverityIcon severity = new SeverityIcon();
        private final JLabel icon = new JLabel(severity);
        private final JLabel title = new JLabel();
        private final JLabel time = new JLabel();
        private final JTextArea message = new JTextArea();
        private final JLabel hint = new JLabel();
        /** Width the message wraps to, set per cell from the list width. */
        private int textWidth = 260;

        ErrorCardRenderer() {
            // A null layout; doLayout below places the five children by hand.
            super(null);
            title.putClientProperty("FlatLaf.styleClass", "semibold");
            time.putClientProperty("FlatLaf.styleClass", "small");
            hint.putClientProperty("FlatLaf.styleClass", "small");
            message.setLineWrap(true);
            message.setWrapStyleWord(true);
            message.setEditable(false);
            message.setOpaque(false);
            message.setBorder(BorderFactory.createEmptyBorder());
            message.setMargin(new Insets(0, 0, 0, 0));
            add(icon);
            add(title);
            add(time);
            add(message);
            add(hint);
        }

        @Override
        public void updateUI() {
            // The super constructor calls updateUI before the fields are assigned, hence the null
            // check on message.
            super.updateUI();
            // A look-and-feel change resets these; keep the message transparent and
            // borderless. The null check covers the call from the super constructor.
            if (message != null) {
                message.setOpaque(false);
                message.setBorder(BorderFactory.createEmptyBorder());
                message.setMargin(new Insets(0, 0, 0, 0));
            }
        }

        @Override
        public Component getListCellRendererComponent(
                JList<? extends ErrorCollector.Entry> list, ErrorCollector.Entry entry,
                int index, boolean selected, boolean cellHasFocus) {

            // The border is rebuilt for every cell, so the separator colour follows the current
            // theme. Its insets are 10 px top and bottom plus the 1 px line, and 12 px at the
            // sides.
            setBorder(new CompoundBorder(
                    new MatteBorder(0, 0, 1, 0, ui("Separator.foreground", Color.LIGHT_GRAY)),
                    new EmptyBorder(PAD - 2, PAD, PAD - 2, PAD)));

            Insets in = getInsets();
            // Text width is the list width minus the side insets, the icon and the gap. A 400 px
            // list gives 400 - 24 - 20 - 10 = 346. Before the list has a width, 360 is used, and
            // the result never drops below 120.
            textWidth = Math.max(120, (list.getWidth() > 0 ? list.getWidth() : 360)
                    - in.left - in.right - ICON - GAP);

            severity.setColor(entry.isError() ? ERROR_COLOR : WARNING_COLOR);
            title.setText(entry.getUserTitle());
            time.setText(entry.getTime().format(TIME));
            message.setFont(list.getFont());
            // The exact wrap width is only known once laid out, so cap the text by
            // an estimate of what fits in the shown lines, and by a hard limit.
            String full = entry.getUserMessage().replaceAll("\\s+", " ").trim();
            // The width of "n" stands in for an average character, with 5 px as a floor.
            int avgChar = Math.max(5, message.getFontMetrics(message.getFont()).charWidth('n'));
            int limit = Math.min(MAX_MESSAGE_CHARS,
                    (int) ((textWidth / avgChar) * MAX_MESSAGE_LINES * 0.85));
            if (full.length() > limit) {
                // Keeps limit - 1 characters and adds an ellipsis, so the shown text never exceeds
                // the limit.
                full = full.substring(0, Math.max(0, limit - 1)).trim() + "…";
            }
            message.setText(full);
            // Whitespace is collapsed before the check, so a blank message hides the text area and
            // messageHeight gives it no room.
            message.setVisible(!full.isEmpty());
            hint.setText(entry.getHint());
            hint.setVisible(!entry.getHint().isEmpty());

            Color background;
            Color ink;
            Color muted;
            if (selected) {
                // A focused list uses its selection colours. Without focus the theme's inactive
                // selection colours are used, falling back to the list's own. The muted labels
                // take the selection ink for contrast.
                boolean focused = list.isFocusOwner();
                background = focused ? list.getSelectionBackground()
                        : ui("List.selectionInactiveBackground", list.getSelectionBackground());
                ink = focused ? list.getSelectionForeground()
                        : ui("List.selectionInactiveForeground", list.getForeground());
                muted = ink;
            } else {
                background = list.getBackground();
                ink = list.getForeground();
                muted = ui("Label.disabledForeground", Color.GRAY);
            }
            setBackground(background);
            title.setForeground(ink);
            message.setForeground(ink);
            time.setForeground(muted);
            hint.setForeground(muted);

            // Marks the reused panel for a fresh layout, since the same instance is stamped for
            // every row.
            invalidate();
            return this;
        }

        private int titleRowHeight() {
            // At least 20 px, the icon's height, so the icon never overhangs a short title row.
            return Math.max(20, Math.max(title.getPreferredSize().height, time.getPreferredSize().height));
        }

        private int messageHeight() {
            if (!message.isVisible()) return 0;
            // Giving the text area the wrap width first makes its preferred height count wrapped
            // lines. The large height only keeps it from limiting that measure.
            message.setSize(textWidth, Short.MAX_VALUE);
            int wanted = message.getPreferredSize().height;
            int line = message.getFontMetrics(message.getFont()).getHeight();
            // Capped at three lines: a message wanting 5 lines of 16 px is held to 48 px.
            return Math.min(wanted, line * MAX_MESSAGE_LINES);
        }

        private int hintHeight() {
            // The extra 2 px matches the gap doLayout leaves above the hint.
            return hint.isVisible() ? hint.getPreferredSize().height + 2 : 0;
        }

        @Override
        public Dimension getPreferredSize() {
            Insets in = getInsets();
            // Height is the border insets plus title row, 2 px gap, capped message and hint. With
            // a 20 px row, two 16 px lines and a 16 px hint: 11 + 20 + 2 + 32 + 18 + 10 = 93.
            int height = in.top + titleRowHeight() + 2 + messageHeight() + hintHeight() + in.bottom;
            // Width never bites: doLayout wraps the text to whatever width it is given.
            return new Dimension(40, height);
        }

        @Override
        public void doLayout() {
            Insets in = getInsets();
            int x0 = in.left;
            int y = in.top;
            int innerWidth = getWidth() - in.left - in.right;
            int textX = x0 + ICON + GAP;
            // Text width comes from the actual cell width here, with a 40 px floor, while
            // messageHeight uses the estimate in textWidth.
            int textW = Math.max(40, innerWidth - ICON - GAP);

            int rowH = titleRowHeight();
            icon.setBounds(x0, y, ICON, ICON);

            Dimension timeSize = time.getPreferredSize();
            // Time is right-aligned at its preferred width. The title gets what is left, less an 8
            // px gap, and never a negative width.
            time.setBounds(textX + textW - timeSize.width, y, timeSize.width, rowH);
            title.setBounds(textX, y, Math.max(0, textW - timeSize.width - 8), rowH);

            y += rowH + 2;
            int messageHeight = messageHeight();
            message.setBounds(textX, y, textW, messageHeight);

            y += messageHeight;
            if (hint.isVisible()) {
                hint.setBounds(textX, y + 2, textW, hint.getPreferredSize().height);
            }
        }
    }
}
