/*
 * Adds a layer parsed from JSON to a LayerDao and then downloads its icon into the app cache. The
 * icon path is built from the layer's table name under cacheDir/icons and is checked to sit
 * directly in that folder. Any stale file there is deleted before the insert. The download goes
 * through ApiClient: the response listener decodes the stream into a bitmap and saves it, while
 * the error listener records the icon URL in the ICONCACHE preferences.
 */
package org.zenvevex.neshan.data.request.layer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.dao.LayerDao;
import org.zenvevex.neshan.data.request.PackAction;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.zenvevex.neshan.util.BitmapUtils2;

public class IconFetchHandler extends PackAction {

    public IconFetchHandler(Context context) {
        super(context);
    }

    @Override
    public void apply(JSONObject object, Dao target) {
        try {
            if(target instanceof LayerDao) {
                final LayerDao.Layer2 layer = LayerDao.Layer2.fromJson(object);
                File dirIcon = new File(context.getCacheDir() + "/icons");
                if (!dirIcon.exists())
                    dirIcon.mkdir();

                File icon = new File(context.getCacheDir() + "/icons/" + layer.getTable() + ".png");
                // Guards against table names that hold path parts: for table "a/b" the canonical
                // parent is icons/a, not icons, so neither the delete nor the download happens.
                boolean iconInDir = isInDirectory(dirIcon, icon);

                if (iconInDir && icon.exists())
                    icon.delete();

                // A failing insert is caught here alone, so the icon is still fetched even when
                // the row was not written.
                try {
                    ((LayerDao) target).insert(layer);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // A layer without an icon URL ends up with no icon file, since the old one was
                // already deleted above.
                if (iconInDir && layer.getIconUrl() != null) {
                    ApiClient.getStream(ApiClient.HttpMethod.GET, layer.getIconUrl(), null, new ApiClient.ResponseListener() {
                        @Override
                        public void onResponse(Object o) {
                            saveIcon((InputStream) o);
                        }

                        public void saveIcon(InputStream inputStream){
                            try {
                                BitmapUtils2.saveToFile(BitmapFactory.decodeStream(inputStream),context.getCacheDir()+"/icons/",layer.getTable());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new ApiClient.ErrorListener() {
                        @Override
                        public void onErrorResponse(Exception e) {
                            // Store the icon URL under the layer's table name when the download fails
                            SharedPreferences prefs = context.getSharedPreferences("ICONCACHE",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(layer.getTable(),layer.getIconUrl());
                            editor.apply();

                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved before
     * the parent check; getCanonicalFile may throw IOException, which the outer catch in apply
     * absorbs.
     */
    private static boolean isInDirectory(File dir, File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }
}
