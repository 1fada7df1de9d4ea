/*
 * Gson model for one map-file entry: eight fields filled from JSON keys such as mapfile, title,
 * size and state, plus two Boolean flags, downloading and checked, that carry no annotations.
 */
package ibc.mobile.sport.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServerMapfile {

    @SerializedName("desc")
    @Expose
    private String desc;
    @SerializedName("weburl")
    @Expose
    private String weburl;
    @SerializedName("mapfile")
    @Expose
    private String mapfile;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("size")
    @Expose
    private Integer size;
    @SerializedName("modified")
    @Expose
    private Long modified;
    @SerializedName("basename")
    @Expose
    private String basename;
    @SerializedName("state")
    @Expose
    private Integer state;

    private Boolean downloading;

    private Boolean checked;

    /**
     * Gson uses this no-argument constructor when deserializing, so both flags start false and
     * stay false unless the JSON carries those keys.
     */
    public ServerMapfile() {
        this.downloading = false;
        this.checked = false;
    }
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


    public String getMapfile() {
        return mapfile;
    }

    public void setMapfile(String mapfile) {
        this.mapfile = mapfile;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    /**
     * Returns a Boolean despite the is-prefix; it is null only if setDownloading(null) was called
     * or the JSON supplied null for this key.
     */
    public Boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(Boolean downloading) {
        this.downloading = downloading;
    }

    public Boolean isChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }
}
