/*
 * Immutable description of a pending update, set once in the constructor.
 */
package holders;

import java.io.File;

/**
 * A downloaded update waiting to be installed: its version name and the verified APK file.
 */
public final class ValueHolder {
    public final String version;
    public final int kind;
    public final File payload;

    public ValueHolder(String version, int kind, File payload) {
        this.version = version;
        this.kind = kind;
        this.payload = payload;
    }
}
