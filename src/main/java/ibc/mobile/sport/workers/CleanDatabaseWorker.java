/*
 * Runs one database maintenance pass and then schedules the track and POI upload workers. Old
 * aisraw rows are trimmed, rows with no owner get the email saved in shared preferences, and
 * routes with no custom flag get 0. The SQL runs before the two uploads are enqueued, so those
 * workers see the filled owners. Any exception stops the pass, skips the scheduling and gives
 * failure.
 */
package ibc.mobile.sport.workers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.PreferencesFacade;

public class CleanDatabaseWorker extends Worker {
    PreferencesFacade validationPrefs;
    private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";
    private static final String EMAIL = "email";

    public CleanDatabaseWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        validationPrefs = new AndroidPreferences(context.getSharedPreferences(ITRIP_VALID_PREFS, Context.MODE_PRIVATE));
    }

    @Override
    public Result doWork() {
        try {
            SQLiteDatabase db = IbcDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
            // Keeps only ids within 900000 of the current maximum. With a max _id of 1000000,
            // every row below 100000 is deleted. On an empty table the subquery yields NULL, so no
            // row matches.
            db.execSQL("DELETE FROM aisraw WHERE _id < (select max(_id) - 900000 from aisraw);");
            // Rows with a null owner take the saved email, or the empty-string default when none
            // is stored. Rows that already have an owner are left unchanged.
            db.execSQL("UPDATE track SET owner = ? WHERE owner IS NULL;", new String[]{validationPrefs.getString(EMAIL, "")});
            db.execSQL("UPDATE waypoint SET owner = ? WHERE owner IS NULL;", new String[]{validationPrefs.getString(EMAIL, "")});
            db.execSQL("UPDATE route SET custom = ? WHERE custom IS NULL;", new String[]{"0"});
            Data dataTracks = new Data.Builder()
                    .putBoolean("show_toast", false)
                    .build();

            OneTimeWorkRequest workTracks = new OneTimeWorkRequest.Builder(TracksSendWorker.class)
                    .setInputData(dataTracks)
                    .build();
            String WORK_TAG_TRACKS = "tracks_send_work";

            // The unique work name allows at most one pending track upload, and REPLACE cancels
            // any earlier one. The input carries show_toast set to false.
            WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(WORK_TAG_TRACKS);
            WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(WORK_TAG_TRACKS, ExistingWorkPolicy.REPLACE, workTracks);

            Data data2 = new Data.Builder()
                    .putBoolean("show_toast", false)
                    .build();

            OneTimeWorkRequest work2 = new OneTimeWorkRequest.Builder(PoisSendWorker.class)
                    .setInputData(data2)
                    .build();
            String WORK_TAG_POIS = "pois_send_work";

            WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(WORK_TAG_POIS);
            WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(WORK_TAG_POIS, ExistingWorkPolicy.REPLACE, work2);

        } catch (Exception ex) {
            ex.printStackTrace();
            return Result.failure();
        }
        return Result.success();
    }
}
