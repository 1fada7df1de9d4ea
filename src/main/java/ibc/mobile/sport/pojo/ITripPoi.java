package ibc.mobile.sport.pojo;

/**
 * A named seamark found in the offline maps by the map search. Coordinates are kept as text; an
 * empty text marks a heading or "no results" row.
 */
public class ITripPoi {

    private String seamark;
    private String name;
    private String latitude;
    private String longitude;

    public ITripPoi(String name, String latitude, String longitude) {
        this("", name, latitude, longitude);
    }

    public ITripPoi(String seamark, String name, String latitude, String longitude) {
        this.seamark = seamark;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getSeamark() {
        return seamark;
    }

    public void setSeamark(String seamark) {
        this.seamark = seamark;
    }

    public String getName() {
        return name;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    /**
     * Shown by the spinner's closed view.
     */
    @Override
    public String toString() {
        return name;
    }
}
