/*
 * Zero-argument callback that refreshes one part of the settings screen chosen by kind: 0 the
 * device button, 1 the update state, any other value the status.
 */
package app.tordavio.ui;

import app.tordavio.SettingsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SettingsAction extends Lambda implements Function0 {

    public final int kind;

    public final SettingsActivity activity;

    public SettingsAction(SettingsActivity settingsActivity, int kind) {
        super(0);
        this.kind = kind;
        this.activity = settingsActivity;
    }

    @Override
    public final Object invoke() {
        SettingsActivity settingsActivity = this.activity;
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                settingsActivity.updateDeviceButton();
                return unit;
            case 1:
                settingsActivity.updateUpdateState();
                return unit;
            // Any kind other than 0 or 1, negative values included, refreshes the status.
            default:
                settingsActivity.updateStatus();
                return unit;
        }
    }
}
