package org.zenvevex.neshan.data.dao;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.tools.database.ServiceFactory;

public class MetroStationDao implements Dao {
    private final Connection connection;

    /**
     * One row of METRO_STATIONS, filled from the server JSON by fromJson or set directly through
     * the public fields.
     */
    public static class StationRecord {
        public int stationId;

        public String lineNumber;

        public String geometry;

        public String title;

        public String tag;

        public String timing;

        public String price;

        public int order;

        /**
         * All eight keys are required, and any missing one throws JSONException. "id" and "order"
         * must be numbers or numeric strings. The JSON key "time" maps to timing, and "order" maps
         * to the station_order column.
         */
        public static StationRecord fromJson(JSONObject json) throws JSONException {
            StationRecord result = new StationRecord();
            result.stationId = json.getInt("id");
            result.lineNumber = json.getString("line_number");
            result.geometry = json.getString("geometry");
            result.title = json.getString("title");
            result.tag = json.getString("tag");
            result.timing = json.getString("time");
            result.price = json.getString("price");
            result.order = json.getInt("order");
            return result;
        }
    }

    /**
     * A station data access construct. In this class, we put all the queries.
     * @param context The application context.
     */
    public MetroStationDao(Context context){
        this.connection = ServiceFactory.getConnection(context);
    }

    /**
     * Deletes a record from database.
     * @param stationId The id of station to delete.
     * @throws SQLException Whenever a database error occurs.
     */
    public void deleteStation(int stationId) throws SQLException {
        // An id with no row deletes nothing and raises no error.
        PreparedStatement ps = connection.prepareStatement("DELETE FROM METRO_STATIONS WHERE id=?");
        ps.setInt(1, stationId);
        ps.execute();
        ps.close();
    }

    /**
     * Inserts a station into database.
     * @param station The metro station to insert
     * @throws SQLException Whenever a database error occurs.
     */
    public void insertStation(MetroStationDao.StationRecord station) throws SQLException {
        // The column order fixes parameter indexes 1 to 8. The field order is written to
        // station_order.
        PreparedStatement ps = connection.prepareStatement("INSERT INTO METRO_STATIONS " +
                "(id, linenumber, geometry, title, tag, timing, price, station_order) " +
                "VALUES (?,?,?,?,?,?,?,?)");

        ps.setInt(1, station.stationId);
        ps.setString(2, station.lineNumber);
        ps.setString(3, station.geometry);
        ps.setString(4, station.title);
        ps.setString(5, station.tag);
        ps.setString(6, station.timing);
        ps.setString(7, station.price);
        ps.setInt(8, station.order);
        ps.execute();
        ps.close();
    }
}
