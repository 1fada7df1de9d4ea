/*
 * Runs the app's own services inside Robolectric by shadowing the context's start and bind calls.
 * The `own` method turns an intent into a component in the app's package, builds that service once
 * with `Robolectric.buildService` and calls `onCreate` directly. A start then posts
 * `onStartCommand` to the main looper with a rising start id. A bind caches the service's `onBind`
 * binder and registers it with the application's shadow before delegating. The static maps belong
 * to one application: a new application resets them, and `stopAll` destroys and clears everything,
 * including the location callbacks.
 */
package ibc.mobile.sport.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's own services as a phone does (robolectric.properties): a start or bind creates the service once;
 * onStartCommand follows on the main thread; a bind gets the service's own binder.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class PhoneContextImpl extends ShadowContextImpl {

    /**
     * One controller per service class name, shared by starts and binds until `stopAll` runs or
     * the application changes.
     */
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    /**
     * One binder per service class name, so a second bind reuses the first `onBind` result instead
     * of calling it again.
     */
    private static final Map<String, IBinder> BINDERS = new HashMap<>();
    /**
     * The application the maps belong to. It is compared by identity, so services left from an
     * earlier application are dropped.
     */
    private static Application app;
    /**
     * Shared across all services and never reset, so start ids keep rising even after `stopAll`.
     */
    private static int startId;

    /** The app's service of that class, once created (null before). */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        // A service built under an earlier application is reported as null, not returned stale.
        ServiceController<? extends Service> c = app == RuntimeEnvironment.getApplication() ? SERVICES.get(cls.getName()) : null;
        return c == null ? null : (T) c.get();
    }

    /** Ends the app's services and their threads, as when the phone ends the app's process. */
    public static void stopAll() {
        // Each created service gets `onDestroy` directly, and a `RuntimeException` from one does
        // not stop the rest.
        for (ServiceController<? extends Service> c : SERVICES.values()) {
            try {
                c.get().onDestroy();
            } catch (RuntimeException ignored) {
                // a source that never started
            }
        }
        SERVICES.clear();
        BINDERS.clear();
        // Location callbacks registered by the destroyed services are dropped too.
        PhoneLocationServices.callbacks().clear();
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> own(Intent intent) {
        Application current = RuntimeEnvironment.getApplication();
        // A new test application discards the old services and binders before anything is looked
        // up.
        if (app != current) {
            app = current;
            SERVICES.clear();
            BINDERS.clear();
        }
        ComponentName cn = intent.getComponent();
        // An implicit intent is resolved only against the app's own package. If nothing matches,
        // null leaves the request to Robolectric's usual handling.
        if (cn == null) {
            ResolveInfo r = current.getPackageManager().resolveService(new Intent(intent).setPackage(current.getPackageName()), 0);
            if (r == null) return null;
            cn = new ComponentName(current, r.serviceInfo.name);
        }
        // Components of other packages are not run here; only the super call sees them.
        if (!cn.getPackageName().equals(current.getPackageName())) return null;
        ServiceController<? extends Service> c = SERVICES.get(cn.getClassName());
        if (c == null) {
            try {
                // The class is loaded by its name, and a missing class falls back to null like an
                // unresolved intent.
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName()), intent);
            } catch (ClassNotFoundException e) {
                return null;
            }
            SERVICES.put(cn.getClassName(), c);
            c.get().onCreate();   // the controller's create() would also run the main looper, inside the caller
        }
        return c;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        start(intent);
        // Robolectric's own handling still runs afterwards and supplies the returned component
        // name.
        return super.startService(intent);
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        start(intent);
        return super.startForegroundService(intent);
    }

    private static void start(Intent intent) {
        ServiceController<? extends Service> c = own(intent);
        if (c == null) return;
        // The id is taken before posting, so two starts get 1 and 2 in call order.
        int id = ++startId;
        // The call is posted rather than run, so `onStartCommand` happens once the main looper
        // runs, after the caller has returned.
        new Handler(Looper.getMainLooper()).post(() -> c.get().onStartCommand(intent, 0, id));
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ServiceController<? extends Service> c = own(intent);
        if (c != null) {
            // The cache is keyed by class, so a later bind with different extras still gets the
            // first binder.
            IBinder binder = BINDERS.computeIfAbsent(c.get().getClass().getName(), k -> c.get().onBind(intent));
            // Registering the binder lets `super.bindService` hand this service's own binder to
            // the connection.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(RuntimeEnvironment.getApplication(), c.get().getClass()), binder);
        }
        return super.bindService(intent, connection, flags);
    }
}
