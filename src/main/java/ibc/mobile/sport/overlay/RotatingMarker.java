package ibc.mobile.sport.overlay;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * Marker whose bitmap is drawn turned clockwise by a bearing in degrees (0 = north) around its
 * position, e.g. the own-ship pointer and the track direction arrows. Nothing is drawn while the
 * position is null.
 */
public class RotatingMarker extends Marker {
    private float rotation;

    public RotatingMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset, float rotation) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.rotation = rotation;
    }

    public synchronized void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas,
                                  Point topLeftPoint, Rotation mapRotation) {
        LatLong latLong = getLatLong();
        Bitmap mfBitmap = getBitmap();
        if (latLong == null || mfBitmap == null || mfBitmap.isDestroyed()) {
            return;
        }
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
        // Pixel position of the marker relative to the top-left of the visible area: the pivot.
        float x = (float) (MercatorProjection.longitudeToPixelX(latLong.longitude, mapSize) - topLeftPoint.x);
        float y = (float) (MercatorProjection.latitudeToPixelY(latLong.latitude, mapSize) - topLeftPoint.y);

        android.graphics.Canvas androidCanvas = AndroidGraphicFactory.getCanvas(canvas);
        androidCanvas.save();
        androidCanvas.rotate(this.rotation, x, y);
        // Centred on the point, then shifted by the marker offsets.
        androidCanvas.drawBitmap(AndroidGraphicFactory.getBitmap(mfBitmap),
                x - mfBitmap.getWidth() / 2f + getHorizontalOffset(),
                y - mfBitmap.getHeight() / 2f + getVerticalOffset(),
                null);
        androidCanvas.restore();
    }
}
