/*
 * Stores the chosen base map and the last online map number in a private SharedPreferences file
 * named after the class. When a new number differs from the stored one, it raises a purge-cache
 * flag through LiveData. setCurrentBaseMap compares before it writes, so the check sees the old
 * value; for the same reason, compareOnlineMaps must run before setLastOnlineMap. The flag is
 * changed with setValue, so these methods must run on the main thread, and only
 * setPurgeCacheLiveData can clear it.
 */
package ibc.mobile.sport.viewmodels;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.PreferencesFacade;

public class ITripViewModel extends AndroidViewModel {
    private MutableLiveData<Boolean> purgeCacheLiveData = new MutableLiveData<>(false);
    public static final String BASE_MAP = "base_map";
    private static final String LAST_DOWNLOAD_MAP = "last_download_map";
    private PreferencesFacade preferencesFacade;
    private final Context mContext;

    public ITripViewModel(Application application) {
        super(application);
        this.mContext = application;
        preferencesFacade = new AndroidPreferences(mContext.getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE));
    }

    public LiveData<Boolean> getPurgeCacheLiveData() {
        return purgeCacheLiveData;
    }

    public void setPurgeCacheLiveData(Boolean purgeCache) {
        purgeCacheLiveData.setValue(purgeCache);
    }

    public void setLastOnlineMap(int lastMap) {
        preferencesFacade.putInt(LAST_DOWNLOAD_MAP, lastMap);
        preferencesFacade.save();
    }

    public int getLastOnlineMap() {
        // Defaults to 1 when nothing is stored, while the base map defaults to 0, so the first
        // comparison of either depends on those defaults.
        return preferencesFacade.getInt(LAST_DOWNLOAD_MAP, 1);
    }

    // If different, then purge cache
    public void compareOnlineMaps(int newMap) {
        if(this.getLastOnlineMap() != newMap) {
            this.setPurgeCacheLiveData(true);
        }
    }

    // If different, then purge cache
    public void compareBaseMaps(int newMap) {
        if(this.getCurrentBaseMap() != newMap) {
            this.setPurgeCacheLiveData(true);
        }
    }

    public int getCurrentBaseMap() {
        return preferencesFacade.getInt(BASE_MAP, 0);
    }

    // Requests a cache purge when the base map changes, then stores it
    public void setCurrentBaseMap(int baseMap) {
        this.compareBaseMaps(baseMap);
        preferencesFacade.putInt(BASE_MAP, baseMap);
        preferencesFacade.save();
    }
}
