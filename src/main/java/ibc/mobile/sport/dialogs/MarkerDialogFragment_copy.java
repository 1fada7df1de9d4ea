/*
 * Shows one map waypoint in a bottom-anchored dialog, where the user can create, edit or delete
 * it, or start and stop navigation to it. The arguments bundle drives the mode. A positive _ID
 * loads the stored row from the waypoint content provider and recomputes distance and bearing from
 * the user's position. Otherwise the raw latitude/longitude arguments are shown with preformatted
 * distance and bearing text. Save and delete write through the ContentResolver and then report to
 * the host activity through OnMarkerDialogListener, which is bound in onAttach and cleared in
 * onDetach. Every dismissal ends with onMarkerDialogDismiss while the fragment is attached.
 */
package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.utils.FormatUtils;
import ibc.mobile.sport.utils.LatLonFormat;
import ibc.mobile.sport.utils.MapUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MarkerDialogFragment_copy extends DialogFragment {

	/**
	 * Callbacks the host activity must implement. Delete, edit and insert fire after the provider
	 * call has been made, and the nav callbacks fire when the start or stop button is pressed.
	 */
	public interface OnMarkerDialogListener {

		public void onMarkerDelete( int nid);

        public void onMarkerEdit( int nid);

		public void onMarkerInsert( Uri uri);

		public void onMarkerDialogDismiss();

        public void onMarkerNavStart( int nid);

        public void onMarkerNavStop();

	}
	
	/**
	 * Argument key for the user's own position; it is read together with MY_LONGITUDE only for a
	 * stored waypoint, as the origin for distance and bearing.
	 */
	public static final String MY_LATITUDE = "myLatitude";

	public static final String MY_LONGITUDE = "myLongitude";
	
	/**
	 * Argument key for the waypoint currently being navigated to; when it equals this dialog's
	 * _ID, the stop button is shown instead of start.
	 */
	public static final String CURR_ID = "currId";

	/**
	 * Argument key for the unit string handed to FormatUtils.formatDistance.
	 */
	public static final String MEASURE_UNIT = "measureunit";

	/**
	 * Keys for distance and bearing strings that the caller has already formatted; they are shown
	 * as-is on the raw-position path and never recomputed there.
	 */
	public static final String DISTANCE = "distance";

	public static final String BEARING = "bearing";

	/**
	 * Non-null only between onAttach and onDetach. savePoi and deletePoi call it directly, so they
	 * rely on the fragment still being attached when a button is pressed.
	 */
	private OnMarkerDialogListener mCallback;
    private Button saveButton, cancelButton, deleteButton, navStartButton, navStopButton;
    private EditText nameView, notesView, latitudeView, longitudeView;
	private TextView positionView;
    private LinearLayout navLayout;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement OnMarkerDialogListener; otherwise attaching fails with a
		// ClassCastException naming the activity.
		try {
			mCallback = (OnMarkerDialogListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnAisWifiConnectListener");

		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		mCallback=null;
	}

	/**
	 * Sets no arguments, so the caller must call setArguments before showing, because onCreateView
	 * reads getArguments() unconditionally.
	 */
	public static MarkerDialogFragment_copy newInstance() {
		MarkerDialogFragment_copy fragment = new MarkerDialogFragment_copy();
		
		return fragment;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {

		// Any exception from dismissing is printed and ignored, so the host is still notified
		// below.
		try {
			this.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mCallback != null) {
            mCallback.onMarkerDialogDismiss();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Bundle.getInt returns 0 for a missing key, so an absent _ID puts the dialog in
		// new-marker mode.
		final Integer poiId = getArguments().getInt(BaseColumns._ID);

		View view = inflater.inflate(R.layout.fragment_dialog_marker, container);
		
		positionView = (TextView) view.findViewById(R.id.positionView);
		latitudeView = (EditText) view.findViewById(R.id.latitudeView);
		longitudeView = (EditText) view.findViewById(R.id.longitudeView);
		nameView = (EditText) view.findViewById(R.id.nameView);
		notesView = (EditText) view.findViewById(R.id.notesView);
        navLayout = (LinearLayout) view.findViewById(R.id.markNavLayout);
		navStartButton = (Button) view.findViewById(R.id.markNavStartButton);
		navStopButton = (Button) view.findViewById(R.id.markNavStopButton);
		saveButton = (Button) view.findViewById(R.id.saveButton);
		cancelButton = (Button) view.findViewById(R.id.cancelButton);
		deleteButton = (Button) view.findViewById(R.id.deleteButton);

		// Both coordinates must be present. For a stored waypoint, the text set here is
		// overwritten further down by the values from the database.
		if (getArguments().containsKey("latitude")
				&&
				getArguments().containsKey("longitude")) {
			
			positionView.setText( LatLonFormat.toGM( getArguments().getDouble("latitude"))
					+ LatLonFormat.getLatitudeHemisphere(getArguments().getDouble("latitude"))
					+ " "
					+ LatLonFormat.toGM(getArguments().getDouble("longitude"))
					+ LatLonFormat.getLongitudeHemisphere(getArguments().getDouble("longitude"))
					+ " | "
					+ getArguments().getString(DISTANCE)
					+ " | "
					+ getArguments().getString(BEARING));
			
			// Rounds half-up to 7 decimal places before showing, e.g. 40.123456789 becomes
			// 40.1234568.
			latitudeView.setText( Double.toString( new BigDecimal(
                    getArguments().getDouble( "latitude")).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue() ));
			longitudeView.setText( Double.toString( new BigDecimal( 
                    getArguments().getDouble("longitude")).setScale( 7, BigDecimal.ROUND_HALF_UP).doubleValue() ));
			
		}

		// A positive id selects edit mode and queries the single row addressed by appending the id
		// to WAYPOINT_URI.
		if ( poiId > 0 ) {

			Cursor cursor = getActivity().getContentResolver().query(
					Uri.parse( IbcProvider.WAYPOINT_URI  + "/" + poiId.toString() ),
					new String[] {
							BaseColumns._ID,
							"name",
							"stamp",
							"latitude",
							"longitude",
							"notes"
							},
					null, null, null);

			if (cursor != null) {

				cursor.moveToFirst();
					nameView.setText( cursor.getString( cursor.getColumnIndexOrThrow("name") ) );
					notesView.setText(cursor.getString(cursor.getColumnIndexOrThrow("notes")));
					double latitude=  cursor.getDouble( cursor.getColumnIndexOrThrow("latitude") );
					double longitude =cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
					
					// If MY_LATITUDE or MY_LONGITUDE is missing, getDouble yields 0.0 and distance
					// and bearing are measured from that point.
					String distance = FormatUtils.formatDistance( 
							MapUtils.distanceBetween(
									getArguments().getDouble( MY_LATITUDE ),
									getArguments().getDouble( MY_LONGITUDE ),
									latitude,longitude
							)
							,getArguments().getString( MEASURE_UNIT ));
					
					String bearing = FormatUtils.formatBearing(
							MapUtils.bearingBetween(
									getArguments().getDouble( MY_LATITUDE ),
									getArguments().getDouble( MY_LONGITUDE ),
									latitude,longitude)
							);
					
					positionView.setText(
							LatLonFormat.toGM( latitude)
							+ LatLonFormat.getLatitudeHemisphere(latitude)
							+ " "
							+ LatLonFormat.toGM(longitude)
							+ LatLonFormat.getLongitudeHemisphere(longitude)
							+ " | "
							+ distance
							+ " | "
							+ bearing
							);
				
					// Unlike the argument path, the edit fields here get the stored string form
					// without rounding to 7 places.
					latitudeView.setText(cursor.getString( cursor.getColumnIndexOrThrow("latitude")));
					longitudeView.setText( cursor.getString( cursor.getColumnIndexOrThrow("longitude")));
					
					cursor.close();
			}

			// Only stored waypoints offer delete and navigation. Start and stop are swapped only
			// when this waypoint is the current target; otherwise their visibility stays as the
			// layout declares it.
			deleteButton.setVisibility(View.VISIBLE);
            navLayout.setVisibility( View.VISIBLE );
			if (getArguments().getInt(BaseColumns._ID)==
					getArguments().getInt(CURR_ID)) {
				navStartButton.setVisibility( View.GONE);
				navStopButton.setVisibility(View.VISIBLE);
			}

		} else {

			deleteButton.setVisibility(View.GONE);
			navStartButton.setVisibility(View.VISIBLE);
			navStopButton.setVisibility(View.GONE);

		}
		
		// This runs before the fragment installs the returned view as dialog content, which
		// requestWindowFeature requires.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Leaves the activity behind the dialog undimmed, and keeps the keyboard closed on open
		// even though the dialog has text fields.
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Saving and then dismissing means the host receives onMarkerEdit or onMarkerInsert before
		// onMarkerDialogDismiss.
		saveButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				savePoi(poiId);
				MarkerDialogFragment_copy.this.dismiss();
			}
		} );

		cancelButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarkerDialogFragment_copy.this.dismiss();
			}
		});

		deleteButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePoi( poiId );
				MarkerDialogFragment_copy.this.dismiss();
			}
		});

        // Start and stop swap the two buttons in place without closing the dialog, and do nothing
        // while the fragment is detached.
        navStartButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if ( mCallback != null) {
                    mCallback.onMarkerNavStart( poiId );
                    navStartButton.setVisibility( View.GONE);
                    navStopButton.setVisibility(View.VISIBLE);
                }
            }
		});

		navStopButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if ( mCallback != null) {
                    mCallback.onMarkerNavStop();
                    navStartButton.setVisibility(View.VISIBLE);
                    navStopButton.setVisibility(View.GONE);
                }
            }
		});

		// Anchors the dialog at the bottom centre of the screen.
		getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		return view;
	}

	/**
	 * Removes the row by id through the provider, then reports the same id to the host.
	 */
	private void deletePoi(Integer poiId) {
        getActivity().getContentResolver().delete( Uri.parse(IbcProvider.WAYPOINT_URI  + "/" + poiId ), null, null);
        mCallback.onMarkerDelete( poiId );
    }

    /**
     * Builds the row from the edit fields. Latitude and longitude are stored as the typed text,
     * and stamp is the current local time in the pattern yyyy-MM-dd HH:mm:ss.
     */
    private void savePoi(Integer poiId) {

        ContentValues cv = new ContentValues();
        cv.put( "name", nameView.getText().toString() );

        String stamp = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date() );
        cv.put("stamp", stamp);
        cv.put("latitude", latitudeView.getText().toString());
        cv.put("longitude", longitudeView.getText().toString());
        cv.put("notes", notesView.getText().toString());

        // A positive id updates the existing row. Otherwise the row is inserted with showing set
        // to 1, and the provider's returned Uri is passed to the host.
        if ( poiId > 0 ) {

            getActivity().getContentResolver().update( Uri.parse(IbcProvider.WAYPOINT_URI  + "/" + poiId ), cv, null, null);
            mCallback.onMarkerEdit( poiId );

        } else {

            cv.put("showing", 1);
            Uri uri=getActivity().getContentResolver().insert( IbcProvider.WAYPOINT_URI, cv);
            mCallback.onMarkerInsert( uri );

        }

    }

}
