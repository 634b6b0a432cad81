package com.zalvolix;

import java.io.IOException;
import java.util.List;

/** Encrypts secrets at rest with the platform's own store: the Keychain on macOS, Windows elsewhere. */
final class Secrets {

    private Secrets() {
    }

    /** The values in encrypted form, in the same order. */
    static List<String> protectAll(List<String> values) throws IOException {
        return Platform.MAC ? MacSecrets.protectAll(values) : WindowsSecrets.protectAll(values);
    }

    /** The values in plain text, in the same order; null for one that cannot be decrypted. */
    static List<String> unprotectAll(List<String> values) throws IOException {
        return Platform.MAC ? MacSecrets.unprotectAll(values) : WindowsSecrets.unprotectAll(values);
    }
}
