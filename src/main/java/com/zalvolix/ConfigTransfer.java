package com.zalvolix;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Moves settings between installs and computers as a single file.
 *
 * A plain file leaves passwords and access keys out. One protected with a
 * password carries them: each value is sealed with AES-256-GCM, keyed from
 * that password with PBKDF2, so the file itself carries nothing but ciphertext.
 */
final class ConfigTransfer {

    /**
     * read rejects any file whose "format" differs, and refuses a "version" above this one.
     */
    private static final String FORMAT = "rackhatch-export";
    private static final int VERSION = 1;

    /**
     * Marks a password-sealed value. read requires every value to carry it exactly when the file
     * has an "encryption" block.
     */
    private static final String SEALED = "aes:";
    private static final String KDF = "PBKDF2WithHmacSHA256";
    /**
     * Written into each file and read back from it, so changing this affects only new exports.
     */
    private static final int ITERATIONS = 210_000;
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 12;

    static final int MIN_PASSWORD = 8;

    private ConfigTransfer() {}

    /** A transfer failure; the message is for a person. */
    static class TransferException extends IOException {
        TransferException(String message) { super(message); }
    }

    /** The password is not the one the file was sealed with. */
    static final class WrongPasswordException extends TransferException {
        WrongPasswordException() { super("The password is not correct."); }
    }

    /** A settings file read from disk. */
    static final class Imported {
        final AppConfig config;
        /** Salt and work factor of the password that seals it, or null. */
        private final byte[] salt;
        private final int iterations;

        private Imported(AppConfig config, byte[] salt, int iterations) {
            this.config = config;
            this.salt = salt;
            this.iterations = iterations;
        }

        /** True when a password is still needed to open its values. */
        boolean needsPassword() { return salt != null && !config.secrets().isEmpty(); }

        /** True when the file carried anything sensitive at all. */
        boolean hasSecrets() { return !config.secrets().isEmpty(); }
    }

    // ---------- Writing ----------

    /**
     * Writes {@code config} to {@code file}.
     *
     * @param password null leaves the sensitive values out of the file;
     *                 otherwise they are sealed with it.
     */
    static void write(AppConfig config, File file, char[] password) throws IOException {
        JSONObject root;
        if (password == null) {
            // A plain export writes empty strings in place of secrets. Empty means "no value"
            // throughout, and replaceSecrets leaves empties alone.
            root = config.toJson(secret -> "");
        } else {
            // A fresh salt per export, one derived key for the whole file, and a fresh IV per
            // value inside seal.
            byte[] salt = random(SALT_BYTES);
            SecretKeySpec key = key(password, salt, ITERATIONS);
            root = config.toJson(secret -> seal(key, secret));

            JSONObject encryption = new JSONObject();
            encryption.put("cipher", "AES-256-GCM");
            encryption.put("kdf", KDF);
            encryption.put("iterations", ITERATIONS);
            encryption.put("salt", Base64.getEncoder().encodeToString(salt));
            root.put("encryption", encryption);
        }
        root.put("format", FORMAT);
        root.put("version", VERSION);
        root.put("app", "RackHatch");
        root.put("exported", Instant.now().toString());
        AppConfig.writeAtomically(file, root.toJSONString());
    }

    // ---------- Reading ----------

    /**
     * Reads a settings file.
     *
     * @throws TransferException if the file is not one this app can use
     */
    static Imported read(File file) throws IOException {
        Object parsed;
        try {
            // A non-UTF-8 file throws MalformedInputException, a CharacterCodingException, so
            // binary files get the same message as bad JSON.
            parsed = new JSONParser().parse(
                    Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (ParseException | CharacterCodingException e) {
            // Handing a JPEG or an executable to the app is not a crash.
            throw new TransferException("\"" + file.getName()
                    + "\" is not a RackHatch settings file.");
        }
        // A file without "format" is still taken if it has "tabs" or "credentials". A file whose
        // "format" is present but different is rejected.
        if (!(parsed instanceof JSONObject root)
                || (root.containsKey("format") && !FORMAT.equals(root.get("format")))
                || (!root.containsKey("format") && !root.containsKey("tabs")
                        && !root.containsKey("credentials"))) {
            throw new TransferException("\"" + file.getName()
                    + "\" is not a RackHatch settings file.");
        }
        // A missing or non-numeric version is treated as readable.
        if (root.get("version") instanceof Number version
                && version.intValue() > VERSION) {
            throw new TransferException("\"" + file.getName()
                    + "\" was made by a newer version of RackHatch. "
                    + "Update RackHatch to import it.");
        }

        AppConfig loaded;
        try {
            // Only a ClassCastException becomes the damaged-file message; anything else
            // propagates.
            loaded = AppConfig.fromJson(root);
        } catch (ClassCastException e) {
            throw new TransferException("\"" + file.getName()
                    + "\" is damaged and cannot be imported.");
        }

        byte[] salt = null;
        int iterations = ITERATIONS;
        if (root.get("encryption") instanceof JSONObject encryption) {
            try {
                // Bad Base64 and missing or non-numeric iterations are all RuntimeExceptions here,
                // so each reads as a damaged file.
                salt = Base64.getDecoder().decode(String.valueOf(encryption.get("salt")));
                iterations = ((Number) encryption.get("iterations")).intValue();
            } catch (RuntimeException ex) {
                throw new TransferException("\"" + file.getName()
                        + "\" is damaged and cannot be imported.");
            }
        }

        // A file saved on this machine seals its values too.
        if (loaded.hasEncryptedSecrets()) loaded.decryptSecrets();

        // Mixing is refused: with a salt every value must be sealed, and without one none may be.
        for (String secret : loaded.secrets()) {
            if (secret.startsWith(SEALED) != (salt != null)) {
                throw new TransferException("\"" + file.getName()
                        + "\" is damaged and cannot be imported.");
            }
        }

        return new Imported(loaded, salt, iterations);
    }

    /**
     * Opens the sensitive values an encrypted file is carrying.
     *
     * @throws WrongPasswordException if GCM rejects the key
     */
    static void unlock(Imported imported, char[] password) throws IOException {
        // One key for every value. All values are opened into a map before any is replaced, so a
        // wrong password leaves the config untouched.
        SecretKeySpec key = key(password, imported.salt, imported.iterations);
        Map<String, String> opened = new HashMap<>();
        for (String secret : imported.config.secrets()) {
            String value = open(key, secret);
            if (value == null) throw new WrongPasswordException();
            opened.put(secret, value);
        }
        replaceSecrets(imported.config, opened::get);
    }

    /** Discards sensitive values the user chose to leave behind. */
    static void dropSecrets(Imported imported) {
        replaceSecrets(imported.config, secret -> "");
    }

    private static void replaceSecrets(AppConfig config, UnaryOperator<String> value) {
        for (AppConfig.Credential credential : config.credentials) {
            // Empty values stay empty, so "no secret" survives both unlock and drop.
            if (!credential.secretAccessKey.isEmpty()) {
                credential.secretAccessKey = value.apply(credential.secretAccessKey);
            }
        }
        for (AppConfig.Environment environment : config.environments) {
            for (AppConfig.Server server : environment.servers) {
                if (!server.password.isEmpty()) server.password = value.apply(server.password);
            }
        }
    }

    // ---------- Merging ----------

    /** How tabs or access details with a name already in use are treated. */
    enum Conflict { REPLACE, KEEP_BOTH, SKIP }

    /** The names an import would collide with, for wording the dialog. */
    record Conflicts(List<String> tabs, List<String> credentials) {
        boolean isEmpty() { return tabs.isEmpty() && credentials.isEmpty(); }
    }

    /** What an import did, for the summary shown afterwards. */
    static final class Result {
        int tabsAdded;
        int tabsReplaced;
        int tabsSkipped;
        int credentialsAdded;
        int credentialsReplaced;
        int credentialsSkipped;
        int servers;

        /** Tabs created or updated. */
        final List<AppConfig.Environment> tabs = new ArrayList<>();

        /** Access details that arrived without their secret key. */
        final List<AppConfig.Credential> missingSecrets = new ArrayList<>();
    }

    /**
     * Lists this machine's entries that an incoming name would hit, matched trimmed and
     * case-insensitively.
     */
    static Conflicts conflicts(AppConfig owner, AppConfig incoming) {
        List<String> tabs = new ArrayList<>();
        for (AppConfig.Environment tab : incoming.environments) {
            AppConfig.Environment existing = byName(owner.environments, tab.name);
            if (existing != null) tabs.add(existing.toString());
        }
        List<String> credentials = new ArrayList<>();
        for (AppConfig.Credential credential : incoming.credentials) {
            AppConfig.Credential existing = byName(owner.credentials, credential.name);
            if (existing != null) credentials.add(existing.toString());
        }
        return new Conflicts(tabs, credentials);
    }

    /**
     * Folds {@code incoming} into {@code owner}, changing nothing on disk.
     *
     * @param conflict how to treat a name that is already in use
     */
    static Result merge(AppConfig owner, AppConfig incoming, Conflict conflict) {
        Result result = new Result();

        // Snapshots taken before the import. Incoming entries are compared only against what was
        // already here, never against each other. Added copies still go to owner's lists, which
        // uniqueName consults.
        List<AppConfig.Credential> credentials = new ArrayList<>(owner.credentials);
        List<AppConfig.Environment> environments = new ArrayList<>(owner.environments);

        // An imported tab names an access detail by the id it had on its own
        // machine; remap those ids before the tabs are compared or added.
        Map<String, String> credentialIds = new HashMap<>();

        for (AppConfig.Credential source : incoming.credentials) {
            AppConfig.Credential existing = byName(credentials, source.name);
            if (existing != null && conflict == Conflict.SKIP) {
                // Skipped entries still map their id, so imported tabs point at the local entry of
                // that name.
                credentialIds.put(source.id, existing.id);
                result.credentialsSkipped++;
                continue;
            }
            if (existing != null && conflict == Conflict.REPLACE) {
                // An incoming entry without a secret keeps this machine's
                // value, unless it points at a different access key id, in
                // which case the stale secret is cleared.
                if (!source.secretAccessKey.isEmpty()) {
                    existing.secretAccessKey = source.secretAccessKey;
                } else if (!existing.accessKeyId.equals(source.accessKeyId)) {
                    existing.secretAccessKey = "";
                }
                // Updated in place, so the local id and every tab already using it stay valid.
                existing.name = source.name;
                existing.accessKeyId = source.accessKeyId;
                existing.region = source.region;
                credentialIds.put(source.id, existing.id);
                result.credentialsReplaced++;
                if (existing.secretAccessKey.isEmpty()) result.missingSecrets.add(existing);
                continue;
            }
            // KEEP_BOTH, or a name nobody here is using.
            AppConfig.Credential copy = source.copy();
            // A clashing id gets a fresh one, and the map below records whichever id was kept.
            if (owner.credential(copy.id) != null) copy.id = AppConfig.newId();
            if (existing != null) {
                copy.name = uniqueName(source.name,
                        owner.credentials.stream().map(c -> c.name).toList());
            }
            owner.credentials.add(copy);
            credentialIds.put(source.id, copy.id);
            result.credentialsAdded++;
            if (copy.secretAccessKey.isEmpty()) result.missingSecrets.add(copy);
        }

        for (AppConfig.Environment source : incoming.environments) {
            AppConfig.Environment existing = byName(environments, source.name);
            if (existing != null && conflict == Conflict.SKIP) {
                result.tabsSkipped++;
                continue;
            }
            AppConfig.Environment copy = source.copy();
            // Point the copy at the access details as they are known here; an
            // id that was not imported leaves it unassigned.
            copy.credentialId = credentialIds.getOrDefault(source.credentialId, "");
            // Counts servers of replaced and added tabs; skipped tabs are not counted.
            result.servers += copy.servers.size();

            if (existing != null && conflict == Conflict.REPLACE) {
                // Servers arriving without a password keep the one already
                // stored here for the same instance and user.
                keepPasswords(copy.servers, existing.servers);
                existing.name = copy.name;
                existing.color = copy.color;
                existing.icon = copy.icon;
                // A file without its access details leaves the ones this
                // machine already has in place rather than un-assigning them.
                if (!copy.credentialId.isEmpty()) existing.credentialId = copy.credentialId;
                existing.servers = copy.servers;
                result.tabs.add(existing);
                result.tabsReplaced++;
            } else {
                if (owner.environment(copy.id) != null) copy.id = AppConfig.newId();
                if (existing != null) {
                    copy.name = uniqueName(source.name,
                            owner.environments.stream().map(t -> t.name).toList());
                }
                owner.environments.add(copy);
                result.tabs.add(copy);
                result.tabsAdded++;
            }
        }
        return result;
    }

    private static void keepPasswords(List<AppConfig.Server> incoming, List<AppConfig.Server> existing) {
        for (AppConfig.Server server : incoming) {
            if (!server.password.isEmpty()) continue;
            for (AppConfig.Server known : existing) {
                // Matched case-insensitively on instance and username; the first match with a
                // password wins.
                if (known.instance.equalsIgnoreCase(server.instance)
                        && known.username.equalsIgnoreCase(server.username)
                        && !known.password.isEmpty()) {
                    server.password = known.password;
                    break;
                }
            }
        }
    }

    private static <T> T byName(List<T> items, String name) {
        // Trimmed and lower-cased with Locale.ROOT so the default locale cannot change the
        // folding. Only Credential and Environment items are handled.
        String wanted = name.trim().toLowerCase(Locale.ROOT);
        for (T item : items) {
            String itemName = item instanceof AppConfig.Credential credential
                    ? credential.name
                    : ((AppConfig.Environment) item).name;
            if (itemName.trim().toLowerCase(Locale.ROOT).equals(wanted)) return item;
        }
        return null;
    }

    /** "Prod (imported)", "Prod (imported 2)", ... until nothing is in the way. */
    private static String uniqueName(String name, List<String> taken) {
        // The comparison is case-insensitive but not trimmed. With "Prod" and "Prod (imported)"
        // taken, the result is "Prod (imported 2)".
        List<String> lowered = taken.stream().map(s -> s.toLowerCase(Locale.ROOT)).toList();
        String candidate = name + " (imported)";
        int n = 2;
        while (lowered.contains(candidate.toLowerCase(Locale.ROOT))) {
            candidate = name + " (imported " + n++ + ")";
        }
        return candidate;
    }

    // ---------- Cryptography ----------

    private static SecretKeySpec key(char[] password, byte[] salt, int iterations) throws IOException {
        // 256 bits gives an AES-256 key. clearPassword wipes the spec's internal copy; the
        // caller's array is left as it was.
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
        try {
            byte[] material = SecretKeyFactory.getInstance(KDF).generateSecret(spec).getEncoded();
            return new SecretKeySpec(material, "AES");
        } catch (GeneralSecurityException e) {
            throw new IOException("The file could not be encrypted on this computer.", e);
        } finally {
            spec.clearPassword();
        }
    }

    private static String seal(SecretKeySpec key, String plain) {
        try {
            byte[] iv = random(IV_BYTES);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is "aes:" + Base64(12-byte IV, ciphertext, 16-byte tag). A 5-byte value gives
            // 33 bytes, which is 44 Base64 characters.
            return SEALED + Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM is not available", e);
        }
    }

    /** The value, or null when it cannot be opened with this key. */
    private static String open(SecretKeySpec key, String sealed) {
        try {
            byte[] all = Base64.getDecoder().decode(sealed.substring(SEALED.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 bytes. A tag mismatch or bad Base64 returns null,
            // so a corrupt value reads as a wrong password.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, IV_BYTES));
            return new String(cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] random(int bytes) {
        byte[] data = new byte[bytes];
        new SecureRandom().nextBytes(data);
        return data;
    }
}
