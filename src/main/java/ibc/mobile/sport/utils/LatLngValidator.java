package ibc.mobile.sport.utils;

/**
 * Coordenadas válidas: latitud en [-90, 90] y longitud en [-180, 180]. Los centinelas 91/181
 * ("sin posición") y NaN no pasan.
 */
public final class LatLngValidator {

    private LatLngValidator() {
    }

    public static boolean validate(double latitude, double longitude) {
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }
}
