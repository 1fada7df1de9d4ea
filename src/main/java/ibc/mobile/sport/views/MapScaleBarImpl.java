package ibc.mobile.sport.views;

import android.graphics.Canvas;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewDimension;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;

/**
 * mapsforge's default scale bar, drawn into a view of its own (MapScaleBarView) instead of onto
 * the map.
 */
public class MapScaleBarImpl extends DefaultMapScaleBar {

    public MapScaleBarImpl(MapViewPosition mapViewPosition, MapViewDimension mapViewDimension,
                           GraphicFactory graphicFactory, DisplayModel displayModel) {
        super(mapViewPosition, mapViewDimension, graphicFactory, displayModel);
    }

    /** Redraws the bar when the map moved or zoomed enough, and copies it to the canvas's top-left. */
    public void drawOn(Canvas canvas) {
        if (!isVisible()) {
            return;
        }
        if (isRedrawNecessary()) {
            redraw(this.mapScaleCanvas);
            this.redrawNeeded = false;
        }
        canvas.drawBitmap(AndroidGraphicFactory.getBitmap(this.mapScaleBitmap), 0, 0, null);
    }

    public int getWidth() {
        return this.mapScaleBitmap.getWidth();
    }

    public int getHeight() {
        return this.mapScaleBitmap.getHeight();
    }
}
