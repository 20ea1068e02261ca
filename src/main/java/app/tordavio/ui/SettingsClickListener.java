/*
 * Handles three settings buttons, selected by actionId, that share one input field. Action 0 saves
 * the trimmed API key, then replaces any earlier test session with a new GeminiLiveSession that
 * connects using that key and the resolved language. Action 1 clears the stored key, the field and
 * the info text. Any other id starts license activation from the field's text and reports progress
 * in the tvResult view.
 */
package app.tordavio.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.tordavio.R;
import app.tordavio.SettingsActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class SettingsClickListener implements View.OnClickListener {
    public final int actionId;
    public final EditText inputField;
    public final SettingsActivity settingsActivity;

    public SettingsClickListener(SettingsActivity settingsActivity, EditText editText, int actionId) {
        this.actionId = actionId;
        this.settingsActivity = settingsActivity;
        this.inputField = editText;
    }

    @Override
    public final void onClick(View view) {
        EditText editText = this.inputField;
        SettingsActivity settingsActivity = this.settingsActivity;
        switch (this.actionId) {
            case 0:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                String key = StringsKt.trim((CharSequence) editText.getText().toString()).toString();
                // A key that is empty after trimming is rejected before anything is saved.
                if (key.length() == 0) {
                    TextView textView = settingsActivity.infoView;
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("result");
                        throw null;
                    }
                    textView.setText(R.string.key_empty);
                    return;
                }
                // The key is saved and the key state refreshed before the test connection starts.
                ChannelStore.setGeminiKey(settingsActivity, key);
                settingsActivity.updateKeyState();
                TextView textView2 = settingsActivity.infoView;
                if (textView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("result");
                    throw null;
                }
                textView2.setText(R.string.key_saving);
                GeminiLiveSession geminiLiveSession = settingsActivity.keyTestSession;
                // Any earlier test session is disconnected before the field is replaced, so it is
                // not left running unreferenced.
                if (geminiLiveSession != null) {
                    geminiLiveSession.disconnect();
                }
                // The same flag object is handed to both session callbacks, so they can see each
                // other's changes.
                Ref.BooleanRef sessionRef = new Ref.BooleanRef();
                GeminiLiveSession geminiLiveSession2 = new GeminiLiveSession(new BackgroundTask(settingsActivity, 5, sessionRef), ValueConverter.IGNORE_AUDIO_2, new LicenseCallbacks(settingsActivity, 3, sessionRef));
                settingsActivity.keyTestSession = geminiLiveSession2;
                geminiLiveSession2.connect(key, ChannelStore.resolveLanguageCode(), true);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                ChannelStore.setGeminiKey(settingsActivity, "");
                editText.setText("");
                TextView textView3 = settingsActivity.infoView;
                if (textView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("result");
                    throw null;
                }
                textView3.setText("");
                settingsActivity.updateKeyState();
                return;
            default:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                String obj2 = editText.getText().toString();
                TextView textView4 = (TextView) settingsActivity.findViewById(R.id.tvResult);
                // The license key is not trimmed; blank input only shows a prompt and starts
                // nothing.
                if (StringsKt.isBlank(obj2)) {
                    textView4.setText(R.string.license_enter_key);
                    return;
                }
                textView4.setText(R.string.license_activating);
                LicenseManager licenseManager = LicenseManager.instance;
                LicenseStatusCallback licenseStatusCallback = new LicenseStatusCallback(settingsActivity, textView4);
                // Activation runs asynchronously. LicenseStatusCallback is given the same result
                // view that shows the activating text.
                LicenseManager.activateAsync(obj2, licenseStatusCallback);
                return;
        }
    }
}
