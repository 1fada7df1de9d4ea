package ibc.mobile.sport.dialogs;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibc.mobile.sport.ITripActivity;
import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.R;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.models.IconModel;
import ibc.mobile.sport.pojo.ProfileModel;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.FormatUtils;
import ibc.mobile.sport.utils.LatLngValidator;
import ibc.mobile.sport.utils.LatLonFormat;
import ibc.mobile.sport.utils.LocationWatcher;
import ibc.mobile.sport.utils.MapUtils;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.utils.Validation;
import ibc.mobile.sport.viewmodels.DataViewModel;
import ibc.mobile.sport.viewmodels.PoisViewModel;
import ibc.mobile.sport.workers.PoisSendWorker;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.mapsforge.core.model.LatLong;

/**
 * Bottom sheet that shows one POI and lets its owner edit it. A "_id" above 0 loads that waypoint
 * row; otherwise it creates a new one. The host must implement OnMarkerDialogListener.
 */
public class MarkerBottomDialog extends BottomSheetDialogFragment
		implements LocationWatcher.DMListener,
		IconDialogFragment.OnIconDialogListener
{
	//Interface Listener
	private OnMarkerDialogListener listener;
	public interface OnMarkerDialogListener {
		void onMarkerDelete(int poiId);
		void onMarkerIconClick();
		void onMarkerDialogDismiss();
		void onMarkerChangedPosition(LatLong position);
		void onMarkerNavStart(int poiId);
		void onMarkerNavStop();
	}

	//Views
	private EditText latDegreesView, latMinutesView;
	private EditText lonDegreesView, lonMinutesView;
	private Spinner latHemiSpinner, lonHemiSpinner;
	private ImageButton markIconButton;
	private ImageButton navButton;
	private EditText nameView;
	private EditText notesView;
	private Button saveButton;
	private Button deleteButton;
	private TextView liveInfoView;
	private TextView ownerView;
	private CheckBox backupCheckBox;
	private RadioGroup scopeRadioGroup;

	//Other fields
	private Integer poiId = 0;
	/**
	 * Saved as-is when no icon is picked and the stored row has no icon name.
	 */
	private String iconName = "marker";									//Default icon
	/**
	 * Replaced in onViewCreated by the current user's email, or by the row's owner.
	 */
	private String ownerEmail = "noowner@placeholder.example";			//Default owner
	private double latitude;
	private double longitude;

	private PoisViewModel poisViewModel;
	private DataViewModel dataViewModel;
	private ProfileModel profileModel;
	private PreferencesFacade profilePrefs;


	//Instance method
	public static MarkerBottomDialog newInstance() {
		return new MarkerBottomDialog();
	}

	//Bind this DialogFragment to a Context (Activity desirable)
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

        // Check if the context implements the callback interface
        if (context instanceof OnMarkerDialogListener) {
            listener = (OnMarkerDialogListener) context; // Hold the context as a listener
		}
        else {
            // Fails at attach, so listener is set from here until onDetach.
            throw new RuntimeException(context.toString() + " must implement OnMarkerDialogListener");
        }
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Callbacks below test for null because clicks and dismissal can arrive after detach.
		listener = null;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Get ViewModel
		ITripApplication app = (ITripApplication) requireActivity().getApplication();
		// The ViewModel store is the application, so this instance is shared beyond this dialog.
		dataViewModel =
				new ViewModelProvider(app, app.getViewModelFactory())
						.get(DataViewModel.class);

		//Init profile shared preferences
		profilePrefs = new AndroidPreferences(requireContext().getSharedPreferences("profilePrefs", 0));

		//Get profile data
		Gson gson = new Gson();
		String profileJson = profilePrefs.getString("profile_json", null);
		Type profileType = new TypeToken<ProfileModel>(){}.getType();
		// The profile is kept as JSON under "profile_json" in the "profilePrefs" file.
		profileModel = gson.fromJson(profileJson, profileType);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.marker_bottom_dialog, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ITripApplication app = (ITripApplication) requireContext().getApplicationContext();
		poisViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(PoisViewModel.class);

		//Get poiId passed in the arguments
		poiId = getArguments().getInt("_id");

		//Find referenced views
		latDegreesView = view.findViewById(R.id.latDegreesView);
		latMinutesView = view.findViewById(R.id.latMinutesView);
		latHemiSpinner = view.findViewById(R.id.latHemiSpinner);
		lonDegreesView = view.findViewById(R.id.lonDegreesView);
		lonMinutesView = view.findViewById(R.id.lonMinutesView);
		lonHemiSpinner = view.findViewById(R.id.lonHemiSpinner);
		nameView = view.findViewById(R.id.nameView);
		notesView = view.findViewById(R.id.notesView);
		saveButton = view.findViewById(R.id.saveButton);
		deleteButton = view.findViewById(R.id.deleteButton);
		markIconButton = view.findViewById(R.id.markIconButton);
		navButton = view.findViewById(R.id.navButton);
		liveInfoView = view.findViewById(R.id.liveInfoView);
		ownerView = view.findViewById(R.id.ownerView);
		backupCheckBox = view.findViewById(R.id.backupCheckBox);
		scopeRadioGroup = view.findViewById(R.id.scopeRadio);

		//Inhabilitar el uso de scope public si no pertenece a ningún grupo, por perfil
		if (profileModel.getGroups().size()==0) {
			RadioButton scopePublicRadioButton = view.findViewById(R.id.scopePublicRadio);
			scopePublicRadioButton.setEnabled(false);
		}

		//Array adapters for hemisphere spinners
		//Latitudes array adapter
		ArrayAdapter<CharSequence> latHemisphereAdapter =
				ArrayAdapter.createFromResource(requireContext(), R.array.lat_hemisphere_array, android.R.layout.simple_spinner_item);
		latHemisphereAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		latHemiSpinner.setAdapter(latHemisphereAdapter);

		//Longitudes array adapter
		ArrayAdapter<CharSequence> lonHemisphereAdapter =
				ArrayAdapter.createFromResource(requireContext(), R.array.lon_hemisphere_array, android.R.layout.simple_spinner_item);
		lonHemisphereAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lonHemiSpinner.setAdapter(lonHemisphereAdapter);

		//Initial coordinates of the marker set
		if(getArguments().containsKey("latitude") && getArguments().containsKey("longitude")) {
			// Kept to 7 decimals, HALF_UP. 40.416775123 becomes 40.4167751. The input fields below
			// are filled from the unrounded argument.
			latitude = new BigDecimal(getArguments().getDouble("latitude")).setScale(7, RoundingMode.HALF_UP).doubleValue();
			longitude = new BigDecimal(getArguments().getDouble("longitude")).setScale(7, RoundingMode.HALF_UP).doubleValue();

			//Set Min & DMS coordinates inputs to the marker location
			double [] latArray = LatLonFormat.toGMArray(getArguments().getDouble("latitude"));
			double [] lonArray = LatLonFormat.toGMArray(getArguments().getDouble("longitude"));
			setDegreesMinutesViewValues(latArray, lonArray);
		}

		//Get email of the active user
		ownerEmail = poisViewModel.getSelfEmail();

		//Verify if the _id argument is valid and MarkerDialog show data from DB
		if (poiId > 0) {
			Cursor cursor =
					getActivity().getContentResolver().query(
							Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId.toString()),
							new String[]{
									"_id", "name", "owner",
									"scope", "backup_id", "stamp",
									"latitude", "longitude", "notes",
									"imagefile", "icon"
							},
							null, null, null
					);

			if(cursor != null ) {
				//Move to first and unique row which it should be
				cursor.moveToFirst();
				latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
				longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
				nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
				notesView.setText(cursor.getString(cursor.getColumnIndexOrThrow("notes")));
				ownerEmail = cursor.getString(cursor.getColumnIndexOrThrow("owner"));
				ownerView.setText(ownerEmail);

				//Set Min & DMS coordinates inputs to the marker location
				double [] latArray = LatLonFormat.toGMArray(latitude);
				double [] lonArray = LatLonFormat.toGMArray(longitude);
				setDegreesMinutesViewValues(latArray, lonArray);

				//Set icon on the image button
				String icName = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
				// A null or empty icon name keeps the default "marker". An unknown name shows the
				// marker drawable, but the name is still kept, so saving writes it back unchanged.
				if(icName != null && !icName.equals("")) {
					Context context = requireContext();
					int imageId = context.getResources().getIdentifier(icName, "drawable", context.getPackageName());
					if(imageId != 0) {
						markIconButton.setImageResource(imageId);
					}
					else {
						markIconButton.setImageResource(R.drawable.marker);
					}
					iconName = icName;
				}

				//Check backup checkbox properly
				int scope = cursor.getInt(cursor.getColumnIndexOrThrow("scope"));
				// Scope encoding: negative means not backed up, 0 means private, anything else
				// means public. savePoi writes -1, 0 or 1.
				if(scope < 0) {
					//Discard backup
					backupCheckBox.setChecked(false);
					// INVISIBLE rather than GONE keeps the group's space, so the sheet height does
					// not change when backup is toggled.
					scopeRadioGroup.setVisibility(View.INVISIBLE);
				}
				else {
					//Keep in backup
					backupCheckBox.setChecked(true);
					int radioButton = (scope == 0 ? R.id.scopePrivateRadio : R.id.scopePublicRadio);
					scopeRadioGroup.check(radioButton);
					scopeRadioGroup.setVisibility(View.VISIBLE);
				}

				//Release cursor instance
				cursor.close();

				//Prevent users to alter changes on other's POIs
				if(!ownerEmail.equals(poisViewModel.getSelfEmail())) {
					backupCheckBox.setChecked(false);
					backupCheckBox.setVisibility(View.GONE);
					scopeRadioGroup.setVisibility(View.GONE);
					ownerView.setVisibility(View.VISIBLE);
					deleteButton.setVisibility(View.GONE);
					saveButton.setVisibility(View.GONE);
				}
			}

			//NavButton color filters
			final PorterDuffColorFilter colorFilterDark =
					new PorterDuffColorFilter(
							ContextCompat.getColor(getContext(), R.color.colorOnSecondary),
							PorterDuff.Mode.SRC_IN
					);
			final PorterDuffColorFilter colorFilterHighlighted =
					new PorterDuffColorFilter(
							ContextCompat.getColor(getContext(), R.color.colorSecondary),
							PorterDuff.Mode.SRC_IN
					);

			navButton.setVisibility(View.VISIBLE);
			// Bound to the view lifecycle. The nav icon is highlighted only while this POI is the
			// current routing target.
			poisViewModel.getRoutingPoi().observe(getViewLifecycleOwner(), rouPoiId -> {
				if(rouPoiId != null && poiId.equals(rouPoiId)) {
					navButton.getDrawable().setColorFilter(colorFilterHighlighted);
				}
				else {
					navButton.getDrawable().setColorFilter(colorFilterDark);
				}
			});
		}
		else {
			//Preset a new Poi name from the next expected id
			SQLiteDatabase db = IbcDatabaseHelper.getInstance(getContext()).getReadableDatabase();
			// This is only a name preview from MAX(_id). The id actually assigned comes from the
			// insert result in savePoi, and this name is not updated from it.
			long nextPoiId = 1;
			Cursor cursor = db.rawQuery("SELECT MAX(_id) FROM waypoint", null);
			if(cursor != null){
				if(cursor.moveToFirst()) {nextPoiId = cursor.getLong(0) + 1;}
				cursor.close();
			}
			nameView.setText("POI " + nextPoiId);

			//No Marker Id, hides delete button
			deleteButton.setVisibility(View.GONE);
		}

		//Set nav button listener
		navButton.setOnClickListener((v) -> {
			if(listener != null) {
				Integer rouPoiId = poisViewModel.getRoutingPoi().getValue();
				if(poiId > 0) {
					if (poiId.equals(rouPoiId)) {
						listener.onMarkerNavStop();
					} else {
						listener.onMarkerNavStart(poiId);
					}
				}
				else {
					listener.onMarkerNavStart(poiId);
				}
			}
		});


		//Set up latitude & longitude fields & buttons listeners only if the user is the owner
		if (ownerEmail.equals(poisViewModel.getSelfEmail())) {

			//Input fields on_editor_action listeners
			LocationWatcher latDWatcher = new LocationWatcher(latMinutesView, MarkerBottomDialog.this);
			latDegreesView.setOnEditorActionListener(latDWatcher);
			latDegreesView.setOnFocusChangeListener(latDWatcher);
			LocationWatcher latMWatcher = new LocationWatcher(lonDegreesView, MarkerBottomDialog.this);
			latMinutesView.setOnEditorActionListener(latMWatcher);
			latMinutesView.setOnFocusChangeListener(latMWatcher);
			LocationWatcher lonDWatcher = new LocationWatcher(lonMinutesView, MarkerBottomDialog.this);
			lonDegreesView.setOnEditorActionListener(lonDWatcher);
			lonDegreesView.setOnFocusChangeListener(lonDWatcher);
			LocationWatcher lonMWatcher = new LocationWatcher(nameView, MarkerBottomDialog.this);
			lonMinutesView.setOnEditorActionListener(lonMWatcher);
			lonMinutesView.setOnFocusChangeListener(lonMWatcher);

			//Spinners listeners
			lonHemiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					onLocationInputChanged();
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					//Nothing
				}
			});
			latHemiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					onLocationInputChanged();
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					//Nothing
				}
			});

			markIconButton.setOnClickListener((v) -> {
				//Notify the listener so it can offer the icon selection
				if(listener != null) {
					listener.onMarkerIconClick();
				}
			});

			//Show the scope options only while backup is checked
			backupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					scopeRadioGroup.setVisibility((isChecked ? View.VISIBLE : View.INVISIBLE));
				}
			});

			saveButton.setOnClickListener((v) -> {
				//Validate input fields data
				if(Validation.hasText(nameView) &&
						Validation.hasText(latDegreesView) && Validation.hasText(latMinutesView) &&
						Validation.hasText(lonDegreesView) && Validation.hasText(lonMinutesView))
				{
					// Maps the controls onto the scope encoding used when loading: -1 when backup
					// is off, otherwise 0 for private and 1 for public.
					int scope;

					//Check desired activity scope
					if(!backupCheckBox.isChecked()) {
						scope = -1;
					}
					else if (scopeRadioGroup.getCheckedRadioButtonId() == R.id.scopePrivateRadio) {
						scope = 0;
					}
					else {
						scope = 1;
					}

					//Define synchronization action
					int sync = (backupCheckBox.isChecked() ? 1 : 0);
					// Coordinates typed without leaving the field are read here as well
					onLocationInputChanged();
					// Saved before dismissing, because savePoi needs a context and dismissal
					// notifies the listener.
					savePoi(poiId, sync, scope);
					dismiss();
				}
				else {
					//Show Toast
					ITripActivity activity = (ITripActivity) requireActivity();
					activity.showToastWarning("Campos Requeridos!");
				}
			});

			deleteButton.setOnClickListener((v) -> {
				deletePoi(poiId);
				dismiss();
			});
		}

		//Observe location changes to calculate info distance and bearing
		dataViewModel.getLocationData().observe(getViewLifecycleOwner(), (location) -> {
			if(location != null) {
				double meters = MapUtils.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude);
				double bearing = MapUtils.bearingBetween(location.getLatitude(), location.getLongitude(), latitude, longitude);
				String distance = FormatUtils.formatDistance(meters, getArguments().getString("measureUnit"));
				liveInfoView.setText(distance + " | " + FormatUtils.formatBearing(bearing));
			}
		});

	}
    

	//Set degrees, minutes and hemisphere views from the latitude and longitude G-M arrays
	private void setDegreesMinutesViewValues(double [] dllArray, double [] gmLlArray) {
		latDegreesView.setText(String.valueOf((int)dllArray[0]));
		// US symbols force a '.' decimal separator so Double.parseDouble can read the text back.
		// 5.5 minutes shows as "05.500". Degrees are truncated by the int cast.
		latMinutesView.setText(new DecimalFormat("00.000", new DecimalFormatSymbols(Locale.US)).format(dllArray[1]));
		latHemiSpinner.setSelection(((int) dllArray[2]));
		lonDegreesView.setText(String.valueOf((int)gmLlArray[0]));
		lonMinutesView.setText(new DecimalFormat("00.000", new DecimalFormatSymbols(Locale.US)).format(gmLlArray[1]));
		lonHemiSpinner.setSelection(((int) gmLlArray[2]));
	}

	//On dismiss
	@Override
	public void onDismiss(DialogInterface dialog) {
		//Notify the dismiss to the listener
		super.onDismiss(dialog);
		if(listener != null) {
			listener.onMarkerDialogDismiss();
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstance) {
		//Create the dialog without dimming the background
		Dialog dialog = super.onCreateDialog(savedInstance);
		if(dialog.getWindow() != null) {
			// Zero dim keeps the map behind the sheet at full brightness.
			dialog.getWindow().setDimAmount(0);
		}
		return dialog;
	}

	/**
	 * When a coordinate input changes and all of them have text, compute the
	 * coordinates and pass the latlong to the listener to update the marker position
	 */
	@Override
	public void onLocationInputChanged() {
		// Nothing changes until all four fields have text and a listener is attached. The texts
		// must parse as numbers, or parseDouble throws.
		if(Validation.hasText(latDegreesView) && Validation.hasText(latMinutesView) &&
				Validation.hasText(lonDegreesView) && Validation.hasText(lonMinutesView) &&
				listener != null)
		{
			latitude = LatLonFormat.toDD(
					Double.parseDouble(latDegreesView.getText().toString()),
					Double.parseDouble(latMinutesView.getText().toString()),
					latHemiSpinner.getSelectedItemPosition()
			);
			longitude = LatLonFormat.toDD(
					Double.parseDouble(lonDegreesView.getText().toString()),
					Double.parseDouble(lonMinutesView.getText().toString()),
					lonHemiSpinner.getSelectedItemPosition()
			);

			// Out-of-range coordinates are kept for saving but the map is not moved to them
			if(LatLngValidator.validate(latitude, longitude)) {
				listener.onMarkerChangedPosition(new LatLong(latitude, longitude));
			}
		}
	}

	//Delete Point of Interest from the database
	private void deletePoi(Integer poiId) {
		// Delete marker
		requireContext().getContentResolver().delete(
				Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId),
				null,
				null
		);
		listener.onMarkerDelete(poiId);
	}

	//Save Point of Interest on the database
	private void savePoi(Integer poiId, int sync, int scope) {
		//Prepare content value
		ContentValues cv = new ContentValues();
		cv.put("name", nameView.getText().toString());
		// Device local time, to the second, in the device default locale.
		cv.put("stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);
		cv.put("notes", notesView.getText().toString());
		cv.put("icon", iconName);
		// Always the current user; only the owner can reach the save button.
		cv.put("owner", poisViewModel.getSelfEmail());
		cv.put("scope", scope);
		// The "retry" column receives the sync flag: 1 when backed up, 0 otherwise.
		cv.put("retry", sync);
		if(poiId > 0) {
			//update
			requireContext().getContentResolver().update(
					Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId),
					cv, null, null
			);
			poisViewModel.loadPoi(poiId);
		}
		else {
			//insert
			cv.put("showing", 1);

			//Retrieve Uri for new Poi saved
			Uri newUri = requireContext().getContentResolver().insert(IbcProvider.WAYPOINT_URI, cv);
			// Expects the returned Uri to end in the new numeric id.
			Integer newPoiId = Integer.parseInt(newUri.getLastPathSegment());

			//Load the new Poi
			poisViewModel.loadPoi(newPoiId);
		}

		//Call the JOB if its required
		if(sync == 1) {
			//Send POIs to backup immediately
			OneTimeWorkRequest oneTimeWorkRequest =
					new OneTimeWorkRequest.Builder(PoisSendWorker.class).build();
			String WORK_TAG = "pois_send_work";
			// Any pending send is dropped and exactly one new send is queued, so repeated saves
			// collapse into a single run.
			WorkManager.getInstance(requireContext()).cancelUniqueWork(WORK_TAG);
			WorkManager.getInstance(requireContext()).enqueueUniqueWork(
					WORK_TAG,
					ExistingWorkPolicy.REPLACE,
					oneTimeWorkRequest
			);
		}
	}

	/**
	 * Stays 0 for a new POI, even after it is saved, because the id from the insert is not stored
	 * back.
	 */
	public Integer getPoiId() {
		return poiId;
	}

	//No reaction needs to be made here
	@Override
	public void onIconDialogDismiss() {}

	@Override
	public void onIconSelect(IconModel iconModel) {
		// The stored icon name is the model text. On reload it is looked up as a drawable name,
		// and the default marker is shown if no drawable matches.
		markIconButton.setImageDrawable(getActivity().getResources().getDrawable(iconModel.getImageId()));
		iconName = iconModel.getText();
	}
}
