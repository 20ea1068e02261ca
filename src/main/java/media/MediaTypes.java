/*
 * One static check, shared by screens, of whether the app runs on a television.
 */
package media;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/* The app's TV check: a television UI mode or a leanback device. */
public final class MediaTypes {
    public static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Either condition is enough. A missing UiModeManager leaves only the leanback feature
        // check.
        return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
