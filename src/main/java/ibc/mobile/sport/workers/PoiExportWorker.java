/*
 * Exports a single waypoint, chosen by the "poi_id" input, as a KMZ file in the temp folder.
 * doWork reads the row through the content provider and builds a one-placemark KmlModel with
 * title, notes, icon and timestamp. It writes that model to poi_export.kml, copies the icon PNG
 * out of the app assets, and zips both into poi_export.kmz. The temporary KML and icon folder are
 * then removed, and the KMZ path with the waypoint's details is handed to PoisViewModel.
 */
package ibc.mobile.sport.workers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.kml.KmlModel;
import ibc.mobile.sport.kml.PlacemarkModel;
import ibc.mobile.sport.models.ExportedPoi;
import ibc.mobile.sport.utils.Constants;
import ibc.mobile.sport.viewmodels.PoisViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class PoiExportWorker extends Worker {

    private SQLiteDatabase db;

    private PoisViewModel poisViewModel;

    /**
     * The view model comes from the application-scoped store, so the export result is published
     * where other holders of that store can read it.
     */
    public PoiExportWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        ITripApplication application = (ITripApplication) getApplicationContext();
        poisViewModel  = new ViewModelProvider(application, application.getViewModelFactory()).get(PoisViewModel.class);
        db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
    }

    @NonNull
    @Override
    public Result doWork() {
        int poiId = getInputData().getInt("poi_id",0);
        // Starts at the current time, so when the stored stamp fails to parse, the exported record
        // still carries the time of the run.
        Date myDate = new Date();
        try {
            // Queries the single waypoint by appending its id to the waypoint URI; a null cursor
            // fails the run.
            Cursor c = getApplicationContext().getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId), new String[]{"_id", "stamp", "latitude", "longitude", "name", "notes", "icon", "owner"}, null, null, null);
            if (c == null) {
                return Result.failure();
            }
            new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

            KmlModel kmlModel = new KmlModel();
            // The waypoint row must exist; on an empty cursor the run fails.
            if (!c.moveToFirst()) {
                c.close();
                return Result.failure();
            }
            String poiName = c.getString(c.getColumnIndexOrThrow("name"));
            String poiOwner = c.getString(c.getColumnIndexOrThrow("owner"));
            // The placemark is built from the stored latitude and longitude, and the name, notes,
            // icon and owner are read from the same row.
            PlacemarkModel placemark = new PlacemarkModel(c.getDouble(c.getColumnIndexOrThrow("latitude")), c.getDouble(c.getColumnIndexOrThrow("longitude")));
            placemark.addTitle(poiName);
            String description = c.getString(c.getColumnIndexOrThrow("notes"));
            String icon = c.getString(c.getColumnIndexOrThrow("icon"));
            File icons = new File(Constants.TMP_FOLDER + "/Icons");
            if (!icons.exists()) {
                icons.mkdirs();
            }

            // The icon is named after the stored icon value, so a row with icon "flag" is copied
            // from the asset "icons/flag.png".
            File iconFile = new File(Constants.TMP_FOLDER + "/Icons", icon + ".png");
            // copy the icon out of the assets so it can be packed into the kmz
            try {
                InputStream di = getApplicationContext().getAssets().open("icons/" + icon + ".png");
                FileOutputStream os = new FileOutputStream(iconFile);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = di.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.flush();
                os.close();
                di.close();
            } catch (Exception io) {
                System.out.println("ICONS EXCEPTION: " + io.getMessage());
                io.printStackTrace();
            }
            // Empty or null notes add no description element.
            if (description != null && !description.equals("")) {
                placemark.addDescription(description);
            }
            placemark.addIconName(icon);
            try {
                // Turns the stored "yyyy-MM-dd HH:mm:ss" into the KML form "yyyy-MM-ddTHH:mm:ssZ";
                // a parse error leaves the placemark without a timestamp.
                myDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c.getString(c.getColumnIndexOrThrow("stamp")));
                placemark.addTimestamp(new SimpleDateFormat("yyyy-MM-dd").format(myDate) + "T" + new SimpleDateFormat("HH:mm:ss").format(myDate) + "Z");
            } catch (Exception e) {
                e.printStackTrace();
            }
            kmlModel.addPlacemark(placemark);

            c.close();

            // The KML is written to disk first, because the zip step copies it back from this
            // file.
            File posterModelFile = new File(Constants.TMP_FOLDER, "poi_export.kml");
            FileOutputStream os = new FileOutputStream(posterModelFile);
            OutputStreamWriter out = new OutputStreamWriter(os);
            out.write(kmlModel.toString());
            out.flush();
            out.close();

            byte[] buffer = new byte[1024];
            File kmzFile = new File(Constants.TMP_FOLDER, "poi_export.kmz");
            FileOutputStream fos = new FileOutputStream(kmzFile);
            ZipOutputStream zos = new ZipOutputStream(fos);
            // The archive holds the KML at its root and the icon under "files/", named after the
            // icon value.
            ZipEntry ze = new ZipEntry("poi_export.kml");
            zos.putNextEntry(ze);

            FileInputStream in = new FileInputStream(posterModelFile.getAbsolutePath());

            int len;
            while ((len = in.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
            in.close();

            ze = new ZipEntry("files/" + icon + ".png");
            zos.putNextEntry(ze);

            try {
                in = new FileInputStream(iconFile.getAbsolutePath());
            } catch (Exception e) {
                // The zip stream is closed before the error is rethrown, so the partly written KMZ
                // file is not left open.
                zos.close();
                throw e;
            }

            while ((len = in.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
            in.close();
            zos.closeEntry();

            zos.close();
            // Only the temporary KML and the Icons folder are removed; the KMZ stays, because its
            // absolute path is passed on below.
            if (posterModelFile.exists()) {
                posterModelFile.delete();
                if (icons.exists()) {
                    FileUtils.deleteDirectory(icons);
                }
            }

            // The stamp passed on is formatted back to "yyyy-MM-dd HH:mm:ss" from myDate, which is
            // the parsed stored stamp or, failing that, the run time.
            poisViewModel.setBackupData(new ExportedPoi(poiId, kmzFile.getAbsolutePath(), poiName, poiOwner, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(myDate)));
        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
        return Result.success();
    }



    /**
     * Only passes the stop signal to the superclass; a running export is not interrupted here.
     */
    @Override
    public void onStopped() {
        super.onStopped();
    }
}
