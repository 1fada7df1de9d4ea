/*
 * Serves point-of-interest data to the UI through LiveData. Cloud search results come from a
 * Retrofit service and are checked against the local waypoint table. Visible waypoints and single
 * waypoints are read from SQLite on the disk IO executor. The owner email read from preferences at
 * construction is sent with each cloud search. Deleting a cloud POI re-runs the search with the
 * same pattern and scope once the server answers true. Results are published with postValue,
 * because both the Retrofit callbacks and the executor tasks can run off the main thread.
 */
package ibc.mobile.sport.viewmodels;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ibc.mobile.sport.AppExecutors;
import ibc.mobile.sport.Interfaces.MapRestApi;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.models.ExportedPoi;
import ibc.mobile.sport.models.ExportedPois;
import ibc.mobile.sport.pojo.CloudPoi;
import ibc.mobile.sport.pojo.PoiModel;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.LatLngValidator;
import ibc.mobile.sport.utils.MapRetrofitInstance;
import ibc.mobile.sport.utils.PreferencesFacade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PoisViewModel extends ViewModel {

    /**
     * Preferences file that supplies the owner email; when no email is stored, a fixed placeholder
     * is used instead.
     */
    private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";
    private static final String EMAIL = "email";

    private Context context;
    private PreferencesFacade validationPrefs;
    private String selfEmail;

    private MutableLiveData<Boolean> installedState = new MutableLiveData<>(false);
    private MutableLiveData<Boolean> backupState = new MutableLiveData<>(false);
    private MutableLiveData<ExportedPoi> backupData = new MutableLiveData<>(null);
    private MutableLiveData<ExportedPois> shareData = new MutableLiveData<>(null);
    private MutableLiveData<Integer> showData = new MutableLiveData<>(null);
    private final MutableLiveData<List<CloudPoi>> cloudPoisData = new MutableLiveData<>();

    private final MutableLiveData<PoiModel> showPoi;
    private final MutableLiveData<List<PoiModel>> showPois;
    private final MutableLiveData<Integer> routingPoi = new MutableLiveData<>(null);


    /**
     * The Context is kept for database access from later callbacks and background tasks, so it
     * must outlive this view model.
     */
    public PoisViewModel(Context context) {
        showPoi = new MutableLiveData<>();
        showPois = new MutableLiveData<>();
        this.context = context;
        validationPrefs = new AndroidPreferences(this.context.getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE));
        selfEmail = validationPrefs.getString(EMAIL, "noowner@owner.example");
    }

    // Search cloud

    public LiveData<List<CloudPoi>> getCloudPoisData() {
        return cloudPoisData;
    }


    public void searchCloudPois(final String pattern, final int scope) {
        final List<CloudPoi> cloudPois = new ArrayList<>();
        // Posts an empty list first, so observers clear the previous results while the request is
        // in flight.
        this.cloudPoisData.postValue(cloudPois);
        MapRestApi apiService = MapRetrofitInstance.getApiService();
        Call<List<CloudPoi>> call = apiService.searchCloudPois(this.selfEmail, pattern, scope);
        call.enqueue(new Callback<List<CloudPoi>>() {
            @Override
            public void onResponse(Call<List<CloudPoi>> call, Response<List<CloudPoi>> response) {
                // A null body, as from an error response, leaves the empty list posted at the
                // start in place.
                List<CloudPoi> serverCloudPois = response.body();
                if (serverCloudPois != null) {

                    // Collects every backup_id already stored locally; a server POI whose backup
                    // id is in this set counts as installed.
                    SQLiteDatabase db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
                    List<Integer> remoteIds = new ArrayList<>();

                    String selectSQL = "SELECT backup_id FROM waypoint WHERE backup_id IS NOT NULL";
                    Cursor cursor = db.rawQuery(selectSQL, null);
                    if (cursor.moveToFirst()) {
                        do {
                            int remoteId = cursor.getInt(cursor.getColumnIndexOrThrow("backup_id"));
                            remoteIds.add(remoteId);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();

                    // Convert the local IDs list to a set for faster lookups
                    Set<Integer> remoteIdSet = new HashSet<>(remoteIds);

                    // Process the server POIs
                    for (CloudPoi serverPoi : serverCloudPois) {
                        // Each server POI is flagged installed or not by matching its backup id,
                        // and the full server list with those flags set is what gets posted.
                        if (!remoteIdSet.contains(serverPoi.getBackupId())) {
                            serverPoi.setInstalled(false);
                            cloudPois.add(serverPoi);
                        }else{
                            serverPoi.setInstalled(true);
                        }
                    }

                    cloudPoisData.postValue(serverCloudPois);
                }
            }

            // A failed request only prints a message, and the empty list posted at the start
            // remains the visible result.
            @Override
            public void onFailure(Call<List<CloudPoi>> call, Throwable t) {
                // TODO: Enqueue Failure
                System.out.println("REMOTE FAILURE");
            }
        });
    }

    public void deleteCloudPoi(Integer remoteId, String pattern, int scope) {
        MapRestApi apiService = MapRetrofitInstance.getApiService();
        Call<Boolean> call = apiService.deletePoi(remoteId);
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                Boolean answer = response.body();
                // Boolean.TRUE.equals treats a null body as a failure, so the search is refreshed
                // only on an explicit true.
                if (Boolean.TRUE.equals(answer)) {
                    searchCloudPois(pattern, scope);
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                System.out.println("REMOTE FAILURE");
            }
        });
    }


    public LiveData<Boolean> getInstalledState() {
        return installedState;
    }


    public void setBackupState(Boolean bState) {
        backupState.postValue(bState);
    }

    public LiveData<Boolean> getBackupState() {
        return backupState;
    }

    public void setInstalledState(Boolean bState) {
        installedState.postValue(bState);
    }

    public LiveData<ExportedPoi> getBackupData() {
        return backupData;
    }

    public void setBackupData(ExportedPoi backup) {
        backupData.postValue(backup);
    }

    public LiveData<ExportedPois> getShareData() {
        return shareData;
    }

    public void setShareData(ExportedPois shared) {
        shareData.postValue(shared);
    }

    public LiveData<Integer> getShowData() {
        return showData;
    }

    public void setShowData(Integer showed) {
        showData.postValue(showed);
    }

    public LiveData<Integer> getRoutingPoi() {
        return routingPoi;
    }

    public void setRoutingPoi(Integer showed) {
        routingPoi.postValue(showed);
    }

    public String getSelfEmail() {
        return this.selfEmail;
    }

    public LiveData<PoiModel> getShowPoi() {
        return showPoi;
    }

    public void setShowPoi(PoiModel pointData) {
        showPoi.postValue(pointData);
    }

    public LiveData<List<PoiModel>> getShowPois() {
        return showPois;
    }

    public void setShowPois(List<PoiModel> data) {
        showPois.postValue(data);
    }

    public void loadPois() {
        // Runs on the shared disk IO executor; a task whose thread is already interrupted returns
        // without posting anything.
        AppExecutors.getInstance().getDiskIO().submit(() -> {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            SQLiteDatabase db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
            // get Waypoints
            String poisQuery = "SELECT _id, name, icon, latitude, longitude FROM waypoint WHERE showing = ?";
            // Only waypoints whose showing column equals 1 are loaded.
            Cursor poisCursor = db.rawQuery(poisQuery, new String[]{"1"});
            List<PoiModel> poiList = new ArrayList<>();
            if (poisCursor != null && poisCursor.moveToFirst()) {
                do {
                    Integer poiId = poisCursor.getInt(poisCursor.getColumnIndexOrThrow("_id"));
                    String poiName = poisCursor.getString(poisCursor.getColumnIndexOrThrow("name"));
                    String poiIcon = poisCursor.getString(poisCursor.getColumnIndexOrThrow("icon"));
                    double poiLat = poisCursor.getDouble(poisCursor.getColumnIndexOrThrow("latitude"));
                    double poiLon = poisCursor.getDouble(poisCursor.getColumnIndexOrThrow("longitude"));
                    // Rows whose coordinates fail LatLngValidator are left out of the posted list.
                    if (LatLngValidator.validate(poiLat, poiLon)) {
                        poiList.add(new PoiModel(poiId, poiName, poiLat, poiLon, poiIcon));
                    }
                } while (poisCursor.moveToNext());
            }
            if (poisCursor != null) {
                poisCursor.close();
            }
            // An empty result is posted too, so observers drop the list they had before.
            setShowPois(poiList);
        });
    }

    public void loadPoi(Integer searchId) {
        AppExecutors.getInstance().getDiskIO().submit(() -> {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            SQLiteDatabase db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
            // get Waypoint
            String poisQuery = "SELECT _id, name, icon, latitude, longitude FROM waypoint WHERE _id = ?";
            // The id is bound as a string argument, and only the first matching row is read.
            Cursor poisCursor = db.rawQuery(poisQuery, new String[]{searchId.toString()});
            if (poisCursor != null && poisCursor.moveToFirst()) {
                String poiName = poisCursor.getString(poisCursor.getColumnIndexOrThrow("name"));
                String poiIcon = poisCursor.getString(poisCursor.getColumnIndexOrThrow("icon"));
                double poiLat = poisCursor.getDouble(poisCursor.getColumnIndexOrThrow("latitude"));
                double poiLon = poisCursor.getDouble(poisCursor.getColumnIndexOrThrow("longitude"));
                // If the row is missing or its coordinates fail validation, nothing is posted and
                // showPoi keeps its previous value.
                if (LatLngValidator.validate(poiLat, poiLon)) {
                    setShowPoi(new PoiModel(searchId, poiName, poiLat, poiLon, poiIcon));
                }
            }
            if (poisCursor != null) {
                poisCursor.close();
            }
        });
    }

}
