package ibc.mobile.sport.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a device the user has reported from (manufacturer, model, serial, last use).
 */
public class Device {

    @SerializedName("manufacturer")
    @Expose
    private String manufacturer;
    @SerializedName("model")
    @Expose
    private String model;
    @SerializedName("serial")
    @Expose
    private String serial;
    @SerializedName("last_date")
    @Expose
    private String lastDate;

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getSerial() {
        return serial;
    }

    public String getLastDate() {
        return lastDate;
    }

}
