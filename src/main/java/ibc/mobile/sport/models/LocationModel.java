/*
 * Mutable holder of one position snapshot, with a getter and setter per value and no logic of its
 * own. Field initialisers put a new instance in the "no position" and "no heading" state, so a
 * reader that sees a model before any setter ran gets the sentinel values instead of 0, which
 * would be a real latitude, longitude and heading. Setters change one field each and check
 * nothing, so range checks fall to the caller.
 */
package ibc.mobile.sport.models;

import java.util.Date;

/**
 * Snapshot of the own position posted by LocationService to DataViewModel. Latitude 91 and
 * longitude 181 mean "no position"; heading 511 means "no heading".
 */
public class LocationModel {

    private double latitude = 91;
    private String latH = "";
    private double longitude = 181;
    private String lonH = "";
    /**
     * bearing, speed and the rotation fields start at 0 with no sentinel, so 0 cannot be told
     * apart from unset.
     */
    private float bearing;
    private int heading = 511;
    private float accuracy;
    private double speed;
    private double rot;
    private float estCogRot;
    private float estHdgRot;
    private float avgbng;
    private int mmsi;
    private Date dateTime;
    /**
     * An empty array rather than null, so getDimensions on a fresh model returns a zero-length
     * array.
     */
    private double[] dimensions = new double[]{};

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLatH(String latH) {
        this.latH = latH;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLonH(String lonH) {
        this.lonH = lonH;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setRot(double rot) {
        this.rot = rot;
    }

    public float getEstCogRot() {
        return estCogRot;
    }

    public void setEstCogRot(float estCogRot) {
        this.estCogRot = estCogRot;
    }

    public float getEstHdgRot() {
        return estHdgRot;
    }

    public void setEstHdgRot(float estHdgRot) {
        this.estHdgRot = estHdgRot;
    }

    public void setAvgbng(float avgbng) {
        this.avgbng = avgbng;
    }

    /**
     * Course the projected hulls start from (LocationService sets the current bearing).
     */
    public float getAvgbng() {
        return avgbng;
    }

    public void setMmsi(int mmsi) {
        this.mmsi = mmsi;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public double[] getDimensions() {
        // Returns the stored array itself, so writes to it change this model.
        return dimensions;
    }

    public void setDimensions(double[] dimensions) {
        this.dimensions = dimensions;
    }
}
