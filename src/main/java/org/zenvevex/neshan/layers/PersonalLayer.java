/*
 * Shows the points of one user layer as markers and opens a point's detail screen when one of them
 * is clicked. On construction, a background AsyncTask runs one query over points and their layer,
 * left-joining two metadata values per point: the icon type and the icon colour, looked up by
 * field name in metadata_dic. Each point with a non-empty icon becomes a marker tagged with its id
 * and the class name "personalLayer", and accept relies on those tags to recognise its own
 * markers. Click handling casts the context to MainActivity2.
 */
package org.zenvevex.neshan.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.ElementFilter;
import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.MapPos;
import org.talsario.styles.MarkerStyle;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.vectorelements.Marker;
import org.talsario.vectorelements.VectorElement;

public class PersonalLayer extends MarkerDataSource implements ElementFilter {
    private final Context context;
    private final int layerId;

    /**
     * The lineNumber argument is kept as the layer id that the load query filters on.
     */
    public PersonalLayer(Context context, int lineNumber) {
        super(MapView.PROJECTION);
        this.context = context;
        this.layerId = lineNumber;
        // Loading runs asynchronously, so markers appear only after the constructor has returned.
        new PersonalLoadTask().execute();
    }

    @Override
    public boolean accept(final VectorElement clickInfo) {
        // Only markers carrying this layer's tag react; every other element passes straight
        // through to the return below.
        if (clickInfo instanceof Marker && "personalLayer".equals(clickInfo.getMetaDataElement("__class_name")))
            try {
                ((MainActivity2) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity2) context).showPointDetail(Integer.parseInt(clickInfo.getMetaDataElement("id")), false);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        // Returns false even after opening the detail screen, so the caller sees the click as not
        // consumed.
        return false;
    }

    private class PersonalLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                final Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(context));
                // Left joins keep points that lack icon or colour metadata, returning null in
                // those columns. A point with several icontype or iconcolor rows comes back once
                // per combination, and each row adds another marker. ?1 is a numbered parameter,
                // bound by setInt(1, ...).
                final PreparedStatement statement = connection.prepareStatement("SELECT points.*,\n" +
                        "ST_X(GEOMETRY) as x,\n" +
                        "ST_Y(GEOMETRY) as y,\n" +
                        "icon.point_icon,\n" +
                        "color.point_icon_color\n" +
                        "from points join layers\n" +
                        "on (points.layer_id=layers.id)\n" +
                        "left join \n" +
                        "(select point_id,\n" +
                        "value as point_icon\n" +
                        "from metadata join metadata_dic \n" +
                        "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='icontype')) as icon\n" +
                        "on(icon.point_id=points.id)\n" +
                        "left join\n" +
                        "(select point_id,\n" +
                        "value as point_icon_color\n" +
                        "from metadata join metadata_dic \n" +
                        "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='iconcolor')) as color\n" +
                        "on(color.point_id=points.id)\n" +
                        "WHERE layers.id=?1");
                statement.setInt(1, layerId);
                org.h2gis.utilities.SpatialResultSet spatialResultSet = statement.executeQuery().unwrap(org.h2gis.utilities.SpatialResultSet.class);
                while (spatialResultSet.next()) {
                    final String icon = spatialResultSet.getString("point_icon");
                    // Points without an icon get no marker at all.
                    if (StringUtils.isNotEmpty(icon))
                        try {
                            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                            final Drawable original = MapIcons.getIcon(context, icon);
                            final Bitmap androidBitmap = org.zenvevex.map.util.BitmapHelper.drawableToBitmap(original);
                            final org.talsario.graphics.Bitmap b = org.talsario.utils.BitmapUtils.createBitmapFromAndroidBitmap(androidBitmap);
                            markerStyleBuilder.setBitmap(b);
                            int color;
                            // A null or unparsable colour makes parseColor throw, and the marker
                            // falls back to opaque magenta.
                            try {
                                color = Color.parseColor(spatialResultSet.getString("point_icon_color"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                color = 0xFFFF00FF;
                            }

                            markerStyleBuilder.setColor(new org.talsario.graphics.Color(color));
                            markerStyleBuilder.setHideIfOverlapped(false);
                            markerStyleBuilder.setSize(15);
                            MarkerStyle markerStyle = markerStyleBuilder.buildStyle();

                            Marker marker = new Marker(new MapPos(spatialResultSet.getDouble("x"), spatialResultSet.getDouble("y")), markerStyle);
                            // Stored as a string; accept parses it back into the id for
                            // showPointDetail.
                            marker.setMetaDataElement("id", spatialResultSet.getString("id"));
                            // Must match the literal that accept compares against.
                            marker.setMetaDataElement("__class_name", "personalLayer");
                            add(marker);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                }
                statement.close();
            } catch (SQLException e) {
                // A query failure ends loading; markers added before it remain.
                e.printStackTrace();
            }
            return null;
        }

    }
}
