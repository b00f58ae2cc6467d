/*
 * Draws one numbered line and its stations from two spatial database tables; the table names, id
 * column and icon file are passed in. The constructor parses the line number from the feature
 * name, then starts a background AsyncTask. That task reads station rows as markers and line rows
 * as coloured lines into this data source. Both queries filter the id column by that number, so a
 * feature name without a trailing number selects rows with id 0.
 */
package org.zenvevex.neshan.layers;

import android.content.Context;
import android.graphics.Color;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.neshan.geometry.MapFeature;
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

@Deprecated
public class PilgrimLayer extends MarkerDataSource {
    private final Context context;
    private final int lineId;
    /**
     * Table and column names are concatenated into the SQL text; only the line id is bound as a
     * parameter.
     */
    private final String lineTable;
    private final String stationTable;
    private final String idColumn;
    private final String iconFile;

    public PilgrimLayer(Context context, MapFeature mapFeature, String lineTable, String stationTable, String idColumn, String iconFile) {
        super(MapView.projection);
        this.context = context;

        lineId = parseLineId(mapFeature);

        this.lineTable = lineTable;
        this.stationTable = stationTable;
        this.idColumn = idColumn;
        this.iconFile = iconFile;
        // Started last, after every field is assigned, because the task reads them all on its
        // worker thread.
        new PilgrimLoadTask().execute();
    }

    // Extracts the trailing number of a feature name such as "__name_12"
    private int parseLineId(MapFeature mapFeature) {
        // \w also matches "_" and digits, so the greedy \w+ backs off only to the last "_" before
        // digits: "__pligrim_12" gives 12 and "__a_1_23" gives 23. No match, such as "__pligrim",
        // returns 0, and so does a number too large for an int once its NumberFormatException is
        // caught.
        String regex = "__\\w+_(\\d+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(mapFeature.getName());
        try {
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    private class PilgrimLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            loadFromDatabase(params);
            return null;

        }

        protected Void loadFromDatabase(Void... voids) {
            // ST_X and ST_Y split each station point into x and y columns that plain getDouble
            // calls can read.
            String query = "SELECT ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM " + stationTable + "  s WHERE s." + idColumn + "=?";
            try {

                Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(context));
                PreparedStatement statement = connection.prepareStatement(query);
                statement.setInt(1, lineId);
                SpatialResultSet spatialResultSet = statement.executeQuery().unwrap(SpatialResultSet.class);

                // One style is built and shared by every station marker;
                // setHideIfOverlapped(false) keeps stations shown when they overlap.
                MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                markerStyleBuilder.setSize(15f);
                markerStyleBuilder.setBitmap(BitmapUtils.loadBitmapFromAssets("icons/" + iconFile));
                markerStyleBuilder.setHideIfOverlapped(false);
                MarkerStyle markerStyle = markerStyleBuilder.buildStyle();
                while (spatialResultSet.next()) {
                    // Station positions are used as stored, with no projection conversion.
                    Marker marker = new Marker(new MapPos(spatialResultSet.getDouble("x"), spatialResultSet.getDouble("y")), markerStyle);
                    PilgrimLayer.this.add(marker);
                }
                statement.close();

                statement = connection.prepareStatement("SELECT geometry,color from " + PilgrimLayer.this.lineTable + " WHERE " + idColumn + "=?");
                statement.setInt(1, lineId);
                // The SpatialResultSet unwrap is what provides getGeometry for the line rows.
                spatialResultSet = statement.executeQuery().unwrap(SpatialResultSet.class);

                while (spatialResultSet.next()) {
                    // A MultiLineString or other collection yields one LineGeometry per line part.
                    // A row whose geometry has no line parts gives an empty list and draws
                    // nothing.
                    List<LineGeometry> lineStyles = toLineGeometries(spatialResultSet.getGeometry("geometry"));
                    if (lineStyles == null) {
                        continue;
                    }
                    try {
                        LineStyleBuilder builder = new LineStyleBuilder();
                        builder.setWidth(4);
                        builder.setLineJointType(LineJointType.LINE_JOINT_TYPE_ROUND);
                        builder.setStretchFactor(10);
                        // Color.parseColor throws on a string it cannot read, and the catch below
                        // then skips only that row. For example, "#123456" parses to 0xFF123456,
                        // which the next step turns into 0x90123456.
                        int color = Color.parseColor(spatialResultSet.getString("color"));

                        // Keep the stored RGB and apply a fixed semi-transparent alpha
                        builder.setColor(new org.talsario.graphics.Color((0x90000000 | (color & 0xFFFFFF))));
                        for (LineGeometry lineStyle : lineStyles) {
                            PilgrimLayer.this.add(new Line(lineStyle, builder.buildStyle()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                statement.close();


            } catch (SQLException e) {
                // An SQL error stops the rest of the load, leaving whatever markers and lines were
                // already added.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Recurses through nested collections and keeps only LineString parts, so points and
         * polygons are dropped. Coordinates are copied as stored, like the station positions.
         */
        List<LineGeometry> toLineGeometries(Geometry geometry) {
            List<LineGeometry> lineStyleList = new ArrayList<>();
            if (geometry instanceof GeometryCollection) {
                for (int i = 0; i < geometry.getNumGeometries(); i++) {
                    lineStyleList.addAll(toLineGeometries(geometry.getGeometryN(i)));
                }
            } else if (geometry instanceof LineString) {
                Coordinate[] coordinates = ((LineString) geometry).getCoordinates();
                MapPosVector positionList = new MapPosVector();
                for (Coordinate coordinate : coordinates) {
                    positionList.add(new MapPos(coordinate.x, coordinate.y));
                }
                lineStyleList.add(new LineGeometry(positionList));
            }
            return lineStyleList;
        }

    }
}
