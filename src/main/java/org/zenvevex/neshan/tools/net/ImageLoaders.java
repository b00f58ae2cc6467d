/*
 * Lazily builds three Picasso instances that differ only in their cache: an LruCache with a
 * maximum size of 20, one with a maximum size of 1, and a cache that keeps bitmaps as PNG files in
 * the app's cache directory. Each getter builds its instance on the first call and returns that
 * same instance afterwards, ignoring the context passed later. DiskImageCache turns a key into a
 * file name with StringUtils.encode, so get and set agree on the path.
 */
package org.zenvevex.neshan.tools.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.picasso.Cache;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.zenvevex.neshan.util.StringUtils;

public class ImageLoaders {
    private static Picasso memoryCache;
    private static Picasso diskCache;
    private static Picasso lowMemoryCache;

    /**
     * Not synchronized; the context from the first call stays with the instance for its lifetime.
     */
    public static Picasso getMemoryCache(Context context) {
        if (memoryCache == null) {
            memoryCache = new Picasso.Builder(context)
                    .memoryCache(new LruCache(20))
                    .build();
        }
        return memoryCache;
    }

    /**
     * The DiskImageCache keeps this context to locate the cache directory on each get and set.
     */
    public static Picasso getDiskCache(Context context) {
        if (diskCache == null)
            diskCache =
                    new Picasso.Builder(context)
                            .memoryCache(new DiskImageCache(context))
                            .build();
        return diskCache;
    }

    public static Picasso getLowMemoryCache(Context context) {
        if (lowMemoryCache == null) {
            lowMemoryCache = new Picasso.Builder(context)
                    .memoryCache(new LruCache(1))
                    .build();
        }
        return lowMemoryCache;
    }

    /**
     * Acts as Picasso's memory cache but reads and writes files, so every lookup goes to disk.
     */
    private static class DiskImageCache implements Cache {

        private final Context context;

        public DiskImageCache(Context context) {
            this.context = context;
        }

        @Override
        public Bitmap get(String s) {
            try {
                String fileName = StringUtils.encode(s);
                String path = this.context.getCacheDir().getAbsolutePath() + File.separator + fileName;
                if (!new File(path).exists())
                    return null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // decodeFile also returns null when the file cannot be decoded.
                return BitmapFactory.decodeFile(path, options);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void set(String s, Bitmap bitmap) {
            String fileName = StringUtils.encode(s);
            String path = this.context.getCacheDir().getAbsolutePath() + File.separator + fileName;
            // An existing file is never overwritten, so the first bitmap stored under a key is the
            // one kept.
            if (new File(path).exists())
                return;
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(path);
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public int maxSize() {
            return Integer.MAX_VALUE;
        }

        @Override
        public void clear() {
        }

        @Override
        public void clearKeyUri(String keyPrefix) {
        }
    }
}
