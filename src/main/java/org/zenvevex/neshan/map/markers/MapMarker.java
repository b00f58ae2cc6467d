/*
 * Draws a place given by a line geometry as map lines instead of a single marker. Construction
 * takes the inherited position from the geometry's centroid and turns the colour string into an
 * ARGB int once. The superclass receives the two colour strings as title and description, and name
 * as type. Every drawing entry point (addToLayer, addStations, addTo) ends in addLine, which turns
 * each part of the geometry into one Line tagged with the item's id and type.
 */
package org.zenvevex.neshan.map.markers;

import android.content.Context;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import org.zenvevex.map.overlay.MarkerDataSource;
import org.talsario.core.MapPos;
import org.talsario.datasources.LocalVectorDataSource;
import org.talsario.graphics.Color;
import org.talsario.styles.LineStyle;
import org.talsario.styles.LineStyleBuilder;
import org.talsario.vectorelements.Line;
import org.talsario.wrappedcommons.MapPosVector;

/**
 * A place backed by a line geometry (bus, metro or taxi line) that draws itself. Its position is
 * the centroid of the geometry. name is the item's type ("bus", "metro", "taxi").
 */
public class MapMarker extends PoiItem {

    /**
     * Line colour used when colourHex is not a colour.
     */
    private static final int DEFAULT_COLOR = 0xFF1E88E5;

    /**
     * Kept only for drawing; when null, addLine draws nothing.
     */
    private final Geometry geometry;
    protected int color;

    public MapMarker(int id, Geometry geometry, String backgroundFrontColour, String colourHex, String name, String description) {
        super(id, centroid(geometry), backgroundFrontColour, colourHex, name, description);
        this.geometry = geometry;
        this.color = parseColor(colourHex);
    }

    public MapMarker(int id, Geometry geometry, String backgroundFrontColour, String colourHex, String name, String description, String code) {
        super(id, centroid(geometry), backgroundFrontColour, colourHex, name, description, code);
        this.geometry = geometry;
        this.color = parseColor(colourHex);
    }

    /**
     * A null or empty geometry gives a null position, so the item has no point of its own, though
     * it can still be drawn through addLine.
     */
    private static MapPos centroid(Geometry geometry) {
        if (geometry == null || geometry.isEmpty())
            return null;
        return new MapPos(geometry.getCentroid().getX(), geometry.getCentroid().getY());
    }

    /**
     * Only strings starting with "#" are parsed: "#FF0000" gives 0xFFFF0000, while null, "red" or
     * a malformed "#GG0000" fall back to DEFAULT_COLOR instead of throwing.
     */
    private static int parseColor(String colourHex) {
        if (colourHex != null && colourHex.startsWith("#")) {
            try {
                return android.graphics.Color.parseColor(colourHex);
            } catch (IllegalArgumentException e) {
                return DEFAULT_COLOR;
            }
        }
        return DEFAULT_COLOR;
    }

    /**
     * Adds one line per part of the geometry in the given colour.
     */
    public void addLine(LocalVectorDataSource dataSource, int argb) {
        if (geometry == null)
            return;
        LineStyleBuilder builder = new LineStyleBuilder();
        builder.setColor(new Color(argb));
        builder.setWidth(4);
        LineStyle style = builder.buildStyle();
        // A multi-part geometry gives one Line per part, and all parts share the style built once
        // above.
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            MapPosVector points = new MapPosVector();
            for (Coordinate c : geometry.getGeometryN(i).getCoordinates())
                points.add(new MapPos(c.x, c.y));
            // A part with fewer than two points cannot form a line and is skipped.
            if (points.size() < 2)
                continue;
            Line line = new Line(points, style);
            // The id and type metadata let a tap on the line be traced back to this item.
            line.setMetaDataElement("id", String.valueOf(getId()));
            line.setMetaDataElement("type", String.valueOf(getType()));
            dataSource.add(line);
        }
    }

    /**
     * Draws the line; subclasses add their stations.
     */
    public void addStations(Context context, LocalVectorDataSource dataSource) {
        addLine(dataSource, color);
    }

    public void addTo(LocalVectorDataSource dataSource) {
        addLine(dataSource, color);
    }

    /**
     * Replaces PoiItem's single marker with the drawn line, so a null position does not stop
     * drawing; the marker layer itself is passed as the line data source.
     */
    @Override
    public void addToLayer(Context context, MarkerDataSource layer) {
        addStations(context, layer);
    }
}
