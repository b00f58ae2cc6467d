/*
 * Reads image metadata from a JSON object: an image string, a min and max zoom, and a list of
 * reference points that tie latitude and longitude to integer x, y values, parsed by the nested
 * GeoReference.
 */
package org.zenvevex.neshan.model2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapImageInfo {
    public String image;
    public int minZoom;
    public int maxZoom;
    public ArrayList<GeoReference> imageGeoReferences;

    /**
     * Uses getters that throw JSONException when a key is missing or has the wrong type, so a
     * partial object fails instead of leaving fields at defaults.
     */
    public static MapImageInfo parseJson(JSONObject obj) throws JSONException {
        MapImageInfo info = new MapImageInfo();
        info.image = obj.getString("image");
        info.minZoom = obj.getInt("minZoom");
        info.maxZoom = obj.getInt("maxZoom");
        info.imageGeoReferences = GeoReference.parseJsonArray(obj.getJSONArray("imageGeoReferences"));
        return info;
    }

    public static class GeoReference {
        public double lat;
        public double lng;
        public int x;
        public int y;

        GeoReference(double lat, double lng, int x, int y) {
            this.lat = lat;
            this.lng = lng;
            this.x = x;
            this.y = y;
        }

        /**
         * Keeps JSON order; an empty array gives an empty list, and any element missing lat, lng,
         * x or y aborts the whole parse.
         */
        static ArrayList<GeoReference> parseJsonArray(final JSONArray items) throws JSONException {
            ArrayList<GeoReference> res = new ArrayList<>();

            for (int i = 0; i < items.length(); i++) {
                JSONObject obj = items.getJSONObject(i);
                res.add(new GeoReference(
                        obj.getDouble("lat"),
                        obj.getDouble("lng"),
                        obj.getInt("x"),
                        obj.getInt("y")
                ));
            }
            return res;
        }
    }
}
