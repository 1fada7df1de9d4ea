/*
 * Gson model for a JSON object whose ais_position and ais_static arrays map onto lists of
 * AisPosition and AisStatic.
 */
package ibc.mobile.sport.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AisPacket {

    /**
     * Starts null, so JSON without this key leaves null rather than an empty list; check before
     * iterating either list.
     */
    @SerializedName("ais_position")
    @Expose
    private List<AisPosition> aisPosition = null;
    @SerializedName("ais_static")
    @Expose
    private List<AisStatic> aisStatic = null;

    public List<AisPosition> getAisPosition() {
        return aisPosition;
    }

    public void setAisPosition(List<AisPosition> aisPosition) {
        this.aisPosition = aisPosition;
    }

    public List<AisStatic> getAisStatic() {
        return aisStatic;
    }

    public void setAisStatic(List<AisStatic> aisStatic) {
        this.aisStatic = aisStatic;
    }

}
