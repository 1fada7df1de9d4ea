package ibc.mobile.sport.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the photo table. It holds only static constants and is never instantiated.
 */
public class Photo {
    // This class cannot be instantiated.
    private Photo() {
    }

    // This class defines the table contents.
    public static final class PhotoColumns implements BaseColumns {

        /**
         * POI_ID holds the _ID of a waypoint row. It may be NULL and declares no cascade, so
         * deleting a waypoint does not remove its photos.
         */
        public static final String
                FILENAME = "filename",
                COMMENT = "comment",
                LATITUDE = "latitude",
                LONGITUDE = "longitude",
                POI_ID = "poi_id";

        // Define the Uri for the table.
        public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.sport.provider.Ibc/photos");

        // Define some common MIME types for the table:
        // - CONTENT_TYPE is returned when asking for all entries
        // - CONTENT_ITEM type is returned when asking for a single entry.
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/photos";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/photos";

        // Define the default sort order.
        public static final String DEFAULT_SORT_ORDER = _ID +" COLLATE NOCASE ASC";
    }
}
