package ibc.mobile.sport.overlay;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.model.DisplayModel;

/**
 * Polyline that has its display model from the start, so it can draw as soon as it is added.
 * Its points live in the copy-on-write list of getLatLongs(), so they may be added there from any
 * thread while the map draws.
 */
public class SafePolyline extends Polyline {

    public SafePolyline(Paint paintStroke, GraphicFactory graphicFactory, DisplayModel displayModel) {
        super(paintStroke, graphicFactory);
        setDisplayModel(displayModel);
    }
}
