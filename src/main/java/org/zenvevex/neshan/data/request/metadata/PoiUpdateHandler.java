/*
 * Parses a MetadataDao.Metadata from the JSON object and passes it to update, using the same parse
 * as the insert path.
 */
package org.zenvevex.neshan.data.request.metadata;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.dao.MetadataDao;
import org.zenvevex.neshan.data.request.PackAction;

public class PoiUpdateHandler extends PackAction {

    public PoiUpdateHandler(Context context) {
        super(context);
    }

    @Override
    public void apply(JSONObject object, Dao target) {
        try {
            if (target instanceof MetadataDao)
                ((MetadataDao) target).update(MetadataDao.Metadata.fromJson(object));
        } catch (Exception e) {
            // Parse or update errors are printed and swallowed, not rethrown.
            e.printStackTrace();
        }
    }
}
