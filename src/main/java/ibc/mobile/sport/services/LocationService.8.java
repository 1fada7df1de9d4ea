package ibc.mobile.sport.services;
import android.app.Service;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineSegment;
import ibc.mobile.sport.Interfaces.OnMarineListener;
import ibc.mobile.sport.models.AisVesselModel;
import ibc.mobile.sport.parsers.NmeaLocationListener;
import ibc.mobile.sport.routing.DistancePoint;
import ibc.mobile.sport.routing.MeetingPoint;
import ibc.mobile.sport.routing.RoutingPoint;
import ibc.mobile.sport.utils.MapUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.mapsforge.core.model.LatLong;

public class LocationService extends Service implements OnMarineListener, OnlineAisManager.OnlineAisListener,NmeaLocationListener {

	public MeetingPoint calcMeetingOvertakePoint(Integer mmsi) {
		MeetingPoint mp=new MeetingPoint();
		try {
			//GET VESSEL SELECTED & AIS FEATURES
			AisVesselModel vessel=getAisMap().get(mmsi);

			//NO VESSEL, NOT ROUTING OR VESSEL WITHOUT POSITION: EMPTY MEETING POINT
			if (vessel==null || !isRouting() || vessel.latitude==91d || vessel.longitude==181) return mp;

			//GET ROUTING INFO AND SET VESSELPOINT IN PROJECTED COORDS
			Projection projection=ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:3857");

			//1st. GET THE NEAREST ROUTING POINT TO VESSEL 
			double minDist=java.lang.Double.MAX_VALUE;
			int minIndex=-1;
			for (int i=0;i<routingList.size();i++) {
				RoutingPoint entry=routingList.get(i);
				double distPoint=MapUtils.distanceBetween(vessel.latitude, vessel.longitude, entry.point.latitude, entry.point.longitude);
				// The i==0 test makes sure the first point is taken even if every distance is NaN.
				// An empty list leaves minIndex at -1, so get throws and the method returns null.
				if (i==0 || distPoint<minDist) {
					minDist=distPoint;minIndex=i;
				}
			}

			//2nd. PROJECT ORIGIN, VESSEL AND SELF POINTS
			RoutingPoint rEntry=routingList.get(minIndex);
			// Point2D takes x=longitude, y=latitude, the reverse of the lat/lon order used
			// elsewhere.
			Point2D.Double point=projection.transform(new Point2D.Double( rEntry.point.longitude, rEntry.point.latitude), new Point2D.Double(0,0));
			Coordinate originCoord=new Coordinate(point.x,point.y);
			point=projection.transform(new Point2D.Double( vessel.longitude, vessel.latitude), new Point2D.Double(0,0));
			Coordinate vesselCoord=new Coordinate(point.x,point.y);
			point=MapUtils.googleProjectedPoint(getLatitude(),getLongitude());
			Coordinate selfCoord=new Coordinate(point.x,point.y);

			//vessel distance to the arm ending at the origin point
			double prevDist=java.lang.Double.MAX_VALUE;
			LineSegment prevSegment=null;

			//vessel distance to the arm starting at the origin point
			double nextDist=java.lang.Double.MAX_VALUE;
			LineSegment nextSegment=null;

			//1st COMPARE VESSEL TO PREV ORIGIN POINT SEGMENT
			if (rEntry.index>0) {
				Coordinate auxseg=new Coordinate();
				RoutingPoint basePoint=getRoutingList().get(rEntry.index-1);
				point=projection.transform(new Point2D.Double(basePoint.point.longitude,basePoint.point.latitude), new Point2D.Double(0,0));
				auxseg.x=point.x;auxseg.y=point.y;
				prevSegment=new LineSegment(auxseg,originCoord);
				prevDist=prevSegment.distance(vesselCoord);
			}

			//2nd COMPARE VESSEL TO NEXT ORIGIN POINT SEGMENT
			if (rEntry.index+1!=getRoutingList().size()) {
				Coordinate auxseg=new Coordinate();
				RoutingPoint nextPoint=getRoutingList().get(rEntry.index+1);
				point=projection.transform(new Point2D.Double(nextPoint.point.longitude, nextPoint.point.latitude), new Point2D.Double(0,0));
				auxseg.x=point.x;auxseg.y=point.y;
				nextSegment=new LineSegment(originCoord,auxseg);
				nextDist=nextSegment.distance(vesselCoord);
			}

			double rcourse=rEntry.course;
			// rEntry.index is used as the point's position in the list, so each RoutingPoint's
			// index must match its place in routingList.
			int rindex=rEntry.index;
			// The vessel must lie within 1000 projected units of at least one arm at the nearest
			// point. Web Mercator units stretch away from the equator. A single-point route leaves
			// both distances at MAX_VALUE and always fails here.
			if (nextDist>1000 && prevDist>1000) throw new Exception("ROUT DISTANCE BUFFER EXCEDEED");

			final List<DistancePoint> coordList=new ArrayList<DistancePoint>();
			final List<DistancePoint> exceedList=new ArrayList<DistancePoint>();
			//ARM WHERE THE VESSEL IS
			double arcourse;
			int arcindex;
			Coordinate finpoint;
			// A tie, or the last route point (no next arm), selects the previous arm. At the first
			// point prevDist stays MAX_VALUE, so the next arm wins.
			if (nextDist<prevDist) {
				arcourse=rEntry.course;
				arcindex=rEntry.index;
				finpoint=nextSegment.closestPoint(vesselCoord);
			}
			else {
				arcourse=rEntry.prevcourse;
				arcindex=rEntry.index-1;
				finpoint=prevSegment.closestPoint(vesselCoord);	
			}

			double ainvertCourse=MapUtils.invertCourse(arcourse);
			// vinf is true when the vessel's course is nearer the reversed arm course than the arm
			// course, meaning it sails against the route; a tie also counts as reversed. The
			// courses are compared by plain difference, without wrapping past 360.
			boolean vinf=(Math.abs(arcourse-vessel.course)<Math.abs(ainvertCourse-vessel.course))?false:true;

			//CALC EXCEDING TRACTS
			if (arcindex<getRouteIndex()-1) { 
				// The vessel is on an arm already behind me. Only a vessel following the route and
				// at least as fast as me can reach me, so this is an overtake of me (type 1).
				if (vinf) throw new Exception("ROU NO MEETING POINT");

				if (getSpeed()<=vessel.speed) {
					mp.setParameters(1, vessel.speed, getSpeed());

					//1st: from AIS point to ME
					double aisPointY=vessel.latitude;
					double aisPointX=vessel.longitude;
					DistancePoint vPoint=new DistancePoint(aisPointY,aisPointX,0);
					coordList.add(vPoint);

					for (int pindex=arcindex+1;pindex<getRouteIndex();pindex++) {
						RoutingPoint routPoint = routingList.get(pindex);
						DistancePoint rPoint=new DistancePoint(routPoint.name,routPoint.point.latitude,routPoint.point.longitude,vPoint.partialDist+MapUtils.distanceBetween(vPoint.latitude,vPoint.longitude,routPoint.point.latitude,routPoint.point.longitude));
						coordList.add(rPoint);
						vPoint=rPoint;rPoint=null;
					} 
					DistancePoint rPoint=new DistancePoint(getLatitude(),getLongitude(),vPoint.partialDist+MapUtils.distanceBetween(vPoint.latitude,vPoint.longitude,getLatitude(),getLongitude()));
					coordList.add(rPoint);

					//2nd: from my next route point to the END of the route
					for (int pindex=getRouteIndex();pindex<routingList.size();pindex++) {
						RoutingPoint routPoint = routingList.get(pindex);
						rPoint=new DistancePoint(routPoint.name,routPoint.point.latitude,routPoint.point.longitude,vPoint.partialDist+MapUtils.distanceBetween(vPoint.latitude,vPoint.longitude,routPoint.point.latitude,routPoint.point.longitude));
						exceedList.add(rPoint);
						vPoint=rPoint;rPoint=null;
					}
				}
				else {
					throw new Exception("ROU NO OVERTAKING POINT FROM VESSEL");
				}
			}
			else {
				// The vessel shares my current arm. The goal distances decide which of us is
				// ahead.
				if (arcindex==getRouteIndex()-1) {
					double selfDistArm=MapUtils.distanceBetween(getLatitude(),getLongitude(),getGoalLatitude(),getGoalLongitude());
					double goalDistArm=MapUtils.distanceBetween(vessel.latitude,vessel.longitude,getGoalLatitude(),getGoalLongitude());

					if (selfDistArm<goalDistArm) {
						if (vinf) throw new Exception("ROU NO MEETING POINT ON SAME ARM");
						else if (getSpeed()>vessel.speed) throw new Exception("ROU NO OVERTAKING POINT FROM VESSEL ON SAME ARM");
						else {			

							mp.setParameters(1, vessel.speed, getSpeed());

							RoutingPoint routPoint = routingList.get(arcindex);
							DistancePoint rPoint=new DistancePoint(routPoint.name,vessel.latitude,vessel.longitude,0d);
							coordList.add(rPoint);

							routPoint = routingList.get(getRouteIndex());
							rPoint=new DistancePoint(routPoint.name,getLatitude(),getLongitude(),MapUtils.distanceBetween(vessel.latitude,vessel.longitude,getLatitude(),getLongitude()));
							coordList.add(rPoint);

							// This exceed list restarts at the vessel with distance 0. Overtake
							// distances here count from the vessel, not from the start of
							// coordList.
							rPoint=new DistancePoint(vessel.latitude,vessel.longitude,0);
							exceedList.add(rPoint);

							//from the vessel to the END of the route
							for (int pindex=getRouteIndex();pindex<routingList.size();pindex++) {
								routPoint = routingList.get(pindex);
								rPoint=new DistancePoint(routPoint.name,routPoint.point.latitude,routPoint.point.longitude,rPoint.partialDist+MapUtils.distanceBetween(rPoint.latitude,rPoint.longitude,routPoint.point.latitude,routPoint.point.longitude));
								exceedList.add(rPoint);
							}
						}
					}

					else {
						if (vinf) {
							mp.setParameters(0, getSpeed(), vessel.speed);

							RoutingPoint routPoint = routingList.get(arcindex);
							DistancePoint rPoint=new DistancePoint(routPoint.name,getLatitude(),getLongitude(),0d);
							coordList.add(rPoint);

							routPoint = routingList.get(getRouteIndex());
							rPoint=new DistancePoint(routPoint.name,vessel.latitude,vessel.longitude,MapUtils.distanceBetween(getLatitude(),getLongitude(),vessel.latitude,vessel.longitude));
							coordList.add(rPoint);
						} 
						else {
							if (getSpeed()>vessel.speed) {
								mp.setParameters(1, getSpeed(), vessel.speed);
								
								RoutingPoint routPoint = routingList.get(arcindex);
								DistancePoint rPoint=new DistancePoint(routPoint.name,getLatitude(),getLongitude(),0d);
								coordList.add(rPoint);

								routPoint = routingList.get(getRouteIndex());
								rPoint=new DistancePoint(routPoint.name,vessel.latitude,vessel.longitude,MapUtils.distanceBetween(getLatitude(),getLongitude(),vessel.latitude,vessel.longitude));
								coordList.add(rPoint);

								rPoint=new DistancePoint(getLatitude(),getLongitude(),0);
								exceedList.add(rPoint);
								
								for (int pindex=getRouteIndex();pindex<routingList.size();pindex++) {
									routPoint = routingList.get(pindex);
									rPoint=new DistancePoint(routPoint.name,routPoint.point.latitude,routPoint.point.longitude,rPoint.partialDist+MapUtils.distanceBetween(rPoint.latitude,rPoint.longitude,routPoint.point.latitude,routPoint.point.longitude));
									exceedList.add(rPoint);
								}
							}
							else throw new Exception("ROU NO OVERTAKING POINT FROM ME ON SAME ARM");
						}
					}
				}
				else if (vinf) {
					// The vessel is on a later arm heading back toward me. Both of us close the
					// gap, so this is a meeting (type 0) and only coordList is filled.
					mp.setParameters(0, getSpeed(), vessel.speed);

					double vPointY=getLatitude();
					double vPointX=getLongitude();
					DistancePoint vPoint=new DistancePoint(vPointY,vPointX,0);
					coordList.add(vPoint);

					for (int pindex=getRouteIndex();pindex<=arcindex;pindex++) {
						RoutingPoint routPoint = routingList.get(pindex);
						DistancePoint rPoint=new DistancePoint(routPoint.name,routPoint.point.latitude,routPoint.point.longitude,vPoint.partialDist+MapUtils.distanceBetween(vPoint.latitude,vPoint.longitude,routPoint.point.latitude,routPoint.point.longitude));
						coordList.add(rPoint);
						vPoint=rPoint;rPoint=null;
					} 
					double aisPointY=vessel.latitude;
					double aisPointX=vessel.longitude;
					DistancePoint rPoint=new DistancePoint(aisPointY,aisPointX,vPoint.partialDist+MapUtils.distanceBetween(vPoint.latitude,vPoint.longitude,aisPointY,aisPointX));
					coordList.add(rPoint);
				}
				else { 						
					// The vessel is ahead and following the route, so only a faster me can
					// overtake it.
					if (getSpeed()>vessel.speed) {
						mp.setParameters(1, getSpeed(), vessel.speed);

						double vPointY=getLatitude();
						double vPointX=getLongitude();
						DistancePoint vPoint=new DistancePoint(vPointY,vPointX,0);
						coordList.add(vPoint);

						for (int pindex=getRouteIndex();pindex<=arcindex;pindex++) {
							RoutingPoint routPoint = routingList.get(pindex);
							DistancePoint rPoint=new DistancePoint(routPoint.name,routPoint.point.latitude,routPoint.point.longitude,vPoint.partialDist+MapUtils.distanceBetween(vPoint.latitude,vPoint.longitude,routPoint.point.latitude,routPoint.point.longitude));
							coordList.add(rPoint);
							vPoint=rPoint;rPoint=null;
						}
						double aisPointY=vessel.latitude;
						double aisPointX=vessel.longitude;
						DistancePoint rPoint=new DistancePoint(aisPointY,aisPointX,vPoint.partialDist+MapUtils.distanceBetween(vPoint.latitude,vPoint.longitude,aisPointY,aisPointX));
						coordList.add(rPoint);

						//distances continue from the last route point reached, not from the vessel point
						for (int pindex=arcindex+1;pindex<routingList.size();pindex++) {
							RoutingPoint routPoint = routingList.get(pindex);
							rPoint=new DistancePoint(routPoint.name,routPoint.point.latitude,routPoint.point.longitude,vPoint.partialDist+MapUtils.distanceBetween(vPoint.latitude,vPoint.longitude,routPoint.point.latitude,routPoint.point.longitude));
							exceedList.add(rPoint);
							vPoint=rPoint;
						}
					}
					else throw new Exception("ROU NO OVERTAKING POINT FROM ME");
				}
			}

			// The full chain length from coordList's last entry drives the time and distance. The
			// type then picks which list is searched.
			mp.calcTimeAndDistance(coordList.get(coordList.size()-1).partialDist);
			DistancePoint basePoint=null;
			DistancePoint endPoint=null;
			if (mp.getType()==0) {
				for (int i=0;i<coordList.size();i++) 
					if (mp.getDistance()<coordList.get(i).partialDist) {
						basePoint=coordList.get(i-1);
						endPoint=coordList.get(i);
						break;
					}
			}
			else {
				// The first entry whose cumulative distance passes the target gives the arm. If
				// that is entry 0, get(i-1) throws and the method returns null.
				for (int i=0;i<exceedList.size();i++) 
					if (mp.getDistance()<exceedList.get(i).partialDist) {
						basePoint=exceedList.get(i-1);
						endPoint=exceedList.get(i);
						break;
					}
			}
			// A target beyond the last entry's cumulative distance leaves basePoint null.
			if (basePoint==null) throw new Exception("ROU CALC OUT OF ROUTE");
			else {
				float bearNext=MapUtils.bearingBetween(basePoint.latitude, basePoint.longitude, endPoint.latitude, endPoint.longitude);
				// Walks the remainder from basePoint toward endPoint. For example, with basePoint
				// at 1200, a total of 1500 and endPoint at 1800, the point lies 300 past
				// basePoint.
				LatLong latLong=MapUtils.getDestinationPoint(new LatLong(basePoint.latitude,basePoint.longitude), bearNext, mp.distance-basePoint.partialDist);
				mp.setCoords(latLong.latitude, latLong.longitude);
				mp.basePoint=basePoint;mp.endPoint=endPoint;
			}
		}
		catch(Exception e) {
			// Any failure, including the index errors above, returns null. An empty MeetingPoint
			// is returned only for a missing vessel, no routing, or no vessel position.
			e.printStackTrace();
			return null;
		}

		return mp;

	}

	/**
	 * The lock is static, so every instance shares it. Each getter and setter holds it only for
	 * one field, so a pair such as goal latitude and longitude can be read mid-update.
	 */
	private static final Object lock=new Object();
	private List<RoutingPoint> routingList;
	private double latitude;
	private double longitude;
	public ArrayList<RoutingPoint> getRoutingList() {
		synchronized (lock) {
			// The cast fails unless routingList is an ArrayList. The list itself is returned, so
			// callers use it outside the lock.
			return (ArrayList<RoutingPoint>) routingList;
		}
	}

	private double goalLatitude;
	public void setGoalLatitude(double goalLatitude) {
		synchronized (lock) {
			this.goalLatitude=goalLatitude;
		}
	}
	public double getGoalLatitude() {
		synchronized (lock) {
			return goalLatitude;
		}
	}

	private double goalLongitude;
	public void setGoalLongitude(double goalLongitude) {
		synchronized (lock) {
			this.goalLongitude=goalLongitude;
		}
	}
	public double getGoalLongitude() {
		synchronized (lock) {
			return goalLongitude;
		}
	}

	private double goalBearingNext;
	/**
	 * @param goalBearingNext the goalBearingNext to set
	 */
	public void setGoalBearingNext(double goalBearingNext) {
		synchronized (lock) {
			this.goalBearingNext = goalBearingNext;
		}
	}

	/**
	 * @return the goalBearingNext
	 */
	public double getGoalBearingNext() {
		synchronized (lock) {
			return this.goalBearingNext;
		}
	}

	private double goalBearing;
	/**
	 * @param goalBearing the goalBearing to set
	 */
	public void setGoalBearing(double goalBearing) {
		synchronized (lock) {
			this.goalBearing = goalBearing;
		}
	}

	/**
	 * @return the goalBearing
	 */
	public double getGoalBearing() {
		synchronized (lock) {
			return this.goalBearing;
		}
	}

	private double goalDistance;
	/**
	 * @param goalDistance the goalDistance to set
	 */
	public void setGoalDistance(double goalDistance) {
		synchronized (lock) {
			this.goalDistance = goalDistance;
		}
	}

	/**
	 * @return the goalDistance
	 */
	public double getGoalDistance() {
		synchronized (lock) {
			return this.goalDistance;
		}
	}

	private String goalWpt;
	/**
	 * @param goalWpt the goalWpt to set
	 */
	public void setGoalWpt(String goalWpt) {
		synchronized (lock) {
			this.goalWpt = goalWpt;
		}
	}

	/**
	 * @return the goalWpt
	 */
	public String getGoalWpt() {
		synchronized (lock) {
			return this.goalWpt;
		}
	}

	private double goalXtk;
	/**
	 * @param goalXtk the goalXtk to set
	 */
	public void setGoalXtk(double goalXtk) {
		synchronized (lock) {
			this.goalXtk = goalXtk;
		}
	}

	/**
	 * @return the goalXtk
	 */
	public double getGoalXtk() {
		synchronized (lock) {
			return this.goalXtk;
		}
	}

	private double totalEte;
	/**
	 * @param totalEte the totalEte to set
	 */
	public void setTotalEte(double totalEte) {
		synchronized (lock) {
			this.totalEte = totalEte;
		}
	}

	/**
	 * @return the totalEte
	 */
	public double getTotalEte() {
		synchronized (lock) {
			return this.totalEte;
		}
	}

	private Date totalEta;
	/**
	 * @param dateTime the totalEta to set
	 */
	public void setTotalEta(Date dateTime) {
		synchronized (lock) {
			this.totalEta = dateTime;
		}
	}

	/**
	 * @return the totalEta
	 */
	public Date getTotalEta() {
		synchronized (lock) {
			return this.totalEta;
		}
	}

}
