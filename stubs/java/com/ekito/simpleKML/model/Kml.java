/*
 * Stand-in for com.ekito.simpleKML.model.Kml (Simple KML library): the <kml> root and its single
 * root feature.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root(name = "kml", strict = false)
public class Kml {

    @ElementUnion({
            @Element(name = "Document", type = Document.class, required = false),
            @Element(name = "Folder", type = Folder.class, required = false),
            @Element(name = "Placemark", type = Placemark.class, required = false)
    })
    private Feature feature;

    public Feature getFeature() {
        return feature;
    }
}
