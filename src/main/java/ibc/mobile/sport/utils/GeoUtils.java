package ibc.mobile.sport.utils;

/**
 * Cálculos de navegación sobre la esfera.
 */
public final class GeoUtils {

    private GeoUtils() {
    }

    /**
     * Error transversal (metros) respecto de la derrota que llega al destino con rumbo refCourse,
     * dada la distancia (metros) y la marcación (grados) al destino. Positivo: el destino queda a
     * estribor de la derrota (el barco está a babor de ella).
     */
    public static double xtk(double goalDistance, double refCourse, double goalBearing) {
        double delta = goalDistance / MapUtils.EARTH_RADIUS;
        double angle = Math.toRadians(goalBearing - refCourse);
        return Math.asin(Math.sin(delta) * Math.sin(angle)) * MapUtils.EARTH_RADIUS;
    }
}
