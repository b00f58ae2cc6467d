/*
 * A marker for a bus line that, when asked to add its stations, also queries the local database on
 * a background AsyncTask. It finds every station linked to this line and adds one bus-icon marker
 * per station to the given vector data source. The line's own id is the key into STATION_LINE, and
 * each station marker carries type busstations and the station id as metadata.
 */
package org.zenvevex.neshan.map.markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.talsario.core.MapPos;
import org.talsario.datasources.LocalVectorDataSource;
import org.talsario.styles.MarkerStyle;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Marker;

public class BusLineLayer extends MapMarker {

    private boolean loaded = false;
    private String lineCode = null;


    /**
     * When point is given, its centroid becomes the marker position; otherwise setPosition is not
     * called here.
     */
    public BusLineLayer(int id, Geometry point, Geometry geometry, String backgroundFrontColour, String colourHex, String name, String description, String lineCode) {
        super(id, geometry, backgroundFrontColour, colourHex, name, description);
        if (point != null) {
            this.setPosition(new MapPos(point.getCentroid().getX(),point.getCentroid().getY()));
        }
        this.lineCode = lineCode;
    }


    /**
     * Works like the other constructor but also passes code on to MapMarker.
     */
    public BusLineLayer(int id, Geometry point, Geometry geometry, String backgroundFrontColour, String colourHex, String name, String description, String lineCode, String code) {
        super(id, geometry, backgroundFrontColour, colourHex, name, description, code);
        if (point != null) {
            this.setPosition(new MapPos(point.getCentroid().getX(),point.getCentroid().getY()));
        }
        this.lineCode = lineCode;
    }



    /**
     * Runs the inherited behaviour first, then starts the station query, so the station markers
     * appear asynchronously after this method returns.
     */
    @Override
    public void addStations(Context context, LocalVectorDataSource elementsDataSource) {
        super.addStations(context, elementsDataSource);
        LoadStationsTask task = new LoadStationsTask();
        task.execute(context, elementsDataSource);
    }

    public String getLineCode() {
        return lineCode;
    }

    private class LoadStationsTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // params must be the context followed by the data source, as addStations passes them;
            // any other order fails on the casts in loadStations.
            return loadStations(params);
        }

        protected Void loadStations(Object... params) {
            Context context = (Context) params[0];
            LocalVectorDataSource elementsDataSource = (LocalVectorDataSource) params[1];
            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;
            try {
                Connection connection = ServiceFactory.getConnection(context);

                preparedStatement = connection.prepareStatement("" +
                        "SELECT s.ID as bid, " +
                        "ST_X(GEOMETRY) as x, " +
                        "ST_Y(GEOMETRY) as y " +
                        "FROM BUS_STATIONS  s join STATION_LINE sl on (s.ID=sl.STATION_ID)" +
                        " WHERE sl.LINE_ID=?");

                // Stations are found through the STATION_LINE rows whose LINE_ID equals this
                // marker's id.
                preparedStatement.setLong(1, BusLineLayer.this.getId());

                resultSet = preparedStatement.executeQuery();

                // Every station marker of the line shares one style: size 7, the ic_bus bitmap,
                // and never hidden by overlap.
                MarkerStyleBuilder builder=new MarkerStyleBuilder();
                builder.setSize(7);
                Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_bus);

                builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmap));
                builder.setHideIfOverlapped(false);

                MarkerStyle styler= builder.buildStyle();
                while (resultSet.next()) {
                    MapPos pos = new MapPos(resultSet.getDouble("x"), resultSet.getDouble("y"));
                    Marker marker = new Marker(pos, styler);
                    // The type value busstations matches one of the fixed icon names in
                    // MapIcons.getIcon; id holds the station's BUS_STATIONS id as a string.
                    marker.setMetaDataElement("type", "busstations");
                    marker.setMetaDataElement("id", "" + resultSet.getInt("bid"));
                    elementsDataSource.add(marker);
                }
            } catch (SQLException e) {
                // On a database error, markers added before the failure stay in the data source;
                // the result set and statement are closed in either case.
                e.printStackTrace();
            } finally {
                ServiceFactory.closeQuietly(resultSet, preparedStatement);
            }

            return null;

        }
    }
}
