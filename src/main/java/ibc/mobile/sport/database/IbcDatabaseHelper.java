/*
 * Creates and migrates the app's local SQLite schema through SQLiteOpenHelper, which calls
 * onCreate on a fresh file and onUpgrade or onDowngrade when the stored version differs from
 * DATABASE_VERSION. onCreate builds ten tables and two indexes, taking every column name from the
 * constants in the contract classes, so renaming a constant changes the SQL. Foreign keys link
 * track points to tracks, route points to routes and photos to waypoints. onUpgrade replays
 * numbered migration steps from the stored version up to the current one. getInstance hands out
 * one shared helper built on the application context.
 */
package ibc.mobile.sport.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class IbcDatabaseHelper extends SQLiteOpenHelper {
    public final String TAG = IbcDatabaseHelper.class.getSimpleName();

    // Database version
    public static final int DATABASE_VERSION = 7;

    // Static reference to a singleton instance of the database helper
    private static IbcDatabaseHelper mInstance = null;

    private Context context;

    // Database name
    public static final String DATABASE_NAME = "sport.db";

    public IbcDatabaseHelper(Context context) {
        // SQLiteOpenHelper keeps DATABASE_VERSION inside the file; a file at version 4 triggers
        // onUpgrade(db, 4, 7) on first open, so raising this number calls for a matching case in
        // onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static IbcDatabaseHelper getInstance(Context ctx) {
        // The helper is built lazily on the first call and the same object is returned afterwards,
        // so the ctx passed on later calls is ignored.
        if (mInstance == null) {
            // Use the application context, which will guarantee that you
            // don't accidentally leak an Activity's context.
            mInstance = new IbcDatabaseHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Runs only when the database file has no tables yet; existing installs reach the same schema
     * through onUpgrade instead.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuffer antQuery = new StringBuffer();
        antQuery.append("CREATE TABLE ");
        antQuery.append("track (");
        antQuery.append(BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ");
        antQuery.append(Track.TrackColumns.NAME + " TEXT, ");
        antQuery.append(Track.TrackColumns.STAMP_INI + " TEXT, ");
        antQuery.append(Track.TrackColumns.STAMP_END + " TEXT, ");
        antQuery.append(Track.TrackColumns.LENGTH + " REAL, ");
        antQuery.append(Track.TrackColumns.SHOWING + " INTEGER, ");
        antQuery.append(Track.TrackColumns.COLOR + " TEXT, ");
        antQuery.append(Track.TrackColumns.OWNER + " TEXT, ");
        // NOT NULL DEFAULT 0 lets inserts that omit these three columns still succeed, storing 0.
        antQuery.append(Track.TrackColumns.BACKUP_ID + " INTEGER NOT NULL DEFAULT 0, ");
        antQuery.append(Track.TrackColumns.SCOPE + " INTEGER NOT NULL DEFAULT 0, ");
        antQuery.append(Track.TrackColumns.SYNC + " INTEGER NOT NULL DEFAULT 0 ");
        antQuery.append(");");
        db.execSQL(antQuery.toString());

        StringBuffer poiQuery = new StringBuffer();
        poiQuery.append("CREATE TABLE ");
        poiQuery.append("trackpoint (");
        poiQuery.append(BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ");
        poiQuery.append(TrackPoint.TrackPointColumns.STAMP + " TEXT, ");
        poiQuery.append(TrackPoint.TrackPointColumns.LATITUDE + " REAL, ");
        poiQuery.append(TrackPoint.TrackPointColumns.LONGITUDE + " REAL, ");
        poiQuery.append(TrackPoint.TrackPointColumns.COURSE + " REAL, ");
        poiQuery.append(TrackPoint.TrackPointColumns.SPEED + " REAL, ");
        poiQuery.append(TrackPoint.TrackPointColumns.SPAN_LENGTH + " REAL, ");
        poiQuery.append(TrackPoint.TrackPointColumns.TRACK_ID + " INTEGER NOT NULL, ");
        // Every trackpoint must name a track, and deleting or renumbering a track cascades to its
        // points; SQLite applies these actions only on connections with foreign key enforcement
        // turned on.
        poiQuery.append("FOREIGN KEY(");
        poiQuery.append(TrackPoint.TrackPointColumns.TRACK_ID);
        poiQuery.append(") REFERENCES ");
        poiQuery.append("track(" + Track.TrackColumns._ID);
        poiQuery.append(") ON DELETE CASCADE ON UPDATE CASCADE);");
        db.execSQL(poiQuery.toString());

        // Lets the points of one track be found without scanning the whole trackpoint table; IF
        // NOT EXISTS makes rerunning the statement harmless.
        db.execSQL("CREATE INDEX IF NOT EXISTS " +
                "index_trackpoint_" + TrackPoint.TrackPointColumns.TRACK_ID + " " +
                "ON trackpoint(" + TrackPoint.TrackPointColumns.TRACK_ID + ");");

        StringBuffer wptQuery = new StringBuffer();
        wptQuery.append("CREATE TABLE ");
        wptQuery.append("waypoint (");
        wptQuery.append(BaseColumns._ID + " INTEGER PRIMARY KEY, ");
        wptQuery.append(WayPoint.WayPointColumns.STAMP + " TEXT, ");
        wptQuery.append(WayPoint.WayPointColumns.NAME + " TEXT, ");
        wptQuery.append(WayPoint.WayPointColumns.IMAGEFILE + " TEXT, ");
        wptQuery.append(WayPoint.WayPointColumns.LATITUDE + " REAL, ");
        wptQuery.append(WayPoint.WayPointColumns.LONGITUDE + " REAL, ");
        wptQuery.append(WayPoint.WayPointColumns.NOTES + " TEXT, ");
        wptQuery.append(WayPoint.WayPointColumns.SHOWING + " INTEGER, ");
        wptQuery.append(WayPoint.WayPointColumns.ICON + " TEXT, ");
        wptQuery.append(WayPoint.WayPointColumns.OWNER + " TEXT, ");
        wptQuery.append(WayPoint.WayPointColumns.BACKUP_ID + " INTEGER NOT NULL DEFAULT 0, ");
        wptQuery.append(WayPoint.WayPointColumns.SCOPE + " INTEGER NOT NULL DEFAULT 0, ");
        wptQuery.append(WayPoint.WayPointColumns.SYNC + " INTEGER NOT NULL DEFAULT 0 ");
        wptQuery.append(");");
        db.execSQL(wptQuery.toString());

        StringBuffer rouQuery = new StringBuffer();
        rouQuery.append("CREATE TABLE ");
        rouQuery.append("route (");
        rouQuery.append(BaseColumns._ID + " INTEGER PRIMARY KEY, ");
        rouQuery.append(Route.RouteColumns.NAME + " TEXT, ");
        rouQuery.append(Route.RouteColumns.STAMP_INI + " TEXT, ");
        rouQuery.append(Route.RouteColumns.STAMP_END + " TEXT, ");
        rouQuery.append(Route.RouteColumns.LENGTH + " REAL, ");
        rouQuery.append(Route.RouteColumns.POINT_INI + " TEXT, ");
        rouQuery.append(Route.RouteColumns.POINT_END + " TEXT, ");
        rouQuery.append(Route.RouteColumns.SET_NAME + " TEXT, ");
        rouQuery.append(Route.RouteColumns.SHOWING + " INTEGER, ");
        rouQuery.append(Route.RouteColumns.CUSTOM + " INTEGER, ");
        rouQuery.append(Route.RouteColumns.MODIFIED + " INTEGER, ");
        rouQuery.append(Route.RouteColumns.SYNC + " INTEGER NOT NULL DEFAULT 0 ");
        rouQuery.append(");");
        db.execSQL(rouQuery.toString());

        StringBuffer rptQuery = new StringBuffer();
        rptQuery.append("CREATE TABLE ");
        rptQuery.append("routepoint (");
        rptQuery.append(BaseColumns._ID + " INTEGER PRIMARY KEY, ");
        rptQuery.append(RoutePoint.RoutePointColumns.NAME + " TEXT, ");
        rptQuery.append(RoutePoint.RoutePointColumns.LATITUDE + " REAL, ");
        rptQuery.append(RoutePoint.RoutePointColumns.LONGITUDE + " REAL, ");
        rptQuery.append(RoutePoint.RoutePointColumns.BEARING_PREV + " REAL, ");
        rptQuery.append(RoutePoint.RoutePointColumns.BEARING_NEXT + " REAL, ");
        rptQuery.append(RoutePoint.RoutePointColumns.DISTANCE_NEXT + " REAL, ");
        rptQuery.append(RoutePoint.RoutePointColumns.SPAN_LENGTH + " REAL, ");
        // Rows inserted without these flags get 0, but with no NOT NULL an explicit NULL is still
        // accepted.
        rptQuery.append(RoutePoint.RoutePointColumns.FAVOURITE + " INTEGER DEFAULT 0, ");
        rptQuery.append(RoutePoint.RoutePointColumns.HIGHLIGHTED + " INTEGER DEFAULT 0, ");
        rptQuery.append(RoutePoint.RoutePointColumns.ROUTE_ID + " INTEGER NOT NULL, ");
        rptQuery.append("FOREIGN KEY(");
        rptQuery.append(RoutePoint.RoutePointColumns.ROUTE_ID);
        rptQuery.append(") REFERENCES ");
        rptQuery.append("route(" + Route.RouteColumns._ID);
        rptQuery.append(") ON DELETE CASCADE ON UPDATE CASCADE);");
        db.execSQL(rptQuery.toString());

        // Same lookup index as for trackpoint; onUpgrade step 4 creates it too, so IF NOT EXISTS
        // keeps both paths consistent.
        db.execSQL("CREATE INDEX IF NOT EXISTS " +
                "index_routepoint_" + RoutePoint.RoutePointColumns.ROUTE_ID + " " +
                "ON routepoint(" + RoutePoint.RoutePointColumns.ROUTE_ID + ");");

        StringBuffer aisQuery = new StringBuffer();
        aisQuery.append("CREATE TABLE ");
        aisQuery.append("aisraw (");
        aisQuery.append(BaseColumns._ID + " INTEGER PRIMARY KEY, ");
        aisQuery.append(AisRaw.AisRawColumns.STAMP + " TEXT, ");
        aisQuery.append(AisRaw.AisRawColumns.MESSAGE + " TEXT, ");
        aisQuery.append(AisRaw.AisRawColumns.IP + " TEXT, ");
        aisQuery.append(AisRaw.AisRawColumns.PORT + " TEXT, ");
        aisQuery.append(AisRaw.AisRawColumns.MMSI + " TEXT, ");
        aisQuery.append(AisRaw.AisRawColumns.VESSELNAME + " TEXT");
        aisQuery.append(");");
        db.execSQL(aisQuery.toString());

        StringBuffer vesselQuery = new StringBuffer();
        vesselQuery.append("CREATE TABLE ");
        vesselQuery.append("aisvessel (");
        vesselQuery.append(BaseColumns._ID + " INTEGER PRIMARY KEY, ");
        vesselQuery.append(AisVessel.AisVesselColumns.REPEAT_INDICATOR + " INTEGER, ");
        vesselQuery.append(AisVessel.AisVesselColumns.MESSAGE_TYPE + " INTEGER, ");
        vesselQuery.append(AisVessel.AisVesselColumns.MMSI + " TEXT, ");
        vesselQuery.append(AisVessel.AisVesselColumns.SHIP_TYPE + " INTEGER, ");
        vesselQuery.append(AisVessel.AisVesselColumns.NAME + " TEXT, ");
        vesselQuery.append(AisVessel.AisVesselColumns.CALLSIGN + " TEXT, ");
        // These size columns hold NULL, not 0, for rows inserted without them, so a zero dimension
        // stays distinguishable from an absent one.
        vesselQuery.append(AisVessel.AisVesselColumns.BOW + " INTEGER DEFAULT NULL, ");
        vesselQuery.append(AisVessel.AisVesselColumns.PORT + " INTEGER DEFAULT NULL, ");
        vesselQuery.append(AisVessel.AisVesselColumns.STARBOARD + " INTEGER DEFAULT NULL, ");
        vesselQuery.append(AisVessel.AisVesselColumns.STERN + " INTEGER DEFAULT NULL, ");
        vesselQuery.append(AisVessel.AisVesselColumns.DRAUGHT + " REAL DEFAULT NULL");
        vesselQuery.append(");");
        db.execSQL(vesselQuery.toString());

        StringBuffer mapQuery = new StringBuffer();
        mapQuery.append("CREATE TABLE ");
        mapQuery.append("map (");
        mapQuery.append(BaseColumns._ID + " INTEGER PRIMARY KEY, ");
        mapQuery.append(Map.MapColumns.NAME + " TEXT, ");
        mapQuery.append(Map.MapColumns.DOWNLOADED + " INTEGER, ");
        mapQuery.append(Map.MapColumns.SIZE + " INTEGER, ");
        mapQuery.append(Map.MapColumns.STAMP + " TEXT, ");
        mapQuery.append(Map.MapColumns.DOWNLOAD_ID + " INTEGER, ");
        mapQuery.append(Map.MapColumns.SHOWING + " INTEGER");
        mapQuery.append(");");
        db.execSQL(mapQuery.toString());

        StringBuffer phoQuery = new StringBuffer();
        phoQuery.append("CREATE TABLE ");
        phoQuery.append("photo(");
        phoQuery.append(BaseColumns._ID + " INTEGER PRIMARY KEY, ");
        phoQuery.append(Photo.PhotoColumns.FILENAME + " TEXT, ");
        phoQuery.append(Photo.PhotoColumns.COMMENT + " TEXT, ");
        phoQuery.append(Photo.PhotoColumns.LATITUDE + " REAL, ");
        phoQuery.append(Photo.PhotoColumns.LONGITUDE + " REAL, ");
        phoQuery.append(Photo.PhotoColumns.POI_ID + " INTEGER, ");
        // This key has no ON DELETE action, so with enforcement on, deleting a waypoint still
        // referenced by a photo is rejected rather than cascaded; a NULL poi_id is allowed.
        phoQuery.append("FOREIGN KEY(");
        phoQuery.append(Photo.PhotoColumns.POI_ID + ") ");
        phoQuery.append("REFERENCES ");
        phoQuery.append("waypoint(" + WayPoint.WayPointColumns._ID + "))");
        db.execSQL(phoQuery.toString());


        StringBuffer tileQuery = new StringBuffer();
        tileQuery.append("CREATE TABLE ");
        tileQuery.append("tilemap (");
        tileQuery.append(BaseColumns._ID + " INTEGER PRIMARY KEY, ");
        tileQuery.append(TileMap.TileMapColumns.NAME + " TEXT, ");
        tileQuery.append(TileMap.TileMapColumns.DOWNLOADED + " INTEGER, ");
        tileQuery.append(TileMap.TileMapColumns.TILECOUNT + " INTEGER, ");
        tileQuery.append(TileMap.TileMapColumns.SIZE + " INTEGER, ");
        tileQuery.append(TileMap.TileMapColumns.STAMP + " TEXT, ");
        tileQuery.append(TileMap.TileMapColumns.DOWNLOAD_ID + " INTEGER, ");
        tileQuery.append(TileMap.TileMapColumns.SHOWING + " INTEGER");
        tileQuery.append(");");
        db.execSQL(tileQuery.toString());
    }

    /**
     * With oldVersion 4, cases 4, 5 and 6 run in turn to reach version 7; an oldVersion with no
     * case label, such as 0, matches nothing and leaves the schema unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case falls through so that every later upgrade step is applied too
        switch (oldVersion) {
            // Unlike the later steps, this statement has no try block, so its exception propagates
            // out of onUpgrade instead of being printed.
            case 1:
                db.execSQL("ALTER TABLE trackpoint" +
                        " ADD COLUMN " + TrackPoint.TrackPointColumns.COURSE + " REAL;");
            // Cases 2 and 3 both empty the route tables, so an upgrade from version 2 clears them
            // twice; routepoint is emptied before route so no point refers to a deleted route.
            case 2:
                try {
                    db.execSQL("DELETE FROM routepoint;");
                    db.execSQL("DELETE FROM route;");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            case 3:
                try {
                    db.execSQL("DELETE FROM routepoint;");
                    db.execSQL("DELETE FROM route;");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            // All statements of this step share one try, so the first one that throws, such as
            // adding a column that already exists, skips every statement after it in this step
            // while cases 5 and 6 still run.
            case 4:
                try {
                    db.execSQL("ALTER TABLE track" +
                            " ADD COLUMN " + Track.TrackColumns.OWNER + " TEXT;");
                    db.execSQL("ALTER TABLE track" +
                            " ADD COLUMN " + Track.TrackColumns.LENGTH + " REAL;");
                    db.execSQL("ALTER TABLE track" +
                            " ADD COLUMN " + Track.TrackColumns.BACKUP_ID + " INTEGER NOT NULL DEFAULT 0;");
                    db.execSQL("ALTER TABLE track" +
                            " ADD COLUMN " + Track.TrackColumns.SCOPE + " INTEGER NOT NULL DEFAULT 0;");
                    db.execSQL("ALTER TABLE track" +
                            " ADD COLUMN " + Track.TrackColumns.SYNC + " INTEGER NOT NULL DEFAULT 0;");
                    db.execSQL("ALTER TABLE waypoint" +
                            " ADD COLUMN " + WayPoint.WayPointColumns.OWNER + " TEXT;");
                    db.execSQL("ALTER TABLE waypoint" +
                            " ADD COLUMN " + WayPoint.WayPointColumns.BACKUP_ID + " INTEGER NOT NULL DEFAULT 0;");
                    db.execSQL("ALTER TABLE waypoint" +
                            " ADD COLUMN " + WayPoint.WayPointColumns.SCOPE + " INTEGER NOT NULL DEFAULT 0;");
                    db.execSQL("ALTER TABLE waypoint" +
                            " ADD COLUMN " + WayPoint.WayPointColumns.SYNC + " INTEGER NOT NULL DEFAULT 0;");
                    db.execSQL("ALTER TABLE route" +
                            " ADD COLUMN " + Route.RouteColumns.LENGTH + " REAL;");
                    db.execSQL("ALTER TABLE route" +
                            " ADD COLUMN " + Route.RouteColumns.POINT_INI + " TEXT;");
                    db.execSQL("ALTER TABLE route" +
                            " ADD COLUMN " + Route.RouteColumns.POINT_END + " TEXT;");
                    db.execSQL("ALTER TABLE route" +
                            " ADD COLUMN " + Route.RouteColumns.SET_NAME + " TEXT;");
                    db.execSQL("ALTER TABLE route" +
                            " ADD COLUMN " + Route.RouteColumns.MODIFIED + " INTEGER;");
                    // The route tables are emptied only after their new columns are added; if any
                    // ALTER above fails, these deletes do not run.
                    db.execSQL("DELETE FROM routepoint;");
                    db.execSQL("DELETE FROM route;");
                    db.execSQL("CREATE INDEX IF NOT EXISTS " +
                            "index_routepoint_" + RoutePoint.RoutePointColumns.ROUTE_ID + " " +
                            "ON routepoint(" + RoutePoint.RoutePointColumns.ROUTE_ID + ");");
                    // Writes a sequence value of 1000 for 'route' into SQLite's internal
                    // sqlite_sequence table, replacing any row already there.
                    db.execSQL("INSERT OR REPLACE INTO sqlite_sequence (name, seq) VALUES ('route', 1000);");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            // Cases 5 and 6 each add one column that onCreate already declares, bringing track
            // color and route sync to databases created at older versions.
            case 5:
                try {
                    db.execSQL("ALTER TABLE track" +
                            " ADD COLUMN " + Track.TrackColumns.COLOR + " TEXT;");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            case 6:
                try {
                    db.execSQL("ALTER TABLE route" +
                            " ADD COLUMN " + Route.RouteColumns.SYNC + " INTEGER NOT NULL DEFAULT 0;");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        }
    }

    /**
     * Overridden so that a downgrade only logs a warning instead of failing with the
     * default implementation's exception.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG,
                "Downgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
    }
}
