/*
 * Holds one vessel's static and voyage fields as Gson fills them from JSON, matched by the
 * snake_case names in each @SerializedName. The class has getters only, so values come solely from
 * deserialization. Every number is a boxed Integer, so a key missing from the reply leaves null,
 * and callers must check before unboxing.
 */
package ibc.mobile.sport.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one element of "ais_static" in the online AIS reply (voyage and static data).
 * The draught travels as a string.
 */
public class AisStatic {

    @SerializedName("mmsi")
    @Expose
    private Integer mmsi;
    @SerializedName("imo_num")
    @Expose
    private Integer imoNum;
    @SerializedName("callsign")
    @Expose
    private String callsign;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("ship_type")
    @Expose
    private Integer shipType;
    /**
     * As in AIS static data, toBow plus toStern gives the hull length and toPort plus toStarboard
     * the beam, e.g. 20 + 80 = 100 m.
     */
    @SerializedName("to_bow")
    @Expose
    private Integer toBow;
    @SerializedName("to_port")
    @Expose
    private Integer toPort;
    @SerializedName("to_starboard")
    @Expose
    private Integer toStarboard;
    @SerializedName("to_stern")
    @Expose
    private Integer toStern;
    @SerializedName("fix_type")
    @Expose
    private Integer fixType;
    /**
     * The ETA is split into month, day, hour and minute with no year, so a caller that builds a
     * date must supply the year itself.
     */
    @SerializedName("eta_month")
    @Expose
    private Integer etaMonth;
    @SerializedName("eta_day")
    @Expose
    private Integer etaDay;
    @SerializedName("eta_hour")
    @Expose
    private Integer etaHour;
    @SerializedName("eta_minute")
    @Expose
    private Integer etaMinute;
    /**
     * Because draught is text, it must be parsed before any arithmetic, and that parse is where
     * null or malformed values show up.
     */
    @SerializedName("draught")
    @Expose
    private String draught;
    @SerializedName("destination")
    @Expose
    private String destination;

    public Integer getMmsi() {
        return mmsi;
    }

    public Integer getImoNum() {
        return imoNum;
    }

    public String getCallsign() {
        return callsign;
    }

    public String getName() {
        return name;
    }

    public Integer getShipType() {
        return shipType;
    }

    public Integer getToBow() {
        return toBow;
    }

    public Integer getToPort() {
        return toPort;
    }

    public Integer getToStarboard() {
        return toStarboard;
    }

    public Integer getToStern() {
        return toStern;
    }

    public Integer getFixType() {
        return fixType;
    }

    public Integer getEtaMonth() {
        return etaMonth;
    }

    public Integer getEtaDay() {
        return etaDay;
    }

    public Integer getEtaHour() {
        return etaHour;
    }

    public Integer getEtaMinute() {
        return etaMinute;
    }

    public String getDraught() {
        return draught;
    }

    public String getDestination() {
        return destination;
    }

}
