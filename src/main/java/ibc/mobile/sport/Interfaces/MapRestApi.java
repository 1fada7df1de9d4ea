/*
 * Declares the Retrofit calls for map content: multipart uploads of tracks and routes, a gzip JSON
 * batch of POIs, GPS position reports, file and map list downloads, searches of cloud POIs and
 * tracks, and deletions by id. Paths that start with a slash resolve from the host root, while
 * paths without it resolve against the path of the base URL.
 */
package ibc.mobile.sport.Interfaces;

import ibc.mobile.sport.SyncPacket;
import ibc.mobile.sport.pojo.CloudPoi;
import ibc.mobile.sport.pojo.CloudTrack;
import ibc.mobile.sport.pojo.GpsReport;
import ibc.mobile.sport.pojo.RouteFile;
import ibc.mobile.sport.pojo.ServerMapfiles;
import ibc.mobile.sport.pojo.SyncMultiplePacket;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MapRestApi {

    String BASE_URL = "https://api.trailmaps.example";

    /**
     * The unnamed file part must be a ready MultipartBody.Part that carries its own form name and
     * file name; each other field goes as a separate text part.
     */
    @Multipart
    @POST("/api/upload-track")
    Call<SyncPacket> uploadTrack(
        @Part MultipartBody.Part file,
        @Part("name") RequestBody name,
        @Part("email") RequestBody email,
        @Part("stamp") RequestBody stamp,
        @Part("length") RequestBody length,
        @Part("scope") RequestBody scope,
        @Part("backup_id") RequestBody backupId,
        @Part("color") RequestBody color
    );

    /**
     * The headers only label the body, so the RequestBody passed in must already hold
     * gzip-compressed JSON.
     */
    @Headers({
            "Content-Encoding: gzip",
            "Content-Type: application/json"
    })
    @POST("api/send-pois")
    Call<SyncMultiplePacket> sendPois(@Body RequestBody body);

    /**
     * Retrofit URL-encodes the filename by default, so a slash inside it is sent encoded rather
     * than as a deeper path.
     */
    @GET("/{filename}")
    Call<ResponseBody> downloadFile(@Path("filename") String filename);

    @POST("api/report-gps")
    Call<List<GpsReport>> reportGps(@Body GpsReport gpsReport);

    @Multipart
    @POST("/routes/upload")
    Call<SyncPacket> uploadRoute(
            @Part MultipartBody.Part file,
            @Part("email") RequestBody email
    );

    @GET("/routes/files")
    Call<List<RouteFile>> getRoutes(@Query("email") String email);

    @GET("/api/mapfiles")
    Call<ServerMapfiles> getMapfiles();

    @GET("/api/mapfiles10")
    Call<ServerMapfiles> getMapfiles10();

    @GET("/api/mapfiles12")
    Call<ServerMapfiles> getMapfiles12();

    //Para buscar POIs personales en el Servidor
    @GET("/api/pois")
    Call<List<CloudPoi>> searchCloudPois(@Query("email") String email, @Query("pattern") String pattern, @Query("scope") int scope);
 
    //Para buscar Recorridos personales en el Servidor
    @GET("/api/trackfiles")
    Call<List<CloudTrack>> searchCloudTracks(@Query("email") String email, @Query("pattern") String pattern, @Query("scope") int scope);

    @GET("/api/delete-track")
    Call<Boolean> deleteTrack(@Query("id") Integer tid);

    @GET("/api/delete-poi")
    Call<Boolean> deletePoi(@Query("id") Integer pid);


}
