/*
 * Listener interface with a single onNmeaLocationChange method that receives an NmeaLocationEvent.
 */
package ibc.mobile.sport.parsers;

import java.util.EventListener;

public interface NmeaLocationListener extends EventListener {
	public void onNmeaLocationChange(NmeaLocationEvent event);
}
