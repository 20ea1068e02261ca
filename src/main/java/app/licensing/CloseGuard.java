/*
 * Wraps an exchange's source and sink as WebSocket streams whose close() completes the exchange's
 * body rather than closing the streams directly.
 */
package app.licensing;

import java.io.Closeable;

import okhttp3.internal.connection.Exchange;
import okhttp3.internal.ws.RealWebSocket;
import okio.BufferedSink;
import okio.BufferedSource;

public final class CloseGuard extends RealWebSocket.Streams implements Closeable {
    public final Exchange owner;
    public final BufferedSource primary;
    public final BufferedSink secondary;

    public CloseGuard(BufferedSource primary, BufferedSink secondary, Exchange owner) {
        super(true, primary, secondary);
        this.owner = owner;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void close() {
        // Both completion flags true with no exception finishes request and response together.
        this.owner.bodyComplete(-1L, true, true, null);
    }
}
