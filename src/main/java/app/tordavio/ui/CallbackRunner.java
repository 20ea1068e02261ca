/*
 * Runs one of four callbacks chosen by taskId, so one Runnable class can be posted for several
 * listeners. Ids 0, 1 and 2 invoke a static Function0 held by CatalogUpdater, LicenseManager or
 * LocalServer. Any other id calls BackgroundTask.runUpdateListener.
 */
package app.tordavio.ui;

import kotlin.jvm.functions.Function0;

public final class CallbackRunner implements Runnable {
    public final int taskId;

    public CallbackRunner(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public final void run() {
        // Each listener field is read into a local once, so the null check and the call see the
        // same value; a null listener makes the task do nothing.
        switch (this.taskId) {
            case 0:
                Function0 callback = CatalogUpdater.listener;
                if (callback != null) {
                    callback.invoke();
                    return;
                }
                return;
            case 1:
                Function0 callback2 = LicenseManager.pendingCallback;
                if (callback2 != null) {
                    callback2.invoke();
                    return;
                }
                return;
            case 2:
                Function0 callback3 = LocalServer.statusListener;
                if (callback3 != null) {
                    callback3.invoke();
                    return;
                }
                return;
            default:
                BackgroundTask.runUpdateListener();
                return;
        }
    }
}
