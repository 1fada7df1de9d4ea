package ibc.mobile.sport.mapsforge;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.labels.MapDataStoreLabelStore;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

/**
 * Label store for the chart's LabelLayer: the labels of the map files, rendered with the given
 * render theme (the world layer's) and text scale, so they are drawn above every tile layer.
 */
public class ITripMapDataStoreLabelStore extends MapDataStoreLabelStore {

    public ITripMapDataStoreLabelStore(MapDataStore mapDataStore, RenderThemeFuture renderThemeFuture, float textScale,
                                       DisplayModel displayModel, GraphicFactory graphicFactory) {
        super(mapDataStore, renderThemeFuture, textScale, displayModel, graphicFactory);
    }
}
