/*
 * Runnable that reports a fixed result to a one-argument callback: kind 0 passes the string
 * "TAMPERED", and any other kind passes Boolean false.
 */
package app.tordavio.ui;

import kotlin.jvm.functions.Function1;

public final class ResultReporter implements Runnable {
    public final int kind;
    public final Function1 callback;

    public ResultReporter(Function1 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                this.callback.invoke("TAMPERED");
                return;
            }
            default: {
                this.callback.invoke(Boolean.valueOf(false));
            }
        }
    }
}
