/*
 * Holds one route segment row: its id, trip id, start and end text, course text and geometry.
 */
package org.zenvevex.neshan.model.common;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.SQLException;

import org.h2gis.utilities.SpatialResultSet;

public class RouteSegment {
    public int id;
    public float tripId;
    public String start;
    public String end;
    public String course;
    public Geometry geometry;

    public RouteSegment() {
    }

    public RouteSegment(SpatialResultSet row) throws SQLException {
        this.id = row.getInt("ID");
        // TID is read as a float, so a stored value of 7 becomes 7.0f.
        this.tripId = row.getFloat("TID");
        this.start = row.getString("START");
        this.end = row.getString("END");
        this.course = row.getString("COURSE");
        this.geometry = row.getGeometry("GEOMETRY");
    }

}
