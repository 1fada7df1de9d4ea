/*
 * Stand-in for com.ekito.simpleKML.model.Folder (Simple KML library): the <Folder> container.
 */
package com.ekito.simpleKML.model;

import org.simpleframework.xml.Root;

@Root(name = "Folder", strict = false)
public class Folder extends Container {
}
