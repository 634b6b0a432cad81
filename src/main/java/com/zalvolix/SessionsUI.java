/*
 * Lists the open Session Manager sessions visible to each complete credential and lets the user
 * disconnect them one, some or all at a time. refresh reads the config on the EDT, then a
 * SwingWorker asks AwsCli for each credential's caller ARN and active sessions, de-duplicates them
 * by session id, names them through describe, sorts them and hands the new list back to the EDT,
 * which replaces rows and chooses the table or empty card. closeRows confirms, flags the rows as
 * closing, terminates them on a worker thread and reports each closed id to Host.sessionClosed as
 * it goes, then always calls refresh. Both workers share busyCount through setBusy, which gates
 * the buttons and progress bar. RowModel reads straight from rows, so every change to that list is
 * followed by fireTableDataChanged.
 */
package com.zalvolix;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

/**
 * "Active Sessions" window — lists the Session Manager sessions started with the configured AWS credentials and lets the user disconnect them.
 * The list is reloaded by {@link #refresh()}.
 */
public class SessionsUI extends InlineDialog {

    /** The slice of the app this window talks to. */
    interface Host {

        /** Current configuration (tabs and credentials). */
        AppConfig config();

        /** Called on the EDT for each session this window terminated, so the app can drop its own record of it. */
        void sessionClosed(String sessionId);

        /** Whether {@code sessionId} was opened by this app. */
        boolean isLocalSession(String sessionId);
    }

    /** One open session and what it is to the user. */
    private static final class Row {

        final AwsCli.Session session;
        /**
         * The credential whose listing returned this session; closeRows terminates the session
         * with this same credential.
         */
        final AppConfig.Credential credential;
        final String server; // your name for the instance, or why it is not in your tabs
        final String tab;
        final boolean local; // opened by this app
        /**
         * Set on the EDT by closeRows once the user confirms, and never cleared. A refresh builds
         * new Row objects, which drops the flag. While set, the Action cell shows the
         * disconnecting state and further disconnect requests for the row are ignored.
         */
        boolean closing;

        Row(AwsCli.Session session, AppConfig.Credential credential, String server, String tab, boolean local) {
            this.session = session;
            this.credential = credential;
            this.server = server;
            this.tab = tab;
            this.local = local;
        }
    }

    /**
     * Order must match the getValueAt switch and the renderer and width assignments in tableCard.
     */
    private static final String[] COLUMNS = {"Server", "Instance", "Tab", "Started", "Session ID", "Source", "Action"};
    /**
     * Index 6. getValueAt's default branch and isCellEditable both rely on Action being the last
     * column.
     */
    private static final int ACTION = COLUMNS.length - 1;

    /**
     * Used both for start times under 20 hours old and for the "updated" time in the status line.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("d MMM HH:mm");

    private final Host host;

    /**
     * Model row index equals position in this list. It is replaced wholesale only in the refresh
     * worker's done, on the EDT.
     */
    private final List<Row> rows = new ArrayList<>();
    private final RowModel model = new RowModel();
    private final JTable table = new JTable(model);

    private final JLabel status = new JLabel(" ");
    /**
     * problems sits above the table and emptyProblems in the empty card; showProblems gives both
     * the same text, so the messages show whichever card is visible.
     */
    private final WrapText problems = new WrapText("");
    private final WrapText emptyProblems = new WrapText("", true);
    private final JProgressBar busy = new JProgressBar();
    private final JButton refreshButton = new JButton("Refresh", Icons.of(Icons.Glyph.REFRESH));
    private final JButton closeSelected = new JButton("Disconnect selected", Icons.of(Icons.Glyph.UNPLUG));
    private final JButton closeAll = new JButton("Disconnect all", Icons.of(Icons.Glyph.UNPLUG));
    private final CardLayout cards = new CardLayout();
    private final JPanel body = new JPanel(cards);

    /** Debounce for change-driven refreshes. */
    private final Timer refreshLater;
    /**
     * Counts in-flight workers; setBusy raises and lowers it in pairs and never lets it drop below
     * zero.
     */
    private int busyCount; // refreshes and disconnects in flight

    public SessionsUI(Frame owner, Host host) {
        // Modeless, so the owner window stays usable while this one is open.
        super(owner, "Active Sessions", Dialog.ModalityType.MODELESS);
        this.host = host;
        setIconImages(AppLogo.windowIcons());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        var content = new JPanel(new BorderLayout());
        content.add(header(), BorderLayout.NORTH);
        body.add(tableCard(), "list");
        body.add(emptyCard(), "empty");
        content.add(body, BorderLayout.CENTER);
        content.add(footer(), BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Single-shot 600 ms timer. restart in refreshSoon pushes it back, so calls 200 ms apart
        // produce a single refresh 600 ms after the last one.
        refreshLater = new Timer(600, e -> refresh());
        refreshLater.setRepeats(false);
        setSize(1040, 520);
        setMinimumSize(new Dimension(760, 360));
        setLocationRelativeTo(owner);
        // The empty card shows until the first refresh result arrives.
        cards.show(body, "empty");
        updateButtons();
        // The first load is queued on the EDT, so it starts only after the constructor has
        // returned.
        SwingUtilities.invokeLater(this::refresh);
    }

    /**
     * Refreshes shortly — called when sessions open or close elsewhere in the app. No-op while the window is not open.
     */
    void refreshSoon() {
        if (isOpen()) {
            refreshLater.restart();
        }
    }

    private JComponent header() {
        var glyph = new JLabel(Icons.of(Icons.Glyph.PLUG, 22, accent()));
        var title = new JLabel("Active Sessions");
        title.putClientProperty("FlatLaf.styleClass", "h3");
        status.putClientProperty("FlatLaf.styleClass", "small");
        status.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground");
        var text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.add(title);
        text.add(status);
        var titleArea = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        titleArea.setOpaque(false);
        titleArea.add(glyph);
        titleArea.add(text);

        refreshButton.addActionListener(e -> refresh());
        closeSelected.addActionListener(e -> closeRows(selectedRows()));
        // A copy, so the list handed to closeRows does not change if a refresh replaces rows
        // afterwards.
        closeAll.addActionListener(e -> closeRows(new ArrayList<>(rows)));
        closeAll.putClientProperty("FlatLaf.style", "foreground: #D13438");
        closeSelected.putClientProperty("FlatLaf.style", "foreground: #D13438");
        var buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.setOpaque(false);
        buttons.add(refreshButton);
        buttons.add(closeSelected);
        buttons.add(closeAll);

        var top = new JPanel(new BorderLayout());
        top.setBorder(BorderFactory.createEmptyBorder(12, 10, 10, 14));
        top.add(titleArea, BorderLayout.WEST);
        top.add(buttons, BorderLayout.EAST);
        busy.setIndeterminate(true);
        // Only the 3 px height matters: in the SOUTH slot BorderLayout stretches the bar to the
        // full width.
        busy.setPreferredSize(new Dimension(10, 3));
        // Hidden until setBusy sees at least one worker in flight.
        busy.setVisible(false);

        var header = new JPanel(new BorderLayout());
        header.add(top, BorderLayout.CENTER);
        header.add(busy, BorderLayout.SOUTH);
        header.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, uiColor("Separator.foreground", Color.LIGHT_GRAY)));
        return header;
    }

    private JComponent tableCard() {
        TableStyle.apply(table);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Each selection change re-evaluates whether Disconnect selected is enabled.
        table.getSelectionModel().addListSelectionListener(e -> updateButtons());

        var columnModel = table.getColumnModel();
        columnModel.getColumn(0).setCellRenderer(new TableStyle.CellRenderer(TableStyle.Kind.TEXT));
        columnModel.getColumn(1).setCellRenderer(new TableStyle.CellRenderer(TableStyle.Kind.MONO));
        columnModel.getColumn(2).setCellRenderer(new TableStyle.CellRenderer(TableStyle.Kind.TEXT));
        columnModel.getColumn(3).setCellRenderer(new TableStyle.CellRenderer(TableStyle.Kind.TEXT));
        columnModel.getColumn(4).setCellRenderer(new TableStyle.CellRenderer(TableStyle.Kind.MONO));
        columnModel.getColumn(5).setCellRenderer(new TableStyle.CellRenderer(TableStyle.Kind.BADGE));
        var actionColumn = new ButtonColumn(table, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The action command carries a row index, which is used directly against rows. The
                // bounds check drops a click whose row no longer exists, and the closing check
                // ignores rows already being disconnected.
                int row = Integer.parseInt(e.getActionCommand());
                if (row >= 0 && row < rows.size() && !rows.get(row).closing) {
                    closeRows(List.of(rows.get(row)));
                }
            }
        }, ACTION);

        // One width per column in COLUMNS order; the Action width is then replaced by the
        // button-based width below.
        int[] widths = {150, 140, 100, 130, 250, 100, 140};
        for (int i = 0; i < widths.length; i++) {
            columnModel.getColumn(i).setPreferredWidth(widths[i]);
        }
        // The Action column is held to the button's preferred width, with 24 px of slack at most.
        int actionWidth = actionColumn.preferredColumnWidth();
        columnModel.getColumn(ACTION).setMinWidth(actionWidth);
        columnModel.getColumn(ACTION).setPreferredWidth(actionWidth);
        columnModel.getColumn(ACTION).setMaxWidth(actionWidth + 24);

        problems.setForeground(new Color(0xC27803));
        problems.setBorder(BorderFactory.createEmptyBorder(8, 14, 0, 14));
        problems.setVisible(false);

        var scroller = new JScrollPane(table);
        var card = new JPanel(new BorderLayout(0, 6));
        card.setBorder(BorderFactory.createEmptyBorder(10, 10, 6, 10));
        card.add(problems, BorderLayout.NORTH);
        card.add(scroller, BorderLayout.CENTER);
        return card;
    }

    private JComponent emptyCard() {
        // Centred by the GridBagLayout wrapper below.
        var glyph = new JLabel(Icons.of(Icons.Glyph.PLUG, 44, accent()));
        glyph.setAlignmentX(CENTER_ALIGNMENT);
        var title = new JLabel("No active sessions");
        title.putClientProperty("FlatLaf.styleClass", "h3");
        title.setAlignmentX(CENTER_ALIGNMENT);
        var hint = new WrapText("Sessions you open with Connect, or start elsewhere with the same AWS credentials, appear here.", true);
        hint.muted();
        hint.setAlignmentX(CENTER_ALIGNMENT);
        emptyProblems.setForeground(new Color(0xC27803));
        emptyProblems.setAlignmentX(CENTER_ALIGNMENT);

        var stack = new JPanel();
        stack.setOpaque(false);
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        stack.add(glyph);
        stack.add(Box.createVerticalStrut(12));
        stack.add(title);
        stack.add(Box.createVerticalStrut(6));
        stack.add(hint);
        stack.add(Box.createVerticalStrut(10));
        stack.add(emptyProblems);

        var wrapper = new JPanel(new GridBagLayout());
        var gbc = new GridBagConstraints();
        // Horizontal fill with weightx 1 gives the stack the full width less 40 px on each side,
        // so the wrapping hint has a width to wrap at. With no vertical weight, GridBagLayout
        // centres it vertically.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 40, 0, 40);
        wrapper.add(stack, gbc);
        return wrapper;
    }

    private JComponent footer() {
        var hint = new JLabel("Only sessions started with the IAM identity of your configured AWS credentials are shown.");
        hint.putClientProperty("FlatLaf.styleClass", "small");
        hint.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground");
        var close = new JButton("Close");
        close.addActionListener(e -> dispose());
        var bar = new JPanel(new BorderLayout(12, 0));
        bar.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, uiColor("Separator.foreground", Color.LIGHT_GRAY)),
                BorderFactory.createEmptyBorder(10, 16, 10, 14)));
        bar.add(hint, BorderLayout.CENTER);
        bar.add(close, BorderLayout.EAST);
        return bar;
    }

    // ---- Data ----

    /** Re-reads every credential's session list off the EDT. */
    void refresh() {
        // The config is read once on the EDT; the worker uses this same object for describe.
        var config = host.config();
        var creds = new ArrayList<AppConfig.Credential>();
        for (var cred : config.credentials) {
            // Incomplete credentials are skipped and never queried.
            if (cred.isComplete()) {
                creds.add(cred);
            }
        }
        // With nothing to query, no worker starts and busyCount is untouched. The list is cleared,
        // and the message appears in the empty card's problem text.
        if (creds.isEmpty()) {
            rows.clear();
            model.fireTableDataChanged();
            showProblems(List.of("No AWS credentials are set up yet. Add them under Settings."));
            status.setText("No AWS credentials");
            cards.show(body, "empty");
            updateButtons();
            return;
        }
        status.setText("Checking AWS…");
        // Matched by setBusy(false) in done.
        setBusy(true);

        new SwingWorker<List<Row>, Void>() {

            // Gets one entry per credential whose query failed, plus one if get fails. All entries
            // are shown and logged in done.
            private final List<String> errors = new ArrayList<>();

            @Override
            protected List<Row> doInBackground() {
                List<Row> collected = new ArrayList<>();
                // The same session can be listed under several credentials. The first credential
                // in config order keeps it, and that credential is later used to terminate it.
                Set<String> seen = new LinkedHashSet<>();
                for (var cred : creds) {
                    try {
                        // The credential's caller ARN is looked up first and passed on to
                        // activeSessions.
                        var caller = AwsCli.callerArn(cred);
                        for (var session : AwsCli.activeSessions(cred, null, caller)) {
                            if (seen.add(session.sessionId())) {
                                var where = describe(config, cred, session.target());
                                collected.add(
                                        new Row(session, cred, where[0], where[1], host.isLocalSession(session.sessionId())));
                            }
                        }
                    } catch (AwsCli.AwsException e) {
                        // A failing credential adds one message prefixed with its name, and the
                        // loop moves on to the next credential.
                        errors.add(cred.name + ": " + FriendlyErrors.forLine(e));
                    }
                }
                // Newest sessions come first, and sessions with no start time after all dated ones.
                collected.sort((a, b) -> {
                    var asOf = a.session.started();
                    var bsOf = b.session.started();
                    // Example: if a has no start time and b has one, bsOf is non-null, so the
                    // result is 1 and a sorts after b. If both lack a start time, the result is 0
                    // and list order is kept.
                    return asOf != null && bsOf != null ? bsOf.compareTo(asOf)
                            : asOf != null ? -1 : bsOf != null ? 1 : 0;
                });
                return collected;
            }

            @Override
            protected void done() {
                // Called before get, so the counter is lowered even when get throws.
                setBusy(false);
                try {
                    // Cleared before get, so on failure the list ends up empty and the error is
                    // shown instead.
                    rows.clear();
                    rows.addAll(get());
                } catch (InterruptedException | ExecutionException e) {
                    errors.add(FriendlyErrors.forLine(e));
                }
                model.fireTableDataChanged();
                showProblems(errors);
                for (var error : errors) {
                    Logger.getLogger(SessionsUI.class.getName()).log(Level.WARNING, "Active sessions: {0}", error);
                }
                // For example, "1 active session  ·  updated 09:14".
                status.setText(rows.size() + (rows.size() == 1 ? " active session" : " active sessions")
                        + "  ·  updated " + TIME.format(OffsetDateTime.now()));
                cards.show(body, rows.isEmpty() ? "empty" : "list");
                updateButtons();
            }
        }.execute();
    }

    /**
     * Resolves an instance id to your name and tab: a match under the <em>same</em> credentials wins; otherwise the first match in any credential's tabs;
     * otherwise a note that it is not in your tabs.
     */
    private static String[] describe(AppConfig config, AppConfig.Credential cred, String instance) {
        // Holds the first match found under any other credential. The scan goes on in case a later
        // tab under the same credential matches.
        String[] elsewhere = null;
        for (var environment : config.environments) {
            for (var server : environment.servers) {
                if (server.instance.equals(instance)) {
                    if (environment.credentialId.equals(cred.id)) {
                        return new String[]{server.name, environment.name};
                    }
                    if (elsewhere == null) {
                        elsewhere = new String[]{server.name, environment.name};
                    }
                }
            }
        }
        // Without a match, the Tab column shows the credential's name.
        return elsewhere != null ? elsewhere : new String[]{"(not in your tabs)", cred.name};
    }

    private void showProblems(List<String> errors) {
        if (errors.isEmpty()) {
            problems.setText("");
            emptyProblems.setText("");
            // Only the table-card label is hidden; emptyProblems stays in place with empty text.
            problems.setVisible(false);
        } else {
            problems.setText(String.join("\n", errors));
            emptyProblems.setText(String.join("\n", errors));
            problems.setVisible(true);
        }
    }

    private List<Row> selectedRows() {
        List<Row> selected = new ArrayList<>();
        for (int viewRow : table.getSelectedRows()) {
            // Converts the view index to a model index, which is the index into rows.
            int modelRow = table.convertRowIndexToModel(viewRow);
            if (modelRow >= 0 && modelRow < rows.size()) {
                selected.add(rows.get(modelRow));
            }
        }
        return selected;
    }

    /** Confirms, then terminates each session off the EDT; reports failures and re-lists. */
    private void closeRows(List<Row> picked) {
        List<Row> pending = new ArrayList<>();
        for (var row : picked) {
            // Rows already closing are left out, so a session is never terminated twice by
            // overlapping requests.
            if (!row.closing) {
                pending.add(row);
            }
        }
        if (pending.isEmpty()) {
            return;
        }
        // For example, "the session to web (target)" for one row, or "3 sessions" for three. The
        // same text is reused in the status line.
        String subject = pending.size() == 1
                ? "the session to " + pending.get(0).server + " (" + pending.get(0).session.target() + ")"
                : pending.size() + " sessions";
        int answer = JOptionPane.showConfirmDialog(prompts(),
                "Disconnect " + subject + "?\nRemote Desktop windows that use " + (pending.size() == 1 ? "it" : "them") + " lose their connection.",
                "Disconnect sessions", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Any answer other than Yes, including closing the dialog, leaves every row untouched.
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        // Flagged before the worker starts, so the Action cells switch state at once and repeat
        // clicks are ignored.
        for (var row : pending) {
            row.closing = true;
        }
        model.fireTableDataChanged();
        status.setText("Disconnecting " + subject + "…");
        setBusy(true);

        new SwingWorker<Map<String, String>, String>() {

            @Override
            protected Map<String, String> doInBackground() {
                // Insertion-ordered, so failures are reported in the order they were attempted.
                // Keys combine server and session id.
                Map<String, String> failures = new LinkedHashMap<>();
                for (var row : pending) {
                    try {
                        // Uses the credential that listed the session.
                        AwsCli.terminate(row.credential, row.session.sessionId());
                        // Reported so the host can drop its record on the EDT.
                        publish(row.session.sessionId());
                    } catch (AwsCli.AwsException e) {
                        // A failure is recorded and the remaining sessions are still attempted.
                        failures.put(row.server + " (" + row.session.sessionId() + ")", FriendlyErrors.forLine(e));
                    }
                }
                return failures;
            }

            @Override
            protected void process(List<String> closedIds) {
                // Runs on the EDT; a single call may carry several ids batched by SwingWorker.
                for (var id : closedIds) {
                    host.sessionClosed(id);
                }
            }

            @Override
            protected void done() {
                // Lowers the count before refresh raises it again for the re-list.
                setBusy(false);
                try {
                    var failures = get();
                    if (!failures.isEmpty()) {
                        var message = new StringBuilder("Some sessions could not be disconnected:\n");
                        failures.forEach((name, detail) -> message.append("\n").append(name).append(": ").append(detail));
                        JOptionPane.showMessageDialog(prompts(), message.toString(), "Disconnect sessions", JOptionPane.WARNING_MESSAGE);
                    }
                } catch (InterruptedException | ExecutionException ignored) {
                }
                // Re-lists whether or not every session closed, replacing the flagged rows with
                // fresh ones.
                refresh();
            }
        }.execute();
    }

    private void setBusy(boolean on) {
        busyCount = Math.max(0, busyCount + (on ? 1 : -1));
        busy.setVisible(busyCount > 0);
        // Refresh is disabled while any worker runs; the disconnect buttons follow the same rule
        // through updateButtons.
        refreshButton.setEnabled(busyCount == 0);
        updateButtons();
        // null restores the cursor inherited from the parent.
        setCursor(busyCount > 0 ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
    }

    private void updateButtons() {
        boolean idle = busyCount == 0;
        closeSelected.setEnabled(idle && table.getSelectedRowCount() > 0);
        // Disconnect all needs at least one row; Disconnect selected needs a selection. Both also
        // need idle.
        closeAll.setEnabled(idle && !rows.isEmpty());
    }

    private static String started(OffsetDateTime when) {
        if (when == null) {
            return "";
        }
        // The time is shown in the system zone, while the age is measured between the two
        // instants.
        var local = when.atZoneSameInstant(ZoneId.systemDefault()).toOffsetDateTime();
        var age = Duration.between(when, OffsetDateTime.now());
        // The 20-hour cutoff: a session started 21 hours ago also shows its day and month, for
        // example "3 Mar 09:14".
        String formatted = age.toHours() >= 20 ? DAY_TIME.format(local) : TIME.format(local);
        // "09:14 · 42 min" / "09:14 · 3 h 20 min"
        long minutes = Math.max(0, age.toMinutes());
        // Example: 200 minutes gives "3 h 20 min". A start time in the future clamps to 0 and
        // shows "now".
        String since = minutes < 1 ? "now" : minutes < 60 ? minutes + " min" : (minutes / 60) + " h " + (minutes % 60) + " min";
        return formatted + " · " + since;
    }

    private static Color accent() {
        return uiColor("Component.accentColor", new Color(0x2F80ED));
    }

    private static Color uiColor(String key, Color fallback) {
        var color = UIManager.getColor(key);
        // Falls back when the look and feel defines no color for the key.
        return color != null ? color : fallback;
    }

    /** Table model; the Action cell reads through to the row's closing state. */
    private final class RowModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            var row = rows.get(rowIndex);
            return switch (columnIndex) {
                case 0 -> row.server;
                case 1 -> row.session.target();
                case 2 -> row.tab;
                case 3 -> started(row.session.started());
                case 4 -> row.session.sessionId();
                case 5 -> row.local ? "This app" : "Elsewhere";
                // The default branch serves the Action column. It returns the disconnecting value
                // while the row is closing, which the button cell then shows.
                default -> row.closing ? ButtonColumn.DISCONNECTING : ButtonColumn.DISCONNECT;
            };
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the Action column is editable, which lets ButtonColumn receive clicks there.
            return columnIndex == ACTION;
        }

        /**
         * Intentionally empty: edits never change the data, and the closing state is set only by
         * closeRows.
         */
        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
        }
    }
}
