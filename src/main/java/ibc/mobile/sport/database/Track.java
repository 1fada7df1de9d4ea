package ibc.mobile.sport.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the track table. For older databases, OWNER, LENGTH, BACKUP_ID, SCOPE and SYNC are
 * added by upgrade step 4 and COLOR by step 5. BACKUP_ID, SCOPE and SYNC are NOT NULL with default
 * 0. Deleting a track cascades to its trackpoints. Tracks sort by STAMP_INI compared as text.
 */
public class Track {
    // This class cannot be instantiated.
    private Track() {
    }

    // This class defines the table contents.
    public static final class TrackColumns implements BaseColumns {

        //
        // Define constants, so that other classes can get the names of the table's columns without
        // having to know their names.
        //

        // By convention, string constants for use in database queries and setting cursor values are
        // defined, which match exactly to the name of the corresponding column

        public static final String
                COLOR = "color",
                NAME = "name",
                STAMP_INI = "stamp_ini",
                STAMP_END = "stamp_end",
                LENGTH = "length",
                SHOWING = "showing",
                OWNER = "owner",
                BACKUP_ID = "backup_id",
                SCOPE = "scope",
                SYNC = "sync";

        // Define the Uri for the table.
        public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.sport.provider.Ibc/tracks");

        // Define some common MIME types for the table:
        // - CONTENT_TYPE is returned when asking for all entries
        // - CONTENT_ITEM type is returned when asking for a single entry.
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tracks";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tracks";

        // Define the default sort order.
        public static final String DEFAULT_SORT_ORDER = STAMP_INI +" COLLATE NOCASE ASC";
    }
}

/*
A content URI looks like this:
    content://ibc.mobile.sport.provider.Ibc/tracks/5
content: the content provider prefix. It's always "content:"
ibc.mobile.sport.provider.Ibc: The URL for the main "Ibc" content provider of this application.
/tracks: The path or URL for the content provider, whereas part of the content URI that specifies the table to access.
/5: The "id" part of the content URI, whereas the number 5 represents the data set to retrieve for the track 5.

 */
