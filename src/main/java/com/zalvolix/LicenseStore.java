package com.zalvolix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Persists the licence beside the other RackHatch data: the protected session,
 * the licence token and the newest clock value observed.
 */
final class LicenseStore {
    /** What survives between runs. */
    record Saved(String session, String token, long clockFloor) {}

    private LicenseStore() {}

    /** The folder the licence lives in. */
    static File folder() {
        return Platform.dataFolder();
    }

    private static File file() {
        return new File(folder(), "license.json");
    }

    /** Reads what was saved, or nothing if there is nothing or it cannot be read. */
    static Saved load() {
        // A missing file gives the same empty result as a damaged one: no session, no token and a
        // clock floor of 0.
        var file = file();
        if (!file.isFile()) return new Saved(null, null, 0);
        try {
            var json = (JSONObject) new JSONParser().parse(
                    Files.readString(file.toPath(), StandardCharsets.UTF_8));
            // An empty session string is how save records "no session". A session whose decryption
            // gives null, for example when the Keychain key is gone, loads as null rather than
            // failing the whole read.
            return new Saved(
                    json.get("session") instanceof String s && !s.isEmpty() ? Secrets.unprotectAll(List.of(s)).get(0) : null,
                    json.get("token") instanceof String t ? t : null,
                    json.get("clock") instanceof Number n ? n.longValue() : 0);
        } catch (Exception e) {
            return new Saved(null, null, 0); // A damaged file is treated like no file.
        }
    }

    static void save(Saved saved) throws IOException {
        var json = new JSONObject();
        // A null session is written as "" so that load maps it back to null.
        json.put("session", saved.session() == null ? "" : Secrets.protectAll(
                List.of(saved.session())).get(0));
        json.put("token", saved.token());
        json.put("clock", saved.clockFloor());
        var file = file();
        file.getParentFile().mkdirs();
        // Written beside the target and then moved, so a crash mid-write can
        // not leave behind a half-written licence.
        var temp = new File(file.getParentFile(), file.getName() + ".tmp");
        Files.writeString(temp.toPath(), json.toJSONString(), StandardCharsets.UTF_8);
        Files.move(temp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
