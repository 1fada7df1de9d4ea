package ibc.mobile.sport.Interfaces;

/**
 * Interfaz para obtener el MMSI.
 */

public interface MmsiInterface {

    /**
     * Returned as a primitive int, so there is no null value.
     */
    int getMmsi();
}
