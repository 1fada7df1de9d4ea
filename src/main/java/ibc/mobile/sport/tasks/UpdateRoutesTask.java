/*
 * Imports a GPX file in the background and stores its routes through the app's content provider.
 * The source Uri is copied into the external cache under a time-prefixed name, and that copy is
 * parsed. When route import is on and the file has routes, each route row is inserted, followed by
 * its points in order. Each point's insert Uri is kept so the next point can write the distance
 * and bearing between them back onto the previous row. With custom 0, routes whose custom column
 * is NULL are deleted first, along with their points.
 */
package ibc.mobile.sport.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.widget.Toast;

import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.parsers.GpxParser;
import ibc.mobile.sport.parsers.GpxRoutePoint;
import ibc.mobile.sport.utils.MapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.mapsforge.core.model.LatLong;

public class UpdateRoutesTask extends AsyncTask<Uri, Void, Boolean> {
    private Context context;
    /**
     * Flags taken from the constructor's value1, value2 and value3, in that order.
     */
    private boolean wpt;
    private boolean tck;
    private boolean rte;
    /**
     * 0 deletes non-custom routes before importing, 1 stores custom = 1 on each new route, and any
     * other value does neither.
     */
    private int custom;
    /**
     * Local copy of the imported file, set during doInBackground.
     */
    private File dstFile;

    public UpdateRoutesTask(Context context, int custom, boolean value1, boolean value2, boolean value3) {
        this.context = context;
        this.custom =  custom;
        this.wpt =  value1;
        this.tck =  value2;
        this.rte =  value3;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Uri... params) {
        try {
            String dateFormatPattern = "yyyy-MM-dd HH:mm:ss";
            // Only the first Uri is read. An empty call throws here, and the catch turns that into
            // false.
            Uri uri = params[0];
            String gpxName = getFilePathFromUri(context, uri);
            InputStream is = context.getContentResolver().openInputStream(uri);
            SimpleDateFormat df = new SimpleDateFormat("HHmmss");
            Date now = new Date();
            // At 14:30:05 the prefix is "143005", so "route.gpx" becomes "143005_route.gpx". The
            // same name imported twice in one second reuses the same cache file.
            String hhmmss = df.format(now);
            // Solo el nombre del archivo, sin directorios
            gpxName = hhmmss + "_" + new File(gpxName).getName();
            dstFile = new File(context.getExternalCacheDir() , gpxName);
            OutputStream os = null;
            try {
                os = new FileOutputStream(dstFile);
                IOUtils.copy(is, os);
                is.close();
                os.close();
            } finally {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(os);
            }
            // Parses the cached copy by path, because the provider stream has already been
            // consumed and closed.
            GpxParser gpxParser = new GpxParser(dstFile.getAbsolutePath());
            if (gpxParser.parse()) {
                if (tck) {
                    gpxParser.getTracks().size();
                }

                if (rte &&  gpxParser.getRoutes().size()>0) {
                    // Limpiar las rutas no personalizadas
                    if (custom==0) {
                        // Route ids are read first because points refer to routes through
                        // route_id. Their points are deleted before the routes themselves are
                        // deleted.
                        Cursor c = context.getContentResolver().query(IbcProvider.ROUTE_URI, new String[]{"_id"}, "custom IS NULL", null, null);
                        if (c != null) {
                            c.moveToFirst();
                            while (!c.isAfterLast()) {
                                Integer r_id = c.getInt(c.getColumnIndexOrThrow("_id"));
                                context.getContentResolver().delete(IbcProvider.ROUTEPOINT_URI, "route_id = ?", new String[]{r_id.toString()});
                                c.moveToNext();
                            }
                            c.close();
                        }
                        context.getContentResolver().delete(IbcProvider.ROUTE_URI, "custom IS NULL", null);
                    }
                    // Crear las rutas
                    for (GpxParser.Route rte : gpxParser.getRoutes()) {
                        ContentValues value = new ContentValues();
                        value.put("name", rte.getName());
                        value.put("showing", 0);
                        // Point times are multiplied by 1000L, so they are read as seconds while
                        // Date expects milliseconds, and the multiplication is done in long.
                        value.put("stamp_ini", new SimpleDateFormat(dateFormatPattern).format(new Date(rte.getFirstPointTime()*1000L)));
                        value.put("stamp_end", new SimpleDateFormat(dateFormatPattern).format(new Date(rte.getLastPointTime()*1000L)));
                        if (custom==1) {
                            value.put("custom", custom);
                        }
                        Uri routeUri = context.getContentResolver().insert(IbcProvider.ROUTE_URI, value);
                        List<GpxRoutePoint> rtePoints = rte.getPoints();
                        // A value of -1 marks "no previous point" for the first point of each
                        // route.
                        double distance = -1;
                        float bearing_prev = -1;
                        LatLong newLatLong;
                        LatLong oldLatLong = null;
                        Uri prevRpUri = null;
                        for (GpxRoutePoint waypoint : rtePoints) {
                            ContentValues values = new ContentValues();
                            values.put("name", waypoint.getName());
                            values.put("latitude", waypoint.getLatitude());
                            values.put("longitude", waypoint.getLongitude());
                            // The new route's id is the last path segment of the Uri returned by
                            // the route insert.
                            values.put("route_id", routeUri.getLastPathSegment());

                            // From the second point on, the leg from the previous point is
                            // measured, and the result is written back onto that point's row.
                            if (oldLatLong != null) {
                                // Calculo la distancia y el acimut del punto previo al nuevo punto de la ruta
                                distance = MapUtils.distanceBetween(oldLatLong.latitude, oldLatLong.longitude, waypoint.getLatitude(), waypoint.getLongitude());
                                bearing_prev = MapUtils.bearingBetween(oldLatLong.latitude, oldLatLong.longitude, waypoint.getLatitude(), waypoint.getLongitude());

                                // Actualizar el waypoint previo
                                ContentValues values_next = new ContentValues();
                                values_next.put("distance_next", distance);
                                values_next.put("bearing_next", bearing_prev);

                                context.getContentResolver().update(prevRpUri, values_next, null, null);
                            }

                            newLatLong = new LatLong(waypoint.getLatitude(), waypoint.getLongitude());
                            oldLatLong = newLatLong;

                            // Atributos
                            values.put("distance_next", distance);
                            // span_length keeps the leg arriving at this point. distance_next
                            // starts with the same value and is replaced by the next iteration's
                            // update, so only the last point keeps it.
                            values.put("span_length", distance);
                            values.put("bearing_prev", bearing_prev);
                            // Stays -1 unless a following point updates it.
                            values.put("bearing_next", -1);

                            // El punto actual lo convierto en previo
                            // Guardar el puntero del waypoint previo
                            prevRpUri = context.getContentResolver().insert(IbcProvider.ROUTEPOINT_URI, values);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, whether I/O, parse or provider, ends the task with false. Rows already
            // inserted are not removed here.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Toast.makeText(context, "Rutas cargadas!", Toast.LENGTH_SHORT).show();
    }

    /**
     * For content Uris, the provider's display name is used; otherwise, or when no row comes back,
     * the whole Uri string is returned. The caller then keeps only the last path part.
     */
    private String getFilePathFromUri(Context context, Uri uri) {
        String result = null;
        if ("content".equals(uri.getScheme())) {
            String[] projection = { DocumentsContract.Document.COLUMN_DISPLAY_NAME }; // Proyección para obtener el nombre del archivo
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                    result = cursor.getString(columnIndex);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (result == null) {
            result = uri.toString(); // Si falla, usar la URI tal cual
        }

        return result;
    }
}
