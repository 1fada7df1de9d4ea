/*
 * Stand-in for com.jhlabs.map.proj.Projection (Java Map Projection Library, no-AWT port), over
 * org.locationtech.proj4j: transform() projects a (longitude, latitude) point in degrees into the
 * projection's plane coordinates (metres).
 */
package com.jhlabs.map.proj;

import com.jhlabs.map.Point2D;

import org.locationtech.proj4j.ProjCoordinate;

public class Projection {

    private final org.locationtech.proj4j.proj.Projection projection;

    Projection(org.locationtech.proj4j.proj.Projection projection) {
        this.projection = projection;
    }

    /** Projects src (x = longitude, y = latitude, degrees) into dst and returns dst. */
    public Point2D.Double transform(Point2D.Double src, Point2D.Double dst) {
        ProjCoordinate out = projection.project(new ProjCoordinate(src.x, src.y), new ProjCoordinate());
        dst.x = out.x;
        dst.y = out.y;
        return dst;
    }
}
