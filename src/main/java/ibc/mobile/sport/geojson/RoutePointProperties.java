package ibc.mobile.sport.geojson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Properties of a route point feature: point name, route name, index of the point in its route,
 * route id and route set name.
 */
public class RoutePointProperties {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("route")
    @Expose
    private String route;
    @SerializedName("index")
    @Expose
    private Integer index;
    @SerializedName("route_id")
    @Expose
    private Integer routeId;
    @SerializedName("set_name")
    @Expose
    private String setName;

    public RoutePointProperties() {
    }

    public RoutePointProperties(String name, String route, int index, int routeId, String setName) {
        this.name = name;
        this.route = route;
        this.index = index;
        this.routeId = routeId;
        this.setName = setName;
    }

    public String getName() {
        return name;
    }

    public String getRoute() {
        return route;
    }

    public Integer getRouteId() {
        return routeId;
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public String getSetName() {
        return setName;
    }
}
