package org.zenvevex.neshan.data.request.point;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.dao.PointDao;

/**
 * {@link org.zenvevex.neshan.data.request.PackAction PackAction} implementation for adding new points
 */
public class PointAddHandler extends PointValidationHandler {

    /**
     * Instantiates a new PointAddHandler
     * @param context
     * Application context
     */
    public PointAddHandler(Context context) {
        super(context);
    }

    /**
     * Save received point info in local database
     * @param data
     * Json object containing pack information
     * @param dao
     * Database object for point
     * @throws IOException
     * If input is not readable
     * @throws JSONException
     * If inner point info is not valid
     */
    @Override
    public void apply(JSONObject data, Dao dao) throws IOException, JSONException {
        // Points that arrive through this handler are stored as not validated.
        // PointValidationHandler stores the same fields with the flag set. Any other DAO type is
        // ignored.
        if(dao instanceof PointDao)
            addPoint(data, false, (PointDao) dao);
    }
}
