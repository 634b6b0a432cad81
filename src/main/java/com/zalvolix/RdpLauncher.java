package com.zalvolix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

/**
 * Opens Remote Desktop on a local tunnel port: mstsc with a credential saved by cmdkey on
 * Windows, a .rdp file handed to the Remote Desktop app on macOS.
 */
final class RdpLauncher {

    /** Every tunnel listens on the loopback address. */
    private static final String HOST = "127.0.0.1";
    /** The cmdkey target mstsc looks the saved credential up under. */
    private static final String TARGET = "TERMSRV/" + HOST;

    private RdpLauncher() {
    }

    /** Opens Remote Desktop on 127.0.0.1:{@code port}, signing in as {@code user} when given. */
    static void launch(String port, String user, String pass, Consumer<String> log) throws IOException {
        String address = HOST + ":" + port.trim();
        boolean hasUser = user != null && !user.isBlank();
        if (Platform.MAC) {
            File rdp = new File(Platform.dataFolder(), "rdp-" + port.trim() + ".rdp");
            rdp.getParentFile().mkdirs();
            Files.writeString(rdp.toPath(), "full address:s:" + address + "\n"
                    + (hasUser ? "username:s:" + user.trim() + "\n" : ""), StandardCharsets.UTF_8);
            new ProcessBuilder("/usr/bin/open", rdp.getPath()).start();
            log.accept("Remote Desktop opened for " + address);
            return;
        }
        if (hasUser) {
            // One credential for the loopback address serves every tunnel port.
            run("cmdkey", "/generic:" + TARGET, "/user:" + user.trim(), "/pass:" + (pass == null ? "" : pass));
            log.accept("Saved the Remote Desktop sign-in of " + user.trim());
        } else {
            // Every tunnel shares the loopback target, so another server's saved sign-in goes.
            run("cmdkey", "/delete:" + TARGET);
        }
        new ProcessBuilder("mstsc", "/v:" + address).start();
        log.accept("Remote Desktop opened for " + address);
    }

    /** Removes what {@link #launch} saved: the cmdkey credential, or the .rdp files on macOS. */
    static void clearSaved() {
        try {
            if (Platform.MAC) {
                File[] files = Platform.dataFolder().listFiles((dir, name) -> name.startsWith("rdp-") && name.endsWith(".rdp"));
                for (File file : files == null ? new File[0] : files) {
                    Files.deleteIfExists(file.toPath());
                }
            } else {
                run("cmdkey", "/delete:" + TARGET);
            }
        } catch (IOException e) {
            java.util.logging.Logger.getLogger(RdpLauncher.class.getName())
                    .log(java.util.logging.Level.FINE, null, e);
        }
    }

    /** Runs a short command to its end; its output is not needed. */
    private static void run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Cancelled.");
        }
    }
}
