/*
 * Turns a FeatureCollection into indented GeoJSON text with Gson, and can write that text to a
 * file; saveToFile builds the whole string through toGeoJson before it opens the file.
 */
package ibc.mobile.sport.helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ibc.mobile.sport.geojson.FeatureCollection;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class GeoJsonConverter {

    // Métodos estáticos no necesitan instancia
    public static String toGeoJson(FeatureCollection featureCollection) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(featureCollection);
    }

    public static void saveToFile(FeatureCollection featureCollection, File file) throws IOException {
        String geoJson = toGeoJson(featureCollection);
        // FileWriter replaces any existing file contents, and try-with-resources closes the writer
        // even when write throws.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(geoJson);
        }
    }
}
