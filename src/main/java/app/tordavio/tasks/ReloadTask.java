/*
 * Hands a passed key test on to ErrorReportTask, on the main thread, with its flag and sequence
 * number unchanged.
 */
package app.tordavio.tasks;

import app.tordavio.actions.ErrorReportTask;

import kotlin.jvm.internal.Ref;

/**
 * Main-thread end of a passed setup key test (setupComplete arrived): closes the test session and
 * reports OK once, unless a newer test has started. kind 2 is the key-test report.
 */
public final class ReloadTask implements Runnable {
    public final int seq;
    public final int kind;
    public final Ref.BooleanRef reported;

    public ReloadTask(int seq, int kind, Ref.BooleanRef reported) {
        this.seq = seq;
        this.kind = kind;
        this.reported = reported;
    }

    @Override
    public final void run() {
        // An empty error code and a kind other than 4 make ErrorReportTask record OK and clear any
        // earlier reason shown by /api/status.
        new ErrorReportTask(this.reported, this.seq, "", this.kind).run();
    }
}
