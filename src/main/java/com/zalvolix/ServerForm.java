/*
 * Presents a modal form for adding a server to one environment or editing an existing one, and
 * hands the result to a caller-supplied Actions object. The constructor fills the fields from the
 * given server, or from defaults when adding, before building the layout. It then wires listeners:
 * typing clears a field's error outline and refreshes the summary text, leaving the instance or
 * port field re-checks it, and Save runs all three validators before building a fresh
 * AppConfig.Server. The index of the edited server is shared state that lets the duplicate-name,
 * port-clash and port-suggestion checks skip that server's own entry.
 */
package com.zalvolix;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

/** Add or edit one server. */
final class ServerForm extends InlineDialog {

    /**
     * Callbacks supplied by the owner. save receives the newly built server plus two
     * continuations: the form passes dispose as onSaved, and as onError a consumer that re-enables
     * the controls and shows the message in the footer. delete is wired to the Delete button,
     * which exists only when editing.
     */
    interface Actions {
        void save(final AppConfig.Server server, final Runnable onSaved, final Consumer<String> onError);
        void delete();
    }

    private static final int FIRST_SUGGESTED_PORT = 55601;
    /**
     * Accepts i- plus exactly 17 or 8 lowercase hex digits; uppercase input still passes because
     * normalizeInstance lowercases before matching. Validation uses matches() on the whole
     * normalized text, while normalizeInstance uses find() to pull an ID out of longer pasted
     * text.
     */
    private static final Pattern INSTANCE_ID = Pattern.compile("i-(?:[0-9a-f]{17}|[0-9a-f]{8})");

    private final AppConfig config;
    private final AppConfig.Environment env;
    /**
     * Position of the edited server within env.servers; validateName, portOwner and suggestPort
     * skip that slot so a server never clashes with its own saved name or port.
     */
    private final int index;
    /**
     * True when no server was passed in; it picks the titles, button labels and defaults, and
     * decides whether the Delete button is built.
     */
    private final boolean adding;
    private final Actions actions;

    private final JTextField name = new JTextField();
    private final JTextField instance = new JTextField();
    private final JTextField port = new JTextField();
    private final JTextField user = new JTextField();
    private final JPasswordField password = new JPasswordField();

    private final JLabel nameError = errorLabel();
    private final JLabel instanceError = errorLabel();
    private final JLabel portError = errorLabel();
    /**
     * Body text of the explanation box, rewritten by updateSummary whenever the instance, port or
     * user field changes.
     */
    private final WrapText summary = new WrapText(" ").small();

    private final JLabel formError = errorLabel();
    private final JProgressBar busy = new JProgressBar();
    private final JButton saveButton;
    private final JButton cancelButton = new JButton("Cancel");

    ServerForm(final Window owner, final AppConfig config, final AppConfig.Environment env,
                final AppConfig.Server server, final int index, final Actions actions) {
        // Application-modal, so the owner windows stay blocked until this form is disposed.
        super(owner, server == null ? "Add a server" : "Edit server", Dialog.ModalityType.APPLICATION_MODAL);
        this.config = config;
        this.env = env;
        this.index = index;
        this.actions = actions;
        this.adding = (server == null);
        saveButton = new JButton(adding ? "Add server" : "Save changes",
            Icons.of(adding ? Icons.Glyph.PLUS : Icons.Glyph.SAVE));

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        if (adding) {
            user.setText("Administrator");
            // suggestPort probes local sockets, so opening an add form briefly binds loopback
            // ports while it searches.
            port.setText(String.valueOf(suggestPort()));
        } else {
            name.setText(server.name);
            instance.setText(server.instance);
            port.setText(server.port);
            user.setText(server.username);
            password.setText(server.password);
        }

        final JPanel content = new JPanel(new BorderLayout());
        // The fields are filled above before body() runs, which matters because header() reads the
        // name field for the edit title; the document listeners are also added only inside body(),
        // so the setText calls above do not trigger them.
        content.add(body(), BorderLayout.CENTER);
        content.add(footer(), BorderLayout.SOUTH);
        setContentPane(content);
        // Enter anywhere in the window triggers Save through the default button, and Escape
        // disposes the form without saving.
        getRootPane().setDefaultButton(saveButton);
        getRootPane().registerKeyboardAction(event -> dispose(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Needed explicitly because the fields were filled before their change listeners existed,
        // so the summary would otherwise keep its initial blank text.
        updateSummary();
        setSize(760, 640);
        setLocationRelativeTo(owner);
    }

    private JComponent body() {
        final JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(BorderFactory.createEmptyBorder(22, 28, 12, 28));

        body.add(left(header()));
        body.add(Box.createVerticalStrut(22));

        name.putClientProperty("JTextField.placeholderText", "For example Web Server 01");

        instance.putClientProperty("JTextField.placeholderText", "i-0123456789abcdef0");
        instance.putClientProperty("JTextField.trailingComponent",
            fieldButton("Paste", "Paste the instance ID from the clipboard", this::pasteInstance));

        port.putClientProperty("JTextField.placeholderText", String.valueOf(FIRST_SUGGESTED_PORT));
        port.putClientProperty("JTextField.trailingComponent",
            fieldButton("Suggest", "Pick a free local port", () -> {
                port.setText(String.valueOf(suggestPort()));
                validatePort(true);
            }));

        user.putClientProperty("JTextField.placeholderText", "Administrator");
        password.putClientProperty("JTextField.placeholderText", "Leave empty to type it when connecting");
        password.putClientProperty("FlatLaf.style", "showRevealButton: true");
        // Applies the same larger style class to all five inputs so their heights match across the
        // grid cells.
        for (final JTextComponent field : new JTextComponent[]{ name, instance, port, user, password }) {
            field.putClientProperty("FlatLaf.styleClass", "large");
        }

        // A two-column grid: name and instance on the first row, port and user on the second, and
        // the password alone at the left of the third.
        final JPanel grid = new JPanel(new GridBagLayout());
        grid.setOpaque(false);
        add(grid, 0, 0, field("Display name", null, name,
            "The name you see in RackHatch.", nameError));
        add(grid, 1, 0, field("EC2 instance ID", null, instance,
            "AWS console \u203a EC2 \u203a Instances \u203a Instance ID. "
                + "The instance must be managed by AWS Systems Manager.", instanceError));
        add(grid, 0, 1, field("Local port", null, port,
            "A free port on this computer for the secure tunnel. Each server needs its own.", portError));
        add(grid, 1, 1, field("Windows user name", "optional", user,
            "The account Remote Desktop signs in with, often Administrator.", null));
        add(grid, 0, 2, field("Password", "optional", password,
            "Stored encrypted for your Windows account on this computer.", null));
        body.add(left(grid));

        body.add(Box.createVerticalStrut(8));
        body.add(left(howItWorks()));

        // Editing only clears a field's error outline rather than re-checking it, so an error
        // stays hidden until the next blur or Save; instance and port are re-checked on blur, and
        // the name only on Save.
        onChange(name, () -> clear(name, nameError));
        onChange(instance, () -> { clear(instance, instanceError); updateSummary(); });
        onChange(port, () -> { clear(port, portError); updateSummary(); });
        onChange(user, this::updateSummary);
        onBlur(instance, () -> validateInstance(true));
        onBlur(port, () -> validatePort(true));

        return topAligned(body);
    }

    private JComponent header() {
        final JLabel tile = new JLabel(new Tile(Icons.of(Icons.Glyph.SERVER, 26, Color.WHITE)));

        // Reads the name field, which the constructor has already filled; a blank name falls back
        // to "Edit server".
        final JLabel title = new JLabel(adding ? "Add a server"
            : "Edit " + (name.getText().isBlank() ? "server" : name.getText()));
        title.putClientProperty("FlatLaf.style", "font: bold +8");

        final JLabel subtitle = new JLabel((adding ? "To " : "In ") + env + " \u00b7 connects through AWS Systems Manager",
            TabIcons.forTab(env, 16, 8), SwingConstants.LEFT);
        subtitle.setIconTextGap(6);
        subtitle.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground");

        final JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.add(left(title));
        text.add(Box.createVerticalStrut(4));
        text.add(left(subtitle));

        final JPanel centered = new JPanel(new GridBagLayout());
        centered.setOpaque(false);
        final GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // A single weighted cell anchored WEST keeps the title block vertically centred beside the
        // tile while letting it stretch horizontally.
        centered.add(text, c);

        final JPanel header = new JPanel(new BorderLayout(14, 0));
        header.setOpaque(false);
        header.add(tile, BorderLayout.WEST);
        header.add(centered, BorderLayout.CENTER);
        return header;
    }

    /**
     * Builds one labelled cell: a bold label with an optional muted hint, the input, muted help
     * text and, when given, the error label beneath. Passing null for error is how the optional
     * user and password fields omit inline errors.
     */
    private static JComponent field(final String label, final String hint, final JComponent input,
                                     final String help, final JLabel error) {
        final JLabel name = new JLabel(label);
        name.putClientProperty("FlatLaf.style", "font: bold");
        final JPanel labelRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        labelRow.setOpaque(false);
        labelRow.add(name);
        if (hint != null) {
            final JLabel optional = new JLabel("  " + hint);
            optional.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground; font: -1");
            labelRow.add(optional);
        }

        final JPanel box = new JPanel();
        box.setOpaque(false);
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        box.add(left(labelRow));
        box.add(Box.createVerticalStrut(6));
        // Caps the height at the preferred height so the vertical BoxLayout stretches the input to
        // full width without making it taller.
        input.setMaximumSize(new Dimension(Integer.MAX_VALUE, input.getPreferredSize().height));
        box.add(left(input));
        box.add(Box.createVerticalStrut(5));
        box.add(left(new WrapText(help).small().muted()));
        if (error != null) box.add(left(error));
        return box;
    }

    private static void add(final JPanel grid, final int x, final int y, final JComponent field) {
        final GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        // Left-column cells get 12 pixels on their right and right-column cells 12 on their left,
        // giving a 24-pixel gutter; every row has 18 pixels below it.
        c.insets = new Insets(0, x == 0 ? 0 : 12, 18, x == 0 ? 12 : 0);
        grid.add(field, c);
    }

    private JComponent howItWorks() {
        final JLabel icon = new JLabel(Icons.of(Icons.Glyph.SHIELD, 18, accent()));
        icon.setVerticalAlignment(SwingConstants.TOP);

        // Fills a rounded rectangle with TableStyle.mix of the accent and card colours at 0.08;
        // the panel is non-opaque, so nothing else paints its background.
        final JPanel box = new JPanel(new BorderLayout(12, 0)) {
            @Override
            protected void paintComponent(final Graphics graphics) {
                // Works on a copy of the graphics context so the antialiasing hint and colour do
                // not leak into child painting, and disposes the copy afterwards.
                final Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(TableStyle.mix(accent(), Surface.card(), 0.08f));
                g.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);
                g.dispose();
            }
        };
        box.setOpaque(false);
        box.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        box.add(icon, BorderLayout.WEST);
        box.add(summary, BorderLayout.CENTER);
        return box;
    }

    private JComponent footer() {
        formError.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
        // errorLabel creates labels hidden, so the form-level label is made visible here once; its
        // text is later set to a single space rather than left empty, so the footer row keeps its
        // height.
        formError.setVisible(true);
        busy.setIndeterminate(true);
        // A thin indeterminate bar across the top of the footer, hidden until setBusy shows it
        // during a save.
        busy.setPreferredSize(new Dimension(10, 3));
        busy.setVisible(false);

        saveButton.putClientProperty("FlatLaf.style", "background: $Component.accentColor; foreground: #FFFFFF; "
            + "borderWidth: 0; focusWidth: 0; font: bold; arc: 10; margin: 7,18,7,18");
        saveButton.setIconTextGap(7);
        saveButton.addActionListener(event -> save());
        cancelButton.putClientProperty("FlatLaf.style", "arc: 10; margin: 7,16,7,16");
        cancelButton.addActionListener(event -> dispose());

        final JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        actions.add(cancelButton);
        actions.add(saveButton);

        final JPanel bar = new JPanel(new BorderLayout(12, 0));
        bar.setOpaque(false);
        bar.setBorder(BorderFactory.createEmptyBorder(12, 20, 14, 18));
        // Delete appears only when editing an existing server.
        if (!adding) {
            final JButton delete = new JButton("Delete server", Icons.of(Icons.Glyph.TRASH, new Color(0xE5484D)));
            delete.putClientProperty("JButton.buttonType", "borderless");
            delete.putClientProperty("FlatLaf.style", "foreground: #E5484D; margin: 6,8,6,8");
            delete.setIconTextGap(6);
            delete.addActionListener(event -> this.actions.delete());
            bar.add(delete, BorderLayout.WEST);
        }
        bar.add(formError, BorderLayout.CENTER);
        bar.add(actions, BorderLayout.EAST);

        final JPanel footer = new JPanel(new BorderLayout());
        footer.setOpaque(false);
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Surface.border()));
        footer.add(busy, BorderLayout.NORTH);
        footer.add(bar, BorderLayout.CENTER);
        return footer;
    }

    private void save() {
        // Uses the non-short-circuit & so all three validators run and every bad field is outlined
        // at once; with && an empty name would hide a bad port until the next attempt.
        final boolean valid = validateName(true) & validateInstance(true) & validatePort(true);
        if (!valid) {
            formError.setText("Check the highlighted fields.");
            // Focus the first problem.
            for (final JTextField field : new JTextField[]{ name, instance, port }) {
                // The outline property set by show serves as the error marker here, so fields are
                // checked in name, instance, port order.
                if ("error".equals(field.getClientProperty("JComponent.outline"))) {
                    field.requestFocusInWindow();
                    break;
                }
            }
            return;
        }

        // A new Server object is built rather than changing the edited one; the caller decides
        // where it goes.
        final AppConfig.Server server = new AppConfig.Server();
        server.name = name.getText().trim();
        server.instance = normalizeInstance(instance.getText());
        server.port = port.getText().trim();
        server.username = user.getText().trim();
        // An empty password field yields an empty string, which matches the placeholder's hint
        // that the password is typed when connecting.
        server.password = new String(password.getPassword());

        // Busy state stays on until the caller runs one of the two callbacks: onSaved disposes the
        // form, and onError restores the controls and shows the message.
        setBusy(true);
        // A single space clears the previous message while keeping the label's height.
        formError.setText(" ");
        actions.save(server, this::dispose, message -> {
            setBusy(false);
            formError.setText(message);
        });
    }

    private void setBusy(final boolean saving) {
        busy.setVisible(saving);
        saveButton.setEnabled(!saving);
        cancelButton.setEnabled(!saving);
        // Restores the original label by checking adding again, since the text was replaced with
        // the saving label.
        saveButton.setText(saving ? "Saving\u2026" : adding ? "Add server" : "Save changes");
        // A null cursor makes the window inherit its parent's cursor again.
        setCursor(saving ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
    }

    /**
     * Each validator returns true when the field is acceptable; with show false it only reports,
     * without touching outlines or messages.
     */
    private boolean validateName(final boolean show) {
        final String value = name.getText().trim();
        String problem = null;
        if (value.isEmpty()) {
            problem = "Give the server a name, for example Web Server 01.";
        } else {
            // Compares trimmed names case-insensitively against every other server in this
            // environment, skipping the edited slot; for example "web server 01" clashes with an
            // existing "Web Server 01". The loop does not stop at a hit, but every hit produces
            // the same message.
            for (int i = 0; i < env.servers.size(); i++) {
                if (i != index && env.servers.get(i).name.trim().equalsIgnoreCase(value)) {
                    problem = env + " already has a server called " + value + ".";
                }
            }
        }
        return show(name, nameError, problem, show);
    }

    private boolean validateInstance(final boolean show) {
        final String value = instance.getText().trim();
        String problem = null;
        if (value.isEmpty()) {
            problem = "Enter the server's EC2 instance ID.";
        } else if (!INSTANCE_ID.matcher(normalizeInstance(value)).matches()) {
            problem = "An instance ID starts with i- followed by 8 or 17 letters and digits, "
                + "like i-0123456789abcdef0.";
        } else if (!value.equals(normalizeInstance(value))) {
            // Rewriting the text fires the document listener, which clears the outline and
            // refreshes the summary before show runs.
            instance.setText(normalizeInstance(value));   // fix case / strip surrounding text
        }
        return show(instance, instanceError, problem, show);
    }

    private boolean validatePort(final boolean show) {
        final String value = port.getText().trim();
        String problem = null;
        int number = -1;
        // Unparseable text leaves number at -1, so it fails the range check below; "abc" and "80"
        // both get the 1024 to 65535 message.
        try { number = Integer.parseInt(value); } catch (final NumberFormatException ignored) { }

        // Empty is tested first so a blank field gets its own prompt instead of the range message.
        if (value.isEmpty()) {
            problem = "Enter a local port, or click Suggest.";
        } else if (number < 1024 || number > 65535) {
            problem = "Use a number from 1024 to 65535, for example " + FIRST_SUGGESTED_PORT + ".";
        } else {
            // Checks only the ports stored in the configuration; whether another program holds the
            // port is tested only when suggesting one.
            final String owner = portOwner(value);
            if (owner != null) {
                problem = "Port " + value + " is already used by " + owner + ". Click Suggest for a free one.";
            }
        }
        return show(port, portError, problem, show);
    }

    /** Show or hide one field's inline error. Returns true when the field is clean. */
    private boolean show(final JTextField field, final JLabel error, final String message, final boolean on) {
        // With on false the UI is left as it is and only the result is returned.
        if (on) {
            // The outline client property drives the error border, and save() and clear() read it
            // to find flagged fields.
            field.putClientProperty("JComponent.outline", message == null ? null : "error");
            error.setText(message == null ? "" : message);
            error.setVisible(message != null);
        }
        // A passing field clears the form-level "Check the highlighted fields." notice, which is
        // recognised by its prefix.
        if (message == null && formError.getText().startsWith("Check")) {
            formError.setText(" ");
        }
        return message == null;
    }

    private static void clear(final JTextField field, final JLabel error) {
        // Acts only on a flagged field; the message text stays but is hidden, and show replaces it
        // on the next check.
        if (field.getClientProperty("JComponent.outline") != null) {
            field.putClientProperty("JComponent.outline", null);
            error.setVisible(false);
        }
    }

    /** The server already using {@code value} as its local port, anywhere in the config. */
    private String portOwner(final String value) {
        // Scans every environment, not just this one, since each server needs its own local port
        // on this computer; only the edited slot in this environment is skipped. The owner is the
        // server's name, or its instance ID when the name is blank, with the environment appended
        // when it differs, such as "Db (prod)".
        for (final AppConfig.Environment environment : config.environments) {
            for (int i = 0; i < environment.servers.size(); i++) {
                final AppConfig.Server other = environment.servers.get(i);
                if (environment == env && i == index) continue;
                if (other.port.trim().equals(value)) {
                    return (other.name.isBlank() ? other.instance : other.name)
                        + (environment == env ? "" : " (" + environment + ")");
                }
            }
        }
        return null;
    }

    /** The first free local port at or above {@link #FIRST_SUGGESTED_PORT} that is neither
     *  already configured in RackHatch nor bound by another program on this computer. */
    private int suggestPort() {
        // Collects the trimmed configured ports from every environment, leaving out the edited
        // server's own entry.
        final Set<String> used = new HashSet<>();
        for (final AppConfig.Environment environment : config.environments) {
            for (int i = 0; i < environment.servers.size(); i++) {
                if (environment == env && i == index) continue;
                used.add(environment.servers.get(i).port.trim());
            }
        }
        // Scans from 55601 up to 64999. For example, if 55601 is configured and 55602 is held by
        // another program, 55603 is returned. If nothing qualifies, 55601 is returned anyway, and
        // validatePort may then flag it.
        for (int port = FIRST_SUGGESTED_PORT; port < 65000; port++) {
            if (!used.contains(String.valueOf(port)) && isFree(port)) {
                return port;
            }
        }
        return FIRST_SUGGESTED_PORT;
    }

    private static boolean isFree(final int port) {
        // Binding to the loopback address with a backlog of 1 succeeds only if no other socket
        // holds the port there; try-with-resources closes the socket at once, so the probe
        // releases the port.
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (final Exception ignored) {
            return false;
        }
    }

    /** Pull the instance ID out of whatever was pasted. */
    static String normalizeInstance(final String value) {
        // Null becomes empty, and ROOT lowercasing avoids locale-specific case rules. find()
        // returns the first ID anywhere in the text, so "Instance i-0123456789abcdef0 (running)"
        // yields i-0123456789abcdef0; with no ID the text comes back with its spaces removed, so
        // validation can report it.
        final String text = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        final Matcher matcher = INSTANCE_ID.matcher(text);
        return matcher.find() ? matcher.group() : text.replace(" ", "");
    }

    private void pasteInstance() {
        try {
            // getData throws when the clipboard holds no string flavor or is unavailable, and the
            // catch below turns any such failure into the inline error.
            final Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            if (data != null) {
                // setText fires the change listener, which clears the outline, so validateInstance
                // runs afterwards to apply the result again.
                instance.setText(normalizeInstance(data.toString()));
                validateInstance(true);
                instance.requestFocusInWindow();
            }
        } catch (final Exception ignored) {
            show(instance, instanceError, "The clipboard has no text to paste.", true);
        }
    }

    private void updateSummary() {
        // Each part falls back to generic wording: when the port is empty, when the instance does
        // not fully match after normalizing, or when the user name is empty.
        final String portText = port.getText().trim().isEmpty() ? "a local port" : "local port " + port.getText().trim();
        final String target = normalizeInstance(instance.getText());
        final String machine = INSTANCE_ID.matcher(target).matches() ? target : "the instance";
        final String who = user.getText().trim().isEmpty() ? "the account you enter" : user.getText().trim();
        summary.setText("When you click Connect, RackHatch opens an encrypted AWS Systems Manager tunnel from "
            + portText + " on this computer to Remote Desktop on " + machine
            + ", then opens Remote Desktop and signs in as " + who
            + ". The server needs no public IP address and no open Remote Desktop port.");
    }

    // --- small components ----------------------------------------------------------------

    private static JLabel errorLabel() {
        // Created hidden so empty error rows take no space until show makes them visible.
        final JLabel label = new JLabel();
        label.setForeground(new Color(0xE5484D));
        label.putClientProperty("FlatLaf.style", "font: -1");
        label.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        label.setVisible(false);
        return label;
    }

    /** A small link-style button drawn inside a text field's trailing edge. */
    private static JButton fieldButton(final String text, final String tooltip, final Runnable action) {
        final JButton button = new JButton(text);
        button.putClientProperty("JButton.buttonType", "toolBarButton");
        button.putClientProperty("FlatLaf.style", "foreground: $Component.linkColor; font: -1; margin: 2,8,2,8");
        button.setToolTipText(tooltip);
        // Not focusable, so clicking it leaves focus in the text field and does not fire the
        // field's blur validation.
        button.setFocusable(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.addActionListener(event -> action.run());
        return button;
    }

    private static JComponent left(final JComponent component) {
        // A vertical BoxLayout lines children up by alignmentX, so each child added to the form's
        // boxes goes through this to share left alignment.
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        return component;
    }

    private static Color accent() {
        final Color color = UIManager.getColor("Component.accentColor");
        // Falls back to a fixed colour when the look-and-feel defines no accent colour.
        return color != null ? color : new Color(0x2563EB);
    }

    private static void onChange(final JTextField field, final Runnable action) {
        // All three events run the action, so any insert, removal or attribute change counts as an
        // edit.
        field.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override public void insertUpdate(final javax.swing.event.DocumentEvent event) { action.run(); }
            @Override public void removeUpdate(final javax.swing.event.DocumentEvent event) { action.run(); }
            @Override public void changedUpdate(final javax.swing.event.DocumentEvent event) { action.run(); }
        });
    }

    private static void onBlur(final JTextField field, final Runnable action) {
        field.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override public void focusLost(final java.awt.event.FocusEvent event) {
                // Blank fields are skipped so tabbing through an empty form does not raise errors;
                // Save still checks them.
                if (!field.getText().isBlank()) action.run();
            }
        });
    }

    /** The big accent tile with the server glyph. */
    private static final class Tile implements Icon {
        private final Icon glyph;

        Tile(final Icon glyph) {
            this.glyph = glyph;
        }

        @Override
        public void paintIcon(final Component c, final Graphics graphics, final int x, final int y) {
            // Draws on a copy so the hint, paint and stroke do not leak back to the caller;
            // finally disposes the copy even if the glyph throws.
            final Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                final Color accent = accent();
                // A diagonal gradient from a brighter accent at the top-left corner to a darker
                // one at the bottom-right of the 52-pixel square.
                g.setPaint(new GradientPaint(x, y, accent.brighter(), x + 52, y + 52, accent.darker()));
                g.fillRoundRect(x, y, 52, 52, 16, 16);
                g.setStroke(new BasicStroke(1f));
                // Centres the glyph; a 26-pixel glyph is drawn 13 pixels in from each edge, since
                // (52 - 26) / 2 = 13.
                glyph.paintIcon(c, g, x + (52 - glyph.getIconWidth()) / 2, y + (52 - glyph.getIconHeight()) / 2);
            } finally {
                g.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            // A fixed 52 to match the painted square, so the layout reserves exactly the tile's
            // size.
            return 52;
        }

        @Override
        public int getIconHeight() {
            return 52;
        }
    }
}
