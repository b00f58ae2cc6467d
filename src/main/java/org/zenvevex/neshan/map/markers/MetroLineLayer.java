/*
 * A metro-line marker that replaces BusLineLayer's bus-station loading. It draws the line in a
 * translucent version of its colour, then loads the line's stations from METRO_STATIONS on a
 * background AsyncTask and adds a metro-icon marker for each one.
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

public class MetroLineLayer extends BusLineLayer {

    /**
     * id is the line number; color is the line's colour. lineCode is always null.
     */
    public MetroLineLayer(int id, Geometry point, Geometry geometry, String title, String colourHex, String name, String description, int color) {
        super(id, point, geometry, title, colourHex, name, description, null);
        this.color=color;
    }


    /**
     * Does not call super.addStations, so neither the bus-station query nor the MapMarker
     * behaviour runs. The colour keeps its low 24 RGB bits and forces alpha to 0x70; for example
     * 0xFFE53935 becomes 0x70E53935, drawn at about 44% opacity.
     */
    @Override
    public void addStations(Context context, LocalVectorDataSource elementsDataSource) {
        addLine(elementsDataSource,0x70000000|(this.color & 0xffffff));
        LoadMetroStationsTask task = new LoadMetroStationsTask();
        task.execute(context, elementsDataSource);
    }

    private class LoadMetroStationsTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return loadStations(params);
        }

        /**
         * params must be the context followed by the data source, as addStations passes them.
         */
        protected Void loadStations(Object... params) {
            Context context = (Context) params[0];
            LocalVectorDataSource elementsDataSource = (LocalVectorDataSource) params[1];
            try {
                Connection connection = ServiceFactory.getConnection(context);

                PreparedStatement preparedStatement = connection.prepareStatement("" +
                        "SELECT ID, " +
                        "ST_X(GEOMETRY) as x, " +
                        "ST_Y(GEOMETRY) as y " +
                        "FROM METRO_STATIONS  s WHERE s.LINENUMBER=?");

                // The layer id is the line number.
                preparedStatement.setInt(1, MetroLineLayer.this.getId());

                ResultSet resultSet = preparedStatement.executeQuery();

                // Station markers here are larger than bus stops (size 15) and carry only id
                // metadata, with no type entry.
                MarkerStyleBuilder builder = new MarkerStyleBuilder();
                builder.setSize(15);
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_metro);

                builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmap));
                builder.setHideIfOverlapped(false);

                MarkerStyle styler = builder.buildStyle();
                while (resultSet.next()) {
                    MapPos pos = new MapPos(resultSet.getDouble("x"), resultSet.getDouble("y"));
                    Marker marker = new Marker(pos, styler);
                    marker.setMetaDataElement("id", String.valueOf(resultSet.getInt("ID")));
                    elementsDataSource.add(marker);
                }
                resultSet.close();
                preparedStatement.close();
            } catch (SQLException e) {
                // On a query failure the task only prints the error, and markers added before it
                // remain in the data source.
                e.printStackTrace();
            }

            return null;

        }
    }
}
