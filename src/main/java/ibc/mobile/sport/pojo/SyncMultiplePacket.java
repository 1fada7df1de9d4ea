/*
 * Gson model for a reply carrying a success flag, a message and a sync_pois list of SyncPoi
 * entries.
 */
package ibc.mobile.sport.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SyncMultiplePacket {

    /**
     * Starts null; a reply without sync_pois leaves it null, so check before iterating.
     */
    @SerializedName("sync_pois")
    @Expose
    private List<SyncPoi> syncPois = null;
    /**
     * Boxed, so a missing success key gives null and unboxing it throws.
     */
    @SerializedName("success")
    @Expose
    private Boolean success;
    @SerializedName("message")
    @Expose
    private String message;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public List<SyncPoi> getSyncPois() {
        return syncPois;
    }

    public void setSyncPois(List<SyncPoi> syncPois) {
        this.syncPois = syncPois;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
