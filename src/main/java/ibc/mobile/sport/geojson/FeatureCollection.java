/*
 * Gson model of a GeoJSON FeatureCollection: features gathered with addFeature are serialized as
 * the "features" array.
 */
package ibc.mobile.sport.geojson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * GeoJSON FeatureCollection of route points, written and read with Gson.
 */
public class FeatureCollection {

    @SerializedName("type")
    @Expose
    private final String type = "FeatureCollection";
    /**
     * Starts empty so addFeature works on a new instance; getFeatures returns this same list, so
     * changes to it are serialized too.
     */
    @SerializedName("features")
    @Expose
    private List<Feature> features = new ArrayList<>();

    public void addFeature(Feature feature) {
        features.add(feature);
    }

    public List<Feature> getFeatures() {
        return features;
    }
}
