/*
 * Stand-in for com.ekito.simpleKML.model.Polygon (Simple KML library): read so that a placemark
 * holding a <Polygon> still has its geometry in the list; its content is not mapped.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Root;

@Root(name = "Polygon", strict = false)
public class Polygon extends Geometry {
}
