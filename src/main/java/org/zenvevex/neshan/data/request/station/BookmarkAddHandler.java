/*
 * Parses a MetroStationDao.StationRecord from the JSON object and stores it through insertStation;
 * other Dao types are skipped.
 */
package org.zenvevex.neshan.data.request.station;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.dao.MetroStationDao;
import org.zenvevex.neshan.data.request.PackAction;

public class BookmarkAddHandler extends PackAction {

    public BookmarkAddHandler(Context context) {
        super(context);
    }

    @Override
    public void apply(JSONObject object, Dao target) {
        try {
            if(target instanceof MetroStationDao)
                ((MetroStationDao)target).insertStation(MetroStationDao.StationRecord.fromJson(object));
        } catch (Exception e) {
            // Failures from fromJson or insertStation are only printed, and apply returns
            // normally.
            e.printStackTrace();
        }
    }
}
