/*
 * Reads the polygons that belong to one named layer from the spatial database and adds each as a
 * styled map polygon. The constructor loads them synchronously on the calling thread through
 * loadPolygons, which reads geometries through an H2GIS spatial result set. addPolygon, toPoses
 * and the style builders then convert each JTS polygon into the map's polygon element, and
 * subclasses can change the colour by overriding getFillColor.
 */
package org.zenvevex.neshan.layers;

import android.content.Context;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.talsario.core.MapPos;
import org.talsario.datasources.LocalSpatialIndexType;
import org.talsario.geometry.PolygonGeometry;
import org.talsario.graphics.Color;
import org.talsario.styles.LineStyle;
import org.talsario.styles.LineStyleBuilder;
import org.talsario.styles.PolygonStyle;
import org.talsario.styles.PolygonStyleBuilder;
import org.talsario.wrappedcommons.MapPosVector;
import org.talsario.wrappedcommons.MapPosVectorVector;

public class PolygonLayer extends MarkerDataSource {

    public final String tableName;

    public PolygonLayer(Context context, String tableName) {
        // The public constructor uses no spatial index.
        this(context, tableName, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_NULL);

    }

    private PolygonLayer(Context context, String tableName, LocalSpatialIndexType spatialIndexType) {
        super(MapView.PROJECTION, spatialIndexType);

        this.tableName = tableName;

        try {
            loadPolygons(context, tableName);
        } catch (SQLException e) {
            // A failure is only printed, and polygons added before it stay in the layer.
            e.printStackTrace();
        }
    }

    private void loadPolygons(Context context, String table_name) throws SQLException {
        // Wrapping the connection is what lets the result set be unwrapped to SpatialResultSet
        // below.
        final Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(context));
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            preparedStatement = connection.prepareStatement("SELECT * from polygons join layers on(layers.id=polygons.layer_id) where `table`=?");
            preparedStatement.setString(1, table_name);

            resultSet = preparedStatement.executeQuery();
            final SpatialResultSet spatialResultSet = resultSet.unwrap(SpatialResultSet.class);

            while (spatialResultSet.next()) {
                Geometry polygonGeometry = spatialResultSet.getGeometry("GEOMETRY");

                // Only single polygons are kept; other geometry types, multipolygons among them,
                // are skipped.
                if (polygonGeometry instanceof Polygon)
                    addPolygon((Polygon) polygonGeometry);
            }
        } finally {
            // Resources are closed in reverse order of opening, and the connection is closed here
            // as well because this method opened it.
            if (resultSet != null)
                resultSet.close();
            if (preparedStatement != null)
                preparedStatement.close();
            connection.close();
        }
    }

    private void addPolygon(Polygon polygon) {
        MapPosVector polygonPoses = toPoses(polygon.getExteriorRing());

        MapPosVectorVector holes = new MapPosVectorVector();
        for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
            // Each interior ring becomes one hole.
            holes.add(toPoses(polygon.getInteriorRingN(i)));
        }

        PolygonGeometry polyGeom = new PolygonGeometry(polygonPoses, holes);

        // A new style is built for each polygon, so getFillColor is read again every time.
        org.talsario.vectorelements.Polygon poly = new org.talsario.vectorelements.Polygon(polyGeom, buildPolygonStyle());
        add(poly);
    }

    private static MapPosVector toPoses(LineString ring) {
        MapPosVector poses = new MapPosVector();

        // JTS rings are closed, so the first coordinate is copied once more as the last.
        for (Coordinate coordinate : ring.getCoordinates()) {
            poses.add(new MapPos(coordinate.x, coordinate.y));
        }
        return poses;
    }

    private PolygonStyle buildPolygonStyle() {
        PolygonStyleBuilder styleBuilder = new PolygonStyleBuilder();
        LineStyle lineStyle = buildLineStyle();

        styleBuilder.setLineStyle(lineStyle);
        // The mask keeps the low three bytes and ANDs the high byte with 0x30: the default
        // 0xFF0000FF becomes 0x300000FF, while a high byte of 0x80 would become 0x00.
        styleBuilder.setColor(new Color(getFillColor() & 0x30FFFFFF));
        return styleBuilder.buildStyle();
    }

    protected int getFillColor() {
        return 0xFF0000FF;
    }

    private LineStyle buildLineStyle() {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();

        // The same masking with 0xA0 turns the default colour into 0xA00000FF for the outline.
        lineStyleBuilder.setColor(new Color(getFillColor() & 0xA0FFFFFF));
        lineStyleBuilder.setWidth(1.2f);

        return lineStyleBuilder.buildStyle();
    }
}
