/*
 * Finalises one recorded track and exports it as a KMZ file. doWork first writes the track's total
 * length and last point timestamp into the track row. It then reads the track and its points
 * through the content provider, building a KML line placemark and a TrackModel from the points
 * that pass coordinate validation. The KML is written to a temporary file, zipped into
 * track_export.kmz and described by an ExportedTrack. TracksViewModel then receives it for backup,
 * sharing or display, depending on the "scope" and "next_action" inputs.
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
import ibc.mobile.sport.R;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.kml.KmlModel;
import ibc.mobile.sport.kml.LinePlacemarkModel;
import ibc.mobile.sport.models.ExportedTrack;
import ibc.mobile.sport.pojo.TrackModel;
import ibc.mobile.sport.pojo.TrackPoint;
import ibc.mobile.sport.utils.ColorUtils;
import ibc.mobile.sport.utils.Constants;
import ibc.mobile.sport.utils.FormatUtils;
import ibc.mobile.sport.utils.LatLngValidator;
import ibc.mobile.sport.viewmodels.TracksViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TrackExportWorker extends Worker {

    /**
     * Application-scoped, so the data set here reaches observers outside this worker.
     */
    private TracksViewModel tracksViewModel;
    private SQLiteDatabase db;

    public TrackExportWorker(Context context, WorkerParameters workerParams) {

        super(context, workerParams);

        ITripApplication iTripApp = (ITripApplication) getApplicationContext();
        this.tracksViewModel = new ViewModelProvider(iTripApp, iTripApp.getViewModelFactory()).get(TracksViewModel.class);

        this.db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();

    }


    @NonNull
    @Override
    public Result doWork() {

        Cursor cursor;
        Cursor trackCursor = null;
        // Kept as a string for use as a bind argument and in the track URI; a missing input gives
        // "0".
        String id = getInputData().getInt("track_id", 0) + "";
        // 1 asks for sharing and 2 for showing the track on the map; any other value only exports.
        Integer whenFinished = getInputData().getInt("next_action", 0);
        // A negative scope skips handing the export over as backup data.
        Integer scope = getInputData().getInt("scope", 0);
        Integer backupId;
        // Both dates start as the time the worker ran and keep that value if the stored stamps
        // can't be parsed.
        Double dMeters = 0d;
        Date dIniDate = new Date(), dEndDate = new Date();
        Integer iTotalRows = 0;
        KmlModel kml;
        TrackModel tm;
        String trackName;
        String trackFilename;
        String trackOwner;
        // Default colour, replaced by the track's stored colour when it has one.
        String trackColor = ColorUtils.colorToHex(getApplicationContext().getColor(R.color.colorTrack));

        try {

            // Calculate length of the track.
            cursor = this.db.rawQuery(""
                    + "SELECT ROUND(SUM(span_length)) as total_length, MAX(stamp) as last_stamp FROM trackpoint "
                    + "WHERE track_id = ?;",
                    new String[] {id});

            if (cursor != null) {

                cursor.moveToFirst();

                ContentValues cv = new ContentValues();
                cv.put("stamp_end", cursor.getString(cursor.getColumnIndexOrThrow("last_stamp")));
                cv.put("length", cursor.getDouble(cursor.getColumnIndexOrThrow("total_length")));

                // Must run before the track row is read below, so the export carries the fresh
                // length and end stamp.
                getApplicationContext().getContentResolver().update(
                        Uri.parse(IbcProvider.TRACK_URI + "/" + id),
                        cv,null,null
                );

                // Close cursor.
                cursor.close();

            }

            // Take data of the track.
            trackCursor = getApplicationContext().getContentResolver().query(
                    Uri.parse(IbcProvider.TRACK_URI + "/" + id),
                    new String[]{
                        "_id",
                        "backup_id",
                        "name",
                        "owner",
                        "stamp_ini",
                        "stamp_end",
                        "length",
                        "color" },
                null, null, null);

            if (trackCursor == null) return Result.failure();
            trackCursor.moveToFirst();

            backupId = trackCursor.getInt(trackCursor.getColumnIndexOrThrow("backup_id"));
            // Spaces become underscores, e.g. "Morning ride" becomes "Morning_ride"; the placemark
            // title further down uses the raw name instead.
            trackName = trackCursor.getString(trackCursor.getColumnIndexOrThrow("name")).replace(' ', '_');

            String _color = trackCursor.getString(trackCursor.getColumnIndexOrThrow("color"));
            if (_color != null) trackColor = _color;

            trackOwner = trackCursor.getString(trackCursor.getColumnIndexOrThrow("owner"));
            trackFilename = FormatUtils.sanitizeFileName(trackName);

            dMeters = trackCursor.getDouble(trackCursor.getColumnIndexOrThrow("length"));

            // Take data of track points.
            cursor = getApplicationContext().getContentResolver().query(
                    IbcProvider.TRACKPOINT_URI,
                    new String[]{"_id", "stamp", "latitude", "longitude", "track_id"},
                    "track_id = ?", new String[] {id},
                    "_id");

            if (cursor == null) {
                trackCursor.close();
                return Result.failure();
            }
            tm = new TrackModel(Integer.valueOf(id), trackName, trackColor);

            kml = new KmlModel();
            LinePlacemarkModel placemark = new LinePlacemarkModel();

            String shortDate = "0000-00-00";
            String shortTime = "00:00:00";

            // A missing or unparsable stamp is only logged: the placemark then gets no timestamp
            // and the dates keep their defaults.
            try {
                // Timestamp ini and end ...
                dIniDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(trackCursor.getString(trackCursor.getColumnIndexOrThrow("stamp_ini")));
                dEndDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(trackCursor.getString(trackCursor.getColumnIndexOrThrow("stamp_end")));
                shortDate = new SimpleDateFormat("yyyy-MM-dd").format(dIniDate);
                shortTime = new SimpleDateFormat("HH:mm:ss").format(dIniDate);
                // Built from the start date as yyyy-MM-dd, "T", HH:mm:ss and "Z".
                placemark.addTimestamp(
                        shortDate + "T" + shortTime + "Z"
                );
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Line.
            placemark.addTitle(trackCursor.getString(trackCursor.getColumnIndexOrThrow("name")));
            // This is the model's only placemark, which is why points are later added at index 0.
            kml.addLinePlacemark(placemark);

            trackCursor.close();

            cursor.moveToFirst();

            boolean isCurrentTrackpointValid = false;
            String currentStamp;
            double currentLatitude;
            double currentLongitude;

            // Invalid coordinates are skipped without using an index, e.g. rows valid, invalid,
            // valid become TrackPoints 0 and 1.
            while(!cursor.isAfterLast()) {

                currentStamp = cursor.getString(cursor.getColumnIndexOrThrow("stamp"));
                currentLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                currentLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));

                // Valid.
                isCurrentTrackpointValid = LatLngValidator.validate(currentLatitude, currentLongitude);
                if (isCurrentTrackpointValid) {
                    // Add point to line.
                    kml.getLinePlacemarks().get(0).addPoint(currentLatitude, currentLongitude);
                    // Add to model.
                    tm.addPoint(
                            new TrackPoint(iTotalRows, currentLatitude, currentLongitude, currentStamp));
                    iTotalRows++;
                }

                cursor.moveToNext();

            }

            cursor.close();

            String zDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        } catch (Exception e) {
            e.printStackTrace();
            if (trackCursor != null) trackCursor.close();
            return Result.failure();
        }

        // Generate the KMZ file.
        try {

            // Copy buffer for streaming the KML into the zip entry.
            byte[] buffer = new byte[1024];

            // KML tmp file.
            File kmlTrackFile = new File(Constants.TMP_FOLDER, "track_export.kml");
            FileOutputStream outputStream = new FileOutputStream(kmlTrackFile);
            OutputStreamWriter fstream = new OutputStreamWriter(outputStream);
            fstream.write(kml.toString());
            fstream.flush();
            fstream.close();

            // KMZ export ...
            File kmzTrackFile = new File(Constants.TMP_FOLDER, "track_export.kmz");
            FileOutputStream fos = new FileOutputStream(kmzTrackFile);
            ZipOutputStream zos = new ZipOutputStream(fos);
            ZipEntry ze = new ZipEntry("track_export.kml");
            zos.putNextEntry(ze);
            FileInputStream in = new FileInputStream(kmlTrackFile.getAbsolutePath());

            int len;
            while ((len = in.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }

            in.close();
            zos.closeEntry();
            zos.close();
            // Only the KMZ remains once its content is zipped.
            kmlTrackFile.delete();

            ExportedTrack et = new ExportedTrack(
                    Integer.parseInt(id),
                    kmzTrackFile.getAbsolutePath(),
                    trackName,
                    trackOwner,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dIniDate),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dEndDate),
                    dMeters,
                    scope,
                    backupId,
                    trackColor
            );


            if (scope >= 0) {
                this.tracksViewModel.setBackupData(et);
            }

            // Start share.
            if (whenFinished == 1) {
                this.tracksViewModel.setShareData(et);
            } else if (whenFinished == 2) {

                // Wrapped in a list because setShowTracks takes a list of tracks.
                ArrayList<TrackModel> tmArr = new ArrayList<>(List.of(tm));
                this.tracksViewModel.setShowTracks(tmArr);

            }


        } catch(Exception e) {
            e.printStackTrace();
            return Result.failure();
        }

        return Result.success();

    }

    @Override
    public void onStopped() {

        super.onStopped();

    }


}
