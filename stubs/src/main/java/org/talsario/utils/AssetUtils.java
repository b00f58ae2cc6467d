/* Stand-in for the map renderer (native map SDK): reads the app's assets. */
package org.talsario.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;

import org.talsario.wrappedcommons.UnsignedCharVector;

public class AssetUtils {
    private static Context context;

    /** Stand-in internal: the map view hands over the application context, as the SDK's view does. */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /** The asset's bytes; empty when there is no such asset (or no map view yet). */
    public static UnsignedCharVector loadBytes(String path) {
        byte[] bytes = read(path);
        UnsignedCharVector vector = new UnsignedCharVector(bytes == null ? 0 : bytes.length);
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            vector.set(i, bytes[i]);
        }
        return vector;
    }

    static byte[] read(String path) {
        if (context == null || path == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.error("AssetUtils: cannot read asset " + path + ": " + e.getMessage());
            return null;
        }
    }
}
