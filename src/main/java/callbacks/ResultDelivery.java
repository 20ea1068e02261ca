/*
 * Deferred delivery of one boolean to a Kotlin callback. The flag is fixed when the object is
 * built and read when the handler runs it.
 */
package callbacks;

import kotlin.jvm.functions.Function1;

/**
 * Hands a success flag to a callback on the thread of the handler it is posted to (the license
 * release result).
 */
public final class ResultDelivery implements Runnable {
    public final Function1 callback;
    public final boolean value;
    public final int kind;

    public ResultDelivery(Function1 callback, boolean value, int kind) {
        this.callback = callback;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // The flag is boxed because Function1 takes and returns Object.
        this.callback.invoke(Boolean.valueOf(this.value));
    }
}
