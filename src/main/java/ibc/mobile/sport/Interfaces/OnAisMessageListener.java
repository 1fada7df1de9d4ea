package ibc.mobile.sport.Interfaces;

import net.sf.marineapi.ais.message.AISMessage;

/**
 * Interfaz para procesar mensajes AIS.
 */

public interface OnAisMessageListener {

    /**
     * Each decoded AIS message arrives with the identifier of its source.
     */
    void onAisMessage(String sourceId, AISMessage msg);
}
