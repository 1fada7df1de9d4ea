package ibc.mobile.sport.pojo;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * A recorded track point. The stamp comes as the database text "yyyy-MM-dd HH:mm:ss" (local time)
 * and is kept as epoch milliseconds; an unreadable stamp gives 0. The ordinal is the point's
 * position in its track, set when the point is added.
 */
public class TrackPoint {

    private Integer id;
    private int ordinal;
    private double latitude;
    private double longitude;
    private long stamp;

    public TrackPoint(int id, double latitude, double longitude, String stamp) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        try {
            this.stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(stamp).getTime();
        } catch (ParseException e) {
            this.stamp = 0;
        }
    }

    public Integer getId() {
        return id;
    }

    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getStamp() {
        return stamp;
    }
}
