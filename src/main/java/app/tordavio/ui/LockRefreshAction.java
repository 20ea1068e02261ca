/*
 * Callback for the lock screen after its status changes. Mode 0 clears the result text and redraws
 * the status, but only while the activity is not finishing. Any other mode only redraws the
 * status.
 */
package app.tordavio.ui;

import android.widget.TextView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import app.tordavio.LockActivity;
import kotlin.Unit;

public final class LockRefreshAction extends Lambda implements Function0 {
    public final int mode;
    public final LockActivity activity;

    public LockRefreshAction(LockActivity lockActivity, int i) {
        super(0);
        this.mode = i;
        this.activity = lockActivity;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                LockActivity lockActivity = this.activity;
                // The check is needed because the callback can arrive after the activity has begun
                // finishing, when updating its views is pointless.
                if (!lockActivity.isFinishing()) {
                    TextView view = lockActivity.result;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("result");
                        throw null;
                    }
                    view.setText("");
                    lockActivity.showStatus();
                }
                return Unit.INSTANCE;
            }
            default:
                boolean active = LockActivity.active;
                this.activity.showStatus();
                return Unit.INSTANCE;
        }
    }
}
