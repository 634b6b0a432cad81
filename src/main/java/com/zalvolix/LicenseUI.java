/*
 * Builds a modal page that shows this device's licence state from LicenseManager and offers the
 * actions that fit it: sign in, start a trial, buy, refresh or sign out. update() rebuilds the
 * headline, the details and the action buttons from the manager's current entitlement, and runs
 * after every call and whenever the manager reports a change. Each server action goes through
 * run(), which sets busy, shows progress in the error line and calls the server on a SwingWorker
 * thread. Listener-driven updates are skipped while busy, so the result handler's own update() is
 * the one that redraws.
 */
package com.zalvolix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.time.Duration;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

/**
 * The License &amp; Subscription page: the plan of this device, and signing in, starting the
 * trial, buying, refreshing and signing out against the licence server.
 */
final class LicenseUI extends InlineDialog {

    /**
     * Formats in the system zone with the day unpadded, an abbreviated month and a four-digit
     * year; used for both the end date and the renewal date.
     */
    private static final DateTimeFormatter DATE
            = DateTimeFormatter.ofPattern("d MMM yyyy").withZone(ZoneId.systemDefault());

    /** One action on the licence server, run off the Swing thread. */
    private interface Call {
        /**
         * May throw LicenseException; run() catches any failure through the worker's get() and
         * turns it into text for the error line.
         */
        void run() throws LicenseException;
    }

    /**
     * Headline of the plan, styled as an h3 heading; update() sets it to the product name, the
     * trial time left, "Inactive" or "Not activated".
     */
    private final JLabel state = new JLabel();
    private final WrapText details = new WrapText(" ").muted();
    /**
     * Shared status line: run() writes the progress text here, then the refusal or a single space
     * once the call ends.
     */
    private final WrapText error = new WrapText(" ").small();
    private final JTextField email = new JTextField(24);
    private final JPasswordField password = new JPasswordField(24);
    /**
     * Rebuilt by update() on every change, holding either the sign-in fields or the row of plan
     * buttons.
     */
    private final JPanel actions = new JPanel();
    private final JButton close = new JButton("Close");
    /**
     * True from the start of run() until its done(); the manager listener checks it so the page is
     * not redrawn halfway through a call.
     */
    private boolean busy;

    private LicenseUI(Window owner) {
        // Application-modal, so other windows of the app take no input while the page is up.
        super(owner, "License & Subscription", Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        state.putClientProperty("FlatLaf.styleClass", "h3");
        error.setForeground(new Color(0xD13438));
        email.putClientProperty("JTextField.placeholderText", "Email address");
        password.putClientProperty("JTextField.placeholderText", "Password");
        actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.Y_AXIS));
        close.addActionListener(e -> dispose());

        JLabel title = new JLabel("License & Subscription", Icons.of(Icons.Glyph.KEY, 22, new Color(0xF59E0B)), JLabel.LEFT);
        title.putClientProperty("FlatLaf.styleClass", "h2");
        title.setIconTextGap(10);
        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(BorderFactory.createEmptyBorder(22, 28, 16, 28));
        // BoxLayout lines children up by alignmentX, so each must share LEFT_ALIGNMENT or some
        // would be offset from the left edge.
        for (JComponent c : new JComponent[]{title, state, details, actions, error}) {
            c.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        body.add(title);
        body.add(Box.createVerticalStrut(16));
        body.add(state);
        body.add(Box.createVerticalStrut(4));
        body.add(details);
        body.add(Box.createVerticalStrut(14));
        body.add(actions);
        body.add(Box.createVerticalStrut(10));
        body.add(error);

        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        footer.setBorder(BorderFactory.createEmptyBorder(8, 16, 12, 16));
        footer.add(close);
        JPanel content = new JPanel(new BorderLayout());
        content.add(topAligned(body), BorderLayout.CENTER);
        content.add(footer, BorderLayout.SOUTH);
        setContentPane(content);
        // Escape closes the page from any focused component, just as the Close button does.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Keeps the page current when the licence changes elsewhere, but only while it is open and
        // no call of its own is running.
        LicenseManager.get().addListener(() -> {
            if (isOpen() && !busy) {
                update();
            }
        });
        // Fills the labels and actions before the first layout, so setSize and centring work with
        // real content.
        update();
        setSize(620, 520);
        setLocationRelativeTo(owner);
    }

    /** Opens the page in the main window, checking the plan online first when it is due. */
    static void open(MainUI owner) {
        LicenseUI page = new LicenseUI(owner);
        page.open(owner, "license");
        // The online check starts after the page opens, so the user sees "Checking your plan…"
        // instead of a blocked window.
        if (LicenseManager.get().needsOnlineCheck()) {
            page.run("Checking your plan…", LicenseManager.get()::refresh);
        }
    }

    /** Short time left, such as "3 days", "5 h" or "12 min"; never negative. */
    static String remaining(Duration left) {
        // Null or negative input counts as zero, so an expired trial reads "0 min" and never a
        // negative number.
        Duration d = left == null || left.isNegative() ? Duration.ZERO : left;
        // Units are truncated, not rounded: 25 hours gives "1 day", 90 minutes gives "1 h" and 59
        // seconds gives "0 min".
        if (d.toDays() >= 1) {
            return d.toDays() + (d.toDays() == 1 ? " day" : " days");
        }
        if (d.toHours() >= 1) {
            return d.toHours() + " h";
        }
        return d.toMinutes() + " min";
    }

    /** Shows the state in the main window's words, and the actions that fit it. */
    private void update() {
        LicenseManager lm = LicenseManager.get();
        Entitlement e = lm.entitlement();
        boolean allowed = lm.allowsUse();
        // The headline depends on allowsUse() first: a Pro or trial entitlement that is not
        // allowed falls through to "Inactive" when signed in.
        if (allowed && e.isPro()) {
            state.setText(e.productName);
        } else if (allowed && e.isTrial()) {
            // Counts from now to the entitlement's end; for example 50 hours left shows "Trial · 2
            // days left".
            state.setText("Trial · " + remaining(Duration.between(java.time.Instant.now(), e.until)) + " left");
        } else {
            state.setText(lm.isSignedIn() ? "Inactive" : "Not activated");
        }
        StringBuilder text = new StringBuilder();
        if (e != null) {
            if (!e.email.isEmpty()) {
                text.append("Signed in as ").append(e.email).append('\n');
            }
            if (e.until != null) {
                // An entitlement with no end date shows "No end date" rather than a formatted
                // date.
                text.append(e.hasNoEndDate() ? "No end date" : "Until " + DATE.format(e.until)).append('\n');
            }
            // The renewal line appears only when auto-renew is on and a renewal date is known; the
            // price is added when present.
            if (e.autoRenew && e.renewsAt != null) {
                text.append("Renews ").append(DATE.format(e.renewsAt))
                        .append(e.renewalPrice == null ? "" : " at " + e.renewalPrice).append('\n');
            }
            if (e.reason != null && !e.reason.isBlank()) {
                text.append(e.reason).append('\n');
            }
        } else if (!lm.isSignedIn()) {
            text.append("Sign in with your RackHatch account to start your free trial or activate RackHatch Pro.");
        } else {
            text.append("Start your free trial or buy RackHatch Pro to open connections.");
        }
        // Strip drops the trailing newline left by the last appended line.
        details.setText(text.toString().strip());

        // Old rows and their buttons are thrown away on every update, so listeners from a previous
        // state never fire.
        actions.removeAll();
        JButton primary;
        if (!lm.isSignedIn()) {
            primary = new JButton("Sign in", Icons.of(Icons.Glyph.USER_CHECK));
            primary.addActionListener(ev -> signIn());
            row(email);
            row(password);
            row(primary);
        } else {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            buttons.setOpaque(false);
            // The trial button comes first and appears only when the entitlement offers a trial.
            if (e != null && e.trialAvailable) {
                JButton trial = new JButton("Start free trial", Icons.of(Icons.Glyph.BOLT));
                trial.addActionListener(ev -> run("Starting your trial…", lm::startTrial));
                buttons.add(trial);
                buttons.add(Box.createHorizontalStrut(6));
            }
            primary = new JButton("Buy RackHatch Pro", Icons.of(Icons.Glyph.EXTERNAL));
            primary.addActionListener(ev -> buy());
            JButton refresh = new JButton("Refresh", Icons.of(Icons.Glyph.REFRESH));
            refresh.addActionListener(ev -> run("Checking your plan…", lm::refresh));
            JButton signOut = new JButton("Sign out", Icons.of(Icons.Glyph.EXIT));
            signOut.addActionListener(ev -> run("Signing out…", lm::signOut));
            buttons.add(primary);
            buttons.add(Box.createHorizontalStrut(6));
            buttons.add(refresh);
            buttons.add(Box.createHorizontalStrut(6));
            buttons.add(signOut);
            row(buttons);
        }
        // Enter triggers the main action of the state: Sign in when signed out, Buy otherwise.
        getRootPane().setDefaultButton(primary);
        // When the owner is a JFrame and the page is open, the frame's root pane gets the same
        // default button, so Enter there triggers it too.
        if (getOwner() instanceof javax.swing.JFrame frame && isOpen()) {
            frame.getRootPane().setDefaultButton(primary);
        }
        actions.revalidate();
        actions.repaint();
    }

    private void row(JComponent c) {
        // Under weightx 1 and a WEST anchor, the component keeps its preferred width and sits on
        // the left instead of stretching across the column.
        JPanel line = new JPanel(new GridBagLayout());
        line.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;
        gc.weightx = 1;
        gc.insets = new Insets(0, 0, 8, 0);
        line.add(c, gc);
        line.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the height at the preferred height stops the vertical BoxLayout from stretching
        // rows into spare space.
        line.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, line.getPreferredSize().height));
        actions.add(line);
    }

    private void signIn() {
        String address = email.getText().trim();
        String secret = new String(password.getPassword());
        // The only checks are a non-empty address containing "@"; "a@b" passes and the server
        // judges the rest.
        if (address.isEmpty() || !address.contains("@")) {
            error.setText("Enter the email address of your RackHatch account.");
            email.requestFocusInWindow();
            return;
        }
        if (secret.isEmpty()) {
            error.setText("Enter your password.");
            password.requestFocusInWindow();
            return;
        }
        // Address and password are captured before the call, so later edits to the fields do not
        // reach the worker thread.
        run("Signing in…", () -> LicenseManager.get().signIn(address, secret));
    }

    private void buy() {
        try {
            // On any failure here, including a platform without desktop browsing, the checkout
            // address is shown instead so it can be opened by hand.
            java.awt.Desktop.getDesktop().browse(LicenseManager.get().checkoutAddress());
        } catch (Exception ex) {
            error.setText("The checkout page could not be opened: " + LicenseManager.get().checkoutAddress());
        }
    }

    /** Runs one call off the Swing thread, showing {@code doing} until it ends and any refusal after. */
    private void run(String doing, Call call) {
        // Set before the worker starts, so a change reported while the call runs does not redraw
        // the page under the progress text.
        busy = true;
        error.setText(doing);
        setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                call.run();
                return null;
            }

            @Override
            protected void done() {
                // done() runs on the Swing thread, so clearing busy and the cursor here is ordered
                // after the call has ended.
                busy = false;
                setCursor(null);
                try {
                    get();
                    error.setText(" ");
                } catch (Exception ex) {
                    error.setText(FriendlyErrors.forLine(ex));
                }
                // Always redraws afterward, whether the call succeeded or failed, because busy
                // blocked the listener's updates during the call.
                update();
            }
        }.execute();
    }
}
