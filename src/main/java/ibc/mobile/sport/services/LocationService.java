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

/**
 * Foreground service that holds own-ship navigation state and AIS targets. Only one position
 * source mode is active at a time, and mode switches are serialized on mServiceHandler.
 */
public class LocationService extends Service implements OnMarineListener, OnlineAisManager.OnlineAisListener, NmeaLocationListener {

    /**
     * Rate of turn sample with the time it was taken.
     */
    private class RotData {
        /**
         * Rate of turn, kept with the time it was measured so samples can be aged.
         */
        private float rot;
        private Date stamp;

        public RotData(float rot, Date initDate) {
            this.rot = rot;
            stamp = initDate;
        }
    }

    private final static String ITRIP_VALID_PREFS = "iTripValidPrefs";

    private static final long REPORT_INTERVAL_MS = 3000;  // milliseconds
    private static final int  AIS_BROADCAST_INTERVAL = 2000;  // milliseconds
    /**
     * Evaluates to 2500 ms, half the 5000 ms period.
     */
    private static final int  CONN_BROADCAST_INTERVAL = 5000/2;  // milliseconds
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
     * 511 lies outside 0–359 degrees, so it marks a missing bearing without colliding with a real
     * one.
     */
    public static final int BEARING_NOT_AVAILABLE = 511;

    public static final int HEADING_NO_DISPONIBLE = 511;

    public static final int XTK_NOT_AVAILABLE = Integer.MAX_VALUE;

    /**
     * A negative value cannot be a real distance, so -1 marks it as unknown.
     */
    public static final double DISTANCE_NOT_AVAILABLE = -1;

    /**
     * 91 lies outside the valid ±90 latitude range, so it can never match a real fix.
     */
    public static final double LATITUDE_NOT_AVAILABLE = 91.0;

    /**
     * 181 lies outside the valid ±180 longitude range, so it can never match a real fix.
     */
    public static final double LONGITUDE_NOT_AVAILABLE = 181.0;

    public static final double ROT_NO_DISPONIBLE = -99999.0;

    public static final String VESSELNAME_NOT_AVAILABLE = "notAvailable";

    // Various NMEA device modes
    public static final int GPS_MODE_NOGPS = 0;
    public static final int GPS_MODE_GPSINT = 1;
    public static final int GPS_MODE_BLUETOOTH = 2;
    public static final int GPS_MODE_AIS_BT = 3;
    public static final int GPS_NETWORK = 5;
    public static final int GPS_MODE_AISSIM = 6;
    public static final int GPS_MODE_AIS_WIFI = 7;
    public static final int GPS_MODE_AIS_USB = 8;
    public static final int GPS_MODE_AIS_ONLINE = 9;
    public static final int GPS_MODE_AIS_UDP = 10;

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

    public static final String BROADCAST_GOAL_UPDATE = "goal_update";

    public static final String BROADCAST_TRACKED_UPDATE = "tracked_update";

    public static final String BROADCAST_LOCATION_UPDATE = "location_update";

    public static final String BROADCAST_LOCATION_SERVICE_DESTROYED = "location_destroyed";

    public static final String BROADCAST_LOCATION_LAST = "location_last";

    public static final String BROADCAST_CONNECTION_UPDATE = "connection_broadcast";

    public static final String BROADCAST_AIS_SIM_COUNTED = "ais_sim_counted";

    private final static String TRACKING_SECONDS_PREF = "trackingSeconds";
    private final static String TRACKING_METERS_PREF  = "trackingMeters";

    private static final String GPS_MODE = "gps_mode";

    public static final String defaultBoxes = "[\"position\", \"speed\", \"course\"]";
    public static final String defaultFullBoxes = "[\"position\", \"time\", \"speed\", \"course\", \"heading\", \"bearing\", \"nextcourse\", \"dist\", \"wptnext\", \"nextete\", \"nexteta\", \"favete\", \"faveta\", \"destete\", \"totaleta\", \"xtk\", \"rot\", \"rotp\"]";
    private PoisViewModel poisViewModel;
    private RoutesViewModel routesViewModel;
    private SharedViewModel sharedViewModel;

    private SharedPreferences preferences;
    private DataViewModel dataViewModel;

    private static final Object lock = new Object();
    private static String btAddress = "";
    public static final Integer MMSI_NO_DISPONIBLE = -1;
    private static Integer mmsi = MMSI_NO_DISPONIBLE;

    private Location mLastLocation;
    private Handler mServiceHandler;
    private Handler rouHandler;
    private Handler trkHandler;

    private Runnable connRunnable;

    private Handler aisHandler;

    private Runnable aisRunnable;

    private Handler connHandler;

    private Handler reportHandler;

    private Runnable reportRunnable;

    private BluetoothLocationManager btLocationManager;

    private BluetoothAISManager btAisManager;
    private AisSimulatorManager aisSimulatorManager;
    private OnlineAisManager onlineAisManager;

    private UDPAISManager udpAisManager;
    private WifiAISManager wfAisManager;

    private volatile HandlerThread mHandlerThread;
    private volatile HandlerThread rouHandlerThread;
    private volatile HandlerThread trkHandlerThread;
    private volatile HandlerThread connHandlerThread;
    private volatile HandlerThread aisHandlerThread;
    private volatile HandlerThread reportThread;

    private PreferencesFacade wifiPrefs;
    private PreferencesFacade defPreferencesFacade;
    private PreferencesFacade sharePosPrefs;
    private List<RoutingPoint> routingList;

    private final Random mGenerator = new Random();
    private Integer gpsMode;
    private double[] dimensions;
    private Date dateTime;
    private double latitude;
    private double longitude;
    private String latH;
    private String lonH;
    private float bearing;
    private Float prevBearing;
    private float avgbng;
    private float avghdg;
    private Queue<Float> bearingQueue;
    private Queue<Integer> headingQueue;
    private float accuracy;
    private double speed;
    private int[] cogFloor;
    private float[] cogData;
    private RotData[] cogRotArr;
    private RotData[] hdgRotArr;
    private float estCogRot;
    private float estHdgRot;
    private double goalLatitude;
    private double goalLongitude;
    private double firstBearing;
    private double goalBearing;
    private double goalBearingNext;
    private double goalDistance;
    private String goalWpt;
    private double goalXtk;
    private double totalEte;
    private Date totalEta;
    private double nextEte;
    private Date nextEta;
    private double favEte;
    private Date favEta;
    private int heading;
    private Float prevHeading;
    private String vesselName;
    private double rot;
    private double rotp;
    public ConcurrentHashMap<Integer, AisVesselModel> aisMap;
    public Map<String, SharedVesselModel> sharedMap;
    private Integer trackingId;
    private Integer routeId;
    private Integer currRouteIndex;
    private Integer routingType;
    private Integer wptId;
    private boolean onlyFav;
    public Map<Integer, Integer> trackedMmsi;
    private Date lastSend;

    public LocationService()
    {
        // Every navigation value starts at its not-available marker until the first fix or AIS
        // sentence fills it.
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
        // All four rate-of-turn buffers hold 15 entries and are sized together.
        cogFloor = new int[15];
        cogData = new float[15];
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
        // 511 is the same value as HEADING_NO_DISPONIBLE.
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

       mServiceHandler = new Handler(mHandlerThread.getLooper());
       rouHandler = new Handler(rouHandlerThread.getLooper());
       trkHandler = new Handler(trkHandlerThread.getLooper());
       connHandler = new Handler(connHandlerThread.getLooper());

        validationPrefs = new AndroidPreferences(getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE));
        wifiPrefs = new AndroidPreferences(getSharedPreferences("ais_wifi_settings", android.content.Context.MODE_PRIVATE));

        // Preference setup and the first location request run on the service thread rather than
        // the main thread.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                defPreferencesFacade = new AndroidPreferences(PreferenceManager.getDefaultSharedPreferences(LocationService.this));
                sharePosPrefs = new AndroidPreferences(getSharedPreferences("sharePosSetting", android.content.Context.MODE_PRIVATE));

                // The client is created on mServiceHandler's thread. startGpsModeGpsInt and
                // startGpsModeAisOnline post to the same looper, so their runnables always run
                // after this assignment.
                locationProviderClient = LocationServices.getFusedLocationProviderClient(getBaseContext());
                getLastLocation();

                // Forcing NOGPS first makes the guard in startGpsModeGpsInt see a mode other than
                // GPSINT. That runnable is queued behind this one, so the location request is
                // registered once.
                setGpsMode(GPS_MODE_NOGPS);
                startGpsModeGpsInt();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The view models are scoped to the application, so the service shares instances with
        // other code using the same owner and factory.
        ITripApplication app = (ITripApplication)getApplication();
        dataViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(DataViewModel.class);
        poisViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(PoisViewModel.class);
        routesViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(RoutesViewModel.class);
        sharedViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(SharedViewModel.class);

        connRunnable = new Runnable(){
            @Override
            public void run() {
                Date currTime = new Date();
                if(prevTime== null) prevTime = currTime;
                // Connection is reported lost once more than CONN_LIMIT_INTERVAL (30000 ms) has
                // passed since prevTime. On the first run prevTime is seeded with now, so the
                // first report is always connected.
                if(currTime.getTime()- prevTime.getTime() > CONN_LIMIT_INTERVAL) {
                    //disconnected
                    dataViewModel.setConnState(false);
                } else {
                    //connected
                    dataViewModel.setConnState(true);
                }
                // The loop re-arms itself every CONN_BROADCAST_INTERVAL (2500 ms) until onDestroy
                // removes it.
                connHandler.postDelayed(connRunnable, CONN_BROADCAST_INTERVAL);
            }
        };

        connHandler.post(connRunnable);

        // The reporting loop starts here only when the shared report state is already true.
        if(sharedViewModel.geReportState().getValue())
            startReportingLoop();

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getResources().getString(R.string.service_notif_title))
                .setContentText(getResources().getString(R.string.service_notif_desc))
                .setSmallIcon(R.drawable.ic_stat_name_short)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();
        // The id passed to startForeground must be non-zero. The notification keeps the service in
        // the foreground while it tracks.
        startForeground(1, notification);

        // With START_STICKY the system recreates the service after killing it, with a null intent.
        // This method never reads the intent, so that case needs no handling.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mHandlerThread!=null)
            mHandlerThread.quit();
        if(rouHandlerThread!=null)
            rouHandlerThread.quit();
        if(trkHandlerThread!=null)
            trkHandlerThread.quit();

        // The pending connection check is removed before its thread quits, so no further
        // connection state is posted.
        if(connHandler!=null && connRunnable!=null)
            connHandler.removeCallbacks(connRunnable);
        connHandler = null;
        connRunnable = null;
        if(connHandlerThread!=null)
            connHandlerThread.quit();

        stopReportingLoop();
        stopActiveGpsMode(true);

        // Listeners learn that the service is gone only after every source and loop has been
        // stopped.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOCATION_SERVICE_DESTROYED);
        sendBroadcast(intent);

    }

    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient locationProviderClient;
    private Location location;
    private Date prevTime = null;

    /**
     * Sets the location request parameters and starts the location updates.
     */
    protected void createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        // Looper.myLooper() delivers callbacks on the calling thread. The shown callers run inside
        // mServiceHandler runnables, so onLocationResult runs on mHandlerThread.
        locationProviderClient.requestLocationUpdates(mLocationRequest,
                        mLocationCallback, Looper.myLooper());
    }

    // Class used for the client Binder.
    public class LocalBinder extends Binder {
        /**
         * Gives in-process clients direct access to this service instance.
         */
        public LocationService getService() {
            // Return this instance of LocationService so clients can call public methods
            return LocationService.this;
        }
    }

    private PreferencesFacade validationPrefs;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Callback for changes in location.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // do your on location update stuff
           Location loc = locationResult.getLastLocation();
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
            setDateTime(new Date());
            // The internal fix carries no heading or rate of turn, so each update resets them to
            // their not-available markers.
            setHeading(HEADING_NO_DISPONIBLE);
            setRot(ROT_NO_DISPONIBLE);
            // Latitude 0 counts as NORTH and longitude 0 as EAST. The not-available markers give
            // an empty hemisphere.
            if(getLatitude() != LocationService.LATITUDE_NOT_AVAILABLE)
                setLatH(getLatitude() < 0 ? "SOUTH" : "NORTH");
            else
                setLatH("");
            if(getLongitude() != LocationService.LONGITUDE_NOT_AVAILABLE)
                setLonH(getLongitude() < 0 ? "WEST" : "EAST");
            else
                setLonH("");
            // A device fix reports no vessel dimensions, so an empty array replaces any earlier
            // ones.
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
        // Returns a value from 0 to 99.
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
     * The address is static, so it outlives any single service instance.
     */
    public static void setBtAddress(String btAddress){
        LocationService.btAddress = btAddress;
    }

    public static String getBtAddress(){
        return LocationService.btAddress;
    }

    /**
     * Stops whichever source gpsMode names, then resets every derived value. The reset keeps
     * averages and rate-of-turn from mixing samples of two sources. GPS_NETWORK and
     * GPS_MODE_AIS_USB have no case, so for them only the common reset runs.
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
        // Emptied queues and null previous values make the next averaging and turn-rate
        // calculation start from the first new sample.
        bearingQueue.clear();
        headingQueue.clear();
        prevBearing = null;
        prevHeading = null;
        initCogData();
        initRotData();
        setMmsi(MMSI_NO_DISPONIBLE);
        setVesselName(VESSELNAME_NOT_AVAILABLE);
        stopAisBroadcasting();
    }

    /**
     * Only the Wi-Fi and UDP modes are restarted, both from the saved Wi-Fi settings. ais_mode 0
     * maps to SHIP_AIS, 1 to DEVICE_AIS, and any other value to DEVICE_AIS_GPS_IN. Missing port
     * and address come back as empty strings.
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


    public void startGpsModeGpsInt(){
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                // Calling this while already in GPSINT does nothing, so location updates are never
                // registered twice.
                if(getGpsMode() != GPS_MODE_GPSINT){
                    stopActiveGpsMode(true);
                    createLocationRequest();
                    gpsMode = GPS_MODE_GPSINT;
                }
            }
        });

    }

    protected void stopGpsModeGpsInt(){
        locationProviderClient.removeLocationUpdates(mLocationCallback);
        // Resetting to NOGPS lets a later start call pass its mode guard.
        gpsMode = GPS_MODE_NOGPS;
    }

    public void startGpsModeAisOnline(){
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                // Online AIS also registers device location updates, so own position keeps
                // arriving alongside the online targets.
                if(getGpsMode() != GPS_MODE_AIS_ONLINE){
                    stopActiveGpsMode(true);
                    createLocationRequest();
                    onlineAisManager = new OnlineAisManager(LocationService.this);
                    gpsMode = GPS_MODE_AIS_ONLINE;
                    // Broadcasting starts only after gpsMode is set, so it runs under the new
                    // mode.
                    startAisBroadcasting();
                }
            }
        });

    }

    /**
     * onlineAisManager is only created in startGpsModeAisOnline, before gpsMode becomes
     * GPS_MODE_AIS_ONLINE. That makes it non-null whenever stopActiveGpsMode routes here.
     */
    public void stopGpsModeAisOnline(){
        locationProviderClient.removeLocationUpdates(mLocationCallback);
        onlineAisManager.stop();
        gpsMode = GPS_MODE_NOGPS;
        resetAisMap();
    }
}
