/*
 * Deletes the LayerDao row whose id comes from the JSON object; unlike the insert and update
 * paths, it does not touch any cached icon file.
 */
package org.zenvevex.neshan.data.request.layer;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.dao.LayerDao;
import org.zenvevex.neshan.data.request.PackAction;

public class IconRemoveHandler extends PackAction {

    public IconRemoveHandler(Context context) {
        super(context);
    }

    @Override
    public void apply(JSONObject object, Dao target) {
        try {
            // Other Dao types are ignored without notice.
            if(target instanceof LayerDao)
                ((LayerDao)target).delete(object.getInt("id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
