/*
 * Drives the main window's connection actions end to end against the stub aws and mstsc programs
 * from stubs/. Those programs record their state as files under the directory named by
 * RACKHATCH_STUB_STATE. Each test starts from the settings file written by MainUITest.settings and
 * a fresh window, and reaches private methods and fields through Gui's reflection helpers. It
 * polls with Gui.waitFor because tunnels and Remote Desktop start in the background. Checks read
 * the recorded state back: session files under aws/sessions, mstsc.log and cmdkey.json. clearStubs
 * runs before and after each test, so a test never sees sessions or log lines from another.
 */
package com.zalvolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Connect, Disconnect, Release All Ports, Active Sessions and Exit, with the stand-ins on PATH. */
class ConnectionJobsTest {

    /**
     * The instance of the settings server Web 01, also used for hand-started sessions and as the
     * filter for activeSessions.
     */
    private static final String INSTANCE = "i-0123456789abcdef0";
    /**
     * Resolved when the class loads; with RACKHATCH_STUB_STATE unset, new File(null) throws and
     * the class cannot initialise.
     */
    private static final File STATE = new File(System.getenv("RACKHATCH_STUB_STATE"));

    private MainUI ui;
    private AppConfig config;

    /** Ends the stand-in sessions a test left and forgets the stand-ins' state. */
    private static void clearStubs() throws Exception {
        // listFiles returns null when the sessions directory does not exist yet, hence the
        // empty-array fallback below.
        File[] sessions = new File(STATE, "aws/sessions").listFiles();
        for (File session : sessions == null ? new File[0] : sessions) {
            // Each session file is JSON with the pid of the process serving that session, which is
            // killed before the file is deleted.
            Object pid = ((org.json.simple.JSONObject) new org.json.simple.parser.JSONParser()
                    .parse(Files.readString(session.toPath()))).get("pid");
            ProcessHandle.of(((Number) pid).longValue()).ifPresent(ProcessHandle::destroyForcibly);
            Files.delete(session.toPath());
        }
        // Removing the logs keeps waitForRemoteDesktop and the cmdkey checks from matching lines
        // left by an earlier test.
        Files.deleteIfExists(new File(STATE, "mstsc.log").toPath());
        Files.deleteIfExists(new File(STATE, "cmdkey.json").toPath());
    }

    @BeforeEach
    void start() throws Exception {
        // Clearing first also covers sessions left by an aborted earlier run; settings are saved
        // before mainWindow so the window reads them.
        clearStubs();
        config = MainUITest.settings();
        ui = Gui.mainWindow();
    }

    @AfterEach
    void stop() throws Exception {
        Gui.edt(ui::dispose);
        clearStubs();
    }

    private Object tab(int index) throws Exception {
        List<?> tabs = Gui.field(ui, "envTabs");
        // Index 0 is the Develop tab holding Web 01, index 1 the Production tab with no servers,
        // as written by MainUITest.settings.
        return tabs.get(index);
    }

    private String rowAction() throws Exception {
        JTable table = Gui.field(tab(0), "table");
        AtomicReference<Object> value = new AtomicReference<>();
        // Column 5 holds the row action text, which switches between Connect >>> and Disconnect
        // >>>; it is read on the Swing thread.
        Gui.edt(() -> value.set(table.getModel().getValueAt(0, 5)));
        return String.valueOf(value.get());
    }

    private static boolean portFree(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            // As a new tunnel would: a closed connection waiting out TIME_WAIT does not hold the port.
            socket.setReuseAddress(true);
            socket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Waits for the mstsc stand-in to log {@code line}: Remote Desktop reached the tunnel. */
    private static void waitForRemoteDesktop(String line) throws Exception {
        File log = new File(STATE, "mstsc.log");
        // The log is re-read on every poll; a missing or unreadable file just means Remote Desktop
        // has not reached the tunnel yet.
        Gui.waitFor("Remote Desktop: " + line, () -> {
            try {
                return log.isFile() && Files.readString(log.toPath()).contains(line);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** A session started by hand with the aws stand-in, as another tool would. */
    private static Process handStartedSession(AppConfig.Credential cred, int port) throws Exception {
        // Runs stubs/aws directly with port-forwarding arguments for remote port 3389 and the
        // given local port, so no tab of the app owns the session.
        ProcessBuilder pb = new ProcessBuilder(new File(Gui.basedir(), "stubs/aws").getPath(), "ssm", "start-session",
                "--target", INSTANCE, "--document-name", "AWS-StartPortForwardingSession",
                "--parameters", "portNumber=3389,localPortNumber=" + port);
        // The keys go in the environment variables the AWS CLI reads, so the session is made under
        // this credential.
        pb.environment().put("AWS_ACCESS_KEY_ID", cred.accessKeyId);
        pb.environment().put("AWS_SECRET_ACCESS_KEY", cred.secretAccessKey);
        Process process = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the ready line is printed; if the output ends first, the loop stops and the
        // process is returned anyway.
        for (String line = out.readLine(); line != null && !line.contains("Waiting for connections"); line = out.readLine()) {
            // The session is up once the stand-in waits for connections.
        }
        return process;
    }

    @Test
    void connectBehindTheLicenceOpensTunnelAndRemoteDesktopAndDisconnectEndsIt() throws Exception {
        // Both tabs use this first credential, so activeSessions with it sees sessions started
        // from either tab.
        AppConfig.Credential cred = config.credentials.get(0);
        // Behind the licence check: the row action's connect path.
        Gui.edt(() -> Gui.call(ui, "connect", tab(0), "Web 01", INSTANCE, "55711", "Administrator", "rdp-password"));
        Gui.waitFor("the row to read Disconnect", () -> {
            try {
                return "Disconnect >>>".equals(rowAction());
            } catch (Exception e) {
                return false;
            }
        });
        // Exactly one SessionInfo is recorded, tagged with the id of the tab it was opened from.
        assertEquals(1, ui.sessionInfos.size());
        assertEquals(config.environments.get(0).id, ui.sessionInfos.get(0).getEnv());
        // The AWS side also reports exactly one session for this instance.
        assertEquals(1, AwsCli.activeSessions(cred, INSTANCE, null).size());
        // The mstsc log line carries address and user, proving Remote Desktop got port 55711 and
        // the server's username.
        waitForRemoteDesktop("connected 127.0.0.1:55711 user=Administrator");
        assertTrue((Boolean) Gui.call(ui, "isRemoteDesktopOpen", "55711"), "a Remote Desktop window is connected");

        // A second server on the same local port is refused while the first is connected.
        SwingUtilities.invokeLater(() -> {
            // invokeLater, not Gui.edt: connect shows a modal dialog that would block
            // invokeAndWait, so the test answers it from this thread instead.
            try {
                Gui.call(ui, "connect", tab(0), "Web 02", "i-0fedcba9876543210", "55711", "", "");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The refusal names the local port that the first session already holds.
        assertTrue(Gui.answer("OK").contains("Local port 55711 is used by the open session"));

        // Reconnect is a connect: without a licence it opens the License page instead.
        Gui.edt(() -> Gui.call(ui, "reconnect", tab(0), 0));
        // Reconnect goes through the same licence check as connect, and the empty saved licence
        // sends the window to LicenseUI.
        Gui.waitFor("the licence page", () -> {
            try {
                return Gui.field(ui, "currentPage") instanceof LicenseUI;
            } catch (Exception e) {
                return false;
            }
        });

        // Disconnect needs no licence: the session ends in AWS and the port is freed.
        Gui.edt(() -> Gui.call(ui, "onRowAction", tab(0), 0));
        // Both conditions are polled together, since the row text and the session list change as
        // the disconnect completes.
        Gui.waitFor("the row to read Connect", () -> {
            try {
                return "Connect >>>".equals(rowAction()) && ui.sessionInfos.isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(AwsCli.activeSessions(cred, INSTANCE, null).isEmpty());
        // The port may be released a little after the session ends, so it is polled rather than
        // checked once.
        Gui.waitFor("port 55711 to be free", () -> portFree(55711));
    }

    /**
     * Web 01 signs in as Administrator, then Db 01 has an empty user; its Remote Desktop must get
     * no user rather than the previous one.
     */
    @Test
    void serverWithoutAUserIsNotSignedInWithTheUserOfTheLastOne() throws Exception {
        Gui.edt(() -> Gui.call(ui, "connect", tab(0), "Web 01", INSTANCE, "55714", "Administrator", "rdp-password"));
        waitForRemoteDesktop("connected 127.0.0.1:55714 user=Administrator");
        Gui.edt(() -> Gui.call(ui, "connect", tab(1), "Db 01", "i-0fedcba9876543210", "55715", "", ""));
        // The space after user= keeps this from matching user=Administrator.
        waitForRemoteDesktop("connected 127.0.0.1:55715 user= ");
    }

    /**
     * The second tab's credentialId is blanked first; connect must answer with a dialog and record
     * no session.
     */
    @Test
    void aTabWithoutCompleteCredentialsIsRefused() throws Exception {
        ((AppConfig.Environment) Gui.field(tab(1), "env")).credentialId = "";
        SwingUtilities.invokeLater(() -> {
            try {
                Gui.call(ui, "connect", tab(1), "Db", INSTANCE, "55712", "", "");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(Gui.answer("OK").contains("has no complete AWS credentials"));
        assertTrue(ui.sessionInfos.isEmpty());
    }

    @Test
    void releaseAllPortsEndsWhateverListensOnTheAppPorts() throws Exception {
        // A python listener on 55604 with no app session behind it; it prints up only after bind
        // and listen, so the readLine below waits until the port is held.
        Process listener = new ProcessBuilder("python3", "-c",
                "import socket,time;s=socket.socket();s.bind(('127.0.0.1',55604));s.listen();print('up',flush=True);time.sleep(60)")
                .start();
        new BufferedReader(new InputStreamReader(listener.getInputStream())).readLine();
        // Release All Ports must end the listening process itself, whatever started it, as the
        // wait below checks.
        Gui.call(ui, "disconnectAll");
        Gui.waitFor("the listener to end", () -> !listener.isAlive());
        assertTrue(portFree(55604));
    }

    @Test
    void sessionsPageListsClosesAndReportsARefusedCredential() throws Exception {
        AppConfig.Credential good = config.credentials.get(0);
        // A malformed access key that AWS rejects; the page must report it as a problem and still
        // list the good credential's sessions.
        AppConfig.Credential bad = new AppConfig.Credential();
        bad.name = "Old account";
        bad.accessKeyId = "not-an-access-key";
        bad.secretAccessKey = "x";
        config.credentials.add(bad);
        // The window holds its own AppConfig, so the bad credential is added there too, on the
        // Swing thread.
        Gui.edt(() -> ((AppConfig) Gui.field(ui, "config")).credentials.add(bad));
        // A session on local port 55721 started outside the app, which the page must still list.
        Process elsewhere = handStartedSession(good, 55721);

        Gui.edt(() -> Gui.call(ui, "openSessions"));
        SessionsUI page = Gui.field(ui, "sessionsUI");
        List<?> rows = Gui.field(page, "rows");
        // rows is the page's live list, so polling its size sees the background load finish.
        Gui.waitFor("the session row", () -> rows.size() == 1);
        JTable table = Gui.field(page, "table");
        // Column 0 is the server name, 2 the tab it matches, and 5 where it was opened, Elsewhere
        // for a session of no open tab.
        Gui.edt(() -> {
            assertEquals("Web 01", table.getModel().getValueAt(0, 0));
            assertEquals("Develop", table.getModel().getValueAt(0, 2));
            assertEquals("Elsewhere", table.getModel().getValueAt(0, 5));
            String problems = ((WrapText) Gui.field(page, "problems")).getText();
            assertTrue(problems.contains("Old account: AWS did not accept these access keys"), problems);
        });

        SwingUtilities.invokeLater(() -> {
            try {
                // A copy is passed because closing removes entries from rows itself, as the later
                // wait for an empty list shows.
                Gui.call(page, "closeRows", List.copyOf(rows));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Confirms the close prompt.
        Gui.answer("Yes");
        // The hand-started process ends, so closing also reaches sessions the app did not start.
        Gui.waitFor("the session to end", () -> !elsewhere.isAlive());
        Gui.waitFor("the list to empty", () -> rows.isEmpty());
        assertTrue(AwsCli.activeSessions(good, null, null).isEmpty());
    }

    @Test
    @SuppressWarnings("removal")
    void exitAsksClosesEverySessionAndClearsTheSavedSignIn() throws Exception {
        AppConfig.Credential cred = config.credentials.get(0);
        Gui.edt(() -> Gui.call(ui, "connect", tab(0), "Web 01", INSTANCE, "55713", "Administrator", "pw"));
        waitForRemoteDesktop("connected 127.0.0.1:55713");
        // The connect stored a Windows sign-in for the tunnel address through the cmdkey stub.
        assertTrue(Files.readString(new File(STATE, "cmdkey.json").toPath()).contains("TERMSRV/127.0.0.1"));
        // Records which thread tried to exit; the SecurityManager turns System.exit into a
        // SecurityException so the test JVM keeps running.
        Thread[] exiting = new Thread[1];
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only exits are intercepted.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exiting[0] = Thread.currentThread();
                throw new SecurityException("exit " + status);
            }
        });
        try {
            SwingUtilities.invokeLater(() -> {
                try {
                    Gui.call(ui, "confirmExit");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // The confirmation warns that open sessions will be closed; answering Yes lets the
            // exit go ahead.
            assertTrue(Gui.answer("Yes").contains("Open sessions of this app will be closed"));
            Gui.waitFor("the exit", () -> exiting[0] != null);
        } finally {
            // Removed in finally so later tests run without it, even if the exit never came.
            System.setSecurityManager(null);
        }
        // After the exit: the window is hidden, no AWS session remains for the credential, and the
        // saved sign-in is gone from cmdkey.
        assertFalse(ui.isVisible());
        assertTrue(AwsCli.activeSessions(cred, null, null).isEmpty());
        assertFalse(Files.readString(new File(STATE, "cmdkey.json").toPath()).contains("TERMSRV/127.0.0.1"));
    }
}
