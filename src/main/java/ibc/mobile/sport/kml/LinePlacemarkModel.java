/*
 * Holds one track as an ordered list of points plus a title, description and timestamp, and
 * renders it as a KML LineString placemark styled with loggerdefault from the KmlModel header.
 */
package ibc.mobile.sport.kml;

import ibc.mobile.sport.utils.LineBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LinePlacemarkModel {
    public List<PlacemarkModel> points = new ArrayList<>();
    public String description;
    public String title;
    public String timestamp;

    public void addPoint(double lat, double lon) {
        // Only the coordinates are kept; each point's own title and timestamp stay unset and are
        // never written.
        points.add(new PlacemarkModel(lat, lon));
    }

    public void addTitle(String tit){
        title = tit;
    }

    public void addDescription(String desc){
        description = desc;
    }

    public void addTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        LineBuilder builder = new LineBuilder();
        builder.addLine("<Placemark>");
        // Fields are joined by string concatenation, so a null title or timestamp is written as
        // the text null.
        builder.addLine("<name>"+ title +"</name>");
        builder.addLine("<description><![CDATA[" + description + "]]></description>");
        builder.addLine("<styleUrl>#loggerdefault</styleUrl>");
        builder.addLine("<TimeStamp>");
        builder.addLine("<when>" + timestamp + "</when>");
        builder.addLine("</TimeStamp>");
        builder.addLine("<LineString>");
        builder.addLine("<coordinates>");

        Iterator<PlacemarkModel> pIterator = points.iterator();
        while (pIterator.hasNext()) {
            PlacemarkModel pMark = pIterator.next();
            // KML wants longitude first: a point at latitude 40.4, longitude -3.7 becomes
            // -3.7,40.4 followed by a space that separates it from the next tuple.
            builder.append(pMark.longitude + "," + pMark.latitude + " ");
        }

        builder.addLine("</coordinates>");
        builder.addLine("</LineString>");
        builder.addLine("</Placemark>");

        return builder.toString();
    }
}
