package ibc.mobile.sport.utils;

/**
 * Punto 2-D en el plano proyectado para el cálculo de CPA.
 */
public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    // Vector que va de p a este punto
    public Vector subtract(Point p) {
        return new Vector(x - p.x, y - p.y);
    }

    public Point add(Vector v) {
        return new Point(x + v.x, y + v.y);
    }
}
