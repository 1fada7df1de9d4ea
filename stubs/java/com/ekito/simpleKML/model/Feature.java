/*
 * Stand-in for com.ekito.simpleKML.model.Feature (Simple KML library): the fields common to
 * documents, folders and placemarks.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root(strict = false)
public abstract class Feature {

    @Element(required = false)
    private String name;

    @Element(required = false)
    private String description;

    @Element(required = false)
    private String styleUrl;

    @ElementUnion({
            @Element(name = "TimeStamp", type = TimeStamp.class, required = false),
            @Element(name = "TimeSpan", type = TimeSpan.class, required = false)
    })
    private TimePrimitive timePrimitive;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public TimePrimitive getTimePrimitive() {
        return timePrimitive;
    }
}
