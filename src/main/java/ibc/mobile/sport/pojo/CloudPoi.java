/*
 * Serves both ways: Gson fills it from server replies, and the setters let the app build or amend
 * one before it is serialized for sending. Every field is a boxed type, so each stays null until
 * either the JSON or a setter provides it.
 */
package ibc.mobile.sport.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a POI kept on the server (/api/pois, /api/send-pois). Latitude and longitude
 * travel as strings; installed is set locally and is not sent by the server.
 */
public class CloudPoi {

    /**
     * localId and backupId are two separate ids with separate setters, and either may be null
     * while the other is set.
     */
    @SerializedName("local_id")
    @Expose
    private Integer localId;
    @SerializedName("backup_id")
    @Expose
    private Integer backupId;
    /**
     * The coordinates must be parsed before use on a map, e.g. "-34.6" to -34.6. A null or
     * malformed text fails at that parse, not here.
     */
    @SerializedName("latitude")
    @Expose
    private String latitude;
    @SerializedName("longitude")
    @Expose
    private String longitude;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("notes")
    @Expose
    private String notes;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("scope")
    @Expose
    private Integer scope;
    @SerializedName("stamp")
    @Expose
    private String stamp;
    @SerializedName("icon")
    @Expose
    private String icon;
    @SerializedName("installed")
    @Expose
    private Boolean installed;

    public Integer getLocalId() {
        return localId;
    }

    public void setLocalId(Integer localId) {
        this.localId = localId;
    }

    public Integer getBackupId() {
        return backupId;
    }

    public void setBackupId(Integer backupId) {
        this.backupId = backupId;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }

    public String getStamp() {
        return stamp;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Boolean getInstalled() {
        return installed;
    }

    public void setInstalled(Boolean installed) {
        this.installed = installed;
    }

}
