/*
 * Uploads pending waypoints owned by the current user and records the ids the server assigns.
 * doWork selects rows flagged retry = 1 and keeps those whose owner equals the view model's self
 * email. It sends them as one gzip-compressed JSON list through a synchronous Retrofit call. When
 * the reply reports success, each returned pair of local and remote ids updates that row's
 * backup_id and clears retry, and the view models receive the backup state and toast messages. No
 * pending rows, an HTTP error, a false success flag or any exception returns failure.
 */
package ibc.mobile.sport.workers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.Interfaces.MapRestApi;
import ibc.mobile.sport.R;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.pojo.CloudPoi;
import ibc.mobile.sport.pojo.SyncMultiplePacket;
import ibc.mobile.sport.pojo.SyncPoi;
import ibc.mobile.sport.viewmodels.DataViewModel;
import ibc.mobile.sport.viewmodels.PoisViewModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PoisSendWorker extends Worker {
    private PoisViewModel poisViewModel;
    /**
     * This view model is used only to post toast text; the "show_toast" input, true by default,
     * decides whether any toast is posted.
     */
    private DataViewModel dataViewModel;
    private SQLiteDatabase db;

    public PoisSendWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        ITripApplication application = (ITripApplication) getApplicationContext();
        this.poisViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(PoisViewModel.class);
        this.dataViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(DataViewModel.class);
        this.db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
    }
    @Override
    public Result doWork() {
        boolean showMessage = this.getInputData().getBoolean("show_toast", true);
        try {
            // retry = 1 marks rows still awaiting upload, and the update below clears it once the
            // server confirms a row.
            Cursor c = db.rawQuery("SELECT _id, scope, backup_id, stamp, latitude, longitude, name, notes, icon, owner FROM waypoint WHERE retry = ?;", new String[]{"1"});

            // With no pending rows the cursor is closed and the job fails without any network
            // call.
            if (c != null && c.moveToFirst()) {
                if (showMessage)
                    dataViewModel.setToastData(getApplicationContext().getString(R.string.msg_backup_sending));

                List<CloudPoi> cloudPoiList = new ArrayList<>();

                do {
                    String owner = c.getString(c.getColumnIndexOrThrow("owner"));

                    // Rows owned by others are skipped, so the list can end up empty, and an empty
                    // array is still sent.
                    if (poisViewModel.getSelfEmail().equals(owner)) {
                        CloudPoi cloudPoi = new CloudPoi();
                        // The local _id travels with each POI so that the reply can say which row
                        // each remote id belongs to.
                        cloudPoi.setLocalId(c.getInt(c.getColumnIndexOrThrow("_id")));
                        cloudPoi.setBackupId(c.getInt(c.getColumnIndexOrThrow("backup_id")));
                        cloudPoi.setLatitude(String.valueOf(c.getDouble(c.getColumnIndexOrThrow("latitude"))));
                        cloudPoi.setLongitude(String.valueOf(c.getDouble(c.getColumnIndexOrThrow("longitude"))));
                        cloudPoi.setName(c.getString(c.getColumnIndexOrThrow("name")));
                        cloudPoi.setNotes(c.getString(c.getColumnIndexOrThrow("notes")));
                        cloudPoi.setEmail(c.getString(c.getColumnIndexOrThrow("owner")));
                        cloudPoi.setScope(c.getInt(c.getColumnIndexOrThrow("scope")));
                        cloudPoi.setStamp(c.getString(c.getColumnIndexOrThrow("stamp")));
                        cloudPoi.setIcon(c.getString(c.getColumnIndexOrThrow("icon")));
                        cloudPoiList.add(cloudPoi);
                    }
                } while (c.moveToNext());

                c.close();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://maps.example")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                MapRestApi apiService = retrofit.create(MapRestApi.class);
                RequestBody body = createGzipRequestBody(cloudPoiList);
                Call<SyncMultiplePacket> call = apiService.sendPois(body);
                // execute blocks the worker's background thread until the response arrives.
                Response<SyncMultiplePacket> response = call.execute();
                SyncMultiplePacket cloudResponse;

                if (response.isSuccessful() && response.body() != null) {
                    cloudResponse = response.body();

                    if (Boolean.TRUE.equals(cloudResponse.getSuccess())) {
                        // Only rows named in the reply are updated; a sent row that the server
                        // omits keeps retry = 1 and is selected again on a later run. The backup
                        // state and completion toast are set inside the loop, so an empty list
                        // sets neither.
                        for (SyncPoi syncPoi : cloudResponse.getSyncPois()) {
                            db.execSQL("UPDATE waypoint SET backup_id = ?, retry = ? WHERE _id = ?;", new String[] {syncPoi.getSyncId().toString(), "0", syncPoi.getLocalId().toString()});
                            poisViewModel.setBackupState(true);
                            if (showMessage)
                                dataViewModel.setToastData(getApplicationContext().getString(R.string.msg_backup_completed));
                            Log.d("Sync", "Local ID: "+syncPoi.getLocalId()+", Remote ID: "+syncPoi.getSyncId());
                        }
                        return Result.success();
                    } else {
                        // The server's message is printed and the job fails without changing any
                        // row.
                        System.out.println("SYNC MESSAGE: "+cloudResponse.getMessage());
                        return Result.failure();
                    }
                } else {
                    return Result.failure();
                }
            }
            if (c != null)
                c.close();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
        return Result.failure();
    }

    /**
     * Serialises the list with Gson, encodes it as UTF-8 and gzips it in memory. Closing the gzip
     * stream before toByteArray writes its trailer, without which the bytes would be incomplete.
     * The compressed bytes are labelled application/json.
     */
    public static RequestBody createGzipRequestBody(List<CloudPoi> cloudPoiList) throws IOException {
        Gson gson = new Gson();
        String json = gson.toJson(cloudPoiList);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        gzipOutputStream.write(json.getBytes(StandardCharsets.UTF_8));
        gzipOutputStream.close();
        return RequestBody.create(Objects.requireNonNull(MediaType.parse("application/json; charset=utf-8")), byteArrayOutputStream.toByteArray());
    }
}
