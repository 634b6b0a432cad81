/*
 * Builds a modal settings dialog that edits tabs and AWS credentials on a private copy of the
 * application configuration. It shows two list-and-form pages, plus a footer with Save, Cancel,
 * import and export. Each list model holds the same records in the same order as the matching list
 * in the working copy. Selecting an entry runs showTab or showCredential, which fill the form
 * while the loading flag stops field listeners from writing back; otherwise each field change goes
 * straight into the selected record. Save checks the copy, writes a second copy on a SwingWorker,
 * closes the dialog and passes that copy to the callback, while import and export go through
 * ConfigTransfer on background workers.
 */
package com.zalvolix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The one place every kind of user-created record is managed: tabs (the servers
 * pages in the main window) and AWS credentials. Everything is built up on a working
 * copy and written to disk only when the user presses Save, so Cancel leaves the
 * application untouched.
 */
public class SettingsUI extends InlineDialog {

    /**
     * Palette offered as one-click swatches, in display order. Entries are compared
     * case-insensitively with a tab's stored colour, and nextColor hands them out to new tabs in
     * this order.
     */
    private static final String[] COLORS = {
            "#2ECC71", "#3498DB", "#F39C12", "#E74C3C", "#9B59B6", "#1ABC9C", "#E91E63", "#95A5A6"
    };

    /**
     * Regions offered in the region combo box. The box is made editable, so a region missing from
     * this list can still be typed in.
     */
    private static final String[] REGIONS = {
            "us-east-1", "us-east-2", "us-west-1", "us-west-2", "ca-central-1",
            "eu-west-1", "eu-west-2", "eu-central-1",
            "ap-south-1", "ap-southeast-1", "ap-southeast-2", "ap-northeast-1",
            "sa-east-1"
    };

    /**
     * Copy of the configuration passed in; all edits land here, and the caller's object is not
     * touched until a saved copy is handed to onSaved.
     */
    private final AppConfig working;
    /**
     * Receives the copy that was written to disk, called on the Swing thread after the dialog has
     * been disposed.
     */
    private final Consumer<AppConfig> onSaved;

    /**
     * Page 0 is the tab editor and page 1 the credentials editor; several methods switch pages by
     * these indexes.
     */
    private final JTabbedPane pages = new JTabbedPane();

    // ----- tabs -----
    private boolean loading;
    /**
     * Kept in the same order as working.environments: add, remove and move change both in step,
     * and showImported rebuilds it from that list.
     */
    private final DefaultListModel<AppConfig.Environment> tabModel = new DefaultListModel<>();
    private final JList<AppConfig.Environment> tabList = new JList<>(tabModel);
    private final JTextField tabName = new JTextField();
    /**
     * Index-aligned with COLORS, so swatches[i] stands for COLORS[i] when showColor marks the
     * current colour.
     */
    private final JToggleButton[] swatches = new JToggleButton[COLORS.length];
    private final ButtonGroup colorGroup = new ButtonGroup();
    private final JToggleButton customSwatch = new JToggleButton();
    /**
     * Icon id to its toggle button, filled by iconButton; the empty id is the automatic choice and
     * "none" the plain dot. showIcon looks the tab's icon up here to select it.
     */
    private final Map<String, JToggleButton> iconButtons = new LinkedHashMap<>();
    private final ButtonGroup iconGroup = new ButtonGroup();
    /**
     * Offers the working credentials for the selected tab; refreshCredentialChoices rebuilds its
     * model whenever those may have changed.
     */
    private final JComboBox<AppConfig.Credential> tabCredential = new JComboBox<>();
    private final JLabel tabInfo = new JLabel();
    /**
     * Holds every tab field, so setEnabledTree can grey them all out when no tab is selected.
     */
    private final JPanel tabForm = new JPanel(new GridBagLayout());

    // ----- credentials -----
    private final DefaultListModel<AppConfig.Credential> credModel = new DefaultListModel<>();
    /**
     * Mirrors working.credentials in order, like tabModel does for tabs.
     */
    private final JList<AppConfig.Credential> credList = new JList<>(credModel);
    private final JTextField credName = new JTextField();
    private final JTextField accessKey = new JTextField();
    private final JPasswordField secretKey = new JPasswordField();
    private final JComboBox<String> region = new JComboBox<>(REGIONS);
    private final JButton testButton = new JButton("Test", Icons.of(Icons.Glyph.KEY));
    /**
     * Shows the outcome of the last connection test; cleared whenever the selected credential or
     * its fields change.
     */
    private final WrapText testResult = new WrapText(" ").small();
    private final JLabel usedBy = new JLabel();
    private final JPanel credForm = new JPanel(new GridBagLayout());

    // ----- footer -----
    private final JLabel error = new JLabel(" ");
    /**
     * Thin indeterminate bar along the top of the footer, shown by setBusy while a worker runs.
     */
    private final JProgressBar busy = new JProgressBar();
    private final JButton saveButton = new JButton("Save", Icons.of(Icons.Glyph.SAVE));
    private final JButton cancelButton = new JButton("Cancel");
    private final JButton importButton = smallButton("Import…", Icons.Glyph.IMPORT);
    private final JButton exportButton = smallButton("Export…", Icons.Glyph.EXPORT);

    /** Remembered between exports and imports, so the second one starts where the user left off. */
    private static File transferFolder;

    /**
     * Builds both pages and the footer, fills the lists from the copy and selects their first
     * entries. The owner only positions the dialog and parents the modality.
     */
    public SettingsUI(Window owner, AppConfig config, Consumer<AppConfig> onSaved) {
        super(owner, "Settings", Dialog.ModalityType.APPLICATION_MODAL);
        // Working on a copy is what lets Cancel or Escape simply dispose the dialog with the
        // original configuration unchanged.
        this.working = config.copy();
        this.onSaved = onSaved;

        setIconImages(AppLogo.windowIcons());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        pages.addTab("Tabs", Icons.of(Icons.Glyph.PANEL_RIGHT), tabsPage());
        pages.addTab("AWS credentials", Icons.of(Icons.Glyph.KEY), credentialsPage());
        pages.addChangeListener(e -> {
            // Credentials are renamed on the Credentials page, so the tab editor must show the new names.
            refreshCredentialChoices();
            // An error from one page, such as a credential that cannot be removed, would be
            // misleading on the other, so switching pages clears it.
            error.setText(" ");
        });

        JPanel root = new JPanel(new BorderLayout());
        root.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        root.add(pages, BorderLayout.CENTER);
        root.add(footer(), BorderLayout.SOUTH);
        setContentPane(root);

        // Enter in a field triggers Save, which validates before writing anything.
        getRootPane().setDefaultButton(saveButton);
        // Escape behaves like Cancel: the dialog is disposed and the working copy discarded.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Initial population.
        working.environments.forEach(tabModel::addElement);
        working.credentials.forEach(credModel::addElement);
        // Runs before any tab is selected, so the combo only gets its items here; showTab
        // refreshes it again for the selected tab.
        refreshCredentialChoices();
        if (!tabModel.isEmpty()) {
            tabList.setSelectedIndex(0);
        }
        if (!credModel.isEmpty()) {
            credList.setSelectedIndex(0);
        }
        // Selecting index 0 above already fires the listeners, but with an empty list no event
        // fires, and these calls are what disable the empty form and show its hint text.
        showTab(tabList.getSelectedValue());
        showCredential(credList.getSelectedValue());

        // Start on the credentials page when there are none yet.
        if (working.credentials.isEmpty()) {
            // Changing the page fires the change listener, which refreshes the credential choices
            // and clears the error line.
            pages.setSelectedIndex(1);
        }

        // Initial size, with a minimum that keeps the split list and form usable.
        setSize(880, 540);
        setMinimumSize(new Dimension(760, 460));
        setLocationRelativeTo(owner);
    }

    // ------------------------------------------------------------------------
    // Tabs
    // ------------------------------------------------------------------------

    private JComponent tabsPage() {
        // Builds the tab page: a list of tabs with add, remove and move buttons, and a form for
        // name, colour, icon and credentials whose listeners write into the selected tab.
        tabList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean selected, boolean focused) {
                // Passing false for focus drops the focus border, so every cell looks the same
                // whether or not the list has focus.
                super.getListCellRendererComponent(list, value, index, selected, false);
                AppConfig.Environment environment = (AppConfig.Environment) value;
                // Looked up by id on each paint, so a credential renamed on the other page shows
                // its new name here once the list repaints.
                AppConfig.Credential credential = working.credential(environment.credentialId);
                // Names are escaped because the cell is rendered as HTML; a tab called "<b>" would
                // otherwise change the markup.
                setText("<html><b>" + escape(environment.toString()) + "</b><br>"
                        + "<font color='" + mutedHex(selected, list) + "'>"
                        + environment.servers.size()
                        + (environment.servers.size() == 1 ? " server" : " servers")
                        + "  ·  " + escape(credential == null ? "no credentials" : credential.toString())
                        + "</font></html>");
                setIcon(TabIcons.forTab(environment, 24, 12));
                setIconTextGap(10);
                setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
                return this;
            }
        });
        // Only the final selection event is acted on, so dragging across the list loads the form
        // once instead of for every row passed.
        tabList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                showTab(tabList.getSelectedValue());
            }
        });

        JButton add = smallButton("Add tab", Icons.Glyph.PLUS);
        add.addActionListener(e -> addTab());
        JButton remove = smallButton(null, Icons.Glyph.TRASH);
        remove.setToolTipText("Remove the selected tab");
        remove.addActionListener(e -> removeTab());
        JButton up = smallButton(null, Icons.Glyph.ARROW_UP);
        up.setToolTipText("Move up");
        // Up and down move the selected tab one place; moveTab ignores moves past either end.
        up.addActionListener(e -> moveTab(-1));
        JButton down = smallButton(null, Icons.Glyph.ARROW_DOWN);
        down.setToolTipText("Move down");
        down.addActionListener(e -> moveTab(1));

        // Details
        tabName.putClientProperty("JTextField.placeholderText", "For example Develop, Staging, Production");
        // This still runs while showTab fills the field. It writes the trimmed text back into the
        // same tab, but skips showIcon, which showTab calls itself once the colour is known.
        onChange(tabName, () -> {
            AppConfig.Environment environment = tabList.getSelectedValue();
            if (environment != null) {
                environment.name = tabName.getText().trim();
                if (!loading) {
                    showIcon(environment);   // the suggested icon follows the name
                }
                // Repainting lets the list cell follow the name as it is typed.
                tabList.repaint();
            }
        });

        JPanel colors = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        colors.setOpaque(false);
        for (int i = 0; i < COLORS.length; i++) {
            final String color = COLORS[i];
            JToggleButton swatch = new JToggleButton(new Dot(parseColor(color), 16));
            swatch.putClientProperty("JButton.buttonType", "toolBarButton");
            swatch.setFocusable(false);
            swatch.setToolTipText(color);
            // Each swatch captures its own palette string, which setTabColor stores in upper case.
            swatch.addActionListener(e -> setTabColor(color));
            // The button group keeps one swatch selected at a time, including the hidden custom
            // swatch.
            colorGroup.add(swatch);
            colors.add(swatch);
            swatches[i] = swatch;
        }
        // A swatch that shows the colour a tab already has when it was not picked from here.
        customSwatch.putClientProperty("JButton.buttonType", "toolBarButton");
        customSwatch.setFocusable(false);
        customSwatch.setVisible(false);
        // Being in the same group means selecting the custom swatch deselects every palette
        // swatch, and the other way round.
        colorGroup.add(customSwatch);
        colors.add(customSwatch);
        JButton moreColors = smallButton("More colours…", Icons.Glyph.PALETTE);
        moreColors.setToolTipText("Pick any colour from the full palette");
        moreColors.addActionListener(e -> pickColor());
        colors.add(moreColors);

        JPanel iconPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        iconPanel.setOpaque(false);
        // Auto and None sit together first, apart from the types below.
        for (String id : new String[]{"", "none"}) {
            JToggleButton swatch = iconButton(id);
            // The empty id is shown as Auto and "none" as None; both are registered in iconButtons
            // like the grid buttons.
            swatch.setText(id.equals("") ? "Auto" : "None");
            swatch.setIconTextGap(6);
            iconPanel.add(swatch);
        }
        // All types in one grid, wide enough for the larger of the environment and other groups.
        long environments = TabIcons.CHOICES.values().stream().filter(TabIcons.Choice::environment).count();
        // For example 5 environment choices and 7 others give 7 columns, so each group fits on its
        // own rows.
        int columns = (int) Math.max(environments, TabIcons.CHOICES.size() - environments);
        JPanel grid = new JPanel(new GridLayout(0, columns, 3, 3));
        grid.setOpaque(false);
        int column = 0;
        boolean inEnvironments = true;
        for (TabIcons.Choice choice : TabIcons.CHOICES.values()) {
            // Reached at the first choice that is not an environment, which flips inEnvironments
            // so padding happens once.
            if (!choice.environment() && inEnvironments) {
                inEnvironments = false;
                // Pad the current row so the other types start on a new one.
                while (column > 0 && column < columns) {
                    // With 7 columns and 5 environment buttons, column is 5 and two empty labels
                    // fill the row; a full row leaves column at 0 and nothing is added.
                    grid.add(new JLabel());
                    column++;
                }
                column = 0;
            }
            grid.add(iconButton(choice.id()));
            // Counts the position within the current row, wrapping to 0 when a row is full.
            column = (column + 1) % columns;
        }
        JPanel group = new JPanel();
        group.setOpaque(false);
        group.setLayout(new BoxLayout(group, BoxLayout.Y_AXIS));
        iconPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        grid.setAlignmentX(Component.LEFT_ALIGNMENT);
        group.add(iconPanel);
        group.add(Box.createVerticalStrut(6));
        // A left-aligned FlowLayout wrapper keeps the grid at its preferred width instead of
        // letting the vertical box stretch it.
        JPanel grids = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        grids.setOpaque(false);
        grids.setAlignmentX(Component.LEFT_ALIGNMENT);
        grids.add(grid);
        group.add(grids);

        // The instanceof test also skips a null selection, and the loading check keeps model
        // rebuilds in refreshCredentialChoices from overwriting the tab's credential id.
        tabCredential.addActionListener(e -> {
            AppConfig.Environment environment = tabList.getSelectedValue();
            if (environment != null && !loading
                    && tabCredential.getSelectedItem() instanceof AppConfig.Credential chosen) {
                environment.credentialId = chosen.id;
                tabList.repaint();
            }
        });

        JButton credentialsLink = linkButton("Manage AWS credentials");
        // Switching pages fires the change listener, which refreshes the choices when the user
        // comes back.
        credentialsLink.addActionListener(e -> pages.setSelectedIndex(1));

        muted(tabInfo);
        tabInfo.putClientProperty("FlatLaf.styleClass", "small");

        tabForm.setOpaque(false);
        // Each y++ places the next field on the next grid row; formFiller takes the row after the
        // last.
        int y = 0;
        formTitle(tabForm, y++, "Tab");
        formRow(tabForm, y++, "Name", tabName);
        formRow(tabForm, y++, "Colour", colors);
        formRow(tabForm, y++, "Icon", group);
        formRow(tabForm, y++, "AWS credentials", tabCredential);
        formRow(tabForm, y++, "", credentialsLink);
        formRow(tabForm, y++, "", tabInfo);
        formFiller(tabForm, y);

        // Combines list, buttons, form and hint into the split layout shared with the credentials
        // page.
        return listAndForm(tabList, new JButton[]{add, remove, up, down}, tabForm,
                "Each tab shows its servers in the main window and connects with the AWS credentials chosen here."
                        + " Servers are added, edited and saved in the main window.");
    }

    /**
     * Fills the tab form from the given tab, or clears and disables it when there is none. The
     * loading flag stays set throughout so listeners fired by the updates do not write back; the
     * finally block resets it even after the early return.
     */
    private void showTab(AppConfig.Environment environment) {
        loading = true;
        try {
            setEnabledTree(tabForm, environment != null);
            if (environment == null) {
                // Only the name and hint are reset; colour, icon and credential controls keep
                // their last state but are disabled.
                tabName.setText("");
                tabInfo.setText("Add a tab to get started.");
                return;
            }
            tabName.setText(environment.name);
            // Colour comes before the icon because the icon badges are drawn in the tab's colour.
            showColor(environment.color);
            showIcon(environment);
            // Selects this tab's credential in the combo; a tab whose id matches no credential
            // shows an empty choice.
            refreshCredentialChoices();

            tabInfo.setText(environment.servers.size()
                    + (environment.servers.size() == 1 ? " server" : " servers")
                    + " in this tab. Edit them in the main window.");
        } finally {
            loading = false;
        }
    }

    /** Marks the swatch that matches the tab's colour; a colour outside the palette shows on its own swatch. */
    private void showColor(String color) {
        // Matching ignores case, so "#2ecc71" still marks the palette swatch "#2ECC71".
        boolean selected = false;
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i].equalsIgnoreCase(color)) {
                swatches[i].setSelected(true);
                selected = true;
            }
        }
        // The custom swatch appears only for colours outside the palette, showing that colour with
        // its upper-case hex as tooltip.
        customSwatch.setVisible(!selected);
        if (!selected) {
            customSwatch.setIcon(new Dot(parseColor(color), 16));
            customSwatch.setToolTipText(color.toUpperCase(Locale.ROOT));
            customSwatch.setSelected(true);
        }
    }

    /** Applies a colour to the selected tab, stored in upper case. */
    private void setTabColor(String color) {
        // Ignored while loading or without a selection. Stores the colour, updates the swatches
        // and redraws the icon badges and list cell.
        AppConfig.Environment environment = tabList.getSelectedValue();
        if (environment == null || loading) {
            return;
        }
        environment.color = color.toUpperCase(Locale.ROOT);
        showColor(environment.color);
        showIcon(environment);   // the suggestion is drawn on this colour
        tabList.repaint();
    }

    /** Full colour dialogue for colours outside the palette. */
    private void pickColor() {
        // Opens the standard colour chooser starting at the tab's current colour; cancelling
        // returns null and changes nothing.
        AppConfig.Environment environment = tabList.getSelectedValue();
        if (environment == null) {
            return;
        }
        Color initial = parseColor(environment.color);
        Color picked = JColorChooser.showDialog(prompts(), "Tab colour", initial);
        if (picked != null) {
            // Builds a palette-style string, for example red 255, green 128, blue 0 gives
            // "#FF8000".
            setTabColor(String.format("#%02X%02X%02X", picked.getRed(), picked.getGreen(), picked.getBlue()));
        }
    }

    /** Shows which glyph the automatic choice would pick for this tab, and selects what the tab actually has. */
    private void showIcon(AppConfig.Environment environment) {
        // All badges are redrawn on the tab's colour; parseColor falls back to a default when the
        // stored text cannot be read.
        Color color = parseColor(environment.color);
        for (var entry : iconButtons.entrySet()) {
            String id = entry.getKey();
            if (id.equals("")) {
                // The Auto button previews what TabIcons.suggest finds in the tab name, or the
                // plain dot when nothing matches, so it changes as the name is typed.
                TabIcons.Choice guess = TabIcons.suggest(environment.name);
                entry.getValue().setIcon(TabIcons.badge(guess == null ? "none" : guess.id(), color, 20));
                entry.getValue().setToolTipText(guess == null
                        ? "Automatic: no environment found in the name \"" + environment
                                + "\", so the colour dot is shown"
                        : "Automatic: \"" + environment + "\" matches " + guess.name());
            } else {
                // The plain dot is drawn at 20 and type badges at 24, matching the Auto button's
                // size for the dot.
                entry.getValue().setIcon(TabIcons.badge(id, color, id.equals("none") ? 20 : 24));
            }
        }
        // Selects the button for the tab's stored icon after TabIcons.normalize maps it to one of
        // the ids registered in iconButtons.
        iconButtons.get(TabIcons.normalize(environment.icon)).setSelected(true);
    }

    /**
     * Creates a toggle button for one icon id, registers it in the icon group and in iconButtons,
     * and wires it to setTabIcon. Badges are set later by showIcon.
     */
    private JToggleButton iconButton(String id) {
        JToggleButton button = new JToggleButton();
        button.putClientProperty("JButton.buttonType", "toolBarButton");
        button.putClientProperty("FlatLaf.style", "margin: 4,4,4,4; arc: 10");
        button.setFocusable(false);
        TabIcons.Choice choice = TabIcons.CHOICES.get(id);
        if (choice != null) {
            // Environment choices list up to four of their keywords in sorted order, for example
            // "Production  (matches names like live, prod, production)".
            button.setToolTipText(choice.environment() && !choice.keywords().isEmpty()
                    ? choice.name() + "  (matches names like "
                            + String.join(", ", choice.keywords().stream().sorted().limit(4).toList()) + ")"
                    : choice.name());
        } else if ("none".equals(id)) {
            button.setToolTipText("None: a dot in the tab's colour");
        }
        // Each button captures its id; the empty id stores automatic selection on the tab.
        button.addActionListener(e -> setTabIcon(id));
        iconGroup.add(button);
        iconButtons.put(id, button);
        return button;
    }

    /**
     * Stores the chosen id on the selected tab unless the form is loading, then reselects and
     * redraws the buttons and list.
     */
    private void setTabIcon(String id) {
        AppConfig.Environment environment = tabList.getSelectedValue();
        if (environment == null || loading) {
            return;
        }
        environment.icon = id;
        showIcon(environment);
        tabList.repaint();
    }

    /**
     * Appends a new tab with a free name and palette colour, preselects a credential, selects it
     * in the list and puts the cursor in the name field.
     */
    private void addTab() {
        AppConfig.Environment environment = new AppConfig.Environment();
        // With "New tab" and "New tab 2" taken this gives "New tab 3".
        environment.name = uniqueName("New tab", working.environments.stream().map(e -> e.name).toList());
        environment.color = nextColor();
        // Takes the credential selected on the credentials page, or the first one; with no
        // credentials the tab keeps whatever id a new Environment starts with.
        if (!working.credentials.isEmpty()) {
            AppConfig.Credential current = credList.getSelectedValue();
            environment.credentialId = (current != null ? current : working.credentials.get(0)).id;
        }
        working.environments.add(environment);
        tabModel.addElement(environment);
        // Selecting the tab fires the list listener, which loads it into the form through showTab.
        tabList.setSelectedValue(environment, true);
        tabName.requestFocusInWindow();
        // Selecting all of the suggested name lets typing replace it at once.
        tabName.selectAll();
    }

    /**
     * Removes the selected tab from both the working copy and the list, asking first only when it
     * still holds servers.
     */
    private void removeTab() {
        AppConfig.Environment environment = tabList.getSelectedValue();
        if (environment == null) {
            return;
        }
        if (!environment.servers.isEmpty()) {
            int answer = JOptionPane.showConfirmDialog(prompts(),
                    "Remove the tab \"" + environment + "\" and its " + environment.servers.size()
                            + (environment.servers.size() == 1 ? " server?" : " servers?"),
                    "Remove tab", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // Read before removal so the neighbour at the same position can be selected afterwards.
        int index = tabList.getSelectedIndex();
        working.environments.remove(environment);
        tabModel.removeElement(environment);
        if (!tabModel.isEmpty()) {
            // For example removing the last of four tabs, index 3, selects index min(3, 2) = 2.
            tabList.setSelectedIndex(Math.min(index, tabModel.size() - 1));
        } else {
            // No selection event brings the empty state to the form, so it is cleared and disabled
            // here.
            showTab(null);
        }
    }

    /**
     * Swaps the selected tab with its neighbour in the given direction, -1 for up and 1 for down.
     */
    private void moveTab(int direction) {
        int index = tabList.getSelectedIndex();
        int target = index + direction;
        // Without a selection, or at either end, nothing moves.
        if (index < 0 || target < 0 || target >= tabModel.size()) {
            return;
        }
        // The same indexes work in both lists because tabModel holds the tabs in
        // working.environments order.
        AppConfig.Environment environment = working.environments.remove(index);
        working.environments.add(target, environment);
        tabModel.remove(index);
        tabModel.add(target, environment);
        tabList.setSelectedIndex(target);
    }

    // ------------------------------------------------------------------------
    // AWS credentials
    // ------------------------------------------------------------------------

    private JComponent credentialsPage() {
        // Builds the credentials page: a list with add and remove, and a form for name, keys,
        // region and a connection test, whose listeners go through edit.
        credList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        credList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean selected, boolean focused) {
                super.getListCellRendererComponent(list, value, index, selected, false);
                AppConfig.Credential credential = (AppConfig.Credential) value;
                // Counts the tabs in the working copy that use this credential, shown as "not
                // used", "1 tab" or "n tabs".
                int used = working.usersOf(credential).size();
                // The access key is masked by maskKey and the secret key is not shown in the list
                // at all.
                setText("<html><b>" + escape(credential.toString()) + "</b><br>"
                        + "<font color='" + mutedHex(selected, list) + "'>"
                        + escape(maskKey(credential.accessKeyId)) + "  ·  " + escape(credential.region)
                        + "  ·  " + (used == 0 ? "not used" : used == 1 ? "1 tab" : used + " tabs")
                        + "</font></html>");
                setIcon(Icons.of(Icons.Glyph.KEY));
                setIconTextGap(10);
                setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
                return this;
            }
        });
        credList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                showCredential(credList.getSelectedValue());
            }
        });

        JButton add = smallButton("Add credentials", Icons.Glyph.PLUS);
        add.addActionListener(e -> addCredential());
        JButton remove = smallButton(null, Icons.Glyph.TRASH);
        remove.setToolTipText("Remove the selected credentials");
        remove.addActionListener(e -> removeCredential());

        credName.putClientProperty("JTextField.placeholderText", "For example Non-production, Production");
        accessKey.putClientProperty("JTextField.placeholderText", "AKIA…");
        secretKey.putClientProperty("JTextField.placeholderText", "Secret access key");
        secretKey.putClientProperty("FlatLaf.style", "showRevealButton: true");
        // An editable combo lets a region outside REGIONS be typed in.
        region.setEditable(true);

        // Values are trimmed as they are stored; the field itself keeps what was typed.
        onChange(credName, () -> edit(c -> c.name = credName.getText().trim()));
        onChange(accessKey, () -> edit(c -> c.accessKeyId = accessKey.getText().trim()));
        onChange(secretKey, () -> edit(c -> c.secretAccessKey = new String(secretKey.getPassword()).trim()));
        // Picking an item fires this listener, while typing changes only the editor's text, which
        // the document listener below catches.
        region.addActionListener(e -> edit(c -> c.region = regionText()));
        if (region.getEditor().getEditorComponent() instanceof JTextField field) {
            onChange(field, () -> edit(c -> c.region = regionText()));
        }

        testButton.addActionListener(e -> testCredential());
        JPanel testLine = new JPanel(new BorderLayout(10, 0));
        testLine.setOpaque(false);
        testLine.add(testButton, BorderLayout.WEST);
        testLine.add(testResult, BorderLayout.CENTER);

        muted(usedBy);
        usedBy.putClientProperty("FlatLaf.styleClass", "small");

        credForm.setOpaque(false);
        int y = 0;
        formTitle(credForm, y++, "AWS credentials");
        formRow(credForm, y++, "Name", credName);
        formRow(credForm, y++, "Access key ID", accessKey);
        formRow(credForm, y++, "Secret access key", secretKey);
        formRow(credForm, y++, "Region", region);
        formRow(credForm, y++, "", testLine);
        formRow(credForm, y++, "", usedBy);
        formFiller(credForm, y);

        return listAndForm(credList, new JButton[]{add, remove}, credForm,
                "Access keys of an IAM user that may use Session Manager."
                        + " The secret key is stored encrypted for your Windows account on this computer.");
    }

    /** Applies a change to the selected credential and keeps every view of it in step. */
    private void edit(Consumer<AppConfig.Credential> change) {
        // Ignored while loading or with nothing selected, so showCredential filling the fields
        // cannot write them back.
        AppConfig.Credential credential = credList.getSelectedValue();
        if (credential == null || loading) {
            return;
        }
        change.accept(credential);
        testResult.setText(" ");   // whatever was tested may no longer be what is stored
        credList.repaint();
        tabList.repaint();         // a renamed credential shows up in every tab that uses it
    }

    /**
     * While the combo is editable the editor's text is read, because the selected item updates
     * only when the edit is committed. For example typing "eu-north-1" is seen before Enter is
     * pressed.
     */
    private String regionText() {
        Object value = region.isEditable() && region.getEditor().getEditorComponent() instanceof JTextField field
                ? field.getText()
                : region.getSelectedItem();
        return value == null ? "" : value.toString().trim();
    }

    /**
     * Fills the credential form from the given credential or clears and disables it, with the
     * loading flag set so listeners fired by setText and setSelectedItem do not call edit.
     */
    private void showCredential(AppConfig.Credential credential) {
        loading = true;
        try {
            setEnabledTree(credForm, credential != null);
            // A test result belongs to the credential it was run for, so showing another one
            // clears it.
            testResult.setText(" ");
            if (credential == null) {
                credName.setText("");
                accessKey.setText("");
                secretKey.setText("");
                usedBy.setText("Add the AWS access keys your tabs connect with.");
                return;
            }
            credName.setText(credential.name);
            accessKey.setText(credential.accessKeyId);
            secretKey.setText(credential.secretAccessKey);
            // Setting the item fires the combo's listeners, which edit ignores while loading.
            region.setSelectedItem(credential.region);

            // Lists the tabs using this credential by name, or says none does yet.
            List<AppConfig.Environment> users = working.usersOf(credential);
            usedBy.setText(users.isEmpty()
                    ? "Not used by any tab yet."
                    : "Used by: " + String.join(", ", users.stream().map(Object::toString).toList()));
        } finally {
            loading = false;
        }
    }

    /**
     * Appends a credential with a free name and selects it; the other fields are left as a new
     * Credential starts them.
     */
    private void addCredential() {
        AppConfig.Credential credential = new AppConfig.Credential();
        credential.name = uniqueName("New credentials", working.credentials.stream().map(c -> c.name).toList());
        working.credentials.add(credential);
        credModel.addElement(credential);
        credList.setSelectedValue(credential, true);
        // The new credential becomes a choice in the tab editor straight away.
        refreshCredentialChoices();
        credName.requestFocusInWindow();
        credName.selectAll();
    }

    /**
     * Removes the selected credential unless some tab still uses it, in which case the footer
     * shows which tabs and nothing changes.
     */
    private void removeCredential() {
        AppConfig.Credential credential = credList.getSelectedValue();
        if (credential == null) {
            return;
        }
        List<AppConfig.Environment> users = working.usersOf(credential);
        if (!users.isEmpty()) {
            // Credentials still chosen by a tab cannot be removed.
            error.setText("\"" + credential + "\" is used by "
                    + String.join(", ", users.stream().map(Object::toString).toList())
                    + ". Choose other credentials for those tabs first.");
            return;
        }
        // As with tabs, the neighbour at the same index is selected, or the form is cleared when
        // none are left.
        int index = credList.getSelectedIndex();
        working.credentials.remove(credential);
        credModel.removeElement(credential);
        refreshCredentialChoices();
        if (!credModel.isEmpty()) {
            credList.setSelectedIndex(Math.min(index, credModel.size() - 1));
        } else {
            showCredential(null);
        }
    }

    /**
     * Checks the selected keys with AWS on a background worker and shows the result beside the
     * button, unless the selection or keys changed meanwhile.
     */
    private void testCredential() {
        AppConfig.Credential credential = credList.getSelectedValue();
        if (credential == null) {
            return;
        }
        // Without both keys no request is made and the message says what is missing.
        if (!credential.isComplete()) {
            showTest(false, "Enter the access key ID and secret access key first.");
            return;
        }
        // The check runs on a copy, so edits typed while it runs do not change what is being
        // tested. edit() clears the result once the fields change, and done() leaves it cleared
        // when they differ from what was tested.
        AppConfig.Credential snapshot = credential.copy();
        // The button stays disabled until done() runs, so only one check per dialog runs at a
        // time.
        testButton.setEnabled(false);
        testResult.setText("Checking with AWS…");
        testResult.setForeground(UIManager.getColor("Label.disabledForeground"));
        setBusy(true);

        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() throws Exception {
                // Runs off the Swing thread, so the dialog stays responsive while AWS answers.
                return AwsCli.describeIdentity(snapshot);
            }
            @Override protected void done() {
                setBusy(false);
                testButton.setEnabled(true);
                // Another credential shown, or these keys changed, since the check began: its
                // result is not about what is shown now.
                if (credential != credList.getSelectedValue() || !credential.accessKeyId.equals(snapshot.accessKeyId)
                        || !credential.secretAccessKey.equals(snapshot.secretAccessKey)
                        || !credential.region.equals(snapshot.region)) {
                    return;
                }
                try {
                    // get() returns the identity text from describeIdentity, shown after "Works.".
                    showTest(true, "Works.  " + get());
                } catch (ExecutionException e) {
                    // The worker wraps the real exception; its cause is what FriendlyErrors turns
                    // into a one-line message.
                    showTest(false, FriendlyErrors.forLine(e.getCause() != null ? e.getCause() : e));
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    /**
     * Success and failure use two fixed colours so the result reads at a glance.
     */
    private void showTest(boolean ok, String message) {
        testResult.setForeground(ok ? new Color(0x1E9E5A) : new Color(0xE5484D));
        testResult.setText(message);
    }

    // ------------------------------------------------------------------------
    // Footer
    // ------------------------------------------------------------------------

    /** The credential choices in the tab editor follow the list on the Credentials page. */
    private void refreshCredentialChoices() {
        // Saves and restores the flag rather than clearing it, because showTab calls this while
        // already loading and must stay loading afterwards.
        boolean previous = loading;
        loading = true;
        try {
            DefaultComboBoxModel<AppConfig.Credential> model = new DefaultComboBoxModel<>();
            for (AppConfig.Credential credential : working.credentials) {
                model.addElement(credential);
            }
            // Adding the first element makes DefaultComboBoxModel select it, and setting the model
            // fires the combo's listener; loading keeps that from changing the tab's credential.
            tabCredential.setModel(model);
            AppConfig.Environment selected = tabList.getSelectedValue();
            AppConfig.Credential chosen = selected == null ? null : working.credential(selected.credentialId);
            // Replaces that automatic selection with the tab's own credential, or no selection
            // when no tab is selected or its id matches none.
            tabCredential.setSelectedItem(chosen);
        } finally {
            loading = previous;
        }
    }

    /**
     * Builds the footer: progress bar on top, then import and export on the left, the error line
     * in the middle and Cancel and Save on the right.
     */
    private JComponent footer() {
        error.setForeground(new Color(0xE5484D));
        // Indeterminate and three pixels high, since the length of the work is not known.
        busy.setIndeterminate(true);
        busy.setPreferredSize(new Dimension(10, 3));
        busy.setVisible(false);

        saveButton.putClientProperty("FlatLaf.style",
                "background: $Component.accentColor; foreground: #FFFFFF; borderWidth: 0; font: bold");
        // Cancel disposes without saving, the same as Escape.
        saveButton.addActionListener(e -> save());
        cancelButton.addActionListener(e -> dispose());

        importButton.setToolTipText("Add tabs, servers and AWS credentials from an exported file");
        importButton.addActionListener(e -> importSettings());
        exportButton.setToolTipText("Save all tabs, servers and AWS credentials to a file");
        exportButton.addActionListener(e -> exportSettings());

        JPanel transfer = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        transfer.add(importButton);
        transfer.add(exportButton);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.add(cancelButton);
        buttons.add(saveButton);

        JPanel bar = new JPanel(new BorderLayout(12, 0));
        bar.setBorder(BorderFactory.createEmptyBorder(10, 10, 12, 14));
        bar.add(transfer, BorderLayout.WEST);
        bar.add(error, BorderLayout.CENTER);
        bar.add(buttons, BorderLayout.EAST);

        JPanel footer = new JPanel(new BorderLayout());
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
                uiColor("Separator.foreground", Color.LIGHT_GRAY)));
        footer.add(busy, BorderLayout.NORTH);
        footer.add(bar, BorderLayout.CENTER);
        return footer;
    }

    /**
     * Validates the working copy, then writes a snapshot of it on a worker with the footer buttons
     * disabled.
     */
    private void save() {
        // On a problem validateAll has already shown the page, entry and message, so nothing is
        // written.
        if (!validateAll()) {
            return;
        }
        setBusy(true);
        // Save and Cancel are disabled so the dialog cannot be saved twice or closed while the
        // write runs.
        saveButton.setEnabled(false);
        cancelButton.setEnabled(false);
        saveButton.setText("Saving…");
        error.setText(" ");
        // The file is written from a copy, so edits made while it is written cannot change it
        // half-way.
        AppConfig saving = working.copy();

        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                saving.save();
                return null;
            }
            @Override protected void done() {
                setBusy(false);
                saveButton.setEnabled(true);
                cancelButton.setEnabled(true);
                saveButton.setText("Save");
                try {
                    get();
                    // The dialog closes before onSaved receives the saved copy. On failure it
                    // stays open with the message, and the buttons are re-enabled above.
                    dispose();
                    // The callback gets the copy that was written, not the working copy that stays
                    // with the disposed dialog.
                    onSaved.accept(saving);
                } catch (ExecutionException e) {
                    // The error line shows the cause of the failure; the working copy is kept so
                    // the user can try again.
                    error.setText("Could not save. "
                            + FriendlyErrors.forLine(e.getCause() != null ? e.getCause() : e));
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    /** Checks names, keys and credential choices, and shows the page and entry of the first problem. */
    private boolean validateAll() {
        // Credentials are checked before tabs, so a tab's credential check only runs once all
        // credentials have passed.
        Set<String> seen = new HashSet<>();
        for (AppConfig.Credential credential : working.credentials) {
            // Checks run in order: blank name, duplicate name ignoring case, missing keys, missing
            // region. "Prod" after "prod" fails as a duplicate.
            String problem = credential.name.isBlank() ? "Give every set of AWS credentials a name."
                    : !seen.add(credential.name.toLowerCase(Locale.ROOT))
                    ? "Two sets of credentials are called \"" + credential.name + "\"."
                    : credential.accessKeyId.isBlank() || credential.secretAccessKey.isBlank()
                    ? "\"" + credential.name + "\" needs an access key ID and a secret access key."
                    : credential.region.isBlank() ? "\"" + credential.name + "\" needs a region."
                    : null;
            // The first problem found switches to its page, selects the entry and stops the check.
            if (problem != null) {
                pages.setSelectedIndex(1);
                credList.setSelectedValue(credential, true);
                error.setText(problem);
                return false;
            }
        }
        // The same set is reused for tab names, so a tab may share a name with a credential.
        seen.clear();
        for (AppConfig.Environment environment : working.environments) {
            // A tab needs a name unique ignoring case and a credential id that matches one in the
            // working copy.
            String problem = environment.name.isBlank() ? "Give every tab a name."
                    : !seen.add(environment.name.toLowerCase(Locale.ROOT))
                    ? "Two tabs are called \"" + environment.name + "\"."
                    : working.credential(environment.credentialId) == null
                    ? "Choose the AWS credentials for the tab \"" + environment.name + "\"."
                    : null;
            if (problem != null) {
                pages.setSelectedIndex(0);
                tabList.setSelectedValue(environment, true);
                error.setText(problem);
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------------
    // Import / export
    // ------------------------------------------------------------------------

    /** Secrets are exported only when the user chooses a password for the file. */
    private void exportSettings() {
        // Asks for a password only when the working copy has secrets, then a file, then writes on
        // a worker and reports what was exported. Each early return clears the password.
        char[] password = null;
        if (!working.secrets().isEmpty()) {
            password = askExportPassword();
            if (password == null) {
                return;   // cancelled
            }
            // An empty array from askExportPassword means exporting without secrets, passed on as
            // null.
            if (password.length == 0) {
                password = null;
            }
        }
        File file = chooseFile(true);
        if (file == null) {
            clear(password);
            return;
        }
        // Replacing an existing file is confirmed; any answer but Yes, including closing the
        // dialog, cancels.
        if (file.exists() && JOptionPane.showConfirmDialog(prompts(),
                "\"" + file.getName() + "\" already exists. Replace it?",
                "Export settings", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            clear(password);
            return;
        }

        AppConfig config = working.copy();   // the work in progress is what gets exported
        // Copied into a final variable so the two lambdas below can capture it.
        final char[] secret = password;
        inBackground("Export settings", () -> {
            try {
                ConfigTransfer.write(config, file, secret);
            } finally {
                // Zeroed in the worker once the write finishes or fails.
                clear(secret);
            }
            return null;
        }, ignored -> {
            // Totals servers over every exported tab for the summary.
            int servers = config.environments.stream().mapToInt(e -> e.servers.size()).sum();
            StringBuilder note = new StringBuilder();
            note.append("Exported ").append(plural(config.environments.size(), "tab", "tabs"))
                    .append(" with ").append(plural(servers, "server", "servers"))
                    .append(" and ").append(plural(config.credentials.size(), "set of AWS credentials", "sets of AWS credentials"))
                    .append(" to <b>").append(escape(file.getAbsolutePath())).append("</b>.");
            // The array has been zeroed by now but the reference is still non-null, so this still
            // tells whether a password was used.
            if (secret != null) {
                note.append("<br><br>Secret keys and passwords are encrypted with your password."
                        + " You need the password to import the file.");
            } else if (config.secrets().isEmpty()) {
                note.append("<br><br>There were no secret keys or passwords to export.");
            } else {
                note.append("<br><br>Secret keys and passwords were left out.");
            }
            JOptionPane.showMessageDialog(prompts(), html(note.toString()),
                    "Export settings", JOptionPane.INFORMATION_MESSAGE);
        });
    }

    /** {@code null} means the user cancelled; an empty array means the file goes out without secrets. */
    private char[] askExportPassword() {
        // Shows a password dialogue and keeps showing it until the input is accepted or cancelled.
        // The same panel is reused, so typed text and the error line carry over between rounds.
        JCheckBox includeSecrets = new JCheckBox("Include secret access keys and server passwords", true);
        JPasswordField password = new JPasswordField(22);
        JPasswordField repeat = new JPasswordField(22);
        password.putClientProperty("FlatLaf.style", "showRevealButton: true");
        repeat.putClientProperty("FlatLaf.style", "showRevealButton: true");
        JLabel hint = new JLabel(html("The file is encrypted with this password; you need it to import the file."
                + " Without the secrets, enter the keys and passwords again after importing.", 330));
        muted(hint);
        hint.putClientProperty("FlatLaf.styleClass", "small");
        JLabel message = new JLabel(" ");
        message.setForeground(new Color(0xE5484D));

        // Unticking secrets disables both password fields, and either change clears the previous
        // error.
        includeSecrets.addActionListener(e -> {
            password.setEnabled(includeSecrets.isSelected());
            repeat.setEnabled(includeSecrets.isSelected());
            message.setText(" ");
        });

        JPanel panel = new JPanel(new GridBagLayout());
        int y = 0;
        formRow(panel, y++, "", includeSecrets);
        formRow(panel, y++, "Password", password);
        formRow(panel, y++, "Repeat password", repeat);
        formRow(panel, y++, "", hint);
        formRow(panel, y, "", message);

        // Loops until OK with a usable password, OK with secrets unticked, or Cancel; closing the
        // dialogue counts as Cancel.
        while (true) {
            int answer = JOptionPane.showConfirmDialog(prompts(), panel, "Export settings",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) {
                return null;
            }
            if (!includeSecrets.isSelected()) {
                return new char[0];
            }
            char[] first = password.getPassword();
            char[] second = repeat.getPassword();
            // Compared before clearing, since clear overwrites the repeated password.
            boolean same = Arrays.equals(first, second);
            clear(second);
            // Length is checked before equality, so a short password is reported even when both
            // match.
            if (first.length < ConfigTransfer.MIN_PASSWORD) {
                message.setText("Use a password of at least 8 characters.");
                clear(first);
                continue;
            }
            if (!same) {
                message.setText("The passwords do not match.");
                clear(first);
                continue;
            }
            // Ownership of the array passes to the caller, which is responsible for clearing it.
            return first;
        }
    }

    /**
     * Lets the user pick a file, then reads it on a worker and hands the result to finishImport on
     * the Swing thread.
     */
    private void importSettings() {
        File file = chooseFile(false);
        if (file == null) {
            return;
        }
        inBackground("Import settings", () -> ConfigTransfer.read(file), this::finishImport);
    }

    /**
     * Runs on the Swing thread after a read: unlocks or drops secrets, resolves name clashes,
     * merges into the working copy, refreshes the lists and summarises.
     */
    private void finishImport(ConfigTransfer.Imported imported) {
        // A file without tabs or credentials is reported and nothing is merged.
        if (imported.config.environments.isEmpty() && imported.config.credentials.isEmpty()) {
            JOptionPane.showMessageDialog(prompts(), "The file has no tabs or AWS credentials.",
                    "Import settings", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Cancelling the password dialogue stops the import before anything is merged.
        if (imported.needsPassword() && !askImportPassword(imported)) {
            return;
        }
        // Without clashes no question is asked and KEEP_BOTH is passed to merge.
        ConfigTransfer.Conflict conflict = ConfigTransfer.Conflict.KEEP_BOTH;
        ConfigTransfer.Conflicts clashes = ConfigTransfer.conflicts(working, imported.config);
        if (!clashes.isEmpty()) {
            conflict = askConflict(clashes);
            if (conflict == null) {
                return;   // cancelled
            }
        }

        // showImported then rebuilds both lists from the working copy, so what merge did becomes
        // visible.
        ConfigTransfer.Result result = ConfigTransfer.merge(working, imported.config, conflict);
        showImported(result);

        List<String> lines = new ArrayList<>();
        // Added and replaced tabs both count as brought in; skipped ones are reported separately
        // below.
        int brought = result.tabsAdded + result.tabsReplaced;
        int broughtCredentials = result.credentialsAdded + result.credentialsReplaced;
        lines.add("Imported " + plural(brought, "tab", "tabs")
                + " with " + plural(result.servers, "server", "servers")
                + " and " + plural(broughtCredentials, "set of AWS credentials", "sets of AWS credentials") + ".");
        if (result.tabsReplaced + result.credentialsReplaced > 0) {
            lines.add("Replaced: " + plural(result.tabsReplaced, "tab", "tabs")
                    + ", " + plural(result.credentialsReplaced, "set of credentials", "sets of credentials") + ".");
        }
        if (result.tabsSkipped + result.credentialsSkipped > 0) {
            lines.add("Left unchanged: " + plural(result.tabsSkipped, "tab", "tabs")
                    + ", " + plural(result.credentialsSkipped, "set of credentials", "sets of credentials") + ".");
        }
        // Tells the user when the file came without secrets or they were dropped.
        if (!imported.hasSecrets()) {
            lines.add("No secret keys or server passwords were imported.");
        }
        if (!result.missingSecrets.isEmpty()) {
            lines.add("Enter the secret access key for: <b>"
                    + escape(String.join(", ", result.missingSecrets.stream().map(Object::toString).toList()))
                    + "</b>.");
        }
        // Warnings are escaped because the summary is HTML.
        for (String warning : imported.config.warnings) {
            lines.add(escape(warning));
        }
        // The import is only in the working copy; it reaches disk when the user clicks Save.
        lines.add("Click <b>Save</b> to keep the imported settings.");

        JOptionPane.showMessageDialog(prompts(), html(String.join("<br><br>", lines)),
                "Import settings", JOptionPane.INFORMATION_MESSAGE);
    }

    /** False when the user cancelled. A wrong password keeps the dialogue open. */
    private boolean askImportPassword(ConfigTransfer.Imported imported) {
        // Returns true once secrets are unlocked or dropped, false on Cancel or close. A rejected
        // password keeps the dialogue open with the message beside it.
        JPasswordField password = new JPasswordField(22);
        password.putClientProperty("FlatLaf.style", "showRevealButton: true");
        JLabel message = new JLabel(" ");
        message.setForeground(new Color(0xE5484D));

        JPanel panel = new JPanel(new GridBagLayout());
        formRow(panel, 0, "", new JLabel(html("The secret keys and passwords in this file are protected with the"
                + " password chosen when it was exported.", 330)));
        formRow(panel, 1, "Password", password);
        formRow(panel, 2, "", message);

        // Button index 0 unlocks, 1 drops the secrets and 2 cancels; closing gives -1, which also
        // cancels.
        Object[] buttons = {"Import", "Import without secrets", "Cancel"};
        while (true) {
            int answer = JOptionPane.showOptionDialog(prompts(), panel, "Import settings",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, buttons, buttons[0]);
            if (answer == 1) {
                ConfigTransfer.dropSecrets(imported);
                return true;
            }
            if (answer != 0) {
                return false;
            }
            char[] chosen = password.getPassword();
            // unlock runs on the Swing thread, so the wait cursor marks the pause until it
            // returns.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                ConfigTransfer.unlock(imported, chosen);
                return true;
            } catch (ConfigTransfer.TransferException e) {
                message.setText(e.getMessage());
                // After a TransferException, such as a wrong password, the field is emptied for
                // another try; other IO errors leave the typed password in place.
                password.setText("");
            } catch (IOException e) {
                message.setText(FriendlyErrors.forLine(e));
            } finally {
                // The typed password is overwritten whether unlock succeeded or failed.
                clear(chosen);
                setCursor(null);
            }
        }
    }

    /** Nothing is thrown away without being asked: the clashing ones can be replaced, kept alongside, or skipped. */
    private ConfigTransfer.Conflict askConflict(ConfigTransfer.Conflicts clashes) {
        // Lists clashing tab and credential names and asks how to treat them. Returns REPLACE,
        // KEEP_BOTH or SKIP, or null when cancelled or closed.
        StringBuilder message = new StringBuilder();
        message.append("These already exist here:<br>");
        if (!clashes.tabs().isEmpty()) {
            message.append("<br>Tabs: <b>").append(escape(String.join(", ", clashes.tabs()))).append("</b>");
        }
        if (!clashes.credentials().isEmpty()) {
            message.append("<br>AWS credentials: <b>").append(escape(String.join(", ", clashes.credentials()))).append("</b>");
        }
        message.append("<br><br>Replace them with the ones from the file?"
                + " A replaced tab gets the servers of the imported tab instead of its own.")
                .append("<br><br><b>Keep both</b> adds the imported ones under a new name;"
                + " <b>Skip</b> leaves yours unchanged. Nothing is saved until you click Save.");

        Object[] buttons = {"Replace", "Keep both", "Skip", "Cancel"};
        // Keep both is the default button, the choice that loses nothing.
        int answer = JOptionPane.showOptionDialog(prompts(), html(message.toString()), "Import settings",
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, buttons, buttons[1]);
        return switch (answer) {
            case 0 -> ConfigTransfer.Conflict.REPLACE;
            case 1 -> ConfigTransfer.Conflict.KEEP_BOTH;
            case 2 -> ConfigTransfer.Conflict.SKIP;
            default -> null;
        };
    }

    /** Reloads both lists after an import and selects what was imported. */
    private void showImported(ConfigTransfer.Result result) {
        // Both models are rebuilt from the working copy, restoring their mirror of its order after
        // the merge.
        tabModel.clear();
        working.environments.forEach(tabModel::addElement);
        credModel.clear();
        working.credentials.forEach(credModel::addElement);
        refreshCredentialChoices();

        if (!tabModel.isEmpty()) {
            // Selects the first imported tab, or the first tab when the import brought none.
            tabList.setSelectedValue(result.tabs.isEmpty() ? tabModel.get(0) : result.tabs.get(0), true);
        }
        if (!credModel.isEmpty()) {
            // The credentials that still need their secret key are the ones to show, since that is what needs doing.
            credList.setSelectedValue(result.missingSecrets.isEmpty()
                    ? credModel.get(0) : result.missingSecrets.get(0), true);
        }
        // Called directly so the forms are filled even when the selection did not change and no
        // event fired.
        showTab(tabList.getSelectedValue());
        showCredential(credList.getSelectedValue());
        // Switches to the credentials page when a secret key still needs entering, otherwise to
        // the tabs page.
        pages.setSelectedIndex(result.missingSecrets.isEmpty() ? 0 : 1);
    }

    /** Asks for the file to export to or import from; {@code null} when cancelled. */
    private File chooseFile(boolean export) {
        // A null transferFolder makes the chooser start in its default folder.
        JFileChooser chooser = new JFileChooser(transferFolder);
        chooser.setDialogTitle(export ? "Export settings" : "Import settings");
        chooser.setFileFilter(new FileNameExtensionFilter("RackHatch settings (*.json)", "json"));
        if (export) {
            // Suggests a file name with today's date in ISO form for exports.
            chooser.setSelectedFile(new File("RackHatch settings " + LocalDate.now() + ".json"));
        }
        int answer = export ? chooser.showSaveDialog(prompts()) : chooser.showOpenDialog(prompts());
        // Cancel, close or an empty choice gives null.
        if (answer != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            return null;
        }
        File file = chooser.getSelectedFile();
        // Remembered before the extension is added; being static, it carries over to later
        // settings dialogs.
        transferFolder = file.getParentFile();
        // "backup" becomes "backup.json", while "backup.JSON" is kept since the check ignores
        // case.
        if (export && !file.getName().toLowerCase(Locale.ROOT).endsWith(".json")) {
            file = new File(file.getParentFile(), file.getName() + ".json");
        }
        return file;
    }

    /** Runs the work off the Swing thread and reports a failure in a dialogue. */
    private <T> void inBackground(String title, Callable<T> work, Consumer<T> done) {
        // Runs work on a SwingWorker with the footer disabled, then calls done with the result on
        // the Swing thread. A failure instead shows an error dialogue under the given title, and
        // done is not called.
        setBusy(true);
        setFooterEnabled(false);
        error.setText(" ");

        new SwingWorker<T, Void>() {
            @Override protected T doInBackground() throws Exception {
                return work.call();
            }
            @Override protected void done() {
                setBusy(false);
                setFooterEnabled(true);
                try {
                    // get() returns the result of work here, or throws if work failed.
                    done.accept(get());
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    // TransferException messages are shown as they are; other failures go through
                    // FriendlyErrors.forDialog.
                    JOptionPane.showMessageDialog(prompts(),
                            cause instanceof ConfigTransfer.TransferException ? cause.getMessage()
                                    : FriendlyErrors.forDialog(cause),
                            title, JOptionPane.ERROR_MESSAGE);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    /**
     * Disables all four footer buttons while a transfer runs, so neither Save nor a second
     * transfer can start.
     */
    private void setFooterEnabled(boolean enabled) {
        importButton.setEnabled(enabled);
        exportButton.setEnabled(enabled);
        saveButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
    }

    /** Overwritten as soon as the user is done with it, so it does not linger in memory. */
    private static void clear(char[] chars) {
        // Null is allowed, so callers can clear a password that was never asked for.
        if (chars != null) {
            Arrays.fill(chars, '\0');
        }
    }

    /**
     * For example plural(1, "tab", "tabs") gives "1 tab" and plural(0, ...) gives "0 tabs".
     */
    private static String plural(int count, String singular, String plural) {
        return count + " " + (count == 1 ? singular : plural);
    }

    /** Wraps a message at a width a dialogue can hold. */
    private static String html(String body) {
        // Wraps at 400 pixels.
        return html(body, 400);
    }

    private static String html(String body, int width) {
        // A fixed-width div makes the Swing HTML label wrap at that width instead of growing into
        // one long line.
        return "<html><div style='width:" + width + "px'>" + body + "</div></html>";
    }

    // ------------------------------------------------------------------------
    // Layout and helpers
    // ------------------------------------------------------------------------

    private static JComponent listAndForm(JList<?> list, JButton[] buttons, JPanel form, String hint) {
        // Places the list with its buttons on the left and the form with a hint below it on the
        // right, in a split pane.
        JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        buttonBar.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        for (JButton button : buttons) {
            buttonBar.add(button);
        }

        JScrollPane scroll = new JScrollPane(list);
        JPanel left = new JPanel(new BorderLayout());
        left.setBorder(BorderFactory.createEmptyBorder(8, 10, 10, 0));
        left.add(scroll, BorderLayout.CENTER);
        left.add(buttonBar, BorderLayout.SOUTH);

        WrapText blurb = new WrapText(hint).small().muted();
        JPanel right = new JPanel(new BorderLayout(0, 12));
        right.setBorder(BorderFactory.createEmptyBorder(14, 18, 12, 18));
        right.add(form, BorderLayout.CENTER);
        right.add(blurb, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        // The divider starts 290 pixels from the left; the user can drag it.
        split.setDividerLocation(290);
        split.setBorder(BorderFactory.createEmptyBorder());
        return split;
    }

    /**
     * Puts a heading across both columns of the given row.
     */
    private static void formTitle(JPanel form, int row, String text) {
        JLabel title = new JLabel(text);
        title.putClientProperty("FlatLaf.styleClass", "h4");
        GridBagConstraints cfg = new GridBagConstraints();
        cfg.gridx = 0;
        cfg.gridy = row;
        cfg.gridwidth = 2;
        cfg.anchor = GridBagConstraints.WEST;
        cfg.insets = new Insets(0, 0, 10, 0);
        form.add(title, cfg);
    }

    /**
     * Adds a label in column 0 and the field in column 1, the field stretching across the free
     * width. An empty label adds no label, and the field still goes in column 1.
     */
    private static void formRow(JPanel form, int row, String label, JComponent field) {
        GridBagConstraints cfg = new GridBagConstraints();
        cfg.gridy = row;
        cfg.insets = new Insets(4, 0, 4, 12);
        cfg.anchor = GridBagConstraints.EAST;
        if (!label.isEmpty()) {
            form.add(new JLabel(label), cfg);
        }
        cfg.gridx = 1;
        cfg.insets = new Insets(4, 0, 4, 0);
        cfg.anchor = GridBagConstraints.WEST;
        cfg.fill = GridBagConstraints.HORIZONTAL;
        cfg.weightx = 1;
        form.add(field, cfg);
    }

    /**
     * An empty label with vertical weight takes up spare height, keeping the rows at the top of
     * the form.
     */
    private static void formFiller(JPanel form, int row) {
        GridBagConstraints cfg = new GridBagConstraints();
        cfg.gridy = row;
        cfg.weighty = 1;
        form.add(new JLabel(), cfg);
    }

    /**
     * Runs action on any document change. A setText call can fire both a removal and an insertion,
     * so the action may run twice for one change.
     */
    private static void onChange(JTextField field, Runnable action) {
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { action.run(); }
            @Override public void removeUpdate(DocumentEvent e) { action.run(); }
            @Override public void changedUpdate(DocumentEvent e) { action.run(); }
        });
    }

    /** Disables a whole panel at once, so an empty list greys out the form beside it instead of leaving fields that do nothing. */
    private void setEnabledTree(Component component, boolean enabled) {
        // Walks the whole component tree, so nested panels such as the colour row are disabled
        // too.
        component.setEnabled(enabled);
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                setEnabledTree(child, enabled);
            }
        }
    }

    /**
     * Shows or hides the progress bar and sets the wait cursor, or clears it back to the inherited
     * cursor.
     */
    private void setBusy(boolean active) {
        busy.setVisible(active);
        setCursor(active ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
    }

    /** The first palette colour no tab uses yet; once all are taken, the palette repeats. */
    private String nextColor() {
        // For example, with tabs using the first two palette colours, the third is returned; the
        // comparison ignores case.
        for (String color : COLORS) {
            if (working.environments.stream().noneMatch(e -> e.color.equalsIgnoreCase(color))) {
                return color;
            }
        }
        // With all eight colours taken, ten tabs give COLORS[10 % 8], the third colour.
        return COLORS[working.environments.size() % COLORS.length];
    }

    /**
     * Appends " 2", " 3" and so on until the name matches none in taken; the match is exact.
     */
    private static String uniqueName(String base, List<String> taken) {
        String candidate = base;
        int n = 2;
        while (taken.contains(candidate)) {
            candidate = base + " " + n++;
        }
        return candidate;
    }

    /**
     * Returns a placeholder for a missing key, keys of 8 characters or fewer whole, and longer
     * ones as first and last four, for example "ABCDEFGHIJKL" as "ABCD…IJKL".
     */
    private static String maskKey(String key) {
        if (key == null || key.isBlank()) {
            return "no access key";
        }
        return key.length() <= 8 ? key : key.substring(0, 4) + "…" + key.substring(key.length() - 4);
    }

    /**
     * Decodes "#RRGGBB" text; on any exception, including null or malformed text, returns the
     * colour of the first palette entry.
     */
    static Color parseColor(String hex) {
        try {
            return Color.decode(hex);
        } catch (Exception e) {
            return new Color(0x2ECC71);
        }
    }

    /**
     * Flat toolbar-style button; passing null text gives an icon-only button.
     */
    private static JButton smallButton(String text, Icons.Glyph glyph) {
        JButton button = new JButton(text, Icons.of(glyph));
        button.putClientProperty("JButton.buttonType", "toolBarButton");
        button.setFocusable(false);
        return button;
    }

    /**
     * Borderless, left-aligned button in the link colour with a hand cursor, used to jump to the
     * credentials page.
     */
    private static JButton linkButton(String text) {
        JButton button = new JButton(text);
        button.putClientProperty("JButton.buttonType", "borderless");
        button.putClientProperty("FlatLaf.style", "foreground: $Component.linkColor; margin: 0,0,0,0");
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setFocusable(false);
        return button;
    }

    /**
     * Sets the label colour through a FlatLaf style property.
     */
    private static void muted(JComponent component) {
        component.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground");
    }

    /** Secondary text inside an HTML list cell, taking the selection colour into account. */
    private static String mutedHex(boolean selected, JList<?> list) {
        // Selected cells use the selection foreground so the secondary line stays readable on the
        // highlight.
        Color color = selected ? list.getSelectionForeground()
                : uiColor("Label.disabledForeground", Color.GRAY);
        // Converted to "#RRGGBB" because the colour goes into an HTML font tag.
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Falls back when the look and feel defines no colour under the key.
     */
    private static Color uiColor(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? color : fallback;
    }

    /**
     * The ampersand is replaced first, so the entities added for < and > are not escaped again.
     */
    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A small filled circle in one colour, used for the colour swatches. */
    static final class Dot implements Icon {
        /**
         * Colour and diameter in pixels; the icon is size wide and size high.
         */
        private final Color color;
        private final int size;

        Dot(Color color, int size) {
            this.color = color;
            this.size = size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Drawing on a copy keeps the antialiasing hint and colour from leaking into the
            // caller's Graphics; the copy is disposed in the finally block.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(color);
                g2.fillOval(x, y, size, size);
            } finally {
                g2.dispose();
            }
        }

        @Override public int getIconWidth() { return size; }
        @Override public int getIconHeight() { return size; }
    }
}
