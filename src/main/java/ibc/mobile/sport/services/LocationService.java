/*
 * Runs as a sticky foreground Android service that takes own-ship position from one source: phone
 * GPS through the fused provider, Bluetooth NMEA, AIS over Bluetooth, TCP, UDP or an online feed,
 * or a file replay. It fans each position update out to tracking, routing and view-model
 * publishing on separate handler threads. AIS position, static and aid messages fill aisMap. A
 * periodic loop publishes aisMap to DataViewModel and, while routing, computes meeting or
 * overtaking points for starred vessels. The route goal, cross-track error and ETE/ETA values are
 * recomputed on rouHandler after every own update. onCreate must run first because it creates the
 * handlers and the fused client, and onStartCommand must run before updates are published because
 * it obtains the view models that most update paths write to.
 */
package ibc.mobile.sport.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.Interfaces.OnMarineListener;
import ibc.mobile.sport.R;
import ibc.mobile.sport.models.AisVesselModel;
import ibc.mobile.sport.models.SharedVesselModel;
import ibc.mobile.sport.parsers.NmeaLocationListener;
import ibc.mobile.sport.routing.RoutingPoint;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.MapUtils;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.viewmodels.DataViewModel;
import ibc.mobile.sport.viewmodels.PoisViewModel;
import ibc.mobile.sport.viewmodels.RoutesViewModel;
import ibc.mobile.sport.viewmodels.SharedViewModel;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import android.database.Cursor;
import android.os.AsyncTask;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.pojo.GpsReport;
import java.util.ArrayList;
import ibc.mobile.sport.utils.LatLonFormat;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import android.content.ContentValues;
import android.net.Uri;
import ibc.mobile.sport.models.LocationModel;
import ibc.mobile.sport.models.TrackedModel;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import ibc.mobile.sport.parsers.NMEA;
import ibc.mobile.sport.parsers.NmeaLocationEvent;
import ibc.mobile.sport.utils.HttpUtils;
import ibc.mobile.sport.utils.LatLngValidator;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import ibc.mobile.sport.pojo.AisPosition;
import ibc.mobile.sport.pojo.AisStatic;
import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.ais.message.AISMessage05;
import net.sf.marineapi.ais.message.AISMessage21;
import net.sf.marineapi.ais.message.AISMessage24;
import net.sf.marineapi.ais.message.AISPositionReport;
import net.sf.marineapi.ais.message.AISPositionReportB;
import net.sf.marineapi.nmea.sentence.PositionSentence;
import net.sf.marineapi.nmea.sentence.RMCSentence;
import net.sf.marineapi.nmea.sentence.ROTSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.sentence.VTGSentence;
import net.sf.marineapi.nmea.util.Position;
import ibc.mobile.sport.utils.GeoUtils;
import org.mapsforge.core.model.LatLong;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineSegment;
import ibc.mobile.sport.routing.DistancePoint;
import ibc.mobile.sport.routing.MeetingPoint;
import ibc.mobile.sport.models.AisSeekBarModel;
import java.util.Iterator;

/**
 * Foreground service that holds own-ship navigation state and AIS targets. Only one position
 * source mode is active at a time, and mode switches are serialized on mServiceHandler.
 *
 * Gathers own-ship data from NMEA sentences and AIS messages, and keeps other vessels and aids to
 * navigation in aisMap keyed by MMSI. Latitude 91 and longitude 181 lie outside the valid ranges
 * and mean "no position".
 */
public class LocationService extends Service implements OnMarineListener, OnlineAisManager.OnlineAisListener, NmeaLocationListener {

    /**
     * Rate of turn sample with the time it was taken.
     */
    private class RotData {
        /**
         * Change in course or heading since the previous sample, in degrees; handleRotData sums
         * these across the ring and divides by the time between the newest and oldest samples.
         */
        private float rot;
        /**
         * Time the sample was taken; only the first and last entries' stamps feed the rate
         * divisor.
         */
        private Date stamp;

        public RotData(float rot, Date initDate) {
            this.rot = rot;
            stamp = initDate;
        }
    }

    /**
     * Name of the private preferences file holding the signed-in email that startTracking uses to
     * name and own new tracks.
     */
    private final static String ITRIP_VALID_PREFS = "iTripValidPrefs";

    /**
     * Three-second period, the same value as the 3000 ms delay used by the reporting loop.
     */
    private static final long REPORT_INTERVAL_MS = 3000;  // milliseconds
    /**
     * Same value as the 2000 ms repost delay inside the AIS publish runnable.
     */
    private static final int  AIS_BROADCAST_INTERVAL = 2000;  // milliseconds
    /**
     * 5000/2 evaluates to 2500 ms, the delay between checks of the connection watchdog.
     */
    private static final int  CONN_BROADCAST_INTERVAL = 5000/2;  // milliseconds
    /**
     * When no published position has refreshed prevTime for more than 30000 ms, the watchdog
     * reports disconnected and restarts a WiFi or UDP AIS mode.
     */
    private static final int  CONN_LIMIT_INTERVAL = 30000;  // milliseconds
    /**
     * The name of the channel for notifications.
     */
    private static final String CHANNEL_ID = "channel_service";

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 2000;

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Sentinel course value outside 0-360; the display code compares goal bearings against 511 to
     * show an empty cell.
     */
    public static final int BEARING_NOT_AVAILABLE = 511;

    /**
     * Same 511 sentinel for heading; phone and NMEA updates set it because they carry no heading.
     */
    public static final int HEADING_NO_DISPONIBLE = 511;

    /**
     * Cross-track sentinel; the display code compares goalXtk with Integer.MAX_VALUE before
     * showing it.
     */
    public static final int XTK_NOT_AVAILABLE = Integer.MAX_VALUE;

    /**
     * Goal-distance sentinel, negative so no real distance in metres can equal it.
     */
    public static final double DISTANCE_NOT_AVAILABLE = -1;

    /**
     * Initial value of latitude and goalLatitude; stopRouting writes the goal back to it.
     */
    public static final double LATITUDE_NOT_AVAILABLE = 91.0;

    /**
     * Initial value of longitude and goalLongitude; stopRouting writes the goal back to it.
     */
    public static final double LONGITUDE_NOT_AVAILABLE = 181.0;

    /**
     * ROT sentinel; phone updates always set it, and AIVDO reports set it unless a class A report
     * carries a rate other than 128.0.
     */
    public static final double ROT_NO_DISPONIBLE = -99999.0;

    /**
     * Placeholder name restored by stopActiveGpsMode and replaced only when a static message for
     * the own MMSI arrives.
     */
    public static final String VESSELNAME_NOT_AVAILABLE = "notAvailable";

    // Various NMEA device modes
    public static final int GPS_MODE_NOGPS = 0;
    public static final int GPS_MODE_GPSINT = 1;
    /**
     * startGpsModeBluetooth assigns the literal 2, so this constant must keep that value.
     */
    public static final int GPS_MODE_BLUETOOTH = 2;
    /**
     * startGpsModeAisBt assigns the literal 3, so this constant must keep that value.
     */
    public static final int GPS_MODE_AIS_BT = 3;
    /**
     * stopActiveGpsMode has no case for GPS_NETWORK or GPS_MODE_AIS_USB, so leaving either of
     * these modes runs only the shared reset.
     */
    public static final int GPS_NETWORK = 5;
    /**
     * startGpsModeAisSim assigns 6 and onAisPositionMessage tests getGpsMode() == 6, so both
     * depend on this value.
     */
    public static final int GPS_MODE_AISSIM = 6;
    /**
     * startGpsModeAisWifi assigns the literal 7, so this constant must keep that value.
     */
    public static final int GPS_MODE_AIS_WIFI = 7;
    public static final int GPS_MODE_AIS_USB = 8;
    /**
     * Only startGpsModeAisOnline sets this mode, and it is the only AIS start that skips its work
     * when the mode is already active.
     */
    public static final int GPS_MODE_AIS_ONLINE = 9;
    /**
     * startGpsModeAisUdp assigns the literal 10, so this constant must keep that value.
     */
    public static final int GPS_MODE_AIS_UDP = 10;

    /**
     * Public key strings naming location, AIS and simulator values; none of the methods here reads
     * them.
     */
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String DATETIME = "datetime";
    public static final String BEARING = "bearing";
    public static final String HEADING = "heading";
    public static final String ACCURACY = "accuracy";
    public static final String SPEED = "speed";
    public static final String LATH = "lath";
    public static final String LONH = "lonh";
    public static final String DIMENSIONS = "dimensions";
    public static final String MMSI = "mmsi";
    public static final String EMAIL = "email";
    public static final String ROT = "rot";
    public static final String ROTP = "rotp";
    public static final String ROUTEINDEX = "routeIndex";
    public static final String ESTCOGROT = "estcogrot";
    public static final String ESTHDGROT = "esthdgrot";
    public static final String AISMAP = "aisMap";
    public static final String AIS_FILE_LINE_COUNT = "aisFileLineCount";
    public static final String AIS_FILE_TOTAL_COUNT = "aisFileTotalCount";
    public static final String AIS_FILE_INITIALIZED = "aisFileInitialized";
    public static final String AVGBNG = "avgbng";
    public static final String AVGHDG = "avghdg";

    /**
     * Broadcast action names; of these, only BROADCAST_LOCATION_SERVICE_DESTROYED is sent here,
     * from onDestroy.
     */
    public static final String BROADCAST_GOAL_UPDATE = "goal_update";

    public static final String BROADCAST_TRACKED_UPDATE = "tracked_update";

    public static final String BROADCAST_LOCATION_UPDATE = "location_update";

    public static final String BROADCAST_LOCATION_SERVICE_DESTROYED = "location_destroyed";

    public static final String BROADCAST_LOCATION_LAST = "location_last";

    public static final String BROADCAST_CONNECTION_UPDATE = "connection_broadcast";

    public static final String BROADCAST_AIS_SIM_COUNTED = "ais_sim_counted";

    /**
     * handleTrackingUpdate and handleAisUpdate read these same keys as literals, with defaults of
     * 10 s and 40 m for the own track and 0 for AIS tracks.
     */
    private final static String TRACKING_SECONDS_PREF = "trackingSeconds";
    private final static String TRACKING_METERS_PREF  = "trackingMeters";

    private static final String GPS_MODE = "gps_mode";

    /**
     * Default grid layout as a JSON array of field keys; updateViewModelData falls back to an
     * identical literal.
     */
    public static final String defaultBoxes = "[\"position\", \"speed\", \"course\"]";
    /**
     * Default full info-box layout; updateViewModelFullData falls back to an identical literal,
     * and each key matches a case in its switch.
     */
    public static final String defaultFullBoxes = "[\"position\", \"time\", \"speed\", \"course\", \"heading\", \"bearing\", \"nextcourse\", \"dist\", \"wptnext\", \"nextete\", \"nexteta\", \"favete\", \"faveta\", \"destete\", \"totaleta\", \"xtk\", \"rot\", \"rotp\"]";
    /**
     * These view models come from the application's factory in onStartCommand, so they stay null
     * until the service has been started.
     */
    private PoisViewModel poisViewModel;
    private RoutesViewModel routesViewModel;
    private SharedViewModel sharedViewModel;

    /**
     * Default shared preferences, read for the layout and bearing formatting on every position
     * update.
     */
    private SharedPreferences preferences;
    // DATA VIEW MODEL
    private DataViewModel dataViewModel;

    /**
     * Static lock guarding the scalar navigation and routing fields; it is static so the static
     * setMmsi and getMmsi can synchronize on it too.
     */
    private final static Object lock = new Object();
    /**
     * Device address for the Bluetooth GPS and AIS modes; the start runnables read it when they
     * run, not when they are posted.
     */
    private static String btAddress = "";
    public static final Integer MMSI_NO_DISPONIBLE = -1;
    /**
     * Own-ship MMSI learned from AIVDO reports; aisMapToList leaves this key out, and static
     * messages with this MMSI set the own vessel name and dimensions.
     */
    private static Integer mmsi = MMSI_NO_DISPONIBLE;

    private Location mLastLocation;
    // DATA HANDLING
    private Handler mServiceHandler;
    /**
     * Serializes route loading with goal calculation, because startRouting, startRoutingToPoint
     * and handleRoutingUpdate all run on this handler.
     */
    private Handler rouHandler;
    // TRACKING VARIABLES
    private Handler trkHandler;

    /**
     * Watchdog runnable created in onStartCommand; it reposts itself on connHandler every
     * CONN_BROADCAST_INTERVAL.
     */
    private Runnable connRunnable;

    /**
     * Created anew by each startAisBroadcasting call on a new thread, and set to null by
     * stopAisBroadcasting.
     */
    private Handler aisHandler;

    private Runnable aisRunnable;

    private Handler connHandler;

    /**
     * Handler and runnable of the optional GPS reporting loop, created by startReportingLoop.
     */
    private Handler reportHandler;

    private Runnable reportRunnable;

    // BLUETOOTH GPS
    private BluetoothLocationManager btLocationManager;

    /**
     * Each mode start creates a new manager; the matching stop method dereferences it without a
     * null check.
     */
    private BluetoothAISManager btAisManager;
    private AisSimulatorManager aisSimulatorManager;
    private OnlineAisManager onlineAisManager;

    private UDPAISManager udpAisManager;
    private WifiAISManager wfAisManager;

    /**
     * volatile makes thread references written on one thread visible to onDestroy and to mode
     * switches running on mServiceHandler.
     */
    private volatile HandlerThread mHandlerThread;
    private volatile HandlerThread rouHandlerThread;
    private volatile HandlerThread trkHandlerThread;
    private volatile HandlerThread connHandlerThread;
    // AIS LOOP
    private volatile HandlerThread aisHandlerThread;
    // REPORT LOOP
    private volatile HandlerThread reportThread;

    /**
     * Connection settings for WiFi and UDP AIS; restartActiveGpsMode reads ais_server_port,
     * ais_server_address and ais_mode from here.
     */
    private PreferencesFacade wifiPrefs;
    /**
     * Created inside the runnable that onCreate posts, so it exists only once mServiceHandler has
     * run it; it holds the tracking thresholds.
     */
    private PreferencesFacade defPreferencesFacade;
    /**
     * Holds the share token and the shareName that server reporting sends.
     */
    private PreferencesFacade sharePosPrefs;
    // Routing states related
    private List<RoutingPoint> routingList;

    /**
     * Only source for getRandomNumber.
     */
    private final Random mGenerator = new Random();
    // CURRENT GPS MODE
    private Integer gpsMode;
    /**
     * Antenna offsets in the order bow, port, starboard, stern when AIS static data gives them,
     * otherwise an empty array.
     */
    private double[] dimensions;
    private Date dateTime;
    private double latitude;
    private double longitude;
    /**
     * NORTH/SOUTH and EAST/WEST words, of which the display code takes the first letter; they stay
     * empty until a position sets them.
     */
    private String latH;
    private String lonH;
    private float bearing;
    /**
     * Base for the next course-change sample; null makes handleRotData seed it from the current
     * bearing, so the first recorded change is 0.
     */
    private Float prevBearing;
    private float avgbng;
    private float avghdg;
    private Queue<Float> bearingQueue;
    private Queue<Integer> headingQueue;
    private float accuracy;
    private double speed;
    /**
     * Rolling 15-entry history used by calculateBearing: cogFloor holds whole-degree floors for
     * the mode, and cogData holds accepted raw values with 511 marking empty slots.
     */
    private int[] cogFloor;
    private float[] cogData;
    /**
     * 15-sample rings of course and heading changes, refilled by initRotData with zero samples 600
     * ms apart.
     */
    private RotData[] cogRotArr;
    private RotData[] hdgRotArr;
    /**
     * Estimated rates of turn in degrees per second with the sign flipped; estHdgRot holds -99999
     * while heading is unknown.
     */
    private float estCogRot;
    private float estHdgRot;
    private double goalLatitude;
    private double goalLongitude;
    /**
     * Bearing to the goal captured at the first routing update of a navigation; 511 means not yet
     * captured, and it is the cross-track reference when the goal has no second condition.
     */
    private double firstBearing;
    private double goalBearing;
    /**
     * Course from the goal waypoint onward, copied from the goal RoutingPoint's course.
     */
    private double goalBearingNext;
    private double goalDistance;
    /**
     * Name shown as the next waypoint; the first favourite ahead replaces it when one exists.
     */
    private String goalWpt;
    private double goalXtk;
    /**
     * Hours to the last favourite ahead, or to the route end when there is none; 0 means no
     * estimate.
     */
    private double totalEte;
    private Date totalEta;
    /**
     * Hours to the goal, or to the first favourite ahead when one exists.
     */
    private double nextEte;
    private Date nextEta;
    /**
     * Hours to the last highlighted point ahead; 0 means none.
     */
    private double favEte;
    private Date favEta;
    /**
     * True heading in degrees or 511; only AIVDO reports set a real value.
     */
    private int heading;
    private Float prevHeading;
    private String vesselName;
    private double rot;
    /**
     * Rate of turn from NMEA ROT sentences or the NMEA parser, kept apart from rot, which only AIS
     * reports set.
     */
    private double rotp;
    // AIS VARIABLES
    public ConcurrentHashMap<Integer, AisVesselModel> aisMap;
    /**
     * Other users' shared positions keyed by token; each server reply rebuilds it and
     * clearSharedMap empties it.
     */
    public Map<String, SharedVesselModel> sharedMap;
    // Tracking
    private Integer trackingId;
    // The routeId being followed
    private Integer routeId;
    // The current routingList index
    private Integer currRouteIndex;
    // 0 Routing es Route, 1 Routing es direct, -1 no routing
    private Integer routingType;
    // The wptId, if it is a direct routing...
    private Integer wptId;
    /**
     * When true, updateRoutingData publishes only favourite points from the current index on.
     */
    private boolean onlyFav;
    // Tracks
    public Map<Integer, Integer> trackedMmsi;
    /**
     * Position time of the last server report; handleReportToServer waits 60 seconds of position
     * time between sends.
     */
    private Date lastSend;

    /**
     * Sets every navigation field to its sentinel, so the getters return no-position values before
     * any source delivers data.
     */
    public LocationService()
    {
        gpsMode = GPS_MODE_NOGPS;
        dimensions = new double[0];
        dateTime = new Date();
        latitude = LATITUDE_NOT_AVAILABLE;
        longitude = LONGITUDE_NOT_AVAILABLE;
        latH="";
        lonH="";
        bearing = 0;
        prevBearing = null;
        avgbng = 0;
        avghdg = 0;
        bearingQueue = new LinkedList<Float>();
        headingQueue = new LinkedList<Integer>();
        accuracy = 0;
        speed =0;
        cogFloor = new int[15];
        cogData = new float[15];
        // The rings hold nulls until stopActiveGpsMode calls initRotData, which the first mode
        // start posted by onCreate always does.
        cogRotArr = new RotData[15];
        hdgRotArr = new RotData[15];
        estCogRot = 0;
        estHdgRot = 0;

        goalLatitude = LATITUDE_NOT_AVAILABLE;
        goalLongitude = LONGITUDE_NOT_AVAILABLE;
        firstBearing = BEARING_NOT_AVAILABLE;
        goalBearing = BEARING_NOT_AVAILABLE;
        goalBearingNext = BEARING_NOT_AVAILABLE;
        goalDistance = DISTANCE_NOT_AVAILABLE;
        goalWpt = "";
        goalXtk = XTK_NOT_AVAILABLE;
        totalEte = 0;
        totalEta =null;
        nextEte = 0;
        nextEta = null;
        favEte = 0;
        favEta = null;
        heading = 511;
        prevHeading = null;

        vesselName = VESSELNAME_NOT_AVAILABLE;
        rot = ROT_NO_DISPONIBLE;
        rotp = ROT_NO_DISPONIBLE;
        aisMap = new ConcurrentHashMap<Integer, AisVesselModel>();
        sharedMap = new ConcurrentHashMap<String, SharedVesselModel>();
        trackingId = null;
        routeId=null;
        currRouteIndex = 0;
        routingType = -1;
        wptId=null;
        onlyFav=false;
        trackedMmsi = new ConcurrentHashMap<Integer,Integer>();
        lastSend = null;
    }

   /**
    * Starts the four looper threads before creating their handlers; the default-preferences
    * facade, share preferences and fused client are then created on mServiceHandler, which also
    * performs the first switch to phone GPS.
    */
   @Override
   public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        mHandlerThread = new HandlerThread("LocationService.HandlerThread");
        mHandlerThread.start();

        rouHandlerThread = new HandlerThread("LocationService.rouHandlerThread");
        rouHandlerThread.start();

        trkHandlerThread = new HandlerThread("LocationService.trkHandlerThread");
        trkHandlerThread.start();

        connHandlerThread = new HandlerThread("LocationService.connHandlerThread");
        connHandlerThread.start();

       // Each thread is started above, so getLooper returns a prepared looper for every handler.
       mServiceHandler = new Handler(mHandlerThread.getLooper());
       rouHandler = new Handler(rouHandlerThread.getLooper());
       trkHandler = new Handler(trkHandlerThread.getLooper());
       connHandler = new Handler(connHandlerThread.getLooper());

        // validationPrefs and wifiPrefs exist as soon as onCreate returns, unlike the facades
        // built in the posted runnable below.
        validationPrefs = new AndroidPreferences(getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE));
        wifiPrefs = new AndroidPreferences(getSharedPreferences("ais_wifi_settings", android.content.Context.MODE_PRIVATE));

        // Posting first places provider setup ahead of every mode switch posted later to the same
        // handler, so those switches find locationProviderClient set.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                defPreferencesFacade = new AndroidPreferences(PreferenceManager.getDefaultSharedPreferences(LocationService.this));
                sharePosPrefs = new AndroidPreferences(getSharedPreferences("sharePosSetting", android.content.Context.MODE_PRIVATE));

                locationProviderClient = LocationServices.getFusedLocationProviderClient(getBaseContext());
                // Seeds the state with the provider's last known location, if any, before live
                // updates begin.
                getLastLocation();

                // gpsMode must not be GPS_MODE_GPSINT here, or startGpsModeGpsInt would skip
                // registering for updates.
                setGpsMode(GPS_MODE_NOGPS);
                startGpsModeGpsInt();
            }
        });
    }

    /**
     * Runs on every start request: obtains the shared view models, starts the connection watchdog,
     * starts reporting if the shared state asks for it, and moves the service to the foreground;
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With the application as store owner, ViewModelProvider returns the same instances that
        // other components get from the same store.
        ITripApplication app = (ITripApplication)getApplication();
        dataViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(DataViewModel.class);
        poisViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(PoisViewModel.class);
        routesViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(RoutesViewModel.class);
        sharedViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(SharedViewModel.class);

        // prevTime is refreshed by updateLocationData on each published position and by non-forced
        // WiFi/UDP starts. Example: last publish at t=0 and a check at t=31000 ms give 31000 >
        // 30000, so the state becomes false and restartActiveGpsMode runs.
        connRunnable = new Runnable(){
            @Override
            public void run() {
                Date currTime = new Date();
                // The first check has no reference time, so it counts as connected.
                if(prevTime== null) prevTime = currTime;
                if(currTime.getTime()- prevTime.getTime() > CONN_LIMIT_INTERVAL) {
                    //disconnected
                    dataViewModel.setConnState(false);
                    // Only WiFi and UDP modes are restarted. The restart passes force=true, which
                    // leaves prevTime old, so the next check 2500 ms later restarts again until a
                    // position is published.
                    restartActiveGpsMode();
                } else {
                    //connected
                    dataViewModel.setConnState(true);
                }
                connHandler.postDelayed(connRunnable, CONN_BROADCAST_INTERVAL);
            }
        };

        connHandler.post(connRunnable);

        // Reporting starts only when the shared report state holds true.
        if(sharedViewModel.geReportState().getValue())
            startReportingLoop();

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getResources().getString(R.string.service_notif_title))
                .setContentText(getResources().getString(R.string.service_notif_desc))
                .setSmallIcon(R.drawable.ic_stat_name_short)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();
        // Notification id 1 keeps the service in the foreground for as long as it runs.
        startForeground(1, notification);

        return START_STICKY;
    }

    /**
     * Quits the worker threads, cancels the watchdog and the reporting loop, stops the active
     * source, and then announces the shutdown by broadcast.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // quit discards routing and tracking posts still queued, so work queued by a late update
        // is dropped.
        if(mHandlerThread!=null)
            mHandlerThread.quit();
        if(rouHandlerThread!=null)
            rouHandlerThread.quit();
        if(trkHandlerThread!=null)
            trkHandlerThread.quit();

        // Callbacks are removed before the fields are set to null, so a queued watchdog run cannot
        // repost itself.
        if(connHandler!=null && connRunnable!=null)
            connHandler.removeCallbacks(connRunnable);
        connHandler = null;
        connRunnable = null;
        if(connHandlerThread!=null)
            connHandlerThread.quit();

        stopReportingLoop();
        // Passing true makes the Bluetooth, WiFi and UDP AIS stops clear aisMap too.
        stopActiveGpsMode(true);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOCATION_SERVICE_DESTROYED);
        sendBroadcast(intent);

    }

    private LocationRequest mLocationRequest;
    // Fused Location Object
    private FusedLocationProviderClient locationProviderClient;
    /**
     * Last raw platform Location, from phone updates or the last-known lookup; NMEA and AIS
     * sources never change it.
     */
    private Location location;
    /**
     * Time of the last published position, read by the connection watchdog; null until the first
     * check sets it.
     */
    private Date prevTime = null;

    /**
     * Sets the location request parameters and starts the location updates.
     */
    protected void createLocationRequest() {
        // High accuracy at a 2000 ms interval, with updates no faster than 1000 ms.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        // Looper.myLooper() is the caller's looper; every caller here runs on mServiceHandler, so
        // callbacks arrive on that thread.
        locationProviderClient.requestLocationUpdates(mLocationRequest,
                        mLocationCallback, Looper.myLooper());
    }

    // Class used for the client Binder.
    public class LocalBinder extends Binder {
        /**
         * Clients in the same process get the service object itself and call its public methods
         * directly.
         */
        public LocationService getService() {
            // Return this instance of LocationService so clients can call public methods
            return LocationService.this;
        }
    }

    private PreferencesFacade validationPrefs;

    /**
     * One binder instance serves every bind.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Callback for changes in location.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        // Copies the newest location into the shared fields, converting speed and clearing heading
        // and ROT, and then fans out through handleLocationUpdate.
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // do your on location update stuff
           Location loc = locationResult.getLastLocation();
           // Kept for getLocation; the rest of the service reads the scalar fields set below.
           location = loc;

            if(latitude != LATITUDE_NOT_AVAILABLE && longitude != LONGITUDE_NOT_AVAILABLE
                    && (latitude != loc.getLatitude() || longitude != loc.getLongitude()))
            {
                MapUtils.distanceBetween(latitude, longitude, loc.getLatitude(),
                        loc.getLongitude());

                MapUtils.bearingBetween(latitude, longitude, loc.getLatitude(),
                        loc.getLongitude());

            }
            setLatitude(loc.getLatitude());
            setLongitude(loc.getLongitude());
            setBearing(loc.getBearing());
            setAccuracy(loc.getAccuracy());
            // m/s to knots
            setSpeed(Double.parseDouble(Float.toString(loc.getSpeed() * 3600 / 1852)));
            // Phone updates are stamped with the device clock, not with the location's own time.
            setDateTime(new Date());
            setHeading(HEADING_NO_DISPONIBLE);
            setRot(ROT_NO_DISPONIBLE);
            // The hemisphere word comes from the sign, so exactly 0 counts as NORTH or EAST.
            if(getLatitude() != LocationService.LATITUDE_NOT_AVAILABLE)
                setLatH(getLatitude() < 0 ? "SOUTH" : "NORTH");
            else
                setLatH("");
            if(getLongitude() != LocationService.LONGITUDE_NOT_AVAILABLE)
                setLonH(getLongitude() < 0 ? "WEST" : "EAST");
            else
                setLonH("");
            // Phone updates carry no antenna offsets, so dimensions are emptied even if AIS static
            // data had set them.
            setDimensions(new double[0]);
           handleLocationUpdate();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A client is binding to the service, so return the communication channel.
        return mBinder;
    }

    /** method for clients */
    public int getRandomNumber() {
        // Returns a value from 0 to 99 inclusive.
        return mGenerator.nextInt(100);
    }

    public Location getLocation() {
        return location;
    }

    private void setGpsMode(int gpsMode){
        this.gpsMode = gpsMode;
    }

    public int getGpsMode(){
        return this.gpsMode;
    }

    /**
     * Static so that it can be set before the mode is started or before any instance is bound.
     */
    public static void setBtAddress(String btAddress){
        LocationService.btAddress = btAddress;
    }

    public static String getBtAddress(){
        return LocationService.btAddress;
    }

    /**
     * Stops the source of the current mode, then resets state shared by all modes: the averaging
     * queues, the course and turn histories, the own MMSI and name, and the AIS publish loop. The
     * flag reaches only the Bluetooth, WiFi and UDP AIS stops, where it decides whether aisMap is
     * cleared; the online and simulator stops always clear it.
     */
    private void stopActiveGpsMode(boolean disconnecting){
        switch(gpsMode){
            case GPS_MODE_NOGPS:
                break;
            case GPS_MODE_GPSINT:
                stopGpsModeGpsInt();
                break;
            case GPS_MODE_BLUETOOTH:
                stopGpsModeBluetooth();
                break;
            case GPS_MODE_AIS_BT:
                stopGpsModeAisBt(disconnecting);
                break;
            case GPS_MODE_AISSIM:
                stopGpsModeAisSim();
                break;
            case GPS_MODE_AIS_WIFI:
                stopGpsModeAisWifi(disconnecting);
                break;
            case GPS_MODE_AIS_ONLINE:
                stopGpsModeAisOnline();
                break;
            case GPS_MODE_AIS_UDP:
                stopGpsModeAisUdp(disconnecting);
                break;
        }
        bearingQueue.clear();
        headingQueue.clear();
        prevBearing = null;
        prevHeading = null;
        // initCogData marks every course slot empty with 511, and initRotData refills the turn
        // rings with zero changes.
        initCogData();
        initRotData();
        // Forgetting the own MMSI makes aisMapToList list that vessel again until a new AIVDO
        // report sets it.
        setMmsi(MMSI_NO_DISPONIBLE);
        setVesselName(VESSELNAME_NOT_AVAILABLE);
        // Also works when no loop is running, because each step of stopAisBroadcasting is
        // null-checked.
        stopAisBroadcasting();
    }

    /**
     * Rebuilds the WiFi or UDP AIS connection from saved settings and leaves every other mode
     * alone; ais_mode 0 maps to SHIP_AIS, 1 to DEVICE_AIS and any other value to
     * DEVICE_AIS_GPS_IN.
     */
    private void restartActiveGpsMode(){
        switch(gpsMode){
            case GPS_MODE_AIS_WIFI:
                startGpsModeAisWifi(wifiPrefs.getString("ais_server_port", ""),
                    wifiPrefs.getString("ais_server_address", ""),
                    (wifiPrefs.getInt("ais_mode", 0)==0?WifiAISManager.AISMode.SHIP_AIS:
                            (wifiPrefs.getInt("ais_mode", 0)==1?WifiAISManager.AISMode.DEVICE_AIS:
                                    WifiAISManager.AISMode.DEVICE_AIS_GPS_IN)), true);
            break;
            case GPS_MODE_AIS_UDP:
                startGpsModeAisUdp(wifiPrefs.getString("ais_server_port", ""),
                        wifiPrefs.getString("ais_server_address", ""),
                        (wifiPrefs.getInt("ais_mode", 0)==0?WifiAISManager.AISMode.SHIP_AIS:
                                (wifiPrefs.getInt("ais_mode", 0)==1?WifiAISManager.AISMode.DEVICE_AIS:
                                        WifiAISManager.AISMode.DEVICE_AIS_GPS_IN)), true);
            break;
        }
    }


    /**
     * Posted to mServiceHandler so it runs after any earlier switch; it does nothing when phone
     * GPS is already active, so repeated calls never register the callback twice.
     */
    public void startGpsModeGpsInt(){
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                if(getGpsMode() != GPS_MODE_GPSINT){
                    // With the flag true, leaving an AIS mode also clears the AIS map.
                    stopActiveGpsMode(true);
                    createLocationRequest();
                    // The mode is set after the stop, because every stop method writes gpsMode
                    // back to no GPS.
                    gpsMode = GPS_MODE_GPSINT;
                }
            }
        });

    }

    /**
     * Unregisters the shared callback; the same callback object serves every mode that uses phone
     * GPS.
     */
    protected void stopGpsModeGpsInt(){
        locationProviderClient.removeLocationUpdates(mLocationCallback);
        gpsMode = GPS_MODE_NOGPS;
    }

    /**
     * Takes own position from phone GPS and targets from an online feed built with this service;
     * like the phone-GPS start, it does nothing when already active.
     */
    public void startGpsModeAisOnline(){
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                if(getGpsMode() != GPS_MODE_AIS_ONLINE){
                    stopActiveGpsMode(true);
                    createLocationRequest();
                    onlineAisManager = new OnlineAisManager(LocationService.this);
                    gpsMode = GPS_MODE_AIS_ONLINE;
                    // startAisBroadcasting reloads aisMap from stored static vessel data before
                    // the periodic publish begins.
                    startAisBroadcasting();
                }
            }
        });

    }

    /**
     * Stops phone updates and the feed, then empties aisMap and publishes the empty list.
     */
    public void stopGpsModeAisOnline(){
        locationProviderClient.removeLocationUpdates(mLocationCallback);
        onlineAisManager.stop();
        gpsMode = GPS_MODE_NOGPS;
        resetAisMap();
    }

    /**
     * Recomputes meeting points for starred vessels off the main thread; each result replaces the
     * vessel's meetingPoint, so a null result from calcMeetingOvertakePoint clears it.
     */
    private class CalcMeetingOvertakeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            for (Map.Entry<Integer, AisVesselModel> element: aisMap.entrySet()) {
                AisVesselModel aisVessel = element.getValue();
                // Only vessels with starred == 1 get a new meeting point; the others keep theirs
                // until stopRouting or startRouting clears it.
                if (aisVessel.starred == 1) {
                    aisVessel.meetingPoint = calcMeetingOvertakePoint(aisVessel.mmsi);
                }
            }
            return null;
        }

    }

    /**
     * Unlike the phone and online starts, this runs even when Bluetooth mode is already active,
     * reconnecting to the current btAddress.
     */
    public void startGpsModeBluetooth() {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                stopActiveGpsMode(true);

                // The manager reports positions back through this service's NmeaLocationListener
                // callbacks.
                btLocationManager = new BluetoothLocationManager();
                btLocationManager.setLocationListener(LocationService.this);
                btLocationManager.connect(btAddress);

                // 2 equals GPS_MODE_BLUETOOTH.
                gpsMode = 2;
            }
        });
    }

    public void stopGpsModeBluetooth() {
        btLocationManager.stop();
        btLocationManager.stopRunning();
        gpsMode = 0;
    }

    /**
     * Passes false so the previous AIS mode's stop keeps its targets, though startAisBroadcasting
     * then clears aisMap and reloads it from the database anyway.
     */
    public void startGpsModeAisBt() {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                stopActiveGpsMode(false);

                btAisManager = new BluetoothAISManager();
                btAisManager.setLocationListener(LocationService.this);
                btAisManager.connect(btAddress);

                // 3 equals GPS_MODE_AIS_BT.
                gpsMode = 3;
                startAisBroadcasting();
            }
        });
    }

    /**
     * Receives the flag from stopActiveGpsMode: true clears the targets and false keeps them.
     */
    public void stopGpsModeAisBt(boolean resetAisMap) {
        btAisManager.stop();
        btAisManager.stopRunning();
        gpsMode = 0;
        if (resetAisMap) resetAisMap();
    }

    /**
     * Connects to a TCP AIS source; for DEVICE_AIS_GPS_IN, phone GPS supplies own position
     * alongside. port must be a decimal integer string, otherwise parseInt throws
     * NumberFormatException after the old mode has already been stopped.
     */
    public void startGpsModeAisWifi(String ip, String port, WifiAISManager.AISMode aisMode, boolean force) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!force) { // Only intended to reconnect after device out of range request connection
                    Date currTime = new Date();
                    // Resetting prevTime gives the new connection a full 30 s before the watchdog
                    // forces another restart.
                    prevTime = currTime;
                }
                stopActiveGpsMode(false);
                // Setup AIS + GPS Wifi connection through TCP.
                wfAisManager = new WifiAISManager(LocationService.this);
                wfAisManager.setLocationListener(LocationService.this);
                wfAisManager.connect(ip, Integer.parseInt(port), aisMode);

                if (aisMode == WifiAISManager.AISMode.DEVICE_AIS_GPS_IN) {
                    // GPS reading using smartphone GPS
                    createLocationRequest();
                }

                // 7 equals GPS_MODE_AIS_WIFI.
                gpsMode = 7;
                startAisBroadcasting();
            }
        });
    }

    /**
     * Phone GPS is released only if this connection registered it, matching the start's mode test.
     */
    public void stopGpsModeAisWifi(boolean resetAisMap) {
        wfAisManager.stop();
        wfAisManager.stopRunning();
        if (wfAisManager.getAisMode() == WifiAISManager.AISMode.DEVICE_AIS_GPS_IN) {
            // Stop using smartphone GPS as provider
            locationProviderClient.removeLocationUpdates(mLocationCallback);
        }
        gpsMode = 0;
        if (resetAisMap) resetAisMap();
    }

    /**
     * Same flow as the WiFi start, but the manager is started over UDP instead of connecting.
     */
    public void startGpsModeAisUdp(String ip, String port, WifiAISManager.AISMode aisMode, boolean force) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!force) { // Only intended to reconnect after device out of range request connection
                    Date currTime = new Date();
                    prevTime = currTime;
                }
                stopActiveGpsMode(false);
                // Setup AIS + GPS connection through UDP.
                udpAisManager = new UDPAISManager(LocationService.this);
                udpAisManager.setLocationListener(LocationService.this);
                udpAisManager.start(ip, Integer.parseInt(port), aisMode);

                if (aisMode == WifiAISManager.AISMode.DEVICE_AIS_GPS_IN) {
                    // GPS reading using smartphone GPS
                    createLocationRequest();
                }

                // 10 equals GPS_MODE_AIS_UDP.
                gpsMode = 10;
                startAisBroadcasting();
            }
        });
    }

    /**
     * As with WiFi, phone GPS is released only for DEVICE_AIS_GPS_IN.
     */
    public void stopGpsModeAisUdp(boolean resetAisMap) {
        udpAisManager.stop();
        if (udpAisManager.getAisMode() == WifiAISManager.AISMode.DEVICE_AIS_GPS_IN) {
            // Stop using smartphone GPS as provider
            locationProviderClient.removeLocationUpdates(mLocationCallback);
        }
        gpsMode = 0;
        if (resetAisMap) resetAisMap();
    }

    /**
     * Replays AIS data from a file at the given period; in this mode onAisPositionMessage takes
     * own-ship time from the simulator's clock instead of the device clock.
     */
    public void startGpsModeAisSim(String fileName, int period) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                stopActiveGpsMode(true);

                aisSimulatorManager = new AisSimulatorManager(LocationService.this, fileName);
                aisSimulatorManager.run(period);

                // 6 equals GPS_MODE_AISSIM, which onAisPositionMessage tests by value.
                gpsMode = 6;
                startAisBroadcasting();
            }
        });
    }

    public void stopGpsModeAisSim() {
        aisSimulatorManager.stop();
        aisSimulatorManager.stopRunning();
        gpsMode = 0;
        resetAisMap();
    }

    /**
     * Pause, resume and the paused query all handle a missing simulator; the query then returns
     * false.
     */
    public void pauseGpsModeAisSim() {
        if (aisSimulatorManager != null)
            aisSimulatorManager.pause();
    }

    public void resumeGpsModeAisSim() {
        if (aisSimulatorManager != null)
            aisSimulatorManager.resume();
    }

    public boolean isAisSimulatorPaused() {
        boolean result = false;
        if (aisSimulatorManager != null)
            result = aisSimulatorManager.isPaused();
        return result;
    }

    /**
     * Reloads aisMap from stored static data, then starts a new thread that publishes the target
     * list after 1000 ms and then every 2000 ms. Each call makes a new thread, and every AIS start
     * runs stopAisBroadcasting first through stopActiveGpsMode.
     */
    private void startAisBroadcasting() {
        initializeAisMap();
        aisHandlerThread = new HandlerThread("LocationService.AisHandlerThread");
        aisHandlerThread.start();
        aisHandler = new Handler(aisHandlerThread.getLooper()); //Blocks until looper is prepared, which is fairly quick
        aisRunnable = new Runnable() {
            @Override
            public void run() {
                // aisMapToList builds a new list on each tick, leaving out the own MMSI.
                dataViewModel.setAisData(aisMapToList());

                // AsyncTask.execute runs tasks one after another on a shared background executor,
                // so a slow calculation delays the next task rather than overlapping it.
                if (isRouting())
                    new CalcMeetingOvertakeTask().execute();

                // Reposting through the field lets stopAisBroadcasting cancel the pending run with
                // removeCallbacks.
                aisHandler.postDelayed(aisRunnable, 2000);
            }
        };
        aisHandler.postDelayed(aisRunnable, 1000);
    }

    /**
     * Every 3 seconds, builds a GpsReport with position, course and speed as strings and hands it
     * to the shared view model; each call starts its own thread and loop.
     */
    public void startReportingLoop() {
        reportThread = new HandlerThread("LocationService.ReportThread");
        reportThread.start();
        reportHandler = new Handler(reportThread.getLooper());
        reportRunnable = () -> {
            GpsReport gpsReport = new GpsReport();
            // With no position yet, the 91 and 181 sentinels are sent as they are.
            gpsReport.setLatitude(Double.toString((getLatitude())));
            gpsReport.setLongitude((Double.toString(getLongitude())));
            gpsReport.setCog(Float.toString(getBearing()));
            gpsReport.setSpeed(Double.toString(getSpeed()));
            if (sharedViewModel != null) {
                sharedViewModel.reportGpsData(gpsReport);
            }
            reportHandler.postDelayed(reportRunnable, 3000L);
        };

        reportHandler.post(reportRunnable);
    }

    /**
     * Clears the published reports, then cancels the pending run; quitSafely lets messages that
     * are already due finish before the looper stops.
     */
    public void stopReportingLoop() {
        if (sharedViewModel != null) {
            sharedViewModel.setReportsData(new ArrayList<>());
        }
        if (reportHandler != null && reportRunnable != null)
            reportHandler.removeCallbacks(reportRunnable);
        if (reportThread != null)
            reportThread.quitSafely();
    }

    /**
     * Rebuilds aisMap from the AISVESSEL table so known names and sizes show before new static
     * messages arrive. Voyage fields the table lacks get placeholders (-1 for numbers, N/D for
     * destination), while draught is read from the row.
     */
    private void initializeAisMap() {
        aisMap.clear();
        Integer mmsi, aisVersion;
        String callSign, name, destination;
        Integer imoNumber, shipType, bow, port, starboard, stern, fixType, etaMonth, etaDay, etaHour, etaMinute, terminalReady;
        Double draught;

        Cursor cursor = getContentResolver().query(IbcProvider.AISVESSEL_URI, new String[]{
                "_id", "mmsi", "message_type", "repeat_indicator",
                "name", "ship_type", "callsign",
                "bow", "port", "starboard",
                "stern", "draught"},
                null, null, null);
        // A null cursor leaves the map empty.
        if (cursor != null) {
            // On an empty result isAfterLast is true at once, so the loop body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Holding the map lock keeps this apart from AIS callbacks, which lock aisMap for
                // their own check-then-put steps.
                synchronized (aisMap) {
                    // Static data
                    mmsi = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("mmsi")));
                    aisVersion = -1;
                    imoNumber = -1;
                    callSign = cursor.getString(cursor.getColumnIndexOrThrow("callsign"));
                    name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    shipType = cursor.getInt(cursor.getColumnIndexOrThrow("ship_type"));
                    bow = cursor.getInt(cursor.getColumnIndexOrThrow("bow"));
                    port = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
                    starboard = cursor.getInt(cursor.getColumnIndexOrThrow("starboard"));
                    stern = cursor.getInt(cursor.getColumnIndexOrThrow("stern"));

                    // Voyage Data
                    fixType = -1;
                    etaMonth = -1;
                    etaDay = -1;
                    etaHour = -1;
                    etaMinute = -1;
                    draught = 0.0;
                    destination = "N/D";
                    terminalReady = -1;  // AtoNs


                    draught = cursor.getDouble(cursor.getColumnIndexOrThrow("draught"));


                    // Register if new static data
                    if (aisMap.get(mmsi) == null) {
                        // A repeated MMSI row reuses the same model, and the later row's static
                        // data overwrites the earlier one's.
                        aisMap.put(mmsi, new AisVesselModel());
                    }
                    // Add new static data
                    aisMap.get(mmsi).setVesselData(mmsi,
                            aisVersion, imoNumber, callSign,
                            name, shipType, bow,
                            port, starboard, stern,
                            fixType, etaMonth, etaDay,
                            etaHour, etaMinute, draught,
                            destination, terminalReady);
                }

                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Cancels the pending publish, drops the handler and runnable, and quits the thread; each step
     * is null-checked so the method also works when no loop exists.
     */
    private void stopAisBroadcasting() {

        if (aisHandler != null && aisRunnable != null)
            aisHandler.removeCallbacks(aisRunnable);

        aisHandler = null;
        aisRunnable = null;

        if (aisHandlerThread != null)
            aisHandlerThread.quit();
    }

    /**
     * The map is cleared in place. An empty list is then published and the
     * single-vessel update is cleared.
     */
    public void resetAisMap() {
        // Holding the map lock stops AIS callbacks from adding an entry between the clear and the
        // publish.
        synchronized (aisMap) {
            aisMap.clear();
            dataViewModel.setAisData(aisMapToList());
            dataViewModel.setAisUpdate(null);
        }
    }

    /**
     * Fans one position update out to three threads: tracking on trkHandler, routing on
     * rouHandler, and ROT estimation plus location publishing on mServiceHandler. The grid and
     * info-box text are built on the caller's thread. Each worker reads the shared fields when it
     * runs, so a later update may already have replaced them.
     */
    private void handleLocationUpdate() {
        trkHandler.post(new Runnable() {
            @Override
            public void run() {
                handleTrackingUpdate();
            }
        });


        rouHandler.post(new Runnable() {
            @Override
            public void run() {
                handleRoutingUpdate();
            }
        });

        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                handleRotData();
                updateLocationData();
            }
        });

        // DATA VIEW MODEL
        if (dataViewModel != null) {
            // Both formatters are skipped until onStartCommand has set dataViewModel.
            updateViewModelData();
            updateViewModelFullData();
        }
    }

    /**
     * Builds the compact grid: one single-entry map per key in the informacion_set preference, in
     * preference order, each holding that field's display text. An exception such as bad JSON ends
     * the loop, but the rows built so far are still published.
     */
    private void updateViewModelData() {
        ArrayList<HashMap<String,String>> content = new ArrayList<>();
        String informacionSet;
        String informacionType = "";
        String informacionValue;
        DecimalFormat decimalFormat;
        HashMap<String,String> item;
        informacionSet = preferences.getString("informacion_set", "[\"position\", \"speed\", \"course\"]");
        boolean bearingsPadding = preferences.getBoolean("bearings_padding", false);
        // Padding forces three integer digits: 5.0 formats as 005.0 with padding and as 5.0
        // without, and the point is then replaced by a comma.
        decimalFormat = new DecimalFormat(bearingsPadding ? "000.0" : "##0.0");
        JSONArray informacionArray = null;
        // Precision 0 rounds to whole degrees before formatting; any other value formats the raw
        // value with one decimal.
        int courseDecimals = preferences.getInt("bearings_precision", 0);
        try {
            informacionArray = new JSONArray(informacionSet);
            for (int i = 0; i < informacionArray.length(); i++) {
                informacionType = informacionArray.getString(i);
                switch (informacionType) {
                    case "position":
                        // Degrees and minutes with the first letter of the hemisphere word; before
                        // any position the hemisphere strings are empty, substring(0,1) throws,
                        // and the catch ends the loop.
                        informacionValue = LatLonFormat.toGM(this.getLatitude()) + this.getLatH().substring(0,1) + " " + LatLonFormat.toGM(this.getLongitude()) + this.getLonH().substring(0,1);
                        break;
                    case "time":
                        informacionValue = new SimpleDateFormat("HH:mm").format(this.getDateTime());
                        break;
                    case "speed":
                        // setScale(1, 4) rounds half up: 9.72 knots shows as 9.7 and 9.75 as 9.8.
                        informacionValue = Double.toString(new BigDecimal(this.getSpeed()).setScale(1, 4).doubleValue());
                        break;
                    case "course":
                        // Example with precision 0 and no padding: 123.6 rounds to 124 and shows
                        // as 124,0.
                        informacionValue = decimalFormat.format(courseDecimals == 0 ? Math.round(this.getBearing()) : this.getBearing()).replace(".", ",");
                        break;
                    case "heading":
                        // With no heading known, 511 is shown as it is.
                        informacionValue = Integer.toString((int) Math.round(this.getHeading()));
                        informacionValue = bearingsPadding ? StringUtils.leftPad(informacionValue, 3,"0") : informacionValue;
                        break;
                    case "rot":
                        informacionValue = Double.toString(this.getRot());
                        break;
                    case "rotp":
                        informacionValue = Double.toString(this.getRotP());
                        break;
                    case "wptnext":
                        informacionValue = getGoalWpt();
                        break;
                    case "dist":
                        informacionValue = "";
                        // Distance is stored in metres; dividing by 1852 gives nautical miles, so
                        // 3704 m shows as 2.0.
                        if (this.getGoalDistance() != -1.0) {
                            informacionValue = Double.toString(new BigDecimal(this.getGoalDistance() / 1852).setScale(1, 4).doubleValue());
                        }
                        break;
                    case "bearing":
                        informacionValue = "";
                        if (this.getGoalBearing() != 511 ) {
                            informacionValue = decimalFormat.format(courseDecimals == 0 ? Math.round(this.getGoalBearing()) : this.getGoalBearing()).replace(".", ",");
                        }
                        break;
                    case "nextcourse":
                        informacionValue = "";
                        // -1 also counts as no next course, since stored route points mark a
                        // missing course with -1.
                        if (this.getGoalBearingNext() != 511 && this.getGoalBearingNext() != -1.0) {
                            informacionValue = decimalFormat.format(courseDecimals == 0 ? Math.round(this.getGoalBearingNext()) : this.getGoalBearingNext()).replace(".", ",");
                        }
                        break;
                    case "xtk":
                        informacionValue = "";
                        // Cross-track error shows only while following a route (routingType 0),
                        // not during direct navigation to a point.
                        if (this.getGoalXtk() != 2147483647 && this.getRoutingType().equals(0)) {
                            informacionValue = Integer.toString((int) Math.round(this.getGoalXtk()));
                        }
                        break;
                    case "destete":
                        // ETE is in hours and 0 means no estimate. Example: 2.75 h gives h=2,
                        // m=0.75*60=45 and s=0, shown as 02:45:00.
                        if (this.getTotalEte() == 0 ) {
                            informacionValue = "";
                        } else {
                            long h = (long) this.getTotalEte();
                            long m = (long) ((this.getTotalEte() - h) * 60);
                            long s = (long) (((this.getTotalEte() - h) * 60 - m) * 60);

                            informacionValue = new StringBuilder()
                                    .append(String.format("%02d", (int) h))
                                    .append(":")
                                    .append(String.format("%02d", (int) m))
                                    .append(":")
                                    .append(String.format("%02d", (int) s))
                                    .toString();
                        }
                        break;

                    case "totaleta":
                        informacionValue = "";
                        // Times print as HH:mm in the device's default zone; null means no
                        // estimate.
                        if (this.getTotalEta() != null ) {
                            informacionValue = new SimpleDateFormat("HH:mm").format(this.getTotalEta());
                        }
                        break;

                    case "nextete":
                        // Same hour, minute and second split as the destination ETE.
                        if (this.getNextEte() == 0 ) {
                            informacionValue = "";
                        } else {
                            long h = (long) this.getNextEte();
                            long m = (long) ((this.getNextEte() - h) * 60);
                            long s = (long) (((this.getNextEte() - h) * 60 - m) * 60);

                            informacionValue = new StringBuilder()
                                    .append(String.format("%02d", (int) h))
                                    .append(":")
                                    .append(String.format("%02d", (int) m))
                                    .append(":")
                                    .append(String.format("%02d", (int) s))
                                    .toString();
                        }
                        break;

                    case "nexteta":
                        informacionValue = "";
                        if (this.getNextEta() != null ) {
                            informacionValue = new SimpleDateFormat("HH:mm").format(this.getNextEta());
                        }
                        break;

                    case "favete":
                        if (this.getFavEte() == 0 ) {
                            informacionValue = "";
                        } else {
                            long h = (long) this.getFavEte();
                            long m = (long) ((this.getFavEte() - h) * 60);
                            long s = (long) (((this.getFavEte() - h) * 60 - m) * 60);
                            informacionValue = new StringBuilder()
                                    .append(String.format("%02d", (int) h))
                                    .append(":")
                                    .append(String.format("%02d", (int) m))
                                    .append(":")
                                    .append(String.format("%02d", (int) s))
                                    .toString();
                        }
                        break;

                    case "faveta":
                        informacionValue = "";
                        if (this.getFavEta() != null ) {
                            informacionValue = new SimpleDateFormat("HH:mm").format(this.getFavEta());
                        }
                        break;

                    // Unknown keys still get a row with empty text, so the grid keeps one cell for
                    // each configured key.
                    default:
                        informacionValue = "";
                }
                item = new HashMap<>();
                // Reads the key from the array again; it is the same string as informacionType.
                item.put(informacionArray.getString(i), informacionValue);
                content.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Published even after an exception, possibly with fewer rows.
        dataViewModel.setGridData(content);
    }

    /**
     * Builds the full info box in the same way as the grid, from informacion_full_set; fields
     * without a value keep the empty string val starts with, and unknown keys still get a row.
     */
    private void updateViewModelFullData() {

        ArrayList<HashMap<String, String>> infoBoxData = new ArrayList<>();

        String infoData = preferences.getString("informacion_full_set", "[\"position\", \"time\", \"speed\", \"course\", \"heading\", \"bearing\", \"nextcourse\", \"dist\", \"wptnext\", \"nextete\", \"nexteta\", \"favete\", \"faveta\", \"destete\", \"totaleta\", \"xtk\", \"rot\", \"rotp\"]");

        boolean padding = preferences.getBoolean("bearings_padding", false);
        String pattern = padding ? "000.0" : "##0.0";
        DecimalFormat df = new DecimalFormat(pattern);
        int prec = preferences.getInt("bearings_precision", 0);

        try {
            JSONArray fullArray = new JSONArray(infoData);

            for (int i = 0; i < fullArray.length(); i++ ) {

                String val = "";

                switch (fullArray.getString(i)) {
                    case "position":
                        val = LatLonFormat.toGM(getLatitude()) + getLatH().substring(0, 1) + " " + LatLonFormat.toGM(getLongitude()) + getLonH().substring(0, 1);
                        break;
                    case "time":
                        val = new SimpleDateFormat("HH:mm").format(getDateTime());
                        break;
                    case "speed":
                        val = Double.toString(new BigDecimal(getSpeed()).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
                        break;
                    case "course":
                        // Precision 0 rounds to whole degrees, so 359.6 becomes 360 and shows as
                        // 360,0.
                        double cog = prec == 0 ? Math.round(getBearing()) : getBearing();
                        String sCog = df.format(cog);
                        val = sCog.replace(".", ",");
                        break;
                    case "heading":
                        // The int heading widens to float and rounds back to the same int; with
                        // padding, 7 shows as 007.
                        String sHeading = Integer.toString(Math.round(getHeading()));
                        val = padding ? StringUtils.leftPad(sHeading, 3, "0") : sHeading;
                        break;
                    case "bearing":
                        if (getGoalBearing() != 511) {
                            double bea = prec == 0 ? Math.round(getGoalBearing()) : getGoalBearing();
                            String sBea = df.format(bea);
                            val = sBea.replace(".", ",");
                        }
                        break;
                    case "nextcourse":
                        if (getGoalBearingNext() != 511 && getGoalBearingNext() != -1) {
                            double gbn = prec == 0 ? Math.round(getGoalBearingNext()) : getGoalBearingNext();
                            String sGoalBearNext = df.format(gbn);
                            val = sGoalBearNext.replace(".", ",");
                        }
                        break;
                    case "dist":
                        // metres to nautical miles
                        if (getGoalDistance() != -1)
                            val = Double.toString(new BigDecimal(getGoalDistance()/1852).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
                        break;
                    case "wptnext":
                        val = getGoalWpt();
                        break;
                    case "rot":
                        val = Double.toString(getRot());
                        break;
                    case "rotp":
                        val = Double.toString(getRotP());
                        break;
                    case "xtk":
                        // Integer.MAX_VALUE is XTK_NOT_AVAILABLE.
                        if (getGoalXtk() != Integer.MAX_VALUE && getRoutingType().equals(0))
                            val = Integer.toString((int)Math.round(getGoalXtk()));
                        break;
                    case "destete":
                        if (getTotalEte() != 0.0) {
                            long etehrs = (long) getTotalEte();
                            long etemins = (long) ((getTotalEte() - etehrs) * 60);
                            long etesegs = (long) ((((getTotalEte() - etehrs) * 60) - etemins) * 60);
                            val = new StringBuilder().append(String.format("%02d", (int) etehrs)).append(":").append(String.format("%02d", (int) etemins)).append(":").append(String.format("%02d", (int) etesegs)).toString();
                        }
                        break;
                    case "totaleta":
                        if (getTotalEta() != null)
                            val = new SimpleDateFormat("HH:mm").format(getTotalEta());
                        break;
                    case "nextete":
                        if (getNextEte() != 0.0) {
                            long etehrs = (long) getNextEte();
                            long etemins = (long) ((getNextEte() - etehrs) * 60);
                            long etesegs = (long) ((((getNextEte() - etehrs) * 60) - etemins) * 60);
                            val = new StringBuilder().append(String.format("%02d", (int) etehrs)).append(":").append(String.format("%02d", (int) etemins)).append(":").append(String.format("%02d", (int) etesegs)).toString();
                        }
                        break;
                    case "nexteta":
                        if (getNextEta() != null)
                            val = new SimpleDateFormat("HH:mm").format(getNextEta());
                        break;
                    case "favete":
                        if (getFavEte() != 0.0) {
                            long etehrs = (long) getFavEte();
                            long etemins = (long) ((getFavEte() - etehrs) * 60);
                            long etesegs = (long) ((((getFavEte() - etehrs) * 60) - etemins) * 60);
                            val = new StringBuilder().append(String.format("%02d", (int) etehrs)).append(":").append(String.format("%02d", (int) etemins)).append(":").append(String.format("%02d", (int) etesegs)).toString();
                        }
                        break;
                    case "faveta":
                        if (getFavEta() != null)
                            val = new SimpleDateFormat("HH:mm").format(getFavEta());
                        break;
                    default:
                        break;
                }

                HashMap<String, String> infoBoxItem = new HashMap<>();
                infoBoxItem.put(fullArray.getString(i), val);

                infoBoxData.add(infoBoxItem);

            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        // Published even when the loop stopped early on an exception.
        dataViewModel.setInfoData(infoBoxData);

    }

    /**
     * Snapshots the current fields into a LocationModel for the UI and marks the time for the
     * connection watchdog; it runs on mServiceHandler right after handleRotData, so the estimated
     * rates belong to this update.
     */
    private void updateLocationData() {

        LocationModel locationModel = new LocationModel();

        locationModel.setLatitude(getLatitude());
        locationModel.setLatH(getLatH());
        locationModel.setLongitude(getLongitude());
        locationModel.setLonH(getLonH());
        locationModel.setBearing(getBearing());
        locationModel.setHeading(getHeading());
        locationModel.setAccuracy(getAccuracy());
        locationModel.setSpeed(getSpeed());

        locationModel.setRot(getRot());
        locationModel.setEstCogRot(estCogRot);
        locationModel.setEstHdgRot(estHdgRot);
        // avgbng receives the current bearing, not an average.
        locationModel.setAvgbng(getBearing());

        locationModel.setMmsi(getMmsi());
        locationModel.setDateTime(getDateTime());
        locationModel.setDimensions(getDimensions());

        dataViewModel.setLocationData(locationModel);

        // Refreshing prevTime here is what keeps the watchdog reporting connected.
        Date currTime = new Date();
        prevTime = currTime;

    }

    /**
     * Inserts a track row named from the part of the stored email before @ plus the current device
     * time, then stores its id, publishes it and saves a first point with a zero span; running on
     * trkHandler orders it with handleTrackingUpdate.
     */
    public void startTracking() {

        trkHandler.post(new Runnable() {
            @Override
            public void run() {

                ContentValues values = new ContentValues();
                String initials = validationPrefs.getString("email", "noowner@owner.example");
                // An email without @ gives indexOf -1, and substring(0, -1) then throws on
                // trkHandler.
                String email = initials.substring(0, initials.indexOf("@"));
                String trackName = email + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                values.put("name", trackName);
                // stamp_ini uses the position time in the yyyy-MM-dd HH:mm:ss form that
                // handleTrackingUpdate parses back.
                values.put("stamp_ini", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getDateTime()));
                values.put("showing", 0);
                values.put("owner", validationPrefs.getString("email", "noowner@owner.example"));
                values.put("scope", 0);
                values.put("sync", 0);
                Uri uri = getContentResolver().insert(IbcProvider.TRACK_URI, values);
                // The new row id is taken from the last path segment of the URI that insert
                // returns.
                trackingId = Integer.parseInt(uri.getLastPathSegment());

                // View-model updates are posted to mServiceHandler, the thread that also publishes
                // location data.
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dataViewModel.setTrackingId(trackingId);
                        dataViewModel.setTrackedUpdate(new TrackedModel(trackingId, getMmsi(), getLatitude(), getLongitude(), getSpeed(), Double.valueOf(getBearing()), true));
                    }
                });

                // A zero span marks the first point; saveTrackPoint stores nothing if
                // LatLngValidator rejects the position.
                saveTrackPoint(0);

            }
        });

    }

    /**
     * Captures the id before clearing it, so the posted update still names the stopped track; the
     * closing point is written before trackingId is cleared because saveTrackPoint reads the id
     * through getTrackId.
     */
    public void stopTracking() {

        final Integer stoppedId = trackingId;
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                dataViewModel.setTrackedUpdate(new TrackedModel(stoppedId, getMmsi(), getLatitude(), getLongitude(), getSpeed(), Double.valueOf(getBearing()), true));
                dataViewModel.setTrackingId(DataViewModel.NOT_TRACKING);
            }
        });
        saveTrackPoint(0.0);
        trackingId = null;
    }

    /**
     * Starts recording another vessel: inserts a track row with scope -1 and maps the MMSI to it
     * in trackedMmsi, which handleAisUpdate uses to add points; an MMSI already tracked is
     * ignored.
     */
    public void startTracking(int mmsi) {

        trkHandler.post(new Runnable() {
            @Override
            public void run() {

                if (trackedMmsi.get(mmsi) != null) return;
                ContentValues values = new ContentValues();
                values.put("name", getResources().getString(R.string.label_recording));
                values.put("stamp_ini", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getDateTime()));
                values.put("showing", 0);
                values.put("owner", "noowner@owner.example");
                values.put("scope", -1);
                values.put("sync", 0);
                Uri uri = getContentResolver().insert(IbcProvider.TRACK_URI, values);
                Integer.valueOf(Integer.parseInt(uri.getLastPathSegment()));

                // The map is checked again before the put, so an existing mapping is never
                // replaced.
                if (trackedMmsi.get(mmsi) == null) {
                    trackedMmsi.put(mmsi, Integer.parseInt(uri.getLastPathSegment()));
                    dataViewModel.setTrackedData(trackedMmsi);
                }

            }

        });

    }

    /**
     * Removing the mapping stops handleAisUpdate from adding points; the stored track and its
     * points stay in place.
     */
    public void stopTracking(int mmsi) {

        if (trackedMmsi.get(mmsi) != null) {
            trackedMmsi.remove(mmsi);
            dataViewModel.setTrackedData(trackedMmsi);
        }

    }

    public boolean isTracking(){
        return trackingId != null;
    }

    public Integer getTrackId() {
        synchronized(lock) {
            return trackingId;
        }
    }

    /**
     * Sends a report at most once per 60 seconds of position time, and the first call always
     * sends. Example: last send at t=100 s and current position at t=159 s gives 59 < 60, so
     * nothing is sent.
     */
    private void handleReportToServer() {
        boolean sendingFlag = true;
        try {
            if (lastSend != null) {

                // Ha pasado el tiempo necesario para enviar una notificación?
                long millDiff = getDateTime().getTime() - lastSend.getTime();
                long secondDiff = TimeUnit.MILLISECONDS.toSeconds(millDiff);
                if ((int) secondDiff < 60) sendingFlag = false;
            }
            if (sendingFlag) {
                // lastSend is updated before the request, so a failed send still waits the full
                // interval.
                lastSend = getDateTime();
                new ReportToServerTask().execute(sharePosPrefs.getString("token", "notoken"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts the current position as form data to an endpoint chosen by the app_name_key resource.
     * Of the three variants, the first only sends, while the other two also rebuild sharedMap from
     * the reply and broadcast sharedDataChangeSignal; any failure is printed and swallowed.
     */
    private void sendReportToServer(String token) {
        try {
            if (getApplicationContext().getResources().getString(R.string.app_name_key).equals("itrip")) {
                URL url = new URL("https://admin.service-one.example/usuarios/report");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                JSONObject postDataParams = new JSONObject();
                // This form carries the token and coordinates only; the reply is read and
                // discarded.
                postDataParams.put("Usuarios[token]", token);
                postDataParams.put("Usuarios[latitude]", getLatitude());
                postDataParams.put("Usuarios[longitude]", getLongitude());
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(HttpUtils.getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();
                InputStream in = new BufferedInputStream(conn.getInputStream());
                IOUtils.toString(in, "UTF-8");
            }
            else if (getApplicationContext().getResources().getString(R.string.app_name_key).equals("funade")) {
                URL url = new URL("https://partner.service-two.example/index.php/locations/tokenize");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                JSONObject postDataParams = new JSONObject();
                // These variants also send the app key, course, speed and the shareName
                // preference.
                postDataParams.put("Locations[appkey]", getApplicationContext().getResources().getString(R.string.app_name_key));
                postDataParams.put("Locations[token]", token);
                postDataParams.put("Locations[latitude]", getLatitude());
                postDataParams.put("Locations[longitude]", getLongitude());
                postDataParams.put("Locations[cog]", getBearing());
                postDataParams.put("Locations[speed]", getSpeed());
                postDataParams.put("Locations[name]", sharePosPrefs.getString("shareName", "NoName"));
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(HttpUtils.getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();
                InputStream in = new BufferedInputStream(conn.getInputStream());
                String result = IOUtils.toString(in, "UTF-8");
                JSONArray jsonArray = new JSONArray(result);
                // Cleared only after the reply parsed as a JSON array, so a bad reply keeps the
                // old entries, while a failure inside the loop leaves the map partly rebuilt.
                sharedMap.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = (JSONObject) jsonArray.get(i);
                    // Tratar fecha recibida
                    Calendar.getInstance();
                    // Reply stamps are parsed as UTC in yyyy-MM-dd HH:mm:ss form.
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(tz);
                    // Keyed by token, so a token repeated in the reply keeps its last entry.
                    sharedMap.put(json.getString("token"), new SharedVesselModel(sdf.parse(json.getString("stamp")),
                            json.getString("name"),
                            json.getDouble("latitude"),
                            json.getDouble("longitude"),
                            json.getDouble("speed"),
                            json.getDouble("cog")));
                }
                // Listeners learn of the rebuilt map from a plain broadcast.
                Intent signalIntent = new Intent();
                signalIntent.setAction("sharedDataChangeSignal");
                sendBroadcast(signalIntent);
            }
            else if (getApplicationContext().getResources().getString(R.string.app_name_key).equals("aispilot")) {
                // Same request and reply handling as the previous branch, sent to a different
                // endpoint.
                URL url = new URL("https://admin.service-two.example/locations/tokenize");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("Locations[appkey]", getApplicationContext().getResources().getString(R.string.app_name_key));
                postDataParams.put("Locations[token]", token);
                postDataParams.put("Locations[latitude]", getLatitude());
                postDataParams.put("Locations[longitude]", getLongitude());
                postDataParams.put("Locations[cog]", getBearing());
                postDataParams.put("Locations[speed]", getSpeed());
                postDataParams.put("Locations[name]", sharePosPrefs.getString("shareName", "NoName"));
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(HttpUtils.getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();
                InputStream in = new BufferedInputStream(conn.getInputStream());
                String result = IOUtils.toString(in, "UTF-8");
                JSONArray jsonArray = new JSONArray(result);
                sharedMap.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = (JSONObject) jsonArray.get(i);
                    // Tratar fecha recibida
                    Calendar.getInstance();
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(tz);
                    sharedMap.put(json.getString("token"), new SharedVesselModel(sdf.parse(json.getString("stamp")),
                            json.getString("name"),
                            json.getDouble("latitude"),
                            json.getDouble("longitude"),
                            json.getDouble("speed"),
                            json.getDouble("cog")));
                }
                Intent signalIntent = new Intent();
                signalIntent.setAction("sharedDataChangeSignal");
                sendBroadcast(signalIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // region ## Tracking ##
    private void handleTrackingUpdate() {
        // Registrar track
        if (isTracking()) {
            // Runs on trkHandler for each own update while a track is active. A new point needs a
            // course change in whole degrees from the last stored point, plus at least
            // trackingSeconds (default 10) and trackingMeters (default 40) since that point; with
            // no speed nothing is stored or published.
            if (getSpeed() > 0) {
                boolean insertFlag = true;
                boolean notChangeCourse = false;
                // Obtener último punto del track
                Cursor cur = getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{
                                "_id",
                                "stamp",
                                "latitude",
                                "longitude",
                                "speed",
                                "course"
                        }, "track_id = ?",
                        new String[]{getTrackId().toString()},
                        "_id DESC LIMIT 1");
                double distance = 0;
                if (cur != null) {
                    try {
                        // The query fetches only the newest point of this track. If the track has
                        // none, reading the row throws, the catch leaves insertFlag true, and a
                        // point is inserted with distance 0.
                        cur.moveToFirst();
                        // Ha cambiado el rumbo?
                        Integer lastCourse = Math.round(cur.getFloat(cur.getColumnIndexOrThrow("course")));
                        Integer currentCourse = Math.round(getBearing());
                        // Example: a stored course of 44.6 and a current 45.4 both round to 45, so
                        // the course counts as unchanged and no point is stored, whatever the time
                        // or distance.
                        if (!currentCourse.equals(lastCourse)) {
                            // Ha pasado el tiempo necesario para registrar el punto de track?
                            Date iniDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cur.getString(cur.getColumnIndexOrThrow("stamp")));
                            long millDiff = getDateTime().getTime() - iniDate.getTime();
                            long secondDiff = TimeUnit.MILLISECONDS.toSeconds(millDiff);
                            int secondInterval = defPreferencesFacade.getInt("trackingSeconds", 10);
                            // secondDiff is position time minus the stored stamp, which is parsed
                            // in the device's default zone.
                            if ((int) secondDiff < secondInterval) insertFlag = false;
                            // Se ha desplazado la mínima distancia necesaria para registrar el track?
                            distance = MapUtils.distanceBetween(
                                    cur.getDouble(cur.getColumnIndexOrThrow("latitude")),
                                    cur.getDouble(cur.getColumnIndexOrThrow("longitude")),
                                    getLatitude(),
                                    getLongitude()
                            );
                            int meterInterval = defPreferencesFacade.getInt("trackingMeters", 40);
                            // Distance is truncated to whole metres, so 39.9 m fails the 40 m
                            // default.
                            if ((int) distance < meterInterval) insertFlag = false;
                        }
                        else notChangeCourse = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        cur.close();
                    }
                }
                // With an unchanged course insertFlag stays true, so the marker still moves on
                // every moving update while no point is stored.
                if (insertFlag) {
                    if (LatLngValidator.validate(getLatitude(), getLongitude()))
                        // Actualizar track en curso solamente si las coordenadas son válidas.
                        mServiceHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dataViewModel.setTrackedUpdate(new TrackedModel(
                                        trackingId,
                                        getMmsi(),
                                        getLatitude(),
                                        getLongitude(),
                                        getSpeed(),
                                        (double) getBearing(),
                                        true));
                            }
                        });
                }
                // A point is saved only when the course changed and both thresholds were met.
                if (!notChangeCourse) {
                    if (insertFlag) saveTrackPoint(distance);
                }
            }
        }
    }

    /**
     * Writes the current position as a point of the active track; distance is the span from the
     * previous stored point, 0 for the first and closing points, and positions that
     * LatLngValidator rejects store nothing.
     */
    private void saveTrackPoint(double distance) {
        if (LatLngValidator.validate(getLatitude(), getLongitude())) {
            // Insertar punto de track si las coordenadas son válidas
            ContentValues values = new ContentValues();
            values.put("stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getDateTime()));
            values.put("latitude", getLatitude());
            values.put("longitude", getLongitude());
            values.put("course", getBearing());
            values.put("speed", getSpeed());
            values.put("span_length", distance);
            values.put("track_id", getTrackId());
            getContentResolver().insert(IbcProvider.TRACKPOINT_URI, values);
        }
    }

    /**
     * For each other-vessel position, finds the vessel in trackedMmsi and stores a point once
     * trackingSeconds and trackingMeters are met; both default to 0 here, so every report is kept
     * unless they are set, and elapsed time uses own position time, not the report's.
     */
    private void handleAisUpdate(final Integer mmsi, final Double trackedLatitude,
                    final Double trackedLongitude,
                    final Double trackedSpeed,
                    final Double trackedCourse) {
        trkHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Integer, Integer> trackedEntry : trackedMmsi.entrySet()) {
                   Integer compareMmsi = trackedEntry.getKey();
                   if (mmsi.equals(compareMmsi)) {
                        Integer trackedId = trackedEntry.getValue();
                        boolean insertFlag = true;
                        // Obtener último punto del track
                        double distance = 0;
                        Cursor cur = getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{
                                        "_id",
                                        "stamp",
                                        "latitude",
                                        "longitude"
                                }, "track_id = ?",
                                new String[]{trackedId.toString()},
                                "_id DESC LIMIT 1");
                        if (cur != null) {
                            try {
                                // A track with no points makes the read throw; insertFlag stays
                                // true, so the first point is stored with a zero span.
                                cur.moveToFirst();
                                // Ha pasado el tiempo necesario para registrar el punto de track?
                                Date iniDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cur.getString(cur.getColumnIndexOrThrow("stamp")));
                                long millDiff = getDateTime().getTime() - iniDate.getTime();
                                long secondDiff = TimeUnit.MILLISECONDS.toSeconds(millDiff);
                                int secondInterval = defPreferencesFacade.getInt("trackingSeconds", 0);
                                if ((int) secondDiff < secondInterval) insertFlag = false;
                                // Se ha desplazado la mínima distancia necesaria para registrar el track?
                                distance = MapUtils.distanceBetween(
                                        cur.getDouble(cur.getColumnIndexOrThrow("latitude")),
                                        cur.getDouble(cur.getColumnIndexOrThrow("longitude")),
                                        trackedLatitude,
                                        trackedLongitude
                                );
                                int meterInterval = defPreferencesFacade.getInt("trackingMeters", 0);
                                if ((int) distance < meterInterval) insertFlag = false;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                cur.close();
                            }
                        }
                        if (insertFlag) {
                            // Insertar punto de track
                            ContentValues values = new ContentValues();
                            values.put("stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getDateTime()));
                            values.put("latitude", trackedLatitude);
                            values.put("longitude", trackedLongitude);
                            values.put("speed", trackedSpeed);
                            values.put("span_length", distance);
                            values.put("track_id", trackedId);
                            // The marker update is sent straight from trkHandler, unlike own-track
                            // updates, which are posted to mServiceHandler.
                            getContentResolver().insert(IbcProvider.TRACKPOINT_URI, values);
                            // Actualizar punto en el mapa
                            dataViewModel.setTrackedUpdate(new TrackedModel(trackedId, trackedEntry.getKey(),
                                    trackedLatitude, trackedLongitude, trackedSpeed, trackedCourse));
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks the fused client for its cached location and, if there is one, applies it as a live
     * update would be applied; a null result changes nothing.
     */
    private void getLastLocation() {
        locationProviderClient.getLastLocation().addOnCompleteListener(
                new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        Location loc = task.getResult();
                        if (loc != null) {
                            location = loc;
                            // Coordenadas
                            setLatitude(loc.getLatitude());
                            setLongitude(loc.getLongitude());
                            setBearing(loc.getBearing());
                            setAccuracy(loc.getAccuracy());
                            // Velocidad
                            setSpeed(Double.parseDouble(Float.toString(loc.getSpeed() * 3600 / 1852)));
                            // Fecha y Hora
                            setDateTime(new Date());
                            // Resto de los datos
                            setHeading(511);
                            // -99999 is ROT_NO_DISPONIBLE written as a literal.
                            setRot(-99999.00f);
                            if (getLatitude() != 91) setLatH(getLatitude() < 0 ? "SOUTH" : "NORTH");
                            else setLatH("");
                            if (getLongitude() != 181)
                                setLonH(getLongitude() < 0 ? "WEST" : "EAST");
                            else setLonH("");
                            setDimensions(new double[]{});
                            handleLocationUpdate();
                        }
                    }
                }
        );
    }

    // Promedia los últimos rumbos, descartando los que se apartan de la moda.
    private float calculateBearing(double lat, double lng, float cogValue) {
        // -1 means no average yet; it is replaced by the raw value when no slot holds data.
        float cog = -1f;

        // Shifts the floor history right by one and puts the newest whole-degree course at index
        // 0, dropping the oldest of the 15.
        for (int i = cogFloor.length - 1; i > 0; i--)
            cogFloor[i] = cogFloor[i - 1];
        cogFloor[0] = (int) Math.floor(cogValue);
        int bearingMode = MapUtils.mode(cogFloor);

        // A value enters cogData only if, after MapUtils.invertCourse is applied to both, it lies
        // within 2 degrees of the mode.
        if (Math.abs(MapUtils.invertCourse(bearingMode) - MapUtils.invertCourse(cogValue)) < 2) {
            for (int i = cogData.length - 1; i > 0; i--)
                cogData[i] = cogData[i - 1];
            cogData[0] = cogValue;
        }

        int cuenta = 0;
        float brgTotal = 0;
        // Slots still at 511 are empty and skipped, so the mean covers only accepted values.
        for (int i = 0; i < cogData.length; i++)
            if ((int) cogData[i] != 511) {
                cuenta++;
                brgTotal += cogData[i];
            }
        if (cuenta > 0) cog = brgTotal / cuenta;
        if (cog == -1) cog = cogValue;
        return cog;
    }

    // endregion

    @Override
    public void onNmeaLocationChange(final NmeaLocationEvent evt) {
        // Applies a position from the NMEA parser's GPSPosition: speed is taken as delivered, the
        // parser's rate of turn goes to rotp, and the UTC time of day is joined with today's date.
        NMEA.GPSPosition gps = (NMEA.GPSPosition) evt.getSource();
        try {
            // Any one nonzero value among latitude, longitude or speed accepts the position, so
            // 0,0 with movement still passes.
            if (gps.lat != 0f || gps.lon != 0f || gps.velocity != 0f) {
                // Coordenadas
                if (latitude != 91 && longitude != 181 && (latitude != Double.parseDouble(Float.toString(gps.lat)) || longitude != Double.parseDouble(Float.toString(gps.lon)))) {
                    double distance = MapUtils.distanceBetween(latitude, longitude, Double.parseDouble(Float.toString(gps.lat)), Double.parseDouble(Float.toString(gps.lon)));
                    double brg = MapUtils.bearingBetween(latitude, longitude, Double.parseDouble(Float.toString(gps.lat)), Double.parseDouble(Float.toString(gps.lon)));
                }
                setLatitude(Double.parseDouble(Float.toString(gps.lat)));
                setLongitude(Double.parseDouble(Float.toString(gps.lon)));
                setBearing(Float.parseFloat(Float.toString(gps.dir)));
                setAccuracy(0);
                // Velocidad
                setSpeed(Double.parseDouble(Float.toString(gps.velocity)));
                // Resto de los datos
                setHeading(511);
                // rot is left as it was; only rotp changes here.
                setRotP(gps.rot);
                // Obtener hora UTC
                String strTime = String.format("%06d", Integer.parseInt(Float.toString(gps.time).substring(0, Float.toString(gps.time).indexOf('.'))));
                Date utc = new SimpleDateFormat("dd/MM/yyyy HHmmss").parse(new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " " + strTime);
                Calendar cal = Calendar.getInstance();
                cal.set(utc.getYear() + 1900, utc.getMonth(), utc.getDate(), utc.getHours(), utc.getMinutes(), utc.getSeconds());
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                setDateTime(cal.getTime());
                if (getLatitude() != 91) setLatH(getLatitude() < 0 ? "SOUTH" : "NORTH");
                else setLatH("");
                if (getLongitude() != 181) setLonH(getLongitude() < 0 ? "WEST" : "EAST");
                else setLonH("");
                setDimensions(new double[]{});
                handleLocationUpdate();
            } else throw new Exception("Invalid Position");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles one sentence from an NMEA source: GLL, GGA and RMC set position and device time, RMC
     * and VTG set course, RMC sets speed, and ROT sets rotp. Every sentence, of any type, resets
     * accuracy and heading and calls handleLocationUpdate, so any other sentence republishes the
     * last position.
     */
    @Override
    public void onNmeaSentence(Sentence sentence) {
        String type = sentence.getSentenceId();

        try {

            if ("GLL".equals(type) || "GGA".equals(type)
                    || "RMC".equals(type)) {
                // In the marine library these three sentence types implement PositionSentence, so
                // the cast holds.
                PositionSentence posSentence = (PositionSentence) sentence;
                Position gpsPosition = posSentence.getPosition();

                // Reject a 0,0 fix
                if (gpsPosition.getLatitude() == 0.0 && gpsPosition.getLongitude() == 0.0)
                    throw new Exception("Invalid Position");

                // Distance and bearing from the previous fix (results not used)
                if (this.latitude != 91 && this.longitude != 181) {
                    if (latitude != gpsPosition.getLatitude()
                            || longitude != gpsPosition.getLongitude()) {

                        MapUtils.distanceBetween(latitude, longitude,
                                gpsPosition.getLatitude(), gpsPosition.getLongitude());
                        MapUtils.bearingBetween(latitude, longitude,
                                gpsPosition.getLatitude(), gpsPosition.getLongitude());
                    }

                }

                setLatitude(gpsPosition.getLatitude());
                setLongitude(gpsPosition.getLongitude());
                setDateTime(new Date());
            }

            if ("RMC".equals(type) || "VTG".equals(type)) {

                if ("RMC".equals(type)) {
                    RMCSentence rmcSentence = (RMCSentence) sentence;
                    // Passing through Double.toString and Float.parseFloat rounds the course to
                    // the nearest float.
                    setBearing(Float.parseFloat(Double.toString(rmcSentence.getCourse())));
                } else if ("VTG".equals(type)) {
                    VTGSentence vtgSentence = (VTGSentence) sentence;
                    setBearing(Float.parseFloat(Double.toString(vtgSentence.getTrueCourse())));
                }

            }

            setAccuracy((float) 0.0);

            if ("RMC".equals(type)) {
                RMCSentence rmcSentence = (RMCSentence) sentence;
                // RMC speed over ground is in knots, the unit the rest of the service uses.
                setSpeed(rmcSentence.getSpeed());
            }

            // 511 es el rumbo no disponible
            setHeading(511);
            if ("ROT".equals(type)) {
                ROTSentence rotSentence = (ROTSentence) sentence;
                setRotP(rotSentence.getRateOfTurn());
            }

            if (getLatitude() != 91) {
                setLatH(getLatitude() < 0 ? "SOUTH" : "NORTH");
            } else {
                setLatH("");
            }

            if (getLongitude() != 181) {
                setLonH(getLongitude() < 0 ? "WEST" : "EAST");
            } else {
                setLonH("");
            }

            setDimensions(new double[]{});

            handleLocationUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a target position from the online feed, which delivers strings; distance and bearing
     * from own ship are added when own position is known, otherwise both stay -1, and parse
     * failures inside the try are printed and the update dropped.
     */
    @Override
    public void onPositionReceived(AisPosition aisPosition) {
        // Text that is not a number throws NumberFormatException here, before the try, out to the
        // caller.
        if (Double.parseDouble(aisPosition.getLatitude()) == 91 || Double.parseDouble(aisPosition.getLongitude()) == 181)
            return;

        float bearingTo = -1;
        double distanceTo = -1;

        try {
            if (getLatitude() != 91 && getLongitude() != 181) {
                distanceTo = MapUtils.distanceBetween(getLatitude(), getLongitude(),
                        Double.parseDouble(aisPosition.getLatitude()),
                        Double.parseDouble(aisPosition.getLongitude()));
                bearingTo = MapUtils.bearingBetween(getLatitude(), getLongitude(),
                        Double.parseDouble(aisPosition.getLatitude()),
                        Double.parseDouble(aisPosition.getLongitude()));

            }

            synchronized (aisMap) {

                if (aisMap.get(aisPosition.getMmsi()) == null) {
                    aisMap.put(aisPosition.getMmsi(), new AisVesselModel());
                }

                // A missing ROT becomes 0.0 and a missing maneuver indicator -1.
                aisMap.get(aisPosition.getMmsi()).setPositionData(
                        aisPosition.getMmsi(), aisPosition.getMessageType().toString(),
                        aisPosition.getNavStatus(),
                        aisPosition.getRot() != null ? Double.parseDouble(aisPosition.getRot()) : (double) 0.0,
                        Double.parseDouble(aisPosition.getSog()),
                        (double) aisPosition.getAccuracy(),
                        Double.parseDouble(aisPosition.getLatitude()),
                        Double.parseDouble(aisPosition.getLongitude()),
                        Double.parseDouble(aisPosition.getCog()),
                        Integer.parseInt(aisPosition.getHdg()), aisPosition.getTimestamp(),
                        aisPosition.getManeuverIndicator() != null ? aisPosition.getManeuverIndicator() : -1,
                        "", 0, -1, distanceTo, (double) bearingTo, getSpeed(), getBearing());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Merges static data from the online feed into aisMap, with version -1 and the last flag 0;
     * when the MMSI is own ship, name and dimensions are also set on own state.
     */
    @Override
    public void onStaticReceived(AisStatic aisStatic) {
        try {
            synchronized (aisMap) {
                if (aisMap.get(aisStatic.getMmsi()) == null)
                    aisMap.put(aisStatic.getMmsi(), new AisVesselModel());

                aisMap.get(aisStatic.getMmsi()).setVesselData(
                        aisStatic.getMmsi(), -1, aisStatic.getImoNum(),
                        aisStatic.getCallsign(), aisStatic.getName(),
                        aisStatic.getShipType(), aisStatic.getToBow(),
                        aisStatic.getToPort(), aisStatic.getToStarboard(),
                        aisStatic.getToStern(), aisStatic.getFixType(),
                        aisStatic.getEtaMonth(), aisStatic.getEtaDay(),
                        aisStatic.getEtaHour(), aisStatic.getEtaMinute(),
                        Double.parseDouble(aisStatic.getDraught()),
                        aisStatic.getDestination(), 0);
            }

            if (mmsi.equals(aisStatic.getMmsi())) {
                setVesselName(aisStatic.getName());
                // Dimensions go in the order bow, port, starboard, stern; the
                // int-to-string-to-double steps only widen them.
                setDimensions(new double[]{
                        Double.parseDouble(Integer.toString(aisStatic.getToBow())),
                        Double.parseDouble(Integer.toString(aisStatic.getToPort())),
                        Double.parseDouble(Integer.toString(aisStatic.getToStarboard())),
                        Double.parseDouble(Integer.toString(aisStatic.getToStern()))});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes a decoded AIS message by type: 1, 2, 3, 18 and 19 are position reports, 5 and 24
     * static data, and 21 an aid to navigation; any other type is ignored. packetType is expected
     * as VDO or VDM and gets the !AI prefix.
     */
    @Override
    public void onAisMessage(String packetType, AISMessage msg) {
        if (msg.getMessageType() == 1 || msg.getMessageType() == 2
                || msg.getMessageType() == 3 || msg.getMessageType() == 18
                || msg.getMessageType() == 19) {
            onAisPositionMessage("!AI" + packetType, msg);
        } else if (msg.getMessageType() == 5 || msg.getMessageType() == 24) {
            onAisStaticMessage(msg);
        } else if (msg.getMessageType() == 21) {
            onAisAidMessage(msg);
        }
    }

    /**
     * Stores each report in aisMap when within 60 nautical miles, then either sets own position
     * and publishes (!AIVDO) or passes the report to handleAisUpdate for vessel tracks (!AIVDM).
     */
    public void onAisPositionMessage(String type, AISMessage msg) {

        if (type.equals("!AIVDO") || type.equals("!AIVDM")) {
            // !AIVDO marks the receiver's own vessel and !AIVDM other vessels; both kinds are
            // stored in aisMap first.
            AISPositionReportB aisPositionB = (AISPositionReportB) msg;

            if (aisPositionB.getLatitudeInDegrees() == 91 || aisPositionB.getLongitudeInDegrees() == 181)
                return;

            float bearingTo = -1;
            double distanceTo = -1;

            try {
                if (getLatitude() != 91 && getLongitude() != 181) {
                    distanceTo = MapUtils.distanceBetween(getLatitude(), getLongitude(),
                            aisPositionB.getLatitudeInDegrees(), aisPositionB.getLongitudeInDegrees());
                    bearingTo = MapUtils.bearingBetween(getLatitude(), getLongitude(),
                            aisPositionB.getLatitudeInDegrees(), aisPositionB.getLongitudeInDegrees());

                }

                synchronized (aisMap) {
                    // 60 millas
                    double distance = distanceTo / 1852;
                    // Example: 92600 m / 1852 = 50 nautical miles, inside the window. With own
                    // position unknown distanceTo stays -1, so every target is kept.
                    if (distance <= 60) {
                        if ((aisMap.get(aisPositionB.getMMSI()) == null))
                            aisMap.put(aisPositionB.getMMSI(), new AisVesselModel());

                        Integer maneuver = -1;
                        Integer navStatus = -1;
                        // Class B defaults: no maneuver or navigational status (-1) and a rate of
                        // 128.0; types 1-3 replace them.
                        Double rateOfTurn = 128.0;
                        if (msg.getMessageType() == 1 || msg.getMessageType() == 2
                                || msg.getMessageType() == 3) {
                            AISPositionReport aisPositionA = (AISPositionReport) msg;
                            maneuver = aisPositionA.getManouverIndicator();
                            navStatus = aisPositionA.getNavigationalStatus();
                            rateOfTurn = aisPositionA.getRateOfTurn();
                        }

                        aisMap.get(aisPositionB.getMMSI()).setPositionData(
                                aisPositionB.getMMSI(), type, navStatus, rateOfTurn,
                                aisPositionB.getSpeedOverGround(), (double) 0,
                                aisPositionB.getLatitudeInDegrees(),
                                aisPositionB.getLongitudeInDegrees(),
                                aisPositionB.getCourseOverGround(),
                                aisPositionB.getTrueHeading(),
                                aisPositionB.getTimeStamp(), maneuver, "", 0, -1,
                                distanceTo, Double.valueOf(bearingTo), getSpeed(), getBearing());
                    } else {
                        // A target reported beyond 60 nautical miles is dropped from the map.
                        if (aisMap.get(aisPositionB.getMMSI()) != null)
                            aisMap.remove(aisPositionB.getMMSI());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (type.equals("!AIVDO")) {
                // Distance and bearing from the previous fix (results not used)
                if (latitude != 91 && longitude != 181) {
                    if (latitude != aisPositionB.getLatitudeInDegrees()
                            || longitude != aisPositionB.getLongitudeInDegrees()) {

                        MapUtils.distanceBetween(latitude, longitude,
                                aisPositionB.getLatitudeInDegrees(), aisPositionB.getLongitudeInDegrees());
                        MapUtils.bearingBetween(latitude, longitude,
                                aisPositionB.getLatitudeInDegrees(), aisPositionB.getLongitudeInDegrees());
                    }

                }

                setLatitude(aisPositionB.getLatitudeInDegrees());
                setLongitude(aisPositionB.getLongitudeInDegrees());
                setBearing((float) aisPositionB.getCourseOverGround());
                setHeading(aisPositionB.getTrueHeading());
                setAccuracy((float) 0.0);
                setSpeed(aisPositionB.getSpeedOverGround());
                // ROT is cleared first and set only from a class A report whose rate is not 128.0,
                // the value this code treats as no rate.
                setRot(-99999);
                if (msg.getMessageType() == 1 || msg.getMessageType() == 2
                        || msg.getMessageType() == 3) {
                    Double encRot = ((AISPositionReport) msg).getRateOfTurn();
                    if (!encRot.equals(128.0))
                        setRot(((AISPositionReport) msg).getRateOfTurn());
                }

                // Recording own MMSI makes aisMapToList hide this vessel's entry and lets static
                // messages for it set own name and size.
                setMmsi(aisPositionB.getMMSI());
                // In the simulator mode, own position time comes from the simulator's clock.
                if (getGpsMode() == 6) {
                    setDateTime(aisSimulatorManager.getTimeDate());
                } else {
                    setDateTime(new Date());
                }

                if (getLatitude() != 91) {
                    setLatH(aisPositionB.getLatitudeInDegrees() < 0 ? "SOUTH" : "NORTH");
                } else {
                    setLatH("");
                }

                if (getLongitude() != 181) {
                    setLonH(aisPositionB.getLongitudeInDegrees() < 0 ? "WEST" : "EAST");
                } else {
                    setLonH("");
                }

                handleLocationUpdate();
            } else if (type.equals("!AIVDM")) {
                handleAisUpdate(aisPositionB.getMMSI(),
                        aisPositionB.getLatitudeInDegrees(),
                        aisPositionB.getLongitudeInDegrees(),
                        aisPositionB.getSpeedOverGround(),
                        aisPositionB.getCourseOverGround());
            }
        }
    }

    /**
     * Stores an aid to navigation (type 21) in aisMap when within 300 nautical miles and removes
     * it beyond that; with own position unknown distanceTo is -1, so the aid is kept.
     */
    public void onAisAidMessage(AISMessage msg) {
        AISMessage21 aisAidMessage = (AISMessage21) msg;
        if (aisAidMessage.getLatitudeInDegrees() == 91 || aisAidMessage.getLongitudeInDegrees() == 181)
            return;

        try {
            double distanceTo = -1;
            if (getLatitude() != 91 && getLongitude() != 181) {
                distanceTo = MapUtils.distanceBetween(getLatitude(), getLongitude(),
                        aisAidMessage.getLatitudeInDegrees(), aisAidMessage.getLongitudeInDegrees());
                MapUtils.bearingBetween(getLatitude(), getLongitude(),
                        aisAidMessage.getLatitudeInDegrees(), aisAidMessage.getLongitudeInDegrees());
            }
            synchronized (aisMap) {
                // 300 millas
                double distance = distanceTo / 1852;
                if (distance <= 300) {
                    if ((aisMap.get(aisAidMessage.getMMSI()) == null))
                        aisMap.put(aisAidMessage.getMMSI(), new AisVesselModel());

                    aisMap.get(aisAidMessage.getMMSI()).setAidData(
                            aisAidMessage.getMMSI(),
                            aisAidMessage.getMessageType(),
                            aisAidMessage.getAidType(),
                            aisAidMessage.getLatitudeInDegrees(),
                            aisAidMessage.getLongitudeInDegrees(),
                            aisAidMessage.getName(),
                            aisAidMessage.getBow(),
                            aisAidMessage.getPort(),
                            aisAidMessage.getStarboard(),
                            aisAidMessage.getStern(),
                            aisAidMessage.getVirtualAidFlag());

                } else {
                    if (aisMap.get(aisAidMessage.getMMSI()) != null)
                        aisMap.remove(aisAidMessage.getMMSI());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Persists and merges static data from type 5 and type 24 messages: the AISVESSEL row for the
     * MMSI is inserted or updated, aisMap's model is filled, and own name and dimensions follow
     * when the MMSI is own ship.
     */
    public void onAisStaticMessage(AISMessage msg) {
        try {
            boolean insert = false;
            Cursor existCursor = getContentResolver().query(IbcProvider.AISVESSEL_URI,
                    new String[]{"mmsi"}, "mmsi = ?",
                    new String[]{Integer.toString(msg.getMMSI())}, null);
            // A null cursor counts as no row, so an insert is tried.
            if (existCursor == null || existCursor.getCount() <= 0) {
                insert = true;
            }
            if (existCursor != null) {
                existCursor.close();
            }

            // Every write carries mmsi, repeat indicator and message type; the type-specific
            // columns are added below.
            ContentValues values = new ContentValues();
            values.put("mmsi", msg.getMMSI());
            values.put("repeat_indicator", msg.getRepeatIndicator());
            values.put("message_type", msg.getMessageType());

            synchronized (aisMap) {
                if (aisMap.get(msg.getMMSI()) == null)
                    aisMap.put(msg.getMMSI(), new AisVesselModel());

                Integer version = -1;
                Integer imoNumber = -1;
                Integer fixType = -1;
                Integer etaMonth = -1;
                Integer etaDay = -1;
                Integer etaHour = -1;
                Integer etaMinute = -1;
                Double draught = 0.0;
                String destination = "";
                Integer dte = -1;

                // Type 5 also carries voyage data: IMO number, fix type, ETA, draught,
                // destination, and DTE stored as 1 or 0.
                if (msg.getMessageType() == 5) { //Class A
                    AISMessage05 aisStatic = (AISMessage05) msg;

                    version = aisStatic.getAISVersionIndicator();
                    imoNumber = aisStatic.getIMONumber();
                    fixType = aisStatic.getTypeOfEPFD();
                    etaMonth = aisStatic.getETAMonth();
                    etaDay = aisStatic.getETADay();
                    etaHour = aisStatic.getETAHour();
                    etaMinute = aisStatic.getETAMinute();
                    draught = aisStatic.getMaximumDraught();
                    destination = aisStatic.getDestination();
                    dte = aisStatic.isDteReady() ? 1 : 0;

                    aisMap.get(msg.getMMSI()).setVesselData(
                            msg.getMMSI(), version, imoNumber,
                            aisStatic.getCallSign(), aisStatic.getName(),
                            aisStatic.getTypeOfShipAndCargoType(),
                            aisStatic.getBow(), aisStatic.getPort(),
                            aisStatic.getStarboard(), aisStatic.getStern(),
                            fixType, etaMonth, etaDay, etaHour, etaMinute,
                            draught, destination, dte);

                    values.put("ship_type",
                            aisStatic.getTypeOfShipAndCargoType());
                    values.put("name", aisStatic.getName());
                    values.put("callsign", aisStatic.getCallSign());
                    values.put("bow", aisStatic.getBow());
                    values.put("port", aisStatic.getPort());
                    values.put("starboard", aisStatic.getStarboard());
                    values.put("stern", aisStatic.getStern());
                    values.put("draught", aisStatic.getMaximumDraught());

                } else if (msg.getMessageType() == 24 && ((AISMessage24) msg).getPartNumber() == 0) {
                    // Part A carries only the name
                    aisMap.get(msg.getMMSI()).vessel_name = ((AISMessage24) msg).getName();
                    values.put("name", ((AISMessage24) msg).getName());
                } else if (msg.getMessageType() == 24) {
                    // Part B carries the call sign, type and dimensions; the name is kept
                    AISMessage24 aisStatic = (AISMessage24) msg;
                    aisMap.get(msg.getMMSI()).setVesselData(msg.getMMSI(),
                            aisStatic.getCallSign(), aisMap.get(msg.getMMSI()).vessel_name,
                            aisStatic.getTypeOfShipAndCargoType(), aisStatic.getBow(),
                            aisStatic.getPort(), aisStatic.getStarboard(),
                            aisStatic.getStern());

                    values.put("ship_type",
                            aisStatic.getTypeOfShipAndCargoType());
                    values.put("callsign", aisStatic.getCallSign());
                    values.put("bow", aisStatic.getBow());
                    values.put("port", aisStatic.getPort());
                    values.put("starboard", aisStatic.getStarboard());
                    values.put("stern", aisStatic.getStern());
                }
            }

            // Insert or update is decided by the query run before the map lock, not under it.
            if (insert) {
                getContentResolver().insert(IbcProvider.AISVESSEL_URI, values);
            } else {
                getContentResolver().update(IbcProvider.AISVESSEL_URI, values, "mmsi = ?",
                        new String[]{Integer.toString(msg.getMMSI())});
            }

            // Own name and dimensions are taken from whichever type 5 or 24 message arrives for
            // the own MMSI, part A or part B alike.
            if (mmsi.equals(msg.getMMSI())) {
                if (msg.getMessageType() == 5) { //Class A
                    AISMessage05 aisStatic = (AISMessage05) msg;
                    setVesselName(aisStatic.getName());
                    setDimensions(new double[]{
                            Double.parseDouble(Integer.toString(aisStatic.getBow())),
                            Double.parseDouble(Integer.toString(aisStatic.getPort())),
                            Double.parseDouble(Integer.toString(aisStatic.getStarboard())),
                            Double.parseDouble(Integer.toString(aisStatic.getStern()))});
                } else if (msg.getMessageType() == 24) {
                    AISMessage24 aisStatic = (AISMessage24) msg;
                    setVesselName(aisStatic.getName());
                    setDimensions(new double[]{
                            Double.parseDouble(Integer.toString(aisStatic.getBow())),
                            Double.parseDouble(Integer.toString(aisStatic.getPort())),
                            Double.parseDouble(Integer.toString(aisStatic.getStarboard())),
                            Double.parseDouble(Integer.toString(aisStatic.getStern()))});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each scalar accessor below holds the static lock, so one read or write is atomic across
     * threads, but a pair of reads such as latitude then longitude can straddle an update.
     */
    public void setLatitude(double latitude) {
        synchronized (lock) {
            this.latitude = latitude;
        }
    }

    public double getLatitude() {
        synchronized (lock) {
            return latitude;
        }
    }

    public void setLongitude(double longitude) {
        synchronized(lock) {
            this.longitude = longitude;
        }
    }

    public double getLongitude() {
        synchronized(lock) {
            return longitude;
        }
    }

    public void setBearing(float bearing) {
        synchronized(lock) {
            this.bearing = bearing;
        }
    }

    public float getBearing() {
        synchronized(lock) {
            return bearing;
        }
    }

    public float getAvgBngQueue() {
        synchronized(lock) {
            float bng = 0f;
            for (Float item : bearingQueue)
                bng += item;
            return bng / bearingQueue.size();
        }
    }

    /**
     * Returns 511, the no-heading value, when the queue is empty.
     */
    public float getAvgHdgQueue() {
        synchronized(lock) {
            float bng = 0f;
            if (headingQueue.size()>0) {
                for (Integer item : headingQueue)
                    bng += item;
                return bng / headingQueue.size();
            }
            return 511;
        }
    }

    public void setHeading(int heading){
        synchronized(lock) {
            this.heading = heading;
        }
    }

    public int getHeading() {
        synchronized(lock) {
            return heading;
        }
    }

    public void setAccuracy(float accuracy) {
        synchronized(lock) {
            this.accuracy = accuracy;
        }
    }

    public float getAccuracy() {
        synchronized(lock) {
            return accuracy;
        }
    }

    public void setSpeed(double speed) {
        synchronized(lock) {
            this.speed = speed;
        }
    }

    public double getSpeed() {
        synchronized(lock) {
            return speed;
        }
    }

    /**
     * Static because mmsi is a static field shared by every instance of the service.
     */
    public static void setMmsi(int mms) {
        synchronized(lock) {
            LocationService.mmsi = mms;
        }
    }

    public static int getMmsi() {
        synchronized(lock) {
            return mmsi;
        }
    }

    public void setVesselName(String name){
        synchronized(lock) {
            this.vesselName = name;
        }
    }

    public String getVesselName(){
        synchronized(lock) {
            return this.vesselName;
        }
    }

    public void setRot(double rot) {
        synchronized(lock) {
            this.rot = rot;
        }
    }

    public double getRot() {
        synchronized(lock) {
            return rot;
        }
    }

    public void setRotP(double rotp) {
        synchronized(lock) {
            this.rotp = rotp;
        }
    }

    public double getRotP() {
        synchronized(lock) {
            return rotp;
        }
    }

    public void setDateTime(Date dateTime) {
        synchronized(lock) {
            this.dateTime = dateTime;
        }
    }

    public Date getDateTime() {
        synchronized(lock) {
            return dateTime;
        }
    }

    public void setLatH(String lh) {
        synchronized(lock) {
            this.latH = lh;
        }
    }

    public String getLatH() {
        synchronized(lock) {
            return latH;
        }
    }

    public void setLonH(String lh) {
        synchronized(lock) {
            this.lonH = lh;
        }
    }

    public String getLonH() {
        synchronized(lock) {
            return lonH;
        }
    }

    public void setDimensions(double[] dims) {
        synchronized(lock) {
            this.dimensions = dims;
        }
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public double[] getDimensions() {
        synchronized(lock) {
            return dimensions;
        }
    }

    /**
     * Returns the live concurrent map, so callers see changes as they happen.
     */
    public Map<Integer, AisVesselModel> getAisMap() {
        return aisMap;
    }

    public Map<Integer, Integer> getTrackedMmsi() {
        return trackedMmsi;
    }

    public Map<String, SharedVesselModel> getSharedMap() {
        return sharedMap;
    }

    /**
     * Calcula la distancia entre dos puntos de un itinerario
     *
     */
    public double calcRouteSegmentDistance(Integer rouId, Integer firstWpt, Integer lastWpt) {
        // Obtener puntos
        Cursor cursor = getContentResolver().query(
                IbcProvider.ROUTEPOINT_URI,
                new String[]{"_id", "name", "latitude",
                        "longitude", "route_id"},
                "route_id = ?",
                new String[]{rouId.toString()},
                null);

        // Sums leg lengths between two waypoint ids, walking the points in cursor order and
        // toggling an inside flag at either endpoint. Example: points A, B, C, D with firstWpt B
        // and lastWpt D: the flag turns on at B, so B-C and C-D are added, then off at D, giving
        // the distance from B to D.
        double distTotal = 0.0;
        if (cursor != null){
            cursor.moveToFirst();
            LatLong prevLatLon = null;
            boolean order = false;
            while (!cursor.isAfterLast()) {
                // Datos fila actual
                Integer id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                double lng =cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                // Sumar distancia si hay punto anterior y se está dentro del tramo.
                if (prevLatLon!=null && order) {
                    distTotal += MapUtils.distanceBetween(prevLatLon.latitude,
                            prevLatLon.longitude, lat, lng);
                }
                // alternar el tramo al pasar por uno de sus extremos
                if (id.equals(firstWpt) || id.equals(lastWpt)) {
                    order = !order;
                }
                // asignar actual a previo
                prevLatLon = new LatLong(lat, lng);
                // next
                cursor.moveToNext();
            }
            cursor.close();
        }
        return distTotal;
    }

    /**
     * Carga los puntos de una ruta como lista de navegación
     *
     */
    public void startRouting(final Integer rouId, final int type, final int direction) {
        // On rouHandler, resets the index and, for type 0 only, clears meeting points, loads the
        // route's points in id order (direction 0) or reversed (direction 1), builds routingList
        // and arms firstBearing; any other direction queries nothing.
        rouHandler.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                Integer routingStartIdx = 0;
                setRouteIndex(routingStartIdx);

                // Tipo 0: navegación por ruta
                if (type == 0) {
                    for (Map.Entry<Integer, AisVesselModel> entry : aisMap.entrySet()){
                        AisVesselModel aisVesselModel = entry.getValue();
                        aisVesselModel.meetingPoint = null;
                    }

                    // routingStartIdx is 0, so this sets routingType to 0, route navigation.
                    setRoutingType(routingStartIdx);
                    if(direction ==0){
                        cursor = getContentResolver().query(
                                IbcProvider.ROUTEPOINT_URI,
                                new String[]{
                                        "_id",
                                        "name",
                                        "latitude",
                                        "longitude",
                                        "bearing_next",
                                        "bearing_prev",
                                        "distance_next",
                                        "span_length",
                                        "favourite",
                                        "highlighted"
                                },
                                "route_id = ?",
                                new String[]{rouId.toString()},
                                "_id");
                    } else if (direction == 1){
                        cursor = getContentResolver().query(
                                IbcProvider.ROUTEPOINT_URI,
                                new String[]{
                                        "_id",
                                        "name",
                                        "latitude",
                                        "longitude",
                                        "bearing_next",
                                        "bearing_prev",
                                        "distance_next",
                                        "span_length",
                                        "favourite",
                                        "highlighted"
                                },
                                "route_id = ?",
                                new String[]{rouId.toString()},
                                "_id DESC");
                    }
                    if (cursor != null){
                        routingList = new ArrayList<>();
                        int routeIdx = 0;
                        cursor.moveToFirst();
                        LatLong prevLatLon = null;
                        double prevDN = -1d;
                        // routeIdx counts rows, so each point's index equals its list position.
                        while (!cursor.isAfterLast()) {
                            if(direction ==0){
                                routingList.add(
                                        new RoutingPoint(
                                                routeIdx,
                                                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                                                new LatLong(
                                                        cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                                                        cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))),
                                                cursor.getDouble(cursor.getColumnIndexOrThrow("bearing_next")),
                                                cursor.getDouble(cursor.getColumnIndexOrThrow("bearing_prev")),
                                                cursor.getDouble(cursor.getColumnIndexOrThrow("distance_next")),
                                                cursor.getInt(cursor.getColumnIndexOrThrow("favourite"))==1,
                                                cursor.getInt(cursor.getColumnIndexOrThrow("highlighted"))==1,
                                                cursor.getInt(cursor.getColumnIndexOrThrow("_id"))));
                            } else {
                                // Sentido inverso: se recalculan distancias y se invierten los rumbos
                                double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                                double lng =cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                                // In reverse, each leg is measured again: the distance from the
                                // previous row is written into the previous point's distanceNext,
                                // and the last point keeps the length of the leg that ends at it.
                                if (prevLatLon!=null){
                                    prevDN = MapUtils.distanceBetween(prevLatLon.latitude,prevLatLon.longitude, lat, lng);
                                    RoutingPoint rPoint = routingList.get(routingList.size() - 1);
                                    rPoint.distanceNext =  prevDN;
                                }
                                prevLatLon = new LatLong(lat, lng);
                                double prev = cursor.getDouble(cursor.getColumnIndexOrThrow("bearing_next"));
                                double next =cursor.getDouble(cursor.getColumnIndexOrThrow("bearing_prev"));
                                // Courses are swapped and each one inverted; -1 marks a missing
                                // course and stays -1.
                                if (prev!=-1){
                                    prev = MapUtils.invertCourse(prev);
                                }
                                if (next!=-1){
                                    next = MapUtils.invertCourse(next);
                                }
                                routingList.add(
                                        new RoutingPoint(
                                                routeIdx,
                                                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                                                new LatLong(
                                                        cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                                                        cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))),
                                                next,
                                                prev,
                                                prevDN,
                                                cursor.getInt(cursor.getColumnIndexOrThrow("favourite"))==1,
                                                cursor.getInt(cursor.getColumnIndexOrThrow("highlighted"))==1,
                                                cursor.getInt(cursor.getColumnIndexOrThrow("_id"))));
                            }
                            cursor.moveToNext();
                            routeIdx += 1;
                        }
                        cursor.close();
                        // 511 makes the first routing update record the bearing to the first goal
                        // and announce the goal index.
                        firstBearing = 511;
                        // Set last, so the view model learns the route only after routingList is
                        // complete.
                        setRouteId(rouId);
                    }
                }
            }
        });
    }

    /**
     * Prepara la navegación directa hacia un punto
     *
     */
    public void startRoutingToPoint(final Integer wptIdx, final LatLong point) {
        // Sets up direct navigation to one point: routingType 1, a one-entry routingList with no
        // courses or distance, and the waypoint's name as tag unless wptIdx is 0, which keeps
        // NavToPoint.
        rouHandler.post(new Runnable() {
            @Override
            public void run() {
                setRoutingType(1);
                Integer routingStartIdx = 0;
                setRouteIndex(routingStartIdx);
                routingList = new ArrayList<>();
                String tag = "NavToPoint";
                if (!wptIdx.equals(routingStartIdx)) {
                    Cursor cursor = getContentResolver().query(
                            Uri.parse(IbcProvider.WAYPOINT_URI+"/"+String.valueOf(wptIdx)),
                            new String[]{
                                    "_id",
                                    "name"},
                            null,
                            null,
                            null);
                    cursor.moveToFirst();
                    tag = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    cursor.close();
                }
                routingList.add(new RoutingPoint(0, tag, point, -1d, -1d, 0d));
                firstBearing = 511;
                // Direct navigation clears the route id and publishes the POI id instead.
                setRouteId(null);
                setWptId(wptIdx);
            }
        });
    }

    /**
     * Runs on the calling thread and returns every routing value to its sentinel, clears meeting
     * points and publishes an empty routing list.
     */
    public void stopRouting() {
        // A new empty list replaces the old one, so a routing update that already took the old
        // reference keeps working on it.
        routingList = new ArrayList<>();
        setRouteId(null);
        setWptId(null);
        setRouteIndex(0);
        setRoutingType(-1);
        setOnlyFav(false);
        setGoalLatitude(91);
        setGoalLongitude(181);
        firstBearing = 511D;
        setGoalBearing(511D);
        setGoalBearingNext(511D);
        setGoalDistance(-1);
        setGoalWpt("");
        setGoalXtk(Integer.MAX_VALUE);
        setTotalEte(0);
        setTotalEta(null);
        setNextEte(0);
        setNextEta(null);
        setFavEte(0);
        setFavEta(null);
        for (Map.Entry<Integer, AisVesselModel> entry : aisMap.entrySet()) {
            AisVesselModel vessel = entry.getValue();
            vessel.meetingPoint = null;
        }
        dataViewModel.setRoutingData(new ArrayList<>());
    }

    /**
     * Routing is active for type 0 (route) and type 1 (direct point).
     */
    public boolean isRouting() {
        return getRoutingType() != -1;
    }

    // RouteId es el ID de la ruta en curso.
    public Integer getRouteId() {
        synchronized(lock) {
            return routeId;
        }
    }

    private void setRouteId(Integer routeId) {
        synchronized(lock) {
            this.routeId = routeId;
            // 0 is published when no route is followed.
            routesViewModel.setRoutingRoute(routeId != null ? routeId : 0);
        }
    }

    // WptId es el ID del punto Poi en caso de navegación directa a un POI.
    public Integer getWptId() {
        synchronized(lock) {
            return wptId;
        }
    }

    private void setWptId(Integer wptId) {
        synchronized(lock) {
            this.wptId = wptId;
            // 0 is published when no POI is the target.
            poisViewModel.setRoutingPoi(wptId != null ? wptId : 0);
        }
    }

    // Routing Type es 0 ruta, 1 punto directo, -1 sin navegación
    public Integer getRoutingType() {
        synchronized(lock) {
            return routingType;
        }
    }

    private void setRoutingType(Integer type) {
        synchronized(lock) {
            this.routingType = type;
        }
    }

    public Integer getRouteIndex() {
        synchronized(lock) {
            return currRouteIndex;
        }
    }

    private void setRouteIndex(Integer idx) {
        synchronized(lock) {
            this.currRouteIndex = idx;
        }
    }

    public void clearRoutingHighlighted(){
        for (RoutingPoint it : routingList) {
            it.setHighlighted(false);
        }
    }

    private void handleRoutingUpdate() {
        // The local reference keeps the list fixed for this update even if startRouting or
        // stopRouting replaces the field meanwhile.
        List<RoutingPoint> routingList = this.routingList;
        // Picks the goal waypoint and derives goal distance, bearing, cross-track error and the
        // ETE/ETA values for the next point, the favourites and the highlighted point, then
        // publishes the remaining route; it needs a routing mode and a known own position.
        if (isRouting() && getLatitude() != 91 && getLongitude() != 181) {
            // 1. toma el WP más cercano en el itinerario a partir de la posición
            // actual.
            double minDist = Double.MAX_VALUE;
            int minDistIndex = -1;
            for (int i = 0; i < routingList.size(); i ++) {
                RoutingPoint rouEntry = routingList.get(i);
                double distWpt = MapUtils.distanceBetween(getLatitude(),
                        getLongitude(), rouEntry.point.latitude,
                        rouEntry.point.longitude);
                // i == 0 always takes the first point, so minDistIndex is set for any non-empty
                // list.
                if (i==0 || distWpt<minDist){
                    minDist = distWpt;
                    minDistIndex = i;
                }
            }
            // 2. guarda este punto como el más cercano, y evalúa su
            // condición para saltar al siguiente.
            RoutingPoint rEntry = routingList.get(minDistIndex);
            Float b1 = -1f;
            Float b2 = -1f;
            boolean fulfill1 = false;
            boolean fulfill2 = false;
            // 3. evalúa la primera condición del punto más cercano.
            if (rEntry.condition > 0) {
                // The bearing from the point to own ship, normalized to 0-360 and offset by
                // c1_coumin, goes to semiCourse; a positive result sets fulfill1.
                b1 = MapUtils.bearingBetween(rEntry.point.latitude,
                        rEntry.point.longitude, getLatitude(), getLongitude());
                // Example: b1 of -30 becomes 330; with c1_coumin 350, cou1 = -20 + 360 = 340.
                if (b1 < 0) {
                    b1 = b1 + 360f;
                }
                double cou1 = b1 - rEntry.c1_coumin;
                if (cou1 < 0){
                    cou1 += 360f;
                }
                if (RoutingPoint.semiCourse(cou1) > 0) {
                    fulfill1 = true;
                }
            }
            // 4. Idem con la segunda condición.
            if (rEntry.condition2 > 0) {
                b2 = MapUtils.bearingBetween(rEntry.buffPoint.latitude,
                        rEntry.buffPoint.longitude, getLatitude(), getLongitude());
                if (b2 < 0) {
                    b2 = b2 + 360;
                }
                double cou2 = b2 - rEntry.c2_coumin;
                if (cou2 < 0){
                    cou2 += 360f;
                }
                if (RoutingPoint.semiCourse(cou2) > 0) {
                    fulfill2 = true;
                }
            }
            RoutingPoint goalEntry;
            // The nearest point stays the goal when it has no condition, when it is the only
            // point, or when either condition holds; otherwise the goal moves to the following
            // point.
            if (rEntry.condition == 0 || routingList.size()==1
                    || (fulfill1 || fulfill2)){
                goalEntry = rEntry;
            } else {
                goalEntry = routingList.get(minDistIndex + 1);
            }
            // 5. obtiene coordenadas de este siguiente WP y rumbo al siguiente WP
            setGoalLatitude(goalEntry.point.latitude);
            setGoalLongitude(goalEntry.point.longitude);
            setGoalDistance(MapUtils.distanceBetween(getLatitude(),
                    getLongitude(),
                    getGoalLatitude(),
                    getGoalLongitude()));
            setGoalBearing(MapUtils.bearingBetween(getLatitude(),
                    getLongitude(),
                    getGoalLatitude(),
                    getGoalLongitude()));
            setGoalBearingNext(goalEntry.course);
            setGoalWpt(goalEntry.name);
            // The view model is told about the goal index when it changes, and at the first
            // update of a new navigation (firstBearing still 511), whose goal is new too.
            if (getRouteIndex() != goalEntry.index || firstBearing == 511) {
                dataViewModel.setGoalIndex(goalEntry.index);
            }
            setRouteIndex(goalEntry.index);
            // Si no hay primer rumbo... establece el primer rumbo de generación
            // de la ruta.
            if (firstBearing == 511){
                firstBearing = getGoalBearing();
            }
            // 6. rumbo de referencia para el error transversal
            double refC;
            // With a second condition the goal's incoming course is the reference; otherwise the
            // bearing captured at the start of navigation is used.
            if (goalEntry.condition2 > 0){
                refC = goalEntry.prevcourse;
            } else {
                refC = firstBearing;
            }
            // GeoUtils.xtk receives the goal distance, the reference course and the current goal
            // bearing.
            setGoalXtk(GeoUtils.xtk(getGoalDistance(), refC,getGoalBearing()));
            // 7. calcular ete_next y eta_next
            // Without headway no time can be estimated: the ETEs stay 0 and the goal ETAs empty.
            boolean noHeadway = getSpeed() <= 0;
            // horas hasta destino: distancia / (velocidad * 1852).
            double totalEte = noHeadway ? 0 : getGoalDistance() / (getSpeed() * 1852);
            double farDistance = getGoalDistance();
            Calendar calend = Calendar.getInstance();
            calend.setTime(getDateTime());
            // The ETA starts from the position time, not the device clock, so simulator time
            // carries into it.
            calend.add(Calendar.SECOND, (int) (totalEte * 3600));
            setNextEte(totalEte);
            setNextEta(calend.getTime());
            setFavEte(0);
            setFavEta(null);
            // Si no existen favoritos/activos, sólo calcula total de ete
            boolean existsSelecteds = false;
            // Walks from the goal to the route end, accumulating distance and time, and gives each
            // point its own distance, ETE and ETA from the current position.
            for (int i = getRouteIndex(); i<routingList.size(); i++) {
                RoutingPoint route = routingList.get(i);
                // Guarda distancia, ete y eta desde la posición actual hasta
                // este routingPoint.
                route.farDistance = farDistance;
                route.ete = totalEte;
                route.eta = calend.getTime();
                // The highlighted point's values are stored when it is reached; with several
                // highlighted points the last one wins.
                if (route.isHighlighted()) {
                    setFavEte(totalEte);
                    setFavEta(calend.getTime());
                }
                // si es favorito actualiza los totales
                if (route.isFavourite()) {
                    // The first favourite ahead becomes the shown next waypoint and next ETE;
                    // every favourite overwrites the total, so the total ends at the last one.
                    if (!existsSelecteds) {
                        // El primero es nombre y ete del próximo activo
                        setGoalWpt(route.name);
                        setNextEte(totalEte);
                        setNextEta(calend.getTime());
                        existsSelecteds = true;
                    }
                    setTotalEte(totalEte);
                    setTotalEta(calend.getTime());
                }
                farDistance += route.distanceNext;
                // Time to the next point is added only when a next point exists and there is
                // headway. Example: a 3704 m leg at 4 knots adds 0.5 h and 1800 s.
                if ( i + 1 < routingList.size() && !noHeadway) {
                    totalEte += route.distanceNext / (getSpeed() * 1852);
                    calend.add(Calendar.SECOND, (int) ((route.distanceNext / (getSpeed() * 1852)) * 3600));
                    if (routingList.get(i + 1).isHighlighted()) {
                        setFavEte(totalEte);
                        setFavEta(calend.getTime());
                    }
                }
            }
            // Without favourites the total runs to the route end.
            if (!existsSelecteds) {
                setTotalEte(totalEte);
                setTotalEta(calend.getTime());
            }
            // Without headway the ETAs are removed, and the ETEs are already 0.
            if (noHeadway) {
                setNextEta(null);
                setFavEta(null);
                setTotalEta(null);
            }
            updateRoutingData();
        }
    }

    /**
     * Publishes the points from the current goal index to the end, or only the favourites among
     * them when onlyFav is set, and an empty list when not routing.
     */
    private void updateRoutingData(){
        ArrayList<RoutingPoint> data = new ArrayList<>();
        if (isRouting()) {
            if (isOnlyFav()) {
                for (int i = getRouteIndex(); i < getRoutingList().size(); i++) {
                    RoutingPoint rPoint = getRoutingList().get(i);
                    if (rPoint.isFavourite()) {
                        data.add(rPoint);
                    }
                }
            } else {
                for (int i = getRouteIndex(); i < getRoutingList().size(); i++) {
                    RoutingPoint rPoint = getRoutingList().get(i);
                    data.add(rPoint);
                }
            }
        }
        dataViewModel.setRoutingData(data);
    }

	/**
	 * Estimates where own ship and an AIS vessel meet (type 0, vessel sailing against route order)
	 * or where the faster one overtakes (type 1) along the active route, projecting to EPSG:3857
	 * to find the route arm the vessel is on. Returns an empty MeetingPoint for an unknown vessel,
	 * no routing or no vessel position, and null when any rule rejects the case, because each
	 * rejection throws and is caught.
	 */
	public MeetingPoint calcMeetingOvertakePoint(Integer mmsi) {
		MeetingPoint mp=new MeetingPoint();
		try {
			//GET VESSEL SELECTED & AIS FEATURES
			AisVesselModel vessel=getAisMap().get(mmsi);

			//NO VESSEL, NOT ROUTING OR VESSEL WITHOUT POSITION: EMPTY MEETING POINT
			if (vessel==null || !isRouting() || vessel.latitude==91d || vessel.longitude==181) return mp;

			//GET ROUTING INFO AND SET VESSELPOINT IN PROJECTED COORDS
			Projection projection=ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:3857");

			//1st. GET THE NEAREST ROUTING POINT TO VESSEL 
			double minDist=java.lang.Double.MAX_VALUE;
			// The nearest route point to the vessel is chosen the same way handleRoutingUpdate
			// chooses own ship's.
			int minIndex=-1;
			for (int i=0;i<routingList.size();i++) {
				RoutingPoint entry=routingList.get(i);
				double distPoint=MapUtils.distanceBetween(vessel.latitude, vessel.longitude, entry.point.latitude, entry.point.longitude);
				if (i==0 || distPoint<minDist) {
					minDist=distPoint;minIndex=i;
				}
			}

			//2nd. PROJECT ORIGIN, VESSEL AND SELF POINTS
			RoutingPoint rEntry=routingList.get(minIndex);
			// Projection input takes x as longitude and y as latitude; own position goes through
			// MapUtils.googleProjectedPoint instead.
			Point2D.Double point=projection.transform(new Point2D.Double( rEntry.point.longitude, rEntry.point.latitude), new Point2D.Double(0,0));
			Coordinate originCoord=new Coordinate(point.x,point.y);
			point=projection.transform(new Point2D.Double( vessel.longitude, vessel.latitude), new Point2D.Double(0,0));
			Coordinate vesselCoord=new Coordinate(point.x,point.y);
			point=MapUtils.googleProjectedPoint(getLatitude(),getLongitude());
			Coordinate selfCoord=new Coordinate(point.x,point.y);

			//vessel distance to the arm ending at the origin point
			double prevDist=java.lang.Double.MAX_VALUE;
			LineSegment prevSegment=null;

			//vessel distance to the arm starting at the origin point
			double nextDist=java.lang.Double.MAX_VALUE;
			LineSegment nextSegment=null;

			//1st COMPARE VESSEL TO PREV ORIGIN POINT SEGMENT
			if (rEntry.index>0) {
				// The arm ending at the nearest point exists only when that point is not the
				// first.
				Coordinate auxseg=new Coordinate();
				RoutingPoint basePoint=getRoutingList().get(rEntry.index-1);
				point=projection.transform(new Point2D.Double(basePoint.point.longitude,basePoint.point.latitude), new Point2D.Double(0,0));
				auxseg.x=point.x;auxseg.y=point.y;
				prevSegment=new LineSegment(auxseg,originCoord);
				prevDist=prevSegment.distance(vesselCoord);
			}

			//2nd COMPARE VESSEL TO NEXT ORIGIN POINT SEGMENT
			if (rEntry.index+1!=getRoutingList().size()) {
				// The arm starting at the nearest point exists only when that point is not the
				// last.
				Coordinate auxseg=new Coordinate();
				RoutingPoint nextPoint=getRoutingList().get(rEntry.index+1);
				point=projection.transform(new Point2D.Double(nextPoint.point.longitude, nextPoint.point.latitude), new Point2D.Double(0,0));
				auxseg.x=point.x;auxseg.y=point.y;
				nextSegment=new LineSegment(originCoord,auxseg);
				nextDist=nextSegment.distance(vesselCoord);
			}

			double rcourse=rEntry.course;
			int rindex=rEntry.index;
			// More than 1000 projected units from both arms means the vessel is off the route, so
			// no point is computed.
			if (nextDist>1000 && prevDist>1000) throw new Exception("ROUT DISTANCE BUFFER EXCEDEED");

			final List<DistancePoint> coordList=new ArrayList<DistancePoint>();
			final List<DistancePoint> exceedList=new ArrayList<DistancePoint>();
			//ARM WHERE THE VESSEL IS
			double arcourse;
			int arcindex;
			Coordinate finpoint;
			// The vessel's arm is the nearer of the two; arcindex is that arm's start index and
			// arcourse its course.
			if (nextDist<prevDist) {
				arcourse=rEntry.course;
				arcindex=rEntry.index;
				finpoint=nextSegment.closestPoint(vesselCoord);
			}
			else {
				arcourse=rEntry.prevcourse;
				arcindex=rEntry.index-1;
				finpoint=prevSegment.closestPoint(vesselCoord);	
			}

			double ainvertCourse=MapUtils.invertCourse(arcourse);
			// vinf is true when the vessel's course is closer to the arm's reversed course.
			// Example: arm 90 and vessel 265 give |90-265| = 175 against |270-265| = 5, so vinf is
			// true.
			boolean vinf=(Math.abs(arcourse-vessel.course)<Math.abs(ainvertCourse-vessel.course))?false:true;

			//CALC EXCEDING TRACTS
			if (arcindex<getRouteIndex()-1) { 
				// The vessel's arm lies behind own arm, so only an overtake from behind is
				// possible; the vessel must sail with route order and be at least as fast.
				if (vinf) throw new Exception("ROU NO MEETING POINT");

				if (getSpeed()<=vessel.speed) {
					mp.setParameters(1, vessel.speed, getSpeed());

					//1st: from AIS point to ME
					double aisPointY=vessel.latitude;
					double aisPointX=vessel.longitude;
					// coordList runs from the vessel through the route points to own ship with
					// cumulative partialDist, and exceedList lists the points from own goal to the
					// route end.
					DistancePoint vPoint=new DistancePoint(aisPointY,aisPointX,0);
					coordList.add(vPoint);

					for (int pindex=arcindex+1;pindex<getRouteIndex();pindex++) {
						RoutingPoint routPoint = routingList.get(pindex);
						DistancePoint rPoint=new DistancePoint(routPoint.name,routPoint.point.latitude,routPoint.point.longitude,vPoint.partialDist+MapUtils.distanceBetween(vPoint.latitude,vPoint.longitude,routPoint.point.latitude,routPoint.point.longitude));
						coordList.add(rPoint);
						vPoint=rPoint;rPoint=null;
					} 
					DistancePoint rPoint=new DistancePoint(getLatitude(),getLongitude(),vPoint.partialDist+MapUtils.distanceBetween(vPoint.latitude,vPoint.longitude,getLatitude(),getLongitude()));
					coordList.add(rPoint);

					//2nd: from my next route point to the END of the route
					for (int pindex=getRouteIndex();pindex<routingList.size();pindex++) {
						RoutingPoint routPoint = routingList.get(pindex);
						rPoint=new DistancePoint(routPoint.name,routPoint.point.latitude,routPoint.point.longitude,vPoint.partialDist+MapUtils.distanceBetween(vPoint.latitude,vPoint.longitude,routPoint.point.latitude,routPoint.point.longitude));
						exceedList.add(rPoint);
						vPoint=rPoint;rPoint=null;
					}
				}
				else {
					throw new Exception("ROU NO OVERTAKING POINT FROM VESSEL");
				}
			}
			else {
				// Vessel and own ship share an arm (own goal index minus one); whichever is nearer
				// the goal is ahead.
				if (arcindex==getRouteIndex()-1) {
					double selfDistArm=MapUtils.distanceBetween(getLatitude(),getLongitude(),getGoalLatitude(),getGoalLongitude());
					double goalDistArm=MapUtils.distanceBetween(vessel.latitude,vessel.longitude,getGoalLatitude(),getGoalLongitude());

					// Own ship is ahead, so only an overtake by a faster vessel sailing with the
					// route can happen.
					if (selfDistArm<goalDistArm) {
						if (vinf) throw new Exception("ROU NO MEETING POINT ON SAME ARM");
						else if (getSpeed()>vessel.speed) throw new Exception("ROU NO OVERTAKING POINT FROM VESSEL ON SAME ARM");
						else {			

							mp.setParameters(1, vessel.speed, getSpeed());

							RoutingPoint routPoint = routingList.get(arcindex);
							DistancePoint rPoint=new DistancePoint(routPoint.name,vessel.latitude,vessel.longitude,0d);
							coordList.add(rPoint);

							routPoint = routingList.get(getRouteIndex());
							rPoint=new DistancePoint(routPoint.name,getLatitude(),getLongitude(),MapUtils.distanceBetween(vessel.latitude,vessel.longitude,getLatitude(),getLongitude()));
							coordList.add(rPoint);

							rPoint=new DistancePoint(vessel.latitude,vessel.longitude,0);
							exceedList.add(rPoint);

							//from the vessel to the END of the route
							for (int pindex=getRouteIndex();pindex<routingList.size();pindex++) {
								routPoint = routingList.get(pindex);
								rPoint=new DistancePoint(routPoint.name,routPoint.point.latitude,routPoint.point.longitude,rPoint.partialDist+MapUtils.distanceBetween(rPoint.latitude,rPoint.longitude,routPoint.point.latitude,routPoint.point.longitude));
								exceedList.add(rPoint);
							}
						}
					}

					else {
						// The vessel is ahead on the same arm: against the route this gives a
						// meeting, otherwise own ship must be faster to overtake.
						if (vinf) {
							mp.setParameters(0, getSpeed(), vessel.speed);

							RoutingPoint routPoint = routingList.get(arcindex);
							DistancePoint rPoint=new DistancePoint(routPoint.name,getLatitude(),getLongitude(),0d);
							coordList.add(rPoint);

							routPoint = routingList.get(getRouteIndex());
							rPoint=new DistancePoint(routPoint.name,vessel.latitude,vessel.longitude,MapUtils.distanceBetween(getLatitude(),getLongitude(),vessel.latitude,vessel.longitude));
							coordList.add(rPoint);
						} 
						else {
							if (getSpeed()>vessel.speed) {
								mp.setParameters(1, getSpeed(), vessel.speed);
								
								RoutingPoint routPoint = routingList.get(arcindex);
								DistancePoint rPoint=new DistancePoint(routPoint.name,getLatitude(),getLongitude(),0d);
								coordList.add(rPoint);

								routPoint = routingList.get(getRouteIndex());
								rPoint=new DistancePoint(routPoint.name,vessel.latitude,vessel.longitude,MapUtils.distanceBetween(getLatitude(),getLongitude(),vessel.latitude,vessel.longitude));
								coordList.add(rPoint);

								rPoint=new DistancePoint(getLatitude(),getLongitude(),0);
								exceedList.add(rPoint);
								
								for (int pindex=getRouteIndex();pindex<routingList.size();pindex++) {
									routPoint = routingList.get(pindex);
									rPoint=new DistancePoint(routPoint.name,routPoint.point.latitude,routPoint.point.longitude,rPoint.partialDist+MapUtils.distanceBetween(rPoint.latitude,rPoint.longitude,routPoint.point.latitude,routPoint.point.longitude));
									exceedList.add(rPoint);
								}
							}
							else throw new Exception("ROU NO OVERTAKING POINT FROM ME ON SAME ARM");
						}
					}
				}
				else if (vinf) {
					// The vessel's arm is ahead of own ship: sailing against the route gives a
					// meeting along the points in between.
					mp.setParameters(0, getSpeed(), vessel.speed);

					double vPointY=getLatitude();
					double vPointX=getLongitude();
					DistancePoint vPoint=new DistancePoint(vPointY,vPointX,0);
					coordList.add(vPoint);

					for (int pindex=getRouteIndex();pindex<=arcindex;pindex++) {
						RoutingPoint routPoint = routingList.get(pindex);
						DistancePoint rPoint=new DistancePoint(routPoint.name,routPoint.point.latitude,routPoint.point.longitude,vPoint.partialDist+MapUtils.distanceBetween(vPoint.latitude,vPoint.longitude,routPoint.point.latitude,routPoint.point.longitude));
						coordList.add(rPoint);
						vPoint=rPoint;rPoint=null;
					} 
					double aisPointY=vessel.latitude;
					double aisPointX=vessel.longitude;
					DistancePoint rPoint=new DistancePoint(aisPointY,aisPointX,vPoint.partialDist+MapUtils.distanceBetween(vPoint.latitude,vPoint.longitude,aisPointY,aisPointX));
					coordList.add(rPoint);
				}
				else { 						
					if (getSpeed()>vessel.speed) {
						mp.setParameters(1, getSpeed(), vessel.speed);

						double vPointY=getLatitude();
						double vPointX=getLongitude();
						DistancePoint vPoint=new DistancePoint(vPointY,vPointX,0);
						coordList.add(vPoint);

						for (int pindex=getRouteIndex();pindex<=arcindex;pindex++) {
							RoutingPoint routPoint = routingList.get(pindex);
							DistancePoint rPoint=new DistancePoint(routPoint.name,routPoint.point.latitude,routPoint.point.longitude,vPoint.partialDist+MapUtils.distanceBetween(vPoint.latitude,vPoint.longitude,routPoint.point.latitude,routPoint.point.longitude));
							coordList.add(rPoint);
							vPoint=rPoint;rPoint=null;
						}
						double aisPointY=vessel.latitude;
						double aisPointX=vessel.longitude;
						DistancePoint rPoint=new DistancePoint(aisPointY,aisPointX,vPoint.partialDist+MapUtils.distanceBetween(vPoint.latitude,vPoint.longitude,aisPointY,aisPointX));
						coordList.add(rPoint);

						//distances continue from the last route point reached, not from the vessel point
						for (int pindex=arcindex+1;pindex<routingList.size();pindex++) {
							RoutingPoint routPoint = routingList.get(pindex);
							rPoint=new DistancePoint(routPoint.name,routPoint.point.latitude,routPoint.point.longitude,vPoint.partialDist+MapUtils.distanceBetween(vPoint.latitude,vPoint.longitude,routPoint.point.latitude,routPoint.point.longitude));
							exceedList.add(rPoint);
							vPoint=rPoint;
						}
					}
					else throw new Exception("ROU NO OVERTAKING POINT FROM ME");
				}
			}

			// The total length along coordList goes to MeetingPoint, whose resulting distance is
			// then located on coordList for a meeting or on exceedList for an overtake.
			mp.calcTimeAndDistance(coordList.get(coordList.size()-1).partialDist);
			DistancePoint basePoint=null;
			DistancePoint endPoint=null;
			if (mp.getType()==0) {
				for (int i=0;i<coordList.size();i++) 
					if (mp.getDistance()<coordList.get(i).partialDist) {
						basePoint=coordList.get(i-1);
						endPoint=coordList.get(i);
						break;
					}
			}
			else {
				for (int i=0;i<exceedList.size();i++) 
					if (mp.getDistance()<exceedList.get(i).partialDist) {
						basePoint=exceedList.get(i-1);
						endPoint=exceedList.get(i);
						break;
					}
			}
			// No segment containing that distance means the event lies beyond the listed points,
			// so no point is returned.
			if (basePoint==null) throw new Exception("ROU CALC OUT OF ROUTE");
			else {
				// The point is placed along the segment from basePoint by the distance left past
				// basePoint's partialDist. Example: partialDist 1000 m and an event distance of
				// 1400 m put it 400 m from basePoint toward endPoint.
				float bearNext=MapUtils.bearingBetween(basePoint.latitude, basePoint.longitude, endPoint.latitude, endPoint.longitude);
				LatLong latLong=MapUtils.getDestinationPoint(new LatLong(basePoint.latitude,basePoint.longitude), bearNext, mp.distance-basePoint.partialDist);
				mp.setCoords(latLong.latitude, latLong.longitude);
				mp.basePoint=basePoint;mp.endPoint=endPoint;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}

		return mp;

	}

	/**
	 * Returns the live list; callers iterate it after the lock is released.
	 */
	public ArrayList<RoutingPoint> getRoutingList() {
		synchronized (lock) {
			return (ArrayList<RoutingPoint>) routingList;
		}
	}

	/**
	 * The goal accessors use the same static lock as the position fields.
	 */
	public void setGoalLatitude(double goalLatitude) {
		synchronized (lock) {
			this.goalLatitude=goalLatitude;
		}
	}

	public double getGoalLatitude() {
		synchronized (lock) {
			return goalLatitude;
		}
	}

	public void setGoalLongitude(double goalLongitude) {
		synchronized (lock) {
			this.goalLongitude=goalLongitude;
		}
	}

	public double getGoalLongitude() {
		synchronized (lock) {
			return goalLongitude;
		}
	}

	/**
	 * @param goalBearingNext the goalBearingNext to set
	 */
	public void setGoalBearingNext(double goalBearingNext) {
		synchronized (lock) {
			this.goalBearingNext = goalBearingNext;
		}
	}

	/**
	 * @return the goalBearingNext
	 */
	public double getGoalBearingNext() {
		synchronized (lock) {
			return this.goalBearingNext;
		}
	}

	/**
	 * @param goalBearing the goalBearing to set
	 */
	public void setGoalBearing(double goalBearing) {
		synchronized (lock) {
			this.goalBearing = goalBearing;
		}
	}

	/**
	 * @return the goalBearing
	 */
	public double getGoalBearing() {
		synchronized (lock) {
			return this.goalBearing;
		}
	}

	/**
	 * @param goalDistance the goalDistance to set
	 */
	public void setGoalDistance(double goalDistance) {
		synchronized (lock) {
			this.goalDistance = goalDistance;
		}
	}

	/**
	 * @return the goalDistance
	 */
	public double getGoalDistance() {
		synchronized (lock) {
			return this.goalDistance;
		}
	}

	/**
	 * @param goalWpt the goalWpt to set
	 */
	public void setGoalWpt(String goalWpt) {
		synchronized (lock) {
			this.goalWpt = goalWpt;
		}
	}

	/**
	 * @return the goalWpt
	 */
	public String getGoalWpt() {
		synchronized (lock) {
			return this.goalWpt;
		}
	}

	/**
	 * @param goalXtk the goalXtk to set
	 */
	public void setGoalXtk(double goalXtk) {
		synchronized (lock) {
			this.goalXtk = goalXtk;
		}
	}

	/**
	 * @return the goalXtk
	 */
	public double getGoalXtk() {
		synchronized (lock) {
			return this.goalXtk;
		}
	}

	/**
	 * @param totalEte the totalEte to set
	 */
	public void setTotalEte(double totalEte) {
		synchronized (lock) {
			this.totalEte = totalEte;
		}
	}

	/**
	 * @return the totalEte
	 */
	public double getTotalEte() {
		synchronized (lock) {
			return this.totalEte;
		}
	}

	/**
	 * @param dateTime the totalEta to set
	 */
	public void setTotalEta(Date dateTime) {
		synchronized (lock) {
			this.totalEta = dateTime;
		}
	}

	/**
	 * @return the totalEta
	 */
	public Date getTotalEta() {
		synchronized (lock) {
			return this.totalEta;
		}
	}

    public void setOnlyFav(boolean fav) {
        synchronized(lock) {
            onlyFav = fav;
        }
    }

    public boolean isOnlyFav() {
        synchronized(lock) {
            return onlyFav;
        }
    }

    public void setNextEte(double nextEte) {
        synchronized(lock) {
            this.nextEte = nextEte;
        }
    }

    public double getNextEte() {
        synchronized(lock) {
            return nextEte;
        }
    }

    public void setNextEta(Date dateTime) {
        synchronized(lock) {
            nextEta = dateTime;
        }
    }

    public Date getNextEta() {
        synchronized(lock) {
            return nextEta;
        }
    }

    public void setFavEte(double favEte) {
        synchronized(lock) {
            this. favEte = favEte;
        }
    }

    public double getFavEte() {
        synchronized(lock) {
            return favEte;
        }
    }

    public void setFavEta(Date favTime) {
        synchronized(lock) {
            favEta = favTime;
        }
    }

    public Date getFavEta() {
        synchronized(lock) {
            return favEta;
        }
    }

    // sends the report to the server in the background
    private class ReportToServerTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] is the share token; true is returned even when sending failed, since
            // sendReportToServer catches its own errors.
            sendReportToServer(params[0]);
            return true;
        }
    }

    /**
     * Empties the shared positions and notifies listeners with the same broadcast that server
     * replies trigger.
     */
    public void clearSharedMap(){
        sharedMap.clear();
        Intent signalIntent = new Intent();
        signalIntent.setAction("sharedDataChangeSignal");
        sendBroadcast(signalIntent);
    }

    // initialize local properties
    private void initCogData() {
        // 511 marks each slot empty for the mean in calculateBearing.
        int j;
        for (j = 0; j < cogData.length; j++){
            cogData[j] = 511;
        }
    }

    /**
     * Fills both rings with zero-change samples going back 600 ms apart, index 0 at now minus 600
     * ms and index 14 at now minus 9000 ms, so the first real sample already has a nonzero time
     * span.
     */
    private void initRotData(){
        int i;
        Calendar cal = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        for(i = 0; i < cogRotArr.length; i++){
            cal.add(Calendar.MILLISECOND, -600);
            cogRotArr[i] = new RotData(0f, cal.getTime());
        }
        for(i = 0; i < hdgRotArr.length; i++){
            cal2.add(Calendar.MILLISECOND, -600);
            hdgRotArr[i] = new RotData(0f, cal2.getTime());
        }
    }

    // update the course and heading turn history and estimate the rates of turn
    private void handleRotData() {
        // Runs on mServiceHandler before each location publish: the newest course change enters a
        // 15-sample ring, and the sum of changes divided by the seconds between the newest and
        // oldest samples, negated, is the estimated course rate; heading gets the same treatment
        // only when known.
        int i;
        if(prevBearing == null) prevBearing = getBearing();

        for(i = cogRotArr.length-1; i > 0 ; i--){  // desplazar la cola
            cogRotArr[i] = cogRotArr[i-1];
        }
        // A change across north counts as the full jump, so 359 to 1 records -358.
        cogRotArr[0] = new RotData(getBearing() - prevBearing, new Date());  // poner el valor "recien recibido"
        prevBearing = getBearing();
        // Example: changes summing to 6 degrees over 8.4 s between the newest and oldest stamps
        // give 6 / 8.4 ≈ 0.714, stored as -0.714.
        Double timediff = (double)(cogRotArr[0].stamp.getTime()-cogRotArr[cogRotArr.length-1].stamp.getTime())/1000;
        float sumCogRot = 0;
        for(i = 0; i < cogRotArr.length; i++){
            sumCogRot += cogRotArr[i].rot;
        }

        if (timediff > 0)
            estCogRot = (float)(sumCogRot/timediff) * -1;
        else
            estCogRot = 0;

        if(getHeading() != 511){
            if(prevHeading == null) prevHeading = (float)getHeading();

            for(i = hdgRotArr.length-1; i > 0 ; i--){  // desplazar la cola
                hdgRotArr[i] = hdgRotArr[i-1];
            }
            hdgRotArr[0] = new RotData(getHeading() - prevHeading, new Date());  // poner el valor "recien recibido"
            prevHeading = (float)getHeading();
            timediff = (double)(hdgRotArr[0].stamp.getTime()-hdgRotArr[hdgRotArr.length-1].stamp.getTime())/1000;
            float sumHdgRot = 0;
            for(i = 0; i < hdgRotArr.length; i++){
                sumHdgRot += hdgRotArr[i].rot;
            }
            if (timediff > 0)
                estHdgRot = (float)(sumHdgRot/timediff) * -1;
            else
                estHdgRot = 0;
        }
        else {
            estHdgRot = -99999f;  // valor inválido
        }
    }

    /**
     * Copies the map's vessels into a new list, leaving out the own MMSI; iterating the concurrent
     * map does not fail while AIS updates run.
     */
    private ArrayList<AisVesselModel> aisMapToList() {
        ArrayList<AisVesselModel> data = new ArrayList<AisVesselModel>();
        if (getAisMap() != null) {
            Iterator it2 = getAisMap().entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry pairs = (Map.Entry) it2.next();
                // getMmsi returns an int, which is boxed to Integer for the equals test against
                // the key.
                if(!pairs.getKey().equals(getMmsi()))
                    data.add((AisVesselModel)pairs.getValue());
            }
        }
        return data;
    }

    /**
     * Forwards simulator progress to the view model, so onStartCommand must have run first.
     */
    public void setAisSeekProgress(AisSeekBarModel aisSeekBarModel) {
        dataViewModel.setAisSeekData(aisSeekBarModel);
    }
}
