/*
 * Binds each row of a local-tracks cursor into a track_local_row view: name, owner, start time,
 * distance, plus backup and visibility icons tinted by row state. Child views are cached in a
 * ViewHolder in newView, and bindView reads them back. The constructor binds LocationService and
 * unbinds it when the fragment's lifecycle reaches ON_DESTROY. While bound, the row whose _id
 * matches the service's current track is drawn in red. Row clicks go back to the fragment through
 * OnTracksLocalListener with the track id.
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

import ibc.mobile.sport.R;
import ibc.mobile.sport.fragments.TracksLocalFragment;
import ibc.mobile.sport.services.LocationService;
import ibc.mobile.sport.utils.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TracksLocalAdapter extends SimpleCursorAdapter {
	
	private Context context;
	private SharedPreferences preferences;
	private LayoutInflater layoutInflater;
	/**
	 * Compared with each row's owner column to choose the backup icon's tint; a null value here
	 * would throw in bindView when a row has backup_id > 0.
	 */
	private String selfEmail;
	/**
	 * Set only by the connection callback, and read only after mBound has been checked.
	 */
	private LocationService mService;
	private boolean mBound = false;
    /**
     * Holds the fragment given to the constructor; the click handler checks it for null because it
     * is public and can be cleared.
     */
    public OnTracksLocalListener tracksLocalCallback;
    /**
     * Binding is asynchronous, so rows bound before onServiceConnected get the non-tracking name
     * color; nothing in this adapter re-binds rows when the connection arrives.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires LocationService to return its LocalBinder from onBind, i.e. the
            // service runs in this process.
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mService keeps its old reference here, but every read is guarded by mBound.
            mBound = false;
        }
    };
	
	/**
	 * Looks up the row's child views once per inflated row, so recycled rows skip findViewById in
	 * bindView.
	 */
	private static class ViewHolder {
		TextView nameView;
		TextView ownerView;
		TextView lengthView;
		TextView iniStampView;
		ImageView trackIconView;
		ImageView eyeView;
		ImageView backupView;
		
		ViewHolder(View v) {
			nameView = (TextView) v.findViewById(R.id.nameView);
			ownerView = (TextView) v.findViewById(R.id.ownerView);
			lengthView = (TextView) v.findViewById(R.id.lengthView);
			iniStampView = (TextView) v.findViewById(R.id.iniStampView);
			trackIconView = (ImageView) v.findViewById(R.id.trackIconView);
			eyeView = (ImageView) v.findViewById(R.id.eyeView);
			backupView = (ImageView) v.findViewById(R.id.backupView);
		}
	}

	/**
	 * The fragment must be attached when this runs: it supplies the context, the click callback
	 * and the lifecycle that ends the binding.
	 */
	public TracksLocalAdapter(TracksLocalFragment listener, String selfEmail,
 int layout, Cursor c, String[] from,
	int[] to, int flags) {
		super(listener.getContext(), layout, c, from, to, flags);

		context = listener.getContext();
		this.selfEmail = selfEmail;
		layoutInflater = LayoutInflater.from(listener.getContext());
        tracksLocalCallback = listener;
        Intent intent = new Intent(context, LocationService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Unbinding follows the fragment's own lifecycle, so it happens once, on ON_DESTROY.
        listener.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                context.unbindService(mConnection);
                mBound = false;
            }
        });
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		// Always inflates track_local_row, whatever layout id was passed to the constructor;
		// attachToRoot is false because the list adds the row itself.
		View vView = layoutInflater.inflate(R.layout.track_local_row, parent, false);
		vView.setTag(new ViewHolder(vView));
		return vView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder vh = (ViewHolder) view.getTag();
		// Captured as final so the click lambda keeps this row's id even after the view is
		// recycled for another row.
		final Integer idTrack = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		vh.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        String ownerEmail = cursor.getString(cursor.getColumnIndexOrThrow("owner"));
		vh.ownerView.setText(ownerEmail);
		int showing = cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
		int scope = cursor.getInt(cursor.getColumnIndexOrThrow("scope"));
        int columnIndex = cursor.getColumnIndexOrThrow("backup_id");
        Integer backupId = cursor.getInt(columnIndex);
        Double trackLength = cursor.getDouble(cursor.getColumnIndexOrThrow("length"));       
        // Read on every bind, so a changed unit preference shows up the next time rows are bound.
        String measureUnit = preferences.getString("measureUnit", context.getResources().getString(R.string.pref_measure_unit_default));
		try {
			// stamp_ini is expected as "yyyy-MM-dd HH:mm:ss" and is shown as "dd/MM/yyyy HH:mm".
			// If parsing fails, the view is cleared.
			Date parsedStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
				cursor.getString(cursor.getColumnIndexOrThrow("stamp_ini"))
			);
			vh.iniStampView.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(parsedStamp));
		} catch (Exception e) {
			e.printStackTrace();
			vh.iniStampView.setText("");
		} 		
		vh.lengthView.setText(FormatUtils.formatDistance(trackLength, measureUnit));
        // The listener is replaced on every bind because a recycled view would otherwise report
        // the id of the row it showed before.
        view.setOnClickListener(v -> {
		    if (tracksLocalCallback!= null) {
                tracksLocalCallback.onTrackRowClick(idTrack, view);
            } 
        });

        // Default tint, used when backupId <= 0.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
			ContextCompat.getColor(context, R.color.colorPrimaryVariant),
			android.graphics.PorterDuff.Mode.SRC_IN      
		);

        // A backed-up track is tinted colorSecondary if selfEmail owns it, otherwise orange; e.g.
        // backup_id 5 with another owner gives orange.
        if (backupId > 0) {
            if (this.selfEmail.equals(ownerEmail)) colorFilter =  new PorterDuffColorFilter(
				ContextCompat.getColor(context, R.color.colorSecondary),
				android.graphics.PorterDuff.Mode.SRC_IN      
			);
            else colorFilter = new PorterDuffColorFilter(
				ContextCompat.getColor(context, android.R.color.holo_orange_dark),
				android.graphics.PorterDuff.Mode.SRC_IN      
			);
        } 
        // The icon depends only on scope (scope >= 0 gives the backup icon, a negative value gives
        // cloud-off), while the tint above depends on backup_id and owner.
        vh.backupView.setImageResource(scope >= 0? R.drawable.baseline_backup_24 : R.drawable.baseline_cloud_off_24);
        vh.backupView.getDrawable().setColorFilter(colorFilter);

		// The tint is reset before the eye icon so that its color depends only on showing.
		colorFilter = new PorterDuffColorFilter(
			ContextCompat.getColor(context, R.color.colorPrimaryVariant),
			android.graphics.PorterDuff.Mode.SRC_IN      
		);
		if (showing == 1) colorFilter = new PorterDuffColorFilter(
			ContextCompat.getColor(context, R.color.colorSecondary),
			android.graphics.PorterDuff.Mode.SRC_IN      
		);

		// Only showing == 1 counts as visible; 0 or any other value gives the crossed-out eye.
		vh.eyeView.setImageResource(showing == 1? R.drawable.baseline_remove_red_eye_24 : R.drawable.baseline_visibility_off_24);
        vh.eyeView.getDrawable().setColorFilter(colorFilter);

        // mBound is tested first, so mService is never dereferenced before the connection exists.
        if  (mBound && mService.isTracking() && mService.getTrackId() == idTrack) {
            // Opaque red in ARGB.
            vh.nameView.setTextColor(0xffff0000);
        } else {
            // Resetting the color is needed because a recycled view may still be red from the
            // tracked row.
            vh.nameView.setTextColor(ContextCompat.getColor(context, R.color.colorOnSecondary)); 
        }
	}
	
    public interface OnTracksLocalListener {
        void onTrackRowClick(Integer idTrack, View view);
    }


}
