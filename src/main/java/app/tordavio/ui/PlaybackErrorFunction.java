package app.tordavio.ui;

import app.tordavio.PlayerActivity;

public final class PlaybackErrorFunction extends C1.e_2 implements B1.l_2 {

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
    public final Object c(Object obj) {
        String str = (String) obj;
        C1.d_2.e("reason", str);
        PlayerActivity playerActivity = this.activity;
        // Hands the reason, code and key to a type-2 DispatchRunnable on the player's handler,
        // where the language is checked.
        playerActivity.handler.post(new DispatchRunnable(playerActivity, this.code, str, this.key, 2));
        return q1.d_2.c;
    }
}
