/*
 * File filter that accepts every folder, so browsing can go deeper, and any file whose lowercased
 * name ends with one of the given extensions.
 */
package ibc.mobile.sport.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * Acepta carpetas y archivos que terminan en alguna de las extensiones dadas.
 */
public class FilterByFileExtensions implements FileFilter {

    private final String[] extensions;

    public FilterByFileExtensions(String[] extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        // Only the file name is lowercased, so extensions must be given in lowercase: with ".gpx",
        // "Track.GPX" matches, but with ".GPX" nothing does. An empty array accepts only folders.
        String name = file.getName().toLowerCase();
        for (String extension : extensions) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
