/*
 * Callback contract that hands one parsed NMEA sentence to a receiver.
 */
package ibc.mobile.sport.Interfaces;

import net.sf.marineapi.nmea.sentence.Sentence;

public interface OnNmeaSentenceListener {

    void onNmeaSentence(Sentence sentence);
}
