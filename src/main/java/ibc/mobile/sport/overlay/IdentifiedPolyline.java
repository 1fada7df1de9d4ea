package ibc.mobile.sport.overlay;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.map.layer.overlay.Polyline;

/**
 * Polyline tagged with an id: the MMSI of the tracked vessel whose trail it draws.
 */
public class IdentifiedPolyline extends Polyline {
    private Integer id;

    public IdentifiedPolyline(Integer id, Paint paintStroke, GraphicFactory graphicFactory) {
        super(paintStroke, graphicFactory);
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
