package ibc.mobile.sport.utils;

/**
 * Vector 2-D (velocidad por segundo en el plano proyectado) para el cálculo de CPA.
 */
public class Vector {
    public float x;
    public float y;

    public Vector(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector subtract(Vector v) {
        return new Vector(x - v.x, y - v.y);
    }

    public Vector multiply(float factor) {
        return new Vector(x * factor, y * factor);
    }
}
