package ibc.mobile.sport.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the aisraw table. It holds only static constants and is never instantiated;
 * IbcDatabaseHelper builds the table from these names.
 */
public class AisRaw {
    // This class cannot be instantiated.
    private AisRaw() {
    }

    // This class defines the table contents.
    public static final class AisRawColumns implements BaseColumns {

        /**
         * These names must match the aisraw CREATE TABLE in IbcDatabaseHelper, where every column,
         * PORT and MMSI included, is declared TEXT.
         */
        public static final String
                STAMP = "stamp",
                MESSAGE = "message",
                IP = "ip",
                PORT = "port",
                MMSI = "mmsi",
                VESSELNAME = "vessel_name";

        // Define the Uri for the table.
        public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.sport.provider.Ibc/aisraws");

        // Define some common MIME types for the table:
        // - CONTENT_TYPE is returned when asking for all entries
        // - CONTENT_ITEM type is returned when asking for a single entry.
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/aisraws";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/aisraws";

        // Define the default sort order.
        public static final String DEFAULT_SORT_ORDER = _ID +" COLLATE NOCASE ASC";
    }
}
