/*
 * Stand-in for com.ekito.simpleKML.model.TimeStamp (Simple KML library): a <TimeStamp> with its
 * <when> text.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "TimeStamp", strict = false)
public class TimeStamp extends TimePrimitive {

    @Element(required = false)
    private String when;

    public String getWhen() {
        return when;
    }
}
