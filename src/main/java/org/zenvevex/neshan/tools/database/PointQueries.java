/*
 * Reads point data from the local database through connections obtained from ServiceFactory.
 * getPointGroups returns the group values stored for one point id. getPoints builds a RouteMarker
 * for each point in layer 20000 that has a title, an icon type and an icon color. Both methods
 * print failures and return a list instead of throwing, so on error it may be empty or partial.
 */
package org.zenvevex.neshan.tools.database;

import android.content.Context;

import org.zenvevex.neshan.routing.cache.RouteMarker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class PointQueries {
    public static ArrayList<Integer> getPointGroups(Context context, int poiId) {
        ArrayList<Integer> integers = new ArrayList<>();
        try {
            Connection con = ServiceFactory.getConnection(context);
            // `group` is quoted because GROUP is an SQL keyword. Each matching row adds one entry,
            // so an id with no rows gives an empty list.
            PreparedStatement st = con.prepareStatement("SELECT `group` FROM points WHERE id=?");
            st.setInt(1, poiId);
            ResultSet resultSet = st.executeQuery();
            while (resultSet.next()) {
                integers.add(resultSet.getInt(1));
            }
            con.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return integers;
    }

    public static List<RouteMarker> getPoints(Context context) {
        TreeMap<Integer, RouteMarker> tmp = new TreeMap<>();
        List<RouteMarker> markers = new ArrayList<>();
        // Each subquery takes one metadata value per point from layer 20000. Every join is an
        // inner join, so a point missing a title, icontype or iconcolor, or lacking a matching
        // LAYERS row, is left out.
        String query = "         SELECT POINTS.ID as point_id,\n" +
                "        st_x(points.geometry) as x,\n" +
                "        st_y(points.geometry) as y,\n" +
                "        p1.title,\n" +
                "        icontype,\n" +
                "        iconcolor\n" +
                " FROM POINTS\n" +
                "     JOIN\n" +
                "     ( SELECT point_id,\n" +
                "               VALUE as title\n" +
                "        FROM metadata\n" +
                "             JOIN METADATA_DIC on METADATA.DIC_ID = METADATA_DIC.ID\n" +
                "        WHERE METADATA_DIC.FIELDNAME ='title' AND LAYER_ID = 20000\n" +
                "        GROUP BY point_id\n" +
                "      ) AS p1  ON POINTS.ID = p1.POINT_ID\n" +
                "     JOIN\n" +
                "     ( SELECT point_id,\n" +
                "               VALUE as icontype\n" +
                "        FROM metadata\n" +
                "             JOIN METADATA_DIC on METADATA.DIC_ID = METADATA_DIC.ID\n" +
                "        WHERE METADATA_DIC.FIELDNAME ='icontype' AND LAYER_ID = 20000\n" +
                "        GROUP BY point_id\n" +
                "      ) AS p2  ON POINTS.ID = p2.POINT_ID\n" +
                "     JOIN\n" +
                "     ( SELECT point_id,\n" +
                "               VALUE as iconcolor\n" +
                "        FROM metadata\n" +
                "             JOIN METADATA_DIC on METADATA.DIC_ID = METADATA_DIC.ID\n" +
                "        WHERE METADATA_DIC.FIELDNAME ='iconcolor' AND LAYER_ID = 20000\n" +
                "        GROUP BY point_id\n" +
                "      ) AS p3  ON POINTS.ID = p3.POINT_ID\n" +
                "      JOIN LAYERS ON POINTS.LAYER_ID = LAYERS.ID";
        try {
            Connection con = ServiceFactory.getConnection(context);
            ResultSet resultSet = con.createStatement().executeQuery(query);
            RouteMarker marker;
            while (resultSet.next()) {
                try {
                    // A row whose marker cannot be built is printed and skipped, and the loop goes
                    // on to the next row.
                    marker = new RouteMarker(resultSet);
                    // Keying by point id keeps one marker per id; if an id comes back twice, the
                    // later row replaces the earlier one.
                    tmp.put(resultSet.getInt("POINT_ID"), marker);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            markers.addAll(tmp.values());
            // A TreeMap gives its values in ascending id order, so reversing them gives descending
            // order: ids 5, 2, 9 become 9, 5, 2.
            Collections.reverse(markers);
            resultSet.close();
            con.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return markers;
    }
}
