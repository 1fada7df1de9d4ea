/*
 * Uploads one existing KMZ track file to the tracks REST service as a WorkManager job, and on
 * confirmation marks the local track row as backed up. doWork reads every field from the input
 * data, checks the file, builds a multipart request and runs it synchronously on the worker
 * thread. The pending call is kept in a field so that onStopped can cancel it while doWork is
 * blocked in execute.
 */
package ibc.mobile.sport.workers;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.sport.Interfaces.MapRestApi;
import ibc.mobile.sport.SyncPacket;
import ibc.mobile.sport.database.IbcProvider;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TrackUploadWorker extends Worker {

    /**
     * Set by doWork just before the request runs and read by onStopped; it stays null if the job
     * stops before that point, and then there is nothing to cancel.
     */
    private Call<SyncPacket> call;

    public TrackUploadWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Missing keys fall back to defaults: trackId -1, backupId 0, length 0 and scope 0; the
        // string fields become null.
        Integer trackId = getInputData().getInt("trackId",-1);
        Integer backupId = getInputData().getInt("backupId",0);
        String filePath = getInputData().getString("filePath");
        String name = getInputData().getString("name");
        String email = getInputData().getString("email");
        String stamp = getInputData().getString("stamp");
        String end_stamp = getInputData().getString("end_stamp");
        Double length = getInputData().getDouble("length",0);
        Integer scope = getInputData().getInt("scope",0);
        String color = getInputData().getString("color");
        // Only the path and email are checked, and a missing one ends the job as failure with no
        // retry.
        if(filePath == null || email == null){
            return Result.failure();
        }
        File file = new File(filePath);
        if( !file.exists()){
            return Result.failure();
        }
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl("https://tracks.example").addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        MapRestApi restApi = retrofit.create(MapRestApi.class);
        // The file goes in the part named file with the KMZ media type; every other field is a
        // plain-text part, with numbers turned into strings, e.g. length 20.0 becomes "20.0".
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/vnd.google-earth.kmz"),file);
        MultipartBody.Part fileBody = MultipartBody.Part.createFormData("file",file.getName(),requestFile);
        RequestBody nameBody = RequestBody.create(MediaType.parse("text/plain"),name);
        RequestBody colorBody = RequestBody.create(MediaType.parse("text/plain"),color);
        RequestBody emailBody = RequestBody.create(MediaType.parse("text/plain"),email);
        RequestBody initBody = RequestBody.create(MediaType.parse("text/plain"),stamp);
        RequestBody endBody = RequestBody.create(MediaType.parse("text/plain"),end_stamp);
        RequestBody scopeBody = RequestBody.create(MediaType.parse("text/plain"),String.valueOf(scope));
        RequestBody lengthBody = RequestBody.create(MediaType.parse("text/plain"),String.valueOf(length));
        RequestBody backupBody = RequestBody.create(MediaType.parse("text/plain"),String.valueOf(backupId));
        call = restApi.uploadTrack(fileBody,nameBody,emailBody,initBody,lengthBody,scopeBody, backupBody,  colorBody);
        try {
            Response<SyncPacket> response = call.execute();
            // Any non-2xx status is final failure; the work is not retried.
            if( !response.isSuccessful()){
            return Result.failure();
            }
            SyncPacket syncPacket = response.body();
            // The server's sync id is stored as backup_id and sync is set to 0 on the row at
            // TRACK_URI/trackId, which takes the track out of the sync = 1 query in
            // TracksSendWorker.
            if( syncPacket != null && syncPacket.getSuccess()){
                System.out.println("SUCCESS SYNC "+syncPacket.getSyncId());
                ContentValues values = new ContentValues();
                values.put("backup_id",syncPacket.getSyncId());
                values.put("sync",0 );
                getApplicationContext().getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId),
                        values,null,null);
            }else {
                return Result.failure();
            }
        }catch (IOException ioe) {
            ioe.printStackTrace();
            return Result.failure();
        }
        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        if( call != null){
            call.cancel();
        }
    }
}
