/*
 * Keeps the app's license state in shared preferences and derives it from signed tokens. init must
 * run first: it stores the application context that getPrefs and the signature check need, and it
 * marks the process tampered when the build is debuggable or the signing certificate digest does
 * not match. Tokens are split into three dot-separated parts, verified with EdDSA against a key
 * chosen by the header's kid, and cached; their claims are then matched against the install id and
 * device fingerprints. getStatus combines machine and trial tokens with a clock anchored to server
 * time, and activation and refresh run on background threads that report back through the main
 * looper.
 */
package app.tordavio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import kotlin.io.CloseableKt;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.i2p.crypto.eddsa.EdDSAEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiResponse;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.RequestBody;
import kotlin.text.StringsKt;
import java.nio.charset.StandardCharsets;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.ResponseBody;
import app.licensing.ActivationTask;
import N1.LicenseStatus;
import kotlin.LazyKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.Lazy;
import kotlin.collections.ArraysKt;

public final class LicenseManager {
    public static final LicenseManager instance = new LicenseManager();
    private static final String PREFS = "tordavio_license";
    public static Context context;
    public static final MediaType jsonMediaType;
    public static final OkHttpClient httpClient;
    public static final ArrayList reservedList = new ArrayList();
    /**
     * Maps each token string seen by decodeToken to its verified header JSON, or to null when
     * verification failed, so each token is verified once per process.
     */
    public static final HashMap tokenCache = new HashMap();
    /**
     * Lazily built map from key id to public key, read by decodeToken.
     */
    public static final Lazy publicKeyMap;
    /**
     * Lazily computed list of device fingerprints; verifyClaims reads its first three entries.
     */
    public static final Lazy fingerprintList;
    /**
     * Server time in milliseconds at the moment monoAnchor was taken; only updateMonoOffset sets
     * it.
     */
    public static volatile long monoOffset;
    /**
     * elapsedRealtime when the server time was recorded. Zero means no server time has been seen
     * in this process, so getMonoTime falls back to the saved value.
     */
    public static volatile long monoAnchor;
    /**
     * elapsedRealtime at the previous fallback read of getMonoTime, used to add the time that has
     * passed since then.
     */
    public static volatile long monoLastElapsed;
    /**
     * elapsedRealtime of the last write of the fallback clock to preferences, which limits writes
     * to one per 30 seconds.
     */
    public static volatile long monoLastSave;

    /**
     * True while a refresh thread runs; refresh then only posts the callback instead of starting
     * another thread.
     */
    public static volatile boolean refreshing;
    /**
     * elapsedRealtime of the last refresh. refresh treats zero as never refreshed and refreshes.
     */
    public static volatile long lastRefresh;
    public static volatile Function0 pendingCallback;
    /**
     * Set by init. When true, getStatus reports TAMPERED, activation fails at once and refresh
     * never starts.
     */
    public static volatile boolean tampered;
    public static volatile boolean initialized;

    static {
        MediaType type = null;
        type = MediaType.get("application/json; charset=utf-8");
        jsonMediaType = type;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        Intrinsics.checkNotNullParameter(unit, "unit");
        // Connect within 10 s, read within 15 s, and cap each whole call at 25 s, so a blocking
        // call on an activation or refresh thread ends in bounded time.
        builder.connectTimeout(10L, unit);
        builder.readTimeout(15L, unit);
        builder.callTimeout(25L, unit);
        httpClient = new OkHttpClient(builder);

        publicKeyMap = LazyKt.lazy(DeviceInfoSource.PUBLIC_KEYS);
        fingerprintList = LazyKt.lazy(DeviceInfoSource.DEVICE_ID);
    }

    public static void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Only the first call has effect; later calls keep the context and tamper flag from that
        // call.
        if (instance.context != null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
        instance.context = appContext;
        boolean debuggable = (appContext.getApplicationInfo().flags & 2) != 0;
        // a debuggable build counts as tampered; otherwise the signing certificate decides
        boolean verified = !debuggable && verifySignature();
        tampered = !verified;
    }

    /**
     * Returns true only if the hex SHA-256 digest of every signing certificate equals the expected
     * value. No signatures, or any exception, returns false.
     */
    private static boolean verifySignature() {
        String expected = "45e5ae236838494e136af11490c30eb4fecdeece79ac68081a78e174092b5642";
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        // Lowercased with the root locale so the comparison does not depend on the letter case of
        // the constant.
        expected = expected.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(expected, "toLowerCase(...)");
        if ((expected.length() == 0)) {
            return true;
        }
        try {
            Context appContext = context;
            if (appContext == null) {
                Intrinsics.throwUninitializedPropertyAccessException("app");
                throw null;
            }
            PackageManager pm = appContext.getPackageManager();
            Signature[] signatures;
            // API 28 and later read SigningInfo through GET_SIGNING_CERTIFICATES. With several
            // signers, the current APK signers are checked; otherwise the whole certificate
            // history is checked, so each past certificate must match as well.
            if (Build.VERSION.SDK_INT >= 28) {
                Context appContext2 = context;
                if (appContext2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("app");
                    throw null;
                }
                SigningInfo signingInfo = pm.getPackageInfo(appContext2.getPackageName(), 134217728).signingInfo;
                if (signingInfo == null) {
                    signatures = new Signature[0];
                } else if (signingInfo.hasMultipleSigners()) {
                    signatures = signingInfo.getApkContentsSigners();
                } else {
                    signatures = signingInfo.getSigningCertificateHistory();
                }
            } else {
                Context appContext3 = context;
                if (appContext3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("app");
                    throw null;
                }
                // Older releases read the legacy signatures array through GET_SIGNATURES.
                Signature[] sigs = pm.getPackageInfo(appContext3.getPackageName(), 64).signatures;
                if (sigs == null) {
                    sigs = new Signature[0];
                }
                signatures = sigs;
            }
            Intrinsics.checkNotNull(signatures);
            if ((signatures.length == 0)) {
                return false;
            }
            // A single mismatching certificate fails the whole check.
            for (Signature signature : signatures) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(signature.toByteArray());
                Intrinsics.checkNotNullExpressionValue(hash, "digest(...)");
                String actual = ArraysKt.joinToString(hash, "", "", "", -1, "...", ValueConverter.HEX_BYTE);
                if (!Intrinsics.areEqual(actual, expected)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * When tampered, posts an immediate failure through ResultReporter. Otherwise it runs
     * ActivationTask on a new thread named license-activate, which gets the main-thread handler
     * for reporting the result.
     */
    public static void activateAsync(String token, Function1 callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (tampered) {
            handler.post(new ResultReporter(callback, 0));
            return;
        }
        ThreadsKt.thread(true, false, null, "license-activate", -1, new ActivationTask(token, handler, callback, 1));
    }

    /**
     * Stores a machine token only after its signature and claims check out. The token's srvTime
     * re-anchors the clock, and its lid and license expiry lexp are saved so that getStatus can
     * still report EXPIRED later.
     */
    public static final boolean activate(String token) {
        LicenseManager manager = instance;
        JSONObject claims = manager.decodeToken(token);
        if (!verifyClaims("machine", claims)) {
            return false;
        }
        Intrinsics.checkNotNull(claims);
        manager.updateMonoOffset(parseIsoTime(claims.optString("srvTime")));
        getPrefs().edit()
            .putString("machine", token)
            .putString("lid", claims.optString("lid"))
            .putLong("ended", parseIsoTime(claims.optString("lexp")))
            .apply();
        return true;
    }

    /**
     * Checks in order: the tamper flag; a valid machine token that is before both its exp and its
     * lexp plus grace; a valid trial token; then leftover lid or ended values. The first check
     * that applies wins, and if none applies the result is UNKNOWN.
     */
    public final LicenseStatus getStatus() {
        if (tampered) {
            return new LicenseStatus(LicenseState.TAMPERED, 0L);
        }
        long now = getMonoTime();
        SharedPreferences prefs = getPrefs();
        JSONObject machine = decodeToken(prefs.getString("machine", null));
        if (verifyClaims("machine", machine)) {
            Intrinsics.checkNotNull(machine);
            long lexp = parseIsoTime(machine.optString("lexp"));
            // graceDays is converted from days to milliseconds. For example, lexp at T with
            // graceDays 3 gives graceEnd T + 259,200,000. A missing graceDays reads as 0, so the
            // license ends at lexp.
            long grace = machine.optInt("graceDays") * 86_400_000L;
            long graceEnd = lexp + grace;
            // A machine token past either limit does not return here, so the trial and leftover
            // checks still run.
            if (now < parseIsoTime(machine.optString("exp")) && now < graceEnd) {
                long ended = parseIsoTime(machine.optString("lexp"));
                return new LicenseStatus(LicenseState.LICENSED, ended);
            }
        }
        JSONObject trial = decodeToken(prefs.getString("trial", null));
        if (verifyClaims("trial", trial)) {
            Intrinsics.checkNotNull(trial);
            long exp = parseIsoTime(trial.optString("exp"));
            // An unexpired trial reports TRIAL; once past its exp, it reports EXPIRED with that
            // time.
            return now < exp
                ? new LicenseStatus(LicenseState.TRIAL, exp)
                : new LicenseStatus(LicenseState.EXPIRED, exp);
        }
        // A saved lid or ended means a license existed, so the result is EXPIRED with the saved
        // end time, or 0 if only lid is present.
        if (prefs.contains("lid") || prefs.contains("ended")) {
            long ended = prefs.getLong("ended", 0L);
            return new LicenseStatus(LicenseState.EXPIRED, ended);
        }
        return new LicenseStatus(LicenseState.UNKNOWN, 0L);
    }

    public final boolean isActive() {
        LicenseState state = (LicenseState) getStatus().state;
        return state == LicenseState.TRIAL || state == LicenseState.LICENSED;
    }

    /**
     * Starts a background refresh only when not tampered and when one of these holds: the refresh
     * is forced, the last refresh is more than six hours old (21,600,000 ms) or never ran, or the
     * status is UNKNOWN. In every other case the callback, if given, is only posted to the main
     * thread.
     */
    public final void refresh(boolean force, Function0 callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        boolean recent = (SystemClock.elapsedRealtime() - lastRefresh) < 21_600_000L && lastRefresh != 0L;
        if (refreshing) {
            if (callback != null) {
                // While a refresh is running, the callback is posted right away rather than
                // waiting for that refresh to finish.
                handler.post(new DeferredCallback(callback, 0));
            }
            return;
        }
        if (!tampered && (force || !recent || (LicenseState) getStatus().state == LicenseState.UNKNOWN)) {
            // Set before the thread starts, so later calls see a refresh in progress.
            refreshing = true;
            ThreadsKt.thread(true, false, null, "license-refresh", -1, new BackgroundTask(handler, 0, callback));
            return;
        }
        if (callback != null) {
            handler.post(new DeferredCallback(callback, 1));
        }
    }

    // Clock anchored to the last server time, so that changing the device clock does not extend a license
    public final long getMonoTime() {
        synchronized (this) {
            long elapsed = SystemClock.elapsedRealtime();
            // After updateMonoOffset, the time is server time plus the time elapsed since the
            // anchor. For example, offset 1,000,000 anchored at elapsed 5,000 gives 1,002,000 at
            // elapsed 7,000.
            if (monoAnchor != 0L) {
                return elapsed - monoAnchor + monoOffset;
            }
            SharedPreferences prefs = getPrefs();
            long saved = prefs.getLong("mono", 0L);
            // Without an anchor, the saved value advances by the elapsed time since the last read,
            // and the wall clock is used if it is later. The very first read adds nothing because
            // monoLastElapsed is still 0.
            long elapsedSinceLast = monoLastElapsed != 0L ? elapsed - monoLastElapsed : 0L;
            monoLastElapsed = elapsed;
            long mono = Math.max(saved + elapsedSinceLast, System.currentTimeMillis());
            long sinceSave = elapsed - monoLastSave;
            // Writes at most once per 30 seconds. Because monoLastSave starts at 0, the first read
            // writes once the device has been up for more than 30 s.
            if (sinceSave > 30_000L) {
                monoLastSave = elapsed;
                prefs.edit().putLong("mono", mono).apply();
            }
            return mono;
        }
    }

    public static SharedPreferences getPrefs() {
        Context appContext = context;
        if (appContext == null) {
            Intrinsics.throwUninitializedPropertyAccessException("app");
            throw null;
        }
        SharedPreferences sp = appContext.getSharedPreferences(PREFS, 0);
        return sp;
    }

    /**
     * Creates and saves a random UUID on the first call, so later calls and the iid claim in
     * tokens compare against the same value.
     */
    public static String getInstallId() {
        SharedPreferences prefs = getPrefs();
        String id = prefs.getString("iid", null);
        if (id == null) {
            String uuid = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(uuid, "toString(...)");
            String newId = uuid;
            getPrefs().edit().putString("iid", newId).apply();
            return newId;
        }
        return id;
    }

    public static List getFingerprints() {
        return (List) fingerprintList.getValue();
    }

    /**
     * Ignores non-positive times, which parseIsoTime returns for missing or bad strings, so a
     * token without srvTime leaves the clock unchanged.
     */
    public final synchronized void updateMonoOffset(long serverTime) {
        if (serverTime <= 0) {
            return;
        }
        monoOffset = serverTime;
        monoAnchor = SystemClock.elapsedRealtime();
        monoLastElapsed = monoAnchor;
        getPrefs().edit().putLong("mono", serverTime).apply();
    }

    /**
     * Returns the decoded header JSON only when the token has exactly three parts starting with
     * MPL2, the header's v is 2, and the signature over "MPL2." plus the header part verifies with
     * the key named by kid. Every other case yields null.
     */
    public final synchronized JSONObject decodeToken(String token) {
        if (token == null) {
            return null;
        }
        if ((token.length() == 0)) {
            return null;
        }
        // Cached nulls are returned too, so a token that failed is not verified again.
        if (tokenCache.containsKey(token)) {
            return (JSONObject) tokenCache.get(token);
        }
        JSONObject result = null;
        try {
            List parts = StringsKt.split(StringsKt.trim((CharSequence) token).toString(), new String[]{"."}, false, 0);
            if (parts.size() == 3 && Intrinsics.areEqual(parts.get(0), "MPL2")) {
                // Flag 11 is URL_SAFE | NO_WRAP | NO_PADDING.
                byte[] headerBytes = Base64.decode((String) parts.get(1), 11);
                Intrinsics.checkNotNullExpressionValue(headerBytes, "decode(...)");
                String header = new String(headerBytes, StandardCharsets.UTF_8);
                JSONObject headerJson = new JSONObject(header);
                Map map = (Map) publicKeyMap.getValue();
                String kid = headerJson.optString("kid");
                PublicKey publicKey = (PublicKey) map.get(kid);
                if (publicKey != null && headerJson.optInt("v") == 2) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-512");
                    java.security.Signature verifier = new EdDSAEngine(digest);
                    verifier.initVerify(publicKey);
                    String signingInput = "MPL2." + parts.get(1);
                    byte[] inputBytes = signingInput.getBytes(StandardCharsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(inputBytes, "getBytes(...)");
                    verifier.update(inputBytes);
                    byte[] sigBytes = Base64.decode((String) parts.get(2), 11);
                    if (verifier.verify(sigBytes)) {
                        result = headerJson;
                    }
                }
            }
        } catch (Exception e) {
            // fall through
        }
        tokenCache.put(token, result);
        return result;
    }

    /**
     * Claims must name the expected typ, the fixed product and this install's id, and must carry
     * an fp array. At least two of the first three local fingerprints must also equal the entries
     * at the same positions. For example, local [a, "", c] against [a, b, c] gives 2 matches and
     * passes; an empty local entry never counts as a match.
     */
    public static boolean verifyClaims(String expectedType, JSONObject claims) {
        if (claims == null) {
            return false;
        }
        if (!Intrinsics.areEqual(claims.optString("typ"), expectedType)) {
            return false;
        }
        if (!Intrinsics.areEqual(claims.optString("product"), "pocket-tv")) {
            return false;
        }
        if (!Intrinsics.areEqual(claims.optString("iid"), getInstallId())) {
            return false;
        }
        JSONArray fpClaims = claims.optJSONArray("fp");
        if (fpClaims == null) {
            return false;
        }
        int matches = 0;
        List fingerprints = getFingerprints();
        for (int i = 0; i < 3; i++) {
            String fingerprint = (String) fingerprints.get(i);
            if ((fingerprint.length() > 0)
                && Intrinsics.areEqual(fingerprint, fpClaims.optString(i))) {
                matches++;
            }
        }
        return matches >= 2;
    }

    /**
     * Runs CallbackRunner with mode 1 on the main thread, whichever thread calls this.
     */
    public static final void postToMain() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new CallbackRunner(1));
    }

    /**
     * Removes the machine token, lid and hint but keeps ended. If ended was saved, getStatus then
     * reports EXPIRED unless a trial token is valid.
     */
    public static final void clearLicense() {
        SharedPreferences prefs = getPrefs();
        prefs.edit().remove("machine").remove("lid").remove("hint").apply();
    }

    /**
     * Request body identifying this install: the product, install id, fingerprint list and app
     * version.
     */
    public static final JSONObject buildRequestBody() throws JSONException {
        return new JSONObject()
            .put("product", "pocket-tv")
            .put("iid", getInstallId())
            .put("fp", new JSONArray(getFingerprints()))
            .put("appVersion", "1.6.0");
    }

    /**
     * Sends the body as a JSON POST to the fixed host plus path and blocks until the reply
     * arrives. A reply that is not JSON gives a null json in ApiResponse, while network failures
     * are thrown as IOException.
     */
    public static final ApiResponse postJson(String path, JSONObject body) throws java.io.IOException {
        Request.Builder builder = new Request.Builder();
        builder.url("https://vendor.example".concat(path));
        builder.header("User-Agent", "TordaVio/1.6.0");
        String bodyStr = body.toString();
        Intrinsics.checkNotNullExpressionValue(bodyStr, "toString(...)");
        Charset charset = StandardCharsets.UTF_8;
        MediaType mediaType = jsonMediaType;
        // If the media type declares no charset, UTF-8 is appended and used; otherwise the
        // declared charset encodes the body.
        if (mediaType != null) {
            Charset declared = mediaType.charset(null);
            if (declared == null) {
                String typeStr = mediaType + "; charset=utf-8";
                Intrinsics.checkNotNullParameter(typeStr, "<this>");
                mediaType = null;
                try {
                    mediaType = MediaType.parse(typeStr);
                } catch (IllegalArgumentException e) {
                    // fall through
                }
            } else {
                charset = declared;
            }
        }
        byte[] bytes = bodyStr.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        int length = bytes.length;
        RequestBody requestBody = RequestBody.create(bytes, mediaType, 0, length);
        builder.method("POST", requestBody);
        Request request = builder.build();
        OkHttpClient client = httpClient;
        Call call = client.newCall(request);
        Response response = call.execute();
        ApiResponse result;
        // The response is closed on both normal and exceptional exit. On an exception,
        // closeFinally attaches any close failure to the original exception.
        try {
            ResponseBody body2 = response.body();
            String respStr = body2 != null ? body2.string() : "";
            JSONObject json = null;
            try {
                json = new JSONObject(respStr);
            } catch (Exception e) {
                // fall through
            }
            result = new ApiResponse(response.code(), json);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(response, th);
            }
        }
        CloseableKt.closeFinally(response, null);
        return result;
    }

    /**
     * Parses only the form yyyy-MM-ddTHH:mm:ssZ, in UTC, to epoch milliseconds. Null, empty or
     * unparsable input gives 0; for example, 1970-01-01T00:00:01Z gives 1000.
     */
    public static long parseIsoTime(String value) {
        if (value == null) {
            return 0L;
        }
        if ((value.length() == 0)) {
            return 0L;
        }
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            TimeZone tz = TimeZone.getTimeZone("UTC");
            dateFormat.setTimeZone(tz);
            Date date = dateFormat.parse(value);
            long result = 0L;
            if (date != null) {
                result = date.getTime();
            }
            return result;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Hex SHA-256 of the input's UTF-8 bytes. Any failure is rethrown unchecked through
     * sneakyThrow.
     */
    public static String sha256Hex(String input) {
        try {
            Charset charset = StandardCharsets.UTF_8;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = input.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] hash = md.digest(bytes);
            Intrinsics.checkNotNullExpressionValue(hash, "digest(...)");
            String hex = ArraysKt.joinToString(hash, "", "", "", -1, "...", ValueConverter.HEX_BYTE_2);
            return hex;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
