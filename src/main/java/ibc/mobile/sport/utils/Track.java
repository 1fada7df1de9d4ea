package ibc.mobile.sport.utils;

/**
 * Trayectoria a velocidad constante: posición p + v * t.
 */
public class Track {
    public Point p;
    public Vector v;

    public Track(Point p, Vector v) {
        this.p = p;
        this.v = v;
    }
}
