package com.zalvolix;

import com.formdev.flatlaf.FlatClientProperties;
import com.zalvolix.utils.SessionInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.DefaultCaret;

// ─────────────────────────────────────────────────────────────────────────────
//  MainUI — the main window: a sidebar (environments + Sessions + Settings +
//  License/About) next to a content area with the status hero, stat cards and
//  the server table of the selected environment.
// ─────────────────────────────────────────────────────────────────────────────
public class MainUI extends javax.swing.JFrame implements SessionsUI.Host, InlineDialog.Host {

    /**
     * Code throughout addresses these columns by index 0–5. Action (5) holds the row's button
     * label, which also acts as its busy state.
     */
    private static final String[] COLUMNS = {
        "Name", "Instance", "Port", "Username", "Password", "Action"
    };

    // ── Local-port allocation ────────────────────────────────────────────────
    // Fallback port range that disconnectAll() always releases, in addition to
    // the ports of the configured servers.
    private static final int LEGACY_PORT_FROM = 55604;
    /**
     * The range is inclusive: 55604 to 55621 is 18 ports.
     */
    private static final int LEGACY_PORT_TO   = 55621;
    // Minimum content height (px).
    private static final int MIN_CONTENT_HEIGHT = 560;

    // The live sessions opened by this app (shared with SessionsUI).
    final List<SessionInfo> sessionInfos = new java.util.concurrent.CopyOnWriteArrayList<>();
    // sessionId → the Credential that opened it (its owning tab's AWS account),
    // so closing a session terminates it with the RIGHT credentials.
    private final Map<String, AppConfig.Credential> sessionCredentials = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Maps a trimmed instance id to the "Connecting >>>" or "Disconnecting >>>" label shown while
     * work is in flight. Other code compares these exact strings.
     */
    private final Map<String, String> busyTargets = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Counts nested loader on/off calls made from any thread. See showLoader.
     */
    private final AtomicInteger loaderCount = new AtomicInteger();
    /**
     * Worker threads read config (connect, close, exit) while the EDT replaces it after Settings
     * or Refresh.
     */
    private volatile AppConfig config;
    // One "tab" = an environment (e.g. Develop/Staging/Production): its servers
    private final List<EnvTab> envTabs = new ArrayList<>();

    // ── Layout ───────────────────────────────────────────────────────────────
    // The side "logs drawer" holding the action log.
    private LogsDrawer logsDrawer;
    private SessionsUI sessionsUI;  // lazily created, refreshed in place on every session change
    private final SideNav nav = new SideNav();
    private final PageStack pages = new PageStack();   // persistent card deck (one page per environment)
    private final StatusHero hero = new StatusHero();
    private final StatCard statServers = new StatCard("Servers", Icons.Glyph.SERVER, new Color(0x3B82F6));
    private final StatCard statConnected = new StatCard("Active sessions", Icons.Glyph.PLUG, new Color(0x10B981));
    private final StatCard statEnvironments = new StatCard("Environments", Icons.Glyph.GLOBE, new Color(0x8B5CF6));
    private final StatCard statLicense = new StatCard("License", Icons.Glyph.KEY, new Color(0xF59E0B));
    private final JLabel cardTitle = new JLabel();
    private final JLabel cardSubtitle = new JLabel();
    private final JLabel statusText = new JLabel("Ready");
    private SideNav.Item sessionsItem;
    private SideNav.Item licenseItem;
    private JComponent toastAnchor;

    // ── Main view: dashboard ↔ in-window page (one at a time) ────────────────
    // Settings/Sessions/License/About and the server form open INSIDE the main
    // window; `views` swaps between the dashboard and the current page.
    private final PageStack views = new PageStack();   // dashboard ↔ page
    private final PageFrame pageFrame = new PageFrame(); // hosts the current inline page
    private JComponent dashboard;                      // the dashboard content
    private InlineDialog currentPage;                  // the page open in the center, if any

    private static final String DASHBOARD = "#dashboard";
    private static final String PAGE = "#page";

    /**
     * The id of the environment shown in the content card, or null when there is none.
     */
    private String selectedEnvId;

    private static final class EnvTab {

        final AppConfig.Environment env;
        final JTable table = new JTable();
        // Each environment's pane is a CardLayout: its server table, or (when it
        // has no servers yet) a friendly empty state with a one-click "Add server".
        final CardLayout cards = new CardLayout();
        final JPanel panel = new JPanel(cards);

        EnvTab(AppConfig.Environment env) {
            this.env = env;
        }

        /**
         * Show the table when the loaded model has servers, else the empty-state
         * card.
         */
        void showContent() {
            // "table" and "empty" must match the card names used when rebuildTabs fills the panel.
            cards.show(panel, table.getModel() != null && table.getModel().getRowCount() > 0 ? "table" : "empty");
        }
    }
    private final JButton editButton = new JButton("Edit", Icons.of(Icons.Glyph.EDIT));

    /**
     * Surface the free trial / activation state when the app opens.
     */
    private void checkLicenseOnStart() {
        // An online refresh starts only for a signed-in user with no online check already pending.
        // The check below uses the cached state either way.
        LicenseManager lm = LicenseManager.get();
        // Refresh the plan in the background when no online check is pending;
        // if the cached plan blocks use, show the license screen right away.
        if (lm.isSignedIn() && !lm.needsOnlineCheck()) {
            lm.refreshInBackground();
        }
        if (!lm.allowsUse()) {
            LicenseUI.open(this);
        }
    }

    /**
     * Re-check the plan and open the license UI if it doesn't allow connecting.
     */
    private boolean requireLicense() {
        LicenseManager lm = LicenseManager.get();
        if (lm.allowsUse()) {
            return true;
        }
        LicenseUI.open(this);
        // The state is read again after the license screen is opened, so an activation done there
        // lets the action continue.
        return LicenseManager.get().allowsUse();
    }

    /**
     * Reflect the license state in the sidebar account row.
     */
    private void updateLicenseButton() {
        LicenseManager lm = LicenseManager.get();
        Entitlement e = lm.entitlement();
        Instant now = Instant.now();
        String tag, title, subtitle, detail;
        Color tone;
        if (lm.allowsUse() && e.isPro()) {
            tag = "PRO";
            title = "Pro";
            // A renewal date is shown only for auto-renewing plans that have one. Otherwise the
            // text says there is no end date or gives the end date.
            detail = e.autoRenew && e.renewsAt != null
                    ? "renews " + LICENSE_DATE.format(e.renewsAt)
                    : (e.hasNoEndDate() ? "no end date" : "until " + LICENSE_DATE.format(e.until));
            subtitle = "RackHatch Pro · " + detail;
            tone = new Color(0x22C55E);
        } else if (lm.allowsUse() && e.isTrial()) {
            // The time left is measured from the same now for the pill and the detail text.
            java.time.Duration left = java.time.Duration.between(now, e.until);
            tag = LicenseUI.remaining(left);
            title = "Trial";
            detail = LicenseUI.remaining(left) + " left";
            subtitle = "Free trial until " + LICENSE_DATE_TIME.format(e.until) + ". Click to buy RackHatch Pro.";
            tone = new Color(0xF59E0B);
        } else {
            tag = "!";
            title = lm.isSignedIn() ? "Inactive" : "Not activated";
            detail = "";
            subtitle = "Start your free trial or buy RackHatch Pro";
            tone = new Color(0xEF4444);
        }
        // Sidebar pill.
        licenseItem.setBadge(tag, tone);
        licenseItem.setToolTipText(subtitle);
        licenseItem.setIcon(Icons.of(Icons.Glyph.KEY, tone));
        // The License card of the stat grid.
        statLicense.setText(title);
        statLicense.setDetail(detail);
        statLicense.setTint(tone);
        statLicense.setToolTipText(subtitle);
        updateDashboard();
    }
    /**
     * An Instant has no time zone. A pattern formatter without withZone() cannot format it and
     * throws, so both formatters are pinned to the system zone.
     */
    private static final DateTimeFormatter LICENSE_DATE
            = DateTimeFormatter.ofPattern("d MMM yyyy").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter LICENSE_DATE_TIME
            = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm").withZone(ZoneId.systemDefault());
    // Height of the top header strip.
    private static final int TOP_BAR_HEIGHT = 48;

    public MainUI() {
        // Undecorate BEFORE the components build: on macOS the app draws its own
        // top strip with the window controls.
        if (Platform.MAC) setUndecorated(true);
        initComponents();
        // Load the saved environments/credentials up front so the header and other
        // elements bind to live config.
        config = AppConfig.load();
        applyModernStyle();
        ThemeManager.addThemeChangeListener(this::onThemeChanged);
        jProgressBar_status.setVisible(false);
        // The window's X must not exit directly — always confirm (cleans up active
        // connections first), matching Exit and macOS Quit.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                confirmExit();
            }
        });
        // macOS "Quit" (⌘Q / app menu) — route through the same confirmation.
        if (Platform.MAC && java.awt.Desktop.isDesktopSupported()
                && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.APP_QUIT_HANDLER)) {
            java.awt.Desktop.getDesktop().setQuitHandler((e, r) -> {
                r.cancelQuit();
                confirmExit();
            });
        }
        jPanel_logs.setVisible(false);
        setLocationRelativeTo(this);
        setIconImages(AppLogo.windowIcons());
        ((DefaultCaret) jTextArea_log1.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        rebuildTabs();
        SwingUtilities.invokeLater(this::showStartupNotes);
    }

    private void showStartupNotes() {
        // Surface the trial / license state first.
        checkLicenseOnStart();
        if (!config.warnings.isEmpty()) {
            JOptionPane.showMessageDialog(this, String.join("\n\n", config.warnings), "Settings", JOptionPane.WARNING_MESSAGE);
        }
        // Only prompt to add credentials once the license permits use.
        if (config.credentials.isEmpty() && LicenseManager.get().allowsUse()
                && JOptionPane.showConfirmDialog(this,
                        "No AWS credentials are set up yet.\nOpen Settings to add them and your tabs now?",
                        "RackHatch", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            openSettings();
        }
    }

    // Shared button styling: tooltips, labels and an icon for every action.
    private void applyModernStyle() {
        setMinimumSize(new Dimension(960, 620));
        jButton_collapse.setVisible(false);
        jButton_info.setVisible(false);
        // Tooltips kept for a gentle explanation of each row action.
        jButton_save.setToolTipText("Save the servers of this environment");
        jButton_release.setToolTipText("Close all sessions of this app and free their local ports");
        jButton_deleterow.setToolTipText("Delete the selected server");
        jButton_addrow.setToolTipText("Add a server to this environment");
        editButton.setToolTipText("Edit the selected server (or double-click it)");
        editButton.addActionListener(e -> editSelectedServer());
        jButton_reset.setToolTipText("Discard unsaved changes in this environment");
        jButton_refresh.setToolTipText("Reload all environments from the saved settings");

        jButton_addrow.setText("Add server");
        jButton_deleterow.setText("Delete");
        jButton_release.setIcon(Icons.of(Icons.Glyph.UNPLUG));
        jButton_deleterow.setIcon(Icons.of(Icons.Glyph.TRASH));
        jButton_addrow.setIcon(Icons.of(Icons.Glyph.PLUS));
        jButton_reset.setIcon(Icons.of(Icons.Glyph.UNDO));
        jButton_refresh.setIcon(Icons.of(Icons.Glyph.REFRESH));
        jButton_save.setIcon(Icons.of(Icons.Glyph.SAVE));
        // Breathing room between the action glyph and its label.
        for (JButton b : new JButton[]{jButton_release, jButton_deleterow, jButton_addrow,
            jButton_reset, jButton_refresh, jButton_save, editButton}) {
            b.setIconTextGap(7);
        }
        // Servers are saved from the server form; the old Save/Reset buttons stay
        // in the tree but hidden.
        jButton_save.setVisible(false);
        jButton_reset.setVisible(false);
        jMenuItem_configure.setIcon(Icons.of(Icons.Glyph.GEAR));
        // Plain-English menu labels, with a hint of what each one opens.
        jMenuItem_configure.setText("Settings…");
        jMenuItem_configure.setToolTipText("Tabs and AWS credentials");
        jMenuItem_passwords.setIcon(Icons.of(Icons.Glyph.PLUG));
        jMenuItem_passwords.setText("Active Sessions");
        jMenuItem_passwords.setToolTipText("List and close the sessions that are active in AWS");
        jMenuItem_exit.setIcon(Icons.of(Icons.Glyph.EXIT));

        // Action log in a monospaced face.
        jTextArea_log1.putClientProperty("FlatLaf.styleClass", "monospaced");
        installLogsDrawer();
        styleWindowFrame();
        styleActionButtons();
        // Re-walk the tree after swapping in the new components (dashboard,
        // logs drawer) so they pick up the current look and feel.
        SwingUtilities.updateComponentTreeUI(this);
        // Sidebar account row tracks the license state live.
        LicenseManager.get().addListener(this::updateLicenseButton);
        updateLicenseButton();
        pack();
        fitToScreen();                  // never open larger than the usable screen
    }

    /**
     * Clamp the packed window to the usable screen area.
     */
    private void fitToScreen() {
        java.awt.GraphicsConfiguration gc = getGraphicsConfiguration();
        if (gc == null) {
            return;
        }
        // getGraphicsConfiguration() is null until the frame has a screen, and then nothing is
        // clamped.
        java.awt.Rectangle screen = gc.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        int maxW = screen.width - insets.left - insets.right;
        int maxH = screen.height - insets.top - insets.bottom;
        int w = Math.min(getWidth(), maxW);
        int h = Math.min(getHeight(), maxH);
        if (w != getWidth() || h != getHeight()) {
            // The result never goes below the minimum size. For example, on a 1366×768 screen with
            // a 40 px taskbar, maxH is 728, and a packed height of 800 becomes 728, which is still
            // above the 620 floor.
            setSize(Math.max(w, getMinimumSize().width), Math.max(h, getMinimumSize().height));
        }
    }

    /**
     * The frameless shell: no frame menu, full-window content under a draggable
     * header, and keyboard shortcuts for the log drawer.
     */
    private void styleWindowFrame() {
        setJMenuBar(null);   // the old menu bar is retired (its entries live in the sidebar)
        // Full-window content everywhere except macOS, which draws its own top strip.
        getRootPane().putClientProperty(FlatClientProperties.FULL_WINDOW_CONTENT, !Platform.MAC);
        if (!Platform.MAC) {
            // A 48px title bar without icon or title text.
            getRootPane().putClientProperty(FlatClientProperties.TITLE_BAR_HEIGHT, TOP_BAR_HEIGHT);
            getRootPane().putClientProperty(FlatClientProperties.TITLE_BAR_SHOW_ICON, false);
            getRootPane().putClientProperty(FlatClientProperties.TITLE_BAR_SHOW_TITLE, false);
        }
        JComponent root = getRootPane();
        // The char 'L' widens to the int overload, so it is read as the key code VK_L (both are
        // 76). It has to stay an uppercase letter: a lowercase 'l' would be a different key code.
        // The same applies to 'E' below.
        root.registerKeyboardAction(e -> logsDrawer.toggle(),
                KeyStroke.getKeyStroke('L', KeyEvent.CTRL_DOWN_MASK),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        root.registerKeyboardAction(e -> logsDrawer.showErrors(),
                KeyStroke.getKeyStroke('E', KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Build the window content: the sidebar on the left, and on the right the
     * top bar above the logs drawer, which wraps the dashboard.
     */
    private void installLogsDrawer() {
        jPanel_logs.remove(jScrollPane2);   // the drawer wraps the scroll pane itself
        // The drawer is built before the top bar, because the top bar's ⋯ menu asks the drawer for
        // its Layout submenu.
        logsDrawer = new LogsDrawer(createResponsiveContent(), jTextArea_log1, jScrollPane2);

        JPanel content = new JPanel(new BorderLayout());
        // The top bar sits above the drawer, so opening the logs never covers the window controls.
        content.add(createTopBar(), BorderLayout.NORTH);
        content.add(logsDrawer, BorderLayout.CENTER);

        JPanel shell = new JPanel(new BorderLayout());
        shell.add(nav, BorderLayout.WEST);
        shell.add(content, BorderLayout.CENTER);
        setContentPane(shell);
    }

    // ── Top header: visible page title + window controls (draggable strip) ──

    // Crumb / title of the top bar: shows the current page.
    private final JLabel headerCrumb = new JLabel();
    private final JLabel headerTitle = new JLabel();
    // Popups of the header buttons — re-skinned on theme change.
    private final List<JComponent> headerPopups = new ArrayList<>();
    // Page key of the "get started" page shown when there are no environments.
    private static final String GET_STARTED = "#get-started";
    private JButton jButton_addrow;
    private JButton jButton_collapse;
    private JButton jButton_deleterow;
    private JButton jButton_info;
    private JButton jButton_refresh;
    private JButton jButton_release;
    private JButton jButton_reset;
    private JButton jButton_save;
    private JMenuBar jMenuBar1;
    private JMenuItem jMenuItem_configure;
    private JMenuItem jMenuItem_exit;
    private JMenuItem jMenuItem_passwords;
    private JMenu jMenu_brdp;
    private JPanel jPanel_alpha;
    private JPanel jPanel_dev;
    private JPanel jPanel_logs;
    private JPanel jPanel_prod;
    private JPanel jPanel_staging;
    private JProgressBar jProgressBar_status;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JTabbedPane jTabbedPane1;
    private JTable jTable_alpha;
    private JTable jTable_dev;
    private JTable jTable_prod;
    private JTable jTable_staging;
    private JTextArea jTextArea_log1;

    /**
     * The top bar: page title (left) + the theme, logs and ⋯ buttons, with the
     * window controls at the far right.
     */
    private JComponent createTopBar() {
        // Breadcrumb (muted) + page title pair up in the title.
        headerCrumb.putClientProperty(FlatClientProperties.STYLE, "foreground: $Label.disabledForeground; font: +1");
        headerTitle.putClientProperty(FlatClientProperties.STYLE, "font: bold +3");
        JPanel titles = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        titles.setOpaque(false);
        titles.add(headerCrumb);
        titles.add(headerTitle);

        // The titles sit left-aligned and vertically centred in the strip.
        JPanel titleRow = new JPanel(new GridBagLayout());
        titleRow.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;
        gc.weightx = 1;
        titleRow.add(titles, gc);

        // View toggles — flat symbolic tool buttons, no outline.
        JButton theme = headerButton(Icons.Glyph.PALETTE, "Theme");
        // The animations switch lives in the theme popup.
        JCheckBoxMenuItem anim = new JCheckBoxMenuItem("Animations", Anim.isEnabled());
        anim.addActionListener(ev -> {
            Anim.setEnabled(anim.isSelected());
            hero.animationsChanged();
        });
        JPopupMenu themeMenu = ThemeManager.createThemePopup(anim);
        theme.addActionListener(ev -> showBelow(themeMenu, theme));

        JButton logs = headerButton(Icons.Glyph.TERMINAL, "Show or hide the logs (Ctrl+L)");
        logs.addActionListener(ev -> logsDrawer.toggle());

        // ⋯ — app actions: Show Errors, drawer layout, license, about, exit.
        JPopupMenu moreMenu = new JPopupMenu();
        JMenuItem showErrors = new JMenuItem("Show Errors", Icons.of(Icons.Glyph.ALERT));
        showErrors.setAccelerator(KeyStroke.getKeyStroke('E', KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
        showErrors.addActionListener(ev -> logsDrawer.showErrors());
        moreMenu.add(showErrors);
        // Layout → Logs drawer options.
        JMenu layoutItem = logsDrawer.createLayoutMenu();
        layoutItem.setIcon(Icons.of(Icons.Glyph.PANEL_RIGHT));
        moreMenu.add(layoutItem);
        moreMenu.addSeparator();
        // This local item shadows the licenseItem field. The field is the sidebar row that
        // updateLicenseButton restyles.
        JMenuItem licenseItem = new JMenuItem("License & Subscription", Icons.of(Icons.Glyph.KEY));
        licenseItem.addActionListener(ev -> LicenseUI.open(this));
        moreMenu.add(licenseItem);
        JMenuItem about = new JMenuItem("About RackHatch", Icons.of(Icons.Glyph.INFO));
        about.addActionListener(ev -> openAbout());
        moreMenu.add(about);
        moreMenu.addSeparator();
        JMenuItem exit = new JMenuItem("Exit", Icons.of(Icons.Glyph.EXIT));
        exit.addActionListener(ev -> confirmExit());
        moreMenu.add(exit);

        JButton overflow = headerButton(Icons.Glyph.MORE, "More");
        overflow.addActionListener(ev -> showBelow(moreMenu, overflow));
        headerPopups.add(themeMenu);
        headerPopups.add(moreMenu);
        // Control cluster: theme · logs · more.
        JPanel toolButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        toolButtons.setOpaque(false);
        toolButtons.add(theme);
        toolButtons.add(logs);
        toolButtons.add(overflow);

        // macOS: our own window controls; elsewhere a placeholder that reserves
        // the room of the title bar buttons.
        JPanel lights = new JPanel();
        lights.setOpaque(false);
        // On macOS the panel is replaced by the custom window controls. The setOpaque(false) above
        // then only affects the placeholder used elsewhere.
        if (Platform.MAC) {
            lights = MacWindowFrame.controls(this, this::confirmExit);
        } else {
            lights.putClientProperty(FlatClientProperties.FULL_WINDOW_CONTENT_BUTTONS_PLACEHOLDER, "win");
        }

        JPanel bar = new JPanel(new BorderLayout(10, 0));
        bar.setOpaque(false);

        // Centre the control cluster vertically.
        JPanel center = new JPanel(new GridBagLayout());
        center.setOpaque(false);
        center.add(toolButtons);
        bar.add(center, BorderLayout.CENTER);

        bar.add(lights, BorderLayout.EAST);

        // Fixed header height; controls stay vertically centred.
        Surface.Page chrome = new Surface.Page(new BorderLayout(12, 0)) {
            @Override
            public Dimension getPreferredSize() {
                // The 48 px height is the same value styleWindowFrame gives the FlatLaf title bar,
                // so the window controls line up with this strip.
                return new Dimension(super.getPreferredSize().width, TOP_BAR_HEIGHT);
            }
        };
        chrome.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
        chrome.add(titleRow, BorderLayout.CENTER);
        chrome.add(bar, BorderLayout.EAST);
        if (Platform.MAC) {
            MacWindowFrame.install(this, titleRow, titles, headerCrumb, headerTitle);
        }
        return chrome;
    }

    /**
     * A flat header tool button: symbolic glyph, no outline, soft hover fill.
     */
    private static JButton headerButton(Icons.Glyph glyph, String tooltip) {
        JButton b = new JButton(Icons.of(glyph, 18, null));   // null → follows the fg
        b.putClientProperty(FlatClientProperties.BUTTON_TYPE, FlatClientProperties.BUTTON_TYPE_TOOLBAR_BUTTON);
        b.putClientProperty(FlatClientProperties.STYLE, "arc: 10; margin: 7,9,7,9");
        b.setToolTipText(tooltip);
        return b;
    }

    private static void showBelow(JPopupMenu menu, JButton anchor) {
        // The menu's right edge lines up with the button's right edge, 4 px below it. For example,
        // a 36 px button and a 200 px menu give x = -164.
        menu.show(anchor, anchor.getWidth() - menu.getPreferredSize().width, anchor.getHeight() + 4);
    }

    private void setHeader(String crumb, String title) {
        headerCrumb.setText(crumb == null || crumb.isEmpty() ? "" : crumb + "  ›  ");
        headerTitle.setText(title);
    }

    // ── Dashboard body ───────────────────────────────────────────────────────

    /**
     * The dashboard: sidebar handlers, the status hero + 4-stat grid, a content
     * card with the selected environment's header, tools and server table, and
     * a status footer; the in-window pages swap in over it.
     */
    private JComponent createResponsiveContent() {
        // ── Sidebar handlers ─────────────────────────────────────────
        nav.setSelectionListener(this::showEnvironment);
        sessionsItem = nav.addFooterItem("sessions", "Sessions",
                Icons.of(Icons.Glyph.PLUG, SideNav.MUTED), this::openSessions);
        sessionsItem.setToolTipText("Active sessions in AWS, and closing them");
        nav.addFooterItem("settings", "Settings",
                Icons.of(Icons.Glyph.GEAR, SideNav.MUTED), this::openSettings)
                .setToolTipText("Environments and AWS credentials");
        licenseItem = nav.addFooterItem("license", "License",
                Icons.of(Icons.Glyph.KEY, SideNav.MUTED), () -> LicenseUI.open(this));
        nav.addFooterItem("about", "About RackHatch", Icons.of(Icons.Glyph.INFO, SideNav.MUTED), this::openAbout);
        // Maker link: opens About on the company card.
        nav.addMaker(CompanyBrand.symbol(18), "A Maple Forge product",
                "RackHatch is made by Maple Forge · Cedar Row",
                this::openCompany);

        // ── KPI stat grid ─────────────────────────────────────────────
        statConnected.setOnClick(this::openSessions);
        statConnected.setToolTipText("Open the active sessions");
        statLicense.setOnClick(() -> LicenseUI.open(this));
        statEnvironments.setOnClick(this::openSettings);  // where environments live
        statEnvironments.setToolTipText("Manage environments in Settings");
        JPanel statGrid = new JPanel(new GridLayout(1, 4, 10, 0));
        statGrid.setOpaque(false);
        StatCard[] stats = {statServers, statConnected, statEnvironments, statLicense};
        for (int i = 0; i < stats.length; i++) {
            statGrid.add(stats[i]);
            // The cards appear one after another at 150, 240, 330 and 420 ms.
            stats[i].appear(150 + i * 90);
        }
        // ── Dashboard top: the status hero with the stat grid under it.
        JPanel heroAndStats = new JPanel();
        heroAndStats.setOpaque(false);
        heroAndStats.setLayout(new BoxLayout(heroAndStats, BoxLayout.Y_AXIS));
        hero.setAlignmentX(Component.LEFT_ALIGNMENT);
        statGrid.setAlignmentX(Component.LEFT_ALIGNMENT);
        heroAndStats.add(hero);
        heroAndStats.add(Box.createVerticalStrut(4));
        heroAndStats.add(statGrid);
        heroAndStats.add(Box.createVerticalStrut(6));

        // ── Content header: environment title + live subtitle + the tools
        //    that act on the selected environment ──
        cardTitle.putClientProperty(FlatClientProperties.STYLE, "font: bold +4");
        cardTitle.setIconTextGap(10);
        cardSubtitle.putClientProperty(FlatClientProperties.STYLE, "foreground: $Label.disabledForeground; font: -1");
        cardSubtitle.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

        JPanel titlePair = new JPanel(new BorderLayout(0, 2));
        titlePair.setOpaque(false);
        titlePair.add(cardTitle, BorderLayout.NORTH);
        titlePair.add(cardSubtitle, BorderLayout.SOUTH);

        // Tools follow the selected environment (enabled by updateRowButtons).
        JPanel tools = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        tools.setOpaque(false);
        for (JButton b : new JButton[]{editButton, jButton_deleterow, jButton_addrow}) {
            b.setPreferredSize(null);
            tools.add(b);
        }
        JPanel toolsRow = new JPanel(new GridBagLayout());  // vertically centred
        toolsRow.setOpaque(false);
        toolsRow.add(tools);

        JPanel cardHeader = new JPanel(new BorderLayout(12, 0));
        cardHeader.setOpaque(false);
        cardHeader.setBorder(BorderFactory.createEmptyBorder(14, 18, 10, 14));
        cardHeader.add(titlePair, BorderLayout.CENTER);
        cardHeader.add(toolsRow, BorderLayout.EAST);

        // ── The content card: header + the environment pages ──
        Surface.CardPanel viewPanel = new Surface.CardPanel(new BorderLayout());
        viewPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 12, 4));
        viewPanel.add(cardHeader, BorderLayout.NORTH);
        pages.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        viewPanel.add(pages, BorderLayout.CENTER);

        // ── Footer: status summary (left) + refresh / release-all (right) ──
        jProgressBar_status.setPreferredSize(new Dimension(90, 5));
        JPanel progressWrap = new JPanel(new GridBagLayout());
        progressWrap.setOpaque(false);
        progressWrap.setPreferredSize(new Dimension(98, 24));
        progressWrap.add(jProgressBar_status);
        statusText.putClientProperty(FlatClientProperties.STYLE,
                "foreground: $Label.disabledForeground; font: -1");
        statusText.setIconTextGap(8);
        statusText.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        statusText.setToolTipText("Show the logs (Ctrl+L)");
        // The last log line doubles as a link: one click toggles the drawer.
        statusText.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                logsDrawer.toggle();
            }
        });
        JPanel progress = new JPanel(new BorderLayout(4, 0));   // icon + text left, bar right
        progress.setOpaque(false);
        progress.add(statusText, BorderLayout.CENTER);
        progress.add(progressWrap, BorderLayout.EAST);
        JPanel footerRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        footerRight.setOpaque(false);
        footerRight.add(jButton_refresh);   // reload all environments from disk
        footerRight.add(jButton_release);
        JPanel rail = new JPanel(new BorderLayout(10, 0));
        rail.setOpaque(false);
        rail.setBorder(BorderFactory.createEmptyBorder(6, 8, 0, 0));
        rail.add(progress, BorderLayout.CENTER);
        rail.add(footerRight, BorderLayout.EAST);

        // ── Assemble the canvas: views + footer ──
        Surface.Page canvas = new Surface.Page(new BorderLayout(0, 2));
        canvas.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        // The DASHBOARD page = hero + stat grid above the content card; `views`
        // swaps between it and the in-window pages.
        JPanel dashWrap = new JPanel(new BorderLayout());
        dashWrap.setOpaque(false);
        dashWrap.add(heroAndStats, BorderLayout.NORTH);
        dashWrap.add(viewPanel, BorderLayout.CENTER);
        dashboard = dashWrap;
        views.addPage(DASHBOARD, dashWrap);
        views.addPage(PAGE, pageFrame);

        // This is bound to the page frame with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Esc closes a
        // page only while focus is inside it.
        pageFrame.registerKeyboardAction(e -> closePage(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        canvas.add(views, BorderLayout.CENTER);
        canvas.add(rail, BorderLayout.SOUTH);
        toastAnchor = views;   // toasts rise above whichever view is showing

        JPanel normal = new JPanel(new BorderLayout()) {
            @Override
            public Dimension getMinimumSize() {
                Insets in = getInsets();
                // Width floor = the tools and footer rows (never clipped).
                int w = Math.max(tools.getPreferredSize().width + 260,
                        footerRight.getPreferredSize().width + 320);
                return new Dimension(w + in.left + in.right, 512);
            }
        };
        normal.add(canvas, BorderLayout.CENTER);
        normal.setPreferredSize(new Dimension(948, 632));
        return normal;
    }

    /**
     * Shared styling for the action buttons: "Add server" takes the accent
     * color; Edit, Delete, Reset and Save get a neutral fill; Refresh and
     * Release match the page.
     */
    private void styleActionButtons() {
        // Add server = the one accent-filled primary button.
        Color accent = UIManager.getColor("Component.accentColor");
        if (accent == null) {
            accent = UIManager.getColor("Button.default.background");
        }
        if (accent == null) {
            accent = new Color(0x2F80ED);
        }
        Color accentFg = isLight(accent) ? new Color(0x1B1F24) : Color.WHITE;
        // Hover and pressed fills move away from the background: lighter on a dark theme, darker
        // on a light one, by 6% and 12%.
        Color accentHover = com.formdev.flatlaf.FlatLaf.isLafDark()
                ? com.formdev.flatlaf.util.ColorFunctions.lighten(accent, 0.06f)
                : com.formdev.flatlaf.util.ColorFunctions.darken(accent, 0.06f);
        Color accentPressed = com.formdev.flatlaf.FlatLaf.isLafDark()
                ? com.formdev.flatlaf.util.ColorFunctions.lighten(accent, 0.12f)
                : com.formdev.flatlaf.util.ColorFunctions.darken(accent, 0.12f);
        jButton_addrow.putClientProperty(FlatClientProperties.STYLE,
                "background: " + hex(accent) + "; foreground: " + hex(accentFg)
                + "; hoverBackground: " + hex(accentHover) + "; pressedBackground: " + hex(accentPressed)
                + "; borderWidth: 0; focusWidth: 0; font: bold; arc: 10; margin: 6,16,6,16");
        // Secondary toolbar buttons: solid neutral fills.
        Color card = Surface.card(), ink = Surface.text();
        boolean dark = com.formdev.flatlaf.FlatLaf.isLafDark();
        // The neutral fill is a slight blend of text into card color, stronger on dark themes
        // (10%) than on light ones (5.5%).
        Color neutral = TableStyle.mix(ink, card, dark ? 0.10f : 0.055f);
        String neutralStyle = "background: " + hex(neutral)
                + "; focusedBackground: " + hex(neutral)
                + "; hoverBackground: " + hex(TableStyle.mix(ink, card, dark ? 0.16f : 0.10f))
                + "; pressedBackground: " + hex(TableStyle.mix(ink, card, dark ? 0.22f : 0.15f))
                + "; borderWidth: 0; focusWidth: 0; arc: 10; margin: 6,12,6,12";
        for (JButton b : new JButton[]{editButton, jButton_deleterow, jButton_reset, jButton_save}) {
            b.putClientProperty(FlatClientProperties.STYLE, neutralStyle);
        }
        // Footer buttons (Refresh / Release) on the page color.
        Color paper = Surface.page();
        String toolbarStyle = "background: " + hex(paper)
                + "; focusedBackground: " + hex(paper)
                + "; borderWidth: 0; focusWidth: 0; arc: 10; margin: 4,10,4,10"
                + "; hoverBackground: " + hex(TableStyle.mix(ink, paper, 0.07f))
                + "; pressedBackground: " + hex(TableStyle.mix(ink, paper, 0.12f));
        jButton_refresh.putClientProperty(FlatClientProperties.STYLE, toolbarStyle);
        jButton_release.putClientProperty(FlatClientProperties.STYLE,
                toolbarStyle + "; foreground: " + (dark ? "#FF7A7E" : "#D13438"));
        statusText.setIcon(Icons.of(Icons.Glyph.TERMINAL, 14, Surface.muted()));
    }

    // True for a bright color (perceived luminance above 0.6).
    private static boolean isLight(Color c) {
        // Example: the fallback accent 0x2F80ED gives (0.299·47 + 0.587·128 + 0.114·237) / 255 ≈
        // 0.46. That is not light, so its label text is white.
        double lum = (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) / 255;
        return lum > 0.6;
    }

    private static String hex(Color c) {
        // The alpha channel is dropped. For example, Color(59, 130, 246) gives "#3B82F6", the form
        // the FlatLaf style strings expect.
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    // ── Multi-environment tabs lifecycle ────────────────────────────────────
    /**
     * (Re)build the environment pages and sidebar rows from config.environments,
     * then restore the selected environment.
     */
    private void rebuildTabs() {
        // The id is saved before the pages, sidebar rows and tabs are cleared, so the same
        // environment can be re-selected if it still exists after a reload.
        String keep = selectedEnvId;
        pages.removePages();
        nav.clearEnvironments();
        envTabs.clear();
        for (AppConfig.Environment env : config.environments) {
            EnvTab tab = new EnvTab(env);
            styleTable(tab.table);
            tab.panel.setOpaque(false);
            tab.panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            JScrollPane scroll = new JScrollPane(tab.table);
            // No outline: the card surrounds the table. The hint hangs beneath it.
            scroll.setBorder(BorderFactory.createEmptyBorder());
            JPanel view = new JPanel(new BorderLayout());
            view.setOpaque(false);
            view.add(scroll, BorderLayout.CENTER);
            view.add(tableHint(), BorderLayout.SOUTH);
            tab.panel.add(view, "table");
            tab.panel.add(emptyServersPage(tab), "empty");
            nav.addEnvironment(env.id, env.toString(), TabIcons.forTab(env, 22, 10));
            pages.addPage(env.id, tab.panel);
            loadTab(tab);
            envTabs.add(tab);
        }
        // Fresh start (no environments yet): a "get started" page instead.
        if (envTabs.isEmpty()) {
            pages.addPage(GET_STARTED, gettingStartedPanel());
        }
        // Restore the selected environment if it still exists, else the first.
        EnvTab selected = envTabs.isEmpty() ? null : envTabs.get(0);
        for (EnvTab t : envTabs) {
            if (t.env.id.equals(keep)) {
                selected = t;
            }
        }
        selectedEnvId = null;   // force the show below to run (idempotent guard)
        if (selected != null) {
            // While a page is open, the sidebar keeps highlighting that page's item. The
            // environment is still made current underneath it.
            if (currentPage == null) {
                nav.select(selected.env.id, false);
            }
            showEnvironment(selected.env.id, false);   // initial paint — no animation
        } else {
            pages.showPage(GET_STARTED, pages.getComponent(0), false);
            updateDashboard();
        }
        boolean has = !envTabs.isEmpty();
        for (JButton b : new JButton[]{jButton_save, jButton_addrow, jButton_deleterow, jButton_reset}) {
            b.setEnabled(has);
        }
        updateRowButtons();
        updateSessionsButton();
    }

    /**
     * Sidebar selection: close any open page and show the chosen environment.
     */
    private void showEnvironment(String envId) {
        boolean fromPage = currentPage != null;
        leavePage();
        if (fromPage) {
            views.showPage(DASHBOARD, dashboard, true);   // back from an in-window page
        }
        // The environment swap animates only when the dashboard was already on screen. Coming back
        // from a page, the view swap above already animates.
        showEnvironment(envId, !fromPage);   // animate the page swap only when the dashboard was already showing
    }

    private void showEnvironment(String envId, boolean animate) {
        // Re-selecting the shown environment only restores its header, which a page may have
        // replaced. rebuildTabs clears selectedEnvId so that its own call gets past this guard.
        if (envId.equals(selectedEnvId)) {
            setHeader("Environments", selectedTab().env.toString());
            return;
        }
        EnvTab target = null;
        for (EnvTab t : envTabs) {
            if (t.env.id.equals(envId)) {
                target = t;
                break;
            }
        }
        if (target == null) {
            return;
        }
        selectedEnvId = envId;
        pages.showPage(envId, target.panel, animate);
        cardTitle.setText(target.env.toString());
        setHeader("Environments", target.env.toString());
        cardTitle.setIcon(TabIcons.forTab(target.env, 26, 12));
        updateDashboard();
        updateRowButtons();
    }

    /**
     * No environments yet: a themed empty state — accent icon, headline, the
     * one next step, and a single button that opens Settings.
     */
    private JPanel gettingStartedPanel() {
        JLabel icon = new JLabel(Icons.of(Icons.Glyph.GEAR, 44, UIManager.getColor("Component.accentColor")));
        icon.setAlignmentX(0.5f);
        JLabel title = new JLabel("No environments yet");
        title.putClientProperty(FlatClientProperties.STYLE_CLASS, "h3");
        title.setAlignmentX(0.5f);
        WrapText text = new WrapText("Add your AWS credentials and create tabs for your environments "
                + "in Settings. Then add the servers of each tab here.", true);
        text.muted();
        text.setAlignmentX(0.5f);
        JButton cta = new JButton("Open Settings", Icons.of(Icons.Glyph.GEAR));
        cta.addActionListener(ev -> openSettings());
        cta.setAlignmentX(0.5f);

        JPanel box = new JPanel();
        box.setOpaque(false);
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        box.add(icon);
        box.add(Box.createVerticalStrut(12));
        box.add(title);
        box.add(Box.createVerticalStrut(6));
        box.add(text);
        box.add(Box.createVerticalStrut(16));
        box.add(cta);

        JPanel wrap = new JPanel(new GridBagLayout());   // center the stack
        wrap.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.HORIZONTAL;         // full width — no horizontal clip
        gc.weightx = 1;
        gc.insets = new Insets(0, 40, 0, 40);
        wrap.add(box, gc);
        return wrap;
    }

    private EnvTab selectedTab() {
        for (EnvTab t : envTabs) {
            if (t.env.id.equals(selectedEnvId)) {
                return t;
            }
        }
        return null;
    }

    private int sessionCount() {
        // Sessions are counted by distinct id. The same id listed twice counts once.
        Set<String> ids = new LinkedHashSet<>();
        for (SessionInfo s : sessionInfos) {
            ids.add(s.getSession());
        }
        return ids.size();
    }

    /**
     * One refresh of everything live: sidebar count chips + activity dots, the
     * stat grid, the status hero, and the content header subtitle.
     */
    private void updateDashboard() {
        if (licenseItem == null) {
            return;   // called before the sidebar is built
        }
        int sessions = sessionCount();
        int totalServers = 0;
        for (EnvTab t : envTabs) {
            // The row count comes from the loaded model, so it counts rows that are not yet saved.
            // The config list is used only when there is no model.
            int rows = t.table.getModel() != null ? t.table.getModel().getRowCount() : t.env.servers.size();
            totalServers += rows;
            SideNav.Item navItem = nav.item(t.env.id);
            if (navItem != null) {
                navItem.setBadge(String.valueOf(rows), null);           // neutral count chip
                boolean live = false;
                for (SessionInfo s : sessionInfos) {
                    if (t.env.id.equals(s.getEnv())) {
                        live = true;
                    }
                }
                navItem.setLive(live);                              // green dot = this env has sessions
            }
        }
        EnvTab sel = selectedTab();
        int rows = sel != null ? sel.table.getModel().getRowCount() : 0;
        int connected = 0;
        if (sel != null) {
            for (int i = 0; i < rows; i++) {
                if (TableStyle.isConnected(sel.table, i)) {
                    connected++;
                }
            }
        }
        if (sel != null) {
            cardSubtitle.setText(rows + (rows == 1 ? " server" : " servers")
                    + (connected > 0 ? " · " + connected + " connected" : "")
                    + (isDirty(sel) ? " · unsaved changes" : ""));
        } else {
            cardTitle.setText("Get started");
            setHeader("", "Get started");
            cardTitle.setIcon(null);
            cardSubtitle.setText("Set up your AWS credentials and environments");
        }
        // Stat grid.
        statServers.setValue(rows);
        statServers.setDetail(sel != null ? "in " + sel.env : "");
        statConnected.setValue(sessions);
        statConnected.setDetail(sessions > 0 ? "live" : "");
        statEnvironments.setValue(envTabs.size());
        statEnvironments.setDetail(totalServers > 0 ? totalServers + " servers" : "");
        LicenseManager lm = LicenseManager.get();
        Entitlement ent = lm.entitlement();
        // The hero shows one state in this priority: license, no environments, work in flight,
        // live sessions, ready.
        if (!lm.allowsUse()) {
            hero.show(StatusHero.State.ATTENTION, "Activation required",
                    "Start your free trial or activate RackHatch Pro to open connections.",
                    "Activate", () -> LicenseUI.open(this));
        } else if (envTabs.isEmpty()) {
            hero.show(StatusHero.State.SETUP, "Let's get you set up",
                    "Add your AWS credentials and environments, then the servers of each one.",
                    "Open Settings", this::openSettings);
        } else if (!busyTargets.isEmpty()) {
            // This reads "Closing sessions…" only when every busy mark is a disconnect. A mix of
            // connects and disconnects shows "Connecting…".
            boolean releasing = busyTargets.containsValue(ButtonColumn.DISCONNECTING)
                    && !busyTargets.containsValue(ButtonColumn.CONNECTING);
            hero.show(StatusHero.State.BUSY,
                    releasing ? "Closing sessions…" : "Connecting…",
                    releasing ? "Ending the sessions in AWS and freeing their local ports."
                            : "Opening a secure tunnel through AWS Systems Manager.",
                    null, null);
        } else if (sessions > 0) {
            hero.show(StatusHero.State.CONNECTED, "You're connected",
                    sessions + (sessions == 1 ? " active session" : " active sessions")
                            + " through an encrypted AWS Systems Manager tunnel.",
                    "View Sessions", this::openSessions);
        } else {
            String sub = totalServers + (totalServers == 1 ? " server" : " servers")
                    + " in " + envTabs.size() + (envTabs.size() == 1 ? " environment" : " environments")
                    + " · no inbound RDP ports needed";
            if (ent.isTrial() && ent.until != null) {
                sub += " · Trial: " + LicenseUI.remaining(
                        java.time.Duration.between(Instant.now(), ent.until)) + " left";
            }
            hero.show(StatusHero.State.READY, "Ready to connect", sub,
                    "Sessions", this::openSessions);
        }
    }

    /**
     * Show a toast notification over the content area (from any thread).
     */
    private void toast(Toast.Kind kind, String title, String message) {
        SwingUtilities.invokeLater(() -> {
            // Toasts are skipped once the window is hidden, for example during exit cleanup, and
            // before the anchor exists.
            if (toastAnchor != null && isVisible()) {
                Toast.show(toastAnchor, kind, title, message);
            }
        });
    }

    /**
     * Fill one environment's table from its config. Only the Action column is
     * editable: it holds the Connect/Disconnect button (runs the row action
     * with the row index).
     */
    private void loadTab(EnvTab tab) {
        JTable table = tab.table;
        // A running cell edit is cancelled before the model is replaced. Otherwise the editor
        // could write into a row of the old model.
        cancelTableEdit(table);
        EditableTableModel model = new EditableTableModel(COLUMNS) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Cells are edited in the server form; only the Action column's
                // button is editable.
                return column == 5;
            }
        };
        for (AppConfig.Server s : tab.env.servers) {
            model.addRow(new Object[]{
                s.name, s.instance, s.port, s.username, s.password, actionLabel(s.instance)
            });
        }
        table.setModel(model);
        // Any model change refreshes the dashboard.
        model.addTableModelListener(e -> updateDashboard());
        // Columns are rebuilt from the new model. That is why the header renderer, ButtonColumn,
        // renderers and widths below are applied after this call.
        table.createDefaultColumnsFromModel();
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        final EnvTab t = tab;
        AbstractAction onAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The action command carries the row index as text. An index past the model is
                // ignored by onRowAction.
                onRowAction(t, Integer.parseInt(e.getActionCommand()));
            }
        };
        // Left-align the Action column's header label.
        DefaultTableCellRenderer headerRenderer
                = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
        // This is the header's shared default renderer, so every column of this table without its
        // own renderer is left-aligned too, not only Action.
        headerRenderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
        table.getColumnModel().getColumn(5).setHeaderRenderer(headerRenderer);
        // The connect/disconnect column; it also measures its own preferred width.
        ButtonColumn bc = new ButtonColumn(table, onAction, 5);
        bc.setMnemonic(KeyEvent.VK_D);
        bc.setReconnectAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                reconnect(t, Integer.parseInt(e.getActionCommand()));
            }
        });
        TableStyle.applyRenderers(table);
        int actionW = bc.preferredColumnWidth();
        sizeColumns(table, actionW);
        installRowEditing(tab);
        tab.showContent();   // show the table, or the "add your first server" card if empty
        updateRowButtons();
    }

    /**
     * Row label for an instance from the live tunnel list.
     */
    private String actionLabel(String instance) {
        String busy = busyTargets.get(instance == null ? "" : instance.trim());
        if (busy != null) {
            return busy;                // Connecting… / Disconnecting… — no clicking mid-flight
        }
        return isConnected(instance) ? ButtonColumn.DISCONNECT : ButtonColumn.CONNECT;
    }

    private boolean isConnected(String instance) {
        for (SessionInfo s : sessionInfos) {
            // Targets are stored trimmed (cell() trims), so the instance is trimmed before
            // comparing. null compares as "".
            if (s.getTarget().equals(instance == null ? "" : instance.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-sync every row's action label from the live tunnels (e.g. after a tunnel
     * dies on its own). Cheap; runs on every session start/stop.
     */
    private void updateRowStates() {
        for (EnvTab t : envTabs) {
            if (t.table.getModel() instanceof EditableTableModel m) {
                for (int i = 0; i < m.getRowCount(); i++) {
                    Object inst = m.getValueAt(i, 1);
                    String label = actionLabel(inst == null ? "" : inst.toString());
                    // Only changed labels are written. Each setValueAt fires the model listener,
                    // which refreshes the whole dashboard.
                    if (!label.equals(m.getValueAt(i, 5))) {
                        m.setValueAt(label, i, 5);
                    }
                }
                t.table.repaint();
            }
        }
    }

    /**
     * Tunnel-state change hook → refresh row labels + the active-sessions count.
     * Hopped to the EDT so it's safe to call from any thread.
     */
    private void stateChanged() {
        // Worker threads call this, so all Swing updates are queued to the EDT.
        SwingUtilities.invokeLater(() -> {
            updateRowStates();
            updateSessionsButton();
            if (sessionsUI != null && sessionsUI.isOpen()) {
                sessionsUI.refreshSoon();
            }
        });
    }

    /**
     * Update the Sessions sidebar row: its count badge and live dot, from the
     * local session list.
     */
    private void updateSessionsButton() {
        int n = sessionCount();
        // A null badge hides the chip when no session is open.
        sessionsItem.setBadge(n == 0 ? null : String.valueOf(n), new Color(0x34D399));
        sessionsItem.setLive(n > 0);   // green dot on the row turns on/off with them
        updateDashboard();             // hero + stat cards tick live
    }

    /**
     * Edit the selected server of the current environment in the server form.
     * Double-click (or Enter on a selected row) does the same.
     */
    private void editSelectedServer() {
        EnvTab tab = selectedTab();
        int model = tab == null ? -1 : selectedServer(tab);
        if (tab == null) {
            return;
        }
        if (model < 0) {
            JOptionPane.showMessageDialog(this,
                    "Click a server in the list first, then Edit.\nTip: double-click a server to edit it.",
                    "Edit server", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        openServerForm(tab, model);
    }

    /**
     * True when the tab's grid differs from the config (name/instance/port/
     * user/password).
     */
    private boolean isDirty(EnvTab tab) {
        if (!(tab.table.getModel() instanceof EditableTableModel m)) {
            return false;
        }
        // A differing row count means the grid is dirty without comparing cells.
        if (m.getRowCount() != tab.env.servers.size()) {
            return true;
        }
        for (int i = 0; i < m.getRowCount(); i++) {
            AppConfig.Server s = tab.env.servers.get(i);
            if (!cell(m, i, 0).equals(s.name) || !cell(m, i, 1).equals(s.instance)
                    || !cell(m, i, 2).equals(s.port) || !cell(m, i, 3).equals(s.username)
                    || !cell(m, i, 4).equals(s.password)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names of environments with unsaved edits — after committing open cell
     * editors into the models, so a typed-but-unfocused value counts as dirty.
     */
    private List<String> dirtyTabs() {
        commitTableEdits();
        List<String> out = new ArrayList<>();
        for (EnvTab t : envTabs) {
            if (isDirty(t)) {
                out.add(t.env.toString());
            }
        }
        return out;
    }

    private static String cell(EditableTableModel m, int row, int col) {
        Object v = m.getValueAt(row, col);
        // null reads as "" and values are trimmed, so comparisons and validation ignore
        // surrounding spaces.
        return v == null ? "" : v.toString().trim();
    }

    private void commitTableEdits() {
        for (EnvTab t : envTabs) {
            JTable tbl = t.table;
            // An editor that refuses to stop (invalid value) is cancelled, and its typed value is
            // lost.
            if (tbl.isEditing() && !tbl.getCellEditor().stopCellEditing()) {
                tbl.getCellEditor().cancelCellEditing();
            }
        }
    }

    private static void cancelTableEdit(JTable table) {
        if (table != null && table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
    }

    /**
     * Theme-consistent table look for one environment table.
     */
    private void styleTable(JTable table) {
        TableStyle.apply(table);
        // Commit a half-edited cell when focus leaves the table.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    /**
     * Width policy for a server grid (Name, Instance, Port, User, Password,
     * Action): preferred widths plus minimums, and the Action column pinned to
     * its content width.
     */
    private void sizeColumns(JTable table, int actionWidth) {
        if (table.getColumnCount() < 6) {
            // The widths below address columns 0–5 by index, so a table with fewer columns is left
            // as it is.
            return;
        }
        table.getColumnModel().getColumn(0).setPreferredWidth(170); // Name
        table.getColumnModel().getColumn(1).setPreferredWidth(170); // Instance
        // Floors so Name and Instance never collapse into an ellipsis.
        table.getColumnModel().getColumn(0).setMinWidth(100);
        table.getColumnModel().getColumn(1).setMinWidth(110);
        table.getColumnModel().getColumn(2).setPreferredWidth(70);  // Port
        table.getColumnModel().getColumn(2).setMinWidth(64);
        table.getColumnModel().getColumn(3).setPreferredWidth(120); // User
        table.getColumnModel().getColumn(4).setPreferredWidth(110); // Password
        table.getColumnModel().getColumn(5).setMinWidth(actionWidth);
        // Pin the action column to its content width (with a little slack).
        table.getColumnModel().getColumn(5).setPreferredWidth(actionWidth);
        // The Action column may grow by at most 24 px beyond its content width.
        table.getColumnModel().getColumn(5).setMaxWidth(actionWidth + 24);
    }

    /**
     * Re-skin the header popups, per-tab tables and action buttons for the new theme.
     */
    private void onThemeChanged() {
        for (JComponent popup : headerPopups) {
            SwingUtilities.updateComponentTreeUI(popup);
        }
        for (EnvTab t : envTabs) {
            JTable table = t.table;
            for (int i = 0; i < table.getColumnCount(); i++) {
                javax.swing.table.TableColumn col = table.getColumnModel().getColumn(i);
                // Renderers and editors are not in the component tree, so updateComponentTreeUI on
                // the window never reaches them.
                refreshUI(col.getCellRenderer());
                refreshUI(col.getCellEditor());
            }
            // This re-applies the table styling, which may have been reset by the new look and
            // feel.
            styleTable(table);
            table.repaint();
        }
        // These styles embed resolved hex colors, not theme keys, so they are rebuilt for the new
        // theme or they would keep the old colors.
        styleActionButtons();
    }

    private static void refreshUI(Object o) {
        if (o instanceof ButtonColumn bc) {
            bc.updateUI();
        } else if (o instanceof Component c) {
            SwingUtilities.updateComponentTreeUI(c);
        }
    }

    /**
     * Wire the row interactions on one environment table: double-click anywhere
     * but the Action column opens the server form, right-click shows the context
     * menu, Enter edits, Delete removes.
     */
    private void installRowEditing(EnvTab tab) {
        JTable table = tab.table;
        // loadTab runs again on every save and reset for the same table. This flag keeps the
        // listeners and key bindings below from being added twice.
        if (Boolean.TRUE.equals(table.getClientProperty("rackhatch.rowEditing"))) {
            return;                                   // already wired
        }
        table.putClientProperty("rackhatch.rowEditing", Boolean.TRUE);
        table.getSelectionModel().addListSelectionListener(e -> updateRowButtons());
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int viewRow = table.rowAtPoint(e.getPoint());
                int vcol = table.columnAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)
                        && viewRow >= 0 && vcol != 5) {   // double-click anywhere but Action
                    openServerForm(tab, table.convertRowIndexToModel(viewRow));
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // The popup trigger arrives on mouse press on some platforms and on mouse release
                // on others (Windows), so both are checked.
                popup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }

            private void popup(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                int viewRow = table.rowAtPoint(e.getPoint());
                if (viewRow < 0) {
                    return;
                }
                // The clicked row is selected first, so the menu and the Edit/Delete buttons act
                // on the same server.
                table.setRowSelectionInterval(viewRow, viewRow);
                serverMenu(tab, table.convertRowIndexToModel(viewRow)).show(table, e.getX(), e.getY());
            }
        });
        // Keyboard: Enter edits, Delete removes the selected server.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "rackhatch.editServer");
        table.getActionMap().put("rackhatch.editServer", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedServer();
            }
        });
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "rackhatch.deleteServer");
        table.getActionMap().put("rackhatch.deleteServer", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int model = selectedServer(tab);
                if (model >= 0) {
                    deleteServer(tab, model, MainUI.this, null);
                }
            }
        });
        table.setToolTipText("Double-click a server to edit it · right-click for more");
    }

    /**
     * Context menu for one server row.
     */
    private JPopupMenu serverMenu(EnvTab tab, int row) {
        JPopupMenu menu = new JPopupMenu();
        EditableTableModel m = (EditableTableModel) tab.table.getModel();
        // The connected state is read from the row's label, so a busy row offers "Connect", which
        // onRowAction then ignores.
        boolean connected = ButtonColumn.DISCONNECT.equals(cell(m, row, 5));
        JMenuItem connect = new JMenuItem(connected ? "Disconnect" : "Connect",
                Icons.of(connected ? Icons.Glyph.UNPLUG : Icons.Glyph.PLUG));
        connect.addActionListener(e -> onRowAction(tab, row));
        JMenuItem edit = new JMenuItem("Edit…", Icons.of(Icons.Glyph.EDIT));
        edit.addActionListener(e -> openServerForm(tab, row));
        JMenuItem duplicate = new JMenuItem("Duplicate", Icons.of(Icons.Glyph.COPY));
        duplicate.addActionListener(e -> duplicateServer(tab, row));
        JMenuItem copyInstance = new JMenuItem("Copy instance ID", Icons.of(Icons.Glyph.COPY));
        // The clipboard receives the trimmed instance id of the model row the menu was built for.
        copyInstance.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(cell(m, row, 1)), null));
        JMenuItem delete = new JMenuItem("Delete…", Icons.of(Icons.Glyph.TRASH, new Color(0xE5484D)));
        delete.addActionListener(e -> deleteServer(tab, row, MainUI.this, null));
        menu.add(connect);
        menu.addSeparator();
        menu.add(edit);
        menu.add(duplicate);
        menu.add(copyInstance);
        menu.addSeparator();
        menu.add(delete);
        return menu;
    }

    private static int selectedServer(EnvTab tab) {
        int viewRow = tab.table.getSelectedRow();
        return viewRow < 0 ? -1 : tab.table.convertRowIndexToModel(viewRow);
    }

    /**
     * Enable the Edit + Delete buttons from the selection, Add when an
     * environment is selected.
     */
    private void updateRowButtons() {
        EnvTab tab = selectedTab();
        boolean hasSelection = tab != null && tab.table.getSelectedRow() >= 0;
        editButton.setEnabled(hasSelection);
        jButton_deleterow.setEnabled(hasSelection);
        jButton_addrow.setEnabled(tab != null);
    }

    // ── Server form (add / edit) ─────────────────────────────────────────────────
    /**
     * Open the server form: add (row < 0) or edit the server at that model row.
     * Saving writes the whole server list of the environment.
     */
    private void openServerForm(EnvTab tab, int row) {
        // A row outside the server list, including -1, opens the form for a new server.
        AppConfig.Server existing = row >= 0 && row < tab.env.servers.size() ? tab.env.servers.get(row) : null;
        ServerForm[] ref = new ServerForm[1];   // the form's Delete needs the form itself
        ref[0] = new ServerForm(this, config, tab.env, existing, existing == null ? -1 : row,
                new ServerForm.Actions() {
            @Override
            public void save(AppConfig.Server s, Runnable onSaved, java.util.function.Consumer<String> onFailure) {
                List<AppConfig.Server> next = new ArrayList<>(tab.env.servers);
                if (existing == null) {
                    next.add(s);
                } else {
                    next.set(row, s);
                }
                // This is the model row to select after saving: the appended last row for a new
                // server, otherwise the edited row.
                int target = existing == null ? next.size() - 1 : row;
                saveServers(tab, next, target, existing == null ? "Server added" : "Server saved",
                        s.name + (existing == null ? " was added to " : " in ") + tab.env, onSaved, onFailure);
            }

            @Override
            public void delete() {
                deleteServer(tab, row, ref[0].prompts(), ref[0]::dispose);
            }
        });
        ref[0].open(this, "server");
    }

    /**
     * Clone a server next to its original with " (copy)" and a FREE local port
     * — everything else identical, ready to tweak in the form.
     */
    private void duplicateServer(EnvTab tab, int row) {
        AppConfig.Server copy = tab.env.servers.get(row).copy();
        copy.name += " (copy)";
        Set<String> used = new HashSet<>();
        for (AppConfig.Environment e : config.environments) {
            for (AppConfig.Server s : e.servers) {
                used.add(s.port.trim());
            }
        }
        // This scans upward from 55601 past every port used in any environment, not just this one.
        // For example, if 55601 and 55602 are taken, the copy gets 55603. Ports are compared as
        // trimmed strings.
        int port = 55601;   // first free local port, 55601 onward
        while (used.contains(String.valueOf(port))) {
            port++;
        }
        copy.port = String.valueOf(port);
        List<AppConfig.Server> next = new ArrayList<>(tab.env.servers);
        // The copy goes directly below its original and becomes the selected row once the save
        // succeeds.
        next.add(row + 1, copy);
        saveServers(tab, next, row + 1, "Server duplicated",
                copy.name + " uses local port " + copy.port + ". Open it to change the instance or name.",
                null, null);
    }

    /**
     * Delete one server — ask first (mentioning an open session, if any).
     */
    private void deleteServer(EnvTab tab, int row, Component owner, Runnable onSaved) {
        if (row < 0 || row >= tab.env.servers.size()) {
            return;
        }
        AppConfig.Server s = tab.env.servers.get(row);
        // A server with a blank name is named by its instance id in the prompt.
        String who = s.name.isBlank() ? s.instance : s.name;
        // Deleting a server never closes its session. The prompt only mentions that one is open.
        boolean connected = isConnected(s.instance);
        if (JOptionPane.showConfirmDialog(owner,
                "Delete " + who + " from " + tab.env + "?"
                + (connected ? "\n\nIts open session stays open until you disconnect it under Sessions." : "")
                + "\n\nThis can't be undone.",
                "Delete server", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        List<AppConfig.Server> next = new ArrayList<>(tab.env.servers);
        next.remove(row);
        // This selects the row that slides into the gap. Deleting row 2 of 3 leaves 2 rows, so row
        // 1 is selected. Deleting the only row gives -1, and saveServers then selects nothing.
        saveServers(tab, next, Math.min(row, next.size() - 1), "Server deleted",
                who + " was removed from " + tab.env, onSaved,
                msg -> JOptionPane.showMessageDialog(owner, msg, "Delete server", JOptionPane.ERROR_MESSAGE));
    }

    /**
     * Persist a new server list for one environment: apply in memory optimistically,
     * save in the background, then rebuild the table, select the affected row,
     * refresh the dashboard, log, and toast. On failure the previous list is
     * restored and the message is reported (to the caller's handler if given).
     */
    private void saveServers(EnvTab tab, List<AppConfig.Server> next, int selectRow,
            String title, String body, Runnable onSaved, java.util.function.Consumer<String> onFailed) {
        List<AppConfig.Server> previous = tab.env.servers;
        // tab.env is the same object held in config.environments (see rebuildTabs), so
        // config.save() writes exactly this swapped-in list.
        tab.env.servers = next;
        showLoader(true);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                config.save();
                return null;
            }

            @Override
            protected void done() {
                showLoader(false);
                try {
                    get();
                    // The table is reloaded only after the write succeeds. On failure it was never
                    // touched, so it still matches the rolled-back list.
                    loadTab(tab);
                    if (selectRow >= 0 && selectRow < tab.table.getRowCount()) {
                        int view = tab.table.convertRowIndexToView(selectRow);
                        tab.table.setRowSelectionInterval(view, view);
                        tab.table.scrollRectToVisible(tab.table.getCellRect(view, 0, true));
                    }
                    updateDashboard();
                    updateProgress(title + ": " + body + ".");
                    toast(Toast.Kind.SUCCESS, title, body);
                    if (onSaved != null) {
                        onSaved.run();
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    tab.env.servers = previous;   // roll back the optimistic apply
                    String msg = "Could not save. " + FriendlyErrors.forLine(
                            ex.getCause() != null ? ex.getCause() : ex);
                    if (onFailed != null) {
                        onFailed.accept(msg);
                    } else {
                        JOptionPane.showMessageDialog(MainUI.this, msg, "Servers", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }.execute();
    }

    // ── Table hint and empty state ──────────────────────────────────────────────
    /**
     * A subtle hint beneath the servers table: a small info icon and the mouse
     * gestures.
     */
    private static JComponent tableHint() {
        JLabel hint = new JLabel("Double-click a server to edit it  ·  right-click for more options");
        hint.setIcon(Icons.of(Icons.Glyph.INFO, 14, Surface.muted()));
        hint.setIconTextGap(6);
        hint.putClientProperty(FlatClientProperties.STYLE, "foreground: $Label.disabledForeground; font: -1");
        hint.setBorder(BorderFactory.createEmptyBorder(8, 10, 2, 0));
        return hint;
    }

    private JComponent emptyServersPage(EnvTab tab) {
        JLabel icon = new JLabel(Icons.of(Icons.Glyph.SERVER, 44, TableStyle.mix(Surface.text(), Surface.card(), 0.35f)));
        JLabel title = new JLabel("No servers in " + tab.env + " yet");
        title.putClientProperty(FlatClientProperties.STYLE, "font: bold +4");
        WrapText hint = new WrapText("Add the Windows servers of this environment. For each one you "
                + "need its EC2 instance ID; RackHatch suggests a free local port and connects "
                + "through AWS Systems Manager.", true).muted();
        JButton add = new JButton("Add your first server", Icons.of(Icons.Glyph.PLUS, Color.WHITE));
        add.putClientProperty(FlatClientProperties.STYLE,
                "background: $Component.accentColor; foreground: #FFFFFF; borderWidth: 0; focusWidth: 0; "
                + "font: bold; arc: 10; margin: 8,18,8,18");
        add.setIconTextGap(7);
        add.addActionListener(e -> openServerForm(tab, -1));
        JPanel stack = new JPanel();
        stack.setOpaque(false);
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        for (JComponent c : new JComponent[]{icon, title, hint, add}) {
            c.setAlignmentX(Component.CENTER_ALIGNMENT);
        }
        hint.setMaximumSize(new Dimension(460, Integer.MAX_VALUE));
        stack.add(icon);
        stack.add(Box.createVerticalStrut(12));
        stack.add(title);
        stack.add(Box.createVerticalStrut(8));
        stack.add(hint);
        stack.add(Box.createVerticalStrut(18));
        stack.add(add);
        JPanel wrap = new JPanel(new GridBagLayout());   // dead-center in its zone
        wrap.setOpaque(false);
        wrap.add(stack);
        return wrap;
    }

    // ── Sidebar pages ──────────────────────────────────────────────────────────
    private void openSettings() {
        // Open cell edits are committed first. Saving Settings rebuilds every tab from config,
        // which drops unsaved rows.
        List<String> unsaved = dirtyTabs();
        if (!unsaved.isEmpty() && JOptionPane.showConfirmDialog(this,
                "These tabs have unsaved server changes: " + String.join(", ", unsaved)
                + ".\nThe tabs are reloaded after Settings are saved, which discards those changes."
                + "\n\nContinue?", "Settings", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                != JOptionPane.YES_OPTION) {
            return;
        }
        new SettingsUI(this, config, saved -> {
            config = saved;
            rebuildTabs();            // env list + tabs reflect the saved config
            stateChanged();
            updateProgress("Settings saved: " + saved.environments.size() + " tabs, "
                    + saved.credentials.size() + " sets of AWS credentials.");
            toast(Toast.Kind.SUCCESS, "Settings saved",
                    saved.environments.size() + " environments, "
                    + saved.credentials.size() + " sets of AWS credentials");
        }).open(this, "settings");
    }

    private void openSessions() {
        // A new SessionsUI is created on every open except when it is already the page shown.
        if (sessionsUI != null && currentPage == sessionsUI) {
            sessionsUI.refresh();   // already showing: just sync the rows
            return;
        }
        sessionsUI = new SessionsUI(this, this);
        sessionsUI.open(this, "sessions");
    }

    private void openAbout() {
        new About(this, true).open(this, "about");
    }

    /**
     * Maker link → the About page, opened on the company card.
     */
    private void openCompany() {
        About about = new About(this, true);
        about.open(this, "about");
        // The company card is selected after open() has placed the page.
        about.showCompany();
    }

    /**
     * The main-window half of InlineDialog.Host: pages open INSIDE the main
     * window, swapping the center instead of showing modal dialogs.
     */
    @Override
    public void showInline(String key, InlineDialog page) {
        if (currentPage == page) {
            return;
        }
        // Any open page is ended first. leavePage clears currentPage before disposing it, so that
        // page's done callback sees it is no longer current and does not swap the dashboard back
        // over this one.
        leavePage();
        currentPage = page;
        JComponent content = page.inline(() -> {
            // This runs when the page is disposed. It acts only if this page is still the one
            // shown, so disposing a replaced page never brings the dashboard back.
            if (currentPage == page) {
                currentPage = null;
                showDashboard();
            }
        });
        // Form pages (server / license / about) are content-sized cards; the
        // full tools (sessions / settings) fill the area.
        boolean form = "license".equals(key) || "about".equals(key) || "server".equals(key);
        pageFrame.setContent(content, form);
        getRootPane().setDefaultButton(page.inlineDefaultButton());
        // The server form has no sidebar row of its own, so the selected environment stays
        // highlighted. Every other key selects the sidebar item of the same name.
        nav.select("server".equals(key) && selectedEnvId != null ? selectedEnvId : key, true);
        String env = "server".equals(key) && selectedTab() != null ? selectedTab().env.toString() : "";
        String title = switch (key) {
            case "server" ->
                page.getTitle();
            case "sessions" ->
                "Active Sessions";
            case "settings" ->
                "Settings";
            case "license" ->
                "License & Subscription";
            default ->
                "About RackHatch";
        };
        setHeader(env, title);
        views.showPage(PAGE, pageFrame, true);
        // Focus the first text field of the page, else the page itself.
        SwingUtilities.invokeLater(() -> {
            Component first = firstTextField(pageFrame);
            if (first != null) {
                first.requestFocusInWindow();
            } else {
                pageFrame.requestFocusInWindow();
            }
        });
    }

    /**
     * The first usable single-line text entry in component order.
     */
    private static Component firstTextField(Container root) {
        for (Component c : root.getComponents()) {
            if (c instanceof javax.swing.text.JTextComponent tc
                    && tc.isShowing() && tc.isEnabled() && tc.isEditable() && !(tc instanceof JTextArea)) {
                return tc;
            }
            if (c instanceof Container cc && c.isVisible()) {
                Component found = firstTextField(cc);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Esc on the page: close it.
     */
    private void closePage() {
        if (currentPage != null) {
            currentPage.dispose(); // → onDone → showDashboard()
        }
    }

    /**
     * End the open in-window page WITHOUT swapping the dashboard back in.
     * No-op if nothing is open.
     */
    private void leavePage() {
        InlineDialog page = currentPage;
        // currentPage is cleared before dispose(), so the page's done callback (set in showInline)
        // does nothing and the dashboard is not re-shown.
        currentPage = null;
        if (page != null) {
            page.dispose();
            pageFrame.setContent(null, false);
            getRootPane().setDefaultButton(null);
        }
    }

    private void showDashboard() {
        pageFrame.setContent(null, false);
        getRootPane().setDefaultButton(null);
        views.showPage(DASHBOARD, dashboard, true);
        // Re-select the current environment so the sidebar highlight survives
        // the trip through the in-window pages.
        nav.select(selectedEnvId != null ? selectedEnvId : "", true);
        EnvTab tab = selectedTab();
        if (tab != null) {
            setHeader("Environments", tab.env.toString());
        } else {
            setHeader("", "Get started");
        }
        updateDashboard();
    }

    // ── SessionsUI.Host ─────────────────────────────────────────────────────────
    @Override
    public AppConfig config() {
        return config;
    }

    @Override
    public boolean isLocalSession(String sessionId) {
        for (SessionInfo s : sessionInfos) {
            if (s.getSession().equals(sessionId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void sessionClosed(String sessionId) {
        // Free the local port of the matching local session (in the background),
        // then drop it from the local list.
        for (SessionInfo s : sessionInfos) {
            if (s.getSession().equals(sessionId)) {
                String port = s.getLocalPort();
                // Each port is released on its own thread so the caller, possibly the EDT, never
                // waits on netstat or kill.
                new Thread(() -> {
                    try {
                        releasePort(port);
                    } catch (Exception ex) {
                        java.util.logging.Logger.getLogger(MainUI.class.getName())
                                .log(java.util.logging.Level.WARNING, null, ex);
                    }
                }, "release-" + port).start();
                updateProgress("Session " + sessionId + " to " + s.getTarget() + " was disconnected.");
            }
        }
        // The removal happens after the loop. The list iterates over a snapshot, so removing here
        // does not disturb it.
        removeLocalSession(sessionId);
        stateChanged();
    }

    private void removeLocalSession(String sessionId) {
        sessionInfos.removeIf(s -> s.getSession().equals(sessionId));
        sessionCredentials.remove(sessionId);
    }

    // ── Connect / Disconnect ─────────────────────────────────────────────────────
    private void onRowAction(EnvTab tab, int modelRow) {
        // A stale index, for example from a menu built before a reload, is ignored.
        if (!(tab.table.getModel() instanceof EditableTableModel m) || modelRow < 0 || modelRow >= m.getRowCount()) {
            return;
        }
        String action = cell(m, modelRow, 5);
        String inst = cell(m, modelRow, 1);
        if (ButtonColumn.isBusy(action)) {
            return;          // mid-flight, either kind — no double connect / disconnect
        }
        if (ButtonColumn.DISCONNECT.equals(action)) {
            disconnect(inst);
        } else if (requireLicense()) {
            // The license only gates connecting; disconnecting always works.
            connect(tab, cell(m, modelRow, 0), inst, cell(m, modelRow, 2), cell(m, modelRow, 3), cell(m, modelRow, 4));
        }
    }

    private void connect(EnvTab tab, String name, String inst, String port, String user, String pass) {
        // The credential comes from the tab's environment. It is checked before anything else, so
        // an unconfigured tab never starts a process.
        AppConfig.Credential cred = config.credentialFor(tab.env);
        if (cred == null || !cred.isComplete()) {
            JOptionPane.showMessageDialog(this, "The tab \"" + tab.env + "\" has no complete AWS credentials.\nChoose or add them under Settings.", "Connect", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Both values are already trimmed by cell(). A blank port fails here, before the numeric
        // range check.
        if (inst.isEmpty() || port.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Instance and port cannot be empty!", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (!isValidPort(port)) {
            JOptionPane.showMessageDialog(this, "The port of " + (name.isEmpty() ? inst : name)
                    + " must be a number from 1 to 65535.", "Connect", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A local port can hold only one listener: refuse a port that an open
        // session to another server already uses.
        for (SessionInfo s : sessionInfos) {
            // A port held by a session to the same instance is allowed; only a different target is
            // refused. Ports compare as trimmed strings.
            if (s.getLocalPort().trim().equals(port) && !s.getTarget().equals(inst)) {
                JOptionPane.showMessageDialog(this, "Local port " + port
                        + " is used by the open session to " + s.getTarget()
                        + ".\nGive this server its own port, or disconnect that session first.",
                        "Connect", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // The row is marked busy on the EDT before the worker starts. The finally block in
        // runConnection always removes the mark.
        busyTargets.put(inst, ButtonColumn.CONNECTING);
        stateChanged();
        AppConfig.Credential credential = cred.copy();
        String title = name.isEmpty() ? inst : name;
        new Thread(() -> runConnection(tab.env.id, credential, title, inst, port, user, pass), "connect-" + inst).start();
    }

    /**
     * One connection attempt, on its own thread: free the local port, check for
     * active sessions, start the port forwarding and follow it.
     */
    private void runConnection(String envId, AppConfig.Credential cred, String title,
            String inst, String port, String user, String pass) {
        // A one-element holder that followSession can write through. When the tunnel comes up it
        // turns the loader off itself and clears this flag, so the finally block below does not
        // decrement the shared loader counter a second time.
        boolean[] loaderOn = {true};
        showLoader(true);
        try {
            // Free the local port; after a kill, wait a second so the OS has
            // released the socket before SSM binds it.
            if (!releasePort(port).isEmpty()) {
                // An empty list means nothing held the port, so there is no wait. On Windows
                // releasePort only starts the taskkill commands and does not wait for them, and
                // this pause also covers that.
                Thread.sleep(1000);
            }
            updateProgress("Starting connection to " + title + " (" + inst + ")");
            List<AwsCli.Session> running = AwsCli.activeSessions(cred, inst, null);
            if (!running.isEmpty()) {
                StringBuilder list = new StringBuilder();
                for (AwsCli.Session s : running) {
                    list.append(s.sessionId()).append('\n');
                }
                if (!ask("Active session(s) found for " + title + ":\n" + list
                        + "\nDo you want to continue?")) {
                    // Declined: no process started, so end here.
                    updateProgress("Connection to " + title + " cancelled.");
                    return;
                }
            }
            Process process = AwsCli.startPortForwarding(cred, inst, port);
            // Stderr is read on its own, so neither pipe can fill up and stall the process while
            // this thread reads stdout.
            ErrorCollector.watchErrorStream(process, "aws ssm start-session --target " + inst);
            followSession(process, envId, cred, title, inst, port, user, pass, loaderOn);
        } catch (AwsCli.AwsException e) {
            // Permission denied, expired token, missing plugin, no connectivity…
            // Report it in friendly words; the raw message goes to the log.
            updateProgress("Could not connect to " + title + ": " + FriendlyErrors.forLine(e));
            toast(Toast.Kind.ERROR, "Could not connect to " + title, FriendlyErrors.forLine(e));
            java.util.logging.Logger.getLogger(MainUI.class.getName())
                    .log(java.util.logging.Level.WARNING, "Connect to {0}: {1}", new Object[]{title, e.getMessage()});
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(MainUI.class.getName()).log(java.util.logging.Level.SEVERE, null, e);
        } finally {
            if (loaderOn[0]) {
                showLoader(false);
            }
            // The two-argument remove drops the mark only while it still reads "Connecting >>>". A
            // "Disconnecting >>>" mark set for the same instance in the meantime stays in place.
            busyTargets.remove(inst, ButtonColumn.CONNECTING);   // frees the row whatever the outcome
            stateChanged();               // never leave the row stuck in "Connecting >>>"
        }
    }

    /**
     * Follow an ssm process: read its output line by line until it ends,
     * registering the session and launching Remote Desktop once the tunnel is
     * live. Returns when the session goes away.
     */
    private void followSession(Process process, String envId, AppConfig.Credential cred, String title,
            String inst, String port, String user, String pass, boolean[] loaderOn) throws Exception {
        String sessionId = null;
        try (BufferedReader reader
                = new BufferedReader(new java.io.InputStreamReader(process.getInputStream()))) {
            String runningLine;
            // The loop drains the process's standard output until the process closes it. It
            // returns only when the tunnel ends, so this thread lives as long as the session does.
            // The error stream is read separately by ErrorCollector.
            while ((runningLine = reader.readLine()) != null) {
                updateProgress(runningLine);
                if (runningLine.contains("Starting session with SessionId:")) {
                    // The session id is whatever follows the marker on the line. For example,
                    // "Starting session with SessionId: abc-123" gives "abc-123". The session is
                    // registered before the tunnel reports that it is listening.
                    sessionId = runningLine.replace("Starting session with SessionId:", "").trim();
                    sessionInfos.add(new SessionInfo(inst, sessionId, port, user, pass, envId));
                    // Remember which account opened it, so closing it uses the
                    // right credentials.
                    sessionCredentials.put(sessionId, cred);
                }
                if (runningLine.contains("Waiting for connections...")) {
                    updateProgress("Initializing RDP");
                    toast(Toast.Kind.SUCCESS, "Connected to " + title,
                            "Remote Desktop is opening on local port " + port);
                    // A failed Remote Desktop launch is only logged. The loop keeps reading, so
                    // the tunnel stays open, is still listed as a session, and the row leaves
                    // "Connecting".
                    try {
                        RdpLauncher.launch(port, user, pass, this::updateProgress);
                    } catch (Exception ex) {
                        java.util.logging.Logger.getLogger(MainUI.class.getName())
                                .log(java.util.logging.Level.SEVERE, null, ex);
                    }
                    busyTargets.remove(inst, ButtonColumn.CONNECTING);   // tunnel live + RDP launched
                    if (loaderOn[0]) {
                        loaderOn[0] = false;
                        showLoader(false);
                    }
                    stateChanged();
                }
            }
        }
        // The session has ended (stream closed, process died, or Disconnect killed it).
        if (sessionId != null) {
            // closeSessions removes a session before its process ends. In that case this check is
            // false, so the "ended" line is logged only for sessions that went away on their own.
            if (isLocalSession(sessionId)) {
                updateProgress("Session to " + title + " ended.");
            }
            removeLocalSession(sessionId);
        }
    }

    /**
     * Re-open Remote Desktop for an ALREADY-connected instance: the tunnel
     * survives a closed RD window, so this just launches RDP again on its port
     * with its saved credentials. Never a new tunnel.
     */
    private void reconnect(EnvTab tab, int modelRow) {
        if (!(tab.table.getModel() instanceof EditableTableModel m) || modelRow < 0 || modelRow >= m.getRowCount()) {
            return;
        }
        if (!requireLicense()) {
            return;   // reconnect is a connect — the license gates it
        }
        String inst = cell(m, modelRow, 1);
        SessionInfo target = null;
        // The loop does not break, so when several sessions reach the same instance, the last one
        // listed wins.
        for (SessionInfo s : sessionInfos) {
            if (s.getTarget().equals(inst)) {
                target = s;
            }
        }
        // A row whose tunnel has gone, or that is mid-flight, only repaints. No new tunnel is ever
        // started from here.
        if (target == null || ButtonColumn.isBusy(cell(m, modelRow, 5))) {
            stateChanged();   // tunnel gone (or mid-flight): repaint the current state
            return;
        }
        String name = cell(m, modelRow, 0).isEmpty() ? inst : cell(m, modelRow, 0);
        // The row's current user and password win. The values saved with the session fill in only
        // blank cells.
        String user = !cell(m, modelRow, 3).isEmpty() ? cell(m, modelRow, 3) : nz(target.getUsername());
        String pass = !cell(m, modelRow, 4).isEmpty() ? cell(m, modelRow, 4) : nz(target.getPassword());
        // The session's own local port is used, not the row's, because the row may have been
        // edited to another port since the tunnel opened.
        String port = target.getLocalPort();
        String sessionId = target.getSession();
        busyTargets.put(inst, ButtonColumn.CONNECTING);
        stateChanged();
        new Thread(() -> {
            showLoader(true);
            try {
                // A Remote Desktop window still connected would get a second one.
                if (isRemoteDesktopOpen(port)
                        && !ask("A Remote Desktop window is already connected to " + name
                                + ".\nOpen another window anyway?")) {
                    return;
                }
                updateProgress("Reopening Remote Desktop for " + name + " (session " + sessionId + ")");
                RdpLauncher.launch(port, user, pass, this::updateProgress);
            } catch (Exception ex) {
                java.util.logging.Logger.getLogger(MainUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
            } finally {
                showLoader(false);
                busyTargets.remove(inst, ButtonColumn.CONNECTING);
                stateChanged();
            }
        }, "reconnect-" + inst).start();
    }

    private static String nz(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * A usable TCP local port: an integer 1–65535.
     */
    private static boolean isValidPort(String port) {
        try {
            int p = Integer.parseInt(port.trim());
            return p >= 1 && p <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True if a Remote Desktop client is likely still connected to the local
     * port: an ESTABLISHED connection to it exists. Best-effort; any failure
     * yields false.
     */
    private static boolean isRemoteDesktopOpen(String port) {
        if (Platform.MAC) {
            return !Platform.macProcessesOnPort(port, "ESTABLISHED").isEmpty();
        }
        // Look for an ESTABLISHED connection whose peer is 127.0.0.1:port.
        String peer = "127.0.0.1:" + port;
        try {
            // "-p TCP" limits the listing to TCP. Any failure to start or read netstat lands in
            // the catch below and yields false.
            Process p = new ProcessBuilder("netstat", "-ano", "-p", "TCP").start();
            try (BufferedReader r
                    = new BufferedReader(new java.io.InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    String[] tok = line.trim().split("\\s+");
                    if (tok.length > 4 && tok[2].equals(peer) && tok[3].equals("ESTABLISHED")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {  // can't observe → don't prompt
            java.util.logging.Logger.getLogger(MainUI.class.getName())
                    .log(java.util.logging.Level.FINE, null, e);
        }
        return false;
    }

    /**
     * Disconnect ONE server: close only the sessions tunnelled to this instance
     * and free their own local ports.
     */
    private void disconnect(String inst) {
        // The matching sessions are collected here, on the EDT, so the worker closes exactly the
        // sessions that existed at the click.
        List<SessionInfo> targets = new ArrayList<>();
        for (SessionInfo s : sessionInfos) {
            if (s.getTarget().equals(inst)) {
                targets.add(s);
            }
        }
        if (targets.isEmpty()) {
            stateChanged();           // stale row: nothing left to close, repaint
            return;
        }
        busyTargets.put(inst, ButtonColumn.DISCONNECTING);
        stateChanged();
        new Thread(() -> {
            showLoader(true);
            try {
                closeSessions(targets);
                toast(Toast.Kind.INFO, "Disconnected", "The session to " + inst + " is closed");
            } finally {
                showLoader(false);
                busyTargets.remove(inst, ButtonColumn.DISCONNECTING);
                stateChanged();
            }
        }, "disconnect-" + inst).start();
    }

    /**
     * Close the given sessions in AWS with the account that opened each one
     * (the credential stored at connect), then free each one's local port.
     * Best-effort per session: a failed terminate must not block the rest.
     * Blocking (several aws CLI calls): call OFF the EDT.
     */
    private void closeSessions(List<SessionInfo> targets) {
        for (SessionInfo s : targets) {
            // The credential stored at connect comes first, so a session is ended with the account
            // that opened it even if the tab's credential changed since.
            AppConfig.Credential cred = sessionCredentials.get(s.getSession());
            if (cred == null) {
                // Fallback: resolve the account by the session's environment.
                AppConfig.Environment env = config.environment(s.getEnv());
                cred = config.credentialFor(env);
            }
            try {
                // With no credential the AWS terminate step is skipped, but the port is still
                // released and the session dropped from the local list.
                if (cred != null) {
                    AwsCli.terminate(cred, s.getSession());   // actually ends it in AWS
                    updateProgress("Disconnected session " + s.getSession() + " (" + s.getTarget() + ")");
                }
            } catch (AwsCli.AwsException e) {
                // Logged; the loop moves on.
                updateProgress("Could not close session " + s.getSession() + ": " + FriendlyErrors.forLine(e));
                java.util.logging.Logger.getLogger(MainUI.class.getName())
                        .log(java.util.logging.Level.WARNING, "Disconnect {0}: {1}", new Object[]{s.getSession(), e.getMessage()});
            }
            try {
                releasePort(s.getLocalPort());        // free THIS session's local port
            } catch (Exception ex) {
                java.util.logging.Logger.getLogger(MainUI.class.getName())
                        .log(java.util.logging.Level.WARNING, null, ex);
            }
            // The session is dropped only after the terminate and port release have been tried,
            // whatever their outcome.
            removeLocalSession(s.getSession());
        }
    }

    /**
     * Terminate every session of this app and free every local port it uses.
     * BLOCKING (process waits + CLI calls) — call OFF the EDT.
     *
     * Releases, in order:
     * 1. the sessions tracked in this app, and
     * 2. every configured server's local port, plus
     * 3. the fallback port range.
     */
    private void disconnectAll() {
        // 1. sessions opened by this app (closed in AWS).
        closeSessions(new ArrayList<>(sessionInfos));

        // 2. every configured server port.
        Set<String> ports = new LinkedHashSet<>();
        // Configured ports are collected from every environment. Blank ports are skipped and the
        // rest are trimmed.
        for (AppConfig.Environment e : config.environments) {
            for (AppConfig.Server s : e.servers) {
                if (!s.port.isBlank()) {
                    ports.add(s.port.trim());
                }
            }
        }
        // 3. fallback range.
        for (int p = LEGACY_PORT_FROM; p <= LEGACY_PORT_TO; p++) {
            ports.add(String.valueOf(p));
        }
        // The set holds each port once, so a port shared by several servers or inside the fallback
        // range (55604–55621, 18 ports) is released once. Whatever process listens there is ended.
        for (String port : ports) {
            try {
                releasePort(port);
            } catch (Exception e) {
                java.util.logging.Logger.getLogger(MainUI.class.getName())
                        .log(java.util.logging.Level.WARNING, null, e);
            }
        }
    }

    /**
     * "Release All" button: run the cleanup OFF the EDT with every session row
     * marked as disconnecting, so the UI never freezes.
     */
    private void disconnectAllInBackground() {
        for (SessionInfo s : sessionInfos) {
            // Only targets with a session are marked. A "Connecting" mark on any other row
            // survives, because the finally block below removes only "Disconnecting" values.
            busyTargets.put(s.getTarget(), ButtonColumn.DISCONNECTING);
        }
        stateChanged();
        new Thread(() -> {
            showLoader(true);
            try {
                disconnectAll();
                updateProgress("All sessions of this app are closed and their ports released.");
                toast(Toast.Kind.INFO, "All sessions closed", "Their local ports are free again");
            } finally {
                // Clear every "Disconnecting" mark.
                busyTargets.values().removeIf(ButtonColumn.DISCONNECTING::equals);
                showLoader(false);
                stateChanged();
            }
        }, "release-all").start();
    }

    /**
     * One funnel for every exit (window X, Exit, macOS Quit). Names the unsaved
     * tabs and warns about open sessions; on confirm hides the window, closes
     * everything on a worker thread, clears saved RDP data and exits.
     */
    private void confirmExit() {
        List<String> unsaved = dirtyTabs();
        if (JOptionPane.showConfirmDialog(this,
                "Are you sure you want to close RackHatch?"
                + (sessionInfos.isEmpty() ? "" : "\nOpen sessions of this app will be closed.")
                + (unsaved.isEmpty() ? "" : "\n\nUnsaved server changes in: "
                        + String.join(", ", unsaved)),
                "Confirm?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
                != JOptionPane.YES_OPTION) {
            return;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The window hides at once. The finally block still clears saved Remote Desktop data and
        // exits even if the cleanup throws.
        setVisible(false);   // respond instantly, before the AWS round trips
        new Thread(() -> {
            try {
                // This blocks until every session has been tried. System.exit follows only after
                // that.
                disconnectAll();              // blocks this worker, never the EDT
            } finally {
                RdpLauncher.clearSaved();
                System.exit(0);
            }
        }, "exit").start();
    }

    /**
     * Yes/No question from a worker thread (waits on the EDT).
     */
    private boolean ask(String message) throws Exception {
        boolean[] yes = new boolean[1];
        // invokeAndWait throws when called on the EDT, so this method is for worker threads only.
        // The worker waits here for the answer.
        SwingUtilities.invokeAndWait(()
                -> yes[0] = JOptionPane.showConfirmDialog(this, message, "Confirm?",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION);
        return yes[0];
    }

    /**
     * Show/hide the loader, counting nested on/off calls so it stays visible
     * while any operation is running.
     */
    private void showLoader(boolean on) {
        // An unmatched "off" takes the counter from 0 to -1. The max() clamps n to 0, and the
        // compare-and-set below puts the counter back from -1 to 0, so the next "on" shows the bar
        // again instead of only cancelling out the stray "off". An "on" from another thread in
        // between is kept.
        int n = on ? loaderCount.incrementAndGet() : Math.max(0, loaderCount.decrementAndGet());
        if (!on && n == 0) {
            loaderCount.compareAndSet(-1, 0);
        }
        // Read the shared counter ON the EDT so a stale "off" can never clobber a
        // newer "on".
        SwingUtilities.invokeLater(() -> jProgressBar_status.setVisible(loaderCount.get() > 0));
    }

    // ── UI ────────────────────────────────────────────────────────────────────
    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jTabbedPane1 = new JTabbedPane();
        jPanel_dev = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTable_dev = new JTable();
        jPanel_alpha = new JPanel();
        jScrollPane3 = new JScrollPane();
        jTable_alpha = new JTable();
        jPanel_staging = new JPanel();
        jScrollPane4 = new JScrollPane();
        jTable_staging = new JTable();
        jPanel_prod = new JPanel();
        jScrollPane5 = new JScrollPane();
        jTable_prod = new JTable();
        jPanel_logs = new JPanel();
        jScrollPane2 = new JScrollPane();
        jTextArea_log1 = new JTextArea();
        jButton_deleterow = new JButton();
        jButton_addrow = new JButton();
        jButton_save = new JButton();
        jButton_collapse = new JButton();
        jButton_release = new JButton();
        jButton_reset = new JButton();
        jButton_info = new JButton();
        jProgressBar_status = new JProgressBar();
        jButton_refresh = new JButton();
        jMenuBar1 = new JMenuBar();
        jMenu_brdp = new JMenu();
        jMenuItem_configure = new JMenuItem();
        jMenuItem_passwords = new JMenuItem();
        jMenuItem_exit = new JMenuItem();

        // The constructor later replaces this with DO_NOTHING_ON_CLOSE, so closing goes through
        // confirmExit.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("  RackHatch");

        jTable_dev.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jTable_dev.setIntercellSpacing(new Dimension(5, 5));
        jTable_dev.setRowHeight(30);
        jScrollPane1.setViewportView(jTable_dev);

        GroupLayout jPanel_devLayout = new GroupLayout(jPanel_dev);
        jPanel_dev.setLayout(jPanel_devLayout);
        jPanel_devLayout.setHorizontalGroup(
            jPanel_devLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel_devLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 782, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel_devLayout.setVerticalGroup(
            jPanel_devLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel_devLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 442, Short.MAX_VALUE)
                .addContainerGap())
        );

        jTabbedPane1.addTab("Develop", jPanel_dev);

        jTable_alpha.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jTable_alpha.setIntercellSpacing(new Dimension(5, 5));
        jTable_alpha.setRowHeight(30);
        jScrollPane3.setViewportView(jTable_alpha);

        GroupLayout jPanel_alphaLayout = new GroupLayout(jPanel_alpha);
        jPanel_alpha.setLayout(jPanel_alphaLayout);
        jPanel_alphaLayout.setHorizontalGroup(
            jPanel_alphaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel_alphaLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 782, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel_alphaLayout.setVerticalGroup(
            jPanel_alphaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel_alphaLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 442, Short.MAX_VALUE)
                .addContainerGap())
        );

        jTabbedPane1.addTab("Alpha", jPanel_alpha);

        jTable_staging.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jTable_staging.setIntercellSpacing(new Dimension(5, 5));
        jTable_staging.setRowHeight(30);
        jScrollPane4.setViewportView(jTable_staging);

        GroupLayout jPanel_stagingLayout = new GroupLayout(jPanel_staging);
        jPanel_staging.setLayout(jPanel_stagingLayout);
        jPanel_stagingLayout.setHorizontalGroup(
            jPanel_stagingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel_stagingLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 782, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel_stagingLayout.setVerticalGroup(
            jPanel_stagingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel_stagingLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane4, GroupLayout.DEFAULT_SIZE, 442, Short.MAX_VALUE)
                .addContainerGap())
        );

        jTabbedPane1.addTab("Staging", jPanel_staging);

        jTable_prod.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jTable_prod.setIntercellSpacing(new Dimension(5, 5));
        jTable_prod.setRowHeight(30);
        jScrollPane5.setViewportView(jTable_prod);

        GroupLayout jPanel_prodLayout = new GroupLayout(jPanel_prod);
        jPanel_prod.setLayout(jPanel_prodLayout);
        jPanel_prodLayout.setHorizontalGroup(
            jPanel_prodLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel_prodLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 782, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel_prodLayout.setVerticalGroup(
            jPanel_prodLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel_prodLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane5, GroupLayout.DEFAULT_SIZE, 442, Short.MAX_VALUE)
                .addContainerGap())
        );

        jTabbedPane1.addTab("Production", jPanel_prod);

        jPanel_logs.setBorder(BorderFactory.createTitledBorder("Logs"));

        jTextArea_log1.setEditable(false);
        jTextArea_log1.setColumns(20);
        jTextArea_log1.setLineWrap(true);
        jTextArea_log1.setRows(5);
        jScrollPane2.setViewportView(jTextArea_log1);

        GroupLayout jPanel_logsLayout = new GroupLayout(jPanel_logs);
        jPanel_logs.setLayout(jPanel_logsLayout);
        jPanel_logsLayout.setHorizontalGroup(
            jPanel_logsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel_logsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel_logsLayout.setVerticalGroup(
            jPanel_logsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel_logsLayout.createSequentialGroup()
                .addComponent(jScrollPane2)
                .addContainerGap())
        );

        jButton_deleterow.setText("Delete Row");
        jButton_deleterow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_deleterowActionPerformed(evt);
            }
        });

        jButton_addrow.setText("Add Row");
        jButton_addrow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_addrowActionPerformed(evt);
            }
        });

        jButton_save.setText("Save");
        jButton_save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_saveActionPerformed(evt);
            }
        });

        jButton_collapse.setBackground(new Color(242, 242, 242));
        jButton_collapse.setText("<<");
        jButton_collapse.setIconTextGap(0);
        jButton_collapse.setMargin(new Insets(2, 0, 3, 0));
        jButton_collapse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_collapseActionPerformed(evt);
            }
        });

        jButton_release.setText("Release All Ports");
        jButton_release.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_releaseActionPerformed(evt);
            }
        });

        jButton_reset.setText("Reset");
        jButton_reset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_resetActionPerformed(evt);
            }
        });

        jButton_info.setIcon(new ImageIcon(getClass().getResource("/images/info.png")));
        jButton_info.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_infoActionPerformed(evt);
            }
        });

        jProgressBar_status.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        jProgressBar_status.setIndeterminate(true);

        jButton_refresh.setText("Refresh");
        jButton_refresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton_refreshActionPerformed(evt);
            }
        });

        jMenu_brdp.setText("File");

        jMenuItem_configure.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK));
        jMenuItem_configure.setIcon(new ImageIcon(getClass().getResource("/images/configure.png")));
        jMenuItem_configure.setText("Configuration");
        jMenuItem_configure.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem_configureActionPerformed(evt);
            }
        });
        jMenu_brdp.add(jMenuItem_configure);

        jMenuItem_passwords.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK));
        jMenuItem_passwords.setIcon(new ImageIcon(getClass().getResource("/images/password.png")));
        jMenuItem_passwords.setText("Passwords");
        jMenuItem_passwords.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem_passwordsActionPerformed(evt);
            }
        });
        jMenu_brdp.add(jMenuItem_passwords);

        jMenuItem_exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_DOWN_MASK));
        jMenuItem_exit.setIcon(new ImageIcon(getClass().getResource("/images/exit.png")));
        jMenuItem_exit.setText("Exit");
        jMenuItem_exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem_exitActionPerformed(evt);
            }
        });
        jMenu_brdp.add(jMenuItem_exit);

        jMenuBar1.add(jMenu_brdp);

        // styleWindowFrame later removes this menu bar. Its actions live in the sidebar and the ⋯
        // menu.
        setJMenuBar(jMenuBar1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTabbedPane1)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addComponent(jButton_info, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jProgressBar_status, GroupLayout.PREFERRED_SIZE, 104, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButton_release)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton_deleterow, GroupLayout.PREFERRED_SIZE, 101, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton_addrow, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton_reset, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton_refresh, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton_save, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton_collapse, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                        .addGap(9, 9, 9)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel_logs, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButton_addrow, jButton_save});

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButton_refresh, jButton_reset});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jPanel_logs, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jTabbedPane1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jButton_save)
                                .addComponent(jButton_collapse, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jButton_reset)
                                .addComponent(jButton_addrow)
                                .addComponent(jButton_deleterow)
                                .addComponent(jButton_release)
                                .addComponent(jButton_refresh))
                            .addComponent(jButton_info)
                            .addComponent(jProgressBar_status, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE))
                        .addGap(6, 6, 6))))
        );

        layout.linkSize(SwingConstants.VERTICAL, new Component[] {jButton_addrow, jButton_collapse, jButton_deleterow, jButton_info, jButton_refresh, jButton_release, jButton_reset, jButton_save, jProgressBar_status});

        pack();
    }

    private void jButton_collapseActionPerformed(ActionEvent evt) {
        logsDrawer.toggle();
    }

    /**
     * Save the selected environment's grid: validate every row, then write the
     * servers to the config in the background.
     */
    private void jButton_saveActionPerformed(ActionEvent evt) {
        commitTableEdits();
        EnvTab tab = selectedTab();
        if (tab == null || !(tab.table.getModel() instanceof EditableTableModel m)) {
            return;
        }
        List<AppConfig.Server> servers = new ArrayList<>();
        for (int i = 0; i < m.getRowCount(); i++) {
            AppConfig.Server s = new AppConfig.Server();
            s.name = cell(m, i, 0);
            s.instance = cell(m, i, 1);
            s.port = cell(m, i, 2);
            s.username = cell(m, i, 3);
            s.password = cell(m, i, 4);
            // Validation is all-or-nothing: the first bad row aborts before anything is applied or
            // saved.
            if (s.name.isEmpty() || s.instance.isEmpty() || s.port.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Name, instance and port are required in every row.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (!isValidPort(s.port)) {
                JOptionPane.showMessageDialog(this, "The port of " + s.name
                        + " must be a number from 1 to 65535.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            servers.add(s);
        }
        // Apply in memory optimistically; the disk write happens off the EDT.
        // On failure we roll the in-memory list back to what was saved before.
        List<AppConfig.Server> previous = tab.env.servers;
        // This is the same Environment object that config.environments holds, so the save writes
        // this list.
        tab.env.servers = servers;
        // The disabled button reads "Saving…" while the write runs.
        jButton_save.setEnabled(false);
        jButton_save.setText("Saving…");
        showLoader(true);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                config.save();
                return null;
            }

            @Override
            protected void done() {
                showLoader(false);
                jButton_save.setEnabled(true);
                jButton_save.setText("Save");
                try {
                    get(); // surface any write error
                    updateProgress("Saved " + servers.size() + " servers of the tab " + tab.env + ".");
                    updateDashboard();   // clears the "unsaved changes" subtitle
                    toast(Toast.Kind.SUCCESS, "Saved",
                            servers.size() + (servers.size() == 1 ? " server" : " servers") + " in " + tab.env);
                } catch (InterruptedException | ExecutionException e) {
                    tab.env.servers = previous; // roll back the optimistic apply
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    JOptionPane.showMessageDialog(MainUI.this,
                            "The servers could not be saved.\n\n" + FriendlyErrors.forDialog(cause), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Add a server to this environment → the server form (a new server, no index).
     */
    private void jButton_addrowActionPerformed(ActionEvent evt) {
        EnvTab tab = selectedTab();
        if (tab != null) {
            openServerForm(tab, -1);
        }
    }

    /**
     * Delete the SELECTED server of this environment's table; with nothing
     * selected, show a gentle hint.
     */
    private void jButton_deleterowActionPerformed(ActionEvent evt) {
        EnvTab tab = selectedTab();
        if (tab == null) {
            return;
        }
        int row = selectedServer(tab);
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "Click the server to delete first.",
                    "Delete server", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        deleteServer(tab, row, MainUI.this, null);
    }

    private void jButton_releaseActionPerformed(ActionEvent evt) {
        if (JOptionPane.showConfirmDialog(this, "Close all sessions of this app and release their ports?", "Select an Option...", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            disconnectAllInBackground();
        }
    }

    /**
     * Discard unsaved edits in this environment's tab (reload it from config).
     */
    private void jButton_resetActionPerformed(ActionEvent evt) {
        EnvTab tab = selectedTab();
        if (tab == null) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this, "Discard changes?", "Select an Option...", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            loadTab(tab);
        }
    }

    private void jButton_infoActionPerformed(ActionEvent evt) {
        openAbout();
    }

    private void jMenuItem_exitActionPerformed(ActionEvent evt) {
        confirmExit();
    }

    private void jMenuItem_configureActionPerformed(ActionEvent evt) {
        openSettings();
    }

    /**
     * Re-read the config on demand: warn about unsaved tab edits, reload off
     * the EDT, rebuild the tabs, and show any load warnings.
     */
    private void jButton_refreshActionPerformed(ActionEvent evt) {
        List<String> unsaved = dirtyTabs();
        if (!unsaved.isEmpty() && JOptionPane.showConfirmDialog(this,
                "Discard the unsaved changes in: " + String.join(", ", unsaved) + "?",
                "Refresh", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        showLoader(true);
        jButton_refresh.setEnabled(false);
        new SwingWorker<AppConfig, Void>() {
            @Override
            protected AppConfig doInBackground() {
                return AppConfig.load();
            }

            @Override
            protected void done() {
                showLoader(false);
                jButton_refresh.setEnabled(true);
                try {
                    // On a load error the previous config and tabs stay as they were. The error is
                    // only logged.
                    config = get();
                    rebuildTabs();
                    stateChanged();
                    if (!config.warnings.isEmpty()) {
                        JOptionPane.showMessageDialog(MainUI.this, String.join("\n\n", config.warnings), "Settings", JOptionPane.WARNING_MESSAGE);
                    }
                } catch (InterruptedException | ExecutionException e) {
                    java.util.logging.Logger.getLogger(MainUI.class.getName()).log(java.util.logging.Level.SEVERE, null, e);
                }
            }
        }.execute();
    }

    private void jMenuItem_passwordsActionPerformed(ActionEvent evt) {
        openSessions();
    }

    public static void main(String args[]) {

        // Collect error output for the in-app log.
        ErrorCollector.install();

        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    // The look and feel before any window.
                    ThemeManager.init();

                    // The license state is ready before the window opens.
                    LicenseManager.get().init();
                    // The look and feel and the license state are set up first, because the
                    // constructor builds components and reads the license state.
                    new MainUI().setVisible(true);
                } catch (Exception ex) {
                    java.util.logging.Logger.getLogger(MainUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                }
            }
        });
    }

    public List<String> releasePort(String port) throws Exception {
        List<String> pids = new ArrayList<>();
        if (Platform.MAC) {
            // Free only the listener on the port (LISTEN), never whoever else holds
            // it (an ESTABLISHED link may be the user's own Remote Desktop).
            for (String pid : Platform.macProcessesOnPort(port, "LISTEN")) {
                pids.add(pid);
                // On macOS each kill is waited for before the next PID, so the port is free when
                // this returns.
                new ProcessBuilder("/bin/kill", "-9", pid).start().waitFor();
            }
            return pids;
        }
        String p = "127.0.0.1:" + port;
        // This branch serves every platform other than macOS. It reads netstat columns in the
        // order protocol, local address, foreign address, state, PID.
        final Process process = Runtime.getRuntime().exec("netstat -aon");
        try (final BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only TCP lines mentioning the loopback address with this port are considered.
                // Blank lines and UDP lines are skipped.
                if (!line.trim().equals("") && line.contains(p) && line.contains("TCP")) {
                    String[] spl = line.trim().split("\\s+");
                    if (spl.length > 4) {
                        if (spl[1].equals(p) || spl[2].equals(p)) {
                            // The PID is always the last column. Taking the last token works
                            // whether or not the state column is present.
                            String pid = spl[spl.length - 1];
                            pids.add(pid);
                            // The kill is started but not waited for. Callers that need the port
                            // free right away have to allow for that (see runConnection).
                            Runtime.getRuntime().exec("taskkill /F /PID " + pid);
                        }
                    }
                }
            }
        }
        return pids;
    }

    private void updateProgress(String message) {

        SwingUtilities.invokeLater(() -> {
            // Log writes hop to the EDT, so any thread may call this. The caret is moved to the
            // end so the newest line stays in view.
            jTextArea_log1.append(message + "\n");
            jTextArea_log1.setCaretPosition(jTextArea_log1.getDocument().getLength());
            // The latest log line also shows in the status footer.
            if (!message.isBlank()) {
                // A blank line is still appended to the log, but the footer keeps its last
                // non-blank text.
                statusText.setText(message.trim());
            }
        });
    }
}
