/*
 * Verifies a signed entitlement envelope for one device and exposes its claims as read-only
 * fields. verify splits the envelope into a base64url payload and signature and checks the
 * signature over the raw payload bytes, using a key built by publicKey. Only then does it parse
 * the payload as JSON, require the expected issuer and device, and hand the object to the private
 * constructor. allowsUse combines the grant kind, the grant end and the token's own expiry.
 */
package com.zalvolix;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Base64;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The app's own signed view of RackHatch Pro access for the current device.
 *
 * <p>It is only verified against the public key in AppInfo.
 */
final class Entitlement {

    /**
     * These are the values kind takes; a payload without a kind becomes NONE, which allowsUse
     * rejects.
     */
    static final String TRIAL = "trial", PRO = "pro", NONE = "none";

    /** DER SubjectPublicKeyInfo prefix for an X.509 Ed25519 key. */
    private static final byte[] ED25519_X509_PREFIX = {
            0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

    final String token;
    final String kind;
    final String reason;
    final String email;
    final String productName;
    final Instant until;
    final Instant expires;
    final Instant issued;
    final boolean autoRenew;
    final Instant renewsAt;
    final boolean paymentProblem;
    final boolean trialAvailable;
    final int trialHours;
    final String licenseHint;
    final String inUseOn;
    final String subscriptionStatus;
    final boolean canResume;
    final String renewalPrice;
    /** True once the account has held paid access at any point. */
    final boolean paidOnce;
    final String extendPlan, renewPlan;

    private Entitlement(String token, JSONObject o) {
        this.token = token;
        kind = str(o, "kind", NONE);
        reason = str(o, "reason", null);
        email = str(o, "email", "");
        productName = str(o, "product_name", "RackHatch Pro");
        // A missing or unparsable ISO-8601 timestamp becomes null, which allowsUse treats as no
        // grant.
        until = instant(str(o, "until", null));
        // A missing or non-numeric exp yields 0, so expires is the epoch and allowsUse always
        // returns false for that token.
        expires = Instant.ofEpochSecond(num(o, "exp"));
        issued = Instant.ofEpochSecond(num(o, "iat"));
        // Only a JSON boolean true counts here; a missing key or the string "true" gives false.
        autoRenew = Boolean.TRUE.equals(o.get("auto_renew"));
        renewsAt = instant(str(o, "renews_at", null));
        paymentProblem = Boolean.TRUE.equals(o.get("payment_problem"));
        trialAvailable = Boolean.TRUE.equals(o.get("trial_available"));
        // The long is narrowed to int, so a value outside int range wraps around.
        trialHours = (int) num(o, "trial_hours");
        licenseHint = str(o, "license", null);
        subscriptionStatus = str(o, "subscription_status", null);
        canResume = Boolean.TRUE.equals(o.get("can_resume"));
        renewalPrice = str(o, "renewal_price", null);
        paidOnce = Boolean.TRUE.equals(o.get("paid_once"));
        extendPlan = str(o, "extend_plan", null);
        renewPlan = str(o, "renew_plan", null);
        inUseOn = str(o, "in_use_on", null);
    }

    /**
     * Parses and checks a signed envelope for {@code deviceId}.
     *
     * @throws LicenseException if the signature fails or it is not for this device
     */
    static Entitlement verify(String envelope, String deviceId) throws LicenseException {
        try {
            // String.split drops trailing empty strings, so "abc." yields one part and is rejected
            // like any other count than two.
            String[] parts = envelope.split("\\.");
            if (parts.length != 2) throw new IllegalArgumentException("format");
            byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
            byte[] sig = Base64.getUrlDecoder().decode(parts[1]);
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(publicKey());
            s.update(payload);
            // The signature is checked before parsing, so unverified bytes never reach the JSON
            // parser.
            if (!s.verify(sig)) throw new IllegalArgumentException("signature");
            // A payload that is valid JSON but not an object fails this cast, and the catch below
            // turns it into a LicenseException.
            JSONObject o = (JSONObject) new JSONParser().parse(new String(payload, StandardCharsets.UTF_8));
            if (!"rackhatch".equals(o.get("iss")) || !deviceId.equals(o.get("dev"))) {
                throw new IllegalArgumentException("issuer or device");
            }
            return new Entitlement(envelope, o);
        } catch (Exception e) {
            throw new LicenseException(0, "invalid_token",
                "The license information could not be verified. Please sign in again.");
        }
    }

    private static PublicKey publicKey() throws Exception {
        // The stored key holds only the raw key bytes, and the fixed prefix wraps them in the
        // SubjectPublicKeyInfo form that X509EncodedKeySpec requires.
        byte[] raw = Base64.getDecoder().decode(AppInfo.LICENSE_PUBLIC_KEY);
        byte[] spki = new byte[ED25519_X509_PREFIX.length + raw.length];
        System.arraycopy(ED25519_X509_PREFIX, 0, spki, 0, ED25519_X509_PREFIX.length);
        System.arraycopy(raw, 0, spki, ED25519_X509_PREFIX.length, raw.length);
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki));
    }

    /** True when the app may be used at {@code now}: a live grant that the token is still fresh for. */
    boolean allowsUse(Instant now) {
        if (!(TRIAL.equals(kind) || PRO.equals(kind))) return false;
        // The end is exclusive: with until at 10:00 and now at 10:00, isBefore is false and use is
        // denied.
        if (until == null || !now.isBefore(until)) return false;
        // This check is separate from the grant end, so even a long grant stops working once the
        // token itself expires.
        if (!now.isBefore(expires)) return false;
        return true;
    }

    /** True when the grant never ends (encoded as a far-future date). */
    boolean hasNoEndDate() {
        // The year is read in UTC, so the result does not depend on the device's time zone.
        return until != null && until.atZone(ZoneOffset.UTC).getYear() >= 2099;
    }

    boolean isPro() { return PRO.equals(kind); }
    boolean isTrial() { return TRIAL.equals(kind); }

    private static String str(JSONObject o, String k, String fallback) {
        Object v = o.get(k);
        return v == null ? fallback : v.toString();
    }

    private static long num(JSONObject o, String k) {
        // Any Number is accepted, so a fractional JSON value such as 1.9 is truncated to 1.
        return o.get(k) instanceof Number n ? n.longValue() : 0L;
    }

    private static Instant instant(String s) {
        try { return s == null ? null : Instant.parse(s); } catch (Exception e) { return null; }
    }
}
