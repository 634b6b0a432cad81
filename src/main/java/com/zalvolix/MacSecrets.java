/*
 * Encrypts and decrypts string lists with AES-GCM under a 256-bit key stored as hex in the macOS
 * Keychain through the `security` command-line tool. The key is looked up once and then cached in
 * a volatile field guarded by double-checked locking. Only `protectAll` may create and store a new
 * key; `unprotectAll` never creates one, and yields null for any value it cannot restore. Each
 * encrypted value is the Base64 of a 12-byte IV followed by the ciphertext and its 16-byte tag.
 */
package com.zalvolix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Stores encrypted secrets with an AES key kept in the macOS Keychain. */
final class MacSecrets {
    private static final String SECURITY = "/usr/bin/security";
    private static final String SERVICE = "RackHatch";
    private static final String ACCOUNT = "secrets-key";
    private static final int IV_BYTES = 12, TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Null until the first successful lookup or creation; volatile so the unlocked fast path in
     * `key` sees a fully published array.
     */
    private static volatile byte[] key;

    private MacSecrets() {
    }

    static List<String> protectAll(List<String> values) throws IOException {
        var encrypted = new ArrayList<String>();
        // An empty list returns at once without touching the Keychain, so no key is created.
        if (values.isEmpty()) return encrypted;
        // Passing true means the first encryption may generate and store the key.
        var currentKey = key(true);
        try {
            for (var value : values) {
                var iv = new byte[IV_BYTES];
                // Each value gets its own random nonce, so equal inputs give different outputs
                // under the same key.
                RANDOM.nextBytes(iv);
                var cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(currentKey, "AES"),
                        new GCMParameterSpec(TAG_BITS, iv));
                var cipherText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
                // Example: a 5-byte UTF-8 value gives 12 IV bytes, 5 ciphertext bytes and a
                // 16-byte tag, which is 33 bytes and 44 Base64 characters.
                encrypted.add(Base64.getEncoder().encodeToString(
                        ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array()));
            }
        } catch (Exception e) {
            // Any failure aborts the whole batch; no partial list is returned.
            throw new IOException("macOS could not encrypt the values.", e);
        }
        return encrypted;
    }

    static List<String> unprotectAll(List<String> values) throws IOException {
        var decrypted = new ArrayList<String>();
        if (values.isEmpty()) return decrypted;
        // Without a stored key nothing can be decrypted, so every slot becomes null instead of a
        // key being made.
        var currentKey = key(false);
        for (var value : values) {
            String restored = null;
            if (currentKey != null) {
                try {
                    var encrypted = Base64.getDecoder().decode(value.trim());
                    var cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // The first IV_BYTES of the decoded data are the nonce, and the rest is the
                    // ciphertext plus tag. Bad Base64, short input, a wrong key or altered data
                    // all throw here and leave `restored` null.
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(currentKey, "AES"),
                            new GCMParameterSpec(TAG_BITS, encrypted, 0, IV_BYTES));
                    restored = new String(cipher.doFinal(encrypted, IV_BYTES, encrypted.length - IV_BYTES),
                            StandardCharsets.UTF_8);
                } catch (Exception ignored) {
                }
            }
            // The result keeps the size and order of the input, with null in each failed position.
            decrypted.add(restored);
        }
        return decrypted;
    }

    private static byte[] key(boolean create) throws IOException {
        var local = key;
        if (local != null) return local;
        synchronized (MacSecrets.class) {
            // Checked again under the lock so two threads cannot both generate and store different
            // keys.
            if (key != null) return key;
            var current = Platform.output(SECURITY, "find-generic-password", "-s", SERVICE,
                    "-a", ACCOUNT, "-w");
            // Only exactly 64 lowercase hex characters, which is 32 bytes, are accepted; anything
            // else counts as no key.
            if (current != null && current.trim().matches("[0-9a-f]{64}"))
                return key = HexFormat.of().parseHex(current.trim());
            if (!create) return null;
            var generated = new byte[32];
            RANDOM.nextBytes(generated);
            var encoded = HexFormat.of().formatHex(generated);
            // The command goes through the tool's standard input; `-U` updates an existing item,
            // so a malformed stored value is replaced.
            run("add-generic-password -U -s " + SERVICE + " -a " + ACCOUNT
                    + " -l \"RackHatch secrets\" -w " + encoded + "\n");
            var stored = Platform.output(SECURITY, "find-generic-password", "-s", SERVICE,
                    "-a", ACCOUNT, "-w");
            // The value is read back and compared before it is used, so no data is encrypted under
            // a key that was not stored.
            if (stored == null || !stored.trim().equals(encoded))
                throw new IOException("RackHatch could not store its key in the macOS Keychain.");
            return key = generated;
        }
    }

    private static void run(String command) throws IOException {
        // In `-i` mode the tool reads commands from standard input; errors are merged into the
        // output.
        var process = new ProcessBuilder(List.of(SECURITY, "-i")).redirectErrorStream(true).start();
        // Closing the input ends the command stream so the tool can finish.
        try (var input = process.getOutputStream()) {
            input.write(command.getBytes(StandardCharsets.UTF_8));
        }
        // All output is drained on its own thread while this one waits, so neither a full pipe nor
        // a tool that stalls with its output open can outlast the 30-second limit.
        new AwsCli.Drain(process.getInputStream()).start();
        try {
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("The macOS Keychain did not answer in time.");
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            // Restores the interrupt flag for callers further up.
            Thread.currentThread().interrupt();
            throw new IOException("Cancelled.");
        }
        if (process.exitValue() != 0)
            throw new IOException("RackHatch could not store its key in the macOS Keychain.");
    }
}
