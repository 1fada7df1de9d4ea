/*
 * Holds the app's shared screen state as a set of independent LiveData holders, each with a
 * read-only getter and a setter that calls postValue. Producers on any thread can publish, and
 * observers receive the latest value on the main thread. Most holders start null or empty;
 * trackingId starts at NOT_TRACKING, goalIndex and initProgress at 0, backupState false,
 * downloadedState NOT_INIT and trackedData an empty concurrent map. Changing map-file download
 * flags and reordering the grid or info lists edit the stored objects in place and then repost
 * them.
 */
package ibc.mobile.sport.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ibc.mobile.sport.models.AisMapAction;
import ibc.mobile.sport.models.AisSeekBarModel;
import ibc.mobile.sport.models.AisVesselModel;
import ibc.mobile.sport.models.LocationModel;
import ibc.mobile.sport.models.TrackedModel;
import ibc.mobile.sport.pojo.ProfileModel;
import ibc.mobile.sport.pojo.ServerMapfile;
import ibc.mobile.sport.pojo.ServerMapfiles;
import ibc.mobile.sport.routing.RoutingPoint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataViewModel extends ViewModel {

    // Status for the background downloads
    public static enum DownloadState{
        /**
         * Starting value of the download state holder until a setter posts another state.
         */
        NOT_INIT,
        DOWNLOADING,
        COMPLETED_ONE,
        COMPLETED_ALL
    }

    /**
     * Sentinel stored in trackingId when nothing is tracked; isTracking compares against it with
     * equals, so it is kept as an Integer object.
     */
    public static final Integer NOT_TRACKING = -1;
    private final MutableLiveData<List<HashMap<String, String>>> gridData = new MutableLiveData<>();
    private final MutableLiveData<List<HashMap<String, String>>> infoData = new MutableLiveData<>();
    private final MutableLiveData<ServerMapfiles> mapFilesData = new MutableLiveData<>();
    private final MutableLiveData<List<AisVesselModel>> aisData = new MutableLiveData<>();
    private final MutableLiveData<AisMapAction> aisUpdate = new MutableLiveData<>(null);
    private final MutableLiveData<List<RoutingPoint>> routingData = new MutableLiveData<>();
    private final MutableLiveData<LocationModel> locationData = new MutableLiveData<>(null);
    private final MutableLiveData<ProfileModel> profileData = new MutableLiveData<>(null);
    private final MutableLiveData<Boolean> connState = new MutableLiveData<>(null);
    private final MutableLiveData<String> upgradeDownloaded = new MutableLiveData<>(null);
    private final MutableLiveData<DownloadState> downloadedState = new MutableLiveData<>(DownloadState.NOT_INIT);
    private final MutableLiveData<Integer> trackingId;
    private MutableLiveData<Integer> initProgress = new MutableLiveData<>(0);
    private final MutableLiveData<Boolean> backupState = new MutableLiveData<Boolean>(false);
    private final MutableLiveData<AisSeekBarModel> aisSeekData;
    private final MutableLiveData<TrackedModel> trackedUpdate;
    private final MutableLiveData<Map<Integer, Integer>> trackedData;
    private final MutableLiveData<Integer> goalIndex;
    private final MutableLiveData<String> toastData;


    public DataViewModel() {
        aisSeekData = new MutableLiveData<>();
        trackingId = new MutableLiveData<>(NOT_TRACKING);
        trackedUpdate = new MutableLiveData<>();
        // Starts with an empty ConcurrentHashMap rather than null, so observers can read it at
        // once; a map passed to setTrackedData replaces it and may be any Map type.
        trackedData = new MutableLiveData<>(new ConcurrentHashMap<>());
        goalIndex = new MutableLiveData(0);
        toastData = new MutableLiveData<String>(null);
    }

    // Maps
    public LiveData<ServerMapfiles> getMapFilesData() {
        return mapFilesData;
    }

    public void setMapFilesData(ServerMapfiles mapFilesData) {
        // postValue is asynchronous, so a getValue call made right after this still returns the
        // previous object until the main thread dispatches the new one.
        this.mapFilesData.postValue(mapFilesData);
    }

    public void changeDownloadingMapfileState(String basename, boolean state) {
        // Reads the currently dispatched ServerMapfiles and expects one to be present. It sets the
        // downloading flag on every entry whose basename equals the argument, then reposts the
        // same object. Because the entries are changed in place, code holding that object sees the
        // flag before the repost is delivered.
        ServerMapfiles serverMapfiles = this.mapFilesData.getValue();
        for (ServerMapfile mapfile: serverMapfiles.getServerMapfiles()) {
            if (mapfile.getBasename().equals(basename)) {
                mapfile.setDownloading(state);
            }
        }
        this.mapFilesData.postValue(serverMapfiles);
    }

    // Grid
    public LiveData<List<HashMap<String, String>>> getGridData() {
        return gridData;
    }

    // Info
    public LiveData<List<HashMap<String, String>>> getInfoData() {
        return infoData;
    }

    // Location data
    public LiveData<LocationModel> getLocationData() {
        return locationData;
    }

    // Id of the tracked item, NOT_TRACKING when none
    public LiveData<Integer> getTrackingId() {
        return trackingId;
    }

    public boolean isTracking() {
        // Any Integer equal to -1 counts as not tracking; the value read is the last dispatched
        // one, so an id posted a moment ago may not be reflected yet.
        return !this.trackingId.getValue().equals(DataViewModel.NOT_TRACKING);
    }

    // Internet connection status data
    public LiveData<Boolean> getConnState() {
        return connState;
    }

    // Download state
        public LiveData<DownloadState> getDownloadState() {
        return downloadedState;
    }

    public LiveData<String> getUpgradeDownloaded() {
        return upgradeDownloaded;
    }


    // Setters

    public void setGridData(List<HashMap<String, String>> data) {
        gridData.postValue(data);
    }

    public void setInfoData(List<HashMap<String, String>> data) {
        infoData.postValue(data);
    }

    public void setLocationData(LocationModel data) {
        locationData.postValue(data);
    }

    public void setTrackingId(Integer id) {
        trackingId.postValue(id);
    }

    public void setConnState(Boolean state) {
        connState.postValue(state);
    }

    public void setDownloadedState(DownloadState state) {
        downloadedState.postValue(state);
    }

    public void setUpgradeDownloaded(String versionName) {
        upgradeDownloaded.postValue(versionName);
    }

    public LiveData<Boolean> getBackupState() {
        return backupState;
    }

    public void setBackupState(Boolean bState) {
        backupState.postValue(bState);
    }


    // Reorder grid
    public void moveItemInGrid(int fromPosition, int toPosition) {
        // A position of -1 makes the call do nothing; any other index outside the list reaches
        // List.get or List.set directly.
        if (fromPosition != -1 && toPosition != -1) {
            List<HashMap<String, String>> actualData = gridData.getValue();

            // Shifts the items between the two positions by one and writes the moved item at the
            // target, giving the same result as remove followed by add. Example: [A,B,C,D] moved
            // from 0 to 2 copies B to 0 and C to 1, then puts A at 2, giving [B,C,A,D].
            if (fromPosition < toPosition) {
                // Move item forward
                HashMap<String, String> item = actualData.get(fromPosition);
                for (int i = fromPosition; i < toPosition; i++) {
                    actualData.set(i, actualData.get(i + 1));
                }
                actualData.set(toPosition, item);
            } else {
                // Move item backward
                HashMap<String, String> item = actualData.get(fromPosition);
                // Example: [A,B,C,D] moved from 3 to 1 copies C to 3 and B to 2, then puts D at 1,
                // giving [A,D,B,C]. Equal positions take this branch, and the loop does not run,
                // so the list is unchanged.
                for (int i = fromPosition; i > toPosition; i--) {
                    actualData.set(i, actualData.get(i - 1));
                }
                actualData.set(toPosition, item);
            }

            // Update LiveData with new order
            gridData.postValue(actualData);
        }
    }

    // Reorder info
    public void moveItemInInfo(int fromPosition, int toPosition) {
        if (fromPosition != -1 && toPosition != -1) {
            // Same algorithm as moveItemInGrid applied to the info list; the list is edited in
            // place, so the posted value is the same instance that observers already hold.
            List<HashMap<String, String>> actualData = infoData.getValue();

            if (fromPosition < toPosition) {
                // Move item forward
                HashMap<String, String> item = actualData.get(fromPosition);
                for (int i = fromPosition; i < toPosition; i++) {
                    actualData.set(i, actualData.get(i + 1));
                }
                actualData.set(toPosition, item);
            } else {
                // Move item backward
                HashMap<String, String> item = actualData.get(fromPosition);
                for (int i = fromPosition; i > toPosition; i--) {
                    actualData.set(i, actualData.get(i - 1));
                }
                actualData.set(toPosition, item);
            }

            // Update LiveData
            infoData.postValue(actualData);
        }
    }


    // Aismap
    public LiveData<List<AisVesselModel>> getAisData() {
        return aisData;
    }

    public void setAisData(List<AisVesselModel> data) {
        // Replaces the whole vessel list; incremental map changes go through setAisUpdate instead.
        aisData.postValue(data);
    }

    // Aismap to update
    public LiveData<AisMapAction> getAisUpdate() {
        return aisUpdate;
    }

    public void setAisUpdate(AisMapAction actionData) {
        aisUpdate.postValue(actionData);
    }

    // RoutingPoint
    public LiveData<List<RoutingPoint>> getRoutingData() {
        return routingData;
    }

    public void setRoutingData(List<RoutingPoint> data) {
        routingData.postValue(data);
    }

    // Seek models
    public LiveData<AisSeekBarModel> getAisSeekData() {
        return aisSeekData;
    }

    public void setAisSeekData(AisSeekBarModel data) {
        aisSeekData.postValue(data);
    }

    // Current tracked model
    public LiveData<TrackedModel> getTrackedUpdate() {
        return trackedUpdate;
    }

    public void setTrackedUpdate(TrackedModel data) {
        trackedUpdate.postValue(data);
    }

    // Tracked data
    public LiveData<Map<Integer, Integer>> getTrackedData() {
        return trackedData;
    }

    public void setTrackedData(Map<Integer, Integer> data) {
        // The posted map becomes the value observers read next, replacing the initial concurrent
        // map.
        trackedData.postValue(data);
    }


    public LiveData<Integer> getGoalIndex() {
        return goalIndex;
    }

    public void setGoalIndex(Integer index) {
        // Starts at 0 before any index is posted.
        goalIndex.postValue(index);
    }

    public LiveData<Integer> getInitProgress() {
        return initProgress;
    }

    public void setInitProgress(Integer progress) {
        // Progress values are posted as given; no range is enforced here.
        initProgress.postValue(progress);
    }

    public LiveData<String> getToastData() {
        return toastData;
    }

    public void setToastData(String data) {
        // Several posts made before the main thread dispatches collapse into the last one, so a
        // toast text can be skipped if another follows quickly.
        toastData.postValue(data);
    }

    // Profile

    public LiveData<ProfileModel> getProfileData() {
        return profileData;
    }

    public void setProfileData(ProfileModel data) {
        profileData.postValue(data);
    }
}
