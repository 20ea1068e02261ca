package app.tordavio.ui;

import android.widget.TextView;

import B1.Callback;
import C1.LambdaBase;
import C1.NullChecks;
import app.tordavio.LockActivity;
import q1.UnitValue;

public final class LockRefreshAction extends LambdaBase implements Callback {
    public final int mode;
    public final LockActivity activity;

    public LockRefreshAction(LockActivity lockActivity, int i) {
        super(0);
        this.mode = i;
        this.activity = lockActivity;
    }

    @Override
    public final Object execute() {
        switch (mode) {
            case 0: {
                LockActivity lockActivity = this.activity;
                if (!lockActivity.isFinishing()) {
                    TextView view = lockActivity.result;
                    if (view == null) {
                        NullChecks.throwUninitialized("result");
                        throw null;
                    }
                    view.setText("");
                    lockActivity.showStatus();
                }
                return UnitValue.INSTANCE;
            }
            default:
                boolean active = LockActivity.active;
                this.activity.showStatus();
                return UnitValue.INSTANCE;
        }
    }
}
