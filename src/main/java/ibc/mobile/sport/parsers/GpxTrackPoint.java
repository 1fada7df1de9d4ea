/*
 * Extends LocationPoint with a long time value, settable only within this package.
 */
package ibc.mobile.sport.parsers;

public class GpxTrackPoint extends LocationPoint{
	private long mTime;	
	
	void setTime(long time) {
		this.mTime = time;
	}

	public long getTime() {
		return mTime;
	}

}
