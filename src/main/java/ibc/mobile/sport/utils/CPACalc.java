package ibc.mobile.sport.utils;

/**
 * Closest point of approach for two tracks moving at constant velocity, with position p + v * t.
 */
public abstract class CPACalc {

    public static final double                SMALL_NUM = 0.00000001; // anything that avoids division overflow

    // norm(): compute the length of a Vector
    public static float norm(Vector v) {
        return (float) Math.sqrt(dot(v,v)); // norm = length of  vector
    }

    // d(): compute the distance between two points
    public static float d(Point P1, Point P2) {
        return (float) norm(P1.subtract(P2));
    }
    // dot(): the dot product of two Vectors
    public static float dot(Vector u, Vector v) {
        return u.x * v.x + u.y * v.y;
    }

    // cpa_time(): compute the time of CPA for two tracks
    //    Input:  two tracks Tr1 and Tr2
    //    Return: the time at which the two tracks are closest
    //            (may be negative or otherwise outside the valid time interval)
    public static float cpa_time(Track Tr1, Track Tr2) {
        Vector dv  = Tr1.v.subtract(Tr2.v);

        float dv2 = dot(dv,dv);
        // With equal velocities the separation never changes, so time 0 gives the correct
        // distance.
        if (dv2 < SMALL_NUM)       // the tracks are almost parallel
            return (float) 0.0F;                    // any time is ok.  Use time 0.

        // get the difference of the two track start positions
        Vector w0 = Tr1.p.subtract(Tr2.p);
        // This minimises |w0 + dv * t|^2. For example, w0 = (10, 0) and dv = (-2, 0) give t = 20 /
        // 4 = 5.
        float cpatime = -dot(w0,dv) / dv2;          // time of CPA

        return cpatime;
    }
    // cpa_distance(): compute the distance at CPA for two tracks
    //    Input:  two tracks Tr1 and Tr2
    //    Return: the shortest distance between Tr1 and Tr2
    public static float cpa_distance(Track Tr1, Track Tr2) {
        // Negative times are not clamped, so the distance may belong to an approach already past.
        float ctime = cpa_time(Tr1,Tr2);

        Point P1 = Tr1.p.add(Tr1.v.multiply(ctime)); // Tr1 at cpa
        Point P2 = Tr2.p.add(Tr2.v.multiply(ctime)); // Tr2 at cpa

        return d(P1,P2);          // the separation distance at cpa
    }

}
