/*
 * Shows one online layer's points from the local database as markers, coloured by data from a
 * server. A background task first deletes this layer's stored online metadata. It then builds grey
 * markers, recoloured from the last cached server response in SharedPreferences, adds them all,
 * and requests fresh data from the API. On a response, saveAndApply caches it, restyles matching
 * markers, inserts each point's metadata into the metadata table and notifies listeners. Server
 * entries are matched to local points through points.server_id. For the layer named
 * "airpollution", styles also carry the AQI value drawn on the icon. Two LRU caches hold at most
 * five styles each.
 */
package org.zenvevex.neshan.layers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.util.Pair;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.ElementFilter;
import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.zenvevex.neshan.util.BitmapUtils2;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.MapPos;
import org.talsario.styles.MarkerStyle;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.vectorelements.Marker;
import org.talsario.vectorelements.VectorElement;
import org.talsario.wrappedcommons.VectorElementVector;

public class PointLayer extends MarkerDataSource implements ElementFilter {
    private final Context context;
    private final String layerName, className;
    private final int layerId;
    private final Drawable icon;
    /**
     * Style cache keyed by colour string. get calls create on a miss, so callers always get a
     * style back, but an unparsable colour makes parseColor throw out of get. Capacity counts
     * entries, since sizeOf is not overridden.
     */
    private final LruCache<String, MarkerStyle> markerStyleCache = new LruCache<String, MarkerStyle>(5) {
        @Override
        protected MarkerStyle create(String s) {
            return createStyle(s);
        }

        protected MarkerStyle createStyle(String color) {
            MarkerStyleBuilder styleBuilder = new MarkerStyleBuilder();
            styleBuilder.setSize(15);
            int targetColor = android.graphics.Color.parseColor(color);
            int ickcolor = android.graphics.Color.parseColor("#000000");
            // Black is the source colour handed to replacePixelColor along with the key's colour;
            // the layer icon is rasterised again on every cache miss.
            styleBuilder.setBitmap(org.talsario.utils.BitmapUtils.createBitmapFromAndroidBitmap(BitmapUtils2.replacePixelColor(org.zenvevex.map.util.BitmapHelper.drawableToBitmap(icon), ickcolor, targetColor)));
            return styleBuilder.buildStyle();
        }
    };
    /**
     * Keyed by a (colour, text) pair; Pair equality compares both parts, so the same colour with a
     * different AQI makes a new entry.
     */
    private final LruCache<Pair<String, String>, MarkerStyle> pairStyleCache = new LruCache<Pair<String, String>, MarkerStyle>(5) {
        @Override
        protected MarkerStyle create(Pair<String, String> stringStringPair) {
            return createStyle(stringStringPair);
        }

        protected MarkerStyle createStyle(Pair<String, String> pairColorText) {
            MarkerStyleBuilder styleBuilder = new MarkerStyleBuilder();
            styleBuilder.setSize(15);
            int targetColor = android.graphics.Color.parseColor(pairColorText.first);
            int blackColor = android.graphics.Color.parseColor("#000000");
            Bitmap resultBitmap;

            Bitmap mutable = BitmapUtils2.replacePixelColor(org.zenvevex.map.util.BitmapHelper.drawableToBitmap(icon), blackColor, targetColor);
            resultBitmap = Bitmap.createBitmap(mutable);

            Canvas canvas = new Canvas(resultBitmap);

            Paint paint = new Paint();
            // The SRC_IN filter with black draws the text in solid black.
            paint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
            paint.setAntiAlias(true);
            paint.setTypeface(FontManager.getInstance(context).getBoldTypeface());
            paint.setTextSize(32);
            paint.setTextAlign(Paint.Align.CENTER);

            // Cuts everything from the first dot without rounding: "57.8" becomes "57", and the
            // empty default text draws nothing.
            String result = pairColorText.second;
            if (result.contains(".")) {
                result = result.substring(0, result.indexOf("."));
            }
            // The text is centred horizontally, with its baseline at height/1.45; a 100-pixel-tall
            // icon puts it at about y=69.
            canvas.drawText(result, mutable.getWidth() / 2f, mutable.getHeight() / 1.45f, paint);
            styleBuilder.setBitmap(org.talsario.utils.BitmapUtils.createBitmapFromAndroidBitmap(resultBitmap));
            return styleBuilder.buildStyle();
        }
    };


    public PointLayer(final Context context, final int layerId, final String layersName) {
        super(MapView.PROJECTION);
        this.context = context;
        this.layerId = layerId;
        this.layerName = layersName;
        // This tag is what accept matches on, so two layers with the same name share a tag.
        this.className = "LAYER_" + layersName;
        icon = MapIcons.getIcon(context, this.layerName);
        new PointLoadTask().execute();
    }


    @Override
    public boolean accept(final VectorElement clickInfo) {
        // Matches on the tag alone, without checking the element type, and returns true to mark
        // the click as consumed.
        if (className.equals(clickInfo.getMetaDataElement("__class_name"))) {
            ((MainActivity2) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity2) context).showOnlinePointDetail(Integer.parseInt(clickInfo.getMetaDataElement("id")));
                }
            });
            return true;
        }
        return false;

    }

    class PointLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            SharedPreferences pref = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
            // Runs before loading so stale online rows are gone; fresh rows are inserted later in
            // saveAndApply.
            deleteOnlineMetadata();
            // Try-with-resources closes the statement; the connection from ServiceFactory stays
            // open.
            try (PreparedStatement statement = ServiceFactory.getConnection(context).prepareStatement("select points.id, ST_X(geometry) as x, ST_Y(geometry) as y" +
                        "  from points WHERE layer_id=?")) {
                statement.setInt(1, layerId);
                ResultSet resultSet = statement.executeQuery();
                VectorElementVector markers = new VectorElementVector();

                String savedResponse;
                final Map<Integer, JSONObject> onlineDataMap = new HashMap<Integer, JSONObject>();
                // The cache holds the "res" object written by saveAndApply, whose "data" array has
                // one entry per server point.
                savedResponse = pref.getString("online_layer_" + layerId, null);
                if (StringUtils.isNotEmpty(savedResponse)) {
                    try {
                        JSONObject responseObject = new JSONObject(savedResponse);
                        JSONArray onlineData = responseObject.getJSONArray("data");
                        Map<Integer, Integer> serverMap = loadServerIds();
                        for (int i = 0; i < onlineData.length(); i++) {
                            JSONObject onlineDatum = onlineData.getJSONObject(i);
                            // point_id in the data is a server id; it is translated to the local
                            // id, and entries with no local point are dropped.
                            Integer localPointId = serverMap.get(onlineDatum.getInt("point_id"));
                            if (localPointId != null) {
                                onlineDataMap.put(localPointId, onlineDatum);
                            }
                        }
                    } catch (Exception e) {
                        // Any JSON error discards the whole cached set, so every marker keeps the
                        // grey default.
                        e.printStackTrace();
                    }
                }
                while (resultSet.next()) {
                    final MapPos mapPos = new MapPos(resultSet.getDouble("X"), resultSet.getDouble("Y"));
                    final int id = resultSet.getInt("id");
                    // Grey is the default; airpollution points get an empty text, so no number is
                    // drawn.
                    MarkerStyle markerStyle = !layerName.equals("airpollution") ? markerStyleCache.get("#898989") : pairStyleCache.get(new Pair<String, String>("#898989", ""));
                    try {
                        JSONObject onlinePoint = onlineDataMap.get(id);
                        if (onlinePoint != null) {
                            // A missing colour or aqi field, or a bad colour, throws here and
                            // leaves only this point grey.
                            markerStyle = !layerName.equals("airpollution") ? markerStyleCache.get(onlinePoint.getString("color")) : pairStyleCache.get(new Pair<>(onlinePoint.getString("color"), onlinePoint.getString("aqi")));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Marker marker = new Marker(mapPos, markerStyle);

                    marker.setMetaDataElement("__class_name", className);
                    marker.setMetaDataElement("id", id + "");
                    markers.add(marker);
                }
                // All markers are added in one call after the loop.
                addAll(markers);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Runs after the catch, so the fetch happens even if the local query failed.
            fetchOnlineLayer();
            return null;
        }

        private void deleteOnlineMetadata() {
            try (PreparedStatement deletePreviousOnlineMetadata = ServiceFactory.getConnection(context).prepareStatement("DELETE FROM metadata\n" +
                        "WHERE dic_id in(SELECT id from METADATA_DIC as mtd WHERE (LAYER_ID=?1 and mtd.type='online') or id=645) ")) {
                deletePreviousOnlineMetadata.setInt(1, layerId);
                deletePreviousOnlineMetadata.execute();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        private void fetchOnlineLayer() {
            // The response goes to onFetched; the parameters carry this layer's id and the login
            // token.
            ApiClient.getJson(buildRequestParams(), response -> onFetched(response), null);
        }

        private void onFetched(JSONObject response) {
            try {
                saveAndApply(response);
            } catch (JSONException e) {
                // If "res" is missing, saveAndApply throws before editor.apply, so the previous
                // cache is kept.
                e.printStackTrace();
            }
        }

        private void saveAndApply(JSONObject response) throws JSONException {
            SharedPreferences pref = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("online_layer_" + layerId, response.getJSONObject("res").toString());
            // The request time is stored under a separate key and is not read in this class.
            editor.putLong("online_layer_last_request_" + layerId, System.currentTimeMillis());
            editor.apply();

            JSONArray onlineData = response.getJSONObject("res").getJSONArray("data");
            final Map<Integer, JSONObject> onlineDataMap = new HashMap<Integer, JSONObject>();
            Map<Integer, Integer> serverMap = loadServerIds();
            for (int i = 0; i < onlineData.length(); i++) {
                JSONObject onlineDatum = onlineData.getJSONObject(i);
                Integer localPointId = serverMap.get(onlineDatum.getInt("point_id"));
                if (localPointId != null) {
                    onlineDataMap.put(localPointId, onlineDatum);
                }
            }

            // All metadata rows go into one multi-row VALUES insert, executed once.
            StringBuilder insertString = new StringBuilder("insert into metadata (point_id,dic_id,value) values\n");
            VectorElementVector all = getAll();
            for (int i = 0; i < all.size(); i++) {
                // Every element here was created by this layer, so each carries a numeric id.
                int id = Integer.parseInt(all.get(i).getMetaDataElement("id"));
                JSONObject onlinePoint = onlineDataMap.get(id);
                if (onlinePoint != null) {
                    if (!layerName.equals("airpollution")) {
                        ((Marker) all.get(i)).setStyle(markerStyleCache.get(onlinePoint.getString("color")));
                    } else {
                        ((Marker) all.get(i)).setStyle(pairStyleCache.get(new Pair<>(onlinePoint.getString("color"), onlinePoint.getString("aqi"))));
                    }
                    // Keys of the metadata object are used as dictionary ids.
                    appendMetadata(insertString, id, onlinePoint.getJSONObject("metadata"));
                }

            }
            // drop the trailing comma of the last values row
            String sql = insertString.toString().trim();
            // When no point matched, this cuts the final letter of "values"; the statement then
            // fails and the SQLException is printed, while the marker restyles stay applied.
            sql = sql.substring(0, sql.length() - 1);
            try (Statement statement = ServiceFactory.getConnection(context).createStatement()) {
                statement.execute(sql);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Lets the map redraw the markers restyled above.
            notifyElementsChanged();
        }

        private Map<Integer, Integer> loadServerIds() {
            Map<Integer, Integer> serverMap = new HashMap<Integer, Integer>();
            try (PreparedStatement preparedStatement = ServiceFactory.getConnection(context).prepareStatement("SELECT id,server_id from points WHERE layer_id=?")) {
                preparedStatement.setInt(1, layerId);
                ResultSet resultSet = preparedStatement.executeQuery();
                while (resultSet.next()) {
                    // Maps server_id to local id; if two points share a server_id, the later row
                    // wins, and a null server_id reads as 0.
                    serverMap.put(resultSet.getInt("server_id"), resultSet.getInt("id"));
                }
            } catch (SQLException e) {
                e.printStackTrace();
                // On a query error an empty map is returned, so no online data matches any point.
                serverMap = new HashMap<Integer, Integer>();
            }
            return serverMap;
        }

        private void appendMetadata(final StringBuilder insertString, final int pointId, final JSONObject metadata) throws JSONException {
            final Iterator<String> keys = metadata.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                if (metadata.isNull(key))
                    insertString.append(String.format(Locale.US, "(%d,%d,NULL),\n", pointId, Integer.parseInt(key)));
                else
                    insertString.append(String.format(Locale.US, "(%d,%d,'%s'),\n", pointId, Integer.parseInt(key), metadata.getString(key).replace("'", "''")));
            }
        }

        private Map<String, String> buildRequestParams() {
            final Map<String, String> params = new HashMap<>();
            params.put("module", "NativeV6");
            params.put("method", "getOnlineLayer");
            params.put("id", layerId + "");
            params.put("uuid", org.zenvevex.neshan.handler.AppHelper.getLoginToken(context));
            // Tells the server to nest its reply under "res", the key saveAndApply reads.
            params.put("resName", "res");
            return params;
        }
    }
}
