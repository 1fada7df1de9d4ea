package ibc.mobile.sport.filters;

import java.io.File;

import org.mapsforge.map.reader.MapFile;

/**
 * Acepta un archivo sólo si mapsforge puede abrirlo como mapa (.map) válido.
 */
public final class ValidMapFile implements ValidFileFilter {

    String errormsg = "";

    @Override
    public boolean accept(File file) {
        try {
            MapFile mapFile = new MapFile(file);
            mapFile.close();
        } catch (Exception e) {
            errormsg = "Archivo de mapa inv\u00e1lido!";
            return false;
        }
        return true;
    }

    @Override
    public String getErrorMsg() {
        return(errormsg);
    }
}
