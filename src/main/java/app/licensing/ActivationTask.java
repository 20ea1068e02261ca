/*
 * Runs one of two deferred jobs, chosen by $type, as a no-argument Kotlin function. Type 1
 * activates a license key over the network, saves a short key hint on success and posts the
 * outcome through a Handler to a callback. Any other type starts a stream on a PlayerActivity only
 * if it is still current and the license is active.
 */
package app.licensing;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import app.tordavio.PlayerActivity;


import app.tordavio.ui.LicenseManager;

import tasks.MessageRunnable;

import api.ApiResponse;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.Locale;
import kotlin.Unit;

import org.json.JSONObject;

public final class ActivationTask extends Lambda implements Function0 {

    // Selects which body invoke() runs.
    public final int $type;
    /**
     * For type 1 these are the key String, the Handler and the callback; otherwise they are the
     * PlayerActivity, the expected language and the stream argument.
     */
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    public ActivationTask(Object arg1, Object arg2, Object arg3, int type) {
        super(0);
        this.$type = type;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    @Override
    public final Object invoke() {
        switch ($type) {
            case 1:
                // Stays null only on successful activation, so null is what gets posted then.
                String error = null;
                try {
                    JSONObject request = LicenseManager.buildRequestBody().put("key", StringsKt.trim((CharSequence) (String) arg1).toString()).put("dbid", LicenseManager.sha256Hex("db:".concat(LicenseManager.getInstallId()))).put("role", "primary");
                    Intrinsics.checkNotNullExpressionValue(request, "put(...)");
                    ApiResponse response = LicenseManager.postJson("/api/lisans/v2/etkinlestir", request);
                    JSONObject json = (JSONObject) response.body;
                    String machine = json != null ? json.optString("machine") : null;
                    if (machine == null) {
                        machine = "";
                    }
                    // Short-circuit order means LicenseManager.activate runs only after a 200
                    // status with a non-empty machine value.
                    if (response.code != 200 || machine.length() <= 0 || !LicenseManager.activate(machine)) {
                        JSONObject errorBody = (JSONObject) response.body;
                        if (errorBody != null) {
                            String code = errorBody.optString("code");
                            if (code != null) {
                                // An empty code counts as missing, so status 403 with code ""
                                // reports HTTP_403.
                                if (code.length() == 0) {
                                    code = null;
                                }
                                if (code != null) {
                                    error = code;
                                }
                            }
                        }
                        if (error == null) {
                            error = "HTTP_" + response.code;
                        }
                    } else {
                        String trimmedKey = StringsKt.trim((CharSequence) (String) arg1).toString();
                        // Example: key " ab-cd e-fgh " trims and loses dashes and spaces to
                        // abcdefgh, take 5 gives abcde, stored as ABCDE.
                        String pin = StringsKt.replace(StringsKt.replace(trimmedKey, "-", "", false), " ", "", false);
                        SharedPreferences.Editor editor = LicenseManager.getPrefs().edit();
                        String prefix = StringsKt.take(pin, 5);
                        // ROOT keeps upper-casing independent of the device language.
                        Locale locale = Locale.ROOT;
                        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                        String upperCase = prefix.toUpperCase(locale);
                        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
                        editor.putString("hint", upperCase).apply();
                        // Uses the monotonic clock, which wall-clock changes don't shift.
                        LicenseManager.lastRefresh = SystemClock.elapsedRealtime();
                    }
                } catch (Exception e) {
                    // Any exception, including JSON or cast failures, is reported as NETWORK.
                    error = "NETWORK";
                }
                // The callback is posted on both paths, so it runs on the Handler's thread with
                // either null or an error code.
                LicenseManager.postToMain();
                ((Handler) arg2).post(new MessageRunnable((Function1) arg3, 8, error));
                return Unit.INSTANCE;
            default:
                PlayerActivity playerActivity = (PlayerActivity) arg1;
                String language = playerActivity.language;
                String expectedLanguage = (String) arg2;
                // Does nothing if the activity's language changed since this task was built or the
                // activity is finishing, so a stale request can't start a stream.
                if (Intrinsics.areEqual(language, expectedLanguage) && !playerActivity.isFinishing()) {
                    if (LicenseManager.instance.isActive()) {
                        playerActivity.startStream((String) arg3, expectedLanguage);
                    } else {
                        PlayerActivity.showStreamError(playerActivity);
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
