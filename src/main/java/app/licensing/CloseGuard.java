package app.licensing;

import java.io.Closeable;

import streams.PrimaryStream;
import streams.SecondaryStream;

public final class CloseGuard implements Closeable {
    public final ResourceOwner owner;
    public final PrimaryStream primary;
    public final SecondaryStream secondary;

    public CloseGuard(PrimaryStream primary, SecondaryStream secondary, ResourceOwner owner) {
        this.owner = owner;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Releases through the owner with both flags set; the two streams are not closed directly
     * here.
     */
    @Override
    public final void close() {
        this.owner.release(true, true, null);
    }
}
