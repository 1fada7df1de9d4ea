/*
 * Binds waypoint cursor rows into fragment_waypoint_list_item views: name, stamp and notes, a
 * position built from LatLonFormat with hemisphere letters, and show, snap and nav icons. The
 * constructor binds LocationService. It unbinds on ON_DESTROY only when the context is a
 * LifecycleOwner. While bound, the nav icon is shown as active on the row whose id equals the
 * service's waypoint id, and only when the routing type is 1. Icon clicks go to
 * waypointListCallback with the row id and its showing flag.
 */
package ibc.mobile.sport.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import ibc.mobile.sport.R;
import ibc.mobile.sport.services.LocationService;
import ibc.mobile.sport.utils.LatLonFormat;

public class WayPointListAdapter extends SimpleCursorAdapter {
	
    /**
     * Caches the row's child views so bindView does not search for them on every recycle.
     */
    private class ViewHolder {
        TextView nameView;
        TextView positionView;
        TextView stampView;
        TextView notesView;
        TextView positionLabel;
        TextView stampLabel;
        TextView notesLabel;

        ImageView showView;
        ImageView snapView;
        ImageView navView;

		ViewHolder(View v) {
			nameView = (TextView) v.findViewById(R.id.nameView);
			positionView = (TextView) v.findViewById(R.id.positionView);
			stampView = (TextView) v.findViewById(R.id.stampView);
			notesView = (TextView) v.findViewById(R.id.notesView);
        
			positionLabel = (TextView) v.findViewById(R.id.positionLabel);
			stampLabel = (TextView) v.findViewById(R.id.stampLabel);
			notesLabel = (TextView) v.findViewById(R.id.notesLabel);
        
			showView = (ImageView) v.findViewById(R.id.showView);        
			snapView = (ImageView) v.findViewById(R.id.snapView);
			navView = (ImageView) v.findViewById(R.id.navView);
		}
    }   
    
    private Context context;
	private LayoutInflater layoutInflater;
	private LocationService mService;
	private boolean mBound = false;
	/**
	 * Must be assigned before any icon is clicked: the click handlers call it without a null
	 * check.
	 */
	public OnWayPointListListener waypointListCallback;

	public WayPointListAdapter(Context context, int layout, Cursor c, String[] from,
	int[] to, int flags) {
		super(context, layout, c, from, to, flags);

		this.context = context;        
		layoutInflater = LayoutInflater.from(context);
        Intent intent = new Intent(this.context, LocationService.class);
        // This runs after field initializers, so mConnection, declared further down, is already
        // set here; BIND_AUTO_CREATE starts the service if needed.
        this.context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // An activity context unbinds when that activity is destroyed.
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    this.context.unbindService(mConnection);
                    mBound = false;
                }
            });
        }
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		// Always inflates fragment_waypoint_list_item, whatever layout id was passed to the
		// constructor.
		View vView = layoutInflater.inflate(R.layout.fragment_waypoint_list_item, parent, false);
		vView.setTag(new ViewHolder(vView));
		return vView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder vh = (ViewHolder) view.getTag();
		// Captured as final so the three click handlers report this row's id even after the view
		// is reused.
		final Integer idWayPoint = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		vh.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
		// The stamp column is shown as stored, without parsing.
		vh.stampView.setText(cursor.getString(cursor.getColumnIndexOrThrow("stamp")));
		vh.notesView.setText(cursor.getString(cursor.getColumnIndexOrThrow("notes")));
		double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
		double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
        // Each coordinate is formatted by LatLonFormat.toGM and followed by its hemisphere letter;
        // latitude and longitude are joined by one space.
        vh.positionView.setText(LatLonFormat.toGM(latitude) + LatLonFormat.getLatitudeHemisphere((latitude))+ " " +
			       LatLonFormat.toGM(longitude) + LatLonFormat.getLongitudeHemisphere((longitude)));
		// Final so the handlers below capture the value this row had when it was bound.
		final int showing = cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
        
		vh.showView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {    
                // XOR with 1 asks for the opposite state: 1 becomes 0 and 0 becomes 1; any other
                // value only flips its low bit, e.g. 2 becomes 3.
                waypointListCallback.onWayPointListShowClick(idWayPoint, showing^1);
            }
        }); 

		vh.snapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {    
                // Passes the current showing value unchanged.
                waypointListCallback.onWayPointListSnapClick(idWayPoint, showing);
            }
        });

		vh.navView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {    
                waypointListCallback.onWayPointListNavClick(idWayPoint, showing);
            }
        });

		// Only showing == 1 gets the active icon; the else branch also resets a recycled view.
		if (showing == 1) {
			vh.showView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_view_active));
		} else {
			vh.showView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_view));
		}

		// mBound is tested first, so mService is not touched before binding; the else branch
		// clears a recycled row that was active.
		if (mBound && mService.getRoutingType() == 1  && mService.getWptId() == idWayPoint) {		
			vh.navView.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_icon_activated));
		} else {
			vh.navView.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_icon));
		}
		
	}

    private ServiceConnection mConnection = new ServiceConnection() {        
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }
        
        // mService keeps its last reference, but bindView reads it only while mBound is true.
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
	
    public interface OnWayPointListListener {
        void onWayPointListShowClick(Integer idWayPoint, Integer showing);
        void onWayPointListSnapClick(Integer idWayPoint, Integer showing);
        void onWayPointListNavClick(Integer idWayPoint, Integer showing);
    }
}
