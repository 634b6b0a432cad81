package com.zalvolix;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.intellijthemes.FlatAllIJThemes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Modern theme catalogue and persistence. The whole UI shares one rounded, generous
 * component geometry; only the colours change between themes.
 */
public final class ThemeManager {

    /** A theme choice: a display name plus the LookAndFeel class to install. */
    public static final class Theme {
        private final String name;
        private final String className;
        private final boolean dark;

        Theme(String name, String className, boolean dark) {
            this.name = name;
            this.className = className;
            this.dark = dark;
        }

        public String getName() {
            return name;
        }

        public String getClassName() {
            return className;
        }

        /** Whether this look and feel is a dark one. */
        public boolean isDark() {
            return dark;
        }
    }

    private static final Logger LOG = Logger.getLogger(ThemeManager.class.getName());

    private static final String PREF_THEME = "theme.className";
    private static final String DEFAULT_THEME = "com.formdev.flatlaf.themes.FlatMacLightLaf";
    private static final String DEFAULT_DARK_THEME = "com.formdev.flatlaf.themes.FlatMacDarkLaf";

    /**
     * Menus add one separator before the first dark theme, so every light theme must come before
     * every dark one here.
     */
    private static final List<Theme> THEMES = new ArrayList<>();
    /**
     * Copy-on-write lets a listener register while apply is iterating; the loop works on a
     * snapshot. Listeners are never removed.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Null until a theme installs, and set only after setLookAndFeel succeeds.
     */
    private static Theme current;

    static {
        THEMES.add(new Theme("Daylight", DEFAULT_THEME, false)); // default
        THEMES.add(new Theme("Arctic", "com.formdev.flatlaf.intellijthemes.FlatArcIJTheme", false));
        THEMES.add(new Theme("Sunrise", "com.formdev.flatlaf.intellijthemes.FlatSolarizedLightIJTheme", false));
        THEMES.add(new Theme("Midnight", DEFAULT_DARK_THEME, true)); // dark default
        THEMES.add(new Theme("Nordic", "com.formdev.flatlaf.intellijthemes.FlatNordIJTheme", true));
        THEMES.add(new Theme("Deep Ocean",
                "com.formdev.flatlaf.intellijthemes.materialthemeuilite.FlatMTMaterialDeepOceanIJTheme", true));
    }

    private ThemeManager() {
    }

    public static List<Theme> getThemes() {
        return Collections.unmodifiableList(THEMES);
    }

    public static Theme getCurrentTheme() {
        return current;
    }

    /** Set global defaults, restore the saved theme (light default) and install it. Call before UI. */
    public static void init() {
        // Set before any look and feel is installed, so every FlatLaf theme installed afterwards
        // picks these values up.
        FlatLaf.setGlobalExtraDefaults(modernDefaults());
        // The preference stores the look and feel class name, not the display name, so renaming a
        // theme keeps the saved choice.
        String saved = prefs().get(PREF_THEME, DEFAULT_THEME);
        Theme theme = find(saved);
        if (theme == null) {
            // A saved theme that is no longer offered falls back to the matching built-in default.
            theme = find(wasDark(saved) ? DEFAULT_DARK_THEME : DEFAULT_THEME);
        }
        // A null result from find also lands here, because install returns false for null.
        if (!install(theme)) {
            // The plain FlatLaf light look is not in the catalogue, so install it directly.
            install(new Theme("Light", "com.formdev.flatlaf.FlatLightLaf", false));
        }
    }

    /** Switch to a theme, persist the choice, refresh the UI and notify listeners. */
    public static void apply(Theme theme) {
        // Identity check: Theme has no equals, and menu items pass the catalogue instances. A null
        // from find is ignored.
        if (theme == null || theme == current) {
            return;
        }
        // The choice is saved and listeners run only after a successful install; a failed switch
        // keeps the previous theme and saved value.
        if (install(theme)) {
            prefs().put(PREF_THEME, theme.getClassName());
            // Listeners run after the tree refresh so they read the new theme's UIManager values.
            FlatLaf.updateUI();
            for (Runnable listener : LISTENERS) {
                listener.run();
            }
        }
    }

    /** Run a callback after a theme switch so views can rebuild icons and status colours. */
    public static void addThemeChangeListener(Runnable listener) {
        LISTENERS.add(listener);
    }

    /** A themed popup menu usable from widgets (any component can show it). */
    public static JPopupMenu createThemePopup(JMenuItem... extra) {
        JPopupMenu menu = new JPopupMenu();
        ButtonGroup group = new ButtonGroup();
        // Keyed by instance. The fallback Light theme from init is not in the map, so no item gets
        // selected for it.
        Map<Theme, JRadioButtonMenuItem> items = new HashMap<>();
        boolean darkSeparated = false;

        for (Theme theme : THEMES) {
            if (theme.isDark() && !darkSeparated) {
                darkSeparated = true;
                menu.addSeparator();
            }
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(theme.getName(),
                    Icons.of(theme.isDark() ? Icons.Glyph.MOON : Icons.Glyph.SUN));
            item.addActionListener(e -> apply(theme));
            group.add(item);
            items.put(theme, item);
            menu.add(item);
        }

        menu.addSeparator();
        JMenuItem resetItem = new JMenuItem("Reset to Default", Icons.of(Icons.Glyph.UNDO));
        resetItem.addActionListener(e -> apply(find(DEFAULT_THEME)));
        menu.add(resetItem);

        if (extra.length > 0) {
            menu.addSeparator();
            for (JMenuItem item : extra) menu.add(item);
        }

        // Selection is synced each time the popup opens, because apply called from another menu
        // does not update these buttons.
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                JRadioButtonMenuItem selected = items.get(current);
                if (selected != null) selected.setSelected(true);
            }
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }
            @Override public void popupMenuCanceled(PopupMenuEvent e) { }
        });
        return menu;
    }

    /**
     * Whether a known look and feel is dark: the built-in dark lafs by their class name and the
     * bundled IntelliJ themes by their flag. Unknown classes are treated as light.
     */
    private static boolean wasDark(String className) {
        // The built-in FlatLaf dark themes are recognised only by this class-name suffix.
        if (className.endsWith("DarkLaf") || className.endsWith("DarculaLaf")) {
            return true;
        }
        for (FlatAllIJThemes.FlatIJLookAndFeelInfo info : FlatAllIJThemes.INFOS) {
            if (info.getClassName().equals(className)) {
                return info.isDark();
            }
        }
        return false;
    }

    /** A "Theme" menu listing light themes, then dark ones, plus a reset entry. */
    public static JMenu createThemeMenu() {
        JMenu menu = new JMenu("Theme");
        ButtonGroup group = new ButtonGroup();
        Map<Theme, JRadioButtonMenuItem> items = new HashMap<>();
        boolean darkHeaderShown = false;

        for (Theme theme : THEMES) {
            if (theme.isDark() && !darkHeaderShown) {
                darkHeaderShown = true;
                menu.addSeparator();
            }
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(theme.getName(),
                    Icons.of(theme.isDark() ? Icons.Glyph.MOON : Icons.Glyph.SUN));
            item.addActionListener(e -> apply(theme));
            group.add(item);
            items.put(theme, item);
            menu.add(item);
        }
        menu.addSeparator();
        JMenuItem reset = new JMenuItem("Reset to Default", Icons.of(Icons.Glyph.UNDO));
        reset.addActionListener(e -> apply(find(DEFAULT_THEME)));
        menu.add(reset);

        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                JRadioButtonMenuItem selected = items.get(current);
                if (selected != null) {
                    selected.setSelected(true);
                }
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        return menu;
    }

    private static boolean install(Theme theme) {
        if (theme == null) {
            return false;
        }
        try {
            UIManager.setLookAndFeel(theme.getClassName());
            // Assigned only after setLookAndFeel succeeds, so current always names a theme that
            // actually installed.
            current = theme;
            applyDerivedDefaults();
            return true;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not apply theme " + theme.getName(), e);
            return false;
        }
    }

    /** Colors that must follow the active theme rather than the global defaults. */
    private static void applyDerivedDefaults() {
        // Table zebra striping needs an explicit colour; null lets FlatLaf paint no stripes.
        UIManager.put("Table.alternateRowColor", null);
    }

    /** Globally-applied defaults that define the modern, softly-rounded, spacious look. */
    private static Map<String, String> modernDefaults() {
        Map<String, String> d = new HashMap<>();

        // Softly-rounded geometry on every component.
        d.put("Button.arc", "12");
        d.put("Component.arc", "12");
        d.put("TextComponent.arc", "10");
        // An arc far larger than any component height gives fully rounded, pill-shaped ends.
        d.put("ProgressBar.arc", "999");
        d.put("CheckBox.arc", "6");

        // Focus: slim, crisp outline, no inner halo.
        d.put("Component.focusWidth", "1");
        d.put("Component.innerFocusWidth", "0");

        // A single, modern chevron "V" for every dropdown arrow (combo, menu, menu-bar).
        d.put("Component.arrowType", "chevron");

        // Buttons.
        d.put("Button.minimumWidth", "80");

        // Slim, fully-rounded scrollbars.
        d.put("ScrollBar.showButtons", "false");
        d.put("ScrollBar.width", "12");
        d.put("ScrollBar.thumbArc", "999");
        d.put("ScrollBar.trackArc", "999");
        d.put("ScrollBar.thumbInsets", "2,2,2,2");
        d.put("ScrollBar.trackInsets", "2,2,2,2");

        // Tabs: roomy, with an accent underline and no separators.
        d.put("TabbedPane.tabHeight", "40");
        d.put("TabbedPane.tabSelectionHeight", "3");
        d.put("TabbedPane.showTabSeparators", "false");
        d.put("TabbedPane.tabsOpaque", "false");

        // Tables: roomier rows and a clean header.
        d.put("Table.rowHeight", "46");
        d.put("Table.showHorizontalLines", "false");
        d.put("Table.showVerticalLines", "false");
        d.put("Table.intercellSpacing", "0,0");
        d.put("Table.cellMargins", "4,12,4,12");

        // TableHeader: roomier band, blended into the table surface without a separating bar.
        // Only a hairline in the border colour divides it from the rows.
        d.put("TableHeader.height", "40");
        d.put("TableHeader.cellMargins", "4,12,4,12");
        d.put("TableHeader.showTrailingVerticalLine", "false");
        // A $ value refers to another key and is resolved per theme, so the header follows each
        // theme's table colour.
        d.put("TableHeader.background", "$Table.background");
        d.put("TableHeader.separatorColor", "$Table.background");
        d.put("TableHeader.bottomSeparatorColor", "$Component.borderColor");

        // Scroll panes: gently rounded.
        d.put("ScrollPane.arc", "14");

        // Pill-style highlights for menus.
        d.put("MenuItem.selectionArc", "8");
        d.put("MenuItem.selectionInsets", "0,4,0,4");
        d.put("Menu.selectionArc", "8");
        d.put("MenuBar.selectionArc", "8");
        d.put("MenuBar.selectionInsets", "2,0,2,0");

        // Softly-rounded popups.
        d.put("PopupMenu.borderCornerRadius", "8");

        // Unified title bar background with the menu bar embedded in it.
        d.put("TitlePane.unifiedBackground", "true");
        d.put("TitlePane.menuBarEmbedded", "true");

        // Titled panel labels sit in the neutral foreground, not the accent colour.
        d.put("TitledBorder.titleColor", "$Label.foreground");
        return d;
    }

    private static Theme find(String className) {
        for (Theme theme : THEMES) {
            if (theme.getClassName().equals(className)) {
                return theme;
            }
        }
        return null;
    }

    private static Preferences prefs() {
        // One node per package, shared by every class in com.zalvolix.
        return Preferences.userNodeForPackage(ThemeManager.class);
    }
}
