/*
 * Deletes the MetadataDao entry whose id is read from the JSON object; non-metadata targets are
 * ignored.
 */
package org.zenvevex.neshan.data.request.metadata;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.dao.MetadataDao;
import org.zenvevex.neshan.data.request.PackAction;

public class PoiRemoveHandler extends PackAction {

    public PoiRemoveHandler(Context context) {
        super(context);
    }

    @Override
    public void apply(JSONObject object, Dao target) {
        try {
            if(target instanceof MetadataDao)
                ((MetadataDao)target).delete(object.getInt("id"));
        } catch (Exception e) {
            // A missing or non-numeric id is only printed here, and the delete is not attempted.
            e.printStackTrace();
        }
    }
}
