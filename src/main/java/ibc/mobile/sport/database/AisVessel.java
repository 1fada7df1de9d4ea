package ibc.mobile.sport.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the aisvessel table. It holds only static constants and is never instantiated.
 */
public class AisVessel {
    // This class cannot be instantiated.
    private AisVessel() {
    }

    // This class defines the table contents.
    public static final class AisVesselColumns implements BaseColumns {

        /**
         * These names must match the aisvessel CREATE TABLE. BOW, PORT, STARBOARD and STERN are
         * INTEGER and DRAUGHT is REAL, all defaulting to NULL, so readers must expect a missing
         * size. MMSI is TEXT here, as in aisraw.
         */
        public static final String
                REPEAT_INDICATOR = "repeat_indicator",
                MESSAGE_TYPE = "message_type",
                MMSI = "mmsi",
                SHIP_TYPE = "ship_type",
                NAME = "name",
                CALLSIGN = "callsign",
                BOW = "bow",
                PORT = "port",
                STARBOARD = "starboard",
                STERN = "stern",
                DRAUGHT = "draught";

        // Define the Uri for the table.
        public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.sport.provider.Ibc/aisvessels");

        // Define some common MIME types for the table:
        // - CONTENT_TYPE is returned when asking for all entries
        // - CONTENT_ITEM type is returned when asking for a single entry.
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/aisvessels";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/aisvessels";

        // Define the default sort order.
        public static final String DEFAULT_SORT_ORDER = _ID +" COLLATE NOCASE ASC";
    }
}
