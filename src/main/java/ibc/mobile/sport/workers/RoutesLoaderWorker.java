/*
 * Imports a GeoJSON file of route points into the local route and routepoint tables, replacing
 * whatever was stored for the given set. doWork reads the "filepath" and "set_name" inputs and
 * parses the file through readGeoJsonFromFile and Gson. Then, in one transaction, it deletes the
 * set's old routes and points and walks the features in order, creating each route row the first
 * time its id appears and chaining consecutive points of one route by distance and bearing. A
 * route closes when the next feature has a different route id, and its total length and end point
 * names are then written. UI observers learn of changes through the application-scoped
 * RoutesViewModel.
 */
package ibc.mobile.sport.workers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.geojson.Feature;
import ibc.mobile.sport.geojson.FeatureCollection;
import ibc.mobile.sport.geojson.Geometry;
import ibc.mobile.sport.geojson.RoutePointProperties;
import ibc.mobile.sport.utils.MapUtils;
import ibc.mobile.sport.viewmodels.RoutesViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.mapsforge.core.model.LatLong;

public class RoutesLoaderWorker extends Worker {

    /**
     * The provider is keyed on the application as store owner, so this instance is shared with the
     * UI and setUpdatedState reaches its observers.
     */
    private RoutesViewModel  routesViewModel;
    /**
     * Assigned in doWork and read again in the finally block to end any transaction still open.
     */
    private SQLiteDatabase db;
    Context context;

    public RoutesLoaderWorker(Context context, WorkerParameters workerParams) {

        super(context, workerParams);

        ITripApplication iTripApp = (ITripApplication) getApplicationContext();
        this.routesViewModel = new ViewModelProvider(iTripApp, iTripApp.getViewModelFactory()).get(RoutesViewModel.class);

        this.context = context;

    }

    @NonNull
    @Override
    public Result doWork() {


        // Input file is a geojson.
        String filePath = getInputData().getString("filepath");
        String profileName = getInputData().getString("set_name");


        FeatureCollection fc = new FeatureCollection();

        try {

            // Access to data base.
            db = IbcDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();

            Gson gson = new Gson();
            File geoJsonFile = new File(filePath);
            // This file timestamp becomes the "modified" value of every route created by this
            // import.
            long modified = geoJsonFile.lastModified();
            // Read the file.
            String geoJson = readGeoJsonFromFile(geoJsonFile);
            // Generate the collection object from json.
            fc  = gson.fromJson(geoJson, FeatureCollection.class);
            // Empty ?
            if (fc.getFeatures().isEmpty())
                return Result.success();


            // Everything up to setTransactionSuccessful is one unit: any exception ends the
            // transaction in the finally block without success, rolling back the deletes and
            // inserts together.
            db.beginTransaction();

            // Remove the routes and points already stored for this set.
            Cursor cursor = db.rawQuery("SELECT _id FROM route WHERE set_name = ?;", new String[] {profileName});

            if (cursor.moveToFirst()) {

                StringBuilder routeIds = new StringBuilder();
                int index = 0;
                do {
                    // Builds a comma-separated id list, e.g. rows 4, 7 and 9 give "4,7,9", which
                    // both deletes below use.
                    routeIds.append(index > 0 ? "," : "").append(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                    index++;
                } while (cursor.moveToNext());

                db.execSQL("DELETE FROM routepoint WHERE route_id IN (" + routeIds.toString() + ");");
                db.execSQL("DELETE FROM route WHERE _id IN (" + routeIds.toString() + ");");


            }
            cursor.close();

            ContentValues cv;
            LatLong latLongPrev = null;
            // Carry-over state for the point chain: -1 marks that there is no previous point yet,
            // course sums the spans of the current route, and pointId is the row of the previous
            // point so it can be patched.
            Double distance_next = -1.0;
            Float bearing_prev = -1.0f;
            Double course = 0.0;
            String iniPoint = "";
            String endPoint = "";
            Integer pointId = null;
            // Position of the current feature in the collection, used to look ahead to the next
            // feature and to spot the very first point.
            int i = 0;

            // Create the routes and their points.
            for (Feature feature : fc.getFeatures()) {


                RoutePointProperties aProps = feature.getProperties();
                Geometry geo = feature.getGeometry();


                // Check if exist the route id first.
                Cursor _cursor = db.rawQuery("select _id from route where _id = ?;", new String[] {aProps.getRouteId().toString()});

                // Create the route if it doesn't exist yet.
                if (_cursor.getCount() == 0) {

                    // Prepare data.
                    cv = new ContentValues();

                    cv.put("_id", aProps.getRouteId());
                    cv.put("modified", modified);
                    cv.put("set_name", aProps.getSetName());
                    cv.put("name", aProps.getRoute());
                    // The route counts as custom when the imported set name equals the profile's
                    // email.
                    cv.put("custom", profileName.equals(this.routesViewModel.getProfileModel().getEmail()) ? 1 : 0);
                    cv.put("showing", 0);

                    db.insert("route",null, cv);
                }
                _cursor.close();

                cv = new ContentValues();
                cv.put("name", aProps.getName());
                // GeoJSON stores coordinates as [longitude, latitude], so index 1 is the latitude
                // and index 0 the longitude.
                cv.put("latitude", geo.getCoordinates().get(1));
                cv.put("longitude", geo.getCoordinates().get(0));
                cv.put("route_id", aProps.getRouteId());


                // Only a point that follows another point of the same route gets a span; the first
                // point of each route keeps the -1 values.
                if (latLongPrev != null) {

                    distance_next = (Double)MapUtils.distanceBetween(
                            latLongPrev.latitude,latLongPrev.longitude,
                            geo.getCoordinates().get(1), geo.getCoordinates().get(0)
                    );

                    bearing_prev = (float)MapUtils.bearingBetween(
                            latLongPrev.latitude,latLongPrev.longitude,
                            geo.getCoordinates().get(1), geo.getCoordinates().get(0)
                    );

                    // Update span and bearing of the previous point ...
                    ContentValues cv_update = new ContentValues();
                    cv_update.put("bearing_next", bearing_prev);
                    cv_update.put("distance_next", distance_next);
                    // The previous row is patched afterwards because its next neighbour is only
                    // known now.
                    db.update("routepoint", cv_update, "_id = ?", new String[] {String.valueOf(pointId)});

                    // E.g. spans of 100.4 and 200.3 give a course of 300.7, which is stored as
                    // route length 301 when the route ends.
                    course += distance_next;

                }

                // Save the previous.
                latLongPrev = new LatLong(geo.getCoordinates().get(1), geo.getCoordinates().get(0));

                // distance_next first holds the span from the previous point and is overwritten
                // when the next point patches this row, so the last point of a route keeps its
                // incoming span; span_length keeps that span permanently.
                cv.put("distance_next", distance_next);
                cv.put("span_length", distance_next);
                cv.put("bearing_prev", bearing_prev);
                cv.put("bearing_next", -1);

                // Insert the point and keep its id.
                pointId = (int)db.insert("routepoint",null, cv);

                // Starting point of the first route.
                if (i == 0) iniPoint = aProps.getName();

                // Put the next properties ...
                RoutePointProperties nextProperties = new RoutePointProperties();
                // Route id -1 is the placeholder used when there is no next feature, so the last
                // feature always closes its route.
                nextProperties.setRouteId(-1);

                // Check if length is the last.
                if ((i + 1) < fc.getFeatures().size()) {

                    Feature nextFeature = fc.getFeatures().get(i+ 1);
                    nextProperties = nextFeature.getProperties();

                }


                // Update when end point reaches.
                if (!nextProperties.getRouteId().equals(aProps.getRouteId())) {

                    endPoint = aProps.getName();

                    cv = new ContentValues();
                    cv.put("length", Math.round(course));
                    cv.put("point_ini", iniPoint);
                    cv.put("point_end", endPoint);

                    db.update("route", cv, "_id = ?", new String[] {aProps.getRouteId().toString()});
                    // Fires once for each finished route, before the transaction commits.
                    routesViewModel.setUpdatedState(true);

                    // Prepare by new entry or destroy ...
                    latLongPrev = null;
                    course = 0.0;
                    distance_next = -1.0;
                    bearing_prev = -1.0f;
                    pointId = null;
                    // The next feature's name becomes the start point of the route that begins
                    // with it.
                    iniPoint = nextProperties.getName();

                }

                i++;

            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            // The transaction has already been rolled back by the finally block; the error is only
            // printed.
            return Result.failure();
        } finally {
            if (db != null && db.inTransaction()) db.endTransaction();
        }

        // Tells observers that route data changed, now that it is committed.
        routesViewModel.setUpdatedState(true);



        return Result.success();

    }


    /**
     * Reads the whole file into one array sized to its current length and decodes it as UTF-8;
     * try-with-resources closes the stream.
     */
    public String readGeoJsonFromFile(File file) throws IOException {

        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[(int) file.length()];
            fis.read(buffer);

            return new String(buffer, StandardCharsets.UTF_8);
        }
    }


}
