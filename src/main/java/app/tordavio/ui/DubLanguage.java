/*
 * Value type pairing a language code with its native name. Equality and hashing use both fields,
 * so instances holding the same pair act as the same map key or set entry.
 */
package app.tordavio.ui;

import java.util.Objects;

public final class DubLanguage {
    public final String code;
    public final String nativeName;
    public DubLanguage(String code, String nativeName) {
        this.code = code;
        this.nativeName = nativeName;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof DubLanguage)) return false;
        DubLanguage language = (DubLanguage) object;
        return Objects.equals(this.code, language.code) && Objects.equals(this.nativeName, language.nativeName);
    }

    @Override
    public final int hashCode() {
        // Both fields must be non-null here, since either one being null throws
        // NullPointerException, while equals accepts nulls.
        return code.hashCode() * 31 + nativeName.hashCode();
    }

    @Override
    public final String toString() {
        return "DubLanguage(code=" + this.code + ", nativeName=" + this.nativeName + ")";
    }
}
