/*
 * Runnable that runs deferred MainActivity work. Modes 0 and 1 both reload the channels through
 * refreshChannels(false), and any other mode moves focus back to the selected category.
 */
package app.tordavio.ui;

import app.tordavio.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class MainTaskRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainTaskRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0: {
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.refreshChannels(false);
                break;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.refreshChannels(false);
                break;
            }
            default: {
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.focusSelectedCategory();
                break;
            }
        }
    }
}
