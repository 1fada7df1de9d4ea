/*
 * Stand-in for com.jhlabs.map.proj.ProjectionFactory (Java Map Projection Library, no-AWT port),
 * over org.locationtech.proj4j. The PROJ.4 parameters of the named systems the app uses are held
 * here, since proj4j carries no EPSG file of its own.
 */
package com.jhlabs.map.proj;

import org.locationtech.proj4j.CRSFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProjectionFactory {

    private static final Map<String, String> NAMED = new HashMap<>();

    static {
        // WGS 84 / Pseudo-Mercator
        NAMED.put("epsg:3857", "+proj=merc +a=6378137 +b=6378137 +lat_ts=0 +lon_0=0 +x_0=0 +y_0=0 +k=1 +units=m +no_defs");
        // POSGAR 94 / Argentina 6
        NAMED.put("epsg:22196", "+proj=tmerc +lat_0=-90 +lon_0=-60 +k=1 +x_0=6500000 +y_0=0 +ellps=WGS84 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs");
    }

    /** Returns the projection named "authority:code", or null for a name not known here. */
    public static Projection getNamedPROJ4CoordinateSystem(String name) {
        String params = NAMED.get(name.toLowerCase(Locale.ROOT));
        if (params == null) {
            return null;
        }
        return new Projection(new CRSFactory().createFromParameters(name, params).getProjection());
    }
}
