package app.tordavio.ui;

import app.tordavio.tasks.ReloadTask;

/**
 * Posts a ReloadTask with status and result to LocalServer.MAIN instead of running it on the
 * calling thread.
 */
public final class PostResultFunction extends C1.e_2 implements B1.a_2 {
    public final C1.f_2 $result;
    public final int $status;
    public PostResultFunction(C1.f_2 f_, int i) {
        super(0);
        this.$result = f_;
        this.$status = i;
    }

    @Override
    public final Object a() {
        LocalServer.MAIN.post(new ReloadTask(this.$status, 2, this.$result));
        return q1.d_2.c;
    }
}
