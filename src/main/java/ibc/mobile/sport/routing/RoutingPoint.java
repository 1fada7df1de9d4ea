/*
 * Describes one route point with its course to the next point and its previous course, and derives
 * values from them at construction. These are condition flags, reference courses 270 degrees back,
 * and a buffer point behind the point. Every constructor ends with setConditionCourses, so point
 * and both courses must already be assigned when it runs. The static helpers convert courses
 * between negative and 0–360 forms.
 */
package ibc.mobile.sport.routing;

import ibc.mobile.sport.utils.MapUtils;

import java.util.Date;

import org.mapsforge.core.model.LatLong;

public class RoutingPoint {
	public static final double DISTANCE_BUFFER = 200;
	
	public int index;
	public String name;
	public LatLong point;
	public double course;
	public double prevcourse;
	public double distanceNext;
	public boolean favourite;
	public boolean highlighted;
	public int condition;
	public int condition2;
	public LatLong buffPoint;
	public double c1_coumin;
	public double c2_coumin;
	public double farDistance = 0;
	public double ete = 0;
	public Date eta = null;
	public int pointId;
	
	public RoutingPoint(int index, String name, LatLong point, double course, double previousCourse, double distanceNext) {
		this.index = index;
		this.name = name;
		this.point = point;
		this.course = course;
		this.prevcourse = previousCourse;
		this.distanceNext = distanceNext;
		this.favourite = false;
		setConditionCourses();
	}
	
	public RoutingPoint(int index, String name, LatLong point, double course, double previousCourse, double distanceNext, boolean favourite) {
		this.index = index;
		this.name = name;
		this.point = point;
		this.course = course;
		this.prevcourse = previousCourse;
		this.distanceNext = distanceNext;
		this.favourite = favourite;
		setConditionCourses();
	}
	
	public RoutingPoint(int index, String name, LatLong point, double course, double previousCourse, double distanceNext, boolean favourite, int pointId) {
		this.index = index;
		this.name = name;
		this.point = point;
		this.course = course;
		this.prevcourse = previousCourse;
		this.distanceNext = distanceNext;
		this.favourite = favourite;
		this.pointId = pointId;
		setConditionCourses();
	}
	
	public RoutingPoint(int index, String name, LatLong point, double course, double previousCourse, double distanceNext, boolean favourite, boolean highlighted, int pointId) {
		this.index = index;
		this.name = name;
		this.point = point;
		this.course = course;
		this.prevcourse = previousCourse;
		this.distanceNext = distanceNext;
		this.favourite = favourite;
		this.highlighted = highlighted;
		this.pointId = pointId;
		setConditionCourses();
	}
	
	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}
	public boolean isFavourite() {
		return this.favourite;
	}
	
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
	public boolean isHighlighted() {
		return this.highlighted;
	}
	
	/**
	 * Returns the opposite heading. 90 becomes -90 and then 270, while 270 becomes 90 with no
	 * change from normalizing.
	 */
	private double invertCourse(double cou) {
		double inverseCourse = cou - 180;
		inverseCourse = normalizeCourse(inverseCourse);
		return inverseCourse;
	}
	
	/**
	 * Adds 360 only once to a negative value, so -90 gives 270. A value of -360 or lower stays
	 * negative, and a value above 360 is returned unchanged.
	 */
	public static double normalizeCourse(double cou) {
		
		if (cou < 0) {
			cou = 360 + cou;
		}
		
		return cou;
	}
	
	/**
	 * Maps courses strictly between 180 and 360 to negative ones, so 270 gives -90. The values 180
	 * and 360 are left as they are.
	 */
	public static double semiCourse(double cou) {
		if (cou > 180 && cou < 360) cou = cou - 360;
		return cou;
	}
	
	private void setConditionCourses() {
		// A negative course means there is no course. In that case condition is 0 and c1_coumin
		// keeps its current value, which is 0 on a new object.
		if (course >= 0) {
			condition = 1;
			// A course of 30 gives -240, which normalizes to 120.
			c1_coumin = course - 270;
			c1_coumin = normalizeCourse(c1_coumin);
		} else condition = 0;
		
		if (prevcourse >= 0) {
			condition2 = 1;
			// Places buffPoint DISTANCE_BUFFER along the reversed previous course. Without a
			// previous course, buffPoint stays null.
			buffPoint = MapUtils.getDestinationPoint(point, invertCourse(prevcourse), DISTANCE_BUFFER);
			c2_coumin = prevcourse - 270;
			c2_coumin = normalizeCourse(c2_coumin);
		} else condition2 = 0;
		

	}
	
}
