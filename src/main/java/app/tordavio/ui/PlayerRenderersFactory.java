package app.tordavio.ui;

import android.content.Context;
import android.os.Handler;

import app.tordavio.PlayerActivity;

import java.util.ArrayList;

public final class PlayerRenderersFactory {
    public final PlayerActivity activity;
    public final Context context;
    public final androidx.emoji2.text.l_2 textInitializer;

    public PlayerRenderersFactory(PlayerActivity activity) {
        this.activity = activity;
        this.context = activity;
        this.textInitializer = new androidx.emoji2.text.l_2(activity, 1);
    }

    /**
     * Returns the renderers in the order they are added. The video and audio renderers share one
     * DRM manager and the caller's handler.
     */
    public final W.f_2[] buildRenderers(Handler handler, W.z_2 videoHost, W.z_2 audioHost, W.z_2 textHost, W.z_2 metadataHost) {
        ArrayList renderers = new ArrayList();
        d0.t_2 drmManager = d0.t_2.b;
        renderers.add(new l0.k_2(this.context, this.textInitializer, drmManager, 5000L, handler, videoHost));
        C1.d_2.e("context", this.context);
        Y.C_2 builder = new Y.C_2();
        Y.c dummyFX = Y.c.c;
        builder.a = dummyFX;
        // Audio passes through the activity's own processor.
        Q.d_2[] processors = (Q.d_2[]) new PlayerAudioProcessor[]{this.activity.playbackState};
        builder.b = new B.n_2(processors);
        S.a_2.k(!builder.c_2);
        builder.c_2 = true;
        if (builder.b == null) {
            Q.d_2[] noProcessors = new Q.d_2[0];
            builder.b = new B.n_2(noProcessors);
        }
        if (builder.e == null) {
            builder.e = new B.d_2(16);
        }
        Y.I_2 tagSink = new Y.I_2(builder);
        renderers.add(new Y.L_2(this.context, this.textInitializer, drmManager, handler, audioHost, tagSink));
        renderers.add(new i0.e_2(textHost, handler.getLooper()));
        renderers.add(new e0.b_2(metadataHost, handler.getLooper()));
        renderers.add(new m0.b_2());
        B.d_2 trackSelectionConfig = c0.c.i;
        renderers.add(new c0.h_2(trackSelectionConfig));
        return (W.f_2[]) renderers.toArray(new W.f_2[0]);
    }
}
