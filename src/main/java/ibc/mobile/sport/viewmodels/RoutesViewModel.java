/*
 * Holds route state for the UI as LiveData and moves drawn routes between the screen, the local
 * content provider and background sync work. The constructor loads the user's profile from stored
 * JSON. Its email then serves as the route set name, the remote lookup key and the unique-work
 * key. A drawn route is saved by saveDrawedRoute on the disk executor; processDrawedRoute then
 * posts it to showRoutes and chains an export job with a network-bound upload job. deleteRoute
 * ends with the same chain. loadRoutes rebuilds the shown list from SQLite, and the setters post
 * from any thread.
 */
package ibc.mobile.sport.viewmodels;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibc.mobile.sport.AppExecutors;
import ibc.mobile.sport.Interfaces.MapRestApi;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.pojo.ProfileModel;
import ibc.mobile.sport.pojo.RouteFile;
import ibc.mobile.sport.pojo.RouteModel;
import ibc.mobile.sport.pojo.RoutePoint;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.MapRetrofitInstance;
import ibc.mobile.sport.utils.MapUtils;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.workers.RouteExportWorker;
import ibc.mobile.sport.workers.RoutesSendWorker;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.mapsforge.core.model.LatLong;

import retrofit2.Call;
import retrofit2.Response;

//ViewModel intermediario
public class RoutesViewModel extends ViewModel {

    /**
     * Used for the content resolver, the database helper and WorkManager, so it must stay valid
     * for as long as this view model is in use.
     */
    private Context context;

    PreferencesFacade profilePrefs;

    /**
     * Starts as null, so observers see no route until setRoutingRoute posts one.
     */
    private final MutableLiveData<Integer> routingRoute = new MutableLiveData<>(null);
    private final MutableLiveData<List<RouteModel>> showRoutes = new MutableLiveData<>();
    private final MutableLiveData<RouteModel> memRoute = new MutableLiveData<>();
    private MutableLiveData<Boolean> updatedState = new MutableLiveData<>(false);
    private MutableLiveData<String> shareData = new MutableLiveData<>(null);


    SharedPreferences preferences;

    private ProfileModel profileModel;

    public RoutesViewModel(Context context) {
        this.context=context;
        profilePrefs = new AndroidPreferences(this.context.getSharedPreferences("profilePrefs",Context.MODE_PRIVATE));

        Gson gson = new Gson();
        // With no profile_json stored, Gson turns the null string into a null profileModel. Every
        // method that reads the email therefore needs a stored profile before it is called.
        String json = profilePrefs.getString("profile_json", null);
        Type type = new TypeToken<ProfileModel>() {}.getType();
        profileModel = gson.fromJson(json, type);

    }


    public LiveData<Integer> getRoutingRoute() {
        return routingRoute;
    }

    /**
     * All setters here use postValue, so they may be called from background threads. The value
     * reaches observers later on the main thread, and if several posts come before dispatch, only
     * the last is delivered.
     */
    public void setRoutingRoute(Integer route) {
        routingRoute.postValue(route);
    }

    public LiveData<Boolean> getUpdatedState() {
        return updatedState;
    }
    public void setUpdatedState(Boolean state) {
        updatedState.postValue(state);
    }

    public LiveData<RouteModel> getMemRoute() {
        return memRoute;
    }
    public void setMemRoute(RouteModel route) {
        memRoute.postValue(route);
    }


    public LiveData<List<RouteModel>> getShowRoutes() {
        return showRoutes;
    }
    public void setShowRoutes(List<RouteModel> routes) {
        showRoutes.postValue(routes);
    }




    /**
     * Runs the HTTP call synchronously with execute(), so it must be called off the main thread.
     * It returns an empty list when the response is not successful, the body is null or the call
     * throws; the error is only printed.
     */
    public List<RouteFile> searchRouteFiles() {
        List<RouteFile> results = new ArrayList<>();

        MapRestApi api = MapRetrofitInstance.getApiService();
        Call<List<RouteFile>> call = api.getRoutes(profileModel.getEmail());

        try {
            Response<List<RouteFile>> response = call.execute();
            if (response.isSuccessful() && response.body() != null) {
                results = response.body();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Saves the route first, then on the network executor replaces the shown list with just this
     * route and schedules export and upload for its set name. A failure in the save or in that
     * step reaches exceptionally, is logged and becomes a null result, so nothing is rethrown to
     * the caller.
     */
    public void processDrawedRoute(RouteModel route) {
        CompletableFuture<RouteModel> futuro = saveDrawedRoute(route);
        futuro.thenAcceptAsync(routeModel -> {
            setShowRoutes(new ArrayList<>(List.of(routeModel)));
            exportAndSync(routeModel.getSetName());
        }, AppExecutors.getInstance().getNetworkIO()).exceptionally(ex -> {
            Log.e("DB_ERROR", "Error al guardar en BD: " + ex.getMessage());
            return null;
        });
    }


    /**
     * Inserts the route row, then one routepoint row per point, then updates the route with its
     * total length and its first and last point names, all on the disk executor. The future
     * completes with the same RouteModel object, now carrying its new id, the point ids and the
     * email as set name.
     */
    public CompletableFuture<RouteModel> saveDrawedRoute(RouteModel route) {
        ExecutorService executor = AppExecutors.getInstance().getDiskIO();

        return CompletableFuture.supplyAsync(() -> {

            ContentValues values = new ContentValues();
            values.put("name", route.getName());
            // The route is filed under the profile email, which is the value exportAndSync later
            // receives as set_name.
            values.put("set_name", profileModel.getEmail());
            values.put("custom", 1);
            values.put("showing", 1);
            values.put("modified", System.currentTimeMillis());
            values.put("sync", 0);

            Uri uri = context.getContentResolver().insert(IbcProvider.ROUTE_URI, values);

            // distance and bearing_prev stay -1 until a second point is seen, so the first point
            // is stored with -1 for both.
            double distance=-1;
            float bearing_prev = -1;
            LatLong prev_latlong = null;
            // Remembers the row of the previously inserted point, so its outgoing leg can be
            // filled in once the next point is known.
            Uri rpUri = null;
            Double routeLength=0.0;
            int pointIndex = 0;
            String pointIni="";
            String pointEnd="";
            for(RoutePoint pt: route.getRoutePoints()) {
                if(pointIndex==0) pointIni=pt.getName();
                // For a single-point route, pointIni and pointEnd both get that point's name. With
                // no points, both stay empty and length is stored as 0.
                if(route.size()==(pointIndex+1)) pointEnd=pt.getName();

                ContentValues tpValues = new ContentValues();
                tpValues.put("name", pt.getName());
                tpValues.put("latitude", pt.getLatitude());
                tpValues.put("longitude", pt.getLongitude());
                // Points link to their route through the last path segment of the inserted route
                // URI, which is its new row id.
                tpValues.put("route_id", uri.getLastPathSegment());

                if(prev_latlong!=null) {
                    distance = MapUtils.distanceBetween(prev_latlong.latitude,prev_latlong.longitude,pt.getLatitude(),pt.getLongitude());
                    bearing_prev = MapUtils.bearingBetween(prev_latlong.latitude,prev_latlong.longitude,pt.getLatitude(),pt.getLongitude());

                    ContentValues drtValues = new ContentValues();
                    drtValues.put("bearing_next", bearing_prev);
                    drtValues.put("distance_next", distance);
                    // Each row is inserted before its outgoing leg exists, so the previous row
                    // gets bearing_next and distance_next here. Example: points A, B, C with legs
                    // of 100 and 50 update A to 100, insert B with 100 and then update it to 50,
                    // and end with routeLength 150.
                    context.getContentResolver().update(rpUri, drtValues, null, null);

                    routeLength+=distance;
                }
                prev_latlong = new LatLong(pt.getLatitude(), pt.getLongitude());
                tpValues.put("distance_next", distance);
                tpValues.put("span_length", distance);
                tpValues.put("bearing_prev", bearing_prev);
                // bearing_next is inserted as -1 and is overwritten only if a later point follows,
                // so the last point keeps -1.
                tpValues.put("bearing_next", -1);
                rpUri = context.getContentResolver().insert(IbcProvider.ROUTEPOINT_URI, tpValues);
                // The new routepoint id is written back onto the model's point at the same index,
                // so the returned route matches the stored rows.
                route.get(pointIndex).setId(Integer.parseInt(rpUri.getLastPathSegment()));
                pointIndex++;
            }
            ContentValues upValuesRt = new ContentValues();
            // Math.round turns the summed double into a whole number; for example, 149.6 is stored
            // as 150.
            upValuesRt.put("length", Math.round(routeLength));
            upValuesRt.put("point_ini", pointIni);
            upValuesRt.put("point_end", pointEnd);
            context.getContentResolver().update(uri, upValuesRt, null, null);

            // The route id comes from the same URI segment used for the points, so the model and
            // the rows agree.
            route.setId(Integer.parseInt(uri.getLastPathSegment()));
            route.setSetName(profileModel.getEmail());
            return route;
        }, executor);
    }

    /**
     * On the disk executor, removes the route row through its item URI, then every routepoint with
     * that route_id, and then reschedules export and upload for the profile email. Any exception
     * is printed, and the remaining steps are skipped.
     */
    public void deleteRoute(Integer routeID) {
        AppExecutors.getInstance().getDiskIO().submit(() -> {
            // Skips the work when the executor thread is already interrupted before the task
            // starts.
            if (Thread.currentThread().isInterrupted()) return;
            try {
                context.getContentResolver().delete(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeID), null, null);
                context.getContentResolver().delete(IbcProvider.ROUTEPOINT_URI, "route_id = ?", new String[]{Integer.toString(routeID)});
                exportAndSync(profileModel.getEmail());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Builds a two-step chain. The export job gets the email as set_name, and the upload job runs
     * only after export succeeds and only while a network is connected.
     */
    private void exportAndSync(String email) {
        Constraints networkConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data inputData = new Data.Builder()
                .putString("set_name", email)
                .build();

        OneTimeWorkRequest exportWork = new OneTimeWorkRequest.Builder(RouteExportWorker.class)
                .setInputData(inputData)
                .addTag("export_routes_work")
                .build();

        OneTimeWorkRequest sendWork = new OneTimeWorkRequest.Builder(RoutesSendWorker.class)
                .setConstraints(networkConstraints)
                .addTag("upload_routes_work")
                .build();

        // The chain is unique per email with REPLACE. Calling again for the same email before the
        // chain finishes cancels the pending chain and starts a fresh one; different emails get
        // separate chains.
        WorkManager.getInstance(context)
                .beginUniqueWork(
                        "export_upload_" + email,
                        ExistingWorkPolicy.REPLACE,
                        exportWork
                )
                .then(sendWork)
                .enqueue();
    }
    /**
     * Only routes with showing = 1 are loaded, and routes without points are skipped. Points keep
     * their routepoint _id, in _id order. When no route is showing, nothing is posted and the
     * previous list stays.
     */
    public void loadRoutes() {
        AppExecutors.getInstance().getDiskIO().submit(() -> {
            if (Thread.currentThread().isInterrupted()) return;
            SQLiteDatabase db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT _id, name, set_name FROM route WHERE showing = ?", new String[]{"1"});
            if (cursor != null && cursor.moveToFirst()) {
                List<RouteModel> list = new ArrayList<>();
                do {
                    Integer routeId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    String routeName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    String setName   = cursor.getString(cursor.getColumnIndexOrThrow("set_name"));

                    // One points query runs per showing route, and each points cursor is closed
                    // before the next route is read.
                    Cursor pointsCursor = db.rawQuery("SELECT _id, name, latitude, longitude, route_id FROM routepoint WHERE route_id = ? ORDER BY _id", new String[]{Integer.toString(routeId)});
                    if (pointsCursor != null && pointsCursor.moveToFirst()) {
                        RouteModel route = new RouteModel(routeName,routeId);
                        route.setSetName(setName);
                        do {
                            String pointName = pointsCursor.getString(pointsCursor.getColumnIndexOrThrow("name"));
                            double latitude = pointsCursor.getDouble(pointsCursor.getColumnIndexOrThrow("latitude"));
                            double longitude = pointsCursor.getDouble(pointsCursor.getColumnIndexOrThrow("longitude"));
                            route.addPoint(new RoutePoint(pointsCursor.getInt(pointsCursor.getColumnIndexOrThrow("_id")), latitude, longitude, pointName));
                        } while (pointsCursor.moveToNext());
                        list.add(route);
                    }
                    if (pointsCursor != null) pointsCursor.close();
                } while (cursor.moveToNext());
                // The list is posted even when it ends up empty because every showing route lacked
                // points; nothing is posted only when no route is showing.
                setShowRoutes(list);
            }
            if (cursor != null) cursor.close();
        });
    }
    public LiveData<String> getShareData() {
        return shareData;
    }
    public void setShareData(String route) {
        shareData.postValue(route);
    }


    /**
     * Queries the database on the calling thread. With a highest route id of 7 the name is Route
     * 8; if the query fails, count stays 1 and the name is Route 1.
     */
    public String generateDefaultRouteName() {
        SQLiteDatabase db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();

        long count = 1;
        try (Cursor cursor = db.rawQuery("SELECT MAX(_id) FROM route", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getLong(0) + 1;
            }
        } catch (Exception e) {
            Log.e("RoutesViewModel", "Error al generar nombre por defecto", e);
        }


        return "Route " + count;
    }
    /**
     * Reads the current LiveData value directly, so a route posted with setMemRoute but not yet
     * dispatched is not seen. A route with 3 points gives RP 4.
     */
    public String generateNextRoutePointName() {
        // 1. Obtener la ruta actual de MemRoute
        RouteModel currentRoute = memRoute.getValue();

        // 2. Si no existe la ruta o su lista de puntos, el siguiente es el #1
        if (currentRoute == null || currentRoute.getRoutePoints() == null) {
            return "RP 1";
        }

        // 3. El siguiente número de RP es el tamaño actual de la lista + 1
        int nextNumber = currentRoute.size() + 1;

        // 4. Retornar el nombre con el prefijo deseado
        return "RP " + nextNumber;
    }


    public ProfileModel getProfileModel() {
        return profileModel;
    }
}
