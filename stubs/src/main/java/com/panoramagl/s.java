/*
 * Stand-in for PanoramaGL's bitmap image, which no registry serves (see ah). Keeps the obfuscated
 * name the app uses. It holds the bitmap, or a copy of it when asked to.
 */
package com.panoramagl;

import android.graphics.Bitmap;

public class s implements h_2 {
    private final Bitmap bitmap;

    public s(Bitmap bitmap) {
        this(bitmap, true);
    }

    public s(Bitmap bitmap, boolean copy) {
        this.bitmap = copy && bitmap != null ? bitmap.copy(bitmap.getConfig(), false) : bitmap;
    }
}
