/*
 * Gson-filled generic reply whose only field is a boxed success flag, null if absent.
 */
package ibc.mobile.sport.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Respuesta genérica { success }.
 */
public class ResultPacket {

    @SerializedName("success")
    @Expose
    private Boolean success;

    public Boolean getSuccess() {
        return success;
    }
}
