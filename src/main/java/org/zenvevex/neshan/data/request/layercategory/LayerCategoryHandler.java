/*
 * Deletes the LayerCategoryDao link identified by the pair layer_id and category_id from the JSON
 * object; other Dao types are skipped.
 */
package org.zenvevex.neshan.data.request.layercategory;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.dao.LayerCategoryDao;
import org.zenvevex.neshan.data.request.PackAction;

public class LayerCategoryHandler extends PackAction {

    public LayerCategoryHandler(Context context) {
        super(context);
    }

    @Override
    public void apply(JSONObject object, Dao target) {
        try {
            // Both ids must be present; if either getInt throws, delete is never called.
            if(target instanceof LayerCategoryDao)
                ((LayerCategoryDao)target).delete(object.getInt("layer_id"),object.getInt("category_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
