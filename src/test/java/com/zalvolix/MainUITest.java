/*
 * Tests the main window and its supporting parts: tabs built from settings, the About page, themes
 * and animations, error collection, edge cursors of undecorated windows, and migration of legacy
 * files. settings writes the settings file that this class and ConnectionJobsTest start from. Most
 * tests then open the window with Gui.mainWindow and dispose it in finally. Preferences and legacy
 * files that a test changes are removed after it.
 */
package com.zalvolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MainUITest {

    /** A settings file with one credential and two tabs, the first with one server. */
    static AppConfig settings() throws Exception {
        // Each call builds a new AppConfig and saves it, replacing whatever settings file the last
        // test left.
        AppConfig config = new AppConfig();
        AppConfig.Credential cred = new AppConfig.Credential();
        cred.name = "Main account";
        cred.accessKeyId = "AKIAMAINACCOUNT00001";
        cred.secretAccessKey = "main-secret";
        config.credentials.add(cred);
        for (String name : new String[]{"Develop", "Production"}) {
            AppConfig.Environment env = new AppConfig.Environment();
            env.name = name;
            // Both tabs use the one credential, linked by its id.
            env.credentialId = cred.id;
            config.environments.add(env);
        }
        AppConfig.Server server = new AppConfig.Server();
        server.name = "Web 01";
        server.instance = "i-0123456789abcdef0";
        server.port = "55711";
        server.username = "Administrator";
        server.password = "rdp-password";
        config.environments.get(0).servers.add(server);
        // Written to the settings file, so the next window or AppConfig.load reads these tabs.
        config.save();
        return config;
    }

    @Test
    void windowOpensWithTheTabsOfTheSettingsFileAndAsksForTheLicence() throws Exception {
        AppConfig config = settings();
        // Held in an array so the lambda below can read it.
        MainUI[] ui = {Gui.mainWindow()};
        try {
            List<?> tabs = Gui.field(ui[0], "envTabs");
            // One tab per environment in the settings.
            assertEquals(2, tabs.size());
            SideNav nav = Gui.field(ui[0], "nav");
            // The side navigation has an entry keyed by the second environment's id.
            assertNotNull(nav.item(config.environments.get(1).id));
            JTable table = Gui.field(tabs.get(0), "table");
            assertEquals("Web 01", table.getModel().getValueAt(0, 0));
            // A server with no session shows Connect in the action column.
            assertEquals("Connect >>>", table.getModel().getValueAt(0, 5));
            // With no licence the window switches to the licence page by itself, so this is
            // polled.
            Gui.waitFor("the licence page", () -> {
                try {
                    return Gui.field(ui[0], "currentPage") instanceof LicenseUI;
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            Gui.edt(ui[0]::dispose);
        }
    }

    @Test
    void makerLinkOpensAboutOnTheCompanyCard() throws Exception {
        settings();
        MainUI ui = Gui.mainWindow();
        try {
            Gui.edt(() -> Gui.call(ui, "openCompany"));
            About about = Gui.field(ui, "currentPage");
            // Index 1 of About's tabbed pane is the company card.
            assertEquals(1, ((javax.swing.JTabbedPane) Gui.field(about, "cards")).getSelectedIndex());
            assertEquals("About RackHatch", ((javax.swing.JLabel) Gui.field(ui, "headerTitle")).getText());
            // logo(24, false) must come out 96 wide, keeping the artwork's proportions.
            assertEquals(96, CompanyBrand.logo(24, false).getIconWidth(), "the logo keeps its artwork's aspect");
        } finally {
            Gui.edt(ui::dispose);
        }
    }

    @Test
    void themeChoiceIsRememberedAndAnimationsCanBeSwitchedOff() throws Exception {
        settings();
        MainUI ui = Gui.mainWindow();
        try {
            Gui.edt(() -> {
                // Each theme, once applied, must be the active look-and-feel class.
                for (ThemeManager.Theme theme : ThemeManager.getThemes()) {
                    ThemeManager.apply(theme);
                    assertEquals(theme.getClassName(), javax.swing.UIManager.getLookAndFeel().getClass().getName());
                }
                ThemeManager.Theme last = ThemeManager.getCurrentTheme();
                // Switching the look and feel by hand and then calling init shows init restores
                // the last applied theme.
                javax.swing.UIManager.setLookAndFeel(new com.formdev.flatlaf.FlatLightLaf());
                ThemeManager.init();
                assertEquals(last.getClassName(), javax.swing.UIManager.getLookAndFeel().getClass().getName());
                // Puts back the first theme so later tests start from it.
                ThemeManager.apply(ThemeManager.getThemes().get(0));
            });
            Anim.setEnabled(false);
            float[] last = {0};
            // With animations off, the last value passed is the end value 1 instead of a 5000 ms
            // animation.
            Anim.run(5000, t -> last[0] = t, null);
            assertEquals(1f, last[0], "with animations off a run jumps to its end");
            // Turned back on for the other tests.
            Anim.setEnabled(true);
        } finally {
            Gui.edt(ui::dispose);
        }
    }

    @Test
    void problemsAreCollectedWithFriendlyTextAndWrittenToErrorsLog() throws Exception {
        settings();
        // Started with the logs in their own window, as a user left them last time.
        Preferences.userNodeForPackage(LogsDrawer.class).put("logs.mode", "WINDOW");
        MainUI ui = Gui.mainWindow();
        try {
            File log = new File(ErrorCollector.logFolder(), "errors.log");
            // Deleted first, so the later check passes only on a fresh write.
            Files.deleteIfExists(log.toPath());
            String problem = "Connect to Web 01: An error occurred (InvalidClientTokenId) when calling the StartSession operation";
            // A plain logging warning is enough; the collector installed by mainWindow picks it
            // up.
            java.util.logging.Logger.getLogger(MainUITest.class.getName()).warning(problem);
            ErrorCollector.Entry[] entry = new ErrorCollector.Entry[1];
            Gui.waitFor("the collected error", () -> {
                // Searches the collected entries for one with exactly this message.
                entry[0] = java.util.Collections.list(ErrorCollector.getModel().elements()).stream()
                        .filter(e -> problem.equals(e.getMessage())).findFirst().orElse(null);
                return entry[0] != null;
            });
            // The InvalidClientTokenId text gets a plain title.
            assertEquals("AWS did not accept the access keys", entry[0].getUserTitle());
            Gui.waitFor("errors.log", () -> {
                try {
                    return log.isFile() && Files.readString(log.toPath()).contains(problem);
                } catch (Exception e) {
                    return false;
                }
            });
            LogsDrawer drawer = Gui.field(ui, "logsDrawer");
            Gui.edt(() -> {
                // Because logs.mode was WINDOW, showing errors opens the separate logs window,
                // which must contain the error list.
                drawer.showErrors();
                assertTrue(drawer.isExpanded());
                JDialog window = Gui.field(drawer, "window");
                assertTrue(window.isShowing());
                assertTrue(SwingUtilities.isDescendingFrom(Gui.field(drawer, "errorList"), window),
                        "the logs window shows the logs");
            });
        } finally {
            // Removed so other tests start with the default log mode.
            Preferences.userNodeForPackage(LogsDrawer.class).remove("logs.mode");
            Gui.edt(ui::dispose);
        }
    }

    @Test
    void macWindowEdgesLeaveTheCursorOfAFieldItsOwn() throws Exception {
        JFrame frame = new JFrame();
        try {
            Gui.edt(() -> {
                JTextField text = new JTextField();
                frame.setUndecorated(true);
                frame.add(text);
                frame.setBounds(100, 100, 300, 200);
                // install adds resize handling to the undecorated frame.
                MacWindowFrame.install(frame);
                frame.setVisible(true);
                // Each row is x, y inside the field and the expected cursor: mid-field keeps the
                // text cursor, near the left edge shows the resize cursor, and back in the middle
                // the text cursor returns.
                for (int[] at : new int[][]{{150, 100, Cursor.TEXT_CURSOR}, {2, 100, Cursor.E_RESIZE_CURSOR},
                        {150, 100, Cursor.TEXT_CURSOR}}) {
                    text.dispatchEvent(new MouseEvent(text, MouseEvent.MOUSE_MOVED, 0, 0, at[0], at[1], 0, false));
                    assertEquals(at[2], text.getCursor().getType());
                }
            });
        } finally {
            Gui.edt(frame::dispose);
        }
    }

    @Test
    void firstStartMigratesTheLegacyFilesOfTheWorkingDirectory() throws Exception {
        // With no settings file, load migrates the legacy files of the working directory.
        Files.deleteIfExists(AppConfig.settingsFile().toPath());
        File[] legacy = {new File(com.zalvolix.utils.Utils.CONFIGURATION_FILE), new File("dev.brdp"), new File("prod.brdp")};
        // The prod entry has no region, to show the default.
        Files.writeString(legacy[0].toPath(), "{\"dev\":{\"accessKeyId\":\"AKIADEV0000000000001\",\"secretAccessKey\":\"dev-secret\","
                + "\"region\":\"eu-west-1\"},\"prod\":{\"accessKeyId\":\"AKIAPROD000000000001\",\"secretAccessKey\":\"prod-secret\"}}",
                StandardCharsets.UTF_8);
        Files.writeString(legacy[1].toPath(), "[{\"name\":\"Dev 1\",\"instance\":\"i-0123456789abcdef0\",\"port\":\"55601\","
                + "\"username\":\"admin\",\"password\":\"p1\"}]", StandardCharsets.UTF_8);
        // Prod 1 has no username or password.
        Files.writeString(legacy[2].toPath(), "[{\"name\":\"Prod 1\",\"instance\":\"i-89abcdef\",\"port\":\"55602\"}]",
                StandardCharsets.UTF_8);
        try {
            AppConfig config = AppConfig.load();
            // One credential per legacy key; the dev one serves both Develop and Staging.
            assertEquals(List.of("Develop / Staging", "Production"),
                    config.credentials.stream().map(c -> c.name).toList());
            assertEquals("eu-west-1", config.credentials.get(0).region);
            // The missing prod region becomes us-east-1.
            assertEquals("us-east-1", config.credentials.get(1).region);
            assertEquals(List.of("Develop", "Staging", "Production"),
                    config.environments.stream().map(e -> e.name).toList());
            // Staging uses the dev credential.
            assertEquals(config.credentials.get(0).id, config.environments.get(1).credentialId);
            assertEquals("p1", config.environments.get(0).servers.get(0).password);
            // Staging gets no servers, since only dev.brdp and prod.brdp were written.
            assertTrue(config.environments.get(1).servers.isEmpty());
            assertEquals("Prod 1", config.environments.get(2).servers.get(0).name);
            String saved = Files.readString(AppConfig.settingsFile().toPath());
            // The saved file must not hold the secret in plain text, yet loading it again gives
            // the secret back.
            assertFalse(saved.contains("dev-secret"), "secrets are sealed at rest");
            assertEquals("dev-secret", AppConfig.load().credentials.get(0).secretAccessKey);
        } finally {
            // Removes the legacy files so later tests start without them.
            for (File f : legacy) {
                Files.deleteIfExists(f.toPath());
            }
        }
    }
}
