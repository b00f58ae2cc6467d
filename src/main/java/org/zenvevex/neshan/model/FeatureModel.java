/*
 * Parses feature records from JSON text into public fields, either one object at a time or a whole
 * array, and prints them back for logs. parseList hands each array element to parse as text, and
 * PanoramaServerResult uses both methods to build its result.
 */
package org.zenvevex.neshan.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureModel {
    public int altitude;
    public double angle;
    public double centerX;
    public double centerY;
    public int code;
    public double distance;
    public String guid;
    public int id;
    public int strokeDashValue;
    public String timeStamp;
    public String cd;

    /**
     * Every key is required and case-sensitive. A missing key or a value of the wrong kind throws
     * JSONException, so no partly filled model is ever returned.
     */
    public static FeatureModel parse(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        FeatureModel model = new FeatureModel();
        model.altitude = jsonObject.getInt("Altitude");
        model.angle = jsonObject.getDouble("Angle");
        model.centerX = jsonObject.getDouble("CenterX");
        model.centerY = jsonObject.getDouble("CenterY");
        model.code = jsonObject.getInt("Code");
        model.distance = jsonObject.getDouble("Distance");
        model.guid = jsonObject.getString("GUID");
        model.id = jsonObject.getInt("ID");
        model.strokeDashValue = jsonObject.getInt("StrokeDashValue");
        model.timeStamp = jsonObject.getString("TStamp");
        model.cd=jsonObject.getString("cd");

        return model;
    }

    public static List<FeatureModel> parseList(String jsonString) throws JSONException {
        JSONArray jsonArray = new JSONArray(jsonString);
        List<FeatureModel> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element is turned back into JSON text and parsed again. An empty array gives an
            // empty list, and one bad element aborts the whole list.
            list.add(FeatureModel.parse(String.valueOf(jsonArray.get(i))));
        }
        return list;
    }

    @Override
    public String toString() {
        return "FeatureModel{" +
                "Altitude=" + altitude +
                ", Angle=" + angle +
                ", CenterX=" + centerX +
                ", CenterY=" + centerY +
                ", Code=" + code +
                ", Distance=" + distance +
                ", GUID='" + guid + '\'' +
                ", ID=" + id +
                ", StrokeDashValue=" + strokeDashValue +
                ", TimeStamp='" + timeStamp + '\'' +
                ", CD='" + cd + '\'' +
                '}';
    }
}
