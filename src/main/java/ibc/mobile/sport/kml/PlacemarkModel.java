/*
 * Holds one point with an optional title, description, timestamp and icon name, and renders it as
 * a KML Point placemark for KmlModel to place in its document.
 */
package ibc.mobile.sport.kml;

import ibc.mobile.sport.utils.LineBuilder;

public class PlacemarkModel {

    public PlacemarkModel(double lat, double lon){
        latitude = lat;
        longitude = lon;
    }

    public double latitude;
    public double longitude;
    public String title;
    public String description;
    public String timestamp;
    public String iconName;

    public void addTitle(String tit) {
        title = tit;
    }

    public void addDescription(String desc) {
        description = desc;
    }

    public void addTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void addIconName(String iconName) {
        this.iconName = iconName;
    }

    @Override
    public String toString() {
        LineBuilder builder = new LineBuilder();
        builder.addLine("<Placemark>");
        // The # refers to a style id defined in the KmlModel header; a point without an icon name
        // gets no styleUrl line.
        if(iconName != null ){
            builder.addLine("<styleUrl>#" + iconName + "</styleUrl>");
        }
        builder.addLine("<name>" + title + "</name>");
        // The description is skipped when null or empty, but the title and timestamp are always
        // written, and a null one appears as the text null.
        if (description != null && !description.equals("")) {
            builder.addLine("<description><![CDATA[" + description + "]]></description>");
        }
        builder.addLine("<TimeStamp>");
        builder.addLine("<when>" + timestamp + "</when>");
        builder.addLine("</TimeStamp>");
        builder.addLine("<Point>");
        // Longitude comes first, as KML requires: latitude 40.4 and longitude -3.7 give -3.7,40.4.
        builder.addLine("<coordinates>" + longitude + "," + latitude + "</coordinates>");
        builder.addLine("</Point>");
        builder.addLine("</Placemark>");

        return builder.toString();
    }
}
