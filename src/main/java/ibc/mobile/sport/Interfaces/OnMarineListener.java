package ibc.mobile.sport.Interfaces;

import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.nmea.sentence.Sentence;

/**
 * Interfaz para procesar sentencias NMEA y mensajes AIS.
 */

public interface OnMarineListener {

    void onNmeaSentence(Sentence s);

    /**
     * One listener receives both NMEA sentences and AIS messages.
     */
    void onAisMessage(String sourceId, AISMessage msg);
}
