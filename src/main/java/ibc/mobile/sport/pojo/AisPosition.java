/*
 * Gson model filled by deserializing the reply; it holds the raw values and hands each out through
 * a getter with no conversion. Each field carries @Expose, so it is also read by a Gson built with
 * excludeFieldsWithoutExposeAnnotation.
 */
package ibc.mobile.sport.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one element of "ais_position" in the online AIS reply. Decimal values travel as
 * strings; rot and maneuver_indicator may be absent.
 */
public class AisPosition {

    /**
     * Integer fields are boxed, so a key missing from the reply leaves null rather than 0; callers
     * unboxing them must check first.
     */
    @SerializedName("mmsi")
    @Expose
    private Integer mmsi;
    @SerializedName("message_type")
    @Expose
    private Integer messageType;
    @SerializedName("nav_status")
    @Expose
    private Integer navStatus;
    /**
     * Null when the reply has no rot key; otherwise a decimal string the caller parses.
     */
    @SerializedName("rot")
    @Expose
    private String rot;
    @SerializedName("sog")
    @Expose
    private String sog;
    @SerializedName("accuracy")
    @Expose
    private Integer accuracy;
    /**
     * Latitude and longitude arrive as strings; the caller converts them before using them as a
     * position.
     */
    @SerializedName("latitude")
    @Expose
    private String latitude;
    @SerializedName("longitude")
    @Expose
    private String longitude;
    @SerializedName("cog")
    @Expose
    private String cog;
    @SerializedName("hdg")
    @Expose
    private String hdg;
    @SerializedName("timestamp")
    @Expose
    private Integer timestamp;
    /**
     * Null when absent, like rot.
     */
    @SerializedName("maneuver_indicator")
    @Expose
    private Integer maneuverIndicator;

    public Integer getMmsi() {
        return mmsi;
    }

    public Integer getMessageType() {
        return messageType;
    }

    public Integer getNavStatus() {
        return navStatus;
    }

    public String getRot() {
        return rot;
    }

    public String getSog() {
        return sog;
    }

    public Integer getAccuracy() {
        return accuracy;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getCog() {
        return cog;
    }

    public String getHdg() {
        return hdg;
    }

    public Integer getTimestamp() {
        return timestamp;
    }

    public Integer getManeuverIndicator() {
        return maneuverIndicator;
    }

}
