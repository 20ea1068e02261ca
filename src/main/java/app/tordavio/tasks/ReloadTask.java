package app.tordavio.tasks;

import app.tordavio.actions.ErrorReportTask;

import kotlin.jvm.internal.Ref;

/**
 * Main-thread end of a passed setup key test (setupComplete arrived): closes the test session and
 * reports OK once, unless a newer test has started. kind 2 is the key-test report.
 */
public final class ReloadTask implements Runnable {
    public final int status;
    public final int kind;
    public final Ref.BooleanRef result;

    public ReloadTask(int status, int kind, Ref.BooleanRef result) {
        this.status = status;
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        new ErrorReportTask(this.result, this.status, "", this.kind).run();
    }
}
