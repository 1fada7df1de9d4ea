/*
 * Uploads the current profile's routes file to a remote service and marks that profile's routes as
 * synced. The constructor loads the profile from the "profilePrefs" JSON and gets the
 * application-scoped view models. doWork first checks that the profile's set holds at least one
 * route with sync = 0, then posts the set's GeoJSON file as a multipart request. On a successful
 * answer it stamps the file and every route of the set with the server's modified time. Progress
 * messages go to DataViewModel when the "show_toast" input is true.
 */
package ibc.mobile.sport.workers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.Interfaces.MapRestApi;
import ibc.mobile.sport.R;
import ibc.mobile.sport.SyncPacket;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.pojo.ProfileModel;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.viewmodels.DataViewModel;
import ibc.mobile.sport.viewmodels.RoutesViewModel;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RoutesSendWorker extends Worker {

    private RoutesViewModel routesViewModel;
    private DataViewModel dataViewModel;
    private SQLiteDatabase db;
    PreferencesFacade profilePrefs;
    /**
     * Parsed from the "profile_json" preference when the worker is built; its email serves both as
     * the set name and as the file name.
     */
    private ProfileModel profileModel;

    public RoutesSendWorker(Context context, WorkerParameters workerParams) {

        super(context, workerParams);

        ITripApplication iTripApp = (ITripApplication) getApplicationContext();
        this.routesViewModel = new ViewModelProvider(iTripApp, iTripApp.getViewModelFactory()).get(RoutesViewModel.class);
        this.dataViewModel = new ViewModelProvider(iTripApp, iTripApp.getViewModelFactory()).get(DataViewModel.class);

        this.db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();

        this.profilePrefs = new AndroidPreferences(context.getSharedPreferences("profilePrefs", Context.MODE_PRIVATE));

        Gson gson = new Gson();
        String profileJson = profilePrefs.getString("profile_json", null);
        Type type = new TypeToken<ProfileModel>() {}.getType();
        this.profileModel = gson.fromJson(profileJson, type);

    }

    @NonNull
    @Override
    public Result doWork() {

        // Defaults to true, so the messages show unless the caller turns them off.
        boolean showToast = getInputData().getBoolean("show_toast",true);
        Date date = new Date();

        // LIMIT 1 because only the existence of an unsynced route matters here.
        Cursor cursor = this.db.rawQuery(""
                + "SELECT _id, name, modified FROM route "
                + "WHERE set_name = ? AND sync = ? LIMIT 1;",
                new String[] {profileModel.getEmail(), "0"});

        // With no unsynced route there is nothing to send, and this is the only path that reports
        // failure.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null)
                cursor.close();
            return Result.failure();
        }

        try {

            // The file is expected at <filesDir>/Routes/<email>.geojson; if it is absent nothing
            // is sent and the worker still returns success.
            File geoJsonFile = new File(getApplicationContext().getFilesDir() + "/Routes", profileModel.getEmail() + ".geojson");

            if (geoJsonFile.exists()) {

                // Send msg.
                if (showToast)
                    this.dataViewModel.setToastData(getApplicationContext().getString(R.string.msg_backup_sending));

                String absolutePath = geoJsonFile.getAbsolutePath();

                // Gen retrofit.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://gis.tracks.example")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                MapRestApi apiService = retrofit.create(MapRestApi.class);

                // Preparar el archivo para enviar
                RequestBody requestFile = RequestBody.create(MediaType.parse("application/geo+json"), geoJsonFile);
                MultipartBody.Part body = MultipartBody.Part.createFormData("file", geoJsonFile.getName(), requestFile);
                RequestBody desc = RequestBody.create(MediaType.parse("text/plain"), profileModel.getEmail());

                Call<SyncPacket> call = apiService.uploadRoute(body, desc);
                // Execute \o/
                Response<SyncPacket> response = call.execute();
                // Respuesta recibida...
                if (response.isSuccessful()) {
                    SyncPacket responseBody = response.body();
                    // Local state changes only when the HTTP call succeeded and the body's own
                    // success flag is set.
                    if (responseBody != null && responseBody.getSuccess()) {
                        // Now compile updates, if posible.
                        geoJsonFile.setLastModified(responseBody.getModified());
                        ContentValues cv = new ContentValues();
                        cv.put("sync", 1);
                        cv.put("modified", responseBody.getModified());
                        System.out.println("MODIFIED: " + responseBody.getModified());
                        // Goes through the content provider and updates every route of the set,
                        // not only the one found above.
                        getApplicationContext()
                                .getContentResolver()
                                .update(IbcProvider.ROUTE_URI, cv, "set_name = ?", new String[]{profileModel.getEmail()});

                        // Send msg.
                        if (showToast)
                            this.dataViewModel.setToastData(getApplicationContext().getString(R.string.msg_backup_completed));
                    }
                }

            }

        } catch (Exception e) {
            // Network and IO errors are only logged, and the result stays success.
            e.printStackTrace();
        }

        cursor.close();

        return Result.success();

    }

    @Override
    public void onStopped() {

        super.onStopped();

    }


}
