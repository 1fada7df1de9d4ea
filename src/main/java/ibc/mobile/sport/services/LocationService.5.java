package ibc.mobile.sport.services;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import ibc.mobile.sport.Interfaces.OnMarineListener;
import ibc.mobile.sport.R;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.models.SharedVesselModel;
import ibc.mobile.sport.models.TrackedModel;
import ibc.mobile.sport.parsers.NMEA;
import ibc.mobile.sport.parsers.NmeaLocationEvent;
import ibc.mobile.sport.parsers.NmeaLocationListener;
import ibc.mobile.sport.utils.HttpUtils;
import ibc.mobile.sport.utils.LatLngValidator;
import ibc.mobile.sport.utils.MapUtils;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.viewmodels.DataViewModel;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocationService extends Service implements OnMarineListener, OnlineAisManager.OnlineAisListener, NmeaLocationListener {
    private static final Object lock = new Object();
    private PreferencesFacade defPreferencesFacade;
    private PreferencesFacade sharePosPrefs;
    private DataViewModel dataViewModel;
    private Location location;
    private FusedLocationProviderClient locationProviderClient;
    private Handler trkHandler;
    private double latitude;
    private double longitude;
    public Map<String, SharedVesselModel> sharedMap;

    // Tracking
    private Integer trackingId;
    // Tracks
    public Map<Integer, Integer> trackedMmsi;

    private Handler mServiceHandler;

    public boolean isTracking(){
        return trackingId != null;
    }
    public Integer getTrackId() {
        // Reads trackingId under the shared lock. isTracking reads it without the lock.
        synchronized(lock) {
            return trackingId;
        }
    }

    private Date lastSend;

    private class ReportToServerTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... args) {
            sendReportToServer(args[0]);
            return true;
        }
    }

    /**
     * Sends at most one report every 60 seconds, measured on the position time from getDateTime.
     * The first call always sends. lastSend is set before the task runs, so a failed send still
     * waits the full interval. Example: lastSend 12:00:00, position 12:00:59 gives 59 s and is
     * skipped; 12:01:00 is sent.
     */
    private void handleReportToServer() {
        boolean sendingFlag = true;
        try {
            if (lastSend != null) {

                // Ha pasado el tiempo necesario para enviar una notificación?
                long millDiff = getDateTime().getTime() - lastSend.getTime();
                long secondDiff = TimeUnit.MILLISECONDS.toSeconds(millDiff);
                // A negative difference, when the position time is earlier than lastSend, is also
                // below 60 and is skipped.
                if ((int) secondDiff < 60) sendingFlag = false;
            }
            if (sendingFlag) {
                lastSend = getDateTime();
                new ReportToServerTask().execute(sharePosPrefs.getString("token", "notoken"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the AsyncTask's background thread. The endpoint and payload depend on app_name_key,
     * and any other key sends nothing. All errors are printed and swallowed.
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
                // Reading the response makes the connection send the request and wait for the
                // reply. The body is not used.
                IOUtils.toString(in, "UTF-8");
            }
            else if (getApplicationContext().getResources().getString(R.string.app_name_key).equals("funade")) {
                URL url = new URL("https://partner.service-two.example/index.php/locations/tokenize");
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
                // The map is cleared before refilling. If an entry fails to parse, the loop ends
                // with only the earlier entries stored and no broadcast is sent.
                sharedMap.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = (JSONObject) jsonArray.get(i);
                    // Tratar fecha recibida
                    Calendar.getInstance();
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(tz);
                    // Entries are keyed by token, so a repeated token keeps the last one received.
                    // The stamp is read as UTC in yyyy-MM-dd HH:mm:ss form.
                    sharedMap.put(json.getString("token"), new SharedVesselModel(sdf.parse(json.getString("stamp")),
                            json.getString("name"),
                            json.getDouble("latitude"),
                            json.getDouble("longitude"),
                            json.getDouble("speed"),
                            json.getDouble("cog")));
                }
                // The broadcast is sent only after the whole map is rebuilt, so receivers read a
                // complete set.
                Intent signalIntent = new Intent();
                signalIntent.setAction("sharedDataChangeSignal");
                sendBroadcast(signalIntent);
            }
            else if (getApplicationContext().getResources().getString(R.string.app_name_key).equals("aispilot")) {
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
                // When the track has no point yet, reading from the empty cursor throws and the
                // catch keeps insertFlag true with distance 0. The first point is then saved with
                // span_length 0.
                if (cur != null) {
                    try {
                        cur.moveToFirst();
                        // Ha cambiado el rumbo?
                        Integer lastCourse = Math.round(cur.getFloat(cur.getColumnIndexOrThrow("course")));
                        Integer currentCourse = Math.round(getBearing());
                        if (!currentCourse.equals(lastCourse)) {
                            // Ha pasado el tiempo necesario para registrar el punto de track?
                            Date iniDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cur.getString(cur.getColumnIndexOrThrow("stamp")));
                            long millDiff = getDateTime().getTime() - iniDate.getTime();
                            long secondDiff = TimeUnit.MILLISECONDS.toSeconds(millDiff);
                            int secondInterval = defPreferencesFacade.getInt("trackingSeconds", 10);
                            // The stamp is parsed in the default time zone, the same zone
                            // saveTrackPoint uses to format it, so the difference matches.
                            if ((int) secondDiff < secondInterval) insertFlag = false;
                            // Se ha desplazado la mínima distancia necesaria para registrar el track?
                            distance = MapUtils.distanceBetween(
                                    cur.getDouble(cur.getColumnIndexOrThrow("latitude")),
                                    cur.getDouble(cur.getColumnIndexOrThrow("longitude")),
                                    getLatitude(),
                                    getLongitude()
                            );
                            int meterInterval = defPreferencesFacade.getInt("trackingMeters", 40);
                            // The distance is truncated before comparing, so 39.9 m counts as 39
                            // and is below the default 40.
                            if ((int) distance < meterInterval) insertFlag = false;
                        }
                        else notChangeCourse = true;
                        cur.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (insertFlag) {
                    // The map is updated only for valid coordinates, even when a point would be
                    // saved.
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
                // A point is stored only when the course changed and both thresholds were met.
                if (!notChangeCourse) {
                    if (insertFlag) saveTrackPoint(distance);
                }
            }
        }
    }

    private void saveTrackPoint(double distance) {
        if (LatLngValidator.validate(getLatitude(), getLongitude())) {
            // Insertar punto de track si las coordenadas son válidas
            ContentValues values = new ContentValues();
            // This format must stay identical to the one used to parse "stamp" when the last point
            // is read back.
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
     * Runs on trkHandler's thread. Every tracked entry whose MMSI matches gets the same time and
     * distance gate, but the defaults here are 0, so with no preferences set every update is
     * stored. There is no course check and no course column is written. The coordinates are not
     * validated, and the map is updated only when a point is inserted.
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
                                cur.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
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
                            setRot(-99999.00f);
                            // 91 and 181 are outside the valid latitude and longitude ranges. For
                            // those values the hemisphere is left empty.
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

    private int[] cogFloor;
    private float[] cogData;

    // Promedia los últimos rumbos, descartando los que se apartan de la moda.
    private float calculateBearing(double lat, double lng, float cogValue) {
        float cog = -1f;

        // Shifts from the end toward index 0 so that no value is overwritten before it is copied.
        for (int i = cogFloor.length - 1; i > 0; i--)
            cogFloor[i] = cogFloor[i - 1];
        cogFloor[0] = (int) Math.floor(cogValue);
        int bearingMode = MapUtils.mode(cogFloor);

        if (Math.abs(MapUtils.invertCourse(bearingMode) - MapUtils.invertCourse(cogValue)) < 2) {
            for (int i = cogData.length - 1; i > 0; i--)
                cogData[i] = cogData[i - 1];
            cogData[0] = cogValue;
        }

        int cuenta = 0;
        float brgTotal = 0;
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
        NMEA.GPSPosition gps = (NMEA.GPSPosition) evt.getSource();
        try {
            // A fix whose latitude, longitude and velocity are all 0 is rejected. The exception is
            // only printed and no state changes.
            if (gps.lat != 0f || gps.lon != 0f || gps.velocity != 0f) {
                // Coordenadas
                if (latitude != 91 && longitude != 181 && (latitude != Double.parseDouble(Float.toString(gps.lat)) || longitude != Double.parseDouble(Float.toString(gps.lon)))) {
                    double distance = MapUtils.distanceBetween(latitude, longitude, Double.parseDouble(Float.toString(gps.lat)), Double.parseDouble(Float.toString(gps.lon)));
                    double brg = MapUtils.bearingBetween(latitude, longitude, Double.parseDouble(Float.toString(gps.lat)), Double.parseDouble(Float.toString(gps.lon)));
                }
                setLatitude(Double.parseDouble(Float.toString(gps.lat)));
                setLongitude(Double.parseDouble(Float.toString(gps.lon)));
                setBearing(Float.parseFloat(Float.toString(gps.dir)));
                // NMEA fixes carry no accuracy, so 0 is stored.
                setAccuracy(0);
                // Velocidad
                setSpeed(Double.parseDouble(Float.toString(gps.velocity)));
                // Resto de los datos
                setHeading(511);
                setRotP(gps.rot);
                // Obtener hora UTC
                String strTime = String.format("%06d", Integer.parseInt(Float.toString(gps.time).substring(0, Float.toString(gps.time).indexOf('.'))));
                // The day comes from the device's local date and the time of day from the NMEA
                // fix. Calendar.set stores the fields without computing an instant, and
                // setTimeZone runs before getTime, so the fields are read as UTC. For example, a
                // fix at 12:30:15 gives 12:30:15 UTC on today's local date, even just after
                // midnight UTC.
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
}
