/*
 * Pairs a color string with an icon string, both set at construction.
 */
package ibc.mobile.sport.models;

public class VesselStyle {

    public String color;
    public String icon;

    public VesselStyle(String col, String ico) {
        color = col;
        icon = ico;
    }
}
