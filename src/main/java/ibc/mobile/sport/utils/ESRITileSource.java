package ibc.mobile.sport.utils;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Teselas de ArcGIS (ESRI): el servidor las pide en el orden zoom/fila/columna, sin extensión.
 */
public class ESRITileSource extends OnlineTileSource {

    public ESRITileSource(String[] hostNames, int port) {
        super(hostNames, port);
    }

    @Override
    public URL getTileUrl(Tile tile) throws MalformedURLException {
        return new URL(getProtocol(), getHostName(), this.port,
                getBaseUrl() + tile.zoomLevel + "/" + tile.tileY + "/" + tile.tileX);
    }
}
