package org.zenvevex.neshan.data.dao;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.tools.database.ServiceFactory;

/**
 * Provides methods to access subway routes data.
 */
public class MetroLineDao implements Dao {
    private final Connection connection;

    /**
     * One row of METRO_LINES. Its fields are package-private and are set only through fromJson.
     */
    public static class LineRecord {
        int lineId;

        String lineNumber;

        String geometry;

        String origin;

        String destination;

        String title;

        String color;

        /**
         * Every key is required: a missing key makes getInt or getString throw JSONException, so
         * the whole record is rejected. The JSON key "line_number" feeds the linenumber column.
         */
        public static LineRecord fromJson(JSONObject json) throws JSONException {
            LineRecord record = new LineRecord();
            record.lineId = json.getInt("id");
            record.lineNumber = json.getString("line_number");
            record.geometry = json.getString("geometry");
            record.origin = json.getString("origin");
            record.destination = json.getString("destination");
            record.title = json.getString("title");
            record.color = json.getString("color");
            return record;
        }
    }

    /**
     * MetroLine data access construct.
     * @param context Application context.
     */
    public MetroLineDao(Context context) {
        connection = ServiceFactory.getConnection(context);
    }

    /**
     * Deletes a line from database.
     * @param lineId The id of line to delete.
     * @throws SQLException Whenever a database error occurs.
     */
    public void deleteLine(int lineId) throws SQLException {
        // An id with no row deletes nothing and raises no error.
        PreparedStatement ps = connection.prepareStatement("DELETE FROM METRO_LINES WHERE id=?");
        ps.setInt(1, lineId);
        ps.execute();
        ps.close();
    }

    /**
     * Inserts a line into database.
     * @param line The route to insert.
     * @throws SQLException Whenever a database error occurs.
     */
    public void insertLine(LineRecord line) throws SQLException {
        // The column order here fixes parameter indexes 1 to 7 below, so adding or moving a column
        // means renumbering every setter.
        PreparedStatement ps = connection.prepareStatement("INSERT INTO METRO_LINES (id, linenumber, geometry, origin, destination, title, color) " +
                "VALUES (?,?,?,?,?,?,?)");

        ps.setInt(1, line.lineId);
        ps.setString(2, line.lineNumber);
        ps.setString(3, line.geometry);
        ps.setString(4, line.origin);
        ps.setString(5, line.destination);
        ps.setString(6, line.title);
        ps.setString(7, line.color);
        ps.execute();
        ps.close();
    }
}
