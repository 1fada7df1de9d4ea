/*
 * Stand-in for com.ekito.simpleKML.Serializer (Simple KML library): reads a KML document into the
 * model classes with Simple XML, coordinates text going through the transforms bound below.
 */
package com.ekito.simpleKML;

import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Coordinates;
import com.ekito.simpleKML.model.Kml;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

import java.io.InputStream;

public class Serializer {

    private final Persister persister;

    public Serializer() {
        RegistryMatcher matcher = new RegistryMatcher();
        matcher.bind(Coordinate.class, new CoordinateTransform());
        matcher.bind(Coordinates.class, new CoordinatesTransform());
        persister = new Persister(matcher);
    }

    /** Non-strict read: KML elements the model does not map are skipped. */
    public Kml read(InputStream source) throws Exception {
        return persister.read(Kml.class, source, false);
    }

    private static class CoordinateTransform implements Transform<Coordinate> {
        @Override
        public Coordinate read(String value) {
            return new Coordinate(value);
        }

        @Override
        public String write(Coordinate value) {
            return value.toString();
        }
    }

    private static class CoordinatesTransform implements Transform<Coordinates> {
        @Override
        public Coordinates read(String value) {
            return new Coordinates(value);
        }

        @Override
        public String write(Coordinates value) {
            return value.toString();
        }
    }
}
