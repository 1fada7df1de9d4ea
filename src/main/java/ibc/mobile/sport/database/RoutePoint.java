package ibc.mobile.sport.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the routepoint table. ROUTE_ID is NOT NULL and must hold an existing route _ID;
 * deleting or renumbering that route cascades here. FAVOURITE and HIGHLIGHTED default to 0. No
 * column stores a position, and rows sort by _ID.
 */
public class RoutePoint {
    // This class cannot be instantiated.
    private RoutePoint() {
    }

    // This class defines the table contents.
    public static final class RoutePointColumns implements BaseColumns {

        // By convention, string constants for use in database queries and setting cursor values are
        // defined, which match exactly to the name of the corresponding column

        public static final String
                NAME = "name",
                LATITUDE = "latitude",
                LONGITUDE = "longitude",
                BEARING_PREV = "bearing_prev",
                BEARING_NEXT = "bearing_next",
                DISTANCE_NEXT = "distance_next",
                SPAN_LENGTH = "span_length",
                FAVOURITE = "favourite",
                HIGHLIGHTED = "highlighted",
                ROUTE_ID = "route_id";

        // Define the Uri for the table.
        public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.sport.provider.Ibc/routepoints");

        // Define some common MIME types for the table:
        // - CONTENT_TYPE is returned when asking for all entries
        // - CONTENT_ITEM type is returned when asking for a single entry.
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/routepoints";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/routepoints";

        // Define the default sort order.
        public static final String DEFAULT_SORT_ORDER = _ID +" COLLATE NOCASE ASC";
    }
}
