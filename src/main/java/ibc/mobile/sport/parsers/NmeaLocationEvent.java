/*
 * An EventObject holding only its source, the argument type of NmeaLocationListener callbacks.
 */
package ibc.mobile.sport.parsers;

import java.util.EventObject;

public class NmeaLocationEvent extends EventObject {
	public NmeaLocationEvent(Object source) {
		super(source);
	}
}
