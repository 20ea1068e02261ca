/*
 * Creates one pairing session's random values when constructed: a session id joined from 16 random
 * bytes without separators, an eight-character code, a 16-byte salt and a start time on the
 * elapsed-realtime clock. Expected proofs are computed lazily on first access. The attempt count,
 * seen set and last message start at zero, empty and "", and are changed after construction.
 */
package app.tordavio.ui;

import android.os.SystemClock;

import java.security.SecureRandom;
import java.util.HashSet;

public final class PairingSession {
    public int attempts;
    public final long createdAt;
    public String lastMessage;

    public final kotlin.Lazy expectedProofs;
    public final byte[] salt;
    public final String pairingCode;
    public final String sessionId;
    public final HashSet seen;

    public PairingSession() {
        byte[] idBytes = new byte[16];
        new SecureRandom().nextBytes(idBytes);
        this.sessionId = kotlin.collections.ArraysKt.joinToString(idBytes, "", "", "", -1, "...", ValueConverter.HEX_BYTE_3);
        // Pairing code alphabet leaves out easily confused characters
        char[] code = new char[8];
        for (int i = 0; i < 8; i++) {
            // The alphabet has exactly 31 characters, so nextInt(31) can reach every one of them
            // and nothing else.
            code[i] = "ABCDEFGHJKMNPQRSTUVWXYZ23456789".charAt(new SecureRandom().nextInt(31));
        }
        this.pairingCode = new String(code);
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        this.salt = saltBytes;
        // elapsedRealtime keeps counting during sleep and ignores wall-clock changes, so the
        // session's age cannot be shifted by changing the time.
        this.createdAt = SystemClock.elapsedRealtime();
        this.seen = new HashSet();
        this.lastMessage = "";
        this.expectedProofs = kotlin.LazyKt.lazy(new app.tordavio.startup.TaskFunction(5, this));
    }
}
