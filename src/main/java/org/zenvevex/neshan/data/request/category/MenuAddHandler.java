/*
 * Turns one JSON object into a new CategoryDao row, reading id, title, order and isMain; a target
 * that is not a CategoryDao is ignored, and any failure is printed and swallowed.
 */
package org.zenvevex.neshan.data.request.category;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.CategoryDao;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.request.PackAction;

public class MenuAddHandler extends PackAction {

    public MenuAddHandler(Context context) {
        super(context);
    }

    @Override
    public void apply(JSONObject object, Dao target) {
        try {
            // Any other Dao passes through untouched, so sending the wrong target does nothing and
            // reports nothing.
            if(target instanceof CategoryDao)
                ((CategoryDao)target).insert(object.getInt("id"),object.getString("title"),object.getInt("order"),object.getBoolean("isMain"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
