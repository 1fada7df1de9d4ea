/*
 * Plain data record for one shared vessel, held in public fields: a time stamp, a name,
 * coordinates, speed, cog and a token.
 */
package ibc.mobile.sport.models;

import java.util.Date;

public class SharedVesselModel {
    public Date stamp;
    public String token;
    public String name;
    /**
     * These defaults lie beyond the valid ±90 and ±180 ranges, but the constructor always
     * overwrites both; the constructor never sets token, so it stays null unless assigned
     * directly.
     */
    public Double latitude = 91.0;
    public Double longitude = 181.0;
    public Double speed;
    public Double cog;

    public SharedVesselModel(Date stamp, String name, Double latitude, Double longitude, Double speed, Double cog) {
        this.stamp = stamp;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.cog = cog;
    }

}
