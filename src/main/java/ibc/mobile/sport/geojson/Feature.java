/*
 * Gson model of one GeoJSON Feature: the constructor takes a point geometry and its properties,
 * and serializing writes type, geometry and properties under the names given in @SerializedName.
 */
package ibc.mobile.sport.geojson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * GeoJSON Feature: one route point with its properties.
 */
public class Feature {

    /**
     * Fixed to "Feature" so each written object carries the GeoJSON type.
     */
    @SerializedName("type")
    @Expose
    private final String type = "Feature";
    @SerializedName("geometry")
    @Expose
    private Geometry geometry;
    @SerializedName("properties")
    @Expose
    private RoutePointProperties properties;

    public Feature(Geometry geometry, RoutePointProperties properties) {
        this.geometry = geometry;
        this.properties = properties;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public RoutePointProperties getProperties() {
        return properties;
    }
}
