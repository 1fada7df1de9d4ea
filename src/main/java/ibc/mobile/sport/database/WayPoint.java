package ibc.mobile.sport.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the waypoint table. SYNC names the column "retry", not "sync", so SQL must always
 * use the constant. OWNER, BACKUP_ID, SCOPE and SYNC are added by upgrade step 4 for older
 * databases. Photo rows refer to waypoints through POI_ID. Waypoints sort by STAMP compared as
 * text.
 */
public class WayPoint {
    // This class cannot be instantiated.
    private WayPoint() {
    }

    // This class defines the table contents.
    public static final class WayPointColumns implements BaseColumns {

        //
        // Define constants, so that other classes can get the names of the table's columns without
        //  having to know their names.
        //

        // By convention, string constants for use in database queries and setting cursor values are
        // defined, which match exactly to the name of the corresponding column

        public static final String
                STAMP = "stamp",
                NAME = "name",
                IMAGEFILE = "imagefile",
                LATITUDE = "latitude",
                LONGITUDE = "longitude",
                NOTES = "notes",
                SHOWING = "showing",
                ICON = "icon",
                OWNER = "owner",
                BACKUP_ID = "backup_id",
                SCOPE = "scope",
                SYNC = "retry";

        // Define the Uri for the table.
        public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.sport.provider.Ibc/waypoints");

        // Define some common MIME types for the table:
        // - CONTENT_TYPE is returned when asking for all entries
        // - CONTENT_ITEM type is returned when asking for a single entry.
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/waypoints";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/waypoints";

        // Define the default sort order.
        public static final String DEFAULT_SORT_ORDER = STAMP +" COLLATE NOCASE ASC";
    }
}

/*
A content URI looks like this:
    content://ibc.mobile.sport.provider.Ibc/waypoints/5
content: the content provider prefix. It's always "content:"
ibc.mobile.sport.provider.Ibc: The URL for the main "Ibc" content provider of this application.
/waypoints: The path or URL for the content provider, whereas part of the content URI that specifies the table to access.
/5: The "id" part of the content URI, whereas the number 5 represents the data set to retrieve for the waypoint 5.

 */
