package ibc.mobile.sport.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the route table. The names must match both the route CREATE TABLE and the ALTER
 * steps in onUpgrade. Routes sort by STAMP_INI as text, so the order is by time only if stamps are
 * written in a sortable form.
 */
public class Route {
    // This class cannot be instantiated.
    private Route() {
    }

    // This class defines the table contents.
    public static final class RouteColumns implements BaseColumns {

        // By convention, string constants for use in database queries and setting cursor values are
        // defined, which match exactly to the name of the corresponding column

        public static final String
                NAME = "name",
                STAMP_INI = "stamp_ini",
                STAMP_END = "stamp_end",
                LENGTH = "length",
                POINT_INI = "point_ini",
                POINT_END = "point_end",
                SET_NAME = "set_name",
                SHOWING = "showing",
                CUSTOM = "custom",
                MODIFIED = "modified",
                SYNC = "sync";

        // Define the Uri for the table.
        public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.sport.provider.Ibc/routes");

        // Define some common MIME types for the table:
        // - CONTENT_TYPE is returned when asking for all entries.
        // - CONTENT_ITEM type is returned when asking for a single entry.
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/routes";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/routes";

        // Define the default sort order.
        public static final String DEFAULT_SORT_ORDER = STAMP_INI +" COLLATE NOCASE ASC";
    }
}
