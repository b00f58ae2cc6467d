/*
 * Parses a MetadataDao.Metadata from the JSON object and inserts it into a MetadataDao; other
 * targets are skipped.
 */
package org.zenvevex.neshan.data.request.metadata;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.dao.MetadataDao;
import org.zenvevex.neshan.data.request.PackAction;

public class PoiAddHandler extends PackAction {

    public PoiAddHandler(Context context) {
        super(context);
    }

    @Override
    public void apply(JSONObject object, Dao target) {
        try {
            if(target instanceof MetadataDao)
                ((MetadataDao)target).insert(MetadataDao.Metadata.fromJson(object));
        } catch (Exception e) {
            e.printStackTrace();
            // Logs the whole failing JSON object under the DEVLOG tag, next to the stack trace.
            Log.e("DEVLOG", "exec: " + (object));

        }
    }
}
