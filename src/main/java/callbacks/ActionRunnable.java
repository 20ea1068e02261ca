/*
 * Deferred action on a screen, posted to a handler. run casts target to an Activity only for the
 * kind it handles.
 */
package callbacks;

import android.app.Activity;

/**
 * Runnable shared by several screens; kind selects the action run on target. Kind 14 closes the
 * activity (the setup screen posts it 3.5 s after a key test succeeds).
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Any other kind does nothing.
        if (this.kind == 14) {
            ((Activity) this.target).finish();
        }
    }
}
