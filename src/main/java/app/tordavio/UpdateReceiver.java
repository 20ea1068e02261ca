package app.tordavio;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;


import java.io.File;

public final class UpdateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent launchIntent;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // This is the PackageInstaller status. A missing extra reads as 1 (STATUS_FAILURE).
        int intExtra = intent.getIntExtra("android.content.pm.extra.STATUS", 1);
        // -1 is STATUS_PENDING_USER_ACTION: the system's confirmation intent must be launched.
        if (intExtra == -1) {
            if (Build.VERSION.SDK_INT >= 33) {
                launchIntent = intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
            } else {
                launchIntent = (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
            }
            if (launchIntent != null) {
                try {
                    // 268435456 is FLAG_ACTIVITY_NEW_TASK, required when starting an activity from
                    // a receiver context.
                    context.startActivity(launchIntent.addFlags(268435456));
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
            return;
        }
        // 0 is STATUS_SUCCESS: the cached APK is deleted and the app reopened.
        if (intExtra == 0) {
            new File(context.getCacheDir(), "guncelleme.apk").delete();
            try {
                context.startActivity(new Intent(context, (Class<?>) MainActivity.class).addFlags(268435456));
                return;
            } catch (Exception ignored) {
                return;
            }
        }
        new File(context.getCacheDir(), "guncelleme.apk").delete();
        // On any failure, removing these keys lets the update check run again.
        context.getSharedPreferences("tordavio_update", 0).edit().remove("code").remove("checked").apply();
    }
}
