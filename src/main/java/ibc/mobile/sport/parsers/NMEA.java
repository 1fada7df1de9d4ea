package ibc.mobile.sport.parsers;

/**
 * Parser of the NMEA 0183 sentences a GPS gives (GGA, RMC, VTG and ROT, any talker: GP, GN, HE...).
 * Each sentence updates the one current GPSPosition, which parse returns.
 */
public class NMEA {

    /**
     * Current fix. lat/lon are signed decimal degrees, time is UTC hhmmss.ss, velocity is in
     * knots, dir is the course over ground in degrees and rot the rate of turn in degrees per
     * minute (negative to port). fixed tells whether the last GGA/RMC reported a valid fix.
     */
    public static class GPSPosition {
        public float time = 0.0f;
        public float lat = 0.0f;
        public float lon = 0.0f;
        public boolean fixed = false;
        public float dir = 0.0f;
        public float velocity = 0.0f;
        public float rot = 0.0f;
    }

    private final GPSPosition position = new GPSPosition();

    /**
     * Parses one sentence line. Returns the updated position, or null when the line is not a
     * sentence of the four kinds above or its checksum is wrong.
     */
    public GPSPosition parse(String line) {
        if (line == null) return null;
        line = line.trim();
        if (!line.startsWith("$")) return null;
        int star = line.indexOf('*');
        String body = star >= 0 ? line.substring(1, star) : line.substring(1);
        if (star >= 0 && !checksumOk(body, line.substring(star + 1))) return null;

        String[] f = body.split(",", -1);
        if (f[0].length() < 5) return null;
        String type = f[0].substring(f[0].length() - 3);
        try {
            switch (type) {
                case "GGA":
                    parseGGA(f);
                    break;
                case "RMC":
                    parseRMC(f);
                    break;
                case "VTG":
                    parseVTG(f);
                    break;
                case "ROT":
                    parseROT(f);
                    break;
                default:
                    return null;
            }
        } catch (RuntimeException e) {
            // Truncated or malformed fields
            return null;
        }
        return position;
    }

    // $GPGGA,hhmmss.ss,llll.ll,N,yyyyy.yy,W,quality,sats,hdop,altitude,M,...
    private void parseGGA(String[] f) {
        if (!f[1].isEmpty()) position.time = Float.parseFloat(f[1]);
        if (!f[2].isEmpty() && !f[4].isEmpty()) {
            position.lat = toDegrees(f[2], f[3]);
            position.lon = toDegrees(f[4], f[5]);
        }
        // Fix quality 0 means no fix
        position.fixed = !f[6].isEmpty() && Integer.parseInt(f[6]) > 0;
    }

    // $GPRMC,hhmmss.ss,A,llll.ll,N,yyyyy.yy,W,knots,course,ddmmyy,...
    private void parseRMC(String[] f) {
        if (!f[1].isEmpty()) position.time = Float.parseFloat(f[1]);
        position.fixed = f[2].equals("A");
        if (!f[3].isEmpty() && !f[5].isEmpty()) {
            position.lat = toDegrees(f[3], f[4]);
            position.lon = toDegrees(f[5], f[6]);
        }
        if (!f[7].isEmpty()) position.velocity = Float.parseFloat(f[7]);
        if (!f[8].isEmpty()) position.dir = Float.parseFloat(f[8]);
    }

    // $GPVTG,course,T,course,M,knots,N,kmh,K[,mode]  or the old form $GPVTG,courseT,courseM,knots,kmh
    private void parseVTG(String[] f) {
        if (f.length > 2 && f[2].equals("T")) {
            if (!f[1].isEmpty()) position.dir = Float.parseFloat(f[1]);
            if (!f[5].isEmpty()) position.velocity = Float.parseFloat(f[5]);
        } else {
            if (!f[1].isEmpty()) position.dir = Float.parseFloat(f[1]);
            if (!f[3].isEmpty()) position.velocity = Float.parseFloat(f[3]);
        }
    }

    // $HEROT,rate,A  (degrees per minute, negative to port; A = valid)
    private void parseROT(String[] f) {
        if (!f[1].isEmpty() && (f.length < 3 || !f[2].equals("V"))) {
            position.rot = Float.parseFloat(f[1]);
        }
    }

    /**
     * ddmm.mmmm (or dddmm.mmmm) with its hemisphere letter to signed decimal degrees.
     */
    private static float toDegrees(String value, String hemisphere) {
        double raw = Double.parseDouble(value);
        int degrees = (int) (raw / 100);
        double minutes = raw - degrees * 100;
        double result = degrees + minutes / 60.0;
        if (hemisphere.equals("S") || hemisphere.equals("W")) {
            result = -result;
        }
        return (float) result;
    }

    private static boolean checksumOk(String body, String given) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        try {
            return sum == Integer.parseInt(given.trim(), 16);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
