/*
 * Stand-in for com.ekito.simpleKML.model.Geometry (Simple KML library): base of the placemark
 * geometries.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Root;

@Root(strict = false)
public abstract class Geometry {
}
