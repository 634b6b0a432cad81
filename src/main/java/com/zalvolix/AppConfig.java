package com.zalvolix;

import com.zalvolix.utils.AWSConfig;
import com.zalvolix.utils.RDPInfo;
import com.zalvolix.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The whole user configuration: the AWS credentials saved under Settings and the named
 * tabs with their servers. Stored in a single settings file in the user settings folder,
 * with secret keys and server passwords kept encrypted at rest by Secrets and in plain
 * text only in memory.
 */
final class AppConfig {
    /**
     * The same file name is used in the user folder and in the legacy locations. The damaged copy
     * and the temporary file add ".damaged" and ".tmp" to it.
     */
    static final String FILE = "rackhatch-settings.json";
    /** Marker for a secret stored in encrypted form rather than plain text. */
    private static final String ENCRYPTED = "dpapi:";

    /** One saved AWS credential: an IAM access key plus its AWS Region. */
    static final class Credential {
        /**
         * Each new instance gets a fresh id. copy() and fromJson overwrite it, so an existing
         * credential keeps the id that tabs refer to.
         */
        String id = newId();
        String name = "";
        String accessKeyId = "";
        String secretAccessKey = "";
        String region = "us-east-1";

        Credential copy() {
            Credential copy = new Credential();
            copy.id = id;
            copy.name = name;
            copy.accessKeyId = accessKeyId;
            copy.secretAccessKey = secretAccessKey;
            copy.region = region;
            return copy;
        }

        /**
         * Only the key id and the secret are checked. A blank region still counts as complete.
         */
        boolean isComplete() {
            return !accessKeyId.isBlank() && !secretAccessKey.isBlank();
        }

        @Override
        public String toString() {
            return name.isBlank() ? "(unnamed credentials)" : name;
        }
    }

    /** One server listed on a tab: where to find it in AWS and how to sign in. */
    static final class Server {
        String name = "";
        String instance = "";
        String port = "";
        String username = "";
        String password = "";

        Server copy() {
            Server copy = new Server();
            copy.name = name;
            copy.instance = instance;
            copy.port = port;
            copy.username = username;
            copy.password = password;
            return copy;
        }
    }

    /** One named tab: colour, icon, the credential it queries AWS with, and its servers. */
    static final class Environment {
        String id = newId();
        String name = "";
        String color = "#2ECC71";
        /** A TabIcons key; empty for no icon. */
        String icon = "";
        /** The {@link Credential} this tab queries AWS with. */
        String credentialId = "";
        /**
         * copy() copies each Server into a new list, so edits to a copied tab never reach the
         * original.
         */
        List<Server> servers = new ArrayList<>();

        Environment copy() {
            Environment copy = new Environment();
            copy.id = id;
            copy.name = name;
            copy.color = color;
            copy.icon = icon;
            copy.credentialId = credentialId;
            for (Server server : servers) {
                copy.servers.add(server.copy());
            }
            return copy;
        }

        @Override
        public String toString() {
            return name.isBlank() ? "(unnamed tab)" : name;
        }
    }

    /**
     * List order matters. secrets(), toJson and decryptSecrets all walk credentials first, then
     * each tab's servers, and pair values by position.
     */
    final List<Credential> credentials = new ArrayList<>();
    final List<Environment> environments = new ArrayList<>();

    /**
     * Non-fatal messages to show the user once the UI is up — for example that secrets
     * saved on another computer or under another Windows account could not be read.
     * Transient: filled by {@link #load()}, never written to the settings file.
     */
    final List<String> warnings = new ArrayList<>();

    /** The settings file in the user settings folder. */
    static File settingsFile() {
        // load() compares the file it read against this one to decide whether the settings came
        // from a legacy location.
        return new File(LicenseStore.folder(), FILE);
    }

    /** A legacy settings file: working directory first, then next to the application. */
    private static File legacySettingsFile() {
        // A relative name resolves against the working directory, which is checked before the
        // application folder.
        File inCwd = new File(FILE).getAbsoluteFile();
        if (inCwd.isFile()) {
            return inCwd;
        }
        File appFolder = applicationFolder();
        if (appFolder != null && new File(appFolder, FILE).isFile()) {
            return new File(appFolder, FILE);
        }
        return null;
    }

    /** The folder holding the application's jar, or null when not run from a file. */
    private static File applicationFolder() {
        try {
            // Any failure returns null instead of failing the load. So does running from a
            // directory of classes, because the location is then not a file.
            File location = new File(AppConfig.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            return location.isFile() ? location.getParentFile() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first eight hex characters of a random UUID, for example "3f2a9c1e". Ids are not
     * checked for clashes with existing ones.
     */
    static String newId() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * This is a linear scan. An unknown id or a null id gives null.
     */
    Credential credential(String id) {
        for (Credential credential : credentials) {
            if (credential.id.equals(id)) {
                return credential;
            }
        }
        return null;
    }

    Environment environment(String id) {
        for (Environment environment : environments) {
            if (environment.id.equals(id)) {
                return environment;
            }
        }
        return null;
    }

    /** The credential a tab queries AWS with, or null when none is chosen or it was deleted. */
    Credential credentialFor(Environment environment) {
        return environment == null ? null : credential(environment.credentialId);
    }

    /** The tabs that query {@code credential} — non-empty while it is in use. */
    List<Environment> usersOf(Credential credential) {
        List<Environment> users = new ArrayList<>();
        for (Environment environment : environments) {
            if (environment.credentialId.equals(credential.id)) {
                users.add(environment);
            }
        }
        return users;
    }

    /** An independent deep copy. */
    AppConfig copy() {
        // warnings are not copied.
        AppConfig copy = new AppConfig();
        for (Credential credential : credentials) {
            copy.credentials.add(credential.copy());
        }
        for (Environment environment : environments) {
            copy.environments.add(environment.copy());
        }
        return copy;
    }

    /**
     * Loads the settings file. When it does not exist yet the configuration is migrated
     * from the legacy configuration and .brdp files. A settings file that cannot be read
     * is copied aside as "&lt;file&gt;.damaged", a message goes into {@link #warnings},
     * and RackHatch starts with no tabs.
     */
    static AppConfig load() {
        // Lookup order: the user folder first, then the working directory, then the application
        // folder.
        File settingsFile = settingsFile();
        if (!settingsFile.exists()) {
            // Legacy settings sit next to the application or in the working directory:
            // read them from there and move them to the user folder.
            File legacy = legacySettingsFile();
            if (legacy != null) {
                settingsFile = legacy;
            }
        }
        // Neither a current nor a legacy file exists.
        if (!settingsFile.exists()) {
            AppConfig migrated = migrate();
            try {
                // Migrated secrets are plain text in memory. This first save stores them
                // encrypted.
                migrated.save();
            } catch (IOException e) {
                migrated.warnings.add("Your settings could not be saved. " + FriendlyErrors.forLine(e));
            }
            return migrated;
        }
        AppConfig config;
        try {
            String json = Files.readString(settingsFile.toPath(), StandardCharsets.UTF_8);
            // A root that is not a JSON object, or an entry of the wrong type, also throws here.
            // Either case is handled as a damaged file.
            config = fromJson((JSONObject) new JSONParser().parse(json));
        } catch (Exception damaged) {
            AppConfig fresh = new AppConfig();
            // The copy goes beside the file that failed to parse, which may be a legacy location
            // rather than the user folder.
            File aside = new File(settingsFile.getParentFile(),
                    FILE + ".damaged");
            String kept = "A copy of the damaged file was kept as " + aside.getName()
                    + " in " + settingsFile.getParent() + ". ";
            try {
                Files.copy(settingsFile.toPath(), aside.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException failed) {
                // With no copy, the warning says so: the next save replaces the only one left.
                kept = "No copy of the damaged file could be kept, so copy " + settingsFile
                        + " somewhere safe before you save settings. ";
            }
            fresh.warnings.add("Your settings could not be read, so RackHatch started without tabs. "
                    + kept + "Restore your settings from a backup, "
                    + "or set them up again under Settings.");
            // The damaged file stays where it is. The next save() writes a new file in the user
            // folder.
            return fresh;
        }
        // Decryption runs outside the try. An unreadable secret is blanked with a warning, and the
        // rest of the file is kept.
        config.decryptSecrets();
        // The file came from a legacy location, so it is written to the user folder. The legacy
        // file is not deleted.
        if (!settingsFile.equals(settingsFile())) {
            try {
                config.save();
            } catch (IOException e) {
                config.warnings.add("Your settings could not be moved to your user settings folder. "
                        + FriendlyErrors.forLine(e));
            }
        }
        return config;
    }

    void save() throws IOException {
        // toJson calls form once per non-empty secret, in the order secrets() lists them, so the
        // nth call takes the nth sealed value. This relies on protectAll returning one value per
        // input, in the same order.
        List<String> sealed = Secrets.protectAll(secrets());
        // A one-element array lets the lambda advance the counter.
        int[] next = {0};
        JSONObject root = toJson(plain -> ENCRYPTED + sealed.get(next[0]++));
        writeAtomically(settingsFile(), root.toJSONString());
    }

    /**
     * Writes {@code content} to {@code target} through a temporary file that then
     * replaces the target, so a failed write does not leave a half-written file behind.
     */
    static void writeAtomically(File target, String content) throws IOException {
        File directory = target.getAbsoluteFile().getParentFile();
        // The result of mkdirs is ignored. If the folder is still missing, writeString throws an
        // IOException.
        directory.mkdirs();
        // The temporary file sits in the target's folder, so the move stays within one file
        // system. A .tmp left over from an earlier failure is simply overwritten.
        File temporary = new File(directory, target.getName() + ".tmp");
        Files.writeString(temporary.toPath(), content, StandardCharsets.UTF_8);
        Files.move(temporary.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Every non-empty secret in configuration order: secret keys first, then server passwords. */
    List<String> secrets() {
        List<String> secrets = new ArrayList<>();
        for (Credential credential : credentials) {
            // Empty secrets are skipped here because toJson writes them as "" without calling
            // form. Both rules must stay identical, or the sealed values shift position.
            if (!credential.secretAccessKey.isEmpty()) {
                secrets.add(credential.secretAccessKey);
            }
        }
        for (Environment environment : environments) {
            for (Server server : environment.servers) {
                if (!server.password.isEmpty()) {
                    secrets.add(server.password);
                }
            }
        }
        return secrets;
    }

    /** Serialises the configuration, passing every non-empty secret through {@code form}. */
    JSONObject toJson(UnaryOperator<String> form) {
        JSONObject root = new JSONObject();
        // fromJson never reads this version number.
        root.put("version", 1);
        JSONArray credentialArray = new JSONArray();
        for (Credential credential : credentials) {
            JSONObject object = new JSONObject();
            object.put("id", credential.id);
            object.put("name", credential.name);
            object.put("accessKeyId", credential.accessKeyId);
            // An empty secret stays "" so it reads back as "no secret" and is never encrypted.
            object.put("secretAccessKey", credential.secretAccessKey.isEmpty()
                    ? "" : form.apply(credential.secretAccessKey));
            object.put("region", credential.region);
            credentialArray.add(object);
        }
        root.put("credentials", credentialArray);
        JSONArray environmentArray = new JSONArray();
        for (Environment environment : environments) {
            JSONObject object = new JSONObject();
            object.put("id", environment.id);
            object.put("name", environment.name);
            object.put("color", environment.color);
            object.put("icon", environment.icon);
            object.put("credentialId", environment.credentialId);
            JSONArray serverArray = new JSONArray();
            for (Server server : environment.servers) {
                JSONObject serverObject = new JSONObject();
                serverObject.put("name", server.name);
                serverObject.put("instance", server.instance);
                serverObject.put("port", server.port);
                serverObject.put("username", server.username);
                serverObject.put("password", server.password.isEmpty()
                        ? "" : form.apply(server.password));
                serverArray.add(serverObject);
            }
            object.put("servers", serverArray);
            environmentArray.add(object);
        }
        // Environments are stored under "tabs", the key fromJson reads.
        root.put("tabs", environmentArray);
        return root;
    }

    /** Parses the settings file. Secrets stay in storage form: see {@link #decryptSecrets()}. */
    static AppConfig fromJson(JSONObject root) {
        AppConfig config = new AppConfig();
        for (Object raw : array(root, "credentials")) {
            JSONObject object = (JSONObject) raw;
            Credential credential = new Credential();
            // A missing id gets a new one, so any tab whose credentialId pointed at the old id
            // resolves to null.
            credential.id = str(object, "id", newId());
            credential.name = str(object, "name", "");
            credential.accessKeyId = str(object, "accessKeyId", "");
            // The secret is kept in storage form, prefix included, until decryptSecrets runs.
            credential.secretAccessKey = str(object, "secretAccessKey", "");
            credential.region = str(object, "region", "us-east-1");
            config.credentials.add(credential);
        }
        for (Object raw : array(root, "tabs")) {
            JSONObject object = (JSONObject) raw;
            Environment environment = new Environment();
            environment.id = str(object, "id", newId());
            environment.name = str(object, "name", "");
            environment.color = str(object, "color", "#2ECC71");
            environment.icon = TabIcons.normalize(str(object, "icon", ""));
            environment.credentialId = str(object, "credentialId", "");
            for (Object rawServer : array(object, "servers")) {
                JSONObject serverObject = (JSONObject) rawServer;
                Server server = new Server();
                server.name = str(serverObject, "name", "");
                server.instance = str(serverObject, "instance", "");
                // str uses toString, so a number such as 3389 in the file becomes the string
                // "3389".
                server.port = str(serverObject, "port", "");
                server.username = str(serverObject, "username", "");
                server.password = str(serverObject, "password", "");
                environment.servers.add(server);
            }
            config.environments.add(environment);
        }
        return config;
    }

    /** True when the configuration holds secrets still in encrypted form. */
    boolean hasEncryptedSecrets() {
        // This is meaningful on a freshly parsed configuration. After decryptSecrets, only a plain
        // value that itself starts with the prefix is counted.
        for (Credential credential : credentials) {
            if (credential.secretAccessKey.startsWith(ENCRYPTED)) {
                return true;
            }
        }
        for (Environment environment : environments) {
            for (Server server : environment.servers) {
                if (server.password.startsWith(ENCRYPTED)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Converts encrypted secrets to plain text in memory. Secrets that cannot be
     * decrypted, for example ones saved by another user or on another computer, are
     * blanked and the caller is told through {@link #warnings}.
     */
    void decryptSecrets() {
        // First pass: collect the encrypted values without their prefix, in the fixed order.
        List<String> sealed = new ArrayList<>();
        for (Credential credential : credentials) {
            if (credential.secretAccessKey.startsWith(ENCRYPTED)) {
                sealed.add(credential.secretAccessKey.substring(ENCRYPTED.length()));
            }
        }
        for (Environment environment : environments) {
            for (Server server : environment.servers) {
                if (server.password.startsWith(ENCRYPTED)) {
                    sealed.add(server.password.substring(ENCRYPTED.length()));
                }
            }
        }
        List<String> plain;
        try {
            // Relies on one result per input, with null for any value that could not be decrypted.
            plain = Secrets.unprotectAll(sealed);
        } catch (IOException batchError) {
            warnings.add("Saved passwords and secret keys could not be read on this computer. "
                    + "Enter them again under Settings and in the tabs.");
            // After a batch failure every entry is null. The pass below then blanks all encrypted
            // secrets and also adds the "lost" warning.
            plain = new ArrayList<>();
            for (int i = 0; i < sealed.size(); i++) {
                plain.add(null);
            }
        }
        // This second pass must walk the same order as the first so that next lines up with
        // sealed.
        int next = 0;
        boolean lost = false;
        for (Credential credential : credentials) {
            if (credential.secretAccessKey.startsWith(ENCRYPTED)) {
                String value = plain.get(next++);
                lost |= (value == null);
                // Values without the prefix are left as they are.
                credential.secretAccessKey = value == null ? "" : value;
            }
        }
        for (Environment environment : environments) {
            for (Server server : environment.servers) {
                if (server.password.startsWith(ENCRYPTED)) {
                    String value = plain.get(next++);
                    lost |= (value == null);
                    server.password = value == null ? "" : value;
                }
            }
        }
        if (lost) {
            warnings.add("Some saved secret keys or passwords were encrypted by another user or on another computer "
                    + "and could not be read. Enter them again under Settings and in the tabs.");
        }
    }

    // Migration from the legacy configuration and the .brdp files.

    private static AppConfig migrate() {
        AppConfig config = new AppConfig();
        // Must run before Utils.devAWSConfig and Utils.prodAWSConfig are read.
        Utils.fetchConfiguration();
        Credential dev = credentialFrom(Utils.devAWSConfig, "Develop / Staging");
        Credential prod = credentialFrom(Utils.prodAWSConfig, "Production");
        if (dev != null) {
            config.credentials.add(dev);
        }
        if (prod != null) {
            config.credentials.add(prod);
        }
        // If nothing legacy is found, the result has no tabs. Develop and Staging share the dev
        // credential.
        if (dev != null || prod != null || legacyServersExist()) {
            config.environments.add(tabFrom("Develop", "#2ECC71", dev, "dev"));
            config.environments.add(tabFrom("Staging", "#F39C12", dev, "staging"));
            config.environments.add(tabFrom("Production", "#E74C3C", prod, "prod"));
        }
        return config;
    }

    private static boolean legacyServersExist() {
        for (String group : new String[]{"dev", "staging", "prod"}) {
            // The relative name means only the working directory is checked.
            if (new File(group + ".brdp").isFile()) {
                return true;
            }
        }
        return false;
    }

    private static Credential credentialFrom(AWSConfig source, String name) {
        if (source == null) {
            return null;
        }
        Credential credential = new Credential();
        credential.name = name;
        credential.accessKeyId = nz(source.getAccessKeyID());
        credential.secretAccessKey = nz(source.getSecretAccessKey());
        // A null or blank region falls back to us-east-1, the same default as a new Credential.
        credential.region = source.getRegion() == null || source.getRegion().isBlank()
                ? "us-east-1" : source.getRegion();
        return credential;
    }

    private static Environment tabFrom(String name, String color, Credential credential, String group) {
        Environment environment = new Environment();
        environment.name = name;
        environment.color = color;
        environment.credentialId = credential == null ? "" : credential.id;
        // A null result gives a tab with no servers.
        ArrayList<RDPInfo> servers = Utils.fetchRDPInfo(group);
        if (servers != null) {
            for (RDPInfo rdp : servers) {
                Server server = new Server();
                server.name = nz(rdp.getName());
                server.instance = nz(rdp.getInstance());
                server.port = nz(rdp.getPort());
                server.username = nz(rdp.getUsername());
                server.password = nz(rdp.getPassword());
                environment.servers.add(server);
            }
        }
        return environment;
    }

    private static String nz(String value) {
        // Values are trimmed, so surrounding whitespace is dropped from every migrated field,
        // passwords included.
        return value == null ? "" : value.trim();
    }

    private static JSONArray array(JSONObject object, String key) {
        // A missing key, or a value that is not an array, reads as an empty list.
        return object.get(key) instanceof JSONArray jsonArray ? jsonArray : new JSONArray();
    }

    private static String str(JSONObject object, String key, String fallback) {
        Object value = object.get(key);
        // An explicit JSON null also gives the fallback, because get returns null for it.
        return value == null ? fallback : value.toString();
    }
}
