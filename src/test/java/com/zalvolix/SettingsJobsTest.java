/*
 * Exercises settings editing, server duplication and deletion, export and import, refresh and
 * secret storage against a real main window. Before each test the config from
 * MainUITest.settings() is taken and a fresh window is opened through Gui.mainWindow; afterwards
 * the window is disposed on the event thread. Private fields and methods of MainUI, SettingsUI and
 * ServerForm are named as strings to Gui.field and Gui.call, so renaming them breaks these tests
 * only at run time. Work that completes later is awaited by polling with Gui.waitFor, and prompt
 * text is read and answered through Gui.answer.
 */
package com.zalvolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Settings, servers, export and import, refresh, and secrets at rest. */
class SettingsJobsTest {

    /** A value of more than 16 bytes sealed under another user's key. */
    private static final String SEALED_ELSEWHERE = "53616c7465645f5fe36c835f67b8a7ad650af9709d08c09a33d8802ec4a6829c"
            + "d935a106af717196be3b78cfa958bc02e4b8ec68ca04f3c81cfb73e35e746e4715b2f2b02f70f18ee769310921022512";

    /**
     * Both are rebuilt before each test; config is the same settings object the tests export and
     * hand to forms.
     */
    private MainUI ui;
    private AppConfig config;

    @BeforeEach
    void start() throws Exception {
        config = MainUITest.settings();
        ui = Gui.mainWindow();
    }

    @AfterEach
    void stop() throws Exception {
        // Dispose runs on the event thread, where Swing components are meant to be touched.
        Gui.edt(ui::dispose);
    }

    /**
     * One entry per environment tab; tests count the entries to tell when a rebuild has finished.
     */
    private List<?> envTabs() throws Exception {
        return Gui.field(ui, "envTabs");
    }

    /**
     * The tab index follows envTabs order, so 0 is the first configured tab.
     */
    private JTable table(int tab) throws Exception {
        return Gui.field(envTabs().get(tab), "table");
    }

    /**
     * Reads the raw file so tests see what is stored on disk, not what load returns after
     * unsealing secrets.
     */
    private String settingsFile() throws Exception {
        return Files.readString(AppConfig.settingsFile().toPath(), StandardCharsets.UTF_8);
    }

    @Test
    void settingsAddATabAndSaveRebuildsTheMainWindow() throws Exception {
        // openSettings places the SettingsUI in currentPage, which the next line reads back.
        Gui.edt(() -> Gui.call(ui, "openSettings"));
        SettingsUI settings = Gui.field(ui, "currentPage");
        Gui.edt(() -> {
            Gui.call(settings, "addTab");
            ((JTextField) Gui.field(settings, "tabName")).setText("QA");
            Gui.call(settings, "save");
        });
        // Saving rebuilds the main window later, so the test polls for a third tab; an exception
        // while the window is being rebuilt counts as not ready yet.
        Gui.waitFor("the new tab in the main window", () -> {
            try {
                return envTabs().size() == 3;
            } catch (Exception e) {
                return false;
            }
        });
        // Index 2 is the new tab, after the two configured ones.
        assertEquals("QA", AppConfig.load().environments.get(2).name);
        assertFalse(settings.isOpen());
    }

    @Test
    void credentialsInUseCannotBeRemovedAndTestAsksAws() throws Exception {
        Gui.edt(() -> Gui.call(ui, "openSettings"));
        SettingsUI settings = Gui.field(ui, "currentPage");
        Gui.edt(() -> {
            ((JList<?>) Gui.field(settings, "credList")).setSelectedIndex(0);
            Gui.call(settings, "removeCredential");
            // The first credential is used by both configured tabs, so removing it is refused and
            // the error names them in that order.
            assertTrue(((JLabel) Gui.field(settings, "error")).getText().contains("is used by Develop, Production"));
            Gui.call(settings, "testCredential");
        });
        WrapText result = Gui.field(settings, "testResult");
        // The test result arrives later, so the label is polled until an IAM ARN appears, then
        // checked for an account line.
        Gui.waitFor("the test result", () -> result.getText().contains("arn:aws:iam::"));
        assertTrue(result.getText().contains("Account "), result.getText());
    }

    @Test
    void exportSealedWithAPasswordAndImportBackKeepingBoth() throws Exception {
        File sealed = File.createTempFile("rackhatch-export", ".json");
        // Writing with a password seals secrets, so the plain secret text must not appear in the
        // file.
        ConfigTransfer.write(config, sealed, "correct horse".toCharArray());
        assertFalse(Files.readString(sealed.toPath()).contains("main-secret"));
        ConfigTransfer.Imported imported = ConfigTransfer.read(sealed);
        assertTrue(imported.needsPassword());
        // A wrong password throws, and the later unlock with the right one still succeeds, so a
        // failed attempt leaves the import usable.
        assertThrows(ConfigTransfer.WrongPasswordException.class,
                () -> ConfigTransfer.unlock(imported, "wrong password".toCharArray()));
        ConfigTransfer.unlock(imported, "correct horse".toCharArray());
        assertEquals("main-secret", imported.config.credentials.get(0).secretAccessKey);

        AppConfig here = AppConfig.load();
        // Both imported tab names match existing tabs, so both are reported as conflicts.
        assertEquals(List.of("Develop", "Production"), ConfigTransfer.conflicts(here, imported.config).tabs());
        // KEEP_BOTH adds the imported tabs under new names: Develop comes in as "Develop
        // (imported)" at index 2, points to the imported credential now at index 1, and keeps its
        // server password.
        ConfigTransfer.Result result = ConfigTransfer.merge(here, imported.config, ConfigTransfer.Conflict.KEEP_BOTH);
        assertEquals(2, result.tabsAdded);
        assertEquals("Develop (imported)", here.environments.get(2).name);
        assertEquals(here.credentials.get(1).id, here.environments.get(2).credentialId);
        assertEquals("rdp-password", here.environments.get(2).servers.get(0).password);

        File plain = File.createTempFile("rackhatch-export", ".json");
        // A null password writes the file without secrets, so hasSecrets reports false on reading
        // it back.
        ConfigTransfer.write(config, plain, null);
        assertFalse(ConfigTransfer.read(plain).hasSecrets());
        sealed.delete();
        plain.delete();
    }

    @Test
    void serversAreDuplicatedOnTheNextFreePortAndDeletedAfterAsking() throws Exception {
        Object develop = envTabs().get(0);
        // Duplicates row 0 of Develop; the copy appears asynchronously, so the test polls until
        // the table has two rows.
        Gui.edt(() -> Gui.call(ui, "duplicateServer", develop, 0));
        Gui.waitFor("the copy", () -> {
            try {
                return table(0).getModel().getRowCount() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("Web 01 (copy)", table(0).getModel().getValueAt(1, 0));
        // The copy gets " (copy)" added to its name and the next free port, here 55601, and the
        // file check shows it was saved.
        assertEquals("55601", table(0).getModel().getValueAt(1, 2));
        assertTrue(settingsFile().contains("Web 01 (copy)"));

        // invokeLater queues the call instead of waiting for it, leaving this thread free to
        // answer the confirmation it raises; checked exceptions are rethrown unchecked because a
        // Runnable cannot throw them.
        SwingUtilities.invokeLater(() -> {
            try {
                Gui.call(ui, "deleteServer", develop, 1, ui, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The confirmation names the server and its tab; answering OK lets the deletion go ahead.
        assertTrue(Gui.answer("OK").startsWith("Delete Web 01 (copy) from Develop?"));
        Gui.waitFor("the deletion", () -> {
            try {
                return table(0).getModel().getRowCount() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(settingsFile().contains("Web 01 (copy)"));
    }

    @Test
    void serverFormChecksItsFieldsBeforeSaving() throws Exception {
        // A one-element array lets the anonymous Actions record the server it is handed.
        AppConfig.Server[] saved = new AppConfig.Server[1];
        ServerForm.Actions actions = new ServerForm.Actions() {
            @Override
            public void save(AppConfig.Server server, Runnable onSaved, java.util.function.Consumer<String> onError) {
                saved[0] = server;
                // save always reports a failure, so the form must surface that message in its
                // footer.
                onError.accept("Could not save. The disk is full.");
            }

            @Override
            public void delete() {
            }
        };
        Gui.edt(() -> {
            ServerForm form = new ServerForm(ui, config, config.environments.get(1), null, -1, actions);
            ((JTextField) Gui.field(form, "instance")).setText("i-123");
            ((JTextField) Gui.field(form, "port")).setText("80");
            // The name is blank, i-123 is rejected and 80 is below 1024, so save stops before
            // calling Actions and each field shows its own error.
            Gui.call(form, "save");
            assertNull(saved[0]);
            assertTrue(((JLabel) Gui.field(form, "nameError")).getText().startsWith("Give the server a name"));
            assertTrue(((JLabel) Gui.field(form, "instanceError")).getText().startsWith("An instance ID starts with i-"));
            assertTrue(((JLabel) Gui.field(form, "portError")).getText().startsWith("Use a number from 1024 to 65535"));

            ((JTextField) Gui.field(form, "port")).setText("55711");
            // 55711 is in range but already used by Web 01 in Develop, so it now fails the clash
            // check instead.
            Gui.call(form, "save");
            assertEquals("Port 55711 is already used by Web 01 (Develop). Click Suggest for a free one.",
                    ((JLabel) Gui.field(form, "portError")).getText());

            ((JTextField) Gui.field(form, "name")).setText("Db 01");
            ((JTextField) Gui.field(form, "instance")).setText("Instance ID: I-0123456789ABCDEF1");
            ((JTextField) Gui.field(form, "port")).setText("55720");
            Gui.call(form, "save");
            // The instance input is reduced to the ID and lower-cased: "Instance ID:
            // I-0123456789ABCDEF1" becomes "i-0123456789abcdef1".
            assertEquals("i-0123456789abcdef1", saved[0].instance);
            JLabel footer = Gui.field(form, "formError");
            assertTrue(footer.isVisible(), "the footer shows why the save failed");
            assertEquals("Could not save. The disk is full.", footer.getText());
            form.dispose();
        });
    }

    @Test
    void refreshReadsTheFileAgainAndSetsADamagedOneAside() throws Exception {
        // The second tab is dropped through AppConfig on disk, and refresh must pick the change up
        // from the file.
        AppConfig changed = AppConfig.load();
        changed.environments.remove(1);
        changed.save();
        Gui.edt(() -> Gui.call(ui, "jButton_refreshActionPerformed", (Object) null));
        Gui.waitFor("one tab", () -> {
            try {
                return envTabs().size() == 1;
            } catch (Exception e) {
                return false;
            }
        });

        // Invalid JSON makes refresh set the file aside with ".damaged" appended, show a prompt
        // naming it, and leave no tabs; the moved file keeps the bad content unchanged.
        Files.writeString(AppConfig.settingsFile().toPath(), "{ not json", StandardCharsets.UTF_8);
        Gui.edt(() -> Gui.call(ui, "jButton_refreshActionPerformed", (Object) null));
        assertTrue(Gui.answer("OK").contains(AppConfig.FILE + ".damaged"));
        assertTrue(envTabs().isEmpty());
        assertEquals("{ not json", Files.readString(new File(AppConfig.settingsFile().getParentFile(),
                AppConfig.FILE + ".damaged").toPath()));
    }

    @Test
    void secretsAreSealedAtRestAndOnesSealedElsewhereAreBlanked() throws Exception {
        // Secrets are stored with a "dpapi:" prefix, and load turns them back into the plain
        // values without warnings.
        String file = settingsFile();
        assertFalse(file.contains("main-secret") || file.contains("rdp-password"), file);
        assertTrue(file.contains("\"secretAccessKey\":\"dpapi:"));
        AppConfig loaded = AppConfig.load();
        assertEquals("main-secret", loaded.credentials.get(0).secretAccessKey);
        assertEquals("rdp-password", loaded.environments.get(0).servers.get(0).password);
        assertTrue(loaded.warnings.isEmpty());

        // Swaps the first sealed key for a value sealed under another user's key; load then blanks
        // only that key, keeps the server password and records a warning instead of failing.
        Files.writeString(AppConfig.settingsFile().toPath(),
                file.replaceFirst("\"secretAccessKey\":\"dpapi:[0-9a-f]+\"", "\"secretAccessKey\":\"dpapi:" + SEALED_ELSEWHERE + "\""));
        AppConfig foreign = AppConfig.load();
        assertEquals("", foreign.credentials.get(0).secretAccessKey);
        assertEquals("rdp-password", foreign.environments.get(0).servers.get(0).password);
        assertTrue(foreign.warnings.get(0).contains("encrypted by another user or on another computer"));
    }
}
