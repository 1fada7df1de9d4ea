/*
 * Groups shared constants: a key string, routing type codes for none, route and point, and
 * ascending or descending direction codes.
 */
package ibc.mobile.sport.routing;

public class Routing {
	public static final String NAV_TO_POINT = "NavToPoint";
	
	public static final int TYPE_NO_ROUTING = -1;
	public static final int TYPE_ROUTE = 0;
	public static final int TYPE_POINT = 1;
	
	public static final int DIRECTION_ASC = 0;
	public static final int DIRECTION_DESC = 1;

}
