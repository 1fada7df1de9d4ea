/*
 * Runs the app's main screen: one container swapped between map, list and settings fragments by a
 * left and a right drawer, a toolbar menu that picks the position source and starts track
 * recording or navigation, and the callbacks of many dialogs and list fragments. Live position,
 * routing and tracking state sit in a bound LocationService, usable only once onServiceConnected
 * has set mService and mBound. Application-scoped ViewModels deliver one-shot events that onCreate
 * observes and then clears. Picked files are copied locally and passed to WorkManager workers, and
 * floating per-vessel AIS popups live in shipWindows and are rebuilt after recreation from the
 * saved bundle.
 */
package ibc.mobile.sport;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import ibc.mobile.sport.Interfaces.ISportRestApi;
import ibc.mobile.sport.adapters.AisAdapter;
import ibc.mobile.sport.adapters.RoutingListAdapter;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.dialogs.AisExportDialogFragment;
import ibc.mobile.sport.dialogs.AisWiFiDialogFragment;
import ibc.mobile.sport.dialogs.ConfirmActionDialogFragment;
import ibc.mobile.sport.dialogs.DatePickerDialogFragment;
import ibc.mobile.sport.dialogs.DownloadedPackageDialogFragment;
import ibc.mobile.sport.dialogs.IconDialogFragment;
import ibc.mobile.sport.dialogs.MarkerBottomDialog;
import ibc.mobile.sport.dialogs.NavPointDialogFragment;
import ibc.mobile.sport.dialogs.ProyectedDialogFragment;
import ibc.mobile.sport.dialogs.ReportAlertDialogFragment;
import ibc.mobile.sport.dialogs.SharePositionDialogFragment;
import ibc.mobile.sport.dialogs.ShipDialogFragment;
import ibc.mobile.sport.dialogs.TimePickerDialogFragment;
import ibc.mobile.sport.dialogs.TrackRecordedDialogFragment;
import ibc.mobile.sport.dialogs.TrackRecordingDeleteDialogFragment;
import ibc.mobile.sport.filters.FilterByFileExtension;
import ibc.mobile.sport.filters.FilterByFileExtensions;
import ibc.mobile.sport.filters.ValidMapFile;
import ibc.mobile.sport.fragments.BaseMapFragment;
import ibc.mobile.sport.fragments.InfoFragment;
import ibc.mobile.sport.fragments.MapFragment;
import ibc.mobile.sport.fragments.PoisFragment;
import ibc.mobile.sport.fragments.PoisLocalFragment;
import ibc.mobile.sport.fragments.RoutesFragment;
import ibc.mobile.sport.fragments.RoutingListFragment;
import ibc.mobile.sport.fragments.TracksFragment;
import ibc.mobile.sport.fragments.TracksLocalFragment;
import ibc.mobile.sport.models.AisVesselModel;
import ibc.mobile.sport.models.ExportedPois;
import ibc.mobile.sport.models.ExportedTrack;
import ibc.mobile.sport.models.LocationModel;
import ibc.mobile.sport.overlay.SafeMarker;
import ibc.mobile.sport.pojo.ProfileModel;
import ibc.mobile.sport.pojo.WebLogin;
import ibc.mobile.sport.routing.MeetingPoint;
import ibc.mobile.sport.routing.RoutingPoint;
import ibc.mobile.sport.services.LocationService;
import ibc.mobile.sport.services.WifiAISManager;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.BuoyItem;
import ibc.mobile.sport.utils.CPACalc;
import ibc.mobile.sport.utils.Constants;
import ibc.mobile.sport.utils.CustomCaptureActivity;
import ibc.mobile.sport.utils.FormatUtils;
import ibc.mobile.sport.utils.MapUtils;
import ibc.mobile.sport.utils.Point;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.utils.Track;
import ibc.mobile.sport.utils.Vector;
import ibc.mobile.sport.viewmodels.DataViewModel;
import ibc.mobile.sport.viewmodels.PoisViewModel;
import ibc.mobile.sport.viewmodels.RoutesViewModel;
import ibc.mobile.sport.viewmodels.SharedViewModel;
import ibc.mobile.sport.viewmodels.TracksViewModel;
import ibc.mobile.sport.workers.GpxRoutesLoaderWorker;
import ibc.mobile.sport.workers.KmlLoaderWorker;
import ibc.mobile.sport.workers.PoisExportWorker;
import ibc.mobile.sport.workers.RouteExportWorker;
import ibc.mobile.sport.workers.TrackExportWorker;
import ibc.mobile.sport.workers.TrackUploadWorker;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ITripActivity extends AppCompatActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks, AisWiFiDialogFragment.OnAisWifiConnectListener,
		MapFragment.OnMapFragmentListener, AisAdapter.OnAisRowListener,
		TrackRecordedDialogFragment.OnTrackRecordedListener, TracksLocalFragment.OnTracksLocalFragmentListener,
		PoisLocalFragment.OnPoisLocalFragmentListener, MarkerBottomDialog.OnMarkerDialogListener,
		NavPointDialogFragment.OnNavPointDialogListener, RoutesFragment.OnRoutesFragmentListener,
		RoutingListAdapter.OnRoutingListListener, RightDrawerFragment.RightDrawerCallbacks,
		DatePickerDialogFragment.OnAisExportDatePickerListener,
		TimePickerDialogFragment.OnAisExportTimePickerListener, SharePositionDialogFragment.OnSharePositionListener,
		ReportAlertDialogFragment.ReportAlertListener, ConfirmActionDialogFragment.ConfirmActionListener,
		ProyectedDialogFragment.OnProyectedDialogListener,
		DownloadedPackageDialogFragment.DownloadedPackageListener {
	/**
	 * Fragment tags
	 */
	public static final String BASE_MAP_FRAGMENT_TAG = "fragment_base_map_tag";
	public static final String INSTALLED_MAP_FRAGMENT_TAG = "fragment_installed_map_tag";
	public static final String ZIPS_MAP_FRAGMENT_TAG = "fragment_zips_map_tag";
	public static final String MAP_CUSTOM_FRAGMENT_TAG = "fragment_map_custom_tag";
	public static final String TILE_MAP_FRAGMENT_TAG = "fragment_tile_map_tag";
	/**
	 * Tag of the map fragment; nearly every forwarder below finds the map by it and acts only when
	 * the fragment exists and is visible, since events can arrive while a list or settings screen
	 * fills the container.
	 */
	public static final String MAP_FRAGMENT_TAG = "fragment_map_tag";
	public static final String GRID_FRAGMENT_TAG = "fragment_grid_tag";
	public static final String ROUTING_FRAGMENT_TAG = "fragment_routing_tag";
	public static final String AIS_FRAGMENT_TAG = "fragment_ais_tag";
	public static final String BASE_LAYERS_FRAGMENT_TAG = "fragment_base_layers_tag";
	public static final String MAP_LAYERS_FRAGMENT_TAG = "fragment_map_layers_tag";
	public static final String MAP_LIBRARY_FRAGMENT_TAG = "fragment_map_library_tag";
	public static final String TRACKS_FRAGMENT_TAG = "fragment_tracks_tag";
	public static final String TRACKS_LOCAL_FRAGMENT_TAG = "fragment_tracks_local_tag";
	public static final String TRACKS_CLOUD_FRAGMENT_TAG = "fragment_tracks_cloud_tag";
	public static final String POIS_FRAGMENT_TAG = "fragment_pois_tag";
	public static final String ROUTES_FRAGMENT_TAG = "fragment_routes_tag";
	public static final String ROUTE_LIST_FRAGMENT_TAG = "fragment_route_list_tag";
	public static final String WAYPOINT_LIST_FRAGMENT_TAG = "fragment_waypoint_list_tag";
	public static final String TRACK_LIST_FRAGMENT_TAG = "fragment_track_list_tag";
	public static final String TRACK_RECORDING_DELETE_DIALOG_TAG = "fragment_track_recording_delete_dialog";
	public static final String TRACK_RECORDED_DIALOG_TAG = "fragment_track_recorded_dialog";
	private static final String NAVIGATION_DIALOG_TAG = "fragment_navigation_dialog";
	private static final String NAVIGATION_POINT_DIALOG_TAG = "fragment_navigation_point_dialog";
	public static final String AIS_EXPORT_DIALOG_TAG = "fragment_ais_export_dialog";
	public static final String AIS_WIFI_DIALOG_TAG = "fragment_ais_wifi_dialog";
	public static final String DATE_PICKER_DIALOG_TAG = "fragment_date_picker_dialog";
	public static final String TIME_PICKER_DIALOG_TAG = "fragment_time_picker_dialog";
	public static final String ERROR_DIALOG_TAG = "fragment_error_dialog";
	public static final String SHARE_POS_DIALOG_TAG = "fragment_share_pos_dialog";
	public static final String REPORT_ALERT_DIALOG_TAG = "fragment_report_alert_dialog";
	public static final String CONFIRM_ACTION_DIALOG_TAG = "fragment_confirm_action_dialog";
	public static final String CONFIRM_INSTALL_DIALOG_TAG = "fragment_confirm_install_dialog";
	public static final String CONFIRM_CLEAR_CACHE_DIALOG_TAG = "fragment_confirm_clear_cache_dialog";
	public static final String CONFIRM_CLEAR_SWAP_DIALOG_TAG = "fragment_confirm_clear_swap_dialog";
	/**
	 * Besides showing the marker dialog, this tag lets onSaveInstanceState find an open one and
	 * store its POI id under BUNDLE_POIID.
	 */
	public static final String MARKER_DIALOG_TAG = "fragment_marker_dialog";
	public static final String NAVPOINT_DIALOG_TAG = "fragment_navpoint_dialog";
	public static final String ICON_DIALOG_TAG = "fragment_icon_dialog";
	public static final String INFO_DIALOG_TAG = "fragment_info_dialog";
	public static final String PROYECTED_DIALOG_TAG = "fragment_proyected_dialog";
	public static final String SHIP_DIALOG_TAG = "fragment_ship_dialog";

	/**
	 * Constants
	 */
	public static final String DAYNIGHT_SETTING = "dayNightSetting";
	/**
	 * Key inside the DAYNIGHT_SETTING preferences file; onCreate reads it before the layout is
	 * inflated and onNightModeChange writes it, with following the system setting as the default.
	 */
	public static final String NIGHT_MODE = "night_mode";
	public static final String EMAIL = "email";
	/**
	 * Preferences file holding the EMAIL entry that webLogin and backupTrack use as the user's
	 * identity, with a fixed placeholder address when none is stored.
	 */
	private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";

	private static final String ITRIP_NAME = "nombre";
	public static final String BASEMAP_TILE_COUNT = "baseMapTileCount";
	public static final String BASEMAP_TILE = "baseMapTile";

	public static final String BROADCAST_ADDED_TILES = "added_tiles";
	public static final String BROADCAST_CLEARED_TILES = "cleared_tiles";

	/**
	 * Keys for the state that onSaveInstanceState writes and onCreate reads back; the three
	 * *_WINDOWS keys hold parallel int arrays, where index i of each describes the same AIS popup
	 * (its MMSI and its screen x and y).
	 */
	private static final String BUNDLE_LAST_STAMP = "lastStamp";
	private static final String BUNDLE_CURRENT_AIS_FILENAME = "currentAisFileName";
	private static final String BUNDLE_CURRENT_GPS_MODE = "currentGpsMode";
	private static final String BUNDLE_POIID = "poiId";
	private static final String BUNDLE_MMSI_WINDOWS = "mmsiWindows";
	private static final String BUNDLE_XPOS_WINDOWS = "xposWindows";
	private static final String BUNDLE_YPOS_WINDOWS = "yposWindows";
	private static final String BUNDLE_IMAGENAME = "imageName";
	private static final String BUNDLE_LOADING_BAR_VISIBILITY = "loadindBarVisibility";

	/**
	 * Codes for various activities requests
	 */
	private static final int SELECT_MAP_FILE = 0;
	/**
	 * Request codes for startActivityForResult; each value differs so the switch in
	 * onActivityResult can tell which picker or Bluetooth screen answered.
	 */
	private static final int SELECT_GPX_FILE = 3;
	private static final int SELECT_AIS_FILE = 4;
	private static final int SELECT_KML_FILE = 7;
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 10;
	private static final int REQUEST_CONNECT_DEVICE_AIS = 11;
	private static final int REQUEST_ENABLE_BT = 12;

	private static final String DOWNLOAD_ID = "downloadId";
	public static List<SafeMarker> buoyArray = null;
	public static List<BuoyItem> buoyItems = null;

	public static final String BASEMAP_TYPE = "baseMapType";
	public static final String BASEMAP_SETTING = "baseMapSetting";
	public static final String MEASURE_UNIT = "measureUnit";
	private static final String DOWNLOAD_PREFS = "downloadPrefs";
	private static final String IMPORT_KML_DIALOG_TAG = "fragment_import_kml_dialog";

	private static final String SHARE_POS_ALERT = "sharePosAlert";
	public static final String SHAREPOS_SETTING = "sharePosSetting";

	public static final String SHARENAME = "shareName";
	public static final String SHAREPOS = "sharePos";

	public static final String BRIGHTNESS_SETTING = "brightnessSetting";
	public static final String BRIGHTNESS_VALUE = "brightnessValue";

	public static final String SHAREFIRST = "shareFirst";

	/**
	 * Display filter for the map file picker in startMapFilePicker, so only names ending in .map
	 * are listed; whether a listed file may be chosen is decided separately by ValidMapFile.
	 */
	private static final FileFilter FILE_FILTER_EXTENSION_MAP = new FilterByFileExtension(".map");
	private static final FileFilter FILE_FILTER_EXTENSION_KML_KMZ = new FilterByFileExtensions(
			new String[]{".kml", ".kmz"});
	private static final FileFilter FILE_FILTER_EXTENSION_AIS = new FilterByFileExtension(".ais");

	private static final String PHOTOPREFIX = "photo_";
	private static final String ACTION_USB_PERMISSION = "ibc.mobile.itrip.USB_PERMISSION";
	public static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
	public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
	/**
	 * Request codes for ActivityCompat.requestPermissions, routed in onRequestPermissionsResult
	 * back to the Bluetooth or QR flow that asked.
	 */
	private static final int BLUETOOTH_SCAN_INTENT_ID = 233;
	private static final int CAMERA_PERMISSION_INTENT = 234;

	/**
	 * Set by the first back press while the map shows and cleared by a 2000 ms timer; a second
	 * press inside that window exits.
	 */
	private boolean doubleBackToExitPressedOnce = false;
	private String selectedKml = null;
	private Toolbar toolbar;
	// Variables for connections
	private BluetoothAdapter mBtAdapter;
	private boolean mBound = false;
	/**
	 * Written only by launchBluetoothIntent and read when Bluetooth has been enabled or the
	 * Bluetooth permission result arrives; a value other than 0 or 1 opens no device list.
	 */
	private int btType = 0;
	private UsbManager usbManager;
	private UsbDevice device;
	private Menu mainMenu;
	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private RightDrawerFragment mRightDrawerFragment;
	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;
	private TextView sufTextView;
	private TextView posTextView;
	private FrameLayout container;
	private ProgressBar loadingBar;
	private String lastStamp;
	/**
	 * Position source code set in this class: 1 internal GPS, 2 Bluetooth GPS, 3 Bluetooth AIS, 6
	 * AIS file simulation, 7 AIS Wi-Fi with protocol 0, 9 AIS online, 10 AIS Wi-Fi with any other
	 * protocol. updateGpsModeMenu turns it into the toolbar icon, and it is saved across
	 * recreation.
	 */
	private int currentGpsMode = 1;
	/**
	 * Absolute path of the AIS file copied by CopyAisTask and passed to the simulator; saved
	 * across recreation and exposed through getCurrentAisFileName.
	 */
	private String currentAisFileName = "";
	public boolean snapToLocation = false;
	private String picturePath;
	/**
	 * Open AIS popups keyed by vessel MMSI. Each popup's content view carries an int[2] tag with
	 * its last on-screen x and y, written when it is shown and after every drag, and read by
	 * onSaveInstanceState and reShowAisWindows. Entries stay here while a popup is merely hidden
	 * and are removed only by dismissAisWindow.
	 */
	private Map<Integer, PopupWindow> shipWindows = new ConcurrentHashMap<Integer, PopupWindow>();
	/**
	 * The last alarm toast, kept so showToastAlarm can skip a new alarm while the previous one is
	 * still on screen.
	 */
	private Toast alarmToast = null;
	private PreferencesFacade iTripPrefs;
	private PreferencesFacade baseMapPrefs;
	private PreferencesFacade sharePosPrefs;
	private PreferencesFacade brightnessPrefs;
	private PreferencesFacade downloadPrefs;
	private PreferencesFacade dayNightPrefs;
	private PreferencesFacade profilePrefs;
	private PreferencesFacade validationPrefs;

	private SharedPreferences preferences;
	private ProfileModel profileModel;
	private Dialog brightnessDialog;

	private AudioManager audioManager;
	/**
	 * volume is the music stream level as a fraction of its maximum, taken once in onCreate; for
	 * example 9 of 15 gives 0.6, used for both channels on every SoundPool.play call.
	 */
	float actVolume, maxVolume, volume;
	private SoundPool soundPool;
	/**
	 * Sample ids returned by SoundPool.load in onCreate: soundID is the ring alarm, soundAlarm2
	 * the GPS-loss and speed-alarm beep.
	 */
	private int soundID, soundAlarm1, soundAlarm2;
	/**
	 * Ring alarm flags: the goal-index observer arms a ring when a new goal lies beyond its
	 * radius, and the location observer plays the alarm once and disarms it when the goal comes
	 * inside.
	 */
	private boolean ringOneSound = false;
	private boolean ringTwoSound = false;
	private boolean ringThreeSound = false;

	/**
	 * Set by the load listener when any sample finishes loading; every play call checks it so
	 * nothing is played before a sample is ready.
	 */
	boolean soundLoaded = false;

	// Entities
	private LocationService mService;
	/**
	 * Obtained in onCreate from a ViewModelProvider owned by the application object, so they
	 * outlive this activity's recreation and keep events posted while it was being rebuilt.
	 */
	private DataViewModel dataViewModel;
	private TracksViewModel tracksViewModel;
	private PoisViewModel poisViewModel;
	private SharedViewModel sharedViewModel;
	private RoutesViewModel routesViewModel;
	private MapFragment mapFrag = null;

	/**
	 * Static map shared by every user of this class, keyed by string; ConcurrentHashMap lets it be
	 * read and filled from several threads.
	 */
	public static Map<String, Bitmap> imagesMap = new ConcurrentHashMap<String, Bitmap>();

	/**
	 * Registered in the field initializer because AndroidX requires result launchers to be
	 * registered before the activity is started. A null result means the scan was cancelled;
	 * otherwise the whole QR text becomes the token passed to webLogin.
	 */
	private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
			result -> {
				if (result.getContents() == null) {
					Toast.makeText(ITripActivity.this, "Escaneo Cancelado", Toast.LENGTH_LONG).show();
				} else {
					String qrContent = result.getContents();
					webLogin(qrContent);
				}
			});

	/**
	 * Returns a fresh MemoryInfo filled by ActivityManager.getMemoryInfo, a snapshot of the
	 * device's memory at the moment of the call.
	 */
	public ActivityManager.MemoryInfo getAvailableMemory() {
	    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	    activityManager.getMemoryInfo(memoryInfo);
	    return memoryInfo;
	}
	
	/**
	 * Builds the screen in dependency order: theme, layout, sounds, ViewModels, preferences,
	 * drawers, observers, restored state and finally the service binding. The drawer toggles read
	 * preferences, so the preference fields must be set before them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The night mode must be set before setContentView so the layout is inflated with the
		// matching day or night resources.
		dayNightPrefs = new AndroidPreferences(this.getSharedPreferences(DAYNIGHT_SETTING, this.MODE_PRIVATE));
		int nightMode = dayNightPrefs.getInt(NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		AppCompatDelegate.setDefaultNightMode(nightMode);

		setContentView(R.layout.activity_itrip);
		// Keeps the display on for as long as this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The ratio below is computed once; later changes to the system volume do not alter the
		// volume used for alarms until the activity is created again.
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		actVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volume = actVolume / maxVolume;

		// Hardware volume keys then adjust the music stream, the same stream the SoundPool plays
		// its alarms on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Up to 10 sounds can play at once on the music stream; the last argument is the
		// sample-rate converter quality.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				soundLoaded = true;
			}
		});

		// Loading is asynchronous: the ids are usable at once, but play calls only work after
		// onLoadComplete, which is why soundLoaded is checked.
		soundID = soundPool.load(this, R.raw.marine_alarm, 1);
		soundAlarm1 = soundPool.load(this, R.raw.beep4, 1);
		soundAlarm2 = soundPool.load(this, R.raw.beep7, 1);

		ITripApplication application = (ITripApplication) getApplication();
		this.dataViewModel = new ViewModelProvider(application, application.getViewModelFactory())
				.get(DataViewModel.class);
		this.tracksViewModel = new ViewModelProvider(application, application.getViewModelFactory())
				.get(TracksViewModel.class);
		this.poisViewModel = new ViewModelProvider(application, application.getViewModelFactory())
				.get(PoisViewModel.class);
		this.sharedViewModel = new ViewModelProvider(application, application.getViewModelFactory())
				.get(SharedViewModel.class);
		this.routesViewModel = new ViewModelProvider(application, application.getViewModelFactory())
				.get(RoutesViewModel.class);

		/**
		 * Initialize preferences
		 */
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Each facade wraps a separate private preferences file; the toggle states read by the
		// is*Enabled methods live instead in the default preferences held in preferences.
		this.iTripPrefs = new AndroidPreferences(getSharedPreferences(ITRIP_VALID_PREFS, MODE_PRIVATE));
		this.baseMapPrefs = new AndroidPreferences(getSharedPreferences(BASEMAP_SETTING, MODE_PRIVATE));
		this.sharePosPrefs = new AndroidPreferences(getSharedPreferences(SHAREPOS_SETTING, MODE_PRIVATE));
		this.brightnessPrefs = new AndroidPreferences(getSharedPreferences(BRIGHTNESS_SETTING, MODE_PRIVATE));
		this.downloadPrefs = new AndroidPreferences(getSharedPreferences(DOWNLOAD_PREFS, MODE_PRIVATE));
		this.profilePrefs = new AndroidPreferences(getSharedPreferences("profilePrefs", MODE_PRIVATE));

		// The profile is stored as JSON under profile_json and parsed with Gson through a
		// TypeToken; its group list decides below whether the share-position button is shown at
		// all.
		Gson gson = new Gson();
		String jsonProfile = this.profilePrefs.getString("profile_json", null);
		Type objectType = new TypeToken<ProfileModel>() {
		}.getType();
		this.profileModel = gson.fromJson(jsonProfile, objectType);

		// Applies the saved window brightness, so it must run after brightnessPrefs is created.
		resetBrightness();

		// Setting page structure
		this.container = (FrameLayout) findViewById(R.id.container);
		// Both drawer fragments are declared in the layout, so they can be found by id right after
		// setContentView.
		this.loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
		this.mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(
				R.id.navigation_drawer);
		this.mRightDrawerFragment = (RightDrawerFragment) getSupportFragmentManager().findFragmentById(
				R.id.right_drawer);

		// The toolbar becomes the action bar before the left drawer is set up, because that drawer
		// receives the toolbar for its toggle; the toolbar title is hidden.
		this.toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout),
				toolbar);
		mRightDrawerFragment.setUp(R.id.right_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

		// Bluetooth adapter
		this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Initialize navigation drawer toggles status
		mRightDrawerFragment.switchTrueMotionButton(isTrueMotionEnabled());
		// Each drawer toggle starts in the state stored in preferences; the share-position toggle
		// is visible only when the profile has at least one group.
		mRightDrawerFragment.switchSharePosButton(isSharePosEnabled());
		mRightDrawerFragment.switchSharePosButtonVisibility(profileModel.getGroups().size() > 0);
		mRightDrawerFragment.switchRingsButton(isRingsEnabled());
		mRightDrawerFragment.switchXtkBarButton(isXtkBarVisible());
		mRightDrawerFragment.switchScreenOffsetButton(isScreenOffset());
		mRightDrawerFragment.switchNorthFixedButton(isNorthFixed());
		mRightDrawerFragment.switchAlarmButton(isAlarmEnabled());
		// The ring alarm needs rings on: when the stored state has the alarm enabled but rings
		// disabled, the rings button and preference are both switched on here, as onAlarmClick
		// does.
		if (isAlarmEnabled() && !isRingsEnabled()) {
			mRightDrawerFragment.switchRingsButton(true);
			onRingsClick();
		}
		mRightDrawerFragment.switchProyButton(isProyVisible());

		// Each observer below handles a one-shot event and then resets the LiveData to false or
		// null, so the same event is not handled again when a new activity instance observes the
		// application-scoped ViewModel.
		dataViewModel.getBackupState().observe(this, addedTiles -> {
			if (addedTiles) {
				Toast.makeText(getApplicationContext(), "Copia de Seguridad completada!", Toast.LENGTH_LONG).show();
				dataViewModel.setBackupState(false);
			}
		});

		// A non-null name is the downloaded update file; openInstallNowDialog shows the install
		// prompt for it.
		dataViewModel.getUpgradeDownloaded().observe(this, downloadedName -> {
			if (downloadedName != null) {
				openInstallNowDialog(downloadedName);
			}
		});

		tracksViewModel.getBackupData().observe(this, exportedTrack -> {
			if (exportedTrack != null) {
				backupTrack(exportedTrack);
				tracksViewModel.setBackupData(null);
			}
		});

		tracksViewModel.getShareData().observe(this, exportedTrack -> {
			if (exportedTrack != null) {
				shareTrack(exportedTrack);
				tracksViewModel.setShareData(null);
			}
		});

		poisViewModel.getShareData().observe(this, exportedPois -> {
			if (exportedPois != null) {
				sharePoi(exportedPois);
				poisViewModel.setShareData(null);
			}
		});

		routesViewModel.getShareData().observe(this, setName -> {
			if (setName != null) {
				shareRoutes(setName);
				routesViewModel.setShareData(null);
			}
		});

		dataViewModel.getToastData().observe(this, message -> {
			if (message != null) {
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				dataViewModel.setToastData(null);
			}
		});

		// Only present after recreation. The saved AIS popup arrays are replayed in a Runnable
		// posted to the container, so they run after the view is attached and laid out, which
		// showAtLocation needs.
		if (savedInstanceState != null) {
			lastStamp = savedInstanceState.getString(BUNDLE_LAST_STAMP);
			currentGpsMode = savedInstanceState.getInt(BUNDLE_CURRENT_GPS_MODE);
			currentAisFileName = savedInstanceState.getString(BUNDLE_CURRENT_AIS_FILENAME);
			if (savedInstanceState.getBoolean(BUNDLE_LOADING_BAR_VISIBILITY)) {
				showLoadingBar();
			}

			if (savedInstanceState.containsKey(BUNDLE_MMSI_WINDOWS)) {
				final int[] mmsiArray = savedInstanceState.getIntArray(BUNDLE_MMSI_WINDOWS);
				final int[] xArray = savedInstanceState.getIntArray(BUNDLE_XPOS_WINDOWS);
				final int[] yArray = savedInstanceState.getIntArray(BUNDLE_YPOS_WINDOWS);
				container.post(new Runnable() {
					@Override
					public void run() {
						reCreateAisWindows(mmsiArray, xArray, yArray);
					}
				});
			}
		}

		// Binding is asynchronous: mService stays unset until onServiceConnected, which is why
		// service calls across this class first check mBound.
		this.bindLocationService();

		// Runs on each location update. The speed alarm fires when alarms_alarm_speed is above 0
		// and the speed exceeds the limit parsed from the alarms_speed_limit string preference.
		this.dataViewModel.getLocationData().observe(this, (location) -> {
			if (location != null) {
				try {
					double speed = location.getSpeed();
					double speedLimit = Double.parseDouble(preferences.getString("alarms_speed_limit",
							getResources().getString(R.string.pref_alarm_speed_limit_default)));
					int speedAlarm = preferences.getInt("alarms_alarm_speed", 0);
					if (speedAlarm > 0 && speed > speedLimit) {
						showToastAlarm("LIMITE TE VELOCIDAD EXCEDIDO!", speedAlarm);
					}

					// Ring radii are stored as strings and multiplied by 1852 to compare with
					// getGoalDistance; for example a first ring of 0.5 becomes 926.
					double firstRingDist = Double.parseDouble(preferences.getString("rings_first_ring", getResources().getString(R.string.ring_first_dist_default))) * 1852;
					double secondRingDist = Double.parseDouble(preferences.getString("rings_second_ring", getResources().getString(R.string.ring_second_dist_default))) * 1852;
					double thirdRingDist = Double.parseDouble(preferences.getString("rings_third_ring", getResources().getString(R.string.ring_third_dist_default))) * 1852;
					int ringsAlarm = preferences.getInt("alarms_alarm_ring", 0);

					// Each armed ring plays the alarm once when the goal distance drops below its
					// radius. Example: rings of 926 and 1852 with a goal armed at 3000; at 1800
					// the second ring sounds and is disarmed, and at 900 the first one sounds.
					if (mService.isRouting() && isRingsEnabled() && ringsAlarm == 1) {
						if (ringOneSound && (mService.getGoalDistance() < firstRingDist)) {
							if (soundLoaded)
								soundPool.play(soundID, volume, volume, 1, 1, 1f);
							ringOneSound = false;

						}
						if (ringTwoSound && (mService.getGoalDistance() < secondRingDist)) {
							if (soundLoaded)
								soundPool.play(soundID, volume, volume, 1, 1, 1f);
							ringTwoSound = false;
						}
						if (ringThreeSound && (mService.getGoalDistance() < thirdRingDist)) {
							if (soundLoaded)
								soundPool.play(soundID, volume, volume, 1, 1, 1f);
							ringThreeSound = false;
						}
					}
				} catch (Exception e) {
					// Any exception, such as a ring or speed preference that does not parse as a
					// number, is printed and the update skipped, so the observer stays registered.
					e.printStackTrace();
				}
			}
		});

		// A false state means the position source lost its fix: a warning toast is shown and, when
		// alarms_alarm_gps is 1, the beep sample plays. Null and true states are ignored.
		this.dataViewModel.getConnState().observe(this, (state) -> {
			try {
				if (state != null && !state) {
					int gpsAlarm = preferences.getInt("alarms_alarm_gps", 0);
					if (gpsAlarm == 1) {
						if (soundLoaded)
							soundPool.play(soundAlarm2, volume, volume, 1, 1, 1f);
					}
					showToastWarning("SIN POSICI\u00d3N GPS!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});

		// Called when the service moves to a new goal: a visible map shows a bubble on that
		// routing point, and each ring is armed only if its radius is positive and the new goal
		// lies beyond it. Example: with rings 1852, 3704 and 5556 and a goal 4000 away, the first
		// two are armed and the third is not.
		this.dataViewModel.getGoalIndex().observe(this, (idx) -> {
			try {
				if (mService != null) {
					RoutingPoint rPoint = mService.getRoutingList().get(idx);
					MapFragment mapFragment =
							(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
					if (mapFragment != null && mapFragment.isVisible()) {
						mapFragment.showBubbleOnRoutePoint(rPoint);
					}

					double firstRingDist = Double.parseDouble(preferences.getString("rings_first_ring", getResources().getString(R.string.ring_first_dist_default))) * 1852;
					double secondRingDist = Double.parseDouble(preferences.getString("rings_second_ring", getResources().getString(R.string.ring_second_dist_default))) * 1852;
					double thirdRingDist = Double.parseDouble(preferences.getString("rings_third_ring", getResources().getString(R.string.ring_third_dist_default))) * 1852;

					if (mService.isRouting()) {
						if (mService.getGoalDistance() > firstRingDist && firstRingDist > 0)
							ringOneSound = true;
						else
							ringOneSound = false;

						if (mService.getGoalDistance() > secondRingDist && secondRingDist > 0)
							ringTwoSound = true;
						else
							ringTwoSound = false;

						if (mService.getGoalDistance() > thirdRingDist && thirdRingDist > 0)
							ringThreeSound = true;
						else
							ringThreeSound = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Show and hide the shared progress bar used by file copies and AIS buffering;
	 * isLoadingBarVisible is saved so a recreated activity shows it again.
	 */
	public void showLoadingBar() {
		this.loadingBar.setVisibility(View.VISIBLE);
	}

	public void hideLoadingBar() {
		this.loadingBar.setVisibility(View.GONE);
	}

	public boolean isLoadingBarVisible() {
		return this.loadingBar.getVisibility() == View.VISIBLE;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Syncs the drawer toggle icon with the drawer's open or closed state after the activity's
	 * restored state is applied.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.mNavigationDrawerFragment.getDrawerToggle().syncState();
	}

	/**
	 * Both right-drawer helpers ignore the call if the right drawer fragment was not found in the
	 * layout.
	 */
	public void openRightDrawer() {
		if (mRightDrawerFragment != null) {
			this.mRightDrawerFragment.openDrawer();
		}
	}

	public void closeRightDrawer() {
		if (mRightDrawerFragment != null) {
			this.mRightDrawerFragment.closeDrawer();
		}
	}

	/**
	 * Applies the saved brightness to this window only, not to the system setting; 0.6 is used
	 * when nothing has been saved yet, and onBrightnessClick writes the value.
	 */
	private void resetBrightness() {
		float focoValue = brightnessPrefs.getFloat(BRIGHTNESS_VALUE, 0.6f);
		WindowManager.LayoutParams layoutParams = ITripActivity.this.getWindow().getAttributes();
		layoutParams.screenBrightness = focoValue;
		ITripActivity.this.getWindow().setAttributes(layoutParams);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/* Service bindings */
	private void bindLocationService() {
		// The service is started before it is bound, as a foreground service from API 26, so it
		// keeps running after onDestroy unbinds it; the START action is passed in the intent.
		if (!mBound) {
			Intent intent = new Intent(this, LocationService.class);
			intent.setAction("START");
			if (Build.VERSION.SDK_INT >= 26) {
				startForegroundService(intent);
			} else {
				startService(intent);
			}
			bindService(intent, mConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * Saves GPS mode, AIS file name, loading bar visibility, last stamp, the open marker dialog's
	 * POI id and the positions of all AIS popups, which onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(BUNDLE_CURRENT_GPS_MODE, currentGpsMode);
		outState.putString(BUNDLE_CURRENT_AIS_FILENAME, currentAisFileName);
		outState.putBoolean(BUNDLE_LOADING_BAR_VISIBILITY, this.isLoadingBarVisible());
		outState.putString(BUNDLE_LAST_STAMP, lastStamp);
		MarkerBottomDialog markerDialog = (MarkerBottomDialog)
				this.getSupportFragmentManager().findFragmentByTag(MARKER_DIALOG_TAG);
		if (markerDialog != null) {
			outState.putInt(BUNDLE_POIID, markerDialog.getPoiId());
		}
		if (shipWindows != null && shipWindows.size() > 0) {
			// The map is flattened into three parallel arrays in iteration order; for example
			// popups for MMSI 111 at (40, 80) and 222 at (300, 90) give [111, 222], [40, 300] and
			// [80, 90]. The positions come from each content view's int[2] tag.
			int mmsiArray[] = new int[shipWindows.size()];
			int xArray[] = new int[shipWindows.size()];
			int yArray[] = new int[shipWindows.size()];
			int i = 0;
			Iterator it = shipWindows.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				mmsiArray[i] = (int) pair.getKey();
				PopupWindow shipWindow = (PopupWindow) pair.getValue();
				int[] results = (int[]) shipWindow.getContentView().getTag();
				xArray[i] = results[0];
				yArray[i] = results[1];
				i++;
			}
			outState.putIntArray(BUNDLE_MMSI_WINDOWS, mmsiArray);
			outState.putIntArray(BUNDLE_XPOS_WINDOWS, xArray);
			outState.putIntArray(BUNDLE_YPOS_WINDOWS, yArray);
		}
	}

	/**
	 * Releases the sound pool and unbinds; the service was also started, so unbinding leaves it
	 * running until the STOP intent sent from onBackPressed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundPool.release();
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	/**
	 * Copies the database file at a fixed app data path into Constants.APP_FOLDER as itrip.db,
	 * creating the folder first and transferring 1024 bytes at a time; an IOException is printed
	 * and the copy abandoned.
	 */
	private void exportDatabase() {

		try {
			InputStream myInput;
			String packageName = "ibc.mobile.itrip";
			String currentDBPath = "/data/data/" + packageName + "/databases/itrip.db";

			File currentDB = new File(currentDBPath);
			myInput = new FileInputStream(currentDB);

			File outFileName = new File(Constants.APP_FOLDER);

			outFileName.mkdirs();

			OutputStream myOutput = new FileOutputStream(new File(Constants.APP_FOLDER, "itrip.db"));
			byte[] buffer = new byte[1024];

			// transfer bytes from the inputfile to the outputfile
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close and clear the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * While the map is visible, back works as a two-press exit: the first press arms the flag and
	 * shows a hint, a second press within 2000 ms pauses the map, stops LocationService with a
	 * STOP intent and ends the process. On any other screen back returns to the map.
	 */
	@Override
	public void onBackPressed() {
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		if (mapFragment != null && mapFragment.isVisible()) {
			if (doubleBackToExitPressedOnce) {
				if (mapFragment != null && mapFragment.isVisible()) {
					mapFragment.onPause();
				}
				Intent intent = new Intent(this, LocationService.class);
				intent.setAction("STOP");
				stopService(intent);
				super.onBackPressed();
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			}

			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, getResources().getString(R.string.msg_press_back_again), Toast.LENGTH_SHORT).show();

			// Disarms the exit after 2000 ms so a later single press only shows the hint again.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		} else {
			// Selecting item 0 replaces the container with the map; executing pending transactions
			// makes the switch happen before this method returns.
			mNavigationDrawerFragment.selectItem(0);
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Deletes a directory tree depth-first, since a directory can only be removed once it is
	 * empty. A plain file passed in is left alone, and a null listing skips straight to deleting
	 * the folder itself.
	 */
	public void deleteFolder(File folder) {
		if (folder.isDirectory()) {
			File files[] = folder.listFiles();
			if (files != null) {
				for (File innerFile : files) {
					if (innerFile.isDirectory()) {
						deleteFolder(innerFile);
					} else {
						innerFile.delete();
					}
				}
			}
			folder.delete();
		}
	}

	/**
	 * Removes each of seven tagged fragments that is present, each in its own transaction; commits
	 * are asynchronous, so the fragments are gone only after the fragment manager runs them.
	 */
	public void removeFragments() {
		Fragment fragment = null;

		fragment = getSupportFragmentManager().findFragmentByTag(GRID_FRAGMENT_TAG);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}

		fragment = getSupportFragmentManager().findFragmentByTag(AIS_FRAGMENT_TAG);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}

		fragment = getSupportFragmentManager().findFragmentByTag(ROUTING_FRAGMENT_TAG);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}

		fragment = getSupportFragmentManager().findFragmentByTag(BASE_MAP_FRAGMENT_TAG);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}

		fragment = getSupportFragmentManager().findFragmentByTag(TRACKS_FRAGMENT_TAG);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}

		fragment = getSupportFragmentManager().findFragmentByTag(POIS_FRAGMENT_TAG);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}

		fragment = getSupportFragmentManager().findFragmentByTag(ROUTES_FRAGMENT_TAG);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}
	}

	/**
	 * Left drawer selection: positions 0 to 3 replace the container with the map, info grid,
	 * routing list or base map fragment, position 4 starts the QR web validation without changing
	 * the screen, and any other position shows a placeholder numbered position + 1. The right
	 * drawer is then unchecked so only one item looks selected.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getSupportFragmentManager();
		switch (position) {
			case 0:
				FragmentTransaction ft =
						fragmentManager.beginTransaction().replace(R.id.container, MapFragment.newInstance(),
								MAP_FRAGMENT_TAG);
				ft.commit();
				break;
			case 1:
				fragmentManager.beginTransaction()
						.replace(R.id.container, InfoFragment.newInstance(), GRID_FRAGMENT_TAG)
						.commit();
				break;
			case 2:
				fragmentManager.beginTransaction()
						.replace(R.id.container, RoutingListFragment.newInstance(), ROUTING_FRAGMENT_TAG)
						.commit();
				break;
			case 3:
				fragmentManager.beginTransaction()
						.replace(R.id.container, BaseMapFragment.newInstance(), BASE_MAP_FRAGMENT_TAG)
						.commit();
				break;
			case 4:
				launchQrWebValidation();
				break;
			default:
				fragmentManager.beginTransaction()
						.replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
						.commit();
				break;
		}
		if (mRightDrawerFragment != null) {
			mRightDrawerFragment.uncheckAll();
		}
	}

	/**
	 * Right drawer selection: 0 shows tracks, 1 points of interest, 2 routes, any other value a
	 * placeholder numbered position + 1; the left drawer is unchecked afterwards.
	 */
	@Override
	public void onRightDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getSupportFragmentManager();
		switch (position) {
			case 0:
				fragmentManager.beginTransaction()
						.replace(R.id.container, TracksFragment.newInstance(), TRACKS_FRAGMENT_TAG)
						.commit();
				break;
			case 1:
				fragmentManager.beginTransaction()
						.replace(R.id.container, PoisFragment.newInstance(), POIS_FRAGMENT_TAG)
						.commit();
				break;
			case 2:
				fragmentManager.beginTransaction()
						.replace(R.id.container, RoutesFragment.newInstance(), ROUTES_FRAGMENT_TAG)
						.commit();
				break;
			default:
				fragmentManager.beginTransaction()
						.replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
						.commit();
				break;
		}
		mNavigationDrawerFragment.uncheckAll();
	}

	/**
	 * Called by PlaceholderFragment.onAttach with its section number; numbers 1 to 5 set mTitle,
	 * which restoreActionBar puts on the action bar, and other numbers leave the title unchanged.
	 */
	public void onSectionAttached(int number) {
		switch (number) {
			case 1:
				mTitle = getString(R.string.title_map);
				break;
			case 2:
				mTitle = getString(R.string.title_boxes);
				break;
			case 3:
				mTitle = getString(R.string.title_ais);
				break;
			case 4:
				mTitle = getString(R.string.title_layers);
				break;
			case 5:
				mTitle = getString(R.string.title_routing);
				break;
		}
	}

	/**
	 * Shows mTitle in standard navigation mode, turning back on the title display that onCreate
	 * switched off.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	/**
	 * mainMenu is stored because the update*Menu helpers change item icons outside the menu
	 * callbacks.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.mainMenu = menu;
		getMenuInflater().inflate(R.menu.itrip, menu);
		return true;
	}

	/**
	 * Refreshes the GPS mode icon, recording icon and navigation items every time the menu is
	 * prepared, so they reflect the current state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		this.mainMenu = menu;
		MenuItem meteoroItem = mainMenu.findItem(R.id.action_determinantes);
		updateGpsModeMenu();
		updateRecMenu();
		updateNavMenu();

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Toolbar actions. Actions that reach the service do nothing until it is bound, and each GPS
	 * source action records its code in currentGpsMode and refreshes the menu icon and the map's
	 * AIS bar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_settings:
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(intent);
				return true;
			case R.id.action_map_file:
				startMapFilePicker();
				return true;
			case R.id.action_gpx:
				startGPXFilePicker();
				return true;
			case R.id.action_kml_tracks:
				startKMLFilePicker();
				return true;
			case R.id.action_kml_points:
				startKMLFilePicker();
				return true;
			// Toggles recording: starting adds the live tracking layer to a visible map and lights
			// the record icon; stopping removes the layer and opens the recorded-track dialog.
			case R.id.action_rec_track:
				if (mBound) {
					if (!mService.isTracking()) {
						mService.startTracking();
						MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
						if (mapFragment != null && mapFragment.isVisible()) {
							mapFragment.addTrackingLayer();
						}
						mainMenu.findItem(R.id.action_rec_track).setIcon(getDrawable(R.drawable.menu_rec_active));
						Toast.makeText(this, getResources().getString(R.string.msg_start_track), Toast.LENGTH_SHORT).show();
					} else {

						// Track id, vessel name and MMSI are read before the service stops
						// recording and passed to the recorded-track dialog.
						Integer trackId = mService.getTrackId();
						String vesselName = mService.getVesselName();
						Integer mmsiLabel = LocationService.getMmsi();
						mService.stopTracking();
						mainMenu.findItem(R.id.action_rec_track).setIcon(getDrawable(R.drawable.menu_rec));
						MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
						if (mapFragment != null && mapFragment.isVisible()) {
							mapFragment.removeTrackingLayer();
						}
						DialogFragment newFragment =
								TrackRecordedDialogFragment.newInstance(trackId, mmsiLabel, vesselName);
						newFragment.show(getSupportFragmentManager(), TRACK_RECORDED_DIALOG_TAG);
					}
				}
				return true;
			case R.id.action_nav_stop:
				stopNavigation();
				return true;
			// Bluetooth sources go through launchBluetoothIntent, which may first ask for
			// permission or for Bluetooth to be enabled; the mode changes only when the device
			// list returns in onActivityResult.
			case R.id.action_gps_mode_bluetooth:
				if (mBound) {
					launchBluetoothIntent(0);
				}
				return true;
			case R.id.action_gps_mode_gpsint:
				if (mBound) {
					mService.startGpsModeGpsInt();
					currentGpsMode = 1;
					updateGpsModeMenu();
					updateMapAisBarVisibility();
				}
				return true;
			case R.id.action_gps_mode_ais_bt:
				if (mBound) {
					launchBluetoothIntent(1);
				}
				return true;
			case R.id.action_gps_mode_ais_wifi:
				if (mBound) {
					DialogFragment newFragment = AisWiFiDialogFragment.newInstance();
					newFragment.show(getSupportFragmentManager(), AIS_WIFI_DIALOG_TAG);
				}
				return true;
			// The AIS simulator first asks for a file; simulation starts in CopyAisTask once the
			// file has been copied.
			case R.id.action_gps_mode_aissim:
				if (mBound) {
					startAisFilePicker();
				}
				return true;
			case R.id.action_gps_mode_ais_online:
				if (mBound) {
					mService.startGpsModeAisOnline();
					currentGpsMode = 9;
					updateGpsModeMenu();
					updateMapAisBarVisibility();
				}
				return true;
			case R.id.action_determinantes:
				Intent detIntent = new Intent(getApplicationContext(), DeterminantesActivity.class);
				startActivity(detIntent);
				return true;
			case R.id.action_nav_routing:
				mNavigationDrawerFragment.selectItem(2);
				return true;
			case R.id.action_nav_routes:
				mRightDrawerFragment.selectItem(2);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void onRouteListButtonClick() {
		mRightDrawerFragment.selectItem(2);
	}

	/**
	 * Opens the Bluetooth device list in up to three steps: missing permissions are requested
	 * first, a disabled adapter is asked to be enabled, and only then is the list opened. The
	 * first two steps resume through onRequestPermissionsResult and onActivityResult.
	 */
	private void launchBluetoothIntent(int btType) {
		// btType is kept so the permission and REQUEST_ENABLE_BT results can continue to the right
		// device picker. 0 means the GPS receiver and 1 means the AIS receiver.
		this.btType = btType;
		if (checkBluetoothPermissions()) {
			if (!mBtAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			} else {
				Intent serverIntent = new Intent(getApplicationContext(), BluetoothGPSList.class);
				if (btType == 0) {
					startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
				} else if (btType == 1) {
					startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_AIS);
				}
			}
		} else {
			requestBluetoothPermission();
		}
	}

	/**
	 * Both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted for this to return true.
	 */
	private boolean checkBluetoothPermissions() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
				== PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
						== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Both permissions are requested together under BLUETOOTH_SCAN_INTENT_ID; the answer arrives
	 * in onRequestPermissionsResult.
	 */
	private void requestBluetoothPermission() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) ==
				PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
						PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{
							Manifest.permission.BLUETOOTH_SCAN,
							Manifest.permission.BLUETOOTH_CONNECT},
					BLUETOOTH_SCAN_INTENT_ID);
		} else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.BLUETOOTH_SCAN,
							Manifest.permission.BLUETOOTH_CONNECT},
					BLUETOOTH_SCAN_INTENT_ID);
		}
	}

	private boolean checkCameraPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED;
	}

	private void requestCameraPermission() {
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.CAMERA},
				CAMERA_PERMISSION_INTENT);
	}

	/**
	 * Without the camera permission it is requested and this method runs again from
	 * onRequestPermissionsResult once granted; with it, a QR-only scan opens in
	 * CustomCaptureActivity and the result arrives in barcodeLauncher.
	 */
	private void launchQrWebValidation() {
		if (checkCameraPermission()) {
			ScanOptions options = new ScanOptions();
			options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
			options.setPrompt("Apunta al código QR para validar el acceso");
			options.setCameraId(0);
			options.setBeepEnabled(true);
			options.setBarcodeImageEnabled(true);
			options.setCaptureActivity(CustomCaptureActivity.class);
			barcodeLauncher.launch(options);
		} else {
			requestCameraPermission();
		}
	}

	/**
	 * Sends the stored email and the scanned token to the webLogin call of ISportRestApi, built
	 * with a Gson converter. The call is asynchronous; its outcome is only printed, and a response
	 * without a body is ignored.
	 */
	private void webLogin(String token) {
		String selfEmail = iTripPrefs.getString(EMAIL, "noowner@owner.example");
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("https://gis.app.example")
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		ISportRestApi restApi = retrofit.create(ISportRestApi.class);
		Call<WebLogin> call = restApi.webLogin(selfEmail, token);
		call.enqueue(new Callback<WebLogin>() {
			@Override
			public void onResponse(Call<WebLogin> call, Response<WebLogin> response) {
				WebLogin webLogin = response.body();
				if (webLogin != null) {
					if (webLogin.getSuccess()) {
						System.out.println("WEB LOGIN SUCCESSFUL");

					} else {
						System.out.println("WEB LOGIN FAILED: " + webLogin.getMessage());
					}
				}
			}

			@Override
			public void onFailure(Call<WebLogin> call, Throwable t) {
				System.out.println("WEB LOGIN  ERRORS");
			}
		});
	}

	/**
	 * Maps currentGpsMode to a toolbar icon tinted with colorOnSecondary; codes without an icon
	 * leave the current one. It runs through runOnUiThread so callers off the main thread can use
	 * it.
	 */
	private void updateGpsModeMenu() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Drawable d = null;
				switch (ITripActivity.this.currentGpsMode) {
					case 1:
						d = getDrawable(R.drawable.ic_baseline_gps_fixed_24);
						break;
					case 2:
						d = getDrawable(R.drawable.ic_baseline_bluetooth_24);
						break;
					case 3:
						d = getDrawable(R.drawable.ic_baseline_bluetooth_24);
						break;
					case 6:
						d = getDrawable(R.drawable.baseline_play_circle_24);
						break;
					case 7:
						d = getDrawable(R.drawable.ic_baseline_wifi_24);
						break;
					case 8:
						d = getDrawable(R.drawable.ic_baseline_usb_24);
						break;
					case 9:
						d = getDrawable(R.drawable.ic_baseline_online_prediction_24);
						break;
					case 10:
						d = getDrawable(R.drawable.ic_baseline_wifi_24);
						break;
					default:
						break;
				}
				if (d != null) {
					d.setTint(ContextCompat.getColor(getBaseContext(), R.color.colorOnSecondary));
					mainMenu.findItem(R.id.action_gps_mode).setIcon(d);
				}
			}
		});
	}

	/**
	 * Reads the recording state from DataViewModel rather than the service, so it works before the
	 * service is bound.
	 */
	private void updateRecMenu() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!dataViewModel.isTracking()) {
					mainMenu.findItem(R.id.action_rec_track).setIcon(getDrawable(R.drawable.menu_rec));
				} else {
					mainMenu.findItem(R.id.action_rec_track).setIcon(getDrawable(R.drawable.menu_rec_active));
				}
			}
		});
	}

	/**
	 * While routing, the nav icon is tinted with colorSecondary and the stop item shown; when not
	 * routing or not yet bound, the icon uses colorOnSecondary and stop is hidden.
	 */
	private void updateNavMenu() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mBound) {
					if (!mService.isRouting()) {
						PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
								ContextCompat.getColor(ITripActivity.this, R.color.colorOnSecondary),
								PorterDuff.Mode.SRC_IN);
						mainMenu.findItem(R.id.action_nav).getIcon().setColorFilter(colorFilter);
						mainMenu.findItem(R.id.action_nav_stop).setVisible(false);
					} else {
						PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
								ContextCompat.getColor(ITripActivity.this, R.color.colorSecondary),
								PorterDuff.Mode.SRC_IN);
						mainMenu.findItem(R.id.action_nav).getIcon().setColorFilter(colorFilter);
						mainMenu.findItem(R.id.action_nav_stop).setVisible(true);
					}
				} else {
					PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
							ContextCompat.getColor(ITripActivity.this, R.color.colorOnSecondary),
							PorterDuff.Mode.SRC_IN);
					mainMenu.findItem(R.id.action_nav).getIcon().setColorFilter(colorFilter);
					mainMenu.findItem(R.id.action_nav_stop).setVisible(false);
				}
			}
		});
	}

	private void startAisFilePicker() {
		Intent openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		openIntent.addCategory(Intent.CATEGORY_OPENABLE);
		openIntent.setType("application/*");
		openIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOWNLOADS);
		startActivityForResult(openIntent, SELECT_AIS_FILE);
	}

	/**
	 * This forwarder and the one below reach the map only when it is visible, so mode changes made
	 * from another screen do not touch its AIS bar.
	 */
	private void updateMapAisBarVisibility() {
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		if (mapFragment != null && mapFragment.isVisible()) {
			mapFragment.updateAisBarVisibility();
		}
	}

	private void setMapAisPlayTextView(String text) {
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		if (mapFragment != null && mapFragment.isVisible()) {
			mapFragment.setAisPlayTextView(text);
		}
	}

	private String getFilePathFromUri(Context context, Uri uri) {
		String filePath = null;
		if ("content".equals(uri.getScheme())) {
			String[] projection = {MediaStore.Files.FileColumns.DISPLAY_NAME};
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
					filePath = cursor.getString(columnIndex);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		if (filePath == null) {
			filePath = uri.toString();
		}
		return new File(filePath).getName();
	}

	/**
	 * Routes each returned result by request code; every branch requires RESULT_OK, so a cancelled
	 * picker or device list changes nothing.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {

			case SELECT_MAP_FILE:
				// When a new map file was selected copy it into the main directory
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						// The map file picker returns a file path in the selectedFile extra,
						// copied in the background by CopyMapTask.
						if (data.getStringExtra("selectedFile") != null) {
							String[] strParams = {data.getStringExtra("selectedFile")};
							new CopyMapTask().execute(strParams);
						}
					}
				}
				break;

			case SELECT_GPX_FILE:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						Uri inUri = data.getData();
						String gpxName = getFilePathFromUri(this, inUri);
						try {
							InputStream in = getContentResolver().openInputStream(inUri);
							String fileName = "";
							// The copy lands in TMP_FOLDER with an HHmmss prefix, so picks of the
							// same file in different seconds do not collide; for example 14:30:15
							// and route.gpx give 143015_route.gpx.
							SimpleDateFormat fileFormatter = new SimpleDateFormat("HHmmss");
							fileName = fileFormatter.format(new Date()) + "_" + gpxName;
							File outFile = new File(Constants.TMP_FOLDER, fileName);
							try (OutputStream out = new FileOutputStream(outFile)) {
								IOUtils.copy(in, out);
							} finally {
								in.close();
							}

							// The worker gets the set name custom_set, the copy's absolute path
							// and its modification time.
							Data workData = new Data.Builder()
									.putString("set_name", "custom_set")
									.putString("filepath", outFile.getAbsolutePath())
									.putLong("modified", outFile.lastModified())
									.build();
							OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GpxRoutesLoaderWorker.class)
									.setInputData(workData).build();
							// Work is unique per copied file name; cancelling and then enqueuing
							// with REPLACE leaves only the latest request for that name.
							WorkManager.getInstance(this).cancelUniqueWork(outFile.getName());
							WorkManager.getInstance(this).enqueueUniqueWork(outFile.getName(),
									ExistingWorkPolicy.REPLACE, request);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
				break;

			case SELECT_AIS_FILE:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						Uri contentUri = data.getData();
						new CopyAisTask().execute(contentUri);
					}
				}
				break;

			case SELECT_KML_FILE:
				// Importing KML to current track or point list
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						Uri contentUri = data.getData();
						new CopyKmlTask().execute(contentUri);
					}
				}
				break;

			// Bluetooth was enabled at the user's request; the device list opens with the request
			// code that matches btType, continuing launchBluetoothIntent.
			case REQUEST_ENABLE_BT:
				if (resultCode == Activity.RESULT_OK) {
					// Launch the device list to see devices and do scan
					Intent serverIntent = new Intent(getApplicationContext(), BluetoothGPSList.class);
					if (this.btType == 0) {
						startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
					} else if (this.btType == 1) {
						startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_AIS);
					}

				}
				break;

			// The device address from the list is stored through LocationService.setBtAddress
			// before the mode is started; code 2 here is Bluetooth GPS and 3 in the next case is
			// Bluetooth AIS.
			case REQUEST_CONNECT_DEVICE_SECURE:
				// When the device list returns with a device to connect
				if (resultCode == Activity.RESULT_OK && mBound) {
					String address = data.getExtras().getString(BluetoothGPSList.EXTRA_DEVICE_ADDRESS);
					LocationService.setBtAddress(address);
					mService.startGpsModeBluetooth();
					currentGpsMode = 2;
					updateGpsModeMenu();
					updateMapAisBarVisibility();
				}
				break;

			case REQUEST_CONNECT_DEVICE_AIS:
				// When the device list returns with a device to connect
				if (resultCode == Activity.RESULT_OK && mBound) {
					String address = data.getExtras().getString(BluetoothGPSList.EXTRA_DEVICE_ADDRESS);
					LocationService.setBtAddress(address);
					mService.startGpsModeAisBt();
					currentGpsMode = 3;
					updateGpsModeMenu();
					updateMapAisBarVisibility();
				}
				break;
		}
	}

	/**
	 * Only the first grant result is checked; a grant resumes the flow that asked (Bluetooth list
	 * or QR scan), and a denial shows a toast.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case BLUETOOTH_SCAN_INTENT_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					launchBluetoothIntent(btType);
				} else {
					Toast.makeText(this, "Permiso de escaneo Bluetooth denegado.", Toast.LENGTH_SHORT).show();
				}
				break;
			case CAMERA_PERMISSION_INTENT:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					launchQrWebValidation();
				} else {
					Toast.makeText(this, "Permiso de Camara denegado.", Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Screen density factor, for example 2.0 on a screen with twice the baseline pixel density.
	 */
	public float getScreenRatio() {
		return getResources().getDisplayMetrics().density;
	}

	/**
	 * Called by the confirmation dialog with the action id it was created with in onRouteDeleteAll
	 * or onTrackDeleteAll; the chosen action deletes through IbcProvider on both the parent and
	 * the point URI with no selection, and unknown ids do nothing.
	 */
	@Override
	public void onConfirmAction(int id) {
		switch (id) {
			case R.id.action_route_remove_all:
				getContentResolver().delete(IbcProvider.ROUTEPOINT_URI, null, null);
				getContentResolver().delete(IbcProvider.ROUTE_URI, null, null);
				break;
			case R.id.action_track_remove_all:
				getContentResolver().delete(IbcProvider.TRACK_URI, null, null);
				getContentResolver().delete(IbcProvider.TRACKPOINT_URI, null, null);
				break;
			default:
				break;
		}
	}

	@Override
	public void onProyectedDialogDismiss() {

	}

	/**
	 * Shares an exported POI KMZ: the file is exposed through FileProvider under the app's
	 * provider authority and sent with a plain-text summary; any failure is printed and nothing is
	 * shared.
	 */
	private void sharePoi(ExportedPois exportedPois) {
		try {
			File kmzFile = new File(exportedPois.getFilePath());
			Uri uri = FileProvider.getUriForFile(this, "ibc.mobile.sport.provider", kmzFile);
			String emailContent =
					"POIs Data:" + "\n" +
							"Title: " + exportedPois.getTitle() + "\n" +
							"Owner: " + exportedPois.getOwnerEmail() + "\n" +
							"Time: " + exportedPois.getStamp();

			shareKmz("POIs " + getResources().getString(R.string.app_name), emailContent, uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exports the chosen POIs in a worker under one fixed unique name, so a new request replaces
	 * any pending one; sharing itself happens when poisViewModel publishes share data, which the
	 * observer in onCreate passes to sharePoi.
	 */
	@Override
	public void onPoisLocalShare(int[] poiIds) {
		Data workData = new Data.Builder().putIntArray("poi_ids", poiIds).build();
		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PoisExportWorker.class)
				.setInputData(workData)
				.build();
		String poisTag = "pois_export_multiple";
		WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(poisTag);
		WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(poisTag,
				ExistingWorkPolicy.REPLACE, request);
	}

	/**
	 * Marks the POI as shown, switches to the map and runs pending transactions so the new
	 * MapFragment can be found at once, then centres on the POI and opens its marker dialog at the
	 * map centre.
	 */
	@Override
	public void onPoiGoTo(Integer poiId) {
		ContentValues values = new ContentValues();
		values.put("showing", 1);
		getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId.toString()), values, null, null);
		mNavigationDrawerFragment.selectItem(0);
		getSupportFragmentManager().executePendingTransactions();
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		mapFragment.snapToPoi(poiId);
		this.showMarkerDialog(poiId, mapFragment.getMapCenter());
	}

	@Override
	public void onPoiHide(Integer poiId) {
		ContentValues values = new ContentValues();
		values.put("showing", 0);
		getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId.toString()), values, null, null);
	}

	@Override
	public void onPoiShow(Integer poiId) {
		ContentValues values = new ContentValues();
		values.put("showing", 1);
		getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId.toString()), values, null, null);
	}

	/**
	 * Starts point navigation: clears the map's circle layers, ends any current navigation, reads
	 * the waypoint's latitude and longitude from the provider, starts routing in the service,
	 * marks the point shown and returns to the map with the focus marker and routing line.
	 */
	@Override
	public void onPoiNavIni(Integer poiId) {
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		if (mapFragment != null && mapFragment.isVisible()) {
			mapFragment.dropCircleLayers();

		}
		if (mService.isRouting()) {
			stopNavigation();
		}
		Cursor cursor = getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId),
				new String[]{"_id", "latitude", "longitude"}, null, null, null);
		cursor.moveToFirst();
		mService.startRoutingToPoint(poiId,
				new LatLong(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
						cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))));
		cursor.close();
		updateNavMenu();
		ContentValues values = new ContentValues();
		values.put("showing", 1);
		getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId), values, null, null);
		mNavigationDrawerFragment.selectItem(0);
		getSupportFragmentManager().executePendingTransactions();
		if (mapFragment != null && mapFragment.isVisible()) {
			mapFragment.showFocusMarker();
			mapFragment.showRoutingLine();
		}
		Toast.makeText(this, getResources().getString(R.string.msg_start_nav), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPoiNavEnd() {
		stopNavigation();
	}

	/**
	 * Any active navigation is stopped before the route starts, the route is marked shown, and the
	 * map is set to follow the position.
	 */
	@Override
	public void onRouteNavIni(int routeId, int direction) {
		if (mService.isRouting()) {
			stopNavigation();
		}
		mService.startRouting(routeId, 0, direction);
		updateNavMenu();
		ContentValues values = new ContentValues();
		values.put("showing", 1);
		getContentResolver().update(Uri.parse(IbcProvider.ROUTE_URI + "/" + Long.toString(routeId)), values, null, null);
		mNavigationDrawerFragment.selectItem(0);
		getSupportFragmentManager().executePendingTransactions();
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		mapFragment.enableSnapToLocation(true);
		Toast.makeText(this, getResources().getString(R.string.msg_start_nav), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRouteNavEnd() {
		stopNavigation();
	}

	/**
	 * Marks the route shown, switches to the map synchronously and centres on the route.
	 */
	@Override
	public void onRouteGoTo(Integer routeId) {
		ContentValues values = new ContentValues();
		values.put("showing", 1);
		getContentResolver().update(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId.toString()), values, null, null);
		mNavigationDrawerFragment.selectItem(0);
		getSupportFragmentManager().executePendingTransactions();
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		mapFragment.snapToRoute(routeId);
	}

	/**
	 * Deletion waits for confirmation; onConfirmAction does the work when the dialog answers with
	 * this action id.
	 */
	@Override
	public void onRouteDeleteAll() {
		DialogFragment confirmFragment =
				ConfirmActionDialogFragment.newInstance(R.id.action_route_remove_all,
						getResources().getString(R.string.msg_confirm_route_delete_all));
		confirmFragment.show(getSupportFragmentManager(), CONFIRM_ACTION_DIALOG_TAG);
	}

	@Override
	public void onRouteDelete(int routeId) {
		this.routesViewModel.deleteRoute(routeId);
	}

	public int getCurrentGpsMode() {
		return currentGpsMode;
	}

	public String getCurrentAisFileName() {
		return currentAisFileName;
	}

	/**
	 * Both picker callbacks forward their values to the AIS export dialog if it is still open;
	 * otherwise the values are dropped.
	 */
	@Override
	public void onAisExportDateSet(int year, int month, int day) {
		AisExportDialogFragment aisExportFragment =
				(AisExportDialogFragment) getSupportFragmentManager().findFragmentByTag(AIS_EXPORT_DIALOG_TAG);
		if (aisExportFragment != null) {
			aisExportFragment.updateDate(year, month, day);
		}

	}

	@Override
	public void onAisExportTimeSet(int hourOfDay, int minute) {
		AisExportDialogFragment aisExportFragment =
				(AisExportDialogFragment) getSupportFragmentManager().findFragmentByTag(AIS_EXPORT_DIALOG_TAG);
		if (aisExportFragment != null) {
			aisExportFragment.updateTime(hourOfDay, minute);
		}

	}

	/**
	 * Copies src to dst in 1024-byte blocks. The same-path check returns at once because opening
	 * the output stream would truncate the file before it is read.
	 */
	private boolean copyFile(File src, File dst) throws IOException {
		if (src.getAbsolutePath().toString().equals(dst.getAbsolutePath().toString())) {
			return true;
		}
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		byte[] buff = new byte[1024];
		int len;
		while ((len = in.read(buff)) > 0) {
			out.write(buff, 0, len);
		}
		in.close();
		out.close();
		return true;
	}

	/**
	 * Copies a picked map file into the Nautic folder under the app's files directory off the main
	 * thread, then records it in the maps table and rebuilds the map. The loading bar is shown
	 * before and hidden after, whatever the result.
	 */
	private class CopyMapTask extends AsyncTask<String, Void, Boolean> {
		private File srcFile;
		private File dstFile;

		@Override
		protected void onPreExecute() {
			loadingBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = true;
			try {
				// First copy selected map file to the chart folder that the map draws from
				srcFile = new File(params[0]);
				// A name clash gets an HHmmss prefix: copying chart.map at 14:30:15 when chart.map
				// already exists gives 143015_chart.map.
				dstFile =
						new File(getFilesDir() + "/Nautic", srcFile.getName());
				// A time prefix is added only when a map with the same name already exists in the
				// chart folder.
				if (dstFile.exists()) {
					String datetime = "";
					SimpleDateFormat fileFormatter = new SimpleDateFormat("HHmmss");
					datetime = fileFormatter.format(new Date());
					dstFile = new File(getFilesDir() + "/Nautic",
							datetime + "_" + srcFile.getName());
				}
				result = copyFile(srcFile, dstFile);
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		/**
		 * On success the new map row stores name, size in bytes, a yyyy-MM-dd stamp from the
		 * file's modification time and showing = 1, then onMapFragmentRefresh recreates a visible
		 * map so it draws the new chart.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			loadingBar.setVisibility(View.GONE);
			if (result) {
				ContentValues values = new ContentValues();
				values.put("name", dstFile.getName());
				values.put("size", dstFile.length());
				values.put("stamp", new SimpleDateFormat("yyyy-MM-dd").format(dstFile.lastModified()));
				values.put("downloaded", 0);
				values.put("download_id", 0);
				values.put("showing", 1);
				getContentResolver().insert(IbcProvider.MAP_URI, values);
				onMapFragmentRefresh();
			}
		}
	}

	/**
	 * Copies a picked KML or KMZ document into TMP_FOLDER under an HHmmss-prefixed name, then
	 * importKml queues the parse on the main thread; a failed copy imports nothing.
	 */
	private class CopyKmlTask extends AsyncTask<Uri, Void, Boolean> {
		private File dstFile;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Uri... params) {
			boolean result = true;
			try {
				Uri inUri = params[0];
				String kmlName = getFilePathFromUri(ITripActivity.this, inUri);
				InputStream in = getContentResolver().openInputStream(inUri);
				String fileName = "";
				SimpleDateFormat fileFormatter = new SimpleDateFormat("HHmmss");
				fileName = fileFormatter.format(new Date()) + "_" + kmlName;
				dstFile = new File(Constants.TMP_FOLDER, fileName);
				try (OutputStream out = new FileOutputStream(dstFile)) {
					IOUtils.copy(in, out);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				importKml(dstFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Copies a picked AIS file into the external cache directory and, if the service is bound,
	 * starts simulation from it as mode 6.
	 */
	private class CopyAisTask extends AsyncTask<Uri, Void, Boolean> {
		private File dstFile;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Uri... params) {
			boolean result = true;
			try {
				Uri contentUri = params[0];
				String aisName = getFilePathFromUri(ITripActivity.this, contentUri);
				InputStream in = getContentResolver().openInputStream(contentUri);
				// The copy keeps the picked name: the simulator looks for the .tim of that name
				String fileName = aisName;
				dstFile = new File(getExternalCacheDir(), fileName);
				try (OutputStream out = new FileOutputStream(dstFile)) {
					IOUtils.copy(in, out);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// The path is recorded even when unbound, so getCurrentAisFileName and the saved
				// state still see it.
				currentAisFileName = dstFile.getAbsolutePath();
				if (mBound) {
					showLoadingBar();
					setMapAisPlayTextView(getResources().getString(R.string.label_buffering));
					mService.startGpsModeAisSim(currentAisFileName, 0);
					currentGpsMode = 6;
					updateGpsModeMenu();
					updateMapAisBarVisibility();
				}
			}
		}
	}

	/**
	 * Queues KmlLoaderWorker for a copied file. With the POI list visible only points are
	 * imported, with the track list visible only lines, otherwise both; the track check comes
	 * last, so it wins if both report visible. Work is unique per file path.
	 */
	private void importKml(String kmlFile) {
		String owner = "noowner@owner.example";
		boolean points = true;
		boolean tracks = true;
		PoisFragment wptFragment =
				(PoisFragment) getSupportFragmentManager().findFragmentByTag(POIS_FRAGMENT_TAG);
		if (wptFragment != null && wptFragment.isVisible()) {
			// Add points only
			points = true;
			tracks = false;
		}
		TracksFragment trackFragment =
				(TracksFragment) getSupportFragmentManager().findFragmentByTag(TRACKS_FRAGMENT_TAG);
		if (trackFragment != null && trackFragment.isVisible()) {
			// Add tracks only
			points = false;
			tracks = true;
		}

		Data workData = new Data.Builder()
				.putString("owner", owner)
				.putString("filepath", kmlFile)
				.putBoolean("points", points)
				.putBoolean("lines", tracks)
				.putInt("backup_id", 0)
				.putInt("scope", -1)
				.build();
		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(KmlLoaderWorker.class)
				.setInputData(workData).build();
		WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(kmlFile);
		WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(kmlFile,
				ExistingWorkPolicy.REPLACE, request);
	}

	/**
	 * True when a running process named after this package has foreground importance; a null
	 * process list counts as not in the foreground.
	 */
	public static boolean isAppInForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		if (runningProcesses == null) { // A null list of processes can be returned at times.
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
			if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				if (process.processName.equals(packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * False while the service is not bound.
	 */
	public boolean isTracking() {
		boolean result = false;
		if (mBound) {
			if (mService.isTracking()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		// The binder is LocationService's local binder, so the service object is used directly;
		// mService is assigned before mBound becomes true, so a true mBound comes with a service.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to LocationService, cast the IBinder and get
			// LocationService instance
			LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
		}

		// Disconnection clears only mBound, so mService keeps its last reference but every guarded
		// call stops using it.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;

		}
	};

	public void requestPermissions(Activity activity) {
	}

	/**
	 * Replaces any open ship dialog in the same transaction and passes the vessel's MMSI as the
	 * mmsi argument.
	 */
	public void showAisShipDialog(int mmsi) {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(SHIP_DIALOG_TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		// Create and show the dialog.
		DialogFragment shipDialogFragment = ShipDialogFragment.newInstance();
		Bundle dialogBundle = new Bundle();
		dialogBundle.putInt("mmsi", mmsi);
		shipDialogFragment.setArguments(dialogBundle);
		shipDialogFragment.show(ft, SHIP_DIALOG_TAG);
	}

	/**
	 * Hide and show act on the dialog window only, so the fragment and its state stay in place and
	 * reShowAisShipDialog can bring it back.
	 */
	public void hideAisShipDialog() {
		Fragment prev = getSupportFragmentManager().findFragmentByTag(SHIP_DIALOG_TAG);
		if (prev != null) {
			((DialogFragment) prev).getDialog().hide();
		}

	}

	public void reShowAisShipDialog() {
		Fragment prev = getSupportFragmentManager().findFragmentByTag(SHIP_DIALOG_TAG);
		if (prev != null) {
			((DialogFragment) prev).getDialog().show();
		}
	}

	public Map<Integer, PopupWindow> getShipWindows() {
		return this.shipWindows;
	}

	/**
	 * Shows the floating info popup for one vessel, creating it the first time. The popup is
	 * cached in shipWindows, so buttons are wired only once; later calls reuse the cached view,
	 * show it at the centre of the container if hidden, reset its drag handler and position tag,
	 * mark the vessel starred and refresh its values.
	 */
	public void createAisWindow(final Integer mmsi) {
		LayoutInflater layoutInflater
				= (LayoutInflater) getBaseContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		View popupView;
		if (shipWindows.get(mmsi) == null) {
			String fontSize = preferences.getString("aisFontSize",
					getString(R.string.pref_aisfontsize_default));
			// The default aisFontSize uses the small layout; any other value uses the full ship
			// layout.
			if (fontSize.equals(getString(R.string.pref_aisfontsize_default))) {
				popupView = layoutInflater.inflate(R.layout.fragment_dialog_ais_small, null);
			} else {
				popupView = layoutInflater.inflate(R.layout.fragment_dialog_ais_ship, null);
			}
			shipWindows.put(mmsi, new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			final LinearLayout moreLayout = (LinearLayout) popupView.findViewById(R.id.moreLayout);
			ImageView closeButton = (ImageView) popupView.findViewById(R.id.infoCloseButton);
			ImageView moreButton = (ImageView) popupView.findViewById(R.id.moreButton);
			ImageView snapButton = (ImageView) popupView.findViewById(R.id.snapToTargetButton);
			ImageView recButton = (ImageView) popupView.findViewById(R.id.recTargetButton);
			TextView meetingTextView = (TextView) popupView.findViewById(R.id.meetingTextView);

			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ITripActivity.this.dismissAisWindow(mmsi);
				}
			});

			moreButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (moreLayout.getVisibility() == View.GONE) {
						moreLayout.setVisibility(View.VISIBLE);
					} else {
						moreLayout.setVisibility(View.GONE);
					}
				}
			});

			meetingTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MeetingPoint meetingPoint = (MeetingPoint) v.getTag();
					MapFragment mapFragment =
							(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
					if (mapFragment != null && mapFragment.isVisible()) {
						mapFragment.snapToMeetingOvertakePoint(meetingPoint);
					}
				}
			});

			snapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MapFragment mapFragment =
							(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
					if (mapFragment != null && mapFragment.isVisible()) {
						mapFragment.snapToAisShip(mmsi);
					}
				}
			});

			// Toggles recording of this vessel: the service's tracked map (MMSI to track id) tells
			// whether it is already recorded. Starting adds a tracked layer and lights the icon;
			// stopping removes the layer and opens the recorded-track dialog with that track id
			// and the vessel name, or notAvailable when the name is empty.
			recButton.setOnClickListener(v -> {
						if (mBound) {
							Integer theMmsi = mmsi;
							boolean isTracked = false;
							Integer trackId = -1;
							Map<Integer, Integer> mmsiMap = mService.getTrackedMmsi();
							for (Map.Entry<Integer, Integer> tmPair : mmsiMap.entrySet()) {
								Integer trackedMmsi = tmPair.getKey();
								if (theMmsi.equals(trackedMmsi)) {
									trackId = tmPair.getValue();
									isTracked = true;
								}
							}
							if (!isTracked) {
								MapFragment mapFragment =
										(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
								if (mapFragment != null && mapFragment.isVisible()) {
									mapFragment.addTrackedLayer(mmsi);
								}
								mService.startTracking(mmsi);
								recButton.setImageDrawable(getDrawable(R.drawable.menu_rec_active));
							} else {
								AisVesselModel vesselModel = mService.getAisMap().get(theMmsi);
								String vesselName = "";

								if (!vesselModel.vessel_name.equals("")) {
									vesselName = vesselModel.vessel_name;
								} else {
									vesselName = "notAvailable";
								}
								MapFragment mapFragment =
										(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
								if (mapFragment != null && mapFragment.isVisible()) {
									mapFragment.removeTrackedLayer(mmsi);
								}
								mService.stopTracking(mmsi);

								recButton.setImageDrawable(getDrawable(R.drawable.menu_rec));
								DialogFragment newFragment =
										TrackRecordedDialogFragment.newInstance(trackId, theMmsi, vesselName);
								newFragment.show(getSupportFragmentManager(), TRACK_RECORDED_DIALOG_TAG);
							}
						}
					}
			);

		} else {
			popupView = shipWindows.get(mmsi).getContentView();
		}
		if (!shipWindows.get(mmsi).isShowing()) {
			shipWindows.get(mmsi).showAtLocation(container,
					Gravity.NO_GRAVITY, container.getWidth() / 2, container.getHeight() / 2);
		}

		// Makes the popup draggable. ACTION_DOWN stores the touch offset inside the popup,
		// ACTION_MOVE places the popup at the raw finger position minus that offset, and ACTION_UP
		// stores the popup's screen position as the view tag. Example: touch at (20, 15), finger
		// at (300, 500) moves the popup to (280, 485).
		popupView.setOnTouchListener(new View.OnTouchListener() {
			int orgX, orgY;
			int offsetX, offsetY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						orgX = (int) event.getX();
						orgY = (int) event.getY();
						break;
					case MotionEvent.ACTION_MOVE:
						offsetX = (int) event.getRawX() - orgX;
						offsetY = (int) event.getRawY() - orgY;
						shipWindows.get(mmsi).update(offsetX, offsetY, -1, -1, true);
						break;
					case MotionEvent.ACTION_UP:
						int[] results = new int[2];
						shipWindows.get(mmsi).getContentView().getLocationOnScreen(results);
						v.setTag(results);
						break;
				}
				return true;
			}
		});
		// The tag is seeded right after showing, so a popup that is never dragged still has a
		// position to save and restore.
		int[] results = new int[2];
		shipWindows.get(mmsi).getContentView().getLocationOnScreen(results);
		popupView.setTag(results);
		// Starring the vessel in the service's AIS map marks it as having an open popup;
		// dismissAisWindow resets it to 0.
		if (mBound) {
			AisVesselModel vessel = mService.getAisMap().get(mmsi);
			vessel.starred = 1;
			refreshAisWindow(vessel);
		}
	}

	/**
	 * Rebuilds popups from the parallel arrays saved in onSaveInstanceState, wiring the same
	 * buttons as createAisWindow. Each popup is shown at its saved x and y, but only while the map
	 * is visible; others stay in shipWindows for reShowAisWindows. Unlike createAisWindow, it does
	 * not change the vessel's starred flag.
	 */
	public void reCreateAisWindows(final int[] mmsiArray, final int[] xArray, final int[] yArray) {
		LayoutInflater layoutInflater
				= (LayoutInflater) getBaseContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < mmsiArray.length; i++) {
			final int mmsi = mmsiArray[i];
			final int xPos = xArray[i];
			final int yPos = yArray[i];
			View popupView;
			if (shipWindows.get(mmsi) == null) {
				String fontSize = preferences.getString("aisFontSize",
						getString(R.string.pref_aisfontsize_default));
				if (fontSize.equals(getString(R.string.pref_aisfontsize_default))) {
					popupView = layoutInflater.inflate(R.layout.fragment_dialog_ais_small, null);
				} else {
					popupView = layoutInflater.inflate(R.layout.fragment_dialog_ais_ship, null);
				}
				shipWindows.put(mmsi, new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				final LinearLayout moreLayout = (LinearLayout) popupView.findViewById(R.id.moreLayout);
				ImageView closeButton = (ImageView) popupView.findViewById(R.id.infoCloseButton);
				ImageView moreButton = (ImageView) popupView.findViewById(R.id.moreButton);
				ImageView snapButton = (ImageView) popupView.findViewById(R.id.snapToTargetButton);
				ImageView recButton = (ImageView) popupView.findViewById(R.id.recTargetButton);
				// A vessel already recorded by the service gets the active record icon, since the
				// new view starts with the default one.
				if (mBound) {
					Integer myMmsi = mmsi;
					Map<Integer, Integer> mmsiMap = mService.getTrackedMmsi();
					for (Map.Entry<Integer, Integer> tmPair : mmsiMap.entrySet()) {
						Integer trackMmsi = tmPair.getKey();
						if (myMmsi.equals(trackMmsi)) {
							recButton.setImageDrawable(getDrawable(R.drawable.menu_rec_active));
						}
					}
				}
				TextView meetingTextView = (TextView) popupView.findViewById(R.id.meetingTextView);

				closeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ITripActivity.this.dismissAisWindow(mmsi);
					}
				});

				moreButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (moreLayout.getVisibility() == View.GONE) {
							moreLayout.setVisibility(View.VISIBLE);
						} else {
							moreLayout.setVisibility(View.GONE);
						}
					}
				});

				snapButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MapFragment mapFragment =
								(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
						if (mapFragment != null && mapFragment.isVisible()) {
							mapFragment.snapToAisShip(mmsi);
						}
					}
				});

				recButton.setOnClickListener(v -> {
							if (mBound) {
								Integer theMmsi = mmsi;
								boolean isTracked = false;
								Integer trackId = -1;
								Map<Integer, Integer> mmsiMap = mService.getTrackedMmsi();
								for (Map.Entry<Integer, Integer> tmPair : mmsiMap.entrySet()) {
									Integer trackedMmsi = tmPair.getKey();
									if (theMmsi.equals(trackedMmsi)) {
										trackId = tmPair.getValue();
										isTracked = true;
									}
								}
								if (!isTracked) {
									MapFragment mapFragment =
											(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
									if (mapFragment != null && mapFragment.isVisible()) {
										mapFragment.addTrackedLayer(mmsi);
									}
									mService.startTracking(mmsi);
									recButton.setImageDrawable(getDrawable(R.drawable.menu_rec_active));
								} else {
									AisVesselModel vesselModel = mService.getAisMap().get(mmsi);
									String vesselName = "";

									if (!vesselModel.vessel_name.equals("")) {
										vesselName = vesselModel.vessel_name;
									} else {
										vesselName = "notAvailable";
									}
									MapFragment mapFragment =
											(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
									if (mapFragment != null && mapFragment.isVisible()) {
										mapFragment.removeTrackedLayer(mmsi);
									}
									mService.stopTracking(mmsi);

									recButton.setImageDrawable(getDrawable(R.drawable.menu_rec));
									DialogFragment newFragment =
											TrackRecordedDialogFragment.newInstance(trackId, mmsi, vesselName);
									newFragment.show(getSupportFragmentManager(), TRACK_RECORDED_DIALOG_TAG);
								}
							}
						}
				);

				meetingTextView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MeetingPoint meetingPoint = (MeetingPoint) v.getTag();
						MapFragment mapFragment =
								(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
						if (mapFragment != null && mapFragment.isVisible()) {
							mapFragment.snapToMeetingOvertakePoint(meetingPoint);
						}
					}
				});

			} else {
				popupView = shipWindows.get(mmsi).getContentView();
			}
			MapFragment mapFragment =
					(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
			if (mapFragment != null && mapFragment.isVisible() && !shipWindows.get(mmsi).isShowing()) {
				shipWindows.get(mmsi).showAtLocation(container,
						Gravity.NO_GRAVITY, xPos, yPos);
			}

			popupView.setOnTouchListener(new View.OnTouchListener() {
				int orgX, orgY;
				int offsetX, offsetY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							orgX = (int) event.getX();
							orgY = (int) event.getY();
							break;
						case MotionEvent.ACTION_MOVE:
							offsetX = (int) event.getRawX() - orgX;
							offsetY = (int) event.getRawY() - orgY;
							shipWindows.get(mmsi).update(offsetX, offsetY, -1, -1, true);
							break;
						case MotionEvent.ACTION_UP:
							int[] results = new int[2];
							shipWindows.get(mmsi).getContentView().getLocationOnScreen(results);
							v.setTag(results);
							break;
					}
					return true;
				}
			});
			int[] results = new int[2];
			shipWindows.get(mmsi).getContentView().getLocationOnScreen(results);
			popupView.setTag(results);
			if (mBound) {
				AisVesselModel vessel = mService.getAisMap().get(mmsi);
				refreshAisWindow(vessel);
			}
		}
	}

	/**
	 * Closes and forgets a vessel's popup, clears its starred flag when bound and removes its
	 * meeting marker from a visible map; an MMSI without a popup does nothing.
	 */
	public void dismissAisWindow(final Integer mmsi) {
		if (shipWindows != null && shipWindows.get(mmsi) != null) {
			if (shipWindows.get(mmsi).isShowing()) {
				shipWindows.get(mmsi).dismiss();
			}
			shipWindows.remove(mmsi);
			if (mBound) {
				AisVesselModel vessel = mService.getAisMap().get(mmsi);
				vessel.starred = 0;
			}
			MapFragment mapFragment =
					(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
			if (mapFragment != null && mapFragment.isVisible()) {
				mapFragment.dropMeetingMarker(mmsi);
			}
		}
	}

	/**
	 * Fills a vessel's popup from the vessel model; the popup must already exist in shipWindows
	 * under that MMSI. Distances and speeds follow the measure unit preference, and missing data
	 * is shown as N/D.
	 */
	public void refreshAisWindow(AisVesselModel vessel) {
		View view = shipWindows.get((int) vessel.mmsi).getContentView();
		TextView mixedView = (TextView) view.findViewById(R.id.mixedView);
		TextView velView = (TextView) view.findViewById(R.id.velView);
		TextView distView = (TextView) view.findViewById(R.id.distView);
		TextView brgView = (TextView) view.findViewById(R.id.couView);
		TextView cogView = (TextView) view.findViewById(R.id.rumboView);
		TextView callView = (TextView) view.findViewById(R.id.callView);
		TextView lengthView = (TextView) view.findViewById(R.id.shipLengthView);
		TextView sleeveView = (TextView) view.findViewById(R.id.shipSleeveView);
		TextView draughtView = (TextView) view.findViewById(R.id.draughtView);
		TextView hdgView = (TextView) view.findViewById(R.id.hdgView);
		TextView cpaView = (TextView) view.findViewById(R.id.cpaView);
		TextView tcpaView = (TextView) view.findViewById(R.id.tcpaView);

		LinearLayout meetingLayout = (LinearLayout) view.findViewById(R.id.meetingLayout);
		TextView meetingLabelView = (TextView) view.findViewById(R.id.meetingLabelView);
		TextView meetingTextView = (TextView) view.findViewById(R.id.meetingTextView);

		// The title is the trimmed vessel name, or the MMSI when the name is null or blank, or
		// empty if both are missing.
		mixedView.setText(vessel.vessel_name != null && !vessel.vessel_name.trim().isEmpty() ? vessel.vessel_name.trim().toString() : vessel.mmsi != null ? vessel.mmsi.toString() : "");

		distView.setText(FormatUtils.formatDistance(vessel.distanceTo,
				preferences.getString(MEASURE_UNIT, getString(R.string.pref_measure_unit_default))));

		brgView.setText(FormatUtils.formatBearing(vessel.bearingTo));

		cogView.setText(FormatUtils.formatBearing(vessel.course));

		velView.setText(FormatUtils.formatSpeed(vessel.speed,
				preferences.getString(MEASURE_UNIT, getString(R.string.pref_measure_unit_default))));

		callView.setText(vessel.call_sign != null ? vessel.call_sign : "N/D");
		// Length and beam are sums of the antenna offsets: to_bow 30 and to_stern 12 give 42,
		// to_port 5 and to_starboard 7 give 12; either side missing gives N/D.
		lengthView.setText(vessel.to_bow != null && vessel.to_stern != null ? Integer.toString(vessel.to_bow + vessel.to_stern) : "N/D");
		sleeveView.setText(vessel.to_port != null && vessel.to_starboard != null ? Integer.toString(vessel.to_port + vessel.to_starboard) : "N/D");
		draughtView.setText(vessel.draught != null ? vessel.draught.toString() : "N/D");
		// A heading of 511 is shown as N/D, like a missing one; any other value gets a degree
		// sign.
		hdgView.setText(vessel.heading != null && vessel.heading != 511 ? vessel.heading.toString() + "°" : "N/D");

		// CPA needs both positions: a latitude of 91 or a longitude of 181 on either side is
		// treated as absent and clears the CPA fields.
		if (mBound) {
			if (mService.getLatitude() != 91d && mService.getLongitude() != 181d &&
					vessel.latitude != 91d && vessel.longitude != 181d) {
				// Each track is its position plus the point reached after speed × 1852 / 3600
				// along its course, one second of travel in metres when speed is in knots; for
				// example 10 gives about 5.14. A null vessel speed counts as 0.
				LatLong selfDestLatLong = MapUtils.getDestinationPoint(
						new LatLong(mService.getLatitude(), mService.getLongitude()),
						mService.getBearing(), ((mService.getSpeed() * 1852d) / 60) / 60);
				LatLong vesselDestLatLong = MapUtils.getDestinationPoint(
						new LatLong(vessel.latitude, vessel.longitude), vessel.course,
						(((vessel.speed != null ? vessel.speed : 0D) * 1852d) / 60) / 60);
				// All four points are projected into EPSG:3857 plane coordinates so the difference
				// of each pair is a flat velocity vector for CPACalc.
				Projection projection = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:3857");
				Point2D.Double vesselPoint = projection.transform(new Point2D.Double(vessel.longitude, vessel.latitude), new Point2D.Double(0, 0));
				Point2D.Double vesselDestPoint = projection.transform(new Point2D.Double(vesselDestLatLong.longitude, vesselDestLatLong.latitude), new Point2D.Double(0, 0));
				Point2D.Double selfPoint = projection.transform(new Point2D.Double(mService.getLongitude(), mService.getLatitude()), new Point2D.Double(0, 0));
				Point2D.Double selfDestPoint = projection.transform(new Point2D.Double(selfDestLatLong.longitude, selfDestLatLong.latitude), new Point2D.Double(0, 0));
				Vector selfV = new Vector((float) (selfDestPoint.x - selfPoint.x), (float) (selfDestPoint.y - selfPoint.y));
				Vector vesselV = new Vector((float) (vesselDestPoint.x - vesselPoint.x), (float) (vesselDestPoint.y - vesselPoint.y));
				Track selfTrack = new Track(new Point((float) selfPoint.x, (float) selfPoint.y), selfV);
				Track vesselTrack = new Track(new Point((float) vesselPoint.x, (float) vesselPoint.y), vesselV);
				// CPACalc returns the time to closest approach in the vectors' time unit, seconds
				// here, and the distance at that time.
				float cpaTime = CPACalc.cpa_time(selfTrack, vesselTrack);
				float cpaDistance = CPACalc.cpa_distance(selfTrack, vesselTrack);
				// The seconds are split into hours, minutes and seconds: 5025 gives 1.3958 h, so
				// 01, then 23.75 min so 23, then 45 s, shown as 01:23:45.
				double cpaTimeHours = cpaTime / 3600.0;
				long h = (long) cpaTimeHours;
				double decmin = (cpaTimeHours - h) * 60;
				long m = (long) decmin;
				double decseg = (decmin - m) * 60;
				long s = (long) decseg;
				String cpaTimeString = "";
				// A negative time means the closest point is already passed; both the time and
				// distance then show the msg_cpa_already text.
				if (cpaTime >= 0) {

					cpaTimeString = String.format("%02d", (int) h) + ":" + String.format("%02d", (int) m) + ":" + String.format("%02d", (int) s);
				} else {
					cpaTimeString = getResources().getString(R.string.msg_cpa_already);
				}
				tcpaView.setText(cpaTimeString);
				String cpaDistanceString = "";
				if (cpaTime >= 0) {
					// The distance is rounded half up to whole metres, for example 1234.5 gives
					// 1235m.
					cpaDistanceString = new BigDecimal(cpaDistance).setScale(0, BigDecimal.ROUND_HALF_UP).toString() + "m";
				} else {
					cpaDistanceString = getResources().getString(R.string.msg_cpa_already);
				}
				cpaView.setText(cpaDistanceString);

				// A meeting point shows its row: type 0 is labelled as a meeting, type 1 as an
				// overtaking, and the text names the base and end points; the point is kept as the
				// view tag for the click handler that snaps the map to it.
				if (vessel.meetingPoint != null) {
					meetingLayout.setVisibility(View.VISIBLE);
					meetingTextView.setTag(vessel.meetingPoint);
					if (vessel.meetingPoint.getType() == 0) {
						meetingLabelView.setText(getResources().getString(R.string.label_meeting));
					} else if (vessel.meetingPoint.getType() == 1) {
						meetingLabelView.setText(getResources().getString(R.string.label_overtaking));
					}
					meetingTextView.setText(vessel.meetingPoint.basePoint.name + " -> " + vessel.meetingPoint.endPoint.name);
				} else {
					meetingLayout.setVisibility(View.GONE);
				}
			} else {
				tcpaView.setText("");
				cpaView.setText("");
			}
		}

	}

	/**
	 * Dismisses every popup but keeps it in shipWindows with its position tag, so reShowAisWindows
	 * can show it again.
	 */
	public void hideAisWindows() {
		if (shipWindows != null) {
			Iterator it = shipWindows.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				PopupWindow shipWindow = (PopupWindow) pair.getValue();
				if (shipWindow.isShowing()) {
					shipWindow.dismiss();
				}
			}
		}
	}

	/**
	 * Shows each hidden popup again at the x and y stored in its content view tag.
	 */
	public void reShowAisWindows() {
		if (shipWindows != null && shipWindows.size() > 0) {
			Iterator it = shipWindows.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				PopupWindow shipWindow = (PopupWindow) pair.getValue();
				if (!shipWindow.isShowing()) {
					int[] results = (int[]) shipWindow.getContentView().getTag();
					shipWindow.showAtLocation(container,
							Gravity.NO_GRAVITY, results[0], results[1]);
				}
			}
		}
	}

	/**
	 * Protocol 0 connects through startGpsModeAisWifi as mode 7; any other value uses
	 * startGpsModeAisUdp as mode 10. Menu refresh errors are printed so the started connection is
	 * kept.
	 */
	@Override
	public void onAisWifiConnect(final String address, final String port, final WifiAISManager.AISMode aisMode, Integer protocol) {
		if (mBound) {
			if (protocol.equals(0)) {
				mService.startGpsModeAisWifi(address, port, aisMode, false);
				currentGpsMode = 7;
			} else {
				mService.startGpsModeAisUdp(address, port, aisMode, false);
				currentGpsMode = 10;
			}

			try {
				updateGpsModeMenu();
				updateMapAisBarVisibility();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Toggles a vessel's popup from the AIS list: an existing one is dismissed; otherwise it is
	 * created and then every popup is hidden, which keeps them registered for reShowAisWindows.
	 */
	@Override
	public void onAisRowStarClick(Integer mmsi) {
		if (shipWindows != null) {
			if (shipWindows.get(mmsi) != null) {
				dismissAisWindow(mmsi);
			} else {
				createAisWindow(mmsi);
				hideAisWindows();
			}
		}
	}

	/**
	 * Makes sure the map exists, switching to it synchronously if needed, then creates the popup
	 * and centres on the ship only when no popup exists for that vessel yet.
	 */
	@Override
	public void onAisRowSnapClick(Integer mmsi) {
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);

		if (mapFragment == null) {
			mNavigationDrawerFragment.selectItem(0);
			getSupportFragmentManager().executePendingTransactions();
			mapFragment =
					(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		}

		if (shipWindows != null && shipWindows.get(mmsi) == null) {
			createAisWindow(mmsi);
			mapFragment.snapToAisShip(mmsi);
		}
	}

	/**
	 * Queues TrackExportWorker with the track, scope and follow-up action, unique per track id, so
	 * repeating it replaces a pending export. onTrackLocalShare uses action 1 and onTrackBackup
	 * action 0; tracksViewModel's share and backup data, observed in onCreate, are what trigger
	 * shareTrack and backupTrack.
	 */
	@Override
	public void onTrackExport(Integer trackId, int scope, int action) {
		Data workData = new Data.Builder()
				.putInt("track_id", trackId)
				.putInt("next_action", action)
				.putInt("scope", scope)
				.build();
		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TrackExportWorker.class)
				.setInputData(workData)
				.build();
		String trackTag = "track_export_" + trackId;
		WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(trackTag);
		WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(trackTag,
				ExistingWorkPolicy.REPLACE, request);

	}

	/**
	 * Uploads an exported track only when its owner email equals the stored one. The upload is
	 * unique per KMZ file name and carries the track's ids, stamps, length, scope, colour and the
	 * stored email.
	 */
	private void backupTrack(ExportedTrack exportedTrack) {
		String selfEmail = iTripPrefs.getString(EMAIL, "noowner@owner.example");
		if (selfEmail.equals(exportedTrack.getOwnerEmail())) {
			File kmzFile = new File(exportedTrack.getFilePath());
			Data workData = new Data.Builder()
					.putInt("trackId", exportedTrack.getTrackId())
					.putInt("backupId", exportedTrack.getBackupId())
					.putString("filePath", exportedTrack.getFilePath())
					.putString("name", exportedTrack.getName())
					.putString("email", iTripPrefs.getString(EMAIL, "noowner@owner.example"))
					.putString("stamp", exportedTrack.getIniStamp())
					.putString("end_stamp", exportedTrack.getEndStamp())
					.putDouble("length", exportedTrack.getLength())
					.putInt("scope", exportedTrack.getScope())
					.putString("color", exportedTrack.getColor())
					.build();
			OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TrackUploadWorker.class)
					.setInputData(workData)
					.build();

			WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(kmzFile.getName());
			WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(kmzFile.getName(),
					ExistingWorkPolicy.REPLACE, request);
		}
	}

	/**
	 * Shares an exported track KMZ through FileProvider with a text summary of name, owner, start
	 * time and length; failures are printed.
	 */
	private void shareTrack(ExportedTrack exportedTrack) {
		try {
			File kmzFile = new File(exportedTrack.getFilePath());
			Uri uri = FileProvider.getUriForFile(this, "ibc.mobile.sport.provider", kmzFile);
			String emailContent =
					"Track Data:" + "\n" +
							"Name: " + exportedTrack.getName() + "\n" +
							"Owner: " + exportedTrack.getOwnerEmail() + "\n" +
							"Ini Time: " + exportedTrack.getIniStamp() + "\n" +
							"Length: " + exportedTrack.getLength().toString();

			shareKmz("iTrip - Track " + getResources().getString(R.string.app_name), emailContent, uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Route sets are shared from files/Routes/<name>.geojson. A set without that file yet (one
	 * imported from GPX) is exported first, and shared when the export has succeeded.
	 */
	private void shareRoutes(String setName) {
		try {
			File geoJSON = new File(getApplicationContext().getFilesDir()
					+ "/Routes", setName + ".geojson");
			if (!geoJSON.exists()) {
				OneTimeWorkRequest exportWork = new OneTimeWorkRequest.Builder(RouteExportWorker.class)
						.setInputData(new Data.Builder().putString("set_name", setName).build())
						.build();
				WorkManager.getInstance(getApplicationContext()).enqueue(exportWork);
				// Once the export succeeds the observer calls shareRoutes again, which now finds
				// the file; any other final state, including failure, shares nothing.
				WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(exportWork.getId()).observe(this, info -> {
					if (info != null && info.getState() == WorkInfo.State.SUCCEEDED) shareRoutes(setName);
				});
				return;
			}
			Uri uri = FileProvider.getUriForFile(this, "ibc.mobile.sport.provider", geoJSON);
			String emailContent = setName + " - Routes ";

			shareGeoJSON(setName + " - Routes " + getResources().getString(R.string.app_name), emailContent, uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the local track list after the recorded-track dialog closes, if that list is
	 * visible.
	 */
	@Override
	public void onTrackDialogDismissed() {
		TracksLocalFragment listFragment =
				(TracksLocalFragment) getSupportFragmentManager().findFragmentByTag(TRACKS_LOCAL_FRAGMENT_TAG);
		if (listFragment != null && listFragment.isVisible()) {
			listFragment.restartLoader();
		}
	}

	/**
	 * A track is deleted directly unless it is the one being recorded, in which case a dialog is
	 * shown instead. Deletion removes the track row and its track points by track_id.
	 */
	@Override
	public void onTrackDelete(int trackId) {
		if (!mBound || !mService.isTracking()) {
			getContentResolver().delete(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId), null, null);
			getContentResolver().delete(IbcProvider.TRACKPOINT_URI,
					"track_id = ?", new String[]{Integer.toString(trackId)});
		} else {
			if (mService.getTrackId() == trackId) {
				DialogFragment newFragment =
						TrackRecordingDeleteDialogFragment.newInstance();
				newFragment.show(getSupportFragmentManager(), TRACK_RECORDING_DELETE_DIALOG_TAG);
			} else {
				getContentResolver().delete(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId), null, null);
				getContentResolver().delete(IbcProvider.TRACKPOINT_URI,
						"track_id = ?", new String[]{Integer.toString(trackId)});
			}
		}
	}

	/**
	 * Local sharing exports with scope -1 and action 1.
	 */
	@Override
	public void onTrackLocalShare(int trackId) {
		onTrackExport(trackId, -1, 1);
	}

	/**
	 * Stores the chosen scope on the track row first, then exports it with action 0.
	 */
	@Override
	public void onTrackBackup(int trackId, int scope) {
		ContentValues values = new ContentValues();
		values.put("scope", scope);
		getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId), values, null, null);
		onTrackExport(trackId, scope, 0);
	}

	@Override
	public void onTrackDeleteAll() {
		DialogFragment confirmFragment =
				ConfirmActionDialogFragment.newInstance(R.id.action_track_remove_all,
						getResources().getString(R.string.msg_confirm_track_delete_all));
		confirmFragment.show(getSupportFragmentManager(), CONFIRM_ACTION_DIALOG_TAG);
	}

	/**
	 * Marks the track shown and centres the map on it after switching to the map synchronously.
	 */
	@Override
	public void onTrackGoTo(Integer trackId) {
		ContentValues values = new ContentValues();
		values.put("showing", 1);
		getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId.toString()), values, null, null);
		mNavigationDrawerFragment.selectItem(0);
		getSupportFragmentManager().executePendingTransactions();
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		mapFragment.snapToTrack(trackId);
	}

	@Override
	public void onTrackHide(Integer trackId) {
		ContentValues values = new ContentValues();
		values.put("showing", 0);
		getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId.toString()), values, null, null);
	}

	@Override
	public void onTrackShow(Integer trackId) {
		ContentValues values = new ContentValues();
		values.put("showing", 1);
		getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId.toString()), values, null, null);
	}

	/**
	 * Both share helpers open a chooser for one file with subject and text;
	 * FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the FileProvider URI.
	 */
	private void shareKmz(String title, String text, Uri uri) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("application/vnd.google-earth.kmz");
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(sendIntent, "Compartir archivo"));
	}

	private void shareGeoJSON(String title, String text, Uri uri) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("application/geo+json");
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(sendIntent, "Compartir archivo"));
	}

	/**
	 * Sends a plain-text email with an attachment, aimed at one mail app when possible: among
	 * activities that handle the intent, the last whose package ends in .gm or whose class name
	 * contains gmail is chosen. With no match the system resolves the intent as usual.
	 */
	public void shareToGMail(final String[] email, final String title, final String text, final Uri uri) {
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		List<ResolveInfo> matches = getPackageManager().queryIntentActivities(emailIntent, 0);
		ResolveInfo best = null;
		for (final ResolveInfo info : matches)
			if (info.activityInfo.packageName.endsWith(".gm") ||
					info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
		if (best != null)
			emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
		startActivity(emailIntent);
	}

	/**
	 * Switches to the map synchronously and centres on the routing point at that list position.
	 */
	@Override
	public void onRoutingListSnapClick(int intPos) {
		RoutingPoint rPoint = mService.getRoutingList().get(intPos);
		mNavigationDrawerFragment.selectItem(0);
		getSupportFragmentManager().executePendingTransactions();
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		mapFragment.snapToRoutePoint(rPoint);
	}

	/**
	 * Updates the favourite flag both in the service's routing list and on the route point row, so
	 * it persists; nothing happens when not routing.
	 */
	@Override
	public void onRoutingListFavCheck(int intPos, boolean isChecked) {
		if (mBound && mService.isRouting()) {
			mService.getRoutingList().get(intPos).setFavourite(isChecked);
			ContentValues values = new ContentValues();
			values.put("favourite", isChecked ? 1 : 0);
			getContentResolver().update(Uri.parse(IbcProvider.ROUTEPOINT_URI + "/" + mService.getRoutingList().get(intPos).pointId), values, null, null);
		}
	}

	/**
	 * At most one point stays highlighted: the service list is cleared and the highlighted column
	 * is reset by an update on the whole route point URI without a selection, then the chosen
	 * point gets the checked state.
	 */
	@Override
	public void onRoutingListHighlightClick(int intPos, boolean isChecked) {
		if (mBound && mService.isRouting()) {
			mService.clearRoutingHighlighted();
			mService.getRoutingList().get(intPos).setHighlighted(isChecked);
			ContentValues values = new ContentValues();
			values.put("highlighted", 0);
			getContentResolver().update(IbcProvider.ROUTEPOINT_URI, values, null, null);
			ContentValues values2 = new ContentValues();
			values2.put("highlighted", isChecked ? 1 : 0);
			getContentResolver().update(Uri.parse(IbcProvider.ROUTEPOINT_URI + "/" + mService.getRoutingList().get(intPos).pointId), values2, null, null);
		}
	}

	/**
	 * Replaces any open marker dialog and passes the POI id, the coordinates and the measure unit.
	 * With a null centre the latest location from DataViewModel is used.
	 */
	public void showMarkerDialog(int idPoi, LatLong center) {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(MARKER_DIALOG_TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		// Create and show the dialog.
		DialogFragment markerDialogFragment = MarkerBottomDialog.newInstance();
		Bundle dialogBundle = new Bundle();
		if (center == null) {
			LocationModel location = this.dataViewModel.getLocationData().getValue();
			center = new LatLong(location.getLatitude(), location.getLongitude());
		}
		dialogBundle.putInt("_id", idPoi);
		dialogBundle.putDouble("latitude", center.latitude);
		dialogBundle.putDouble("longitude", center.longitude);
		dialogBundle.putString(MEASURE_UNIT,
				preferences.getString(MEASURE_UNIT, getString(R.string.pref_measure_unit_default)));
		markerDialogFragment.setArguments(dialogBundle);
		markerDialogFragment.show(ft, MARKER_DIALOG_TAG);
	}

	/**
	 * Removes the map's tool marker when the marker dialog closes.
	 */
	@Override
	public void onMarkerDialogDismiss() {
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		if (mapFragment != null && mapFragment.isVisible()) {
			mapFragment.removeToolMarker();
		}
	}

	@Override
	public void onMarkerDelete(int poiId) {
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		if (mapFragment != null && mapFragment.isVisible()) {
			mapFragment.deletePoiMarker(poiId);
		}
	}

	/* Map picker */
	private void startMapFilePicker() {
		// Sets FilePicker's static filters and start folder (Downloads on external storage) before
		// launching it; the chosen path returns under SELECT_MAP_FILE.
		FilePicker.setFileDisplayFilter(FILE_FILTER_EXTENSION_MAP);
		FilePicker.setFileSelectFilter(new ValidMapFile());
		FilePicker.setCurrentDirectory(this, Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS);
		startActivityForResult(new Intent(getApplicationContext(), FilePicker.class), SELECT_MAP_FILE);
	}

	/* KML picker */
	private void startKMLFilePicker() {
		Intent openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		openIntent.addCategory(Intent.CATEGORY_OPENABLE);
		openIntent.setType("application/*");
		openIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
		startActivityForResult(openIntent, SELECT_KML_FILE);
	}

	/* GPX picker */
	private void startGPXFilePicker() {
		Intent openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		openIntent.addCategory(Intent.CATEGORY_OPENABLE);
		openIntent.setType("application/*");
		openIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
		startActivityForResult(openIntent, SELECT_GPX_FILE);
	}

	/**
	 * Ends navigation and refreshes every screen that shows it: menu items, a visible routes list,
	 * the map's focus marker and routing line, and a visible routing list. Does nothing unless
	 * bound and routing.
	 */
	private void stopNavigation() {
		if (mBound && mService.isRouting()) {
			mService.stopRouting();
			updateNavMenu();
			RoutesFragment wptFragment =
					(RoutesFragment) getSupportFragmentManager().findFragmentByTag(ROUTES_FRAGMENT_TAG);
			if (wptFragment != null && wptFragment.isVisible()) {
				wptFragment.restartLoader();
			}
			MapFragment mapFragment =
					(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
			if (mapFragment != null && mapFragment.isVisible()) {
				mapFragment.hideFocusMarker();
				mapFragment.hideRoutingLine();
			}
			RoutingListFragment listFragment =
					(RoutingListFragment) getSupportFragmentManager().findFragmentByTag(ROUTING_FRAGMENT_TAG);
			if (listFragment != null && listFragment.isVisible()) {
				listFragment.refreshList();
			}
		}
	}

	/**
	 * Flips northfixed_enabled and rebuilds a visible map so it picks up the new orientation
	 * setting.
	 */
	public void onNorthFixedClick() {
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		SharedPreferences.Editor editor = preferences.edit();
		if (isNorthFixed()) {
			editor.putBoolean("northfixed_enabled", false);
		} else {
			editor.putBoolean("northfixed_enabled", true);
		}
		editor.commit();
		if (mapFragment != null && mapFragment.isVisible()) {
			if (isNorthFixed()) {
				onMapFragmentRefresh();
			} else {
				onMapFragmentRefresh();
			}
		}
	}

	/**
	 * Flips screenoffset_enabled; when the map follows the position, snapToMe recentres it so the
	 * new offset applies at once.
	 */
	public void onScreenOffsetClick() {
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		SharedPreferences.Editor editor = preferences.edit();
		if (isScreenOffset()) {
			editor.putBoolean("screenoffset_enabled", false);
		} else {
			editor.putBoolean("screenoffset_enabled", true);
		}
		editor.commit();
		if (mapFragment != null && mapFragment.isVisible()) {
			if (mapFragment.isSnapToLocationEnabled()) {
				/**
				 * If offsetScreen is being enabled or disabled then
				 * update screen texts linked to current offset
				 */
				mapFragment.snapToMe();
			}
		}
	}

	/**
	 * Flips xtkbar_enabled and updates the bar on a visible map.
	 */
	public void onXtkBarClick() {
		SharedPreferences.Editor editor = preferences.edit();
		if (isXtkBarVisible()) {
			editor.putBoolean("xtkbar_enabled", false);
		} else {
			editor.putBoolean("xtkbar_enabled", true);
		}
		editor.commit();
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		if (mapFragment != null && mapFragment.isVisible()) {
			mapFragment.updateXtkBarVisibility();
		}
	}

	/**
	 * Enabling the projected view also opens its dialog; disabling only stores the flag.
	 */
	public void onProyClick() {
		SharedPreferences.Editor editor = preferences.edit();
		if (isProyVisible()) {
			editor.putBoolean("proyected_enabled", false);
		} else {
			editor.putBoolean("proyected_enabled", true);
			DialogFragment proyectedFragment = ProyectedDialogFragment.newInstance();
			proyectedFragment.show(getSupportFragmentManager(), PROYECTED_DIALOG_TAG);
		}
		editor.commit();
	}

	/**
	 * Turning the ring alarm on also sends a goal_update broadcast and switches rings on if they
	 * were off, keeping the rule that an alarm needs rings.
	 */
	public void onAlarmClick() {
		SharedPreferences.Editor editor = preferences.edit();
		if (isAlarmEnabled()) {
			editor.putInt("alarms_alarm_ring", 0);
		} else {
			editor.putInt("alarms_alarm_ring", 1);
			Intent intent = new Intent();
			intent.setAction("goal_update");
			sendBroadcast(intent);
			if (!isRingsEnabled()) {
				mRightDrawerFragment.switchRingsButton(true);
				onRingsClick();
			}
		}
		editor.commit();
	}

	public void onTrueMotionClick() {
		SharedPreferences.Editor editor = preferences.edit();
		if (isTrueMotionEnabled()) {
			editor.putBoolean("vectorSetting_enabled", false);
		} else {
			editor.putBoolean("vectorSetting_enabled", true);
		}
		editor.commit();
	}

	/**
	 * With sharing off, a switch-on shows the consent dialog while SHARE_POS_ALERT is still true,
	 * its default; once the user asks not to see it again, sharing starts directly. With sharing
	 * on, it stops.
	 */
	public void onSharePosClick() {
		if (mBound) {
			if (!isSharePosEnabled()) {
				boolean dontShow = (preferences.getBoolean(SHARE_POS_ALERT, true));
				if (dontShow) {
					openGpsReportMessage();
				} else {
					startGpsReporting();
				}
			} else {
				stopGpsReporting();
			}
		}
	}

	private void openGpsReportMessage() {
		DialogFragment reportAlertFragment = ReportAlertDialogFragment.newInstance();
		reportAlertFragment.show(getSupportFragmentManager(), REPORT_ALERT_DIALOG_TAG);
	}

	/**
	 * A true result stores that the consent dialog should not be shown again; reporting starts
	 * either way.
	 */
	@Override
	public void onConfirmReport(boolean result) {
		if (result) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(SHARE_POS_ALERT, false);
			editor.commit();
		}
		startGpsReporting();
	}

	/**
	 * Starting and stopping keep four things in step: the service's reporting loop, the
	 * share_pos_enabled preference, the SharedViewModel report state and the drawer button.
	 */
	private void startGpsReporting() {
		SharedPreferences.Editor editor = preferences.edit();
		mService.startReportingLoop();
		editor.putBoolean("share_pos_enabled", true);
		sharedViewModel.setReportState(true);
		mRightDrawerFragment.switchSharePosButton(true);
		editor.commit();
	}

	private void stopGpsReporting() {
		SharedPreferences.Editor editor = preferences.edit();
		mService.stopReportingLoop();
		editor.putBoolean("share_pos_enabled", false);
		sharedViewModel.setReportState(false);
		mRightDrawerFragment.switchSharePosButton(false);
		editor.commit();
	}

	/**
	 * Flips rings_enabled; the alarm preference is left as it is, so turning rings off keeps a
	 * stored alarm setting.
	 */
	public void onRingsClick() {
		SharedPreferences.Editor editor = preferences.edit();
		if (isRingsEnabled()) {
			editor.putBoolean("rings_enabled", false);

		} else {
			editor.putBoolean("rings_enabled", true);
		}
		editor.commit();
	}

	/**
	 * Persists the mode in its own preferences file, read by onCreate before inflation, applies it
	 * and lets a visible map restyle itself.
	 */
	public void onNightModeChange(int newNightMode) {
		dayNightPrefs.putInt(NIGHT_MODE, newNightMode);
		dayNightPrefs.save();
		AppCompatDelegate.setDefaultNightMode(newNightMode);
		MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		if (mapFragment != null && mapFragment.isVisible()) {
			mapFragment.onNightModeChanged();
		}
	}

	public boolean isNorthFixed() {
		boolean result = preferences.getBoolean("northfixed_enabled", false);
		return result;
	}

	public boolean isScreenOffset() {
		return preferences.getBoolean("screenoffset_enabled", false);
	}

	public boolean isXtkBarVisible() {
		return preferences.getBoolean("xtkbar_enabled", false);
	}

	public boolean isProyVisible() {
		return preferences.getBoolean("proyected_enabled", false);
	}

	/**
	 * Any nonzero alarms_alarm_ring counts as enabled here, while the location observer sounds
	 * rings only when it equals 1.
	 */
	public boolean isAlarmEnabled() {
		int ringAlarm = preferences.getInt("alarms_alarm_ring", 0);
		return ringAlarm != 0;
	}

	public boolean isTrueMotionEnabled() {
		return preferences.getBoolean("vectorSetting_enabled", false);
	}

	/**
	 * Position sharing counts as disabled when the preference has never been written, as the
	 * service's report state does (the first switch-on asks for consent).
	 */
	public boolean isSharePosEnabled() {
		return preferences.getBoolean("share_pos_enabled", false);
	}

	public boolean isRingsEnabled() {
		return preferences.getBoolean("rings_enabled", false);
	}

	public int getNightMode() {
		return dayNightPrefs.getInt(NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}

	/**
	 * Reads the BASEMAP_TYPE flag from a newly wrapped BASEMAP_SETTING file, giving false when
	 * unset.
	 */
	public boolean isPNGBaseMap() {
		PreferencesFacade baseMapPrefs
				= new AndroidPreferences(this.getSharedPreferences(BASEMAP_SETTING, this.MODE_PRIVATE));
		return baseMapPrefs.getBoolean(BASEMAP_TYPE, false);
	}

	/**
	 * A null point means the dialog was cancelled and only the circle layers are cleared;
	 * otherwise any navigation is stopped and routing to the point starts with id 0.
	 */
	@Override
	public void onNavPointDialogDismiss(LatLong navPoint) {
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		if (mapFragment != null && mapFragment.isVisible()) {
			mapFragment.dropCircleLayers();
		}

		if (navPoint != null) {
			if (mService.isRouting()) {
				stopNavigation();
			}
			mService.startRoutingToPoint(0, navPoint);
			updateNavMenu();
			if (mapFragment != null && mapFragment.isVisible()) {
				mapFragment.showFocusMarker();
				mapFragment.showRoutingLine();
			}
			Toast.makeText(this, getResources().getString(R.string.msg_start_nav), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only opens when bound, because the distance and bearing shown are measured from the
	 * service's current position. Without a centre the dialog gets no coordinates.
	 */
	public void showNavPointDialog(LatLong center) {
		if (mBound) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag(NAVPOINT_DIALOG_TAG);
			if (prev != null) {
				ft.remove(prev);
			}
			DialogFragment navPointDialogFragment = NavPointDialogFragment.newInstance();
			Bundle dialogBundle = new Bundle();
			if (center != null) {
				String measureUnit = preferences.getString(MEASURE_UNIT, getResources().getString(R.string.pref_measure_unit_default));
				dialogBundle.putDouble("latitude", center.latitude);
				dialogBundle.putDouble("longitude", center.longitude);
				dialogBundle.putString("distance",
						FormatUtils.formatDistance(MapUtils.distanceBetween(mService.getLatitude(), mService.getLongitude(),
						center.latitude, center.longitude), measureUnit));
				dialogBundle.putString("bearing",
						FormatUtils.formatBearing(MapUtils.bearingBetween(mService.getLatitude(), mService.getLongitude(),
						center.latitude, center.longitude)));
			}
			navPointDialogFragment.setArguments(dialogBundle);
			navPointDialogFragment.show(ft, NAVPOINT_DIALOG_TAG);
		}
	}

	/**
	 * Starts navigation from the marker dialog: a positive id routes to that stored waypoint, 0
	 * routes to the current map centre, and a negative id starts nothing but still returns to the
	 * map.
	 */
	@Override
	public void onMarkerNavStart(int idPoi) {
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		if (mapFragment != null && mapFragment.isVisible()) {
			mapFragment.dropCircleLayers();
		}
		if (mService.isRouting()) {
			stopNavigation();
		}

		if (idPoi > 0) {
			Cursor cursor = getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + idPoi),
					new String[]{"_id", "latitude", "longitude"}, null, null, null);
			cursor.moveToFirst();
			mService.startRoutingToPoint(idPoi,
					new LatLong(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
							cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))));
			cursor.close();
		} else if (idPoi == 0) {
			if (mapFragment != null) {
				mService.startRoutingToPoint(0, mapFragment.getMapCenter());
			}
		}
		updateNavMenu();
		mNavigationDrawerFragment.selectItem(0);
		getSupportFragmentManager().executePendingTransactions();
		if (mapFragment != null && mapFragment.isVisible()) {
			mapFragment.showFocusMarker();
			mapFragment.showRoutingLine();
		}
		Toast.makeText(this, getResources().getString(R.string.msg_start_nav), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onMarkerNavStop() {
		stopNavigation();
	}

	/**
	 * Refreshing means replacing a visible map with a new MapFragment, so it reloads its layers
	 * and settings; a hidden map is left alone.
	 */
	@Override
	public void onMapFragmentRefresh() {
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		if (mapFragment != null && mapFragment.isVisible()) {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, MapFragment.newInstance(), MAP_FRAGMENT_TAG)
					.commit();
		}
	}

	/**
	 * Shows a small brightness slider that lets touches through to the map behind it and does not
	 * dim it. It closes 3000 ms after opening or after the last touch start on the slider; the
	 * dismiss listener cancels the pending close. A previous dialog is cancelled first.
	 */
	public void onBrightnessClick() {
		closeRightDrawer();
		final Handler handler = new Handler();
		if (brightnessDialog != null) {
			brightnessDialog.cancel();
			brightnessDialog = null;
		}
		brightnessDialog = new Dialog(ITripActivity.this);
		brightnessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		brightnessDialog.setContentView(R.layout.brightness_dialog);
		final SeekBar brightnessControl =
				(SeekBar) brightnessDialog.findViewById(R.id.brightnessControl);
		Window window = brightnessDialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		brightnessDialog.show();

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (brightnessDialog.isShowing()) {
					brightnessDialog.dismiss();
				}
			}

		};
		brightnessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				handler.removeCallbacks(runnable);
			}
		});
		handler.postDelayed(runnable, 3000);

		float focoValue = brightnessPrefs.getFloat(this.BRIGHTNESS_VALUE, 0.6f);
		// A stored brightness of 0.6 sets the slider to 60.
		brightnessControl.setProgress((int) (focoValue * 100));

		brightnessControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, 3000);
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
										  boolean fromUser) {
				// Progress 0 is raised to 1 so the window never gets brightness 0; progress 45
				// becomes 0.45, applied to the window and saved at once.
				int aux = (progress < 1 ? 1 : progress);
				float backLightValue = (float) aux / 100f;
				WindowManager.LayoutParams layoutParams = ITripActivity.this.getWindow().getAttributes();
				layoutParams.screenBrightness = backLightValue;
				ITripActivity.this.getWindow().setAttributes(layoutParams);
				brightnessPrefs.putFloat(BRIGHTNESS_VALUE, backLightValue);
				brightnessPrefs.save();
			}
		});
	}

	/**
	 * Shows the install prompt only while the activity is alive; commitAllowingStateLoss lets the
	 * dialog be added even after state has been saved, and errors are logged.
	 */
	private void openInstallNowDialog(String downloadedName) {
		if (!this.isFinishing() && !this.isDestroyed()) {
			try {
				DialogFragment confirmFragment =
						DownloadedPackageDialogFragment.newInstance(downloadedName);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(confirmFragment, CONFIRM_INSTALL_DIALOG_TAG);
				transaction.commitAllowingStateLoss();
			} catch (Exception e) {
				Log.e("ITrip", "Error al intentar mostrar DownloadedPackageDialog: " + e.getMessage());
			}
		} else {
			Log.w("ITrip", "Se detectó nueva versión pero la actividad ya no es válida.");
		}
	}

	@Override
	public void onConfirmInstallPackage(String filename) {
		installPackage(filename);
	}

	/**
	 * Installs an APK saved in the app's external Downloads folder, passed to the installer as a
	 * FileProvider URI with read permission.
	 */
	private void installPackage(String filename) {
		File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
		Intent installIntent;
		int result = ContextCompat.checkSelfPermission(this,
				Manifest.permission.REQUEST_INSTALL_PACKAGES);
		installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
		Uri fileURI = FileProvider.getUriForFile(this, "ibc.mobile.sport.provider", file);
		installIntent.setDataAndType(fileURI, "application/vnd.android.package-archive");
		installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		startActivity(installIntent);
	}

	@Override
	public void onMarkerChangedPosition(LatLong position) {
		MapFragment mapFragment =
				(MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		if (mapFragment != null && mapFragment.isVisible()) {
			mapFragment.setMapCenter(position);
		}
	}

	/**
	 * Passes the open marker dialog to the icon dialog it opens.
	 */
	@Override
	public void onMarkerIconClick() {
		MarkerBottomDialog markerDialogFragment = (MarkerBottomDialog) getSupportFragmentManager()
				.findFragmentByTag(MARKER_DIALOG_TAG);
		DialogFragment iconDialogFragment = IconDialogFragment.newInstance(markerDialogFragment);
		iconDialogFragment.show(getSupportFragmentManager(), ICON_DIALOG_TAG);
	}

	/**
	 * Opens the share-position dialog with the current sharing flag and stored name, empty when
	 * unset.
	 */
	public void openSharePosDialog() {
		// Create and show the dialog.
		DialogFragment sharePosFragment =
				SharePositionDialogFragment.newInstance(this.isSharingPos(),
						this.sharePosPrefs.getString(SHARENAME, ""));
		sharePosFragment.show(getSupportFragmentManager(), SHARE_POS_DIALOG_TAG);
	}

	/**
	 * A blank name is replaced by NN plus a random number from 1000 to 9998, for example NN4821.
	 * Turning sharing off also clears the service's shared positions when bound.
	 */
	@Override
	public void onChangeSharedName(Boolean isChecked, String sharedName) {
		Random rand = new Random();
		int nodecode = rand.nextInt(8999) + 1000;
		sharedName = (sharedName.equals("") ? "NN" + Integer.toString(nodecode) : sharedName);
		this.sharePosPrefs.putBoolean(SHAREPOS, isChecked);
		this.sharePosPrefs.putString(SHARENAME, sharedName);
		this.sharePosPrefs.save();
		if (mBound && !isChecked) {
			mService.clearSharedMap();
		}
	}

	/**
	 * Toggles the SHAREPOS flag, treating an unset value as false.
	 */
	@Override
	public void onSharePosition() {
		this.sharePosPrefs.putBoolean(SHAREPOS, !this.sharePosPrefs.getBoolean(SHAREPOS, false));
		this.sharePosPrefs.save();
	}

	public boolean isSharingPos() {
		return this.sharePosPrefs.getBoolean(SHAREPOS, false);
	}

	/**
	 * True for the large screen size class or the size value 4, both read from the screenLayout
	 * size bits.
	 */
	public boolean isTablet() {
		boolean xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
		boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	/**
	 * Shows a short toast with the custom warning layout and the given text.
	 */
	public void showToastWarning(String text) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_location_warning,
				(ViewGroup) findViewById(R.id.toast_location_layout));
		TextView textView = (TextView) layout.findViewById(R.id.textView);
		textView.setText(text);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Only one alarm toast at a time: a new one is shown only if none exists or the last is no
	 * longer on screen. The beep plays only for alarm id 2 and once the sounds are loaded.
	 */
	public void showToastAlarm(String text, int alarmId) {
		if (alarmToast == null || !alarmToast.getView().isShown()) {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.toast_location_warning,
					(ViewGroup) findViewById(R.id.toast_location_layout));
			TextView textView = (TextView) layout.findViewById(R.id.textView);
			textView.setText(text);

			alarmToast = new Toast(getApplicationContext());
			alarmToast.setDuration(Toast.LENGTH_SHORT);
			alarmToast.setView(layout);
			alarmToast.show();
			if (alarmId == 2) {
				if (soundLoaded)
					soundPool.play(soundAlarm2, volume, volume, 1, 1, 1f);
			}
		}
	}

	/**
	 * Unlike onNightModeChange, this does not persist the mode; recreate rebuilds the activity
	 * with it.
	 */
	public void setNightMode(int nightMode) {
		AppCompatDelegate.setDefaultNightMode(nightMode);
		this.recreate();
	}

	/**
	 * Hides the soft keyboard for the window that holds the given view.
	 */
	public static void hideKeyboardFrom(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			// The section number travels in the arguments so it survives the fragment being
			// recreated.
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_itrip, container, false);
			return rootView;
		}

		/**
		 * On attach the placeholder reports its section number so the activity can set the
		 * matching title.
		 */
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			((ITripActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
		}
	}
}
