package ibc.mobile.sport.utils;

import java.util.Locale;

/**
 * Grados decimales <-> grados y minutos decimales. El índice de hemisferio es 0 para N/E
 * (positivo) y 1 para S/W (negativo), igual que las listas lat_/lon_hemisphere_array.
 */
public final class LatLonFormat {

    public static final int HEMISPHERE_POSITIVE = 0;
    public static final int HEMISPHERE_NEGATIVE = 1;

    private LatLonFormat() {
    }

    // [0] grados enteros (sin signo), [1] minutos decimales, [2] índice de hemisferio
    public static double[] toGMArray(double decimalDegrees) {
        double abs = Math.abs(decimalDegrees);
        double degrees = Math.floor(abs);
        double minutes = (abs - degrees) * 60;
        return new double[]{degrees, minutes, decimalDegrees < 0 ? HEMISPHERE_NEGATIVE : HEMISPHERE_POSITIVE};
    }

    public static double toDD(double degrees, double minutes, int hemisphere) {
        double dd = Math.abs(degrees) + minutes / 60;
        return hemisphere == HEMISPHERE_NEGATIVE ? -dd : dd;
    }

    // Grados y minutos sin signo ni letra, p. ej. 34°36.123'
    public static String toGM(double decimalDegrees) {
        double abs = Math.abs(decimalDegrees);
        int degrees = (int) abs;
        double minutes = Math.round((abs - degrees) * 60 * 1000) / 1000.0;
        if (minutes >= 60) {
            degrees++;
            minutes -= 60;
        }
        return String.format(Locale.US, "%d\u00B0%06.3f'", degrees, minutes);
    }

    public static String getLatitudeHemisphere(double latitude) {
        return latitude < 0 ? "S" : "N";
    }

    public static String getLongitudeHemisphere(double longitude) {
        return longitude < 0 ? "W" : "E";
    }
}
