package app.tordavio.ui;

import app.tordavio.tasks.ReloadTask;

/**
 * Posts a ReloadTask with seq and reported to LocalServer.MAIN instead of running it on the
 * calling thread.
 */
public final class PostResultFunction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final kotlin.jvm.internal.Ref.BooleanRef reported;
    public final int seq;
    public PostResultFunction(kotlin.jvm.internal.Ref.BooleanRef reported, int seq) {
        super(0);
        this.reported = reported;
        this.seq = seq;
    }

    @Override
    public final Object invoke() {
        LocalServer.MAIN.post(new ReloadTask(this.seq, 2, this.reported));
        return kotlin.Unit.INSTANCE;
    }
}
