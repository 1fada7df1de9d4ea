/*
 * Holds one tracked target's track id, mmsi, position, speed and course, plus a self flag; only
 * trackId, self, speed and course can change after construction.
 */
package ibc.mobile.sport.models;

public class TrackedModel {

    private Integer trackId = -1;
    /**
     * Stays false unless the seven-argument constructor or setSelf changes it.
     */
    private Boolean self = false;
    private Integer mmsi = -1;
    /**
     * These out-of-range defaults (beyond ±90 and ±180) are always replaced by the constructors'
     * arguments; latitude, longitude and mmsi have no setters, so they stay fixed once built.
     */
    private Double latitude = 91.;
    private Double longitude = 181.;
    private Double speed = 0.;
    private Double course;

    public TrackedModel(Integer trackId, Integer mmsi, Double latitude, Double longitude, Double speed, Double course) {
        this.trackId = trackId;
        this.mmsi = mmsi;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.course = course;
    }

    public TrackedModel(Integer trackId, Integer mmsi, Double latitude, Double longitude, Double speed, Double course, Boolean self) {
        this.trackId = trackId;
        this.mmsi = mmsi;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.course = course;
        this.self = self;
    }
    public Integer getMmsi() {
        return mmsi;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Integer getTrackId() {
        return trackId;
    }

    public void setTrackId(Integer trackId) {
        this.trackId = trackId;
    }

    public Boolean getSelf() {
        return self;
    }

    public void setSelf(Boolean self) {
        this.self = self;
    }

    public Double getCourse() {
        return course;
    }

    public void setCourse(Double course) {
        this.course = course;
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }
}
