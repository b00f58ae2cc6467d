/*
 * Parses a MetroLineDao.LineRecord from the JSON object and stores it with insertLine; targets
 * that are not a MetroLineDao are ignored.
 */
package org.zenvevex.neshan.data.request.line;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.dao.MetroLineDao;
import org.zenvevex.neshan.data.request.PackAction;

public class NoticeAddHandler extends PackAction {

    public NoticeAddHandler(Context context) {
        super(context);
    }

    @Override
    public void apply(JSONObject object, Dao target) {
        try {
            if(target instanceof MetroLineDao)
                ((MetroLineDao)target).insertLine(MetroLineDao.LineRecord.fromJson(object));
        } catch (Exception e) {
            // Errors from fromJson or insertLine end up here and are only printed.
            e.printStackTrace();
        }
    }
}
