package ibc.mobile.sport.services;

import android.app.Service;
import android.content.SharedPreferences;
import ibc.mobile.sport.Interfaces.OnMarineListener;
import ibc.mobile.sport.parsers.NmeaLocationListener;
import ibc.mobile.sport.utils.LatLonFormat;
import ibc.mobile.sport.viewmodels.DataViewModel;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class LocationService extends Service implements OnMarineListener, OnlineAisManager.OnlineAisListener, NmeaLocationListener {

    private SharedPreferences preferences;
    private DataViewModel dataViewModel;
    private double favEte;

    /**
     * Builds one single-entry map per type listed in the "informacion_set" preference, in that
     * order, with the formatted value keyed by the type name, and hands the list to the view
     * model.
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
        // Padding keeps three integer digits, so 5 becomes "005.0" instead of "5.0"; both patterns
        // always show one decimal.
        decimalFormat = new DecimalFormat(bearingsPadding ? "000.0" : "##0.0");
        JSONArray informacionArray = null;
        // Only zero versus non-zero matters here: zero rounds bearings to whole degrees before
        // formatting, so 45.6 shows as "46.0"; any other value shows one decimal.
        int courseDecimals = preferences.getInt("bearings_precision", 0);
        // Any exception, such as malformed JSON or an empty hemisphere string, stops the loop, but
        // the items built so far are still published below.
        try {
            informacionArray = new JSONArray(informacionSet);
            for (int i = 0; i < informacionArray.length(); i++) {
                informacionType = informacionArray.getString(i);
                switch (informacionType) {
                    case "position":
                        // Only the first character of each hemisphere string is shown.
                        informacionValue = LatLonFormat.toGM(this.getLatitude()) + this.getLatH().substring(0,1) + " " + LatLonFormat.toGM(this.getLongitude()) + this.getLonH().substring(0,1);
                        break;
                    case "time":
                        informacionValue = new SimpleDateFormat("HH:mm").format(this.getDateTime());
                        break;
                    case "speed":
                        // Rounding mode 4 is half-up to one decimal, so 12.34 shows as 12.3.
                        informacionValue = Double.toString(new BigDecimal(this.getSpeed()).setScale(1, 4).doubleValue());
                        break;
                    case "course":
                        // The decimal point is forced to a comma.
                        informacionValue = decimalFormat.format(courseDecimals == 0 ? Math.round(this.getBearing()) : this.getBearing()).replace(".", ",");
                        break;
                    case "heading":
                        informacionValue = Integer.toString((int) Math.round(this.getHeading()));
                        // With padding, a heading of 7 shows as "007".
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
                        // -1.0 means no distance. Metres divided by 1852 give nautical miles, so
                        // 2778 m shows as 1.5.
                        if (this.getGoalDistance() != -1.0) {
                            informacionValue = Double.toString(new BigDecimal(this.getGoalDistance() / 1852).setScale(1, 4).doubleValue());
                        }
                        break;
                    case "bearing":
                        informacionValue = "";
                        // 511 means no bearing is available.
                        if (this.getGoalBearing() != 511 ) {
                            informacionValue = decimalFormat.format(courseDecimals == 0 ? Math.round(this.getGoalBearing()) : this.getGoalBearing()).replace(".", ",");
                        }
                        break;
                    case "nextcourse":
                        informacionValue = "";
                        // Either 511 or -1.0 means there is no next course.
                        if (this.getGoalBearingNext() != 511 && this.getGoalBearingNext() != -1.0) {
                            informacionValue = decimalFormat.format(courseDecimals == 0 ? Math.round(this.getGoalBearingNext()) : this.getGoalBearingNext()).replace(".", ",");
                        }
                        break;
                    case "xtk":
                        informacionValue = "";
                        // Integer.MAX_VALUE means no cross-track value. The value is shown only
                        // when the routing type is 0.
                        if (this.getGoalXtk() != 2147483647 && this.getRoutingType().equals(0)) {
                            informacionValue = Integer.toString((int) Math.round(this.getGoalXtk()));
                        }
                        break;
                    case "destete":
                        // A zero ETE is shown as blank.
                        if (this.getTotalEte() == 0 ) {
                            informacionValue = "";
                        } else {
                            // ETE is in decimal hours and is truncated, not rounded: 2.25 becomes
                            // 02:15:00. Hours of 100 or more print with three digits.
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
                        if (this.getTotalEta() != null ) {
                            informacionValue = new SimpleDateFormat("HH:mm").format(this.getTotalEta());
                        }
                        break;

                    case "nextete":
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

                    // Unknown types still get an entry, with an empty value.
                    default:
                        informacionValue = "";
                }
                item = new HashMap<>();
                // The key is the same type string read at the top of the loop.
                item.put(informacionArray.getString(i), informacionValue);
                content.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs even after an exception, so the grid may be partial or empty.
        dataViewModel.setGridData(content);
    }
}
