package app.tordavio.ui;

/**
 * Keeps two byte arrays together. The references are stored as given, not copied.
 */
public final class ByteArrayPair {
    public final byte[] first;
    public final byte[] second;

    public ByteArrayPair(byte[] bArr, byte[] bArr2) {
        this.first = bArr;
        this.second = bArr2;
    }
}
