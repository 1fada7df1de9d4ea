package ibc.mobile.sport.utils;

import java.math.BigDecimal;
import java.text.Normalizer;

/**
 * Turns bearings, distances, speeds and times into display strings, and strips file names down to
 * safe characters. The numeric formatters return an empty string for out-of-range or NaN input.
 */
public final class FormatUtils {

    public static String formatBearing(double bearing) {

        // 511 and negatives give "". NaN also fails bearing >= 0. 359.6 prints as "360°".
        if (bearing == 511 || !(bearing >= 0)) {
            return "";
        }

        return  Integer.toString((int)Math.round(bearing)) + "\u00B0";
    }

    public static String formatDistance(double distance, String unit) {
        if (distance == Double.MAX_VALUE || !(distance >= 0)) {
            return "";
        }

        String distanceFormat = "";

        // unit is compared with "KN", so a null unit throws. Every other value selects metric.
        if (unit.equals("KN")) {
            if (distance < 1852) {
                // distance in meters
                distanceFormat = Integer.toString((int)Math.round(distance)) + "m";
            } else {
                // distance in nautic miles
                BigDecimal bDistance = new BigDecimal((distance / 1852));
                // 2500 m gives 1.349…, which rounds to "1.3nm".
                bDistance = bDistance.setScale(1, BigDecimal.ROUND_HALF_UP);

                distanceFormat = bDistance.toString() + "nm";
            }
        } else {
            if (distance < 1000) {
                // distance in meters
                distanceFormat = Integer.toString((int)Math.round(distance)) + "m";
            } else {
                // distance in km
                BigDecimal bDistance = new BigDecimal((distance / 1000));
                // 1234 m gives "1.2km".
                bDistance = bDistance.setScale(1, BigDecimal.ROUND_HALF_UP);

                distanceFormat = bDistance.toString() + "km";
            }
        }

        return distanceFormat;
    }

    public static String formatSpeed(double speed, String unit) {
        if (speed == Double.MAX_VALUE || !(speed >= 0)) {
            return "";
        }

        String speedFormat = "";

        if (unit.equals("KN")) {
            // speed in knots
            BigDecimal bSpeed = new BigDecimal(speed);
            bSpeed = bSpeed.setScale(1, BigDecimal.ROUND_HALF_UP);

            speedFormat = bSpeed.toString() + "kn";
        } else {
            // speed in km/h
            BigDecimal bSpeed = new BigDecimal(1852 * speed / 1000);
            bSpeed = bSpeed.setScale(1, BigDecimal.ROUND_HALF_UP);

            speedFormat = bSpeed.toString() + "km/h";
        }

        return speedFormat;
    }


    public static String secondsToHMS(double seconds) {
        // The integer part is used as hours and the fraction as minutes and seconds, so 1.5 gives
        // "01:30:00".
        long horas = (long) seconds;
        double decmin = (seconds - horas) * 60;
        long minutos = (long) decmin;
        double decseg = (decmin - minutos) * 60;
        long segundos = (long) decseg;

        // Formatear la hora en el formato hh:mm:ss
        return String.format("%02d:%02d:%02d", (int) horas, (int) minutos, (int) segundos);
    }

    public static String sanitizeFileName(String input) {
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFD);
        // NFD splits accents from letters so they can be dropped, then other characters become
        // underscores: "Ruta Año.gpx" gives "Ruta_Ano.gpx".
        return normalized.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").replaceAll("[^a-zA-Z0-9-_\\.]", "_");
    }
}
