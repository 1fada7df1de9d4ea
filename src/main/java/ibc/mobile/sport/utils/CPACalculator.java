package ibc.mobile.sport.utils;

/**
 * Computes the closest point of approach to a target from own speed and course plus the target's
 * speed, course, bearing and distance. calc() stores the inputs in static fields shared by every
 * caller, then fills cpaTime and cpaDistance. The public helpers read those fields, so they need
 * calc() to have run first.
 */
public abstract class CPACalculator {

    private static      Double speed;
    private static      Double course;
    private static      Double targetSpeed;
    private static      Double targetCourse;
    private static      Double targetBearing;
    private static      Double targetDistance;
    public static      Double cpaDistance;
    public static      Double cpaTime;


    public static void calc(Double shipSpeed, Double shipCourse, Double targetSpeed, Double targetCourse, Double targetBearing, Double targetDistance) {

        CPACalculator.speed = shipSpeed;
        CPACalculator.course =  shipCourse;
        CPACalculator.targetSpeed = targetSpeed;
        CPACalculator.targetCourse =  targetCourse;
        CPACalculator.targetDistance = targetDistance;
        CPACalculator.targetBearing =  targetBearing;

        CPACalculator.cpaTime = timeToCpa();
        CPACalculator.cpaDistance =   distanceToCpa();
    }

    /**
     * The course difference is wrapped into 0–360: a course of 30 and a target course of 350 give
     * -320, which becomes 40.
     */
    public static Double angleBetween() {

        double diff = course - targetCourse;
        if (diff >= 0) {
            return (diff);
        } else {
            return (360 + diff);
        }
    }

    public static Double A() {
        // Divides by targetSpeed minus the own-speed component along the target's course; atan
        // yields the angle between -90 and 90 degrees.
        double A = Math.atan((speed * Math.sin(Math.toRadians(angleBetween())))/(targetSpeed - (speed * Math.cos(Math.toRadians(angleBetween())))));
        A = Math.toDegrees(A);
        return A;
    }

    public static Double relativeCourse() {
        return 180.0 - A() - angleBetween();
    }

    public static Double relativeSpeed() {
        // The law of sines gives the relative speed from own speed and the two angles.
        double RS = (speed * Math.sin(Math.toRadians(angleBetween())))/Math.sin(Math.toRadians(A()));
        return RS;
    }

    public static Double absoluteCourse() {
        return relativeCourse() + course + 180.0;
    }

    public static Double angleBetweenVC() {
        double angleBetweenVC = 360 - absoluteCourse() - (180.0 - targetBearing);
        return angleBetweenVC;
    }

    public static Double distanceToCpa() {
        return targetDistance * Math.sin(Math.toRadians(angleBetweenVC()));
    }

    public static Double targetBearingAtCpa() {
        return 90.0 - angleBetweenVC() + targetBearing;
    }

    public static Double relativeDistanceToCpa() {
        return targetDistance * Math.cos(Math.toRadians(angleBetweenVC()));
    }

    public static Double timeToCpa() {
        // The time is in whatever unit targetDistance divided by the speed unit yields.
        return relativeDistanceToCpa()/relativeSpeed();
    }



}
