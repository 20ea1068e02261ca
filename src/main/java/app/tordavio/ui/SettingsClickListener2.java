/*
 * A single click listener serves several settings buttons, with kind choosing the action. The
 * actions are installing a pending update, starting or cancelling the catalog update, toggling
 * auto-update, picking a language, shifting the sync offset, reopening setup and releasing the
 * license. The license release does its work on a separate thread and reports back through
 * LicenseStatusCallback.
 */
package app.tordavio.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.tordavio.R;
import app.tordavio.SettingsActivity;
import app.tordavio.SetupActivity;

import holders.ValueHolder;
import kotlin.concurrent.ThreadsKt;

public final class SettingsClickListener2 implements View.OnClickListener {

    public final int kind;

    public final SettingsActivity activity;

    public SettingsClickListener2(SettingsActivity settingsActivity, int kind) {
        this.kind = kind;
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        SettingsActivity settingsActivity = this.activity;
        switch (this.kind) {
            case 0:
                ValueHolder update = UpdateManager.readPendingUpdate(settingsActivity);
                // With no pending update, the click does nothing.
                if (update != null) {
                    Toast.makeText(settingsActivity, settingsActivity.getString(R.string.update_found, update.version), Toast.LENGTH_LONG).show();
                    UpdateManager.installApk(settingsActivity);
                    return;
                }
                return;
            case 1:
                if (CatalogUpdater.isUpdating()) {
                    // Cancelling only sets a shared flag; host checks that haven't started yet
                    // skip their requests.
                    CatalogUpdater.cancelled = true;
                } else {
                    CatalogUpdater.start(settingsActivity);
                }
                settingsActivity.updateUpdateState();
                return;
            case 2:
                // A missing preference counts as true, so the first click turns auto-update off.
                boolean autoUpdate = !ChannelStore.getPrefs(settingsActivity).getBoolean("auto_update", true);
                ChannelStore.getPrefs(settingsActivity).edit().putBoolean("auto_update", autoUpdate).apply();
                settingsActivity.updateUpdateState();
                return;
            case 3:
                // If the saved language isn't in the supported list, indexOf gives -1 and no item
                // is preselected.
                new AlertDialog.Builder(settingsActivity).setTitle(R.string.settings_pick_language).setSingleChoiceItems((CharSequence[]) LocaleHelper.LANGUAGE_NAMES.toArray(new String[0]), LocaleHelper.SUPPORTED_LANGUAGE_CODES.indexOf(LocaleHelper.getSavedLanguage(settingsActivity)), new DialogChoiceListener(settingsActivity, 1)).show();
                return;
            case 4:
                // Each click shifts the offset by 0.5 in either direction.
                settingsActivity.adjustSyncOffset(-0.5f);
                return;
            case 5:
                settingsActivity.adjustSyncOffset(0.5f);
                return;
            case 6:
                settingsActivity.startActivity(new Intent(settingsActivity, SetupActivity.class).putExtra("first", false));
                return;
            default:
                TextView licenseStatus = (TextView) settingsActivity.findViewById(R.id.licenseStatus);
                licenseStatus.setText(R.string.status_deactivating);
                LicenseManager licenseManager = LicenseManager.instance;
                LicenseStatusCallback licenseStatusCallback = new LicenseStatusCallback(licenseStatus, settingsActivity);
                Handler handler = new Handler(Looper.getMainLooper());
                // Release needs both the stored lid and machine values; if either is missing, a
                // result is posted to the callback on the main thread without any network call.
                String string = LicenseManager.getPrefs().getString("lid", null);
                String string2 = LicenseManager.getPrefs().getString("machine", null);
                if (string == null || string2 == null) {
                    handler.post(new ResultReporter(licenseStatusCallback, 1));
                    return;
                }
                // Starts a named non-daemon thread at once with default priority; the task gets
                // the main-looper handler for handing its result back to the callback.
                ThreadsKt.thread(true, false, null, "license-release", -1, new ReleaseLicenseTask(string, string2, handler, licenseStatusCallback));
                return;
        }
    }
}
