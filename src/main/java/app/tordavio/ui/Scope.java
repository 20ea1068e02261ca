/*
 * An immutable value describing one category by its key, display title and channel count, with
 * equality defined over all three fields.
 */
package app.tordavio.ui;

import java.util.Objects;

public final class Scope {

    public final String key;
    public final String title;
    public final int count;

    public Scope(int count, String key, String title) {
        this.key = key;
        this.title = title;
        this.count = count;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Scope)) {
            return false;
        }
        Scope rhs = (Scope) other;
        String k1 = rhs.key;
        if (!Objects.equals(this.key, k1)) {
            return false;
        }
        if (!Objects.equals(this.title, rhs.title)) {
            return false;
        }
        return this.count == rhs.count;
    }

    @Override
    public final int hashCode() {
        // Combines the same fields as equals, so equal scopes hash alike; here key and title must
        // be non-null, while equals accepts nulls.
        return (this.key.hashCode() * 31 + this.title.hashCode()) * 31 + this.count;
    }

    @Override
    public final String toString() {
        return "Scope(key=" + key + ", title=" + title + ", count=" + count + ")";
    }
}
