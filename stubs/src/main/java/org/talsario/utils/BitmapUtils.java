/* Stand-in for the map renderer (native map SDK): conversions between Android bitmaps and its own. */
package org.talsario.utils;

import android.graphics.BitmapFactory;

import org.talsario.graphics.Bitmap;

public class BitmapUtils {

    /** Keeps the size and the ARGB pixels. */
    public static Bitmap createBitmapFromAndroidBitmap(android.graphics.Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new Bitmap(w, h, pixels);
    }

    public static android.graphics.Bitmap createAndroidBitmapFromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return android.graphics.Bitmap.createBitmap(bitmap.getPixels(), (int) bitmap.getWidth(), (int) bitmap.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
    }

    /** null when the asset is missing or no image. */
    public static Bitmap loadBitmapFromAssets(String path) {
        byte[] bytes = AssetUtils.read(path);
        return bytes == null ? null : createBitmapFromAndroidBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }
}
