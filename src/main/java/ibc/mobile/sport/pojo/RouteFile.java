/*
 * Gson reads this from the file listing. The class has only getters, and its boxed fields are null
 * when a key is missing.
 */
package ibc.mobile.sport.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one route set file listed by /routes/files. modified is epoch milliseconds.
 */
public class RouteFile {

    @SerializedName("basename")
    @Expose
    private String basename;
    @SerializedName("weburl")
    @Expose
    private String weburl;
    @SerializedName("modified")
    @Expose
    private Long modified;
    /**
     * size and modified are boxed Longs, so unboxing one missing from the JSON throws a
     * NullPointerException.
     */
    @SerializedName("size")
    @Expose
    private Long size;
    @SerializedName("set_name")
    @Expose
    private String setName;

    public String getBasename() {
        return basename;
    }

    public String getWeburl() {
        return weburl;
    }

    public Long getModified() {
        return modified;
    }

    public Long getSize() {
        return size;
    }

    public String getSetName() {
        return setName;
    }

}
