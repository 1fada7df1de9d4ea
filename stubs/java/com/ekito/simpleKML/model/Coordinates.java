/*
 * Stand-in for com.ekito.simpleKML.model.Coordinates (Simple KML library): the tuples of a
 * <coordinates> text, separated by whitespace.
 */
package com.ekito.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

public class Coordinates {

    private final List<Coordinate> list = new ArrayList<>();

    public Coordinates(String text) {
        // "lon, lat" with blanks around the comma is one tuple, not two
        for (String tuple : text.trim().replaceAll("\\s*,\\s*", ",").split("\\s+")) {
            if (!tuple.isEmpty()) {
                list.add(new Coordinate(tuple));
            }
        }
    }

    public List<Coordinate> getList() {
        return list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Coordinate c : list) {
            sb.append(c).append('\n');
        }
        return sb.toString();
    }
}
