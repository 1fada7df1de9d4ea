/*
 * Gson-filled reply carrying a success flag and the payment page address.
 */
package ibc.mobile.sport.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Respuesta de /activaciones/payment-preference: init_point es la página de pago.
 */
public class PreferencePacket {

    /**
     * A boxed Boolean that is null when the key is absent, so comparing with Boolean.TRUE avoids
     * an unboxing NullPointerException.
     */
    @SerializedName("success")
    @Expose
    private Boolean success;
    @SerializedName("init_point")
    @Expose
    private String initPoint;

    public Boolean getSuccess() {
        return success;
    }

    public String getInitPoint() {
        return initPoint;
    }
}
