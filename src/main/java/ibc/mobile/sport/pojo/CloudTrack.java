/*
 * Gson model for one track entry, mapping eleven JSON keys such as weburl, basename, backup_id and
 * installed onto fields through @SerializedName, with plain getters and setters. Every field is a
 * boxed type, so a key absent from the JSON leaves its field null and any getter may return null.
 */
package ibc.mobile.sport.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CloudTrack {

    @SerializedName("weburl")
    @Expose
    private String weburl;
    @SerializedName("basename")
    @Expose
    private String basename;
    @SerializedName("size")
    @Expose
    private Integer size;
    /**
     * Held as a Long rather than an Integer like size, so values beyond the Integer range still
     * fit.
     */
    @SerializedName("modified")
    @Expose
    private Long modified;
    /**
     * The JSON key comes from the annotation, not the field name, so the field can be renamed
     * without changing what is read, but editing backup_id changes the mapping.
     */
    @SerializedName("backup_id")
    @Expose
    private Integer backupId;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("stamp")
    @Expose
    private String stamp;
    /**
     * A Double, so fractional JSON numbers are kept, unlike size and scope, which are Integers.
     */
    @SerializedName("length")
    @Expose
    private Double length;
    @SerializedName("scope")
    @Expose
    private Integer scope;
    @SerializedName("installed")
    @Expose
    private Boolean installed;

    public String getWeburl() {
        return weburl;
    }

    public void setWeburl(String weburl) {
        this.weburl = weburl;
    }

    public String getBasename() {
        return basename;
    }

    public void setBasename(String basename) {
        this.basename = basename;
    }


    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Long getModified() {
        return modified;
    }

    public void setModified(Long modified) {
        this.modified = modified;
    }

    public Integer getBackupId() {
        return backupId;
    }

    public void setBackupId(Integer backupId) {
        this.backupId = backupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStamp() {
        return stamp;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public Double getLength() {
        return length;
    }

    public void setLength(Double length) {
        this.length = length;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }

    /**
     * Returns null when the key was absent; using the result directly in an if unboxes it and
     * throws NullPointerException.
     */
    public Boolean getInstalled() {
        return installed;
    }

    public void setInstalled(Boolean installed) {
        this.installed = installed;
    }

}
