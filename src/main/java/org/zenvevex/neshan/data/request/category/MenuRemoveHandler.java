/*
 * Deletes the CategoryDao row whose id is read from the JSON object; other Dao types are skipped.
 */
package org.zenvevex.neshan.data.request.category;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.CategoryDao;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.request.PackAction;

public class MenuRemoveHandler extends PackAction {

    public MenuRemoveHandler(Context context) {
        super(context);
    }

    @Override
    public void apply(JSONObject object, Dao target) {
        try {
            if(target instanceof CategoryDao)
                ((CategoryDao)target).delete(object.getInt("id"));
        } catch (Exception e) {
            // A missing or non-numeric id throws JSONException before delete runs; it is printed
            // here and apply still returns normally.
            e.printStackTrace();
        }
    }
}
