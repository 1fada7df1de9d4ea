package ibc.mobile.sport.services;
import android.app.Service;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import ibc.mobile.sport.Interfaces.OnMarineListener;
import ibc.mobile.sport.R;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.models.LocationModel;
import ibc.mobile.sport.models.TrackedModel;
import ibc.mobile.sport.parsers.NmeaLocationListener;
import ibc.mobile.sport.utils.LatLonFormat;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.viewmodels.DataViewModel;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class LocationService extends Service implements OnMarineListener, OnlineAisManager.OnlineAisListener, NmeaLocationListener {
    private Handler trkHandler;
    private Handler mServiceHandler;
    private DataViewModel dataViewModel;
    private SharedPreferences preferences;
    public Map<Integer, Integer> trackedMmsi;

    private PreferencesFacade validationPrefs;
    private Integer trackingId;
    private double favEte;

    /**
     * Builds the info box rows from the stored list of field names, read as a JSON array, and
     * hands them to the view model.
     */
    private void updateViewModelFullData() {

        ArrayList<HashMap<String, String>> infoBoxData = new ArrayList<>();

        String infoData = preferences.getString("informacion_full_set", "[\"position\", \"time\", \"speed\", \"course\", \"heading\", \"bearing\", \"nextcourse\", \"dist\", \"wptnext\", \"nextete\", \"nexteta\", \"favete\", \"faveta\", \"destete\", \"totaleta\", \"xtk\", \"rot\", \"rotp\"]");

        boolean padding = preferences.getBoolean("bearings_padding", false);
        String pattern = padding ? "000.0" : "##0.0";
        DecimalFormat df = new DecimalFormat(pattern);
        // Precision 0 rounds bearings to whole degrees before formatting.
        int prec = preferences.getInt("bearings_precision", 0);

        try {
            JSONArray fullArray = new JSONArray(infoData);

            for (int i = 0; i < fullArray.length(); i++ ) {

                String val = "";

                switch (fullArray.getString(i)) {
                    case "position":
                        // The hemisphere strings must be non-empty; their first letter follows
                        // each coordinate.
                        val = LatLonFormat.toGM(getLatitude()) + getLatH().substring(0, 1) + " " + LatLonFormat.toGM(getLongitude()) + getLonH().substring(0, 1);
                        break;
                    case "time":
                        val = new SimpleDateFormat("HH:mm").format(getDateTime());
                        break;
                    case "speed":
                        // Speed is rounded half-up to one decimal, e.g. 5.25 gives 5.3, and keeps
                        // a decimal point, unlike the bearings.
                        val = Double.toString(new BigDecimal(getSpeed()).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
                        break;
                    case "course":
                        double cog = prec == 0 ? Math.round(getBearing()) : getBearing();
                        String sCog = df.format(cog);
                        // Course is shown with a decimal comma; with padding 5.3 becomes "005,3",
                        // and with precision 0 it is rounded first, giving "005,0".
                        val = sCog.replace(".", ",");
                        break;
                    case "heading":
                        String sHeading = Integer.toString(Math.round(getHeading()));
                        val = padding ? StringUtils.leftPad(sHeading, 3, "0") : sHeading;
                        break;
                    case "bearing":
                        // A bearing of 511 leaves the field empty instead of showing a number.
                        if (getGoalBearing() != 511) {
                            double bea = prec == 0 ? Math.round(getGoalBearing()) : getGoalBearing();
                            String sBea = df.format(bea);
                            val = sBea.replace(".", ",");
                        }
                        break;
                    case "nextcourse":
                        // The next course is shown only when it is neither 511 nor -1.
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
                        // Cross-track error is shown only for routing type 0 and when it is not
                        // Integer.MAX_VALUE, rounded to a whole number.
                        if (getGoalXtk() != Integer.MAX_VALUE && getRoutingType().equals(0))
                            val = Integer.toString((int)Math.round(getGoalXtk()));
                        break;
                    case "destete":
                        if (getTotalEte() != 0.0) {
                            // The ETE is in decimal hours and is split into hh:mm:ss with
                            // truncation, e.g. 1.755 gives 01:45:18 (or 01:45:17 after
                            // floating-point loss); 0.0 means no value and leaves the field empty.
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
                // Each entry is a one-key map in the order of the stored list; unknown keys map to
                // an empty string.
                infoBoxItem.put(fullArray.getString(i), val);

                infoBoxData.add(infoBoxItem);

            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        dataViewModel.setInfoData(infoBoxData);

    }

    private Date prevTime = null;

    private float estCogRot;
    private float estHdgRot;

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

        locationModel.setMmsi(getMmsi());
        locationModel.setDateTime(getDateTime());
        locationModel.setDimensions(getDimensions());

        dataViewModel.setLocationData(locationModel);

        Date currTime = new Date();
        prevTime = currTime;

    }

    /**
     * The provider insert runs on trkHandler; the view model is updated through mServiceHandler.
     */
    public void startTracking() {

        trkHandler.post(new Runnable() {
            @Override
            public void run() {

                ContentValues values = new ContentValues();
                String initials = validationPrefs.getString("email", "noowner@owner.example");
                // The stored email must contain "@"; the part before it prefixes the track name.
                String email = initials.substring(0, initials.indexOf("@"));
                String trackName = email + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                values.put("name", trackName);
                values.put("stamp_ini", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getDateTime()));
                values.put("showing", 0);
                values.put("owner", validationPrefs.getString("email", "noowner@owner.example"));
                values.put("scope", 0);
                values.put("sync", 0);
                Uri uri = getContentResolver().insert(IbcProvider.TRACK_URI, values);
                // The new track id is the last segment of the inserted row's URI and must be
                // numeric.
                trackingId = Integer.parseInt(uri.getLastPathSegment());

                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dataViewModel.setTrackingId(trackingId);
                        dataViewModel.setTrackedUpdate(new TrackedModel(trackingId, getMmsi(), getLatitude(), getLongitude(), getSpeed(), Double.valueOf(getBearing()), true));
                    }
                });

                // The first point is saved only after trackingId is set on this thread.
                saveTrackPoint(0);

            }
        });

    }

    public void stopTracking() {

        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                dataViewModel.setTrackedUpdate(new TrackedModel(trackingId, getMmsi(), getLatitude(), getLongitude(), getSpeed(), Double.valueOf(getBearing()), true));
                dataViewModel.setTrackingId(DataViewModel.NOT_TRACKING);
            }
        });
        // The last point is saved before trackingId is cleared.
        saveTrackPoint(0.0);
        trackingId = null;
    }

    /**
     * Records a track for another vessel by MMSI: scope -1 and the default owner tell it apart
     * from the user's own tracks.
     */
    public void startTracking(int mmsi) {

        trkHandler.post(new Runnable() {
            @Override
            public void run() {

                ContentValues values = new ContentValues();
                values.put("name", getResources().getString(R.string.label_recording));
                values.put("stamp_ini", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getDateTime()));
                values.put("showing", 0);
                values.put("owner", "noowner@owner.example");
                values.put("scope", -1);
                values.put("sync", 0);
                Uri uri = getContentResolver().insert(IbcProvider.TRACK_URI, values);
                Integer.valueOf(Integer.parseInt(uri.getLastPathSegment()));

                // An MMSI already being tracked keeps its earlier track id, and the view model is
                // not notified again.
                if (trackedMmsi.get(mmsi) == null) {
                    trackedMmsi.put(mmsi, Integer.parseInt(uri.getLastPathSegment()));
                    dataViewModel.setTrackedData(trackedMmsi);
                }

            }

        });

    }

    /**
     * Only the map entry is removed; the view model is told only when the MMSI was present.
     */
    public void stopTracking(int mmsi) {

        if (trackedMmsi.get(mmsi) != null) {
            trackedMmsi.remove(mmsi);
            dataViewModel.setTrackedData(trackedMmsi);
        }

    }

}
