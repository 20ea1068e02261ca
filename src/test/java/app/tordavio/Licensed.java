/*
 * Robolectric shadow that makes LicenseManager.isActive always return true, so a licensed job runs
 * without any token or server call.
 */
package app.tordavio;

import app.tordavio.ui.LicenseManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-scoped shadow: a test of a licensed job puts the app in the licensed state itself, behind the licence check.
 * Use with @Config(shadows = Licensed.class, instrumentedPackages = "app.tordavio.ui").
 */
@Implements(LicenseManager.class)
public class Licensed {
    @Implementation
    public boolean isActive() {
        return true;
    }
}
