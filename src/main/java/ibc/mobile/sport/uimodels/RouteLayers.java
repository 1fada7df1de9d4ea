package ibc.mobile.sport.uimodels;

import android.content.Context;
import android.graphics.Color;

import ibc.mobile.sport.R;
import ibc.mobile.sport.overlay.SafeMarker;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Polyline;

/**
 * Holds a route's map layers: one polyline plus a list of markers, drawn with a single shared
 * Paint. Points are appended to the polyline, and markers are added to the list. clear() replaces
 * the polyline and empties the list.
 */
public class RouteLayers {
    private Polyline polyline;
    private List<SafeMarker> markers;
    private Bitmap dotBitmap;
    private Context context;
    private Paint style;

    public RouteLayers(Context context) {
        this.context = context;
        // Stored here but not read by any shown method.
        this.dotBitmap = AndroidGraphicFactory.convertToBitmap(context.getResources().getDrawable(R.drawable.waypoint));

        this.style = AndroidGraphicFactory.INSTANCE.createPaint();
        // The colour is an ARGB string, so its first byte sets the transparency.
        style.setColor(Color.parseColor("#80FF00FF"));
        // Convert 4 DP to pixels
        final float density = context.getResources().getDisplayMetrics().density;
        // density is cast to int before multiplying, so a density of 2.75 gives 8 pixels rather
        // than 11.
        style.setStrokeWidth((int) density * 4);
        style.setStyle(Style.STROKE);

        this.polyline = new Polyline(style, AndroidGraphicFactory.INSTANCE);
        this.markers = new ArrayList<>();
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    public List<SafeMarker> getMarkers() {
        return markers;
    }

    public void setMarkers(List<SafeMarker> markers) {
        this.markers = markers;
    }

    public void addMarker(SafeMarker marker) {
        this.markers.add(marker);
    }

    public void addLatLong(LatLong latLong) {
        this.polyline.addPoint(latLong);
    }

    public void setDotBitmap(Bitmap dotBitmap) {
        this.dotBitmap = dotBitmap;
    }

    public void setLineColor(String hexaColor) {
        // The Paint is shared, so this recolours the current polyline and also any polyline that
        // clear() creates later.
        this.style.setColor(Color.parseColor(hexaColor));
    }

    public void clear() {
        // A new Polyline is built rather than emptying the old one. Callers still holding the old
        // instance keep its points.
        this.polyline = new Polyline(this.style, AndroidGraphicFactory.INSTANCE);
        this.markers.clear();
    }
}
