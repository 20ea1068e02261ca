package app.tordavio.ui;

import app.tordavio.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PlaybackErrorFunction extends Lambda implements Function1 {

    public final PlayerActivity activity;


    public final String code;


    public final String key;
    public PlaybackErrorFunction(PlayerActivity playerActivity, String str, String str2) {
        super(1);
        this.activity = playerActivity;
        this.code = str;
        this.key = str2;
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Intrinsics.checkNotNullParameter(str, "reason");
        PlayerActivity playerActivity = this.activity;
        // Hands the reason, code and key to a type-2 DispatchRunnable on the player's handler,
        // where the language is checked.
        playerActivity.handler.post(new DispatchRunnable(playerActivity, this.code, str, this.key, 2));
        return Unit.INSTANCE;
    }
}
