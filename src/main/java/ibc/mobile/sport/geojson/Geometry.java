/*
 * Gson model of a GeoJSON geometry holding a type name and the coordinate list exactly as passed
 * to the constructor.
 */
package ibc.mobile.sport.geojson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * GeoJSON geometry. For a "Point" the coordinates are [longitude, latitude].
 */
public class Geometry {

    @SerializedName("type")
    @Expose
    private String type;
    /**
     * getCoordinates returns this same list, not a copy.
     */
    @SerializedName("coordinates")
    @Expose
    private List<Double> coordinates;

    public Geometry(String type, List<Double> coordinates) {
        this.type = type;
        this.coordinates = coordinates;
    }

    public List<Double> getCoordinates() {
        return coordinates;
    }
}
