package ibc.mobile.sport.pojo;

/**
 * A point of a route shown or drawn on the map. The id starts as the given index and is replaced
 * by the database id once the point is saved.
 */
public class RoutePoint {

    private Integer id;
    private double latitude;
    private double longitude;
    private String name;

    public RoutePoint(int id, double latitude, double longitude, String name) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }
}
