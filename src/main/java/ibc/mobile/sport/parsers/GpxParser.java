/*
 * Parses a GPX file in one pull-parser pass, opening a Route or Track on its start tag and adding
 * it to the result lists on its end tag, so both lists keep file order. Three cursors, the open
 * route, track and point, plus the text gathered since the last tag decide where each closing name
 * or time goes. parse must run before getRoutes and getTracks; it clears both lists first, so they
 * only hold the last call's result.
 */
package ibc.mobile.sport.parsers;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the routes (rte/rtept) and tracks (trk/trkseg/trkpt) of a GPX file. Point times are kept
 * in epoch seconds; a point without a readable time gets 0.
 */
public class GpxParser {

    private final String mPath;
    /**
     * The getters return these lists themselves; when parse fails part way they keep whatever
     * closed before the error.
     */
    private final List<Route> mRoutes = new ArrayList<>();
    private final List<Track> mTracks = new ArrayList<>();

    public GpxParser(String path) {
        this.mPath = path;
    }

    /**
     * Returns false when the file cannot be read or is not well-formed XML.
     */
    public boolean parse() {
        mRoutes.clear();
        mTracks.clear();
        try (InputStream in = new FileInputStream(mPath)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // With namespaces off, getName returns prefixed names such as "gpx:trkpt", which
            // localName strips to "trkpt".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);

            // Each cursor goes back to null when its element closes, so a name that closes while
            // point is null belongs to the open route or track.
            Route route = null;
            Track track = null;
            LocationPoint point = null;
            String text = "";

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = localName(parser.getName());
                if (event == XmlPullParser.START_TAG) {
                    // Text restarts at every start and end tag, so an element's value is only the
                    // text after its last child; for a leaf element that is all of it.
                    text = "";
                    if (tag.equals("rte")) {
                        route = new Route();
                    } else if (tag.equals("trk")) {
                        track = new Track();
                    } else if (tag.equals("rtept") && route != null) {
                        point = new GpxRoutePoint();
                        // A missing or non-numeric lat or lon makes parseDouble throw, which ends
                        // parse with false.
                        readLatLon(parser, point);
                    } else if (tag.equals("trkpt") && track != null) {
                        point = new GpxTrackPoint();
                        readLatLon(parser, point);
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text = text + parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    String value = text.trim();
                    if (tag.equals("name")) {
                        // A name inside a trkpt is dropped: the point is not a GpxRoutePoint and
                        // the other branches need point to be null.
                        if (point instanceof GpxRoutePoint) {
                            ((GpxRoutePoint) point).setName(value);
                        } else if (point == null && route != null) {
                            route.mName = value;
                        } else if (point == null && track != null) {
                            track.mName = value;
                        }
                    } else if (tag.equals("time") && point != null) {
                        long time = parseTime(value);
                        if (point instanceof GpxRoutePoint) {
                            ((GpxRoutePoint) point).setTime(time);
                        } else {
                            ((GpxTrackPoint) point).setTime(time);
                        }
                    } else if (tag.equals("rtept") && route != null && point != null) {
                        route.mPoints.add((GpxRoutePoint) point);
                        // Clearing the cursor lets a later name reach the route again.
                        point = null;
                    } else if (tag.equals("trkpt") && track != null && point != null) {
                        track.mPoints.add((GpxTrackPoint) point);
                        point = null;
                    } else if (tag.equals("rte") && route != null) {
                        mRoutes.add(route);
                        route = null;
                    } else if (tag.equals("trk") && track != null) {
                        mTracks.add(track);
                        track = null;
                    }
                    text = "";
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public List<Route> getRoutes() {
        return mRoutes;
    }

    public List<Track> getTracks() {
        return mTracks;
    }

    private static String localName(String name) {
        // TEXT and END_DOCUMENT events have no name, so null becomes "" and matches no tag below.
        if (name == null) return "";
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private static void readLatLon(XmlPullParser parser, LocationPoint point) {
        point.setLatitude(Double.parseDouble(parser.getAttributeValue(null, "lat")));
        point.setLongitude(Double.parseDouble(parser.getAttributeValue(null, "lon")));
    }

    /**
     * GPX times are ISO 8601 in UTC ("2024-05-01T10:20:30Z", optionally with fractions of a
     * second or an offset). Returns epoch seconds, 0 if the text cannot be read.
     */
    private static long parseTime(String value) {
        // Drops the first dot followed by digits, the fractional seconds, since the pattern has no
        // field for them: "10:20:30.5Z" becomes "10:20:30Z".
        String s = value.replaceFirst("\\.\\d+", "");
        if (s.endsWith("Z")) {
            // The pattern letter Z reads offsets as +hhmm, so a trailing Z becomes "+0000",
            // "+02:00" becomes "+0200", and text without an offset is read as UTC.
            s = s.substring(0, s.length() - 1) + "+0000";
        } else if (s.matches(".*[+-]\\d\\d:\\d\\d$")) {
            s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
        } else {
            s = s + "+0000";
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(s).getTime() / 1000L;
        } catch (Exception e) {
            // Any parse failure, including an empty time, gives 0, the same value as a point
            // without a time.
            return 0;
        }
    }

    /**
     * A GPX route: its name and its points in file order.
     */
    public static class Route {
        private String mName;
        private final List<GpxRoutePoint> mPoints = new ArrayList<>();

        public String getName() {
            return mName;
        }

        public List<GpxRoutePoint> getPoints() {
            return mPoints;
        }

        /**
         * Time of the first point in epoch seconds, 0 for an empty route.
         */
        public long getFirstPointTime() {
            return mPoints.isEmpty() ? 0 : mPoints.get(0).getTime();
        }

        /**
         * Time of the last point in epoch seconds, 0 for an empty route.
         */
        public long getLastPointTime() {
            return mPoints.isEmpty() ? 0 : mPoints.get(mPoints.size() - 1).getTime();
        }
    }

    /**
     * A GPX track: its name and the points of all its segments in file order.
     */
    public static class Track {
        private String mName;
        private final List<GpxTrackPoint> mPoints = new ArrayList<>();

        public String getName() {
            return mName;
        }

        public List<GpxTrackPoint> getPoints() {
            return mPoints;
        }
    }
}
