/*
 * Encrypts and decrypts batches of strings by piping them, one per line, through a single
 * PowerShell process per batch. protectAll sends each value as Base64 so that line breaks inside a
 * value cannot break the framing, and receives one ciphertext line per value; unprotectAll sends
 * ciphertext lines and decodes the Base64 plaintext lines the script returns. Both depend on run
 * and on the output having exactly as many lines as the input, and they throw IOException when the
 * counts differ.
 */
package com.zalvolix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Uses Windows PowerShell only to turn values into user-and-device-bound ciphertext and back.
 */
final class WindowsSecrets {

    /** stdin lines are Base64 values; stdout lines are local PowerShell SecureStrings. */
    private static final String ENCRYPT_ALL =
            "$out = New-Object System.Collections.Generic.List[string]; "
            + "foreach ($l in ([Console]::In.ReadToEnd() -split '\\r?\\n')) { "
            + "if ($l.Trim() -eq '') { continue }; "
            + "$p = [Text.Encoding]::UTF8.GetString([Convert]::FromBase64String($l.Trim())); "
            + "$out.Add((ConvertTo-SecureString $p -AsPlainText -Force | ConvertFrom-SecureString)) }; "
            + "[Console]::Out.Write(($out -join [char]10))";

    /** stdout lines are Base64 plaintext values, or ! for an undecryptable entry. */
    private static final String DECRYPT_ALL =
            "$out = New-Object System.Collections.Generic.List[string]; "
            + "foreach ($l in ([Console]::In.ReadToEnd() -split '\\r?\\n')) { "
            + "if ($l.Trim() -eq '') { continue }; try { "
            + "$ss = ConvertTo-SecureString $l.Trim(); "
            + "$b = [Runtime.InteropServices.Marshal]::SecureStringToBSTR($ss); "
            + "try { $p = [Runtime.InteropServices.Marshal]::PtrToStringBSTR($b) } "
            + "finally { [Runtime.InteropServices.Marshal]::ZeroFreeBSTR($b) }; "
            + "$out.Add([Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes($p))) "
            + "} catch { $out.Add('!') } }; "
            + "[Console]::Out.Write(($out -join [char]10))";

    private WindowsSecrets() {
    }

    /**
     * An empty list returns at once without starting PowerShell; otherwise the ciphertexts come
     * back in input order as a fixed-size list.
     */
    static List<String> protectAll(List<String> values) throws IOException {
        if (values.isEmpty()) {
            return new ArrayList<>();
        }
        StringBuilder payload = new StringBuilder();
        Base64.Encoder encoder = Base64.getEncoder();
        for (String value : values) {
            payload.append(encoder.encodeToString(value.getBytes(StandardCharsets.UTF_8))).append('\n');
        }
        // The script joins its results with a line feed; trimming drops surrounding whitespace so
        // the split yields only result lines.
        String[] cipher = run(ENCRYPT_ALL, payload.toString()).trim().split("\\R");
        if (cipher.length != values.size()) {
            throw new IOException("Windows could not encrypt the values.");
        }
        return Arrays.asList(cipher);
    }

    static List<String> unprotectAll(List<String> ciphertexts) throws IOException {
        List<String> values = new ArrayList<>();
        if (ciphertexts.isEmpty()) {
            return values;
        }
        StringBuilder payload = new StringBuilder();
        for (String ciphertext : ciphertexts) {
            payload.append(ciphertext.trim()).append('\n');
        }
        String[] plain = run(DECRYPT_ALL, payload.toString()).trim().split("\\R");
        if (plain.length != ciphertexts.size()) {
            throw new IOException("Windows could not decrypt the values.");
        }
        Base64.Decoder decoder = Base64.getDecoder();
        for (String line : plain) {
            // An entry the script could not decrypt comes back as "!" and becomes null in the same
            // position, so one bad ciphertext does not fail the whole batch.
            values.add("!".equals(line.trim())
                    ? null
                    : new String(decoder.decode(line.trim()), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String run(String command, String input) throws IOException {
        String systemRoot = System.getenv("SystemRoot");
        // Uses the PowerShell under the system root when SystemRoot is set, otherwise falls back
        // to whichever powershell.exe the PATH finds.
        String powershell = systemRoot != null
                ? systemRoot + "\\System32\\WindowsPowerShell\\v1.0\\powershell.exe"
                : "powershell.exe";
        Process process = new ProcessBuilder(
                List.of(powershell, "-NoProfile", "-NonInteractive", "-Command", command))
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Closing stdin marks the end of input, which ReadToEnd in the script waits for before
        // producing any output.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            // Stdout is read to its end before waiting, so the 30-second limit only counts the
            // time after the output has closed.
            in.transferTo(stdout);
        }
        try {
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("Windows did not answer in time.");
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            // The interrupt flag is restored so callers further up can still see the cancellation.
            Thread.currentThread().interrupt();
            throw new IOException("Cancelled.");
        }
        if (process.exitValue() != 0) {
            throw new IOException("Windows could not process the value.");
        }
        return stdout.toString(StandardCharsets.UTF_8);
    }
}
