package app.tordavio.ui;

import app.tordavio.actions.ErrorReportTask;

/**
 * Receives the failure reason and posts an ErrorReportTask with result, status and reason to
 * LocalServer.MAIN.
 */
public final class ErrorReportFunction extends C1.e_2 implements B1.l_2 {
    public final C1.f_2 $result;
    public final int $status;
    public ErrorReportFunction(C1.f_2 f_, int i) {
        super(1);
        this.$result = f_;
        this.$status = i;
    }

    @Override
    public final Object c(Object obj) {
        String str = (String) obj;
        C1.d_2.e("why", str);
        LocalServer.MAIN.post(new ErrorReportTask(this.$result, this.$status, str, 4));
        return q1.d_2.c;
    }
}
