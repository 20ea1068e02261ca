/*
 * Immutable pair handed back by the license check: a LicenseState and an end time, both set once
 * in the constructor and never changed.
 */
package N1;

import app.tordavio.ui.LicenseState;

/**
 * The license state with the time it ends (trial or license end, 0 when unknown), as returned by
 * LicenseManager.getStatus.
 */
public final class LicenseStatus {
    public final LicenseState state;
    public final long expiresAt;

    public LicenseStatus(LicenseState state, long expiresAt) {
        this.state = state;
        this.expiresAt = expiresAt;
    }
}
