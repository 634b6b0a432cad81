package com.zalvolix;

import java.io.File;

/**
 * The stable identity of this installation: a SHA-256 hash of the operating
 * system's own machine id, so the raw machine id is never used directly. On a
 * machine with no readable id it falls back to a random identifier generated
 * once and stored in the licence folder, so the identity stays stable on that
 * installation.
 */
final class DeviceIdentity {

    /**
     * volatile for the double-checked locking in id().
     */
    private static volatile String id;

    private DeviceIdentity() {}

    /** The device id, computed once per launch. */
    static String id() {
        if (id == null) {
            synchronized (DeviceIdentity.class) {
                if (id == null) {
                    // Prefer the operating system's machine id: the registry's
                    // MachineGuid on Windows, the platform UUID on macOS. The
                    // stored random id is only a last resort.
                    String machineId = Platform.MAC
                            ? macPlatformUuid()
                            : machineGuid();
                    if (machineId == null) machineId = fallbackId();
                    // The fixed prefix keeps this hash apart from other uses of the same machine
                    // id. Lower-casing makes case differences in tool output give one id.
                    id = sha256("RackHatch|device|"
                            + machineId.toLowerCase(java.util.Locale.ROOT));
                }
            }
        }
        return id;
    }

    /** The computer's name, as people recognise it on a list of devices. */
    static String name() {
        String raw = Platform.MAC
                ? Platform.output("/usr/sbin/scutil", "--get", "ComputerName")
                : System.getenv("COMPUTERNAME");
        String host = raw == null ? null : raw.trim();
        if (host == null || host.isBlank()) {
            try {
                host = java.net.InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                host = "Computer";
            }
        }
        // Capped at 100 characters.
        return host.length() > 100 ? host.substring(0, 100) : host;
    }

    /**
     * The Windows machine id: registry value HKLM\SOFTWARE\Microsoft\
     * Cryptography\MachineGuid.
     */
    private static String machineGuid() {
        try {
            // /reg:64 reads the 64-bit registry view, so a 32-bit JVM sees the same value.
            Process process = new ProcessBuilder("reg", "query",
                    "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                    "/v", "MachineGuid", "/reg:64")
                    .redirectErrorStream(true).start();
            try (java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(process.getInputStream(),
                            java.nio.charset.StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The wanted line is "MachineGuid  REG_SZ  <value>", and the value is its last
                    // token.
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length >= 3 && parts[0].equalsIgnoreCase("MachineGuid")) {
                        return parts[parts.length - 1];
                    }
                }
            }
            process.waitFor();
        } catch (Exception ignored) {}
        return null;
    }

    /** The macOS platform UUID from the IORegistry. */
    private static String macPlatformUuid() {
        String out = Platform.output("/usr/sbin/ioreg", "-rd1", "-c", "IOPlatformExpertDevice");
        if (out != null) {
            java.util.regex.Matcher matcher = java.util.regex.Pattern
                    .compile("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"")
                    .matcher(out);
            // The first match wins.
            if (matcher.find()) return matcher.group(1);
        }
        return null;
    }

    /** Reuses the id stored in the licence folder, creating it on first use. */
    private static String fallbackId() {
        File file = new File(LicenseStore.folder(), "device.id");
        try {
            if (file.isFile()) {
                String stored = java.nio.file.Files.readString(file.toPath(),
                        java.nio.charset.StandardCharsets.UTF_8).trim();
                // An empty stored file is replaced with a fresh id.
                if (!stored.isEmpty()) return stored;
            }
            String fresh = java.util.UUID.randomUUID().toString();
            file.getParentFile().mkdirs();
            java.nio.file.Files.writeString(file.toPath(), fresh,
                    java.nio.charset.StandardCharsets.UTF_8);
            return fresh;
        } catch (Exception e) {
            // Used when the file can be neither read nor written. It stays the same across
            // launches for as long as the user and computer names do.
            return "unknown-" + System.getProperty("user.name", "") + "-"
                    + System.getenv("COMPUTERNAME");
        }
    }

    /** Lowercase hex SHA-256 of {@code text}. */
    static String sha256(String text) {
        try {
            return java.util.HexFormat.of().formatHex(
                    java.security.MessageDigest.getInstance("SHA-256")
                            .digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so this is not an expected path.
            throw new IllegalStateException(e);
        }
    }
}
