/*
 * Groups a track's points in insertion order and numbers each one as it is added. The id, name and
 * color are fixed at construction.
 */
package ibc.mobile.sport.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored track with its points, to be drawn on the map. color is "#RRGGBB".
 */
public class TrackModel {

    private Integer id;
    private String name;
    private String color;
    private final List<TrackPoint> trackPoints = new ArrayList<>();

    public TrackModel(Integer id, String name, String color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public Integer getId() {
        return id;
    }

    public String getColor() {
        return color;
    }

    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }

    /**
     * Each ordinal is the list size just before the add, so the first point gets 0 and the third
     * gets 2. TrackPoint.setOrdinal is package-private, so only code in this package can renumber
     * points.
     */
    public void addPoint(TrackPoint point) {
        point.setOrdinal(trackPoints.size());
        trackPoints.add(point);
    }

    public int size() {
        return trackPoints.size();
    }
}
