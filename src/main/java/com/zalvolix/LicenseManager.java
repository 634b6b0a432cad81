package com.zalvolix;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The licence client: keeps the signed-in session and the verified entitlement of this device,
 * and talks to the licence server (JSON over HTTP) to sign in, start the trial, refresh the plan
 * and sign out. Only a token that {@link Entitlement#verify} accepts is ever used.
 */
final class LicenseManager {

    private static final LicenseManager INSTANCE = new LicenseManager();
    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private volatile String session;
    private volatile Entitlement entitlement;
    /** The newest time seen (epoch ms); a clock set back before it allows no use. */
    private volatile long clockFloor;

    private LicenseManager() {
    }

    static LicenseManager get() {
        return INSTANCE;
    }

    /** Loads the saved licence; a token that fails verification is dropped. */
    synchronized void init() {
        LicenseStore.Saved saved = LicenseStore.load();
        session = saved.session();
        entitlement = null;
        if (saved.token() != null && !saved.token().isEmpty()) {
            try {
                entitlement = Entitlement.verify(saved.token(), DeviceIdentity.id());
            } catch (LicenseException e) {
                java.util.logging.Logger.getLogger(LicenseManager.class.getName())
                        .log(java.util.logging.Level.FINE, "Saved licence token dropped: {0}", e.getMessage());
            }
        }
        clockFloor = Math.max(saved.clockFloor(), System.currentTimeMillis());
        save();
        changed();
    }

    /** True when a verified, live entitlement allows use now, and the clock was not set back. */
    boolean allowsUse() {
        Entitlement e = entitlement;
        Instant now = Instant.now();
        return e != null && now.toEpochMilli() >= clockFloor && e.allowsUse(now);
    }

    /** The verified entitlement, or null. */
    Entitlement entitlement() {
        return entitlement;
    }

    boolean isSignedIn() {
        return session != null && !session.isEmpty();
    }

    /** Signed in, but without a token that is still fresh. */
    boolean needsOnlineCheck() {
        Entitlement e = entitlement;
        return isSignedIn() && (e == null || !Instant.now().isBefore(e.expires));
    }

    /** Runs {@code listener} on the Swing thread after every change. */
    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /** Asks the server for the current plan without blocking; failures keep the cached state. */
    void refreshInBackground() {
        Thread thread = new Thread(() -> {
            try {
                refresh();
            } catch (LicenseException e) {
                java.util.logging.Logger.getLogger(LicenseManager.class.getName())
                        .log(java.util.logging.Level.FINE, "Licence refresh: {0}", e.getMessage());
            }
        }, "license-refresh");
        thread.setDaemon(true);
        thread.start();
    }

    /** Signs in with the account's email and password and takes the plan the server grants. */
    void signIn(String email, String password) throws LicenseException {
        JSONObject body = deviceBody();
        body.put("email", email);
        body.put("password", password);
        JSONObject answer = post("session", body);
        if (!(answer.get("session") instanceof String s) || s.isEmpty()) {
            throw unusable();
        }
        synchronized (this) {
            session = s;
            save();
        }
        accept(answer);
    }

    /** Starts the free trial of the signed-in account on this device. */
    void startTrial() throws LicenseException {
        accept(post("trial", sessionBody()));
    }

    /** Fetches the current plan of the signed-in account. */
    void refresh() throws LicenseException {
        accept(post("entitlement", sessionBody()));
    }

    /** Signs out here; the server is told when it can be reached. */
    void signOut() {
        try {
            if (isSignedIn()) {
                post("signout", sessionBody());
            }
        } catch (LicenseException e) {
            java.util.logging.Logger.getLogger(LicenseManager.class.getName())
                    .log(java.util.logging.Level.FINE, "Sign out: {0}", e.getMessage());
        }
        synchronized (this) {
            session = null;
            entitlement = null;
            save();
        }
        changed();
    }

    /** The licence server's page to buy RackHatch Pro for this device. */
    URI checkoutAddress() {
        return URI.create(AppInfo.licenseApi() + "/checkout?device=" + DeviceIdentity.id());
    }

    /** Takes the signed token of an answer, when it verifies for this device. */
    private synchronized void accept(JSONObject answer) throws LicenseException {
        if (answer.get("token") instanceof String token && !token.isEmpty()) {
            entitlement = Entitlement.verify(token, DeviceIdentity.id());
            clockFloor = Math.max(clockFloor, Math.max(System.currentTimeMillis(),
                    entitlement.issued.toEpochMilli()));
        }
        save();
        changed();
    }

    private void save() {
        Entitlement e = entitlement;
        try {
            LicenseStore.save(new LicenseStore.Saved(session, e == null ? null : e.token, clockFloor));
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(LicenseManager.class.getName())
                    .log(java.util.logging.Level.WARNING, "The license could not be saved.", ex);
        }
    }

    private void changed() {
        for (Runnable listener : listeners) {
            SwingUtilities.invokeLater(listener);
        }
    }

    private JSONObject deviceBody() {
        JSONObject body = new JSONObject();
        body.put("device", DeviceIdentity.id());
        body.put("device_name", DeviceIdentity.name());
        return body;
    }

    private JSONObject sessionBody() throws LicenseException {
        if (!isSignedIn()) {
            throw new LicenseException(0, "signed_out", "Sign in first.");
        }
        JSONObject body = deviceBody();
        body.put("session", session);
        return body;
    }

    /** POSTs {@code body} to {@code path} of the licence API; a refusal becomes a LicenseException. */
    private static JSONObject post(String path, JSONObject body) throws LicenseException {
        HttpResponse<String> response;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(AppInfo.licenseApi() + "/" + path))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString(), StandardCharsets.UTF_8))
                    .build();
            response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
                    .send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LicenseException(0, "cancelled", "Cancelled.");
        } catch (IOException | IllegalArgumentException e) {
            throw new LicenseException(0, "offline",
                    "Could not reach the license server. Check your network connection and try again.");
        }
        JSONObject answer;
        try {
            answer = (JSONObject) new JSONParser().parse(response.body());
        } catch (Exception e) {
            answer = new JSONObject();
        }
        if (response.statusCode() / 100 != 2) {
            String message = answer.get("message") instanceof String m && !m.isBlank() ? m
                    : "The license server refused the request (HTTP " + response.statusCode() + ").";
            throw new LicenseException(response.statusCode(),
                    answer.get("error") instanceof String code ? code : "http_" + response.statusCode(), message);
        }
        return answer;
    }

    private static LicenseException unusable() {
        return new LicenseException(0, "bad_answer", "The license server gave an answer RackHatch could not use.");
    }
}
