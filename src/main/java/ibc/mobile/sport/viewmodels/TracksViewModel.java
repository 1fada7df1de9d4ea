/*
 * Keeps track-related UI state as LiveData and fills it from two sources: a remote search of cloud
 * tracks and the local SQLite track tables. searchCloudTracks first clears the shown results. It
 * then marks each returned cloud track as installed when its backup id matches a backup_id stored
 * in a local track, and posts the whole list. deleteCloudTrack removes a cloud track and reruns
 * the same search only when the server answers true. loadTracks builds the shown tracks on the
 * disk executor, and the remaining setters post values that observers receive on the main thread.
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
import ibc.mobile.sport.R;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.database.TracksRepository;
import ibc.mobile.sport.models.ExportedTrack;
import ibc.mobile.sport.pojo.CloudTrack;
import ibc.mobile.sport.pojo.TrackModel;
import ibc.mobile.sport.pojo.TrackPoint;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.ColorUtils;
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

//ViewModel intermediario
public class TracksViewModel extends ViewModel {

    private final TracksRepository repository;
    private Context context;

    private PreferencesFacade validationPrefs;

    private MutableLiveData<Boolean> installedState = new MutableLiveData<>(false);
    private MutableLiveData<ExportedTrack> backupData = new MutableLiveData<>(null);
    private MutableLiveData<ExportedTrack> shareData = new MutableLiveData<>(null);
    private final MutableLiveData<List<TrackModel>> showTracks = new MutableLiveData<>();
    private final MutableLiveData<List<CloudTrack>> cloudTracksData = new MutableLiveData<>();

    // SharedPreferences Keys
    private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";
    private static final String EMAIL = "email";
    /**
     * Holds the user's email from the validation preferences, falling back to the fixed default
     * given to getString. It is sent with every cloud search.
     */
    private String selfEmail;

    public TracksViewModel(Context context) {
        this.repository = new TracksRepository(context);
        this.context=context;

        validationPrefs= new AndroidPreferences(this.context.getSharedPreferences(ITRIP_VALID_PREFS,Context.MODE_PRIVATE));
        selfEmail = validationPrefs.getString(EMAIL, "noowner@company.example");

    }
    /*==========Siempre aparecera en la interfaz la Busqueda mas Reciente===========*/
    public LiveData<List<CloudTrack>> getCloudTracksData() {
        return cloudTracksData;
    }

    /**
     * Posts an empty list at once so the previous results disappear, then runs the search
     * asynchronously. If the response has no body, which includes every unsuccessful response, or
     * the call fails, the empty list stays shown.
     */
    public void searchCloudTracks(String text, int scope) {
        List<CloudTrack> tracksToShow = new ArrayList<>();
        cloudTracksData.postValue(tracksToShow);

        MapRestApi api = MapRetrofitInstance.getApiService();
        Call<List<CloudTrack>> call = api.searchCloudTracks(selfEmail,text,scope);

        call.enqueue(new Callback<List<CloudTrack>>() {
            @Override
            public void onResponse(Call<List<CloudTrack>> call, Response<List<CloudTrack>> response) {
                // 1. Recibimos La respuesta del servidor
                List<CloudTrack> cloudTracks = response.body();
                if (cloudTracks != null) {
                    // 2. Obtenemos registros de BackupId
                    SQLiteDatabase db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
                    List<Integer> backupIdList = new ArrayList<>();
                    // Collects every local backup_id. The set removes duplicates and gives
                    // constant-time lookups for the loop below.
                    Cursor cursor = db.rawQuery("SELECT backup_id FROM track WHERE backup_id IS NOT NULL", null);
                    if (cursor.moveToFirst()) {
                        do {
                            int backupId = cursor.getInt(cursor.getColumnIndexOrThrow("backup_id"));
                            backupIdList.add(backupId);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    Set<Integer> backupIdSet = new HashSet<>(backupIdList);
                    // 3. Si backuid NO fue encontrado en registros Local
                    for (CloudTrack track: cloudTracks) {
                        // Example: local backup ids 5 and 9 and cloud tracks with ids 5 and 7 give
                        // installed true for 5 and false for 7, and both tracks are posted.
                        if(!backupIdSet.contains(track.getBackupId())) {
                            track.setInstalled(false);
                            tracksToShow.add(track);
                        }
                        else {
                            track.setInstalled(true);
                        }
                    }
                    cloudTracksData.postValue(cloudTracks);
                }
            }
            @Override
            public void onFailure(Call<List<CloudTrack>> call, Throwable t) {
                System.out.println("REMOTE FAILURE");
            }
        });
    }

    /**
     * Asks the server to delete the cloud track with this backup id; text and scope are only used
     * to repeat the search afterwards. A false or null answer, or a failed call, leaves the
     * current results unchanged.
     */
    public void deleteCloudTrack(Integer selfBackupId, String text, int scope) {
        MapRestApi api = MapRetrofitInstance.getApiService();
        Call<Boolean> call = api.deleteTrack(selfBackupId);

        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                Boolean deleted = response.body();
                // Boolean.TRUE.equals treats a null body the same as false.
                if(Boolean.TRUE.equals(deleted)) {
                   searchCloudTracks(text,scope);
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
    public void setInstalledState(Boolean status) {
        installedState.postValue(status);
    }

    public LiveData<ExportedTrack> getBackupData() {
        return backupData;
    }
    public void setBackupData(ExportedTrack pick) {
        backupData.postValue(pick);
    }

    public LiveData<ExportedTrack> getShareData() {
        return shareData;
    }
    public void setShareData(ExportedTrack uri) {
        shareData.postValue(uri);
    }

    public String getSelfEmail() {
        return selfEmail;
    }

    public LiveData<List<TrackModel>> getShowTracks() {
        return showTracks;
    }
    public void setShowTracks(List<TrackModel> newTrack) {
        showTracks.postValue(newTrack);
    }

    /*=====LECTURA DE TRACKS DE LA BASE DE DATOS=====*/
    public void loadTracks() {
        // Reads the tracks marked showing, skips points whose coordinates fail LatLngValidator and
        // drops any track left with no points.
        AppExecutors.getInstance().getDiskIO().submit(() -> {
            if (Thread.currentThread().isInterrupted()) return;
            SQLiteDatabase db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor trackCursor = db.rawQuery("SELECT _id, name, stamp_ini, color FROM track WHERE showing = ?", new String[]{"1"});

            if (trackCursor != null && trackCursor.moveToFirst()) {
                List<TrackModel> list = new ArrayList<>();
                do {
                    Integer trackId = trackCursor.getInt(trackCursor.getColumnIndexOrThrow("_id"));
                    String trackName = trackCursor.getString(trackCursor.getColumnIndexOrThrow("name"));
                    String trackColor = trackCursor.getString(trackCursor.getColumnIndexOrThrow("color"));
                    // A null color falls back to the colorTrack resource converted to a hex
                    // string.
                    trackColor = (trackColor!=null) ? trackColor : ColorUtils.colorToHex(context.getColor(R.color.colorTrack));

                    Cursor pointsCursor = db.rawQuery("SELECT _id, latitude, longitude, stamp, track_id FROM trackpoint WHERE track_id = ? ORDER BY _id", new String[]{Integer.toString(trackId)});
                    if (pointsCursor != null && pointsCursor.moveToFirst()) {
                        TrackModel track = new TrackModel(trackId, trackName, trackColor);
                        int index=0;
                        do {
                            String trackStamp = pointsCursor.getString(pointsCursor.getColumnIndexOrThrow("stamp"));
                            double latitude = pointsCursor.getDouble(pointsCursor.getColumnIndexOrThrow("latitude"));
                            double longitude = pointsCursor.getDouble(pointsCursor.getColumnIndexOrThrow("longitude"));
                            if(LatLngValidator.validate(latitude, longitude)){
                                // index counts only accepted points, so point numbers run from 0
                                // to n-1 with no gaps. For example, with rows 10, 11 and 12 and
                                // row 11 invalid, the kept points get 0 and 1.
                                track.addPoint(new TrackPoint(index++, latitude, longitude, trackStamp));
                            }
                        } while (pointsCursor.moveToNext());
                        pointsCursor.close();

                        // Only add track if it has points after filtering
                        if (track.size() > 0) {
                            list.add(track);
                        }
                    } else if (pointsCursor != null) {
                        pointsCursor.close();
                    }
                } while (trackCursor.moveToNext());
                trackCursor.close();
                // Nothing is posted when no track remains, so observers keep the previous list;
                // the route list, by contrast, can be posted empty.
                if (!list.isEmpty()) setShowTracks(list);
            } else if (trackCursor != null) {
                trackCursor.close();
            }
        });
    }

}
