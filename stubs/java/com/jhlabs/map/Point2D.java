/*
 * Stand-in for com.jhlabs.map.Point2D of the Java Map Projection Library's no-AWT Android port:
 * a 2-D point with public double x, y, used as Point2D.Double.
 */
package com.jhlabs.map;

public abstract class Point2D {

    public static class Double extends Point2D {
        public double x;
        public double y;

        public Double(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
