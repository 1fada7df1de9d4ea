/*
 * Inserts waypoints received as JSON under "cloud_pois" into the local waypoint table in one
 * transaction, then flags the shared POI view model as installed. Gson turns the text into
 * CloudPoi objects, and one compiled INSERT is rebound for each POI. The commit happens only after
 * every row executes; any exception rolls back all inserts and yields failure.
 */
package ibc.mobile.sport.workers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.pojo.CloudPoi;
import ibc.mobile.sport.viewmodels.PoisViewModel;

import java.lang.reflect.Type;
import java.util.List;

public class PoisInstallWorker extends Worker {
    private PoisViewModel poisViewModel;
    private SQLiteDatabase db;
    public PoisInstallWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        ITripApplication application = (ITripApplication) getApplicationContext();
        // The instance is shared through the application's store, so the installed flag set below
        // reaches UI code using the same owner.
        this.poisViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(PoisViewModel.class);
        this.db = IbcDatabaseHelper.getInstance(context).getWritableDatabase();
    }
    @Override
    public Result doWork() {
        String cloudPoisData = this.getInputData().getString("cloud_pois");

        try {
            Gson gson = new Gson();
            // TypeToken keeps the generic element type, so Gson builds CloudPoi objects rather
            // than maps.
            Type listType = new TypeToken<List<CloudPoi>>() {}.getType();
            List<CloudPoi> cloudPoiList = gson.fromJson(cloudPoisData, listType);

            String query = "INSERT INTO waypoint (backup_id, latitude, longitude, stamp, name, notes, icon, owner, scope, showing) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // The statement is compiled once and reused; clearBindings on each pass stops values
            // from one POI carrying into the next.
            SQLiteStatement stmt = db.compileStatement(query);

            db.beginTransaction();
            try {
                for (CloudPoi poi : cloudPoiList) {
                    stmt.clearBindings();
                    // Every value is bound as text, including numbers. A null field makes its
                    // toString call throw, which ends the loop and rolls back the whole batch.
                    stmt.bindString(1, poi.getBackupId().toString());
                    stmt.bindString(2, poi.getLatitude().toString());
                    stmt.bindString(3, poi.getLongitude().toString());
                    stmt.bindString(4, poi.getStamp().toString());
                    stmt.bindString(5, poi.getName().toString());
                    stmt.bindString(6, poi.getNotes().toString());
                    stmt.bindString(7, poi.getIcon().toString());
                    stmt.bindString(8, poi.getEmail().toString());

                    // POIs owned by someone else get scope -1
                    if (!poi.getEmail().equals(poisViewModel.getSelfEmail())) {
                        stmt.bindString(9, "-1");
                    } else {
                        stmt.bindString(9, poi.getScope().toString());
                    }

                    // New rows start with showing set to 0.
                    stmt.bindString(10, "0");
                    stmt.execute();
                }
                // Without this mark, endTransaction discards every insert made in the loop.
                db.setTransactionSuccessful();
            } finally {
                stmt.close();
                db.endTransaction();
            }

            // This is reached only after a successful commit.
            this.poisViewModel.setInstalledState(true);
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.failure();
    }
}
