package ibc.mobile.sport.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the map table. It holds only static constants, and the names must match the map
 * CREATE TABLE in IbcDatabaseHelper.
 */
public class Map {
    // This class cannot be instantiated.
    private Map() {
    }

    // This class defines the table contents.
    public static final class MapColumns implements BaseColumns {

        /**
         * SIZE and DOWNLOAD_ID are stored as INTEGER. STAMP is TEXT, so stamps compare as strings.
         */
        public static final String
                NAME = "name",
                DOWNLOADED = "downloaded",
                SIZE = "size",
                STAMP = "stamp",
                DOWNLOAD_ID = "download_id",
                SHOWING = "showing";

        // Define the Uri for the table.
        public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.sport.provider.Ibc/maps");

        // Define some common MIME types for the table:
        // - CONTENT_TYPE is returned when asking for all entries
        // - CONTENT_ITEM type is returned when asking for a single entry.
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/maps";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/maps";

        // Define the default sort order.
        public static final String DEFAULT_SORT_ORDER = _ID +" COLLATE NOCASE ASC";
    }
}
