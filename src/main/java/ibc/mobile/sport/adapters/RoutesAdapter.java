/*
 * Shows saved routes from a cursor. Each row has the route name, set name, start and end points,
 * length in the preferred unit, and visibility and navigation icons. The constructor also binds to
 * LocationService and registers an observer on the RoutesFragment's lifecycle that unbinds at
 * ON_DESTROY. mConnection fills mService and mBound once the binding completes. The navigation
 * highlight comes from RoutesViewModel's current routing route, obtained through the application's
 * factory. Row taps are reported to OnRoutesListener with the route id.
 */
package ibc.mobile.sport.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ViewModelProvider;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.R;
import ibc.mobile.sport.fragments.RoutesFragment;
import ibc.mobile.sport.services.LocationService;
import ibc.mobile.sport.utils.FormatUtils;
import ibc.mobile.sport.viewmodels.RoutesViewModel;

public class RoutesAdapter extends SimpleCursorAdapter{
    private Context context;
    private LayoutInflater layoutInflater;
    private SharedPreferences preferences;
    private LocationService mService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the fragment's
     * ON_DESTROY.
     */
    private boolean mBound = false;
    // Linking the callback
    public interface OnRoutesListener {
        void onRoutesRowClick(Integer routesId, View view);
    }
    public OnRoutesListener routesCallback;
    // Viewmodel
    private RoutesViewModel routesViewModel;

    public RoutesAdapter(RoutesFragment listener, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(listener.getContext(), layout, c, from, to, flags);
        this.context = listener.getContext();
        this.layoutInflater = LayoutInflater.from(listener.getContext());
        this.routesCallback = listener;
        Intent intent = new Intent(this.context, LocationService.class);
        // BIND_AUTO_CREATE starts the service if needed. The binding completes asynchronously, so
        // mService stays null until mConnection.onServiceConnected runs.
        this.context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // The observer is attached to the fragment's own lifecycle. The unbind at ON_DESTROY pairs
        // with the bindService above, using the same context and connection object.
        listener.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                this.context.unbindService(mConnection);
                mBound = false;
                mService = null;
            }
        });
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        ITripApplication application = (ITripApplication)listener.requireActivity().getApplicationContext();
        // Uses the application as the ViewModelStoreOwner, so every caller using this owner and
        // class gets the same RoutesViewModel instance.
        routesViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(RoutesViewModel.class);
    }

    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.route_row, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    public void bindView(View view, Context context, final Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        Integer idRoute = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        holder.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        holder.setView.setText(cursor.getString(cursor.getColumnIndexOrThrow("set_name")));
        holder.iniPointView.setText(cursor.getString(cursor.getColumnIndexOrThrow("point_ini")));
        holder.endPointView.setText(cursor.getString(cursor.getColumnIndexOrThrow("point_end")));
        int showing = cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
        // Set route length
        Double routeLength = cursor.getDouble(cursor.getColumnIndexOrThrow("length"));
        // The unit preference is read on every bind, so a changed "measureUnit" shows up the next
        // time a row is bound. The string resource is the fallback when the key is unset.
        String measureUnit = this.preferences.getString("measureUnit",
                this.context.getResources().getString(R.string.pref_measure_unit_default));
        holder.lengthView.setText(FormatUtils.formatDistance(routeLength, measureUnit));
        // idRoute is captured per bind, so a tap reports this row's route id even after the shared
        // cursor has moved.
        view.setOnClickListener(view1 -> {
            if (routesCallback != null) {
                routesCallback.onRoutesRowClick(idRoute, view1);
            }
        });
        // Only showing == 1 gives the eye icon and highlight colour. Any other value is drawn as
        // hidden with the disabled colour.
        holder.eyeView.setImageResource((showing==1)?R.drawable.baseline_remove_red_eye_24:R.drawable.baseline_visibility_off_24);
        PorterDuffColorFilter colorFilterDisabled = new PorterDuffColorFilter(ContextCompat.getColor(this.context, R.color.colorPrimaryVariant), PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter colorFilterHighlighted = new PorterDuffColorFilter(ContextCompat.getColor(this.context, R.color.colorSecondary), PorterDuff.Mode.SRC_IN);
        if (showing==1) {
            holder.eyeView.getDrawable().setColorFilter(colorFilterHighlighted);
        } else {
            holder.eyeView.getDrawable().setColorFilter(colorFilterDisabled);
        }
        // Marking a route as using as a navigating route
        Integer routingRouteId =  routesViewModel.getRoutingRoute().getValue();
        // When no routing route is set, getValue() returns null, equals is false, and the
        // navigation icon keeps the disabled colour.
        if (idRoute.equals(routingRouteId))
            holder.navView.getDrawable().setColorFilter(colorFilterHighlighted);
        else
            holder.navView.getDrawable().setColorFilter(colorFilterDisabled);
    }

    private static class ViewHolder {
        TextView nameView;
        TextView setView;
        TextView lengthView;
        TextView pointsView;
        ImageView eyeView;
        public ImageView navView;
        TextView iniPointView;
        TextView endPointView;
        ViewHolder(View v) {
            this.nameView = (TextView) v.findViewById(R.id.nameView);
            this.setView = (TextView) v.findViewById(R.id.setView);
            this.lengthView = (TextView) v.findViewById(R.id.lengthView);
            this.pointsView = (TextView) v.findViewById(R.id.pointsView);
            this.eyeView = (ImageView)v.findViewById(R.id.eyeView);
            this.navView = (ImageView)v.findViewById(R.id.navView);
            this.iniPointView = (TextView) v.findViewById(R.id.iniPointView);
            this.endPointView = (TextView) v.findViewById(R.id.endPointView);
        }
    }
    // Location Service
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast expects LocationService's onBind to return its LocalBinder, which is true
            // for a binding within the same process.
            LocationService.LocalBinder mLocalBinder = (LocationService.LocalBinder)service;
            mService = mLocalBinder.getService();
            mBound = true;

        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. mService is set to null in the ON_DESTROY observer.
            mBound = false;
        }
    };
}
