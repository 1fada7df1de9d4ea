/*
 * Builds a KMZ archive from selected waypoint rows and hands its path to the shared POI view model
 * for sharing. doWork joins the "poi_ids" input into an IN list and turns each matching row into a
 * placemark with a title, optional notes, an icon name and a timestamp. For each row it also
 * copies the bundled icon asset into a temporary Icons folder. The KML text is written to a
 * temporary file, then zipped as the first entry with the icons under "files/", and the temporary
 * KML and icon folder are removed afterwards. Success publishes an ExportedPois record; no
 * matching rows or any escaping exception gives failure.
 */
package ibc.mobile.sport.workers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.database.IbcDatabaseHelper;
import ibc.mobile.sport.kml.KmlModel;
import ibc.mobile.sport.kml.PlacemarkModel;
import ibc.mobile.sport.models.ExportedPois;
import ibc.mobile.sport.utils.Constants;
import ibc.mobile.sport.viewmodels.PoisViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class PoisExportWorker extends Worker {
    /**
     * The instance comes from the application's ViewModelStore, so UI code that uses the same
     * owner and factory sees the share data this worker sets.
     */
    private PoisViewModel poisViewModel;
    private SQLiteDatabase db;

    public PoisExportWorker(Context context, WorkerParameters params) {
        super(context, params);
        ITripApplication application = (ITripApplication) getApplicationContext();
        this.poisViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(PoisViewModel.class);
        this.db = IbcDatabaseHelper.getInstance(context).getReadableDatabase();
    }

    @Override
    public Result doWork() {
        String poiIds;
        int[] poiIdsArray = this.getInputData().getIntArray("poi_ids");
        Date startDate = new java.util.Date();

        try {
            StringBuilder sb = new StringBuilder();

            // The ids become a comma-separated list for the IN clause; for example {3, 7, 12}
            // becomes the text "3,7,12".
            for (int i = 0; i < poiIdsArray.length; i++) {
                sb.append(poiIdsArray[i]);
                if (i < poiIdsArray.length - 1)
                    sb.append(",");
            }
            poiIds = sb.toString();

            Cursor c = db.rawQuery("SELECT _id, stamp, latitude, longitude, name, notes, icon, owner FROM waypoint WHERE _id IN (" + poiIds + ");", null);

            // When no row matches, the code skips to closing the cursor and returns failure.
            if (c != null && c.moveToFirst()) {
                String tempTimeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

                ArrayList<File> iconsList = new ArrayList<>();
                KmlModel kml = new KmlModel();
                File fileKmz;

                File icons;
                // Every icon copy lands in this folder, which is the base for the containment
                // check and is later deleted as a whole.
                icons = new File(Constants.TMP_FOLDER + "/Icons");

                if (!icons.exists())
                    icons.mkdirs();

                // The count of matched rows is read before iterating and later reported as the
                // number of exported POIs; ids with no row are simply not counted.
                int total = c.getCount();

                do {
                    String name = c.getString(c.getColumnIndexOrThrow("name"));
                    String owner = c.getString(c.getColumnIndexOrThrow("owner"));
                    double latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
                    double longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
                    PlacemarkModel placemark = new PlacemarkModel(latitude, longitude);

                    placemark.addTitle(name);

                    String notes = c.getString(c.getColumnIndexOrThrow("notes"));
                    String icon = c.getString(c.getColumnIndexOrThrow("icon"));
                    // The icon name comes from the database. The canonical-path check keeps the
                    // target file inside Icons, so a name that resolves elsewhere is neither
                    // copied nor added to the archive.
                    File iconFile = new File(Constants.TMP_FOLDER + "/Icons", icon + ".png");
                    boolean iconInFolder = isInsideFolder(icons, iconFile);
                    // The file is listed even if the copy below fails; the exists check when
                    // zipping filters out icons that were never written.
                    if (iconInFolder)
                        iconsList.add(iconFile);


                    InputStream asset;
                    try {
                        // Throwing here sends a rejected name into the same catch as a missing
                        // asset. A bad icon therefore loses only that icon and the export
                        // continues.
                        if (!iconInFolder)
                            throw new IOException("Invalid icon name: " + icon);
                        asset = getApplicationContext().getAssets().open("icons/"+icon+".png");
                        FileOutputStream fos = new FileOutputStream(iconFile);

                        byte[] buffer = new byte[1024];
                        int size;

                        while ((size = asset.read(buffer)) > 0) {
                            fos.write(buffer, 0, size);
                        }

                        fos.flush();
                        fos.close();
                        asset.close();
                    } catch (Exception e) {
                        System.out.println("ICONS EXCEPTION: "+e.getMessage());
                        e.printStackTrace();
                    }


                    // Null or empty notes add no description element.
                    if (notes != null && !notes.equals("")) {
                        placemark.addDescription(notes);
                    }

                    // The icon name is recorded on the placemark even when its image could not be
                    // copied.
                    placemark.addIconName(icon);

                    try {
                        String rawDate = c.getString(c.getColumnIndexOrThrow("stamp"));
                        // The stored stamp is parsed as a local date-time and reprinted as date,
                        // "T", time and a literal "Z". Both formats use the default zone, so the
                        // clock digits pass through unchanged. A stamp that fails to parse leaves
                        // the placemark without a timestamp but keeps the placemark.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = format.parse(rawDate);
                        format = new SimpleDateFormat("yyyy-MM-dd");
                        String outDate = format.format(date);
                        format = new SimpleDateFormat("HH:mm:ss");
                        outDate += "T"+format.format(date)+"Z";
                        placemark.addTimestamp(outDate);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }


                    kml.addPlacemark(placemark);
                } while (c.moveToNext());

                c.close();

                // The KML is written to disk first so that it can be streamed into the archive
                // below.
                File fileKml = new File(Constants.TMP_FOLDER, "pois_export.kml");
                FileOutputStream fos = new FileOutputStream(fileKml);
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                osw.write(kml.toString());
                osw.flush();
                osw.close();

                byte[] buffer = new byte[1024];
                fileKmz = new File(Constants.TMP_FOLDER, "pois_export.kmz");
                FileOutputStream fo = new FileOutputStream(fileKmz);
                ZipOutputStream zo = new ZipOutputStream(fo);

                // The KML goes in as the first entry, at the archive root.
                ZipEntry ze = new ZipEntry("pois_export.kml");
                zo.putNextEntry(ze);

                FileInputStream in = new FileInputStream(fileKml.getAbsolutePath());
                int len;
                while ((len = in.read(buffer)) > 0) {
                    zo.write(buffer, 0, len);
                }
                in.close();

                for (File iconRoute : iconsList) {
                    if (iconRoute.exists()) {
                        String filePath = iconRoute.getAbsolutePath();

                        try {
                            // putNextEntry closes the previous entry, so only the final closeEntry
                            // is needed. An icon that fails while being read is printed and
                            // skipped without aborting the archive.
                            ze = new ZipEntry("files/" + iconRoute.getName());
                            zo.putNextEntry(ze);

                            FileInputStream fi = new FileInputStream(filePath);

                            while ((len = fi.read(buffer)) > 0) {
                                zo.write(buffer, 0, len);
                            }
                            fi.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                zo.closeEntry();
                zo.close();

                // Temporary files are removed only after the KMZ is closed, and the icon folder is
                // deleted only when the KML file was found.
                if (fileKml.exists()) {
                    fileKml.delete();
                    if (icons.exists()) {
                        FileUtils.deleteDirectory(icons);
                    }
                }

                // The record holds the matched row count, the archive path, a fixed "POIS" type,
                // the current user's email and the export time.
                ExportedPois exportedPoisModel = new ExportedPois(
                        total,
                        fileKmz.getAbsolutePath(),
                        "POIS",
                        poisViewModel.getSelfEmail(),
                        (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date())
                );

                // The worker returns no output Data; observers of the view model receive the
                // result instead.
                poisViewModel.setShareData(exportedPoisModel);

                return Result.success();
            }
            if (c != null)
                c.close();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
        return Result.failure();
    }

    /**
     * Appending the separator stops a sibling such as Icons2 from matching the Icons prefix.
     * Canonical paths resolve ".." segments before the comparison.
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
