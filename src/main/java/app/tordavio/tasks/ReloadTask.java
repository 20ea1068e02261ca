package app.tordavio.tasks;

import app.tordavio.ui.LocalServer;
import app.tordavio.ui.ProbeState;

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
        // A test already reported, or one superseded by a newer test, changes nothing. This is
        // checked under the server lock, where a new test also changes testSeq.
        synchronized (LocalServer.INSTANCE) {
            if (this.result.element || this.status != LocalServer.testSeq) {
                return;
            }
            this.result.element = true;
            // disconnect sets stopped first, so closing the test socket reports no error.
            if (LocalServer.keyPair != null) {
                LocalServer.keyPair.disconnect();
            }
            LocalServer.keyPair = null;
            LocalServer.phase = ProbeState.OK;
            LocalServer.errorCode = "";
        }
        LocalServer.update();
    }
}
