/*
 * Stand-in for com.ekito.simpleKML.model.Coordinate (Simple KML library): one KML tuple
 * "longitude,latitude[,altitude]".
 */
package com.ekito.simpleKML.model;

public class Coordinate {

    private Double longitude;
    private Double latitude;
    private Double altitude;

    public Coordinate(String tuple) {
        String[] parts = tuple.trim().split("\\s*,\\s*");
        longitude = Double.valueOf(parts[0]);
        latitude = Double.valueOf(parts[1]);
        if (parts.length > 2) {
            altitude = Double.valueOf(parts[2]);
        }
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    @Override
    public String toString() {
        return longitude + "," + latitude + (altitude != null ? "," + altitude : "");
    }
}
