package com.zalvolix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The two platforms RackHatch knows: macOS, and everything else treated as Windows. Holds the
 * platform-specific folders, tool lookup and small command helpers.
 */
final class Platform {

    /** True on macOS; every other system takes the Windows paths. */
    static final boolean MAC = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");

    /**
     * Folders an app started from the Finder does not have on its PATH, where Homebrew and the
     * AWS installer put the CLI and the Session Manager plugin.
     */
    private static final String[] MAC_TOOL_FOLDERS = {
            "/opt/homebrew/bin", "/usr/local/bin", "/usr/local/sessionmanagerplugin/bin",
            "/usr/bin", "/bin", "/usr/sbin", "/sbin"};

    private Platform() {
    }

    /** The search path for command-line tools: the usual macOS folders first, then PATH. */
    static String toolPath() {
        String inherited = System.getenv("PATH");
        String path = String.join(File.pathSeparator, MAC_TOOL_FOLDERS);
        return inherited == null || inherited.isBlank() ? path : path + File.pathSeparator + inherited;
    }

    /** The full path of {@code tool} on {@link #toolPath()}, or the bare name when it is not found. */
    static String which(String tool) {
        for (String folder : toolPath().split(File.pathSeparator)) {
            File candidate = new File(folder, tool);
            if (!folder.isEmpty() && candidate.isFile() && candidate.canExecute()) {
                return candidate.getPath();
            }
        }
        return tool;
    }

    /**
     * Runs a command and returns its standard output, or null when it cannot be started, fails
     * or takes longer than 15 seconds.
     */
    static String output(String... command) {
        try {
            Process process = new ProcessBuilder(command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            process.getOutputStream().close();
            // Read on its own thread, so a tool that stalls with its output open still meets the
            // time limit.
            AwsCli.Drain reader = new AwsCli.Drain(process.getInputStream());
            reader.start();
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }
            reader.join();
            return process.exitValue() == 0 ? reader.text() : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The folder RackHatch keeps its settings, licence and logs in: Application Support on
     * macOS, %APPDATA% elsewhere, the user's home when APPDATA is not set.
     */
    static File dataFolder() {
        if (MAC) {
            return new File(System.getProperty("user.home"), "Library/Application Support/" + AppInfo.NAME);
        }
        String appData = System.getenv("APPDATA");
        return new File(appData == null || appData.isBlank() ? System.getProperty("user.home") : appData,
                AppInfo.NAME);
    }

    /** The ids of the processes lsof lists on TCP {@code port} in {@code state} (LISTEN, ESTABLISHED…). */
    static List<String> macProcessesOnPort(String port, String state) {
        List<String> pids = new ArrayList<>();
        String out = output("/usr/sbin/lsof", "-nP", "-t", "-iTCP:" + port.trim(), "-sTCP:" + state);
        if (out != null) {
            out.lines().map(String::trim).filter(l -> !l.isEmpty() && !pids.contains(l)).forEach(pids::add);
        }
        return pids;
    }
}
