/*
 * An immutable value built in one constructor call and read by the map layer through getters.
 */
package ibc.mobile.sport.pojo;

/**
 * A local waypoint to be drawn on the map.
 */
public class PoiModel {

    private Integer id;
    private String name;
    /**
     * Unlike CloudPoi, the coordinates here are primitive doubles and cannot be null. The id, name
     * and icon are objects and may be.
     */
    private double latitude;
    private double longitude;
    private String icon;

    public PoiModel(Integer id, String name, double latitude, double longitude, String icon) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.icon = icon;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getIcon() {
        return icon;
    }
}
