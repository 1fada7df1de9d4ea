/*
 * Holds a position, a name and an image string, all public fields set by the constructor.
 */
package ibc.mobile.sport.utils;

public class BuoyItem {
    public double latitude;
    public double longitude;
    public String name;
    public String imagen;

    public BuoyItem(double latitude, double longitude, String name, String imagen) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.imagen = imagen;
    }
}
