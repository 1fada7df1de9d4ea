/*
 * Stand-in for com.ekito.simpleKML.model.Point (Simple KML library): a <Point> and its single
 * coordinate.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Point", strict = false)
public class Point extends Geometry {

    @Element(name = "coordinates", required = false)
    private Coordinate coordinates;

    public Coordinate getCoordinates() {
        return coordinates;
    }
}
