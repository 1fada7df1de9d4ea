/*
 * Imports the routes of one GPX file into the route and route point tables through the content
 * provider. For each parsed route it inserts a route row, then inserts the route's points in
 * order, back-filling each previous point with the distance and bearing to the new one. Finally it
 * writes the summed length and the first and last point names onto the route row. A file that
 * parses to no routes still succeeds, and any exception gives failure without removing rows
 * already inserted.
 */
package ibc.mobile.sport.workers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.parsers.GpxParser;
import ibc.mobile.sport.parsers.GpxRoutePoint;
import ibc.mobile.sport.utils.MapUtils;
import ibc.mobile.sport.viewmodels.RoutesViewModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.mapsforge.core.model.LatLong;

public class GpxRoutesLoaderWorker extends Worker {

    private SQLiteDatabase db;
    private RoutesViewModel routesViewModel;
    Context context;
    public GpxRoutesLoaderWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
        ITripApplication app = (ITripApplication) getApplicationContext();
        routesViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(RoutesViewModel.class);
        this.context=appContext;
    }

    @Override
    public Result doWork() {
        String fileName = getInputData().getString("filepath");
        String set_name = getInputData().getString("set_name");
        // modified is read as a long and narrowed to int, and defaults to 0 when absent.
        int modified = ((int) getInputData().getLong("modified", 0l));

        try {
            db = IbcDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
            GpxParser parser = new GpxParser(fileName);
            if (parser.parse() && parser.getRoutes().size() > 0) {

                for (GpxParser.Route rte : parser.getRoutes()) {
                    ContentValues values = new ContentValues();
                    values.put("name", rte.getName());
                    values.put("set_name", set_name);
                    values.put("custom", 1);
                    values.put("showing", 0);
                    values.put("modified", modified);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Point times are in seconds, so they are multiplied to get milliseconds. The
                    // text is formatted in the device's default time zone.
                    values.put("stamp_ini", sdf.format(new Date(rte.getFirstPointTime() * 1000L)));
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    values.put("stamp_end", sdf2.format(new Date(rte.getLastPointTime() * 1000L)));
                    // The returned row URI supplies the route id for the points and is the target
                    // of the final length update.
                    Uri rte_uri = context.getContentResolver().insert(IbcProvider.ROUTE_URI, values);

                    List<GpxRoutePoint> rteList = rte.getPoints();
                    // -1 marks values not yet known. The first point has no predecessor, so its
                    // distance_next, span_length and bearing_prev stay -1.
                    double distance_next = -1;
                    float bearing_next = -1;
                    LatLong point_prev = null;
                    Uri prev_rtept_uri = null;
                    Double total = 0.0;
                    String rtepoint_ini = "";
                    String rtepoint_end = "";
                    int counter = 0;
                    for (GpxRoutePoint point : rteList) {
                        // The names of the first and last points become point_ini and point_end.
                        // For a one-point route, both come from the same point.
                        if (counter == 0) {
                            rtepoint_ini = point.getName();
                        }
                        if (rteList.size() == counter + 1) {
                            rtepoint_end = point.getName();
                        }
                        ContentValues values_rtept = new ContentValues();
                        values_rtept.put("name", point.getName());
                        values_rtept.put("latitude", point.getLatitude());
                        values_rtept.put("longitude", point.getLongitude());
                        values_rtept.put("route_id", rte_uri.getLastPathSegment());
                        // For points A, B, C: at B, row A is updated with the distance and bearing
                        // from A to B. At C, row B gets B to C. total ends as AB plus BC.
                        if (point_prev != null) {
                            distance_next = MapUtils.distanceBetween(point_prev.latitude, point_prev.longitude,
                                    point.getLatitude(), point.getLongitude());
                            bearing_next = MapUtils.bearingBetween(point_prev.latitude, point_prev.longitude,
                                    point.getLatitude(), point.getLongitude());
                            // Actualiza el rtept anterior
                            ContentValues values_rtept_prev = new ContentValues();
                            values_rtept_prev.put("bearing_next", bearing_next);
                            values_rtept_prev.put("distance_next", distance_next);
                            context.getContentResolver().update(prev_rtept_uri, values_rtept_prev, null, null);
                            total = total + distance_next;
                        }
                        point_prev = new LatLong(point.getLatitude(), point.getLongitude());
                        // Each new row starts with distance_next and span_length equal to the span
                        // that reached it. The next iteration overwrites distance_next but not
                        // span_length, so the last point keeps its incoming span in both.
                        values_rtept.put("distance_next", distance_next);
                        values_rtept.put("span_length", distance_next);
                        values_rtept.put("bearing_prev", bearing_next);
                        values_rtept.put("bearing_next", -1);
                        // The inserted URI is kept so that the next point can update this row.
                        prev_rtept_uri = context.getContentResolver().insert(IbcProvider.ROUTEPOINT_URI, values_rtept);
                        counter = counter + 1;
                    }
                    ContentValues values2 = new ContentValues();
                    // Length is the summed point-to-point distance, rounded to the nearest whole
                    // unit of MapUtils.distanceBetween.
                    values2.put("length", Math.round(total));
                    values2.put("point_ini", rtepoint_ini);
                    values2.put("point_end", rtepoint_end);
                    getApplicationContext().getContentResolver().update(rte_uri, values2, null, null);
                }
            }
            return Result.success();
        } catch (Exception ex) {
            return Result.failure();
        }
    }
}
