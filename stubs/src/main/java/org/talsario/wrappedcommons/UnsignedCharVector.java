/* Stand-in for the map renderer (native map SDK): a plain Java byte buffer. */
package org.talsario.wrappedcommons;

/**
 * Unsigned bytes: values are stored modulo 256 and read back as 0..255.
 */
public class UnsignedCharVector {
    private final byte[] data;

    public UnsignedCharVector() {
        this(0);
    }

    /** n zero bytes. */
    public UnsignedCharVector(long n) {
        data = new byte[(int) n];
    }

    public long size() {
        return data.length;
    }

    public short get(int i) {
        return (short) (data[i] & 0xFF);
    }

    public void set(int i, short value) {
        data[i] = (byte) value;
    }
}
