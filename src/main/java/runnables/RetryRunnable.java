/*
 * Deferred background install of a verified update, run on the thread of the handler it is posted
 * to.
 */
package runnables;

import android.content.Context;

import app.tordavio.ui.UpdateManager;

/**
 * Posted by UpdateManager.onActivityStopped shortly after the last activity stopped: when no activity
 * has started again and a verified update is waiting, it is installed while the app is in the
 * background.
 */
public final class RetryRunnable implements Runnable {
    public final Context app;
    public final int kind;

    public RetryRunnable(Context app, int kind) {
        this.app = app;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Both conditions are read again at run time, because an activity may have started, or the
        // update may have gone, during the delay.
        if (UpdateManager.startedActivities == 0 && UpdateManager.readPendingUpdate(this.app) != null) {
            UpdateManager.installApk(this.app);
        }
    }
}
