/*
 * Gson-filled reply carrying the server's version name as text, null if absent.
 */
package ibc.mobile.sport.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Respuesta de /api/version.
 */
public class RemoteVersion {

    @SerializedName("version_name")
    @Expose
    private String versionName;

    public String getVersionName() {
        return versionName;
    }
}
