package ibc.mobile.sport.parsers;

/**
 * A latitude/longitude pair in decimal degrees. Only classes in this package set it.
 */
public class LocationPoint {
    private double mLatitude;
    private double mLongitude;

    void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

}
