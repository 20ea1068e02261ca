/*
 * Deferred delivery of one value to a Kotlin callback; the value is fixed when the object is
 * built.
 */
package tasks;

import kotlin.jvm.functions.Function1;

/**
 * Hands a result to a callback on the thread of the handler it is posted to. The activation task
 * uses it to deliver the error code, or null on success.
 */
public final class MessageRunnable implements Runnable {
    public final Function1 callback;
    public final int kind;
    public final Object value;

    public MessageRunnable(Function1 callback, int kind, Object value) {
        this.callback = callback;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        // value is handed over as is, so a null value reaches the callback as the success case.
        this.callback.invoke(this.value);
    }
}
