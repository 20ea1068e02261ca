/*
 * Turns a pairing secret into a fixed-length derived value. The value is returned together with
 * its salt, so callers compare only the derived half.
 */
package app.tordavio.ui;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stretches one pairing secret (the QR session id or the typed code) with the session's salt, so
 * the server compares derived values instead of the secrets themselves.
 */
public final class EntryParser {

    /** Returns the salt as given and PBKDF2-HMAC-SHA1(secret, salt), 10 000 rounds, 256 bits. */
    public static ByteArrayPair derive(String secret, byte[] salt) {
        try {
            // 256 bits gives a 32-byte derived array, and the same secret and salt always give the
            // same bytes, which is what authorize relies on when comparing.
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, 10000, 256);
            byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            // Clears the password copy held by the spec once the hash has been made.
            spec.clearPassword();
            return new ByteArrayPair(salt, derived);
        } catch (GeneralSecurityException e) {
            // An unavailable algorithm is rethrown unchecked, so callers have no checked exception
            // to handle.
            throw new IllegalStateException(e);
        }
    }
}
