/*
 * Backs up every track flagged sync = 1, one after another in a single cursor loop. For each track
 * owned by the current user it totals the track's length and last timestamp, writes them back to
 * the track row, builds a KML line from the trackpoints, zips it into a KMZ file and uploads it
 * through the same multipart endpoint that TrackUploadWorker uses. A failure on one track is
 * recorded and the loop moves on to the next. The job reports failure if any track failed or if no
 * track was flagged, and it can show toasts through the shared DataViewModel at the start and the
 * end.
 */
package ibc.mobile.sport.workers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.Interfaces.MapRestApi;
import ibc.mobile.sport.R;
import ibc.mobile.sport.SyncPacket;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.kml.KmlModel;
import ibc.mobile.sport.kml.LinePlacemarkModel;
import ibc.mobile.sport.utils.ColorUtils;
import ibc.mobile.sport.utils.Constants;
import ibc.mobile.sport.utils.FormatUtils;
import ibc.mobile.sport.viewmodels.DataViewModel;
import ibc.mobile.sport.viewmodels.TracksViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TracksSendWorker extends Worker {

    /**
     * The view models come from a ViewModelProvider built on the application and its factory, so
     * the worker gets the same instances that other code gets from that store; toasts set here
     * reach whatever observes DataViewModel.
     */
    private DataViewModel dataViewModel;
    private TracksViewModel tracksViewModel;
    /**
     * Used only for raw reads; all writes go through the content resolver and IbcProvider.
     */
    private SQLiteDatabase db;


    public TracksSendWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        ITripApplication app = (ITripApplication) getApplicationContext();
        ViewModelProvider viewModelProvider = new ViewModelProvider(app, app.getViewModelFactory());
        tracksViewModel = viewModelProvider.get(TracksViewModel.class);
        dataViewModel = viewModelProvider.get(DataViewModel.class);
        db = IbcDatabaseHelper.getInstance(appContext).getReadableDatabase();
    }

    @NonNull
    @Override
    public Result doWork() {
        // Toasts are on unless the caller passes show_toast = false.
        boolean with_toast = getInputData().getBoolean("show_toast", true);
        String default_color_hex = ColorUtils.colorToHex(getApplicationContext().getColor(R.color.colorTrack));
        Double length = 0.00;
        Date iniDate = new Date();
        Date endDate =  new Date();
        String name;
        int backup_id;
        String owner;
        int scope;
        // Any failing track sets this and nothing clears it, so one failure makes the whole run
        // report failure, even though the remaining tracks are still tried.
        boolean failed = false;

        // Consulto todos los tracks para sincronizar
        Cursor cursor = db.rawQuery("SELECT _id, scope, backup_id, stamp_ini, name, owner, color FROM track WHERE sync = ?;",new String[]{"1"});
        // An empty result, with no track waiting for sync, falls to the else branch and returns
        // failure, not success.
        if (cursor != null && cursor.moveToFirst()) {
            if (with_toast)
                dataViewModel.setToastData(getApplicationContext().getString(R.string.msg_backup_sending));
            do {
                try {
                    int trackId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    backup_id = cursor.getInt(cursor.getColumnIndexOrThrow("backup_id"));
                    owner = cursor.getString(cursor.getColumnIndexOrThrow("owner"));
                    scope = cursor.getInt(cursor.getColumnIndexOrThrow("scope"));
                    // Spaces become underscores, e.g. "Morning ride" becomes "Morning_ride"; this
                    // form is both the placemark title and the uploaded name.
                    name = cursor.getString(cursor.getColumnIndexOrThrow("name")).replace(' ', '_');
                    String color = cursor.getString(cursor.getColumnIndexOrThrow("color"));
                    // A track with no stored color uses the app's track color resource, converted
                    // to hex.
                    if (color == null)
                        color = default_color_hex;
                    String iniStr = cursor.getString(cursor.getColumnIndexOrThrow("stamp_ini"));
                    String endStr = cursor.getString(cursor.getColumnIndexOrThrow("stamp_ini"));
                    FormatUtils.sanitizeFileName(name);
                    // Only the current user's own tracks are rebuilt and uploaded; other tracks
                    // keep sync = 1 and are selected again on every run.
                    if (tracksViewModel.getSelfEmail().equals(owner)) {
                        // Sumo el length y el stamp_end de este track
                        String sql = "SELECT ROUND(SUM(span_length)) as total_length, MAX(stamp) as last_stamp FROM trackpoint WHERE track_id = ?;";
                        // ROUND(SUM(span_length)) adds the segment lengths and rounds to a whole
                        // number, e.g. spans of 12.4 and 7.3 give 20.0. MAX(stamp) gives the last
                        // point's time, which replaces endStr.
                        Cursor cursor2 = db.rawQuery(sql, new String[]{String.valueOf(trackId)});
                        if (cursor2 != null) {
                            try {
                            cursor2.moveToFirst();
                            ContentValues cv = new ContentValues();
                            length = cursor2.getDouble(cursor2.getColumnIndexOrThrow("total_length"));
                            endStr = cursor2.getString(cursor2.getColumnIndexOrThrow("last_stamp"));
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // Both stamps must be in yyyy-MM-dd HH:mm:ss form. A parse error skips
                            // the row update and the upload, and the outer catch marks the run
                            // failed.
                            iniDate = sdf.parse(iniStr);
                            endDate = sdf.parse(endStr);
                            cv.put("stamp_end", endStr);
                            cv.put("length", length);
                            // Length and end stamp are saved on the track row before the upload,
                            // so they stay even if the upload fails.
                            getApplicationContext().getContentResolver().update(
                                    Uri.parse(IbcProvider.TRACK_URI + "/" + trackId),
                                    cv, null, null);
                            } finally {
                                cursor2.close();
                            }
                        }
                        // Obtengo los puntos para generar el kml
                        Cursor cursorPoints = getApplicationContext().getContentResolver().query(IbcProvider.TRACKPOINT_URI,
                                new String[]{"_id", "stamp", "latitude", "longitude", "track_id"},
                                "track_id = ?", new String[]{String.valueOf(trackId)}, "_id");
                        // A track with no trackpoints produces no KML and no upload; it is not
                        // marked failed and keeps sync = 1.
                        if (cursorPoints != null) {
                            if (cursorPoints.moveToFirst()) {
                                KmlModel kmlModel = new KmlModel();
                                LinePlacemarkModel newPlacemark = new LinePlacemarkModel();
                                // The timestamp joins the date part and the time part of the
                                // parsed start date with a T and ends it with a Z.
                                newPlacemark.addTimestamp(new SimpleDateFormat("yyyy-MM-dd").format(iniDate)
                                        + "T" + new SimpleDateFormat("HH:mm:ss").format(iniDate) + "Z");
                                newPlacemark.addTitle(name);
                                kmlModel.addLinePlacemark(newPlacemark);
                                // Every point goes into the single placemark added above, in _id
                                // order as the query sorts them.
                                do {
                                    kmlModel.getLinePlacemarks().get(0).addPoint(
                                            cursorPoints.getDouble(cursorPoints.getColumnIndexOrThrow("latitude")),
                                            cursorPoints.getDouble(cursorPoints.getColumnIndexOrThrow("longitude")));
                                } while (cursorPoints.moveToNext());
                                cursorPoints.close();
                                // The temporary file names are fixed, so each track overwrites the
                                // previous track's files; the KML is deleted after zipping and the
                                // KMZ after the upload.
                                File kmlExport = new File(Constants.TMP_FOLDER, "track_export.kml");
                                FileOutputStream fOut = new FileOutputStream(kmlExport);
                                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                                myOutWriter.write(kmlModel.toString());
                                myOutWriter.flush();
                                myOutWriter.close();
                                // Zippeo el archivo para exportar
                                byte[] buffer = new byte[1024];
                                File kmzFile = new File(Constants.TMP_FOLDER, "track_export.kmz");
                                FileOutputStream fos = new FileOutputStream(kmzFile);
                                ZipOutputStream zos = new ZipOutputStream(fos);
                                // The archive holds one entry, track_export.kml, copied in
                                // 1024-byte chunks until read returns no more bytes.
                                ZipEntry ze = new ZipEntry("track_export.kml");
                                zos.putNextEntry(ze);
                                FileInputStream in = new FileInputStream(kmlExport.getAbsolutePath());
                                int len;
                                while ((len = in.read(buffer)) > 0) {
                                    zos.write(buffer, 0, len);
                                }
                                in.close();
                                zos.closeEntry();
                                zos.close();
                                // Remuevo el archivo kml temporal.
                                kmlExport.delete();
                                // Subo el archivo kmz a traves del api
                                String filePathKmz = kmzFile.getAbsolutePath();
                                File file = new File(filePathKmz);
                                Retrofit.Builder builder = new Retrofit.Builder()
                                        .baseUrl("https://tracks.example").addConverterFactory(GsonConverterFactory.create());
                                Retrofit retrofit = builder.build();
                                MapRestApi restApi = retrofit.create(MapRestApi.class);
                                RequestBody requestFile = RequestBody.create(MediaType.parse("application/vnd.google-earth.kmz"), file);
                                MultipartBody.Part fileBody = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                                RequestBody nameBody = RequestBody.create(MediaType.parse("text/plain"), name);
                                RequestBody colorBody = RequestBody.create(MediaType.parse("text/plain"), color);
                                RequestBody emailBody = RequestBody.create(MediaType.parse("text/plain"), owner);
                                RequestBody initBody = RequestBody.create(MediaType.parse("text/plain"), iniStr);
                                RequestBody endBody = RequestBody.create(MediaType.parse("text/plain"), endStr);
                                RequestBody scopeBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(scope));
                                RequestBody lengthBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(length));
                                RequestBody backupBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(backup_id));
                                Call<SyncPacket> call = restApi.uploadTrack(fileBody, nameBody, emailBody, initBody, lengthBody, scopeBody, backupBody, colorBody);
                                Response<SyncPacket> response = call.execute();
                                // Only a 2xx response whose SyncPacket reports success stores the
                                // server's sync id as backup_id and clears sync to 0. Any other
                                // outcome marks the run failed and leaves the track flagged for
                                // the next run.
                                if (response.isSuccessful()) {
                                    SyncPacket syncPacket = response.body();
                                    if (syncPacket != null && syncPacket.getSuccess()) {
                                        ContentValues values = new ContentValues();
                                        values.put("backup_id", syncPacket.getSyncId());
                                        values.put("sync", 0);
                                        getApplicationContext().getContentResolver().update(
                                                Uri.parse(IbcProvider.TRACK_URI + "/" + trackId),
                                                values, null, null);
                                    } else {
                                        failed = true;
                                    }
                                } else {
                                    failed = true;
                                }
                                if ( kmzFile.exists() )
                                    kmzFile.delete();
                            }
                        }
                    }
                } catch ( Exception e) {
                    // Any exception, whether a missing column, a file error or a network error, is
                    // caught per track, so the loop goes on to the next row.
                    e.printStackTrace();
                    failed = true;
                }

            } while (cursor.moveToNext());
            cursor.close();
            if (failed)
                return Result.failure();
            // The completion toast appears only when every track succeeded, because any failure
            // returns first.
            if (with_toast)
                dataViewModel.setToastData(getApplicationContext().getString(R.string.msg_backup_completed));
        }else {
            if (cursor != null)
                cursor.close();
            return Result.failure();
        }
        return Result.success();
    }

}
