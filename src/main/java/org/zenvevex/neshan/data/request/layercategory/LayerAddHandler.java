/*
 * Builds a LayerCategoryDao.Category2 from the whole JSON object and inserts it; which keys are
 * read is decided by fromJson.
 */
package org.zenvevex.neshan.data.request.layercategory;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.dao.LayerCategoryDao;
import org.zenvevex.neshan.data.request.PackAction;

public class LayerAddHandler extends PackAction {

    public LayerAddHandler(Context context) {
        super(context);
    }

    @Override
    public void apply(JSONObject object, Dao target) {
        try {
            if(target instanceof LayerCategoryDao)
                ((LayerCategoryDao)target).insert(LayerCategoryDao.Category2.fromJson(object));
        } catch (Exception e) {
            // A parse or insert failure is printed and swallowed; apply returns normally either
            // way.
            e.printStackTrace();
        }
    }
}
