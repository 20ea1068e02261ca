/*
 * Bridges a failure callback to the main handler: each call turns the reason string into an
 * ErrorReportTask, and the same BooleanRef and sequence number captured at construction go into
 * every task.
 */
package app.tordavio.ui;

import app.tordavio.actions.ErrorReportTask;

/**
 * Receives the failure reason and posts an ErrorReportTask with reported, seq and reason to
 * LocalServer.MAIN.
 */
public final class ErrorReportFunction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    /**
     * The BooleanRef object itself is handed to the task, so changes made through it are seen by
     * every other holder of the same reference.
     */
    public final kotlin.jvm.internal.Ref.BooleanRef reported;
    public final int seq;
    public ErrorReportFunction(kotlin.jvm.internal.Ref.BooleanRef reported, int seq) {
        super(1);
        this.reported = reported;
        this.seq = seq;
    }

    @Override
    public final Object invoke(Object obj) {
        String errorCode = (String) obj;
        // A null reason throws here before anything is posted.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(errorCode, "why");
        LocalServer.MAIN.post(new ErrorReportTask(this.reported, this.seq, errorCode, 4));
        return kotlin.Unit.INSTANCE;
    }
}
