/*
 * Polyline that reacts to taps and long presses only when they land within a pixel radius of one
 * of its segments. Both handlers share isPointOnLine, which projects each pair of consecutive
 * points to screen pixels and measures the tap against that segment. On a hit they call onSelect
 * or onLongSelect, which subclasses can override and which consume the event by default.
 */
package ibc.mobile.sport.overlay;

import ibc.mobile.sport.helpers.GeometryHelper;

import java.util.List;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.util.MapViewProjection;

public class SelectablePolyline extends Polyline {

    private final float tapRadiusInPixels;
    /**
     * Used on every tap to turn each stored point into screen pixels, so hit testing follows the
     * current zoom and position.
     */
    private final MapViewProjection projection;

    public SelectablePolyline(Paint paint,
                              GraphicFactory graphicFactory,
                              float tapRadiusInPixels,
                              MapViewProjection projection) {
        super(paint, graphicFactory);
        this.tapRadiusInPixels = tapRadiusInPixels;
        this.projection = projection;
    }

    @Override
    public boolean onTap(LatLong tapLatLong,
                         Point layerXY,
                         Point tapXY) {
        if (isPointOnLine(tapXY)) {
            return onSelect(tapLatLong, tapXY);
        }
        // Returning false leaves the tap unhandled, so it can reach other layers.
        return false;
    }

    @Override
    public boolean onLongPress(LatLong tapLatLong,
                               Point layerXY,
                               Point tapXY) {
        if (isPointOnLine(tapXY)) {
            return onLongSelect(tapLatLong, tapXY);
        }
        return false;
    }

    private boolean isPointOnLine(Point tapXY) {
        List<LatLong> points = getLatLongs();
        // Fewer than two points form no segment, so no tap can hit the line.
        if (points.size() < 2) {
            return false;
        }

        for (int i = 0; i < points.size() - 1; i++) {
            Point p1 = projection.toPixels(points.get(i));
            Point p2 = projection.toPixels(points.get(i + 1));
            // Measures the tap against the segment's two endpoints as computed by
            // GeometryHelper.distanceSegmentPoint, all in screen pixels.
            double distance = GeometryHelper.distanceSegmentPoint(
                    tapXY.x, tapXY.y,
                    p1.x, p1.y,
                    p2.x, p2.y
            );

            // The first segment within the radius ends the search; for example, with a 20 px
            // radius, a tap 15 px from any segment counts as a hit.
            if (distance <= tapRadiusInPixels) {
                return true;
            }
        }
        return false;
    }

    /**
     * Override to act on a selection; the point passed in is the tap's screen position, not a
     * point on the line.
     */
    protected boolean onSelect(LatLong latLong, Point screenPoint) {
        // Return "true" to indicate we want to consume the tap
        return true;
    }

    protected boolean onLongSelect(LatLong latLong, Point screenPoint) {
        // Return "true" to indicate we want to consume the long tap
        return true;
    }
}
