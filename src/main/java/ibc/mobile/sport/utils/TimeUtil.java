package ibc.mobile.sport.utils;

import java.util.Locale;

/**
 * Formato de tiempos.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    // Horas decimales a "hh:mm:ss" (truncando), p. ej. 1.5 da "01:30:00"
    public static String formatDecimalHours(Double hours) {
        long h = (long) hours.doubleValue();
        double decMinutes = (hours - h) * 60;
        long m = (long) decMinutes;
        long s = (long) ((decMinutes - m) * 60);
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }
}
