/*
 * Imports a KML or KMZ file named in the work input into the app's database through its content
 * provider: each KML Point becomes a waypoint row, and each LineString becomes a track row plus
 * one trackpoint row per coordinate. A KMZ is first unpacked into the temp folder by unzip, and
 * the KML it yields is parsed and then deleted. doWork walks the document's top-level features,
 * and parseFeature recurses through folders down to parsePlacemark, which does all the inserts.
 * Owner, scope and backup id from the input, and two run-wide counters, are kept in fields shared
 * by these methods.
 */
package ibc.mobile.sport.workers;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ekito.simpleKML.Serializer;
import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Coordinates;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Folder;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LineString;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Point;
import com.ekito.simpleKML.model.TimeStamp;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.utils.Constants;
import ibc.mobile.sport.utils.MapUtils;
import ibc.mobile.sport.viewmodels.PoisViewModel;
import ibc.mobile.sport.viewmodels.TracksViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class KmlLoaderWorker extends Worker {

    /**
     * Overwritten at the start of doWork by the "owner" input value, which is then written into
     * the owner column of every inserted waypoint and track.
     */
    private String ownerEmail = "noowner@mail.example";
    private int backupId,scope;
    private TracksViewModel tracksViewModel;
    private PoisViewModel poisViewModel;
    /**
     * Run-wide counters, reset in doWork, that count every Point and LineString reached, named or
     * not; they give unnamed ones names such as "POI3" for the third point or "Track2" for the
     * second line.
     */
    private int pointIndex,lineIndex;

    /**
     * Both view models come from a ViewModelProvider whose store owner is the application, so the
     * setInstalledState calls in doWork reach the instances held in that application-wide store.
     */
    public KmlLoaderWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        ITripApplication application = (ITripApplication) getApplicationContext();
        tracksViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(TracksViewModel.class);
        poisViewModel  = new ViewModelProvider(application, application.getViewModelFactory()).get(PoisViewModel.class);
    }


    @NonNull
    @Override
    public Result doWork() {

        // Points are imported only when asked for, while lines are imported unless "lines" is
        // passed as false.
        boolean points = getInputData().getBoolean("points",false);
        boolean lines = getInputData().getBoolean("lines",true);
        String path = getInputData().getString("filepath");
        ownerEmail = getInputData().getString("owner");
        backupId = getInputData().getInt("backup_id", 0);
        scope = getInputData().getInt("scope",-1);
        pointIndex = 0;
        lineIndex = 0;
        Serializer kmlSerializer = new Serializer();
        boolean deleteAtEnd = false;
        try {
            // A KMZ is unpacked first, and path is switched to the extracted KML inside the temp
            // folder; deleteAtEnd marks that temporary copy for removal.
            if (path.endsWith(".kmz")) {
                String mainKml = unzip(path);
                path = Constants.TMP_FOLDER + "/" + mainKml;
                System.out.println("KMLPATH: " + path);
                deleteAtEnd = true;

            }
            // The parser reads the whole stream in one call, so the file can be closed in the
            // finally block right after, even when parsing throws.
            FileInputStream inputStream = new FileInputStream(path);
            Kml kml;
            try {
                kml = kmlSerializer.read(inputStream);
            } finally {
                inputStream.close();
            }
            // The root feature is cast to Document; any other root type throws here, and the run
            // ends in failure through the catch below.
            Document document = (Document) kml.getFeature();
            for (Feature f : document.getFeatureList()) {

                parseFeature(f, points, lines);
            }
            // Only the extracted KML is deleted, never the caller's own file.
            if (deleteAtEnd) {
                new File(path).delete();
            }

            // The installed state is set only for the kinds this run was asked to import, and only
            // after every feature has been processed.
            if (lines) {
                tracksViewModel.setInstalledState(true);
            }

            if (points) {

                poisViewModel.setInstalledState(true);
            }


        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
        return Result.success();
    }


    /**
     * Unpacks the archive at path into the temp folder and returns the name of the KML entry
     * written, which falls back to "doc.kml" when no entry ends in ".kml". Only ".kml" and ".jpg"
     * files are written; other file entries are read past. Errors are logged rather than thrown,
     * so the caller still receives a name and then fails when it opens that file.
     */
    public String unzip(String path) {
        String mainKml = "doc.kml";
        ZipInputStream zipIn = null;
        try {
            FileInputStream fileIn = new FileInputStream(path);
            zipIn = new ZipInputStream(fileIn);
            ZipEntry entry = null;
            while ((entry = zipIn.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + entry.getName());
                // Entries whose resolved path lands outside the temp folder, for example one named
                // "../x.kml", are logged and not written.
                if (!isInsideTmpFolder(entry.getName())) {
                    Log.w("Decompress", "Skipping entry outside target folder: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    dirChecker(entry.getName());
                } else {
                    // A KML entry keeps its path inside the archive, and when several exist the
                    // last one becomes the returned main file.
                    if (entry.getName().endsWith(".kml")) {
                        mainKml = entry.getName();
                        FileOutputStream out = new FileOutputStream(Constants.TMP_FOLDER + "/" + entry.getName());
                        try {
                            // Copies the entry one byte at a time until read returns -1, which
                            // marks the end of the current entry and not of the whole archive.
                            for (int c = zipIn.read(); c != -1; c = zipIn.read()) {
                                out.write(c);
                            }

                            zipIn.closeEntry();
                        } finally {
                            out.close();
                        }
                    } else if (entry.getName().endsWith(".jpg")) {
                        // images are flattened into the temp folder
                        FileOutputStream out = new FileOutputStream(Constants.TMP_FOLDER + "/" + entry.getName().substring(entry.getName().lastIndexOf('/') + 1));
                        try {
                            for (int c = zipIn.read(); c != -1; c = zipIn.read()) {
                                out.write(c);
                            }

                            zipIn.closeEntry();
                        } finally {
                            out.close();
                        }
                    }
                }

            }
            zipIn.close();
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        } finally {
            if (zipIn != null) {
                try {
                    zipIn.close();
                } catch (IOException ignored) {
                }
            }
        }

        return mainKml;

    }

    /**
     * Resolves both the temp folder and the folder plus the entry name to canonical paths, so
     * "..", "." and symbolic links are resolved before they are compared. The folder itself counts
     * as inside.
     */
    private static boolean isInsideTmpFolder(String name) throws IOException {
        File base = new File(Constants.TMP_FOLDER + "/").getCanonicalFile();
        File target = new File(Constants.TMP_FOLDER + "/" + name).getCanonicalFile();
        String basePath = base.getPath();
        if (target.getPath().equals(basePath)) {
            return true;
        }
        // The separator is appended so that a sibling sharing the prefix fails the check: with
        // base "/a/tmp", the target "/a/tmp2/x" does not start with "/a/tmp/".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getPath().startsWith(basePath);
    }

    /**
     * Creates the entry's directory and any missing parents under the temp folder.
     */
    private void dirChecker(String dir) {
        File f = new File(Constants.TMP_FOLDER + "/" + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }


    /**
     * Uses exact class comparison, so only features whose class is exactly Folder or Placemark are
     * handled; any other feature type is ignored. Folders are descended into depth-first, in list
     * order.
     */
    private void parseFeature(Feature f, boolean points, boolean lines) {
        if (f.getClass() == Folder.class) {
            Folder folder = (Folder) f;
            if (folder.getFeatureList() != null && folder.getFeatureList().size() > 0) {
                for (Feature feat : folder.getFeatureList()) {
                    parseFeature(feat, points, lines);
                }
            }
        } else if (f.getClass() == Placemark.class) {
            Placemark placemark = (Placemark) f;
            parsePlacemark(placemark, points, lines);
        }
    }

    /**
     * A placemark can carry several geometries, and each one is inserted on its own, whether it is
     * a point or a line.
     */
    private void parsePlacemark(Placemark placemark, boolean points, boolean lines) {
        if (placemark.getGeometryList() == null) {
            return;
        }

        for (Geometry g : placemark.getGeometryList()) {
            // Each geometry has its own try block, so an error in one, such as a failed insert or
            // a malformed timestamp, is printed and the loop moves on to the next.
            try {
                if (points && g.getClass() == Point.class) {
                    pointIndex++;

                    Point point = (Point) g;
                    Coordinate coord = point.getCoordinates();
                    ContentValues values = new ContentValues();
                    // An empty or missing placemark name falls back to "POI" plus the run-wide
                    // point count.
                    String name = (placemark.getName() != null && !placemark.getName().isEmpty())?placemark.getName():"POI" + pointIndex;
                    values.put("name",name);
                    if (placemark.getTimePrimitive() != null) {
                        String whenStr = ((TimeStamp) placemark.getTimePrimitive()).getWhen();
                        // A KML instant of the form "yyyy-MM-ddTHH:mm:ssZ" is stored as
                        // "yyyy-MM-dd HH:mm:ss". The time primitive is assumed to be a TimeStamp.
                        if (whenStr.length() > 0) {
                            // drop the trailing 'Z' and turn "dateTtime" into "date time"
                            String[] whenArr = whenStr.substring(0, whenStr.length() - 1).split("T");
                            values.put("stamp", whenArr[0] + " " + whenArr[1]);
                        }
                    }
                    values.put("latitude", coord.getLatitude());
                    values.put("longitude", coord.getLongitude());
                    if (placemark.getDescription() != null) {

                        // notes are the description text before an embedded image; the image file name follows "files/"
                        values.put("notes", (placemark.getDescription().indexOf("<img") == -1) ? placemark.getDescription() : placemark.getDescription().substring(0, placemark.getDescription().indexOf("<img")));
                        // The image name is taken only when ".jpg" appears at or after the end of
                        // "files/": a description such as "Note<img src='files/pic.jpg'>" gives
                        // notes "Note" and imagefile "pic".
                        if (placemark.getDescription().indexOf("<img") != -1 && placemark.getDescription().indexOf("files/") != -1 && placemark.getDescription().indexOf(".jpg") >= placemark.getDescription().indexOf("files/") + 6) {
                            values.put("imagefile", placemark.getDescription().substring(placemark.getDescription().indexOf("files/") + 6, placemark.getDescription().indexOf(".jpg")).trim());
                        }
                    }
                    // substring(1) drops the first character of the style URL, so "#flag" becomes
                    // icon "flag"; without a style URL the icon is "marker".
                    values.put("icon", (placemark.getStyleUrl() != null) ? placemark.getStyleUrl().substring(1) : "marker");
                    values.put("owner", ownerEmail);
                    values.put("scope",scope);
                    values.put("backup_id", backupId);
                    values.put("showing", 0);
                    getApplicationContext().getContentResolver().insert(IbcProvider.WAYPOINT_URI, values);

                } else if (lines && g.getClass() == LineString.class) {
                    lineIndex++;
                    LineString line = (LineString) g;
                    ContentValues values = new ContentValues();
                    String name = (placemark.getName() != null && !placemark.getName().isEmpty())?placemark.getName():"Track" + lineIndex;
                    values.put("name", name);
                    String whenStr = null;
                    if (placemark.getTimePrimitive() != null) {
                        whenStr = ((TimeStamp) placemark.getTimePrimitive()).getWhen();
                        if (whenStr.length() > 0) {
                            String[] whenArr = whenStr.substring(0, whenStr.length() - 1).split("T");
                            values.put("stamp_ini", whenArr[0] + " " + whenArr[1]);
                        }



                    }
                    values.put("owner", ownerEmail);
                    values.put("scope",scope);
                    values.put("backup_id", backupId);
                    values.put("showing",0);
                    Uri trackUri = getApplicationContext().getContentResolver().insert(IbcProvider.TRACK_URI, values);
                    // The track row is inserted first because its id, the last segment of the
                    // returned Uri, has to be written into every trackpoint row.
                    int trackingId = Integer.parseInt(trackUri.getLastPathSegment());
                    Coordinates coords = line.getCoordinates();
                    Coordinate prevCoord = null;
                    Double totalLength = 0.0d;
                    // endStamp starts as the raw KML value and is replaced by the converted form
                    // inside the loop. Every trackpoint gets the placemark's single timestamp.
                    String endStamp = whenStr;
                    for (Coordinate coord : coords.getList()) {
                        ContentValues pvalues = new ContentValues();
                        pvalues.put("latitude", coord.getLatitude());
                        pvalues.put("longitude", coord.getLongitude());
                        pvalues.put("track_id", trackingId);
                        pvalues.put("speed", 0);
                        if (whenStr != null && whenStr.length() > 0) {

                            String[] whenArr = whenStr.substring(0, whenStr.length() - 1).split("T");
                            endStamp = whenArr[0] + " " + whenArr[1];
                            pvalues.put("stamp", endStamp);
                        }
                        // The first point's span is 0, and each later one stores its distance from
                        // the previous coordinate and adds it to the total. For example, spans of
                        // 120.4 and 80.3 give a stored length of Math.round(200.7) = 201.
                        if (prevCoord == null) {
                            pvalues.put("span_length", 0);
                        } else {
                            double distance = MapUtils.distanceBetween(prevCoord.getLatitude(), prevCoord.getLongitude(),coord.getLatitude(), coord.getLongitude());
                            pvalues.put("span_length", distance);
                            totalLength += distance;
                        }
                        prevCoord = coord;
                        getApplicationContext().getContentResolver().insert(IbcProvider.TRACKPOINT_URI, pvalues);
                    }
                    // Once all points are inserted, the track row is updated with the end stamp
                    // and the rounded total length.
                    ContentValues tvalues = new ContentValues();
                    tvalues.put("stamp_end", endStamp);
                    tvalues.put("length", Math.round(totalLength));
                    getApplicationContext().getContentResolver().update(trackUri, tvalues, null, null);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Only hands the stop signal to the superclass; an import that is running is not interrupted
     * here.
     */
    @Override
    public void onStopped() {
        super.onStopped();
    }
}
