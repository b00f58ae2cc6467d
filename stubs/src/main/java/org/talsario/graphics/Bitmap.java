/* Stand-in for the map renderer (native map SDK): its bitmap, held as ARGB pixels. */
package org.talsario.graphics;

import org.talsario.styles.SwigHeap;

public class Bitmap {
    private final int width;
    private final int height;
    private final int[] pixels;
    private long cPtr;

    /** Stand-in internal: utils.BitmapUtils makes these from Android bitmaps. */
    public Bitmap(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /** A copy of the bitmap behind the handle; the handle stays with its owner. */
    public Bitmap(long cPtr, boolean cMemoryOwn) {
        this((Bitmap) SwigHeap.get(cPtr));
    }

    private Bitmap(Bitmap b) {
        this(b.width, b.height, b.pixels);
    }

    /** One handle per bitmap, made when it is first passed to a style. */
    public static synchronized long getCPtr(Bitmap obj) {
        if (obj == null) {
            return 0;
        }
        if (obj.cPtr == 0) {
            obj.cPtr = SwigHeap.ref(obj);
        }
        return obj.cPtr;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    /** Stand-in internal. */
    public int[] getPixels() {
        return pixels;
    }
}
