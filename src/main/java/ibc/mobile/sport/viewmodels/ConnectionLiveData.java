/*
 * Publishes, as a LiveData Boolean, whether the device has a network with internet capability, and
 * listens to ConnectivityManager only while it has active observers. onActive registers a callback
 * for networks that offer the internet capability and posts an immediate reading from the active
 * network. onInactive unregisters that same callback object, so the two calls must stay paired.
 * Callback events arrive on a system thread, so every update goes through postValue rather than
 * setValue.
 */
package ibc.mobile.sport.viewmodels;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

public class ConnectionLiveData extends LiveData<Boolean> {

    // Connection manager to check the network state
    private final ConnectivityManager connectivityManager;
    // Network callback to receive network events
    private final ConnectivityManager.NetworkCallback networkCallback;

    // Constructor
    public ConnectionLiveData(Context context) {
        // Obtain the ConnectivityManager
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Define the network callback
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // Any matching network becoming available is treated as connected, without
                // re-reading its capabilities.
                postValue(true);
            }

            @Override
            public void onLost(@NonNull Network network) {
                // Losing one network need not mean offline, because another may still be active,
                // so the state is re-read from the active network.
                postValue(hasInternetConnection());
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities capabilities) {
                // Reports this network's own internet capability, which can differ from the active
                // network when several networks are up.
                postValue(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
            }
        };
    }

    @Override
    protected void onActive() {
        // Register network callback
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        // The callback is kept in a final field so onInactive can unregister exactly the object
        // registered here.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        // Post initial value
        postValue(hasInternetConnection());
    }

    @Override
    protected void onInactive() {
        // Unregister network callback
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    // Helper method to check if we have an active internet connection
    private boolean hasInternetConnection() {
        // Returns false when there is no active network or its capabilities cannot be read, and
        // true only when the active network declares the internet capability.
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return false; // No active network
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
