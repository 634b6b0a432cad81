/*
 * Checks LicenseManager against the licence server stub. A refused sign-in and a saved token
 * signed by an unknown key both leave use blocked. It also checks LicenseUI.remaining, which shows
 * the time left in its largest whole unit.
 */
package com.zalvolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class LicenseTest {

    @Test
    void signInRefusedByTheLicenceServerKeepsUseBlocked() throws Exception {
        Gui.licenseServer();
        LicenseStore.save(new LicenseStore.Saved(null, null, 0));
        LicenseManager lm = LicenseManager.get();
        lm.init();
        // The server refuses this sign-in with HTTP 403, carried in LicenseException.status.
        LicenseException refused = assertThrows(LicenseException.class, () -> lm.signIn("me@example.com", "secret"));
        assertEquals(403, refused.status);
        assertTrue(FriendlyErrors.forLine(refused).contains("refused"), refused.getMessage());
        assertFalse(lm.isSignedIn());
        assertFalse(lm.allowsUse());
        assertNull(lm.entitlement());
    }

    @Test
    void savedTokenSignedByAnotherKeyIsDroppedAtInit() throws Exception {
        Gui.licenseServer();
        // A token for this device with a far-off validity and exp an hour ahead, so only its
        // signature can make it invalid.
        String payload = "{\"iss\":\"rackhatch\",\"dev\":\"" + DeviceIdentity.id() + "\",\"kind\":\"pro\","
                + "\"until\":\"2099-01-01T00:00:00Z\",\"exp\":" + Instant.now().plusSeconds(3600).getEpochSecond() + "}";
        Signature signer = Signature.getInstance("Ed25519");
        // A freshly generated Ed25519 key, which the app cannot know, signs the payload.
        signer.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // Token layout: base64url payload, a dot, base64url signature, both without padding.
        String forged = url.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + url.encodeToString(signer.sign());
        LicenseStore.save(new LicenseStore.Saved("saved-session", forged, 0));

        LicenseManager lm = LicenseManager.get();
        lm.init();
        assertNull(lm.entitlement());
        assertFalse(lm.allowsUse());
        // The saved session survives while the token is dropped, so an online check is needed.
        assertTrue(lm.isSignedIn(), "the sealed session is read back");
        assertTrue(lm.needsOnlineCheck());
        // The dropped token is also removed from storage.
        assertNull(LicenseStore.load().token());
        // Signing out leaves no saved session for later tests.
        lm.signOut();
    }

    @Test
    void remainingTimeIsShortAndNeverNegative() {
        // Whole units rounded down: 3 days 5 h shows 3 days, 30 h shows 1 day, 5 h 59 min shows 5
        // h.
        assertEquals("3 days", LicenseUI.remaining(Duration.ofDays(3).plusHours(5)));
        assertEquals("1 day", LicenseUI.remaining(Duration.ofHours(30)));
        assertEquals("5 h", LicenseUI.remaining(Duration.ofMinutes(5 * 60 + 59)));
        assertEquals("12 min", LicenseUI.remaining(Duration.ofMinutes(12)));
        // A negative duration shows as 0 min.
        assertEquals("0 min", LicenseUI.remaining(Duration.ofMinutes(-40)));
    }
}
