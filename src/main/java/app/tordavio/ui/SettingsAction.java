package app.tordavio.ui;

import app.tordavio.SettingsActivity;

/**
 * Zero-argument callback: kind 0 refreshes the device button, 1 the update state, any other value
 * the status; it always returns the shared unit value.
 */
public final class SettingsAction extends C1.e_2 implements B1.a_2 {

    public final int kind;

    public final SettingsActivity activity;

    public SettingsAction(SettingsActivity settingsActivity, int i) {
        super(0);
        this.kind = i;
        this.activity = settingsActivity;
    }

    @Override
    public final Object a() {
        SettingsActivity settingsActivity = this.activity;
        q1.d_2 unit = q1.d_2.c;
        switch (this.kind) {
            case 0:
                int i = SettingsActivity.$r8$clinit;
                settingsActivity.updateDeviceButton();
                return unit;
            case 1:
                int i2 = SettingsActivity.$r8$clinit;
                settingsActivity.updateUpdateState();
                return unit;
            default:
                SettingsActivity.refreshStatus(settingsActivity);
                return unit;
        }
    }
}
