/*
 * Parses a panorama server reply that holds one feature, a feature list and a provider name,
 * passing both feature parts to FeatureModel.
 */
package org.zenvevex.neshan.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoramaServerResult {
    public FeatureModel feature;
    public List<FeatureModel> features;
    public String panoProvider;

    public static PanoramaServerResult parse(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        PanoramaServerResult model = new PanoramaServerResult();
        // Both feature parts are read as strings and parsed again, so a missing key in any part
        // fails the whole result.
        model.feature = FeatureModel.parse(jsonObject.getString("Feature"));
        model.features = FeatureModel.parseList(jsonObject.getString("Features"));
        model.panoProvider = jsonObject.getString("PanoProvider");
        return model;
    }

    @Override
    public String toString() {
        return "PanoramaServerResultModel{" +
                "feature=" + feature +
                ", features=" + features +
                ", panoProvider='" + panoProvider + '\'' +
                '}';
    }
}
