/*
 * Gson model pairing a local_id with a sync_id; both are boxed Integers and stay null when their
 * key is missing from the JSON.
 */
package ibc.mobile.sport.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncPoi {

    @SerializedName("local_id")
    @Expose
    private Integer localId;
    @SerializedName("sync_id")
    @Expose
    private Integer syncId;

    public Integer getLocalId() {
        return localId;
    }

    public void setLocalId(Integer localId) {
        this.localId = localId;
    }

    public Integer getSyncId() {
        return syncId;
    }

    public void setSyncId(Integer syncId) {
        this.syncId = syncId;
    }

}
