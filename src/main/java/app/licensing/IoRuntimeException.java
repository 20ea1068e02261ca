/*
 * Carries an IOException through unchecked paths; error starts equal to source but can be
 * reassigned.
 */
package app.licensing;

import java.io.IOException;

public final class IoRuntimeException extends RuntimeException {
    public final IOException source;
    public IOException error;

    public IoRuntimeException(IOException iOException) {
        super(iOException);
        this.source = iOException;
        this.error = iOException;
    }
}
