/*
 * Queued request that uploads one locally stored point and records the server's reply on the local
 * row. buildParams reads the point's layer, coordinates and trap flag, plus all its metadata rows,
 * into a flat map. handleResponse writes the returned server id and group back to that row, and
 * handleErrorResponse deletes the local point on error unless it is private. saveState and
 * restoreState keep the point id, creation time and isOnline across restarts. EditPointTask reuses
 * this flow by overriding the header and point details.
 */
package org.zenvevex.neshan.data.sender;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import org.zenvevex.neshan.data.dao.PointDao;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.tools.database.ServiceFactory;

public class AddPointTask extends ApiRequest {

    private int pointId;
    private String clientDateTime;

    public AddPointTask(Context context, int requestID, int pointId) {
        super(context, requestID);
        this.pointId = pointId;
        Date today = new Date();
        // Fixed at creation and persisted, so every retry reports the same client time.
        clientDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(today);
    }

    @Override
    public String saveState() {
        // Yields e.g. "12 <date> <time> 1"; the date-time holds a space, which is why restoreState
        // reads two tokens for it.
        return String.format(Locale.US, "%d %s %d", pointId, this.clientDateTime, isOnline);
    }

    @Override
    public void restoreState(String content) {
        Scanner scanner = new Scanner(content);
        pointId = scanner.nextInt();
        this.clientDateTime = scanner.next() + " " + scanner.next();
        // States saved without a trailing isOnline restore it as -1.
        if(scanner.hasNext()) {
            this.isOnline = scanner.nextInt();
        }else
            this.isOnline= -1;
    }

    @Override
    public Map<String, String> buildParams(int counter) {
        Map<String, String> params = new HashMap<>();
        // The header is added outside the try, so subclasses override putModuleHeader to change
        // only module and method.
        putModuleHeader(params);
        try {
            putPointDetails(params);
            putMetadata(params);
            putCommonParams(params,counter);
            params.put("isOnline",String.valueOf(isOnline));
        } catch (SQLException e) {
            e.printStackTrace();
            // Any database failure yields null rather than a partial map.
            return null;
        }
        return params;
    }

    void putModuleHeader(Map<String, String> params) {
        params.put("module", "ZurichMobileV10");
        params.put("method", "addPoint");
    }

    private void putMetadata(Map<String, String> params) throws SQLException {
        Connection connection = ServiceFactory.getConnection(context);
        try (PreparedStatement statement = connection.prepareStatement("SELECT  dic_id,value from metadata WHERE point_id=?")) {
            statement.setInt(1, pointId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Each row becomes a key such as metadata[5]; rows sharing a dic_id overwrite
                    // one another in the map.
                    params.put(String.format(Locale.US, "metadata[%s]", resultSet.getString(1)), resultSet.getString(2));
                }
            }
        }
    }

    void putPointDetails(Map<String, String> params) throws SQLException {
        Connection connection = ServiceFactory.getConnection(context);

        // Geometry is transformed to SRID 4326 first, so X is sent as longitude and Y as latitude.
        try (PreparedStatement statement = connection.prepareStatement("SELECT id,layer_id,ST_X(st_transform(GEOMETRY,4326)) as x,ST_Y(st_transform(GEOMETRY,4326)) as y,is_trap FROM "+
                "points WHERE id=?")) {

            statement.setInt(1, pointId);

            try (ResultSet resultset = statement.executeQuery()) {
                // With no matching row, point details are absent but buildParams still adds
                // metadata and common params.
                if (!resultset.next())
                    return;

                params.put("layer_id", resultset.getString("LAYER_ID"));
                params.put("client_datetime", clientDateTime);
                params.put("geo[long]", resultset.getString("X"));
                params.put("geo[lat]", resultset.getString("Y"));
                params.put("isTrap", String.valueOf(resultset.getInt("is_trap")));
            }
        }
    }

    @Override
    public boolean handleResponse(JSONObject response) {
        try {
            Connection connection = ServiceFactory.getConnection(context);
            // A missing serverId or groupid key throws JSONException, making the method return
            // false.
            try (PreparedStatement statement = connection.prepareStatement("UPDATE points set server_id=?, `group`=? WHERE id=?")) {
                statement.setInt(1,response.getInt("serverId"));
                statement.setInt(2,response.getInt("groupid"));
                statement.setInt(3,pointId);
                statement.execute();
            }
        } catch (JSONException | SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean handleErrorResponse(int errorCode, JSONObject response) {
        try {
            PoiItem localPoint = MapIcons.loadPointById(this.context, pointId);
            if (localPoint != null) {
                // A private point is kept and false is returned at once, skipping the -7 check and
                // the base handling.
                if (localPoint.getStatus() == PoiItem.PRIVATE_LAYER_ID)
                    return false;

                PointDao pointDao = new PointDao(context);
                pointDao.deletePoint(pointId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (errorCode == -7)
            return true;

        return super.handleErrorResponse(errorCode, response);
    }

    public int getPointId() {
        return pointId;
    }
}
