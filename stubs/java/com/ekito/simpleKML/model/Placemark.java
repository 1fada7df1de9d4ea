/*
 * Stand-in for com.ekito.simpleKML.model.Placemark (Simple KML library): a feature with its
 * geometries.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(name = "Placemark", strict = false)
public class Placemark extends Feature {

    @ElementListUnion({
            @ElementList(entry = "Point", type = Point.class, inline = true, required = false),
            @ElementList(entry = "LineString", type = LineString.class, inline = true, required = false),
            @ElementList(entry = "Polygon", type = Polygon.class, inline = true, required = false),
            @ElementList(entry = "MultiGeometry", type = MultiGeometry.class, inline = true, required = false)
    })
    private List<Geometry> geometryList;

    public List<Geometry> getGeometryList() {
        return geometryList;
    }
}
