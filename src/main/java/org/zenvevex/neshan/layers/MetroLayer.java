/*
 * Loads one metro line's stations and track geometry from the local spatial database into a marker
 * data source, using a background AsyncTask started by the constructor. Stations become markers
 * that share one metro-icon style. Each metro_lines row is flattened into line strings and drawn
 * in that row's colour at partial alpha. SQL errors are printed and loading stops, keeping
 * whatever elements were already added; the constructor returns before any element exists.
 */
package org.zenvevex.neshan.layers;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.talsario.core.MapPos;
import org.talsario.geometry.LineGeometry;
import org.talsario.styles.LineJointType;
import org.talsario.styles.LineStyleBuilder;
import org.talsario.styles.MarkerStyle;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Line;
import org.talsario.vectorelements.Marker;
import org.talsario.wrappedcommons.MapPosVector;

public class MetroLayer extends MarkerDataSource {

    private final Context context;
    private final int lineNumber;

    public MetroLayer(Context context, int lineNumber) {
        super(MapView.PROJECTION);
        this.context = context;
        // metro layer ids are the line number offset by 15000
        this.lineNumber = lineNumber - 15000;
        new MetroLoadTask().execute();
    }

    private class MetroLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Wrapping the connection lets result sets be unwrapped to SpatialResultSet, which
                // provides getGeometry for the line query.
                final Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(context));
                final PreparedStatement statement = connection.prepareStatement("SELECT ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM METRO_STATIONS  s WHERE s.LINENUMBER=?");
                statement.setInt(1, lineNumber);
                SpatialResultSet spatialResultSet = statement.executeQuery().unwrap(SpatialResultSet.class);
                MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                markerStyleBuilder.setSize(15);
                markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_metro)));
                // Station icons stay drawn even where they overlap other markers.
                markerStyleBuilder.setHideIfOverlapped(false);
                // Built once and shared by every station marker of this line.
                MarkerStyle markerStyle = markerStyleBuilder.buildStyle();
                while (spatialResultSet.next()) {
                    add(new Marker(new MapPos(spatialResultSet.getDouble("x"), spatialResultSet.getDouble("y")), markerStyle));
                }
                statement.close();
                final PreparedStatement lineStatement = connection.prepareStatement("SELECT geometry,color from metro_lines WHERE linenumber=?");
                lineStatement.setInt(1, lineNumber);
                final SpatialResultSet lineResultSet = lineStatement.executeQuery().unwrap(SpatialResultSet.class);
                while (lineResultSet.next()) {
                    final List<LineGeometry> metroLines = toLineGeometries(lineResultSet.getGeometry("geometry"));
                    if (metroLines == null) continue;
                    // A per-row try: a bad colour string makes parseColor throw, the error is
                    // printed, and only that row's lines are skipped.
                    try {
                        LineStyleBuilder builder = new LineStyleBuilder();
                        builder.setWidth(5.6f);
                        builder.setLineJointType(LineJointType.LINE_JOINT_TYPE_ROUND);
                        builder.setStretchFactor(10);
                        // Keeps the parsed RGB and forces alpha 0x90, since & binds tighter than
                        // |: "#FF0000" parses to 0xFFFF0000, masks to 0x00FF0000 and becomes
                        // 0x90FF0000.
                        int color = 0x90000000 | android.graphics.Color.parseColor(lineResultSet.getString("color")) & 0x00FFFFFF;
                        builder.setColor(new org.talsario.graphics.Color(color));
                        for (LineGeometry line : metroLines) {
                            // A style is built for every line piece, all from the same builder
                            // settings.
                            add(new Line(line, builder.buildStyle()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                lineResultSet.close();
                lineStatement.close();
                connection.close();
            } catch (SQLException e) {
                // Stations or lines added before the failure stay in the data source.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Recursively flattens collections, including nested ones, into a list of LineGeometry;
         * points, polygons and null give an empty list.
         */
        List<LineGeometry> toLineGeometries(Geometry geometry) {
            List<LineGeometry> lines = new ArrayList<LineGeometry>();
            if (geometry instanceof GeometryCollection) {
                for (int i = 0; i < geometry.getNumGeometries(); i++) {
                    lines.addAll(toLineGeometries(geometry.getGeometryN(i)));
                }
            } else if (geometry instanceof LineString) {
                LineString lineString = (LineString) geometry;
                final Coordinate[] c = lineString.getCoordinates();

                final MapPosVector positions = new MapPosVector();
                for (final Coordinate coordinate : c) {
                    // Only x and y are copied; any z coordinate is dropped.
                    positions.add(new MapPos(coordinate.x, coordinate.y));
                }
                lines.add(new LineGeometry(positions));
            }
            return lines;
        }
    }
}
