/*
 * Extends LocationPoint with a name and a long time value, both settable only within this package.
 */
package ibc.mobile.sport.parsers;

public class GpxRoutePoint extends LocationPoint{
    private String mName;
    private long mTime;	
	
	void setName(String name) {
		this.mName = name;
	}

	public String getName() {
		return mName;
	}
	
	void setTime(long time) {
		this.mTime = time;
	}

	public long getTime() {
		return mTime;
	}    

}
