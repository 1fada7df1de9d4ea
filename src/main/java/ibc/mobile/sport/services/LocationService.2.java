package ibc.mobile.sport.services;
import android.app.Service;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import ibc.mobile.sport.Interfaces.OnMarineListener;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.models.AisVesselModel;
import ibc.mobile.sport.parsers.NmeaLocationListener;
import ibc.mobile.sport.pojo.GpsReport;
import ibc.mobile.sport.viewmodels.DataViewModel;
import ibc.mobile.sport.viewmodels.SharedViewModel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocationService extends Service implements OnMarineListener, OnlineAisManager.OnlineAisListener, NmeaLocationListener {

    private static String btAddress = "";
    private static Integer mmsi = MMSI_NO_DISPONIBLE;

    // AIS VARIABLES
    public ConcurrentHashMap<Integer, AisVesselModel> aisMap;

    private WifiAISManager wfAisManager;
    private BluetoothAISManager btAisManager;
    private UDPAISManager udpAisManager;
    private AisSimulatorManager aisSimulatorManager;

    // BLUETOOTH GPS
    private BluetoothLocationManager btLocationManager;

    // DATA HANDLING
    private Handler mServiceHandler;

    // CURRENT GPS MODE
    private Integer gpsMode;

    // TRACKING VARIABLES
    private Handler trkHandler;
    private Handler rouHandler;

    // DATA VIEW MODEL
    private DataViewModel dataViewModel;
    private Date prevTime = null;


    // Fused Location Object
    private FusedLocationProviderClient locationProviderClient;
    private LocationCallback mLocationCallback;

    private SharedViewModel sharedViewModel;

    // AIS LOOP
    private volatile HandlerThread aisHandlerThread;
    private Handler aisHandler;
    private Runnable aisRunnable;

    // REPORT LOOP
    private volatile HandlerThread reportThread;
    private Handler reportHandler;
    private Runnable reportRunnable;



    /**
     * Runs off the main thread once per AIS tick while routing. It only fills meetingPoint for
     * vessels with starred == 1. Iterating a ConcurrentHashMap does not throw if the receivers add
     * vessels meanwhile.
     */
    private class CalcMeetingOvertakeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            for (Map.Entry<Integer, AisVesselModel> element: aisMap.entrySet()) {
                AisVesselModel aisVessel = element.getValue();
                if (aisVessel.starred == 1) {
                    aisVessel.meetingPoint = calcMeetingOvertakePoint(aisVessel.mmsi);
                }
            }
            return null;
        }

    }



    public void startGpsModeBluetooth() {
        // Mode switches are posted to mServiceHandler so they run one after another on that
        // thread. The previous mode is always stopped before the new manager is created.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                stopActiveGpsMode(true);

                btLocationManager = new BluetoothLocationManager();
                btLocationManager.setLocationListener(LocationService.this);
                btLocationManager.connect(btAddress);

                // gpsMode is set only after connect is called. The stop methods reset it to 0.
                gpsMode = 2;
            }
        });
    }

    /**
     * Runs on the caller's thread, not mServiceHandler. It assumes startGpsModeBluetooth has
     * already run, since btLocationManager is dereferenced without a null check.
     */
    public void stopGpsModeBluetooth() {
        btLocationManager.stop();
        btLocationManager.stopRunning();
        gpsMode = 0;
    }

    public void startGpsModeAisBt() {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                stopActiveGpsMode(false);

                btAisManager = new BluetoothAISManager();
                btAisManager.setLocationListener(LocationService.this);
                btAisManager.connect(btAddress);

                gpsMode = 3;
                startAisBroadcasting();
            }
        });
    }

    public void stopGpsModeAisBt(boolean resetAisMap) {
        btAisManager.stop();
        btAisManager.stopRunning();
        gpsMode = 0;
        if (resetAisMap) resetAisMap();
    }

    public void startGpsModeAisWifi(String ip, String port, WifiAISManager.AISMode aisMode, boolean force) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                // prevTime is refreshed only on a non-forced start. A forced reconnect keeps the
                // earlier timestamp.
                if (!force) { // Only intended to reconnect after device out of range request connection
                    Date currTime = new Date();
                    prevTime = currTime;
                }
                stopActiveGpsMode(false);
                // Setup AIS + GPS Wifi connection through TCP.
                wfAisManager = new WifiAISManager(LocationService.this);
                wfAisManager.setLocationListener(LocationService.this);
                // The port string is parsed on the handler thread. Non-numeric text throws
                // NumberFormatException there, after the previous mode has already been stopped.
                wfAisManager.connect(ip, Integer.parseInt(port), aisMode);

                // The phone's own location updates are requested only in DEVICE_AIS_GPS_IN mode.
                // The matching stop method removes them under the same check.
                if (aisMode == WifiAISManager.AISMode.DEVICE_AIS_GPS_IN) {
                    // GPS reading using smartphone GPS
                    createLocationRequest();
                }

                gpsMode = 7;
                startAisBroadcasting();
            }
        });
    }

    public void stopGpsModeAisWifi(boolean resetAisMap) {
        wfAisManager.stop();
        wfAisManager.stopRunning();
        // Checked after stop, so removeLocationUpdates is called only when the phone's location
        // was requested at start.
        if (wfAisManager.getAisMode() == WifiAISManager.AISMode.DEVICE_AIS_GPS_IN) {
            // Stop using smartphone GPS as provider
            locationProviderClient.removeLocationUpdates(mLocationCallback);
        }
        gpsMode = 0;
        if (resetAisMap) resetAisMap();
    }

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

                gpsMode = 10;
                startAisBroadcasting();
            }
        });
    }

    public void stopGpsModeAisUdp(boolean resetAisMap) {
        udpAisManager.stop();
        if (udpAisManager.getAisMode() == WifiAISManager.AISMode.DEVICE_AIS_GPS_IN) {
            // Stop using smartphone GPS as provider
            locationProviderClient.removeLocationUpdates(mLocationCallback);
        }
        gpsMode = 0;
        if (resetAisMap) resetAisMap();
    }

    public void startGpsModeAisSim(String fileName, int period) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                stopActiveGpsMode(true);

                aisSimulatorManager = new AisSimulatorManager(LocationService.this, fileName);
                aisSimulatorManager.run(period);

                gpsMode = 6;
                startAisBroadcasting();
            }
        });
    }

    /**
     * Unlike the Bluetooth, Wi-Fi and UDP AIS stops, this always clears the vessel map.
     */
    public void stopGpsModeAisSim() {
        aisSimulatorManager.stop();
        aisSimulatorManager.stopRunning();
        gpsMode = 0;
        resetAisMap();
    }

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
     * Reloads the vessel map from the provider, then starts a new looper thread. The first push to
     * the view model comes after 1 s, then every 2 s until stopAisBroadcasting removes the
     * callback.
     */
    private void startAisBroadcasting() {
        initializeAisMap();
        aisHandlerThread = new HandlerThread("LocationService.AisHandlerThread");
        aisHandlerThread.start();
        aisHandler = new Handler(aisHandlerThread.getLooper()); //Blocks until looper is prepared, which is fairly quick
        aisRunnable = new Runnable() {
            @Override
            public void run() {
                dataViewModel.setAisData(aisMapToList());

                // A new task is executed every 2 s tick while routing, each walking the whole map.
                if (isRouting())
                    new CalcMeetingOvertakeTask().execute();

                // The runnable reschedules itself, so removing aisRunnable from aisHandler is the
                // only way the loop ends.
                aisHandler.postDelayed(aisRunnable, 2000);
            }
        };
        aisHandler.postDelayed(aisRunnable, 1000);
    }

    /**
     * Sends one report immediately, then one every 3 s. Position, course and speed are sent as
     * strings.
     */
    public void startReportingLoop() {
        reportThread = new HandlerThread("LocationService.ReportThread");
        reportThread.start();
        reportHandler = new Handler(reportThread.getLooper());
        reportRunnable = () -> {
            GpsReport gpsReport = new GpsReport();
            gpsReport.setLatitude(Double.toString((getLatitude())));
            gpsReport.setLongitude((Double.toString(getLongitude())));
            gpsReport.setCog(Float.toString(getBearing()));
            gpsReport.setSpeed(Double.toString(getSpeed()));
            // Without a sharedViewModel the report is dropped, but the loop keeps rescheduling.
            if (sharedViewModel != null) {
                sharedViewModel.reportGpsData(gpsReport);
            }
            reportHandler.postDelayed(reportRunnable, 3000L);
        };

        reportHandler.post(reportRunnable);
    }

    /**
     * Clears the published reports before ending the loop. quitSafely lets messages that are
     * already due finish and drops the delayed next run.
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
     * Vessel data is rebuilt only from the stored columns. Fields those columns lack are set to -1
     * or "N/D" so setVesselData always receives a full set.
     */
    private void initializeAisMap() {
        aisMap = new ConcurrentHashMap<>();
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
        if (cursor != null) {
            // On an empty cursor, moveToFirst fails and isAfterLast is already true, so the loop
            // adds nothing and the map stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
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

    private void stopAisBroadcasting() {

        if (aisHandler != null && aisRunnable != null)
            aisHandler.removeCallbacks(aisRunnable);

        // Nulling the fields makes a second stop call a no-op for the callback removal.
        aisHandler = null;
        aisRunnable = null;

        if (aisHandlerThread != null)
            aisHandlerThread.quit();
    }

    /**
     * The map is replaced rather than cleared. An empty list is then published and the
     * single-vessel update is cleared.
     */
    public void resetAisMap() {
        synchronized (aisMap) {
            aisMap = new ConcurrentHashMap<>();
            dataViewModel.setAisData(aisMapToList());
            dataViewModel.setAisUpdate(null);
        }
    }

    /**
     * Tracking and routing run on their own handlers, and rate-of-turn and location data run on
     * mServiceHandler. The view-model updates below run at once on the caller's thread, so they
     * may finish before the posted work.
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
            // Only these calls depend on dataViewModel. The posted tasks above run either way.
            updateViewModelData();
            updateViewModelFullData();
        }
    }

}
