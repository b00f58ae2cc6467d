/*
 * Removes the MetroLineDao line whose id is read from the JSON object; any other Dao is left
 * alone.
 */
package org.zenvevex.neshan.data.request.line;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.dao.MetroLineDao;
import org.zenvevex.neshan.data.request.PackAction;

public class NoticeRemoveHandler extends PackAction {

    public NoticeRemoveHandler(Context context) {
        super(context);
    }

    @Override
    public void apply(JSONObject object, Dao target) {
        try {
            if(target instanceof MetroLineDao)
                ((MetroLineDao)target).deleteLine(object.getInt("id"));
        } catch (Exception e) {
            // A missing id throws JSONException, which is printed here, and no row is deleted.
            e.printStackTrace();
        }
    }
}
