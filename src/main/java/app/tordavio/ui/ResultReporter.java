package app.tordavio.ui;

/**
 * Reports to callback: kind 0 sends the string "TAMPERED", and every other kind sends false.
 */
public final class ResultReporter implements Runnable {
    public final int kind;
    public final B1.l_2 callback;

    public ResultReporter(B1.l_2 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                this.callback.c("TAMPERED");
                return;
            }
            default: {
                this.callback.c(Boolean.valueOf(false));
            }
        }
    }
}
