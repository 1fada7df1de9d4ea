/*
 * Holds a sync reply's success flag, sync id and modified value, mapped to JSON keys by Gson.
 * Boxed types let missing keys stay null. @Expose marks the fields for Gson builders that need it.
 */
package ibc.mobile.sport;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncPacket {
@Expose
@SerializedName("success")
private Boolean success;
@Expose
@SerializedName("sync_id")
private Integer syncId;
@Expose
@SerializedName("modified")
private Long modified;

public Boolean getSuccess() {
return success;
}

public void setSuccess(Boolean success) {
this.success = success;
}

public Integer getSyncId() {
return syncId;
}

public void setSyncId(Integer syncId) {
this.syncId = syncId;
}

public Long getModified() {
return modified;
}

public void setModified(Long modified) {
this.modified = modified;
}
}
