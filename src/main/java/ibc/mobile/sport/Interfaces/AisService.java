/*
 * Retrofit declaration of the AIS endpoint, requested either without parameters or filtered by a
 * latitude and longitude pair.
 */
package ibc.mobile.sport.Interfaces;

import ibc.mobile.sport.pojo.AisPacket;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AisService {

    @GET("/rest/ais")
    public Call<AisPacket> getAisPacket();

    @GET("/rest/ais")
    public Call<AisPacket> getAisPacket(@Query("latitude") Double lat, @Query("longitude") Double lon);
}
