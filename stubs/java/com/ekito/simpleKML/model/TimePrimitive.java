/*
 * Stand-in for com.ekito.simpleKML.model.TimePrimitive (Simple KML library): base of TimeStamp and
 * TimeSpan.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Root;

@Root(strict = false)
public abstract class TimePrimitive {
}
