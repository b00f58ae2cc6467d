/* Stand-in for the map renderer (native map SDK): an ARGB colour. */
package org.talsario.graphics;

/**
 * An ARGB colour. Its "native pointer" is the colour itself, (1 << 32) | argb, so it is never 0.
 */
public class Color {
    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public Color(short r, short g, short b, short a) {
        this(((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF));
    }

    public Color(long cPtr, boolean cMemoryOwn) {
        this((int) cPtr);
    }

    public static long getCPtr(Color obj) {
        return obj == null ? 0 : (1L << 32) | (obj.argb & 0xFFFFFFFFL);
    }

    public short getR() {
        return (short) ((argb >> 16) & 0xFF);
    }

    public short getG() {
        return (short) ((argb >> 8) & 0xFF);
    }

    public short getB() {
        return (short) (argb & 0xFF);
    }

    public short getA() {
        return (short) ((argb >>> 24) & 0xFF);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color && ((Color) o).argb == argb;
    }

    @Override
    public int hashCode() {
        return argb;
    }
}
