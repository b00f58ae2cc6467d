/*
 * Deletes the MetroStationDao station whose id is read from the JSON object; any other Dao is
 * ignored.
 */
package org.zenvevex.neshan.data.request.station;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.dao.MetroStationDao;
import org.zenvevex.neshan.data.request.PackAction;

public class BookmarkRemoveHandler extends PackAction {

    public BookmarkRemoveHandler(Context context) {
        super(context);
    }

    @Override
    public void apply(JSONObject object, Dao target) {
        try {
            if(target instanceof MetroStationDao)
                ((MetroStationDao)target).deleteStation(object.getInt("id"));
        } catch (Exception e) {
            // If id is absent or not a number, getInt throws and deleteStation is never called;
            // the exception is only printed.
            e.printStackTrace();
        }
    }
}
