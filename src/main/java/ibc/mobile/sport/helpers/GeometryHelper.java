package ibc.mobile.sport.helpers;

/**
 * Geometría plana (coordenadas de pantalla).
 */
public class GeometryHelper {

    // Distancia del punto P al segmento AB, en las mismas unidades que las coordenadas
    public static double distanceSegmentPoint(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double len2 = dx * dx + dy * dy;
        double t = 0;
        if (len2 > 0) {
            // Proyección de P sobre la recta AB, limitada a los extremos del segmento
            t = ((px - ax) * dx + (py - ay) * dy) / len2;
            t = Math.max(0, Math.min(1, t));
        }
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }
}
