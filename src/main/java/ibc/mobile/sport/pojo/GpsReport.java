/*
 * Serves as both the outgoing report (filled through the setters, with email and token identifying
 * the sender) and the incoming positions of other users parsed by Gson. Every field is a string
 * that may be null.
 */
package ibc.mobile.sport.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a shared position (api/report-gps): sent with the own position and received for
 * the other users. Numbers travel as strings.
 */
public class GpsReport {

    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("latitude")
    @Expose
    private String latitude;
    @SerializedName("longitude")
    @Expose
    private String longitude;
    /**
     * cog and speed are strings like the coordinates, so any numeric use must parse them and
     * handle null or unparsable text.
     */
    @SerializedName("cog")
    @Expose
    private String cog;
    @SerializedName("speed")
    @Expose
    private String speed;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getCog() {
        return cog;
    }

    public void setCog(String cog) {
        this.cog = cog;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

}
