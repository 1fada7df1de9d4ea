/*
 * Sizes itself to the scale bar's bitmap and paints it by delegating to MapScaleBarImpl.drawOn. It
 * redraws whenever the observed map model reports a change. Before setMapScaleBar is called, it
 * measures like a plain View and draws nothing.
 */
package ibc.mobile.sport.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.mapsforge.map.model.common.Observer;

/**
 * View showing a MapScaleBarImpl. It observes the map position and redraws on every change; the
 * change may come from any thread.
 */
public class MapScaleBarView extends View implements Observer {
    private MapScaleBarImpl mapScaleBar;

    public MapScaleBarView(Context context) {
        super(context);
    }

    public MapScaleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMapScaleBar(MapScaleBarImpl mapScaleBar) {
        this.mapScaleBar = mapScaleBar;
        // The view's size comes from the bar's bitmap, so a new bar needs a new layout pass as
        // well as a redraw.
        requestLayout();
        invalidate();
    }

    @Override
    public void onChange() {
        // postInvalidate instead of invalidate, because this observer callback may run on a non-UI
        // thread.
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mapScaleBar == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // resolveSize fits the bitmap's size to the parent's spec: an EXACTLY spec wins outright,
        // and an AT_MOST spec caps the bitmap size.
        setMeasuredDimension(resolveSize(mapScaleBar.getWidth(), widthMeasureSpec),
                resolveSize(mapScaleBar.getHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mapScaleBar != null) {
            mapScaleBar.drawOn(canvas);
        }
    }
}
