package ibc.mobile.sport.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * Acepta carpetas y archivos cuyo nombre termina en la extensión dada (p. ej. ".map").
 */
public class FilterByFileExtension implements FileFilter {

    private final String extension;

    public FilterByFileExtension(String extension) {
        this.extension = extension;
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() || file.getName().toLowerCase().endsWith(extension);
    }
}
