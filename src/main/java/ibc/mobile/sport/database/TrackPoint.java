package ibc.mobile.sport.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the trackpoint table. Each row belongs to exactly one track through TRACK_ID, which
 * is NOT NULL and indexed.
 */
public class TrackPoint {
    // This class cannot be instantiated.
    private TrackPoint() {
    }

    // This class defines the table contents.
    public static final class TrackPointColumns implements BaseColumns {

        /**
         * COURSE is added by upgrade step 1 for older databases. Points sort by STAMP compared as
         * text, not by _ID.
         */
        public static final String
                // table contents
                STAMP = "stamp",
                LATITUDE = "latitude",
                LONGITUDE = "longitude",
                COURSE = "course",
                SPEED = "speed",
                SPAN_LENGTH = "span_length",
                TRACK_ID = "track_id";

        // Define the Uri for the table.
        public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.sport.provider.Ibc/trackpoints");

        // Define some common MIME types for the table:
        // - CONTENT_TYPE is returned when asking for all entries
        // - CONTENT_ITEM type is returned when asking for a single entry.
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/trackpoints";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/trackpoints";

        // Define the default sort order.
        public static final String DEFAULT_SORT_ORDER = STAMP +" COLLATE NOCASE ASC";
    }
}
