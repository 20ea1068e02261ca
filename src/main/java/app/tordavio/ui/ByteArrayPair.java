/*
 * Holds two byte arrays together as a pair whose references never change.
 */
package app.tordavio.ui;

public final class ByteArrayPair {
    public final byte[] first;
    public final byte[] second;

    public ByteArrayPair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }
}
