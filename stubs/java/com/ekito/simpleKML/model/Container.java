/*
 * Stand-in for com.ekito.simpleKML.model.Container (Simple KML library): a feature holding other
 * features (documents, folders, placemarks) in document order.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(strict = false)
public abstract class Container extends Feature {

    @ElementListUnion({
            @ElementList(entry = "Document", type = Document.class, inline = true, required = false),
            @ElementList(entry = "Folder", type = Folder.class, inline = true, required = false),
            @ElementList(entry = "Placemark", type = Placemark.class, inline = true, required = false)
    })
    private List<Feature> featureList;

    public List<Feature> getFeatureList() {
        return featureList;
    }
}
