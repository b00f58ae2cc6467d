/*
 * Loads a user's saved points as clickable markers. The constructor starts an AsyncTask, which
 * queries points joined with their layer table and builds one Marker per row. Each marker is
 * tagged with metadata, and its style is drawn from a small cache keyed by transparency and icon
 * name. After all rows are read, the markers are added to this data source in one batch. When
 * acting as an element filter, a click on a tagged marker opens that point's details on the UI
 * thread.
 */
package org.zenvevex.neshan.layers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.utils.BitmapHelper;
import org.zenvevex.map.overlay.ElementFilter;
import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.talsario.core.MapPos;
import org.talsario.datasources.LocalSpatialIndexType;
import org.talsario.graphics.Color;
import org.talsario.styles.MarkerStyle;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Marker;
import org.talsario.vectorelements.VectorElement;
import org.talsario.wrappedcommons.VectorElementVector;

public class UserMarkerLayer extends MarkerDataSource implements ElementFilter{
    private final Context context;
    private final int userId;

    /**
     * The markers appear asynchronously; this data source is empty until the background task
     * finishes.
     */
    public UserMarkerLayer(Context context, int userId) {
        super(MapView.projection, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
        this.context = context;
        this.userId = userId;
        new MarkerLoadTask().execute();
    }

    @Override
    public boolean accept(final VectorElement element) {
        // Only markers tagged by this class are consumed. The context must be a MainActivity2, or
        // the cast fails.
        if("UserLayer".equals(element.getMetaDataElement("__class_name"))){
            ((MainActivity2)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity2)context).showPointDetail(Integer.parseInt(
                            element.getMetaDataElement("id")), false);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Runs the query and marker building off the UI thread.
     */
    private class MarkerLoadTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            // On a miss, get() calls create, so each distinct key's style is built once and kept
            // among up to 20 entries.
            LruCache<String, MarkerStyle> markerStylePool = new LruCache<String, MarkerStyle>(20){
                @Override protected MarkerStyle create(String key) {
                    return createMarkerStyle(key);
                }

                protected MarkerStyle createMarkerStyle(String key) {
                    // key is the transparency flag ("true"/"false") followed by the icon name
                    boolean isTransparent = key.substring(0, 4).equals("true") ?
                            true : false;
                    // For example, "falsecafe" strips five characters and gives "cafe", while
                    // "truecafe" strips four.
                    String name = key.substring(isTransparent ? 4 : 5);
                    MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                    markerStyleBuilder.setSize(15f);
                    Drawable d = MapIcons.getIcon(context, name);
                    if (d == null) {
                        Log.e("layer", "" + name);
                        // An unknown icon name is logged, and the "empty" icon is drawn in its
                        // place.
                        d = MapIcons.getIcon(context, "empty");
                    }
                    markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapHelper.drawableToBitmap(d)));
                    if (isTransparent) {
                        markerStyleBuilder.setColor(new Color((short) 255, (short) 255, (short) 255, (short) 100));
                    } else {
                        markerStyleBuilder.setColor(new Color(-1));
                    }
                    return markerStyleBuilder.buildStyle();
                }
            };

            PreparedStatement pst = null;
            ResultSet rs = null;
            try {
                Connection con = ServiceFactory.getConnection(context);
                // Both ?1 placeholders share one binding, so points where the user is either
                // editor or player are returned.
                pst = con.prepareStatement("select points.id, ST_X(geometry) as x, ST_Y(geometry) as y ,layers.`table` as type,is_transparent from points join layers on(layers.id=points.layer_id) WHERE editor_id=?1 or player_id=?1");
                pst.setInt(1, userId);
                rs = pst.executeQuery();

                VectorElementVector vectorElementVector = new VectorElementVector();
                while (rs.next()) {
                    String pointType = rs.getString("type");

                    // Builds the style key by prefixing the boolean's text to the layer table
                    // name, which is the format createMarkerStyle parses.
                    String style = rs.getBoolean("is_transparent") + pointType;
                    MapPos mapPoint = new MapPos(rs.getDouble("X"), rs.getDouble("Y"));
                    int id = rs.getInt("id");
                    Marker marker = new Marker(mapPoint, markerStylePool.get(style));
                    // These two metadata entries are what accept checks and reads when a marker is
                    // clicked.
                    marker.setMetaDataElement("__class_name", "UserLayer");
                    marker.setMetaDataElement("id", id + "");
                    vectorElementVector.add(marker);
                }
                // Nothing is added if the query fails, because the exception skips this line.
                addAll(vectorElementVector);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                if (pst != null) {
                    try {
                        pst.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }
}
