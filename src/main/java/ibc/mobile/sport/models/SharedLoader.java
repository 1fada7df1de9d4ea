/*
 * Loads the shared vessel entries held by a bound LocationService into a list for the loader
 * framework. The constructor binds to the service. Once connected, the service connection sends a
 * broadcast on BROADCAST_SHARED_SIGNAL, which reaches the receiver that onStartLoading registers;
 * the receiver marks content changed and so triggers a new load. loadInBackground copies the
 * values of the service's map, and deliverResult caches the latest list in mData. onReset
 * unregisters the receiver, and onAbandon unbinds the service.
 */
package ibc.mobile.sport.models;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.loader.content.AsyncTaskLoader;

import ibc.mobile.sport.services.LocationService;

import java.util.ArrayList;
import java.util.Map;

public class SharedLoader extends AsyncTaskLoader<ArrayList<SharedVesselModel>> {
    private ArrayList<SharedVesselModel> mData;

    private SharedBroadcastReceiver mObserver;

    private boolean mBound = false;

    public static final String BROADCAST_SHARED_SIGNAL = "sharedDataChangeSignal";

    private LocationService mService;
    /**
     * On connect, stores the service and sends the change signal, so a started loader reloads now
     * that the map can be read.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            Intent signalIntent = new Intent();
            signalIntent.setAction(BROADCAST_SHARED_SIGNAL);
            getContext().sendBroadcast(signalIntent);
    }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only clears the flag; loadInBackground checks it first, so later loads return an
            // empty list.
            mBound = false;
        }
    };

    private IntentFilter signalFilter = new IntentFilter();

    public SharedLoader(Context ctx) {
        super(ctx);

        signalFilter.addAction(BROADCAST_SHARED_SIGNAL);

        Intent intent = new Intent(ctx, LocationService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, so this bind call alone is
        // enough to reach the data.
        getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public ArrayList<SharedVesselModel> loadInBackground() {
        ArrayList<SharedVesselModel> data = new ArrayList<>();

        // Returns an empty list, never null, while unbound or when the service has no map; element
        // order follows the map's iteration order.
        if (mBound && mService.getSharedMap() != null) {
            for (Map.Entry<String, SharedVesselModel> pairs : mService.getSharedMap().entrySet()) {
                data.add(pairs.getValue());
            }
        }

        return data;
    }

    @Override
    public void deliverResult(ArrayList<SharedVesselModel> data) {
        // A result that arrives after reset is dropped rather than cached.
        if (isReset()) {
            onReleaseResources(data);
            return;
        }

        ArrayList<SharedVesselModel> oldData = mData;
        mData = data;

        // The list is cached even while stopped, so the next onStartLoading can hand it out at
        // once.
        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldData != null) {
            onReleaseResources(oldData);
        }
    }

    @Override
    public void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }

        if (mObserver == null) {
            mObserver = new SharedBroadcastReceiver();
            getContext().registerReceiver(mObserver, signalFilter);
        }

        // Reloads when a signal arrived while stopped or when nothing has been loaded yet.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        // Attempt to cancel the current load
        cancelLoad();
    }

    @Override
    public void onReset() {
        onStopLoading();

        if (mData != null) {
            onReleaseResources(mData);
            mData = null;
        }

        if (mObserver != null) {
            getContext().unregisterReceiver(mObserver);
            mObserver = null;
        }
    }

    @Override
    public void onCanceled(ArrayList<SharedVesselModel> data) {
        super.onCanceled(data);

        onReleaseResources(data);
    }

    private void onReleaseResources(ArrayList<SharedVesselModel> data) {

    }

    @Override
    public void onAbandon() {
        getContext().unbindService(mConnection);
        super.onAbandon();
    }

    private class SharedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onContentChanged();
        }
    }
}
