package ibc.mobile.sport.pojo;

/**
 * One entry of the route picker: route id, name, set and its first and last point names. Id 0 is
 * the heading row.
 */
public class RouteItem {

    private Integer id;
    private String name;
    private String setName;
    private String iniPoint;
    private String endPoint;

    public RouteItem(Integer id, String name) {
        this(id, name, "", "", "");
    }

    public RouteItem(Integer id, String name, String setName, String iniPoint, String endPoint) {
        this.id = id;
        this.name = name;
        this.setName = setName;
        this.iniPoint = iniPoint;
        this.endPoint = endPoint;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSetName() {
        return setName;
    }

    public String getIniPoint() {
        return iniPoint;
    }

    public String getEndPoint() {
        return endPoint;
    }

    /**
     * Shown by the spinner's closed view.
     */
    @Override
    public String toString() {
        return name;
    }
}
