package ibc.mobile.sport.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.jhlabs.map.Point2D;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Geodesia sobre la esfera (distancias en metros, rumbos en grados) y utilidades de dibujo del mapa.
 */
public final class MapUtils {

    // Radio medio de la Tierra en metros
    public static final double EARTH_RADIUS = 6371008.8;
    // Radio del esferoide de la proyección EPSG:3857
    private static final double MERCATOR_RADIUS = 6378137.0;

    private MapUtils() {
    }

    // Distancia ortodrómica (haversine) en metros
    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = Math.toRadians(lat2 - lat1);
        double dLambda = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // Rumbo inicial del punto 1 al punto 2, en grados de 0 a 360
    public static float bearingBetween(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLambda = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
        double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
        return (float) bearing;
    }

    // Punto alcanzado desde start navegando distance metros con rumbo bearing (grados)
    public static LatLong getDestinationPoint(LatLong start, double bearing, double distance) {
        double delta = distance / EARTH_RADIUS;
        double theta = Math.toRadians(bearing);
        double phi1 = Math.toRadians(start.latitude);
        double lambda1 = Math.toRadians(start.longitude);
        double phi2 = Math.asin(Math.sin(phi1) * Math.cos(delta)
                + Math.cos(phi1) * Math.sin(delta) * Math.cos(theta));
        double lambda2 = lambda1 + Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(phi1),
                Math.cos(delta) - Math.sin(phi1) * Math.sin(phi2));
        double lon = (Math.toDegrees(lambda2) + 540) % 360 - 180;
        return new LatLong(Math.toDegrees(phi2), lon);
    }

    // Rumbo recíproco: 90 da 270, 270 da 90
    public static double invertCourse(double course) {
        double inverse = course - 180;
        if (inverse < 0) {
            inverse += 360;
        }
        return inverse;
    }

    // Valor más repetido del arreglo (ante empate, el primero que alcanza la cuenta máxima)
    public static int mode(int[] values) {
        int modeValue = values.length > 0 ? values[0] : 0;
        int maxCount = 0;
        for (int i = 0; i < values.length; i++) {
            int count = 0;
            for (int j = 0; j < values.length; j++) {
                if (values[j] == values[i]) count++;
            }
            if (count > maxCount) {
                maxCount = count;
                modeValue = values[i];
            }
        }
        return modeValue;
    }

    // Proyección esférica de Mercator (EPSG:3857, "Google"): x = este, y = norte, en metros
    public static Point2D.Double googleProjectedPoint(double latitude, double longitude) {
        double x = MERCATOR_RADIUS * Math.toRadians(longitude);
        double y = MERCATOR_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
        return new Point2D.Double(x, y);
    }

    /**
     * Contorno del casco alrededor de la antena GPS (position): proa en punta hacia heading, con las
     * distancias AIS a proa, estribor, popa y babor en metros.
     */
    public static List<LatLong> getBoatVertices(LatLong position, double heading, double toBow,
                                                double toStarboard, double toStern, double toPort) {
        double length = toBow + toStern;
        double shoulder = toBow - length * 0.2;
        // (avance, lateral a estribor) en metros respecto de la antena
        double[][] hull = new double[][]{
                {toBow, (toStarboard - toPort) / 2},
                {shoulder, toStarboard},
                {-toStern, toStarboard},
                {-toStern, -toPort},
                {shoulder, -toPort}
        };
        List<LatLong> vertices = new ArrayList<>();
        for (double[] v : hull) {
            double dist = Math.hypot(v[0], v[1]);
            double brg = heading + Math.toDegrees(Math.atan2(v[1], v[0]));
            vertices.add(getDestinationPoint(position, brg, dist));
        }
        return vertices;
    }

    public static Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    // Multiplica la opacidad del color por factor
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    // Dibuja la vista (sin padre) en un bitmap de mapsforge, a su tamaño natural
    public static Bitmap viewToBitmap(Context context, View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                view.getMeasuredWidth(), view.getMeasuredHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(context.getResources(), bitmap));
    }
}
