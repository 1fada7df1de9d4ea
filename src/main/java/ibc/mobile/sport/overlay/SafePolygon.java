package ibc.mobile.sport.overlay;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.model.DisplayModel;

/**
 * Polygon that has its display model from the start, so it can draw as soon as it is added.
 * Its points live in the copy-on-write list of getLatLongs(), so they may be added there from any
 * thread while the map draws; points added that way set no bounding box, so the polygon is never
 * culled.
 */
public class SafePolygon extends Polygon {

    public SafePolygon(Paint paintFill, Paint paintStroke, GraphicFactory graphicFactory, DisplayModel displayModel) {
        super(paintFill, paintStroke, graphicFactory);
        setDisplayModel(displayModel);
    }
}
