/*
 * Turns the result of a license call into a status text on the settings screen, then refreshes
 * that screen's status. The constructor's argument order decides the kind and so the expected
 * argument. The (activity, view) order makes kind 0, which takes a nullable error code. The (view,
 * activity) order makes kind 1, which takes a Boolean and is what the license release click
 * builds.
 */
package app.tordavio.ui;

import android.widget.EditText;
import android.widget.TextView;

import app.tordavio.SettingsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class LicenseStatusCallback extends Lambda implements Function1 {

    /**
     * Chooses the branch in invoke; only the constructors set it.
     */
    public final int kind;

    public final TextView statusView;

    public final SettingsActivity activity;

    /**
     * Kind 1: invoke expects a non-null Boolean.
     */
    public LicenseStatusCallback(TextView textView, SettingsActivity settingsActivity) {
        super(1);
        this.kind = 1;
        this.statusView = textView;
        this.activity = settingsActivity;
    }

    /**
     * Kind 0: invoke expects a String error code, or null for success.
     */
    public LicenseStatusCallback(SettingsActivity settingsActivity, TextView textView) {
        super(1);
        this.kind = 0;
        this.activity = settingsActivity;
        this.statusView = textView;
    }

    @Override
    public final Object invoke(Object obj) {
        SettingsActivity settingsActivity = this.activity;
        TextView textView = this.statusView;
        switch (this.kind) {
            case 0:
                // obj is the error code of the activation, null on success
                String error = (String) obj;
                // Skips all view work once the activity is finishing, so a late result doesn't
                // touch a screen being torn down; kind 1 has no such check.
                if (!settingsActivity.isFinishing()) {
                    String message;
                    if (error != null) {
                        // Known codes map to fixed messages; KEY_NOT_FOUND, PRODUCT_MISMATCH and
                        // VALIDATION all share one message resource.
                        switch (error) {
                            case "LICENSE_EXPIRED":
                                message = settingsActivity.getString(2131755161);
                                break;
                            case "SEAT_TAKEN":
                                message = settingsActivity.getString(2131755167);
                                break;
                            case "NETWORK":
                                message = settingsActivity.getString(2131755163);
                                break;
                            case "KEY_NOT_FOUND":
                                message = settingsActivity.getString(2131755162);
                                break;
                            case "PRODUCT_MISMATCH":
                                message = settingsActivity.getString(2131755162);
                                break;
                            case "TAMPERED":
                                message = settingsActivity.getString(2131755175);
                                break;
                            case "LICENSE_REVOKED":
                                message = settingsActivity.getString(2131755166);
                                break;
                            case "VALIDATION":
                                message = settingsActivity.getString(2131755162);
                                break;
                            case "RATE_LIMITED":
                                message = settingsActivity.getString(2131755165);
                                break;
                            default:
                                // Any unlisted code falls back to a formatted message that takes
                                // the raw code as its argument, so the code itself shows up in the
                                // text.
                                message = settingsActivity.getString(2131755164, error);
                                break;
                        }
                    } else {
                        message = settingsActivity.getString(2131755171);
                    }
                    textView.setText(message);
                    // Only success clears the input field, so after a failure its text stays for
                    // another try.
                    if (error == null) {
                        ((EditText) settingsActivity.findViewById(2131361977)).setText("");
                    }
                    settingsActivity.updateStatus();
                }
                return Unit.INSTANCE;
            default:
                // True and false choose between two messages; the false message is the same
                // resource used for the NETWORK error above.
                textView.setText(((Boolean) obj).booleanValue() ? 2131755173 : 2131755163);
                settingsActivity.updateStatus();
                return Unit.INSTANCE;
        }
    }
}
