/*
 * Hides player UI when run. Mode 0 fades the overlay to zero alpha over 400 ms and hides the
 * controls; any other mode only hides the controls. Each missing view throws Kotlin's
 * uninitialized-property exception.
 */
package app.tordavio.ui;

import android.view.View;

import app.tordavio.PlayerActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ControlsHideRunnable implements Runnable {

    public final int mode;
    public final PlayerActivity activity;
    public ControlsHideRunnable(PlayerActivity playerActivity, int i) {

        this.mode = i;
        this.activity = playerActivity;
    }

    @Override
    public final void run() {

        switch (this.mode) {
            case 0:
                PlayerActivity playerActivity = this.activity;
                Intrinsics.checkNotNullParameter(playerActivity, "this$0");
                View view = playerActivity.overlay;
                if (view == null) {
                    // This call always throws; the following throw null only satisfies the
                    // compiler's flow analysis.
                    Intrinsics.throwUninitializedPropertyAccessException("overlay");
                    throw null;
                }
                // Only alpha is animated, so the overlay keeps its visibility setting and still
                // occupies layout while transparent.
                view.animate().alpha(0.0f).setDuration(400L).start();
                View view2 = playerActivity.controls;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("controls");
                    throw null;
                }
                // GONE also frees the layout space.
                view2.setVisibility(View.GONE);
                break;
            default:
                PlayerActivity playerActivity2 = this.activity;
                Intrinsics.checkNotNullParameter(playerActivity2, "this$0");
                View view3 = playerActivity2.controls;
                if (view3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("controls");
                    throw null;
                }
                // Unlike mode 0, this branch leaves the overlay's alpha unchanged.
                view3.setVisibility(View.GONE);
                break;
        }
    }
}
