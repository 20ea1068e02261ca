package app.tordavio.ui;

import app.tordavio.tasks.ReloadTask;

/**
 * Posts a ReloadTask with status and result to LocalServer.MAIN instead of running it on the
 * calling thread.
 */
public final class PostResultFunction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final kotlin.jvm.internal.Ref.BooleanRef $result;
    public final int $status;
    public PostResultFunction(kotlin.jvm.internal.Ref.BooleanRef f_, int i) {
        super(0);
        this.$result = f_;
        this.$status = i;
    }

    @Override
    public final Object invoke() {
        LocalServer.MAIN.post(new ReloadTask(this.$status, 2, this.$result));
        return kotlin.Unit.INSTANCE;
    }
}
