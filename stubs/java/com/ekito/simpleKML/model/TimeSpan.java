/*
 * Stand-in for com.ekito.simpleKML.model.TimeSpan (Simple KML library): read as a time primitive;
 * its begin/end are not mapped.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Root;

@Root(name = "TimeSpan", strict = false)
public class TimeSpan extends TimePrimitive {
}
