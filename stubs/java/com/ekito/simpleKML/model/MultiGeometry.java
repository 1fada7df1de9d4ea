/*
 * Stand-in for com.ekito.simpleKML.model.MultiGeometry (Simple KML library): read so that a placemark
 * holding a <MultiGeometry> still has its geometry in the list; its content is not mapped.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Root;

@Root(name = "MultiGeometry", strict = false)
public class MultiGeometry extends Geometry {
}
