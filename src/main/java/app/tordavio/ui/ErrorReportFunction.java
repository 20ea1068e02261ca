package app.tordavio.ui;

import app.tordavio.actions.ErrorReportTask;

/**
 * Receives the failure reason and posts an ErrorReportTask with result, status and reason to
 * LocalServer.MAIN.
 */
public final class ErrorReportFunction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final kotlin.jvm.internal.Ref.BooleanRef $result;
    public final int $status;
    public ErrorReportFunction(kotlin.jvm.internal.Ref.BooleanRef f_, int i) {
        super(1);
        this.$result = f_;
        this.$status = i;
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "why");
        LocalServer.MAIN.post(new ErrorReportTask(this.$result, this.$status, str, 4));
        return kotlin.Unit.INSTANCE;
    }
}
