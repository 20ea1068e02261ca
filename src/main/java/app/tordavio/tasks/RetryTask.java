/*
 * Delayed restart of the player's live stream, holding the language and key of the attempt that
 * failed.
 */
package app.tordavio.tasks;

import app.tordavio.PlayerActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Posted one second after a live-translation connection error: starts the stream again, unless
 * the language changed meanwhile or the player is closing. mode 5 is the only one used.
 */
public final class RetryTask implements Runnable {
    public final PlayerActivity activity;
    public final String code;
    public final String apiKey;
    public final int mode;

    public RetryTask(PlayerActivity activity, String code, String apiKey, int mode) {
        this.activity = activity;
        this.code = code;
        this.apiKey = apiKey;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Both checks use the state at run time, a second after posting, so switching to another
        // language or closing the player drops the retry; areEqual is null-safe.
        if (Intrinsics.areEqual(this.activity.language, this.code) && !this.activity.isFinishing()) {
            // Restarts with the same key the failed stream used.
            this.activity.startStream(this.apiKey, this.code);
        }
    }
}
