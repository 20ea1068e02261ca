/*
 * A single click handler for three lock screen buttons, chosen by mode. Mode 0 opens
 * SettingsActivity, mode 1 re-checks the license through refreshStatus(true), and any other mode
 * opens the purchase web page with a VIEW intent.
 */
package app.tordavio.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import app.tordavio.LockActivity;
import app.tordavio.SettingsActivity;

public final class LockClickListener implements View.OnClickListener {
    public final int mode;
    public final LockActivity activity;

    public LockClickListener(LockActivity lockActivity, int i) {
        this.mode = i;
        this.activity = lockActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                Context context = this.activity;
                boolean active = LockActivity.active;
                Intrinsics.checkNotNullParameter(context, "this$0");
                context.startActivity(new Intent(context, SettingsActivity.class));
                break;
            }
            case 1: {
                LockActivity lockActivity = this.activity;
                boolean active = LockActivity.active;
                Intrinsics.checkNotNullParameter(lockActivity, "this$0");
                lockActivity.refreshStatus(true);
                break;
            }
            default: {
                Context lockActivity2 = this.activity;
                boolean active = LockActivity.active;
                Intrinsics.checkNotNullParameter(lockActivity2, "this$0");
                // If starting the browser throws, for example when no app handles the VIEW intent,
                // the exception is caught and the click does nothing.
                try {
                    lockActivity2.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://vendor.example/satin-al/pocket-tv/")));
                    break;
                } catch (Exception unused) {
                    break;
                }
            }
        }
    }
}
