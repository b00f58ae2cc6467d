/*
 * Rewrites a CategoryDao row from the JSON fields id, title, order and isMain; non-category
 * targets are skipped.
 */
package org.zenvevex.neshan.data.request.category;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.CategoryDao;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.request.PackAction;

public class MenuUpdateHandler extends PackAction {

    public MenuUpdateHandler(Context context) {
        super(context);
    }

    @Override
    public void apply(JSONObject object, Dao target) {
        try {
            // All four getters run before update is called, so one missing field leaves the row
            // unchanged; getBoolean also accepts the strings "true" and "false".
            if(target instanceof CategoryDao)
                ((CategoryDao)target).update(object.getInt("id"),object.getString("title"),object.getInt("order"),object.getBoolean("isMain"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
