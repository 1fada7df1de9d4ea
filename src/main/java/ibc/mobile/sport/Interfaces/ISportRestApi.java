/*
 * Declares the Retrofit calls for account work on the server: device authentication and
 * activation, user data updates, payment preference lookup, QR web login and the current app
 * version query. The POST methods send form-encoded fields and the GET methods send query
 * parameters. Each returns a Call that the caller must execute or enqueue.
 */
package ibc.mobile.sport.Interfaces;

import ibc.mobile.sport.pojo.AuthPacket;
import ibc.mobile.sport.pojo.PreferencePacket;
import ibc.mobile.sport.pojo.RemoteVersion;
import ibc.mobile.sport.pojo.ResultPacket;
import ibc.mobile.sport.pojo.WebLogin;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 *  Interface para servicios de iSport Server.
 *  Incluidos servicios para actividades del usuario.
 */
public interface ISportRestApi {

    String BASE_URL = "https://api.trailmaps.example";

    /**
     * Retrofit drops a field whose value is null, so a null argument is absent from the form
     * rather than sent empty.
     */
    @FormUrlEncoded
    @POST("/activaciones/auth")
    Call<AuthPacket> auth(@Field("email") String email,
                          @Field("token") String token,
                          @Field("manufacturer") String manufacturer,
                          @Field("model") String model,
                          @Field("android") String android,
                          @Field("app_version") String app_version);

    @FormUrlEncoded
    @POST("/activaciones/activate")
    Call<AuthPacket> activate(@Field("activation_id") Integer id,
                              @Field("email") String email,
                              @Field("name") String name,
                              @Field("phone") String phone);

    @FormUrlEncoded
    @POST("/activaciones/update-user")
    Call<ResultPacket> updateUser(@Field("email") String email,
                              @Field("name") String name,
                              @Field("phone") String phone);

    @GET("/activaciones/payment-preference")
    Call<PreferencePacket> getPaymentPreference(@Query("id") Integer id);

    /**
     * Email and token travel in the query string of a GET, not in a form body.
     */
    @GET("/site/qr-login")
    Call<WebLogin> webLogin(@Query("email") String email,
                            @Query("token") String token);

    @GET("/api/version")
    Call<RemoteVersion> currentAppVersion();
}
