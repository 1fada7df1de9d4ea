/*
 * Stand-in for com.ekito.simpleKML.model.LineString (Simple KML library): a <LineString> and its
 * coordinate list.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "LineString", strict = false)
public class LineString extends Geometry {

    @Element(name = "coordinates", required = false)
    private Coordinates coordinates;

    public Coordinates getCoordinates() {
        return coordinates;
    }
}
