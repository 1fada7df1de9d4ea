package ibc.mobile.sport.host;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play services' fused location provider as on a phone where it has no fix yet (robolectric.properties):
 * the last location is none, updates are registered and removed, and only a test's own call delivers a fix.
 */
@Implements(LocationServices.class)
public class PhoneLocationServices {

    private static final List<LocationCallback> CALLBACKS = new ArrayList<>();

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    for (Object a : args == null ? new Object[0] : args) {
                        if (a instanceof LocationCallback) {
                            if (method.getName().startsWith("request")) CALLBACKS.add((LocationCallback) a);
                            else CALLBACKS.remove(a);
                        }
                    }
                    return Task.class.isAssignableFrom(method.getReturnType()) ? Tasks.forResult(null) : null;
                });
    }

    /** Delivers a fix to every registered callback, as the provider would. */
    public static void deliver(LocationResult result) {
        for (LocationCallback c : new ArrayList<>(CALLBACKS)) c.onLocationResult(result);
    }

    /** The callbacks registered now. */
    public static List<LocationCallback> callbacks() {
        return CALLBACKS;
    }
}
