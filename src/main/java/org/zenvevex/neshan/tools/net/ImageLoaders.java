package org.zenvevex.neshan.tools.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.b.a.d;
import com.b.a.m;
import com.b.a.t;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.zenvevex.neshan.util.StringUtils;

public class ImageLoaders {
    private static t memoryCache;
    private static t diskCache;
    private static t lowMemoryCache;

    public static t getMemoryCache(Context context) {
        if (memoryCache == null) {
            memoryCache = new t.a(context)
                    .a(new m(20))
                    .a();
        }
        return memoryCache;
    }

    public static t getDiskCache(Context context) {
        if (diskCache == null)
            diskCache =
                    new t.a(context)
                            .a(new DiskImageCache(context))
                            .a();
        return diskCache;
    }

    public static t getLowMemoryCache(Context context) {
        if (lowMemoryCache == null) {
            lowMemoryCache = new t.a(context)
                    .a(new m(1))
                    .a();
        }
        return lowMemoryCache;
    }

    private static class DiskImageCache implements d {

        private final Context context;

        public DiskImageCache(Context context) {
            this.context = context;
        }

        @Override
        public Bitmap a(String s) {
            try {
                String fileName = StringUtils.encode(s);
                String path = this.context.getCacheDir().getAbsolutePath() + File.separator + fileName;
                if (!new File(path).exists())
                    return null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapFactory.decodeFile(path, options);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void a(String s, Bitmap bitmap) {
            String fileName = StringUtils.encode(s);
            String path = this.context.getCacheDir().getAbsolutePath() + File.separator + fileName;
            if (new File(path).exists())
                return;
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(path);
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
        public int a() {
            return 0;
        }

        @Override
        public int b() {
            return Integer.MAX_VALUE;
        }
    }
}
