/*
 * Shows a position taken from the arguments and lets the user choose it as the navigation target.
 * Navigate stores a LatLong built from the argument coordinates and dismisses, while cancel
 * dismisses with no target set. onDismiss then hands the stored target, or null, to the host
 * activity, which must implement OnNavPointDialogListener and is bound in onAttach.
 */
package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;
import ibc.mobile.sport.utils.LatLonFormat;

import java.math.BigDecimal;

import org.mapsforge.core.model.LatLong;

public class NavPointDialogFragment extends DialogFragment {

    /**
     * Stays null unless Navigate was pressed, so the listener receives null for cancel or any
     * other dismissal.
     */
    private LatLong navPoint = null;
	public interface OnNavPointDialogListener {
		public void onNavPointDialogDismiss( LatLong navPoint);
	}

	/**
	 * Argument keys for distance and bearing text prepared by the caller and shown unchanged.
	 */
	public static final String DISTANCE = "distance";

	public static final String BEARING = "bearing";

	private OnNavPointDialogListener mCallback;
	private Button navigateButton, cancelButton;
	private EditText latitudeView, longitudeView;
	private TextView positionView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement OnNavPointDialogListener; otherwise attaching fails with a
		// ClassCastException naming the activity.
		try {
			mCallback = (OnNavPointDialogListener) activity;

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
	 * Sets no arguments, so the caller must supply latitude, longitude, distance and bearing via
	 * setArguments before showing.
	 */
	public static NavPointDialogFragment newInstance() {
		NavPointDialogFragment fragment = new NavPointDialogFragment();
		
		return fragment;
	}

	/**
	 * The listener receives navPoint on every dismissal while the fragment is attached, except
	 * while the activity is being re-created.
	 */
	@Override
	public void onDismiss(final DialogInterface dialog) {

		try {
			// A failure in the base dismissal is printed and swallowed, so the listener is still
			// reached.
			super.onDismiss(dialog);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mCallback != null
				&& !(getActivity() != null && getActivity().isChangingConfigurations())) {
			mCallback.onNavPointDialogDismiss( navPoint );
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_dialog_navpoint, container);
		
		positionView = (TextView) view.findViewById(R.id.positionView);
		latitudeView = (EditText) view.findViewById(R.id.latitudeView);
		longitudeView = (EditText) view.findViewById(R.id.longitudeView);
		navigateButton = (Button) view.findViewById(R.id.navigateButton);
		cancelButton = (Button) view.findViewById(R.id.cancelButton);

		// The position line and the fields are filled only when both coordinates are present.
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
			
			// Shows the coordinates rounded half-up to 7 decimal places, e.g. 40.123456789 becomes
			// 40.1234568.
			latitudeView.setText( Double.toString( 
					new BigDecimal( 
							getArguments().getDouble("latitude")
								).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue() 
								));
			longitudeView.setText( Double.toString( 
					new BigDecimal( 
							getArguments().getDouble("longitude")
								).setScale( 7, BigDecimal.ROUND_HALF_UP).doubleValue() 
								));
			
		}

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		navigateButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The target comes from the arguments, not from latitudeView or longitudeView, so
				// text edited in those fields does not change it; a missing key gives 0.0.
				navPoint = new LatLong(
					getArguments().getDouble("latitude"), 
					getArguments().getDouble("longitude")
				);

				NavPointDialogFragment.this.dismiss();
			}
		} );

		cancelButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavPointDialogFragment.this.dismiss();
			}
		});

		// Anchors the dialog at the bottom centre of the screen.
		getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		return view;
	}
}
