/*
 * Holds one route row's id, line number, origin and destination text, title and colour text from a
 * spatial result set; the stations list starts empty and the row constructor leaves it so.
 */
package org.zenvevex.neshan.model.common;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SpatialResultSet;

public class BusRoute {
    public long id;
    public int lineNumber;
    public String origin;
    public String destination;
    public String title;
    public String color;
    public List<MetroStation> stations = new ArrayList<>();

    public BusRoute() {
    }

    public BusRoute(SpatialResultSet row) throws SQLException {
        this();
        this.id = row.getLong("ID");
        this.lineNumber = row.getInt("LINENUMBER");
        this.origin = row.getString("ORIGIN");
        this.destination = row.getString("DESTINATION");
        this.title = row.getString("TITLE");
        this.color = row.getString("COLOR");
    }

}
