package ibc.mobile.sport.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the tilemap table. It has the same columns as map plus TILECOUNT, and the names
 * must match the tilemap CREATE TABLE.
 */
public class TileMap {
    // This class cannot be instantiated.
    private TileMap() {
    }

    // This class defines the table contents.
    public static final class TileMapColumns implements BaseColumns {

        /**
         * TILECOUNT, SIZE, DOWNLOAD_ID, DOWNLOADED and SHOWING are INTEGER columns. NAME and STAMP
         * are TEXT.
         */
        public static final String
                NAME = "name",
                DOWNLOADED = "downloaded",
                TILECOUNT = "tilecount",
                SIZE = "size",
                STAMP = "stamp",
                DOWNLOAD_ID = "download_id",
                SHOWING = "showing";

        // Define the Uri for the table.
        public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.sport.provider.Ibc/tilemaps");

        // Define some common MIME types for the table:
        // - CONTENT_TYPE is returned when asking for all entries
        // - CONTENT_ITEM type is returned when asking for a single entry.
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tilemaps";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tilemaps";

        // Define the default sort order.
        public static final String DEFAULT_SORT_ORDER = _ID +" COLLATE NOCASE ASC";
    }
}
