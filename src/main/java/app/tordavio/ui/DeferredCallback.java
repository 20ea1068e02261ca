/*
 * Wraps a no-argument callback as a Runnable whose kind picks the action. Kind 0 runs it at once
 * unless LicenseManager.refreshing is set, in which case it joins LicenseManager.reservedList.
 * Kind 1 always runs it, and any other kind passes it to BackgroundTask.notifyListeners.
 */
package app.tordavio.ui;

import kotlin.jvm.functions.Function0;

public final class DeferredCallback implements Runnable {
    public final int kind;
    public final Function0 callback;

    public DeferredCallback(Function0 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                if (!LicenseManager.refreshing) {
                    this.callback.invoke();
                    return;
                }
                LicenseManager.reservedList.add(this.callback);
                break;
            }
            case 1: {
                this.callback.invoke();
                return;
            }
            default: {
                BackgroundTask.notifyListeners(this.callback);
            }
        }
    }
}
