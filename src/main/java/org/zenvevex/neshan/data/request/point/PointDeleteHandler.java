/*
 * Removes a locally stored point named by a server pack. apply passes only a PointDao to
 * deletePoint, which reads "point_id" and deletes the row with that server id.
 */
package org.zenvevex.neshan.data.request.point;

import android.content.Context;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.dao.PointDao;
import org.zenvevex.neshan.data.request.PackAction;

@SuppressWarnings({"rawtypes", "WeakerAccess", "unused"})
public class PointDeleteHandler extends PackAction {

    /**
     * Instantiates a new PointDeleteHandler
     *
     * @param context Application context
     */
    public PointDeleteHandler(Context context) {
        super(context);
    }

    @Override
    public void apply(JSONObject data, Dao dao) throws IOException, JSONException {
        if(dao instanceof PointDao)
            deletePoint(data, (PointDao) dao);
    }

    private void deletePoint(JSONObject data, PointDao dao) throws IOException, JSONException {

        try {
            // A missing or non-integer point_id throws JSONException to the caller, while a
            // database SQLException is printed and swallowed.
            int serverId = data.getInt("point_id");
            dao.deleteByServerId(serverId);
        } catch (SQLException e) {

            e.printStackTrace();
        }
    }
}
