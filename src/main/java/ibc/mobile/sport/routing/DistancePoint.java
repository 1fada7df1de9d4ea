/*
 * Holds a geographic position with a partial distance value and a name; the three-argument
 * constructor sets the name to an empty string, not null.
 */
package ibc.mobile.sport.routing;

public class DistancePoint{
	public double latitude;
	public double longitude;
	public double partialDist;
	public String name;
	
	public DistancePoint (double lat,double lon,double dist){
		this.name = "";
		this.latitude = lat;
		this.longitude = lon;
		this.partialDist = dist;
	}
	
	public DistancePoint(String name,double lat,double lon,double dist){
		this.name = name;
		this.latitude = lat;
		this.longitude = lon;
		this.partialDist = dist;
	}

}
