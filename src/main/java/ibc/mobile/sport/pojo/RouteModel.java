/*
 * Holds a route's identity and an ordered point list. Points are added one by one, and size and
 * get read the list by position. The no-arg constructor leaves id and name null for a route still
 * being drawn, until setId and setName fill them in.
 */
package ibc.mobile.sport.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * A route with its points, as shown on the map or being drawn with the route tool (no id yet).
 */
public class RouteModel {

    private Integer id;
    private String name;
    private String setName;
    /**
     * Final and owned by the model, but getRoutePoints returns this same list, so a caller's
     * changes to it affect the route directly.
     */
    private final List<RoutePoint> routePoints = new ArrayList<>();

    public RouteModel() {
    }

    public RouteModel(String name, Integer id) {
        this.name = name;
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSetName() {
        return setName;
    }

    public void setSetName(String setName) {
        this.setName = setName;
    }

    public List<RoutePoint> getRoutePoints() {
        return routePoints;
    }

    public void addPoint(RoutePoint point) {
        routePoints.add(point);
    }

    /**
     * Follows List.get: an index outside 0..size()-1 throws IndexOutOfBoundsException.
     */
    public RoutePoint get(int index) {
        return routePoints.get(index);
    }

    public int size() {
        return routePoints.size();
    }
}
