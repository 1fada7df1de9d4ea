/*
 * Computes how long a base mover travels, and how far, before it meets or overtakes a remote
 * mover. Callers set the type and both speeds with setParameters before calling
 * calcTimeAndDistance, which reads them and stores time and distance for the getters. setCoords
 * stores a position separately and does not feed the calculation.
 */
package ibc.mobile.sport.routing;

public class MeetingPoint{
		
	public DistancePoint basePoint;
	public DistancePoint endPoint;
	public double baseSpeed;
	public double remoteSpeed;
	public double time;
	public double distance;
	public double longitude;
	public double latitude;
	public int type;
	
	public static final double MEETING_DISTANCE_BUFFER = 1000;
	public static final int MEETING = 0;
	public static final int OVERTAKE = 1;
	
	public void setParameters(int type, double baseSpeed, double remoteSpeed){
		this.type = type;
		this.baseSpeed = baseSpeed;
		this.remoteSpeed = remoteSpeed;
	}
	
	/**
	 * For MEETING the closing speed is the sum of both speeds, otherwise their difference. With
	 * speeds 3 and 2 and partialDistance 9260, MEETING gives time 9260/(5*1852) = 1 and distance
	 * 3*1852*1 = 5556.
	 */
	public void calcTimeAndDistance(double partialDistance){
		if(this.type == MEETING){
			this.time = partialDistance / ((this.baseSpeed + this.remoteSpeed) * 1852 ); 			
		} else {
			this.time = partialDistance / ((this.baseSpeed - this.remoteSpeed) * 1852 );
		}
		this.distance = this.baseSpeed * 1852 * this.time;
	}
	
	public void setCoords(double latitude,double longitude){
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public double getDistance(){
		return this.distance;
	}
	
	public double getTime(){
		return this.time;
	}
	
	public int getType(){
		return this.type;
	}
	
	
	
}
