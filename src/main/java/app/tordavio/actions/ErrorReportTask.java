/*
 * Finishes one setup key test on the main thread: it writes the result into LocalServer's shared
 * fields and asks the setup screen to redraw. The 20 s timeout posted by submitKey and ReloadTask
 * each build one with the same flag and sequence number. Only the first of them, and only for the
 * newest test, has any effect.
 */
package app.tordavio.actions;

import app.tordavio.ui.LocalServer;
import app.tordavio.ui.ProbeState;

import kotlin.jvm.internal.Ref;

/**
 * Main-thread end of a setup key test: reports the result once, unless a newer test has started.
 * kind 4 is a failed test (errorCode says why); ReloadTask hands on a passed one with kind 2.
 */
public final class ErrorReportTask implements Runnable {
    public final Ref.BooleanRef reported;
    public final int seq;
    public final String errorCode;
    public final int kind;

    public ErrorReportTask(Ref.BooleanRef reported, int seq, String errorCode, int kind) {
        this.reported = reported;
        this.seq = seq;
        this.errorCode = errorCode;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // A test already reported, or one superseded by a newer test, changes nothing. This is
        // checked under the server lock, where a new test also changes testSeq.
        synchronized (LocalServer.INSTANCE) {
            if (this.reported.element || this.seq != LocalServer.testSeq) {
                return;
            }
            this.reported.element = true;
            // After a timeout the test socket may still be open, so it is closed here; after a pass,
            // disconnect sets stopped first, so closing the test socket reports no error.
            if (LocalServer.keyTestSession != null) {
                LocalServer.keyTestSession.disconnect();
            }
            LocalServer.keyTestSession = null;
            // Any kind other than 4 counts as a pass. Example: a pass of test 5 at 3 s records OK,
            // and the timeout for test 5 at 20 s then finds reported set and returns.
            LocalServer.phase = this.kind == 4 ? ProbeState.FAILED : ProbeState.OK;
            LocalServer.errorCode = this.errorCode;
        }
        // Runs after the lock is released; it only posts the redraw.
        LocalServer.update();
    }
}
