/*
 * Single entry point for showing the lock screen from any activity, guarded by a static flag on
 * LockActivity.
 */
package util;

import android.app.Activity;
import android.content.Intent;

import app.tordavio.LockActivity;

public final class ActivityHelper {
    /**
     * Opens the lock screen once: the shared flag keeps a second one from being started.
     */
    public static void openLockScreen(Activity activity) {
        // The flag is set before the activity starts, so a second call made right after the first
        // returns without opening another lock screen.
        if (!LockActivity.active) {
            LockActivity.active = true;
            activity.startActivity(new Intent(activity, LockActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }
}
