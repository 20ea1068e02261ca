/*
 * Tests LicenseManager on paths that involve no valid signed token: start-up and settings
 * activation against StandInServer's refusing licence endpoint, token decoding, claim checks,
 * status built from stored prefs, and the monotonic clock. reset() starts the server, binds the
 * singleton to this test's application, and clears every static the manager keeps: prefs, token
 * cache, clock fields, the refresh time and the initialized flag. tampered is forced false for
 * each test and set back to true afterwards. The tests then use the shared instance m, call
 * statics directly, and read activity text through text().
 */
package app.tordavio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;
import app.tordavio.ui.LicenseManager;
import app.tordavio.ui.LicenseState;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** Licence: refusal paths against the refusing stand-in, token and claim rules, status and clock. No token is signed here. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    final Application app = RuntimeEnvironment.getApplication();
    LicenseManager m; // its HTTP client is built after the stand-in has set the trust store

    @Before
    public void reset() throws Exception {
        StandInServer.start(); // here, not in @BeforeClass (TLS before Conscrypt)
        // The shared instance; every test goes through this one object.
        m = LicenseManager.instance;
        // A device id, so two of the three local fingerprints exist (Robolectric has no DRM id).
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c8a1f0e2d3b4a69");
        // Cleared before init so the manager is bound to this test's application.
        LicenseManager.context = null;
        LicenseManager.init(app);
        LicenseManager.tampered = false; // no signing certificate under Robolectric; the refusal path needs this
        LicenseManager.getPrefs().edit().clear().commit();
        LicenseManager.tokenCache.clear();
        // Zeroing the anchor, offset and last-save fields makes getMonoTime start from stored
        // prefs only.
        LicenseManager.monoAnchor = LicenseManager.monoOffset = LicenseManager.monoLastElapsed = LicenseManager.monoLastSave = 0L;
        LicenseManager.lastRefresh = 0L;
        LicenseManager.initialized = false;
        LockActivity.active = false;
    }

    @After
    public void restore() {
        // Set back to true so later tests find the same value they would have without this class's
        // reset.
        LicenseManager.tampered = true;
        LockActivity.active = false;
    }

    @Test
    public void startEndsOnLockScreenWithNoLicenceTextAfterRefusal() throws Exception {
        // The call count before launch lets the test show that this start actually asked the
        // licence endpoint.
        int calls = StandInServer.licence.calls;
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        Intent lock = null;
        // Polls for up to 200 rounds of 50 ms, skipping any other started activities, until the
        // lock screen's intent appears.
        for (int i = 0; i < 200 && lock == null; i++) {
            StartApp.settle(50);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(LockActivity.class.getName())) lock = next;
        }
        assertNotNull("lock screen not started", lock);
        Activity a = Robolectric.buildActivity(LockActivity.class, lock).setup().get();
        // Gives the lock screen's own request time to be refused before its text is read.
        StartApp.settle(1500);
        assertTrue(StandInServer.licence.calls > calls);
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.lock_title_activate), text(a, R.id.title));
        assertEquals(a.getString(R.string.lock_trial_unavailable), text(a, R.id.message));
        // A refusal stores nothing, so the status stays UNKNOWN and does not become EXPIRED.
        assertEquals(LicenseState.UNKNOWN, m.getStatus().state);
    }

    @Test
    public void activatingKeyInSettingsShowsRefusalReason() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText key = s.findViewById(R.id.licenseKeyInput);
        // With an empty field the prompt to enter a key is shown.
        s.findViewById(R.id.licenseSubmitButton).performClick();
        assertEquals(s.getString(R.string.license_enter_key), text(s, R.id.tvResult));

        key.setText("ABCDE-12345-FGHIJ");
        s.findViewById(R.id.licenseSubmitButton).performClick();
        // The activating text is shown at once; the loop below waits for up to 10 s for it to
        // change.
        assertEquals(s.getString(R.string.license_activating), text(s, R.id.tvResult));
        for (int i = 0; i < 200 && text(s, R.id.tvResult).equals(s.getString(R.string.license_activating)); i++) StartApp.settle(50);
        assertEquals(s.getString(R.string.license_reason_key_not_found), text(s, R.id.tvResult));
        assertEquals("ABCDE-12345-FGHIJ", key.getText().toString()); // kept for correction
        assertFalse(m.isActive());

        // With tampered set, the refusal reason appears after only the main looper has been idled.
        LicenseManager.tampered = true;
        s.findViewById(R.id.licenseSubmitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s.getString(R.string.license_reason_tampered), text(s, R.id.tvResult));
    }

    @Test
    public void decodeTokenRefusesMalformedUnknownKeyAndBadSignature() throws Exception {
        // Both built-in public keys parse, so a known key id reaches signature verification.
        assertEquals(2, ((Map<?, ?>) LicenseManager.publicKeyMap.getValue()).size());
        // A fixed, well-formed 64-byte signature, so each refusal below comes from the format, the
        // key id or verification.
        String sig = b64(new byte[64]);
        String claims = "{\"typ\":\"machine\",\"product\":\"pocket-tv\",\"v\":2,\"kid\":";
        // A token is "MPL2." + base64url claims + "." + signature, and each entry breaks one part:
        // none, empty, no dots, no signature, the MPL1 prefix, a fourth part, claims that will not
        // decode, claims that are not JSON, an unknown kid, a signature that does not verify, and
        // a 3-byte signature.
        String[] refused = {
            null, "", "garbage", "MPL2." + b64(claims + "\"mp-2026-1\"}"),
            "MPL1." + b64(claims + "\"mp-2026-1\"}") + "." + sig,
            "MPL2." + b64(claims + "\"mp-2026-1\"}") + "." + sig + ".extra",
            "MPL2.%%%." + sig, "MPL2." + b64("not json") + "." + sig,
            "MPL2." + b64(claims + "\"mp-2099-9\"}") + "." + sig, // unknown key id
            "MPL2." + b64(claims + "\"mp-2026-1\"}") + "." + sig, // bad signature
            "MPL2." + b64(claims + "\"mp-2026-2\"}") + "." + b64(new byte[3]), // bad signature
        };
        for (String token : refused) assertNull(token, m.decodeToken(token));
    }

    @Test
    public void verifyClaimsNeedsTypeProductInstallAndTwoFingerprints() throws Exception {
        // Three local fingerprints; the third is empty because Robolectric provides no DRM id.
        JSONArray local = new JSONArray(LicenseManager.getFingerprints());
        assertEquals(3, local.length());
        assertEquals("", local.getString(2));
        // Claims whose fp holds two of the local values plus one foreign value, which is enough to
        // pass.
        JSONObject c = new JSONObject().put("typ", "trial").put("product", "pocket-tv")
            .put("iid", LicenseManager.getInstallId()).put("fp", new JSONArray().put(local.get(0)).put(local.get(1)).put("other"));
        // The typ in the claims must equal the type asked for.
        assertTrue(LicenseManager.verifyClaims("trial", c));
        assertFalse(LicenseManager.verifyClaims("machine", c));
        assertFalse(LicenseManager.verifyClaims("trial", null));
        // Only one filled fingerprint matches; the empty local DRM id never counts.
        assertFalse(LicenseManager.verifyClaims("trial", new JSONObject(c.toString()).put("fp", new JSONArray().put("x").put(local.get(1)).put(""))));
        assertFalse(LicenseManager.verifyClaims("trial", new JSONObject(c.toString()).put("fp", null)));
        assertFalse(LicenseManager.verifyClaims("trial", new JSONObject(c.toString()).put("product", "other-app")));
        assertFalse(LicenseManager.verifyClaims("trial", new JSONObject(c.toString()).put("iid", "another-install")));
    }

    @Test
    public void statusFromStoredValues() {
        // Fresh prefs with nothing stored give UNKNOWN.
        assertEquals(LicenseState.UNKNOWN, m.getStatus().state);
        // Unverified tokens count for nothing.
        LicenseManager.getPrefs().edit().putString("machine", "MPL2.e30.AAAA").putString("trial", "junk").putString("lid", "L1").commit();
        // Stored values that do not decode give EXPIRED with no expiry, not UNKNOWN.
        assertEquals(LicenseState.EXPIRED, m.getStatus().state);
        assertEquals(0L, m.getStatus().expiresAt);
        LicenseManager.getPrefs().edit().putLong("ended", 1_700_000_000_000L).commit();
        LicenseManager.clearLicense();
        assertEquals(LicenseState.EXPIRED, m.getStatus().state); // "ended" outlives the cleared licence
        // The status reports the stored "ended" time as expiresAt.
        assertEquals(1_700_000_000_000L, m.getStatus().expiresAt);
        assertFalse(m.isActive());
        LicenseManager.tampered = true;
        // tampered outranks every stored value.
        assertEquals(LicenseState.TAMPERED, m.getStatus().state);
    }

    @Test
    public void monotonicClockIgnoresWallClockAndFollowsServerTime() {
        // A saved value a day ahead of the wall clock; getMonoTime never goes below what was
        // saved.
        long saved = System.currentTimeMillis() + 86_400_000L; // the device clock was set back a day
        LicenseManager.getPrefs().edit().putLong("mono", saved).commit();
        long first = m.getMonoTime();
        assertTrue(first >= saved);
        // Robolectric's clock moves 40 s, so the result lies between 40 s and under 60 s past the
        // saved value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        long later = m.getMonoTime();
        assertTrue(later >= saved + 40_000L && later < saved + 60_000L);
        // 40 s is more than 30 s since the last save, so this read wrote the value back.
        assertEquals(later, LicenseManager.getPrefs().getLong("mono", 0L)); // saved at most every 30 s

        // Whole seconds with Z parse; a fractional second gives 0, and 0 is the value
        // updateMonoOffset ignores.
        long server = LicenseManager.parseIsoTime("2030-01-01T00:00:00Z");
        assertEquals(0L, LicenseManager.parseIsoTime("2030-01-01T00:00:00.5Z"));
        m.updateMonoOffset(server);
        assertEquals(server, m.getMonoTime());
        m.updateMonoOffset(0L); // no server time: unchanged
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After the offset is set, the clock runs from server time with elapsed time, 5 s here.
        assertEquals(server + 5_000L, m.getMonoTime());
    }

    static String b64(String s) {
        return b64(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * URL-safe alphabet without padding or line breaks, the encoding the token parts use.
     */
    static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Current text of a TextView in the given activity.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
