/*
 * Writes every route point of one route set to a GeoJSON file under the app's Routes folder and
 * marks that set's routes as modified. doWork reads joined route and routepoint rows for the
 * "set_name" input and builds one Point feature per row, carrying the point's index within its
 * route. It then saves the collection and returns the file path as "filepath" output. Once the
 * file exists, the routes get its modification time and sync 0. No rows, a set name resolving
 * outside Routes, or any exception gives failure.
 */
package ibc.mobile.sport.workers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.geojson.Feature;
import ibc.mobile.sport.geojson.FeatureCollection;
import ibc.mobile.sport.geojson.Geometry;
import ibc.mobile.sport.geojson.RoutePointProperties;
import ibc.mobile.sport.helpers.GeoJsonConverter;
import ibc.mobile.sport.viewmodels.RoutesViewModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RouteExportWorker extends Worker {
    private RoutesViewModel routesViewModel;
    private SQLiteDatabase db;

    public RouteExportWorker(Context context, WorkerParameters params) {
        super(context, params);
        ITripApplication application = (ITripApplication) getApplicationContext();
        this.routesViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(RoutesViewModel.class);
        this.db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
    }

    @Override
    public Result doWork() {
        String setName = this.getInputData().getString("set_name");
        Cursor c = null;

        try {
            FeatureCollection featureCollection = new FeatureCollection();
            // Ordering by route_id and then by point _id keeps each route's points together and in
            // insertion order, which the index reset below relies on.
            c = db.rawQuery("SELECT s1.set_name, s2.route_id, s1.name as route, s2.name, s2.latitude, s2.longitude FROM route s1 JOIN routepoint s2 ON s1._id = s2.route_id WHERE s1.set_name = ? ORDER BY s2.route_id, s2._id", new String[]{setName});

            if (c != null && c.moveToFirst()) {
                 // g is the point index within the current route; with route 5 holding three
                 // points and route 8 two, g runs 0, 1, 2, 0, 1.
                 int g = 0;
                 Integer lastRouteId = null;
                 String currentSetName;

                 do {
                     int routeId = c.getInt(c.getColumnIndexOrThrow("route_id"));
                     currentSetName = c.getString(c.getColumnIndexOrThrow("set_name"));
                     String route = c.getString(c.getColumnIndexOrThrow("route"));

                     // point index restarts with each route
                     if (lastRouteId == null || lastRouteId != routeId) {
                         // lastRouteId is unboxed for the comparison with an int, so ids are
                         // compared by value.
                         g = 0;
                         lastRouteId = routeId;
                     }

                     String name = c.getString(c.getColumnIndexOrThrow("name"));
                     double latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
                     double longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
                     RoutePointProperties routePointProperties = new RoutePointProperties(name, route, g, routeId, currentSetName);
                     // GeoJSON coordinates put longitude before latitude.
                     List<Double> coordinates = new ArrayList<>(Arrays.asList(longitude, latitude));
                     Geometry geometry = new Geometry("Point", coordinates);
                     Feature feature = new Feature(geometry, routePointProperties);

                     featureCollection.addFeature(feature);

                     g++;
                 } while (c.moveToNext());

                 String geoJsonOutput = GeoJsonConverter.toGeoJson(featureCollection);
                 File routesFolder = new File(getApplicationContext().getFilesDir() + "/Routes");
                 // The file is named after the set name read from the rows, which the WHERE clause
                 // makes equal to the input value.
                 File outputFile = new File(routesFolder, currentSetName + ".geojson");
                 // A name such as "../x" resolves outside Routes and is rejected before anything
                 // is written.
                 if (!isInsideFolder(routesFolder, outputFile))
                     throw new Exception("Invalid set name: " + currentSetName);
                 GeoJsonConverter.saveToFile(featureCollection, outputFile);

                 if (outputFile.exists()) {
                     // The field switches to a writable handle for the update. modified holds the
                     // file's lastModified in milliseconds, and sync 0 marks the set as changed
                     // locally.
                     db = IbcDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
                     db.execSQL("UPDATE route SET modified = ?, sync = ? WHERE set_name = ?", new String[]{Long.toString(outputFile.lastModified()), "0", currentSetName});
                 }

                 System.out.println("GEOJSON: "+geoJsonOutput);
                 c.close();

                 Data result = new Data.Builder()
                         .putString("filepath", outputFile.getAbsolutePath())
                         .build();

                 return Result.success(result);
             } else {
                 // An empty result is turned into an exception so that it reaches the shared
                 // failure path.
                 throw new Exception("No se encontraron datos");
             }
        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        } finally {
            // This also closes the cursor when an exception skips the close above.
            if (c != null) c.close();
        }
    }

    /**
     * The separator suffix keeps a sibling folder such as Routes2 from passing the prefix test.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }
}
