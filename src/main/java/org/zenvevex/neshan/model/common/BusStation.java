/*
 * Builds a bus stop from one spatial row, keeping the raw LINES text in lineNames while the lines
 * list starts empty.
 */
package org.zenvevex.neshan.model.common;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SpatialResultSet;
import org.talsario.core.MapPos;

public class BusStation {
    public int id;
    public String title;
    public String lineNames;
    public List<BusLine> lines = new ArrayList<>();
    public MapPos position;
    public boolean selected;

    public BusStation() {
    }

    public BusStation(SpatialResultSet row) throws SQLException {
        this();
        this.id = row.getInt("ID");
        this.title = row.getString("TITLE");
        this.lineNames = row.getString("LINES");
        Geometry g = row.getGeometry("geometry");
        // The geometry column must be non-null; only its first coordinate is kept, which for a
        // point is the point itself.
        this.position = new MapPos(g.getCoordinate().x, g.getCoordinate().y);
    }
}
