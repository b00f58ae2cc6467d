/*
 * Replaces a stored layer with the one parsed from JSON and fetches its icon again into
 * cacheDir/icons. It follows the same steps as IconFetchHandler: clear the old icon file, write
 * the row, then download through ApiClient. On success it saves the decoded bitmap; on error it
 * records the URL in the ICONCACHE preferences.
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

public class IconRefreshHandler extends PackAction {

    public IconRefreshHandler(Context context) {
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
                boolean iconInDir = isInDirectory(dirIcon, icon);

                if (iconInDir && icon.exists())
                    icon.delete();

                // A failing update is only printed, so the icon download below still runs.
                try {
                    ((LayerDao) target).update(layer);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // A table name that resolves outside the icons folder stops here, after the row
                // update but before any network call.
                if (!iconInDir)
                    return;

                ApiClient.getStream(ApiClient.HttpMethod.GET, layer.getIconUrl(), null, new ApiClient.ResponseListener() {
                    @Override
                    public void onResponse(Object o) {
                        saveIcon((InputStream) o);
                    }

                    // Hands the raw stream to BitmapFactory and saves the result in the icons
                    // folder under the layer's table name.
                    public void saveIcon(InputStream inputStream){
                        BitmapUtils2.saveToFile(BitmapFactory.decodeStream(inputStream),context.getCacheDir()+"/icons/",layer.getTable());
                    }
                }, new ApiClient.ErrorListener() {
                    @Override
                    public void onErrorResponse(Exception e) {
                        // Store the icon URL under the layer's table name when the download fails
                        SharedPreferences prefs = context.getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(layer.getTable(), layer.getIconUrl());
                        editor.apply();

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the file's canonical parent equals the canonical icons folder; for
     * table "x" the parent is icons itself, so the check passes.
     */
    private static boolean isInDirectory(File dir, File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }
}
