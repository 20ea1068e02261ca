/*
 * Receives a stream failure reason and posts a type 2 DispatchRunnable on the player's handler.
 * The runnable carries the language code and key captured here, so the retry-or-error handling
 * runs on that handler's thread.
 */
package app.tordavio.ui;

import app.tordavio.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PlaybackErrorFunction extends Lambda implements Function1 {

    public final PlayerActivity activity;


    /**
     * This is the language code the stream was opened for; a report is ignored once the player's
     * language differs from it.
     */
    public final String code;


    /**
     * Forwarded as the key for a RetryTask when a connection failure is retried.
     */
    public final String key;
    public PlaybackErrorFunction(PlayerActivity activity, String code, String key) {
        super(1);
        this.activity = activity;
        this.code = code;
        this.key = key;
    }

    @Override
    public final Object invoke(Object obj) {
        String reason = (String) obj;
        Intrinsics.checkNotNullParameter(reason, "reason");
        PlayerActivity playerActivity = this.activity;
        playerActivity.handler.post(new DispatchRunnable(playerActivity, this.code, reason, this.key, 2));
        return Unit.INSTANCE;
    }
}
