/*
 * Carries one result from a live session back to the main thread. The constructor used decides
 * which fields are set, and run casts target and value according to kind. Kind 9 finishes starting
 * dubbing in the player. The other kinds close a settings key test. The success and failure tasks
 * of one test share a single BooleanRef, so only the first of them to run changes the screen.
 */
package actions;

import app.tordavio.PlayerActivity;
import app.tordavio.R;
import app.tordavio.SettingsActivity;
import app.tordavio.ui.ChannelStore;
import app.tordavio.ui.GeminiLiveSession;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Main-thread results of a Gemini Live session, chosen by kind: 9 the player's dubbing session is
 * set up, 10 the settings key test connected, 6 the settings key test failed. A test reports only
 * once: the shared flag is set by whichever result comes first.
 */
public final class MainThreadAction implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;
    public final Ref.BooleanRef reported;

    /**
     * Player constructor: value is the language code the session was started for, and reported
     * stays null, so only kind 9 may be built with it.
     */
    public MainThreadAction(PlayerActivity activity, int kind, String code) {
        this.kind = kind;
        this.target = activity;
        this.value = code;
        this.reported = null;
    }

    /**
     * Success constructor: there is no reason, so value is null.
     */
    public MainThreadAction(Ref.BooleanRef reported, int kind, SettingsActivity activity) {
        this.kind = kind;
        this.target = activity;
        this.value = null;
        this.reported = reported;
    }

    /**
     * Failure constructor: value is the reason string the session gave, for example "quota".
     */
    public MainThreadAction(Ref.BooleanRef reported, String reason, SettingsActivity activity, int kind) {
        this.kind = kind;
        this.target = activity;
        this.value = reason;
        this.reported = reported;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 9: {
                PlayerActivity activity = (PlayerActivity) this.target;
                String code = (String) this.value;
                // Dropped when the language changed meanwhile or the activity is finishing.
                if (activity.isFinishing() || !Intrinsics.areEqual(code, activity.language)) {
                    return;
                }
                // A session that reached this point resets the player's attempts counter to 0 and
                // turns on resampling in its audio processor.
                activity.attempts = 0;
                activity.audioProcessor.shouldResample = true;
                // The status line names the language through ChannelStore.languageDisplayName,
                // using the same code that was just compared.
                activity.statusView.setText(activity.getString(R.string.dubbing_active, ChannelStore.languageDisplayName(code)));
                activity.showOverlay(false);
                return;
            }
            case 10: {
                // Read and set on the main thread, where both result tasks of a test run, so no
                // lock is needed for the shared flag.
                if (this.reported.element) {
                    return;
                }
                this.reported.element = true;
                SettingsActivity activity = (SettingsActivity) this.target;
                activity.infoView.setText(R.string.key_ok);
                // The key is only tested, so the session is closed once it has connected.
                GeminiLiveSession session = activity.keyTestSession;
                if (session != null) {
                    session.disconnect();
                }
                activity.keyTestSession = null;
                return;
            }
            default: {
                if (this.reported.element) {
                    return;
                }
                this.reported.element = true;
                SettingsActivity activity = (SettingsActivity) this.target;
                String reason = (String) this.value;
                // "quota" and "invalid_key" get their own messages; any other reason is a
                // connection problem.
                int message = Intrinsics.areEqual(reason, "quota") ? R.string.stt_quota : Intrinsics.areEqual(reason, "invalid_key") ? R.string.stt_invalid_key : R.string.stt_connection;
                // The chosen reason text is placed inside the key_failed message.
                activity.infoView.setText(activity.getString(R.string.key_failed, activity.getString(message)));
                activity.keyTestSession = null;
                return;
            }
        }
    }
}
