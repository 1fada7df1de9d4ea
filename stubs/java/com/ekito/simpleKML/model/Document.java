/*
 * Stand-in for com.ekito.simpleKML.model.Document (Simple KML library): the <Document> container.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Root;

@Root(name = "Document", strict = false)
public class Document extends Container {
}
