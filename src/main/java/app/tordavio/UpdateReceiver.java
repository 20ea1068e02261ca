/*
 * Handles the result broadcast of a PackageInstaller install. A pending user action starts the
 * system's confirmation intent. Success deletes the cached APK and reopens MainActivity. Any other
 * status deletes the APK and removes the stored update values "code" and "checked".
 */
package app.tordavio;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;


import java.io.File;

public final class UpdateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent launchIntent;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // A missing status extra reads as STATUS_FAILURE.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The system's confirmation intent must be launched.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // From API 33 the typed getParcelableExtra is used; older versions use the untyped
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                launchIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            } else {
                launchIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            // If there is no confirmation intent, or starting it fails, nothing else happens and
            // the APK is kept.
            if (launchIntent != null) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a receiver
                    // context.
                    context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
            return;
        }
        // On success the cached APK is deleted and the app reopened.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            new File(context.getCacheDir(), "guncelleme.apk").delete();
            try {
                context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (Exception ignored) {
                return;
            }
        }
        // Failure, abort and any unknown status reach this point, and the download is deleted as
        // it is on success.
        new File(context.getCacheDir(), "guncelleme.apk").delete();
        // Removing these keys from "tordavio_update" clears the remembered update state.
        context.getSharedPreferences("tordavio_update", Context.MODE_PRIVATE).edit().remove("code").remove("checked").apply();
    }
}
