/*
 * Exposes ten SQLite tables (route, routepoint, track, trackpoint, waypoint, aisraw, aisvessel,
 * map, photo, tilemap) through an Android content provider under one authority. onCreate fills the
 * UriMatcher that every other method switches on and builds the database helper. Each table has a
 * collection URI, matched to one code, and an item URI ending in a numeric id, matched to a second
 * code. query, update and delete use that code to pick the table and, for item URIs, restrict rows
 * by _id. Writes send change notifications through the ContentResolver, and query cursors listen
 * for them. The track_trackpoint URI is handled only by query and getType; the other methods throw
 * for it.
 */
package ibc.mobile.sport.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class IbcProvider extends ContentProvider {

	/**
	 * Match codes for the route URIs. Every code in the class is a distinct integer from 1 to 22,
	 * so one switch per method can tell all the URIs apart. None equals UriMatcher.NO_MATCH (-1),
	 * so an unregistered URI always lands in a default branch.
	 */
	private static final int ROUTE = 9;
	private static final int ROUTE_ID = 10;
	/**
	 * Collection URI for the route table; ContentUris.withAppendedId turns it into the item form
	 * matched as ROUTE_ID, for example .../route/3.
	 */
	public static final Uri ROUTE_URI = Uri
			.parse("content://ibc.mobile.sport.provider.Ibc/route");
	/**
	 * getType returns this dir type for the collection URI and the item type below for a
	 * single-row URI; CURSOR_DIR_BASE_TYPE is "vnd.android.cursor.dir", so the result reads
	 * "vnd.android.cursor.dir/route".
	 */
	private static final String ROUTE_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/route";
	private static final String ROUTE_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/route";

	private static final int ROUTEPOINT = 11;
	private static final int ROUTEPOINT_ID = 12;
	public static final Uri ROUTEPOINT_URI = Uri
			.parse("content://ibc.mobile.sport.provider.Ibc/routepoint");
	private static final String ROUTEPOINT_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/routepoint";
	private static final String ROUTEPOINT_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/routepoint";

	private static final int TRACK = 1;
	private static final int TRACK_ID = 2;
	public static final Uri TRACK_URI = Uri
			.parse("content://ibc.mobile.sport.provider.Ibc/track");
	private static final String TRACK_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/track";
	private static final String TRACK_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/track";

	private static final int TRACKPOINT = 3;
	private static final int TRACKPOINT_ID = 4;
	public static final Uri TRACKPOINT_URI = Uri
			.parse("content://ibc.mobile.sport.provider.Ibc/trackpoint");
	private static final String TRACKPOINT_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/trackpoint";
	private static final String TRACKPOINT_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/trackpoint";

	private static final int WAYPOINT = 5;
	private static final int WAYPOINT_ID = 6;
	public static final Uri WAYPOINT_URI = Uri
			.parse("content://ibc.mobile.sport.provider.Ibc/waypoint");
	private static final String WAYPOINT_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/waypoint";
	private static final String WAYPOINT_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/waypoint";

	/**
	 * Codes for the join of track with its trackpoints; only query and getType have a branch for
	 * them.
	 */
	private static final int TRACK_TRACKPOINT = 7;
	private static final int TRACK_TRACKPOINT_ID = 8;
	public static final Uri TRACK_TRACKPOINT_URI = Uri
			.parse("content://ibc.mobile.sport.provider.Ibc/track_trackpoint");
	private static final String TRACK_TRACKPOINT_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/track_trackpoint";
	private static final String TRACK_TRACKPOINT_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/track_trackpoint";

	private static final int AISRAW = 13;
	private static final int AISRAW_ID = 14;
	public static final Uri AISRAW_URI = Uri
			.parse("content://ibc.mobile.sport.provider.Ibc/aisraw");
	private static final String AISRAW_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/aisraw";
	private static final String AISRAW_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/aisraw";

	/**
	 * The AIS vessel URI pair uses codes 21 and 22, which follow the tilemap pair (19, 20) in
	 * value even though they are declared earlier.
	 */
	private static final int AISVESSEL = 21;
	private static final int AISVESSEL_ID = 22;
	public static final Uri AISVESSEL_URI = Uri.parse("content://ibc.mobile.sport.provider.Ibc/aisvessel");
	private static final String AISVESSEL_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/aisvessel";

	private static final String AISVESSEL_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/aisvessel";
	private static final int MAP = 15;
	private static final int MAP_ID = 16;
	public static final Uri MAP_URI = Uri
			.parse("content://ibc.mobile.sport.provider.Ibc/map");
	private static final String MAP_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/map";
	private static final String MAP_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/map";

	private static final int PHOTO = 17;
	private static final int PHOTO_ID = 18;
	public static final Uri PHOTO_URI = Uri
			.parse("content://ibc.mobile.sport.provider.Ibc/photo");
	private static final String PHOTO_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/photo";
	private static final String PHOTO_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/photo";

	private static final int TILEMAP = 19;
	private static final int TILEMAP_ID = 20;
	public static final Uri TILEMAP_URI = Uri
			.parse("content://ibc.mobile.sport.provider.Ibc/tilemap");
	private static final String TILEMAP_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/tilemap";
	private static final String TILEMAP_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/tilemap";

	/**
	 * Registered once in onCreate and only read afterwards; every CRUD method and getType passes
	 * its URI through it.
	 */
	private UriMatcher uriMatcher;
	/**
	 * Created in onCreate with the provider's context; each call asks it for a database handle
	 * rather than caching one.
	 */
	private IbcDatabaseHelper dbHelper;

	/**
	 * Deletes rows and returns how many went. A collection URI passes the caller's selection
	 * straight through; an item URI deletes only the row whose _id is the last path segment and
	 * ignores the caller's selection.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		// Unlike insert, query and update, the delete runs without an explicit transaction.
		SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
		int rowsDeleted = 0;
		switch (uriMatcher.match(uri)) {
		case TRACKPOINT:
			rowsDeleted = sqlDB.delete("trackpoint",
					selection, selectionArgs);
			break;
		// The id is bound as a selection argument. For example, delete(.../trackpoint/12, "x=?",
		// args) removes only row 12, whatever x is.
		case TRACKPOINT_ID:
			rowsDeleted = sqlDB.delete("trackpoint",
					"_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
		case TRACK:
			rowsDeleted = sqlDB.delete("track",
					selection, selectionArgs);
			break;
		case TRACK_ID:
			rowsDeleted = sqlDB.delete("track",
					"_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
		case WAYPOINT:
			rowsDeleted = sqlDB.delete("waypoint",
					selection, selectionArgs);
			break;
		case WAYPOINT_ID:
			rowsDeleted = sqlDB.delete("waypoint",
					"_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
		case ROUTE:
			rowsDeleted = sqlDB.delete("route",
					selection, selectionArgs);
			break;
		case ROUTE_ID:
			rowsDeleted = sqlDB.delete("route",
					"_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
		case ROUTEPOINT:
			rowsDeleted = sqlDB.delete("routepoint",
					selection, selectionArgs);
			break;
		case ROUTEPOINT_ID:
			rowsDeleted = sqlDB.delete("routepoint",
					"_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
		case AISRAW:
			rowsDeleted = sqlDB.delete("aisraw",
					selection, selectionArgs);
			break;
		case AISRAW_ID:
			rowsDeleted = sqlDB.delete("aisraw",
					"_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
		case MAP:
			rowsDeleted = sqlDB.delete("map",
					selection, selectionArgs);
			break;
		case MAP_ID:
			rowsDeleted = sqlDB.delete("map",
					"_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
		case TILEMAP:
			rowsDeleted = sqlDB.delete("tilemap",
					selection, selectionArgs);
			break;
		case TILEMAP_ID:
			rowsDeleted = sqlDB.delete("tilemap",
					"_id=?",
					new String[] { uri.getLastPathSegment() });
			break;

		case PHOTO:
			rowsDeleted = sqlDB.delete("photo",
					selection, selectionArgs);
			break;
		case PHOTO_ID:
			rowsDeleted = sqlDB.delete("photo",
					"_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
		case AISVESSEL:
			rowsDeleted = sqlDB.delete("aisvessel",
					selection, selectionArgs);
			break;
		case AISVESSEL_ID:
			rowsDeleted = sqlDB.delete("aisvessel",
					"_id=?",
					new String[] { uri.getLastPathSegment() });
			break;

		// Any URI the matcher did not register, and also track_trackpoint and its item form, ends
		// here.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Sent even when rowsDeleted is 0. Cursors whose notification URI is this one or an
		// ancestor of it, such as .../track for a delete of .../track/5, are told to refresh.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	/**
	 * Maps each registered URI to its MIME type: collection codes give the dir type, item codes
	 * the item type. track_trackpoint is included here although only query serves it.
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case TRACKPOINT:
			return TRACKPOINT_CONTENT_TYPE;
		case TRACKPOINT_ID:
			return TRACKPOINT_CONTENT_ITEM_TYPE;

		case TRACK:
			return TRACK_CONTENT_TYPE;
		case TRACK_ID:
			return TRACK_CONTENT_ITEM_TYPE;

		case WAYPOINT:
			return WAYPOINT_CONTENT_TYPE;
		case WAYPOINT_ID:
			return WAYPOINT_CONTENT_ITEM_TYPE;

		case TRACK_TRACKPOINT:
			return TRACK_TRACKPOINT_CONTENT_TYPE;
		case TRACK_TRACKPOINT_ID:
			return TRACK_TRACKPOINT_CONTENT_ITEM_TYPE;

		case ROUTE:
			return ROUTE_CONTENT_TYPE;
		case ROUTE_ID:
			return ROUTE_CONTENT_ITEM_TYPE;
		case ROUTEPOINT:
			return ROUTEPOINT_CONTENT_TYPE;
		case ROUTEPOINT_ID:
			return ROUTEPOINT_CONTENT_ITEM_TYPE;

		case AISRAW:
			return AISRAW_CONTENT_TYPE;
		case AISRAW_ID:
			return AISRAW_CONTENT_ITEM_TYPE;

		case MAP:
			return MAP_CONTENT_TYPE;
		case MAP_ID:
			return MAP_CONTENT_ITEM_TYPE;

		case PHOTO:
			return PHOTO_CONTENT_TYPE;
		case PHOTO_ID:
			return PHOTO_CONTENT_ITEM_TYPE;

		case TILEMAP:
			return TILEMAP_CONTENT_TYPE;
		case TILEMAP_ID:
			return TILEMAP_CONTENT_ITEM_TYPE;
		case AISVESSEL:
			return AISVESSEL_CONTENT_TYPE;
		case AISVESSEL_ID:
			return AISVESSEL_CONTENT_ITEM_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Inserts one row and returns its item URI. Only collection URIs are accepted; an item URI
	 * such as .../track/4, or track_trackpoint, reaches the default branch and throws.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Non-exclusive transaction: other readers can keep going while this write is open.
		// Because of the try/finally, an exception thrown anywhere inside, including the
		// unknown-URI case, rolls it back.
		db.beginTransactionNonExclusive();
		long id;
		Uri uritmp;
		try {
			switch (uriMatcher.match(uri)) {
			case TRACKPOINT:
				// insertOrThrow raises SQLException instead of returning -1. Past this point, id
				// is always the rowid of the new row.
				id = db.insertOrThrow("trackpoint", null,
						values);
				// Builds the result from the public constant, not from the incoming uri, e.g.
				// TRACKPOINT_URI plus id 42 gives .../trackpoint/42.
				uritmp = ContentUris.withAppendedId(TRACKPOINT_URI, id);
				break;

			case TRACK:
				id = db.insertOrThrow("track", null,
						values);
				uritmp = ContentUris.withAppendedId(TRACK_URI, id);
				break;

			case WAYPOINT:
				id = db.insertOrThrow("waypoint", null,
						values);
				uritmp = ContentUris.withAppendedId(WAYPOINT_URI, id);
				break;

			case ROUTE:
				id = db.insertOrThrow("route", null,
						values);
				uritmp = ContentUris.withAppendedId(ROUTE_URI, id);
				break;

			case ROUTEPOINT:
				id = db.insertOrThrow("routepoint", null,
						values);
				uritmp = ContentUris.withAppendedId(ROUTEPOINT_URI, id);
				break;

			case AISRAW:
				id = db.insertOrThrow("aisraw", null,
						values);
				uritmp = ContentUris.withAppendedId(AISRAW_URI, id);
				break;

			case MAP:
				id = db
						.insertOrThrow("map", null, values);
				uritmp = ContentUris.withAppendedId(MAP_URI, id);
				break;

			case PHOTO:
				id = db.insertOrThrow("photo", null,
						values);
				uritmp = ContentUris.withAppendedId(PHOTO_URI, id);
				break;

			case TILEMAP:
				id = db.insertOrThrow("tilemap", null,
						values);
				uritmp = ContentUris.withAppendedId(TILEMAP_URI, id);
				break;

			case AISVESSEL:
				id = db.insertOrThrow("aisvessel", null,
						values);
				uritmp = ContentUris.withAppendedId(AISVESSEL_URI, id);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			// Notifies on the new row's URI rather than the table URI. Observers of the table URI
			// still hear it, because cursor notification URIs also watch descendants.
			getContext().getContentResolver().notifyChange(uritmp, null);
			db.setTransactionSuccessful();

		} finally {
			// Commits only when setTransactionSuccessful was reached; a failed insert leaves the
			// table unchanged and the exception propagates.
			db.endTransaction();
		}
		return uritmp;
	}

	/**
	 * Runs before any other provider method. It registers each path under the authority used by
	 * the public URI constants; a path added here without a matching case in a method reaches that
	 * method's default branch.
	 */
	@Override
	public boolean onCreate() {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "route", ROUTE);
		// The "#" wildcard matches only a run of digits, so .../route/abc returns NO_MATCH rather
		// than ROUTE_ID.
		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "route/#", ROUTE_ID);

		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "routepoint",
				ROUTEPOINT);
		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "routepoint/#",
				ROUTEPOINT_ID);

		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "track", TRACK);
		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "track/#", TRACK_ID);
		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "trackpoint",
				TRACKPOINT);
		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "trackpoint/#",
				TRACKPOINT_ID);
		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "waypoint", WAYPOINT);
		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "waypoint/#",
				WAYPOINT_ID);

		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "track_trackpoint",
				TRACK_TRACKPOINT);
		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "track_trackpoint/#",
				TRACK_TRACKPOINT_ID);

		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "aisraw", AISRAW);
		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "aisraw/#", AISRAW_ID);

		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "aisvessel",
				AISVESSEL);
		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "aisvessel/#",
				AISVESSEL_ID);

		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "map", MAP);
		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "map/#", MAP_ID);
		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "tilemap", TILEMAP);
		uriMatcher
				.addURI("ibc.mobile.sport.provider.Ibc", "tilemap/#", TILEMAP_ID);

		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "photo", PHOTO);
		uriMatcher.addURI("ibc.mobile.sport.provider.Ibc", "photo/#", PHOTO_ID);

		// Returning true tells the framework the provider loaded.
		dbHelper = new IbcDatabaseHelper(getContext());
		return true;
	}

	/**
	 * Builds the table expression, plus an _id restriction for item URIs, in a SQLiteQueryBuilder,
	 * then runs it with the caller's projection, selection, arguments and sort order.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// This handle is replaced by the readable one before the query runs; switching on the URI
		// first means an unknown URI throws before the query starts.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		case TRACKPOINT:
			queryBuilder.setTables("trackpoint");
			break;
		case TRACKPOINT_ID:
			queryBuilder.setTables("trackpoint");
			// appendWhere is ANDed with any caller selection. For .../trackpoint/7 with selection
			// "time>?", the statement filters on _id=7 AND (time>?). The segment is all digits
			// because of the "#" pattern.
			String lastentier = uri.getLastPathSegment();
			queryBuilder.appendWhere("_id="
					+ lastentier);
			break;

		case TRACK:
			queryBuilder.setTables("track");
			break;
		case TRACK_ID:
			queryBuilder.setTables("track");
			String lastentier_track = uri.getLastPathSegment();
			queryBuilder.appendWhere("_id="
					+ lastentier_track);
			break;

		case WAYPOINT:
			queryBuilder.setTables("waypoint");
			break;
		case WAYPOINT_ID:
			queryBuilder.setTables("waypoint");
			String lastentier_waypoint = uri.getLastPathSegment();
			queryBuilder.appendWhere("_id="
					+ lastentier_waypoint);
			break;

		case TRACK_TRACKPOINT:
			// Each result row pairs one trackpoint with its parent track through
			// trackpoint.track_id. Both tables are in scope, so projection and selection columns
			// they share need a table prefix.
			queryBuilder.setTables("track INNER JOIN trackpoint ON track._id=trackpoint.track_id");
			break;

		case ROUTE:
			queryBuilder.setTables("route");
			break;
		case ROUTE_ID:
			queryBuilder.setTables("route");

			String lastentier_route = uri.getLastPathSegment();
			queryBuilder.appendWhere("_id="
					+ lastentier_route);
			break;

		case ROUTEPOINT:
			queryBuilder.setTables("routepoint");
			break;
		case ROUTEPOINT_ID:

			queryBuilder.setTables("routepoint");

			String lastentier_routepoint = uri.getLastPathSegment();
			queryBuilder.appendWhere("_id="
					+ lastentier_routepoint);
			break;

		case AISRAW:
			queryBuilder.setTables("aisraw");
			break;
		case AISRAW_ID:
			queryBuilder.setTables("aisraw");
			String lastentier_aisraw = uri.getLastPathSegment();
			queryBuilder.appendWhere("_id="
					+ lastentier_aisraw);
			break;

		case MAP:
			queryBuilder.setTables("map");
			break;
		case MAP_ID:
			queryBuilder.setTables("map");
			String lastentier_map = uri.getLastPathSegment();
			queryBuilder.appendWhere("_id="
					+ lastentier_map);
			break;

		case TILEMAP:
			queryBuilder.setTables("tilemap");
			break;
		case TILEMAP_ID:
			queryBuilder.setTables("tilemap");
			String lastentier_tilemap = uri.getLastPathSegment();
			queryBuilder.appendWhere("_id="
					+ lastentier_tilemap);
			break;

		case PHOTO:
			queryBuilder.setTables("photo");
			break;
		case PHOTO_ID:
			queryBuilder.setTables("photo");
			String lastentier_photo = uri.getLastPathSegment();
			queryBuilder.appendWhere("_id="
					+ lastentier_photo);
			break;

		case AISVESSEL:
			queryBuilder.setTables("aisvessel");
			break;
		case AISVESSEL_ID:
			queryBuilder.setTables("aisvessel");
			String lastentier_aisvessel = uri.getLastPathSegment();
			queryBuilder.appendWhere("_id="
					+ lastentier_aisvessel);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The query runs on this readable handle inside a non-exclusive transaction that is ended
		// before the cursor is returned.
		db = dbHelper.getReadableDatabase();
		db.beginTransactionNonExclusive();
		try {
			Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs,
					null, null, sortOrder);
			// Ties the cursor to the requested URI so that a later notifyChange on it, or on one
			// of its descendants, prompts users of the cursor to re-query.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			db.setTransactionSuccessful();
			return cursor;
		} finally {
			db.endTransaction();
		}
		

	}

	/**
	 * Updates rows and returns the count. Collection URIs pass the selection through; item URIs
	 * always restrict to the id in the path and add the caller's selection only when it is
	 * non-empty. All work happens in one non-exclusive transaction.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransactionNonExclusive();
		int rowsUpdated = 0;
		try {
			switch (uriMatcher.match(uri)) {
			case TRACKPOINT:
				rowsUpdated = db.update("trackpoint", values,
						selection, selectionArgs);
				break;
			case TRACKPOINT_ID:
				String idTrackpoint = uri.getLastPathSegment();
				// With no selection, the selectionArgs are dropped and null is passed, since the
				// where clause has no placeholders left to bind.
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("trackpoint",
							values, "_id="
									+ idTrackpoint, null);
				} else {
					// The caller's clause is wrapped in parentheses so that an OR inside it cannot
					// escape the id filter. For example, .../trackpoint/9 with "a=? or b=?"
					// becomes _id=9 and (a=? or b=?), still limited to row 9.
					rowsUpdated = db.update("trackpoint",
							values, "_id="
									+ idTrackpoint + " and (" + selection + ")",
							selectionArgs);
				}
				break;
	
			case TRACK:
				rowsUpdated = db.update("track", values,
						selection, selectionArgs);
				break;
			case TRACK_ID:
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("track",
							values, "_id=" + id, null);
				} else {
					rowsUpdated = db.update("track",
							values, "_id=" + id
									+ " and (" + selection + ")", selectionArgs);
				}
				break;
	
			case WAYPOINT:
				rowsUpdated = db.update("waypoint", values,
						selection, selectionArgs);
				break;
			case WAYPOINT_ID:
				String idWayPoint = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("waypoint",
							values, "_id=" + idWayPoint,
							null);
				} else {
					rowsUpdated = db.update("waypoint",
							values, "_id=" + idWayPoint
									+ " and (" + selection + ")", selectionArgs);
				}
				break;
	
			case ROUTE:
				rowsUpdated = db.update("route", values,
					selection, selectionArgs);
				break;
	
			case ROUTE_ID:
				String idRoute = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("route", values,
							"_id=" + idRoute, null);
				} else {
					rowsUpdated = db.update("route", values,
							"_id=" + idRoute + " and ("
									+ selection + ")", selectionArgs);
				}
				break;
	
			case ROUTEPOINT:
				rowsUpdated = db.update("routepoint", values,
						selection, selectionArgs);
				break;
			case ROUTEPOINT_ID:
				String idRoutePoint = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("routepoint",
							values, "_id=" + idRoutePoint,
							null);
				} else {
					rowsUpdated = db.update("routepoint",
							values, "_id=" + idRoutePoint
									+ " and (" + selection + ")", selectionArgs);
				}
				break;
	
			case AISRAW:
				rowsUpdated = db.update("aisraw", values,
						selection, selectionArgs);
				break;
			case AISRAW_ID:
				String idAisRaw = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("aisraw", values,
							"_id=" + idAisRaw, null);
				} else {
					rowsUpdated = db.update("aisraw", values,
							"_id=" + idAisRaw + " and ("
									+ selection + ")", selectionArgs);
				}
				break;
	
			case MAP:
				rowsUpdated = db.update("map", values,
						selection, selectionArgs);
				break;
			case MAP_ID:
				String idMap = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("map", values,
							"_id=" + idMap, null);
				} else {
					rowsUpdated = db.update("map", values,
							"_id=" + idMap + " and ("
									+ selection + ")", selectionArgs);
				}
				break;
	
			case PHOTO:
				rowsUpdated = db.update("photo", values,
						selection, selectionArgs);
				break;
			case PHOTO_ID:
				String ideditPho = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("photo", values,
							"_id=" + ideditPho, null);
				} else {
					rowsUpdated = db.update("photo", values,
							"_id=" + ideditPho + " and ("
									+ selection + ")", selectionArgs);
				}
				break;
	
			case TILEMAP:
				rowsUpdated = db.update("tilemap", values,
						selection, selectionArgs);
				break;
			case TILEMAP_ID:
				String idTile = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("tilemap",
							values, "_id=" + idTile, null);
				} else {
					rowsUpdated = db.update("tilemap",
							values, "_id=" + idTile
									+ " and (" + selection + ")", selectionArgs);
				}
				break;
	
			case AISVESSEL:
				rowsUpdated = db.update("aisvessel", values,
						selection, selectionArgs);
				break;
			case AISVESSEL_ID:
				String idAisVessel = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("aisvessel",
							values, "_id=" + idAisVessel,
							null);
				} else {
					rowsUpdated = db.update("aisvessel",
							values, "_id=" + idAisVessel
									+ " and (" + selection + ")", selectionArgs);
				}
				break;
	
			// track_trackpoint codes land here as well as unregistered URIs; the throw happens
			// inside the try, so the finally still ends the transaction.
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
	
			// Reached only when the switch did not throw, and sent even when no row matched. The
			// notification goes out before the commit in the finally block.
			getContext().getContentResolver().notifyChange(uri, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// The count SQLite reports for the update, 0 when nothing matched the id or the selection.
		return rowsUpdated;

	}

}
