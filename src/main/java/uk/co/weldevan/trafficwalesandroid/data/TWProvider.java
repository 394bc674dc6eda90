/*
 * Exposes a SQLite database of four road-data tables (marker posts, schematic markers, traffic
 * data and twroads) to other components through Android content URIs. Each public operation runs
 * the same way: URI_MATCHER turns the URI into a table code, a switch picks the table, and for
 * item URIs an "_id=" clause is built from the last path segment. Reads and writes go through the
 * DatabaseHelper obtained in onCreate. Writes then call notifyChange on the same URI, and query
 * registers its cursor against the URI it was given, so cursors built on the URI that was written
 * are told to requery.
 */
package uk.co.weldevan.trafficwalesandroid.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class TWProvider extends ContentProvider {
	public final static String TAG = "TWProvider";
	// Constants
	public static final String DB_NAME = "traffic_wales_roads";
	public static final int DB_VERSION = 4;

	// Tables
	public static final String TABLE_MARKER_POSTS = "marker_posts";
	public static final String TABLE_SCHEMATIC_MARKERS = "schematic_markers";
	public static final String TABLE_TRAFFIC_DATA = "traffic_data";
	public static final String TABLE_TRAFFIC_WALES_ROADS = "twroads";

	// Columns
	public static final String COL_ID = "_id";
	// Marker Posts
	public static final String COL_MP_ROAD = "road";
	public static final String COL_MP_CARRIAGEWAY = "carriageway";
	public static final String COL_MP_MAJOR = "major";
	public static final String COL_MP_MINOR = "minor";
	public static final String COL_MP_EASTINGS = "eastings";
	public static final String COL_MP_NOTHINGS = "northings";
	public static final String COL_MP_LAT = "latitude";
	public static final String COL_MP_LON = "longitude";
	// Schematic markers
	public static final String COL_SM_DUMMY = "Dummy";
	public static final String COL_SM_ROAD_NAME = "road_name";
	/**
	 * These are capitalised, unlike the "lat" and "lon" columns of traffic_data and twroads.
	 * SQLite matches column names without regard to case, so either spelling reaches the same
	 * column.
	 */
	public static final String COL_SM_LAT = "Lat";
	public static final String COL_SM_LON = "Lon";
	
	// Traffic Data
	public static final String COL_TD_TRAFFIC_ID = "trafficid";
	/**
	 * The value "road" is also used by COL_MP_ROAD and COL_TWR_ROAD, so a column constant only
	 * identifies a column together with its table.
	 */
	public static final String COL_TD_ROAD = "road";
	public static final String COL_TD_FEED = "feed";
	public static final String COL_TD_LAT = "lat";
	public static final String COL_TD_LON = "lon";
	
	//Traffic Wales Roads
	public static final String COL_TWR_TW_ID = "tw_id";
	public static final String COL_TWR_NUMBER = "Number";
	public static final String COL_TWR_TYPE = "type";
	public static final String COL_TWR_ROAD = "road";
	public static final String COL_TWR_DESC_MINOR_RD = "DescMinorRd";
	public static final String COL_TWR_DESC_MINOR_RD_WELSH = "DescMinorRdW";
	public static final String COL_TWR_DISTANCE = "Distance";
	public static final String COL_TWR_LAT = "lat";
	public static final String COL_TWR_LON = "lon";
	public static final String COL_TWR_JUNCTION_NAME = "junction_name";
	public static final String COL_TWR_JUNC_NAME_WELSH = "junction_name_WELSH";
	public static final String COL_TWR_CAMERA_DESC = "camera_desc";
	public static final String COL_TWR_CAMERA_DESC_WELSH = "camera_desc_WELSH";
	public static final String COL_TWR_CAMERA_SHARING_DESC = "Camera_sharing_desc";
	public static final String COL_TWR_CAMERA_SHARING_DESC_WELSH = "Camera_sharing_desc_welsh";
	public static final String COL_TWR_CAMERA_URL = "camera_url";
	public static final String COL_TWR_INTERSECTION_1_ID = "Intersection_1_ID";
	public static final String COL_TWR_INTERSECTION_1_NAME = "Intersection_1_name";
	public static final String COL_TWR_INTERSECTION_2_ID = "Intersection_2_ID";
	public static final String COL_TWR_INTERSECTION_2_NAME = "Intersection_2_name";
	public static final String COL_TWR_INTERSECTION_3_ID = "Intersection_3_ID";
	public static final String COL_TWR_INTERSECTION_3_NAME = "Intersection_3_name";
	public static final String COL_TWR_MINOR_ROADS_1_DESC = "minor_roads_1_desc";
	public static final String COL_TWR_MINOR_ROADS_2_DESC = "minor_roads_2_desc";
	public static final String COL_TWR_MINOR_ROADS_3_DESC = "minor_roads_3_desc";
	public static final String COL_TWR_MARKERPOST_MAJOR = "markerpost_major";
	public static final String COL_TWR_MARKERPOST_MINOR = "markerpost_minor";
	public static final String COL_TWR_ROAD_DISTANCE = "road_distance";

	/**
	 * Content types
	 */
	private String CONTENT_ITEM_TYPE_MP = "vnd.android.cursor.item/mt-marker_posts";
	/**
	 * getType returns the "dir" form for a table URI and the "item" form for a URI ending in a
	 * numeric id. Each table has one pair.
	 */
	private String CONTENT_TYPE_MP = "vnd.android.cursor.dir/mt-marker_posts";
	private String CONTENT_ITEM_TYPE_SM = "vnd.android.cursor.item/mt-schematic_markers";
	private String CONTENT_TYPE_SM = "vnd.android.cursor.dir/mt-schematic_markers";
	private String CONTENT_ITEM_TYPE_TD = "vnd.android.cursor.item/mt-traffic_data";
	private String CONTENT_TYPE_TD = "vnd.android.cursor.dir/mt-traffic_data";
	private String CONTENT_ITEM_TYPE_TWR = "vnd.android.cursor.item/mt-twroads";
	private String CONTENT_TYPE_TWR = "vnd.android.cursor.dir/mt-twroads";
	
	// CONTENT URI's
	// 1. Marker Posts table
	// content://packagename.twprovider/marker_posts
	public static Uri CONTENT_URI_MP = Uri
			.parse("content://uk.co.weldevan.trafficwalesandroid.data.twprovider/marker_posts");

	// 2. Schematic markers table
	// content://packagename.twprovider/schematic_markers
	public static Uri CONTENT_URI_SM = Uri
			.parse("content://uk.co.weldevan.trafficwalesandroid.data.twprovider/schematic_markers");

	// 3. Traffic Data table
	// content://packagename.twprovider/traffic_data
	public static Uri CONTENT_URI_TD = Uri
			.parse("content://uk.co.weldevan.trafficwalesandroid.data.twprovider/traffic_data");

	// 4. Traffic Wales Roads table
	// content://packagename.twprovider/twroads
	public static Uri CONTENT_URI_TWR = Uri
			.parse("content://uk.co.weldevan.trafficwalesandroid.data.twprovider/twroads");

	// DATABASE HELPER
	private DatabaseHelper mOpenHelper;

	// UriMatcher
	private static final UriMatcher URI_MATCHER;
	/**
	 * This must equal the host part of every CONTENT_URI_* string above. If only one of them
	 * changes, URIs built from those constants stop matching and every operation throws
	 * IllegalArgumentException.
	 */
	private static final String AUTHORITY = "uk.co.weldevan.trafficwalesandroid.data.twprovider";
	// UriMatcher cases.  These are just the constants used to identify the individual URIs.
	private static final int MP = 2;
	private static final int MP_ID = 3;
	private static final int SM = 4;
	private static final int SM_ID = 5;
	private static final int TD = 6;
    private static final int TD_ID = 7;
    private static final int TWR = 8;
    private static final int TWR_ID = 9;

	static {

		// The root code is UriMatcher.NO_MATCH, so any path not added below reaches the
		// default branch of each switch and throws IllegalArgumentException.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AUTHORITY, "marker_posts", MP);
		// "#" matches only a numeric segment. "marker_posts/5" gives MP_ID, while
		// "marker_posts/abc" gives NO_MATCH and is rejected.
		URI_MATCHER.addURI(AUTHORITY, "marker_posts/#", MP_ID);
		URI_MATCHER.addURI(AUTHORITY, "schematic_markers",SM);
		URI_MATCHER.addURI(AUTHORITY, "schematic_markers/#", SM_ID);
		URI_MATCHER.addURI(AUTHORITY, "traffic_data", TD);
		URI_MATCHER.addURI(AUTHORITY, "traffic_data/#", TD_ID);
		URI_MATCHER.addURI(AUTHORITY, "twroads", TWR);
		URI_MATCHER.addURI(AUTHORITY, "twroads/#", TWR_ID);

	}

	@Override
	public boolean onCreate() {
		// create the database helper
		mOpenHelper = DatabaseHelper.getInstance(getContext(), DB_NAME);
		return true;
	}

	/**
	 * Returns rows from the matched table. For an item URI the id restriction is added by the
	 * query builder, and the caller's selection, projection and sort order are passed on
	 * unchanged.
	 */
	@Override
	public Cursor query(final Uri uri, final String[] projection,
			final String selection, final String[] selectionArgs,
			final String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		switch (URI_MATCHER.match(uri)) {
		case MP:
			queryBuilder.setTables(TABLE_MARKER_POSTS);
			break;
		case MP_ID:
			queryBuilder.setTables(TABLE_MARKER_POSTS);
			// For "marker_posts/5" the segments are ["marker_posts", "5"], so this appends
			// "_id=5". SQLiteQueryBuilder ANDs this with the caller's selection, so it only
			// narrows the result further.
			queryBuilder.appendWhere(COL_ID + "="
					+ uri.getPathSegments().get(1));
			break;
		case SM:
			queryBuilder.setTables(TABLE_SCHEMATIC_MARKERS);
			break;
		case SM_ID:
			queryBuilder.setTables(TABLE_SCHEMATIC_MARKERS);
			queryBuilder.appendWhere(COL_ID + "="
					+ uri.getPathSegments().get(1));

			break;
		case TD:
			queryBuilder.setTables(TABLE_TRAFFIC_DATA);
			break;
		case TD_ID:
			queryBuilder.setTables(TABLE_TRAFFIC_DATA);
			queryBuilder.appendWhere(COL_ID + "="
					+ uri.getPathSegments().get(1));
			break;
		case TWR:
			queryBuilder.setTables(TABLE_TRAFFIC_WALES_ROADS);
			break;
		case TWR_ID:
			queryBuilder.setTables(TABLE_TRAFFIC_WALES_ROADS);
			queryBuilder.appendWhere(COL_ID + "="
					+ uri.getPathSegments().get(1));
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// No GROUP BY or HAVING clause is used, and the builder's table and where clause decide
		// what the rows come from.
		Cursor c = queryBuilder.query(
				mOpenHelper.getReadableDatabase(), projection, selection,
				selectionArgs, null, null, sortOrder);

		// Make sure that potential listeners are getting notified
		c.setNotificationUri(getContext().getContentResolver(), uri);
		// The cursor stays open and belongs to the caller, who must close it.
		return c;
	}

	/**
	 * Deletes rows from the matched table and returns how many were removed. For an item URI the
	 * id is always added to the WHERE clause, so the count is 0 or 1.
	 */
	@Override
	public int delete(final Uri uri, final String selection,
			final String[] selectionArgs) {
		int delCount = 0;
		int uriType = URI_MATCHER.match(uri);

		// The writable database is fetched before the switch, so it is opened even for a URI that
		// then throws in the default branch.
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (uriType) {
		case MP:
			delCount = db.delete(TABLE_MARKER_POSTS, selection, selectionArgs);
			break;
		case MP_ID:
			// For these two-segment URIs the last segment is the same id that query reads with
			// getPathSegments().get(1).
			String idp = uri.getLastPathSegment();
			// With no selection, the arguments are passed as null because the id clause has no "?"
			// placeholders.
			if (TextUtils.isEmpty(selection)) {
				delCount = db.delete(TABLE_MARKER_POSTS,
						TWProvider.COL_ID + "=" + idp, null);
			} else {
				// Builds "(<selection>) and _id=<id>". For selection "road=?" and id 5, this gives
				// "(road=?) and _id=5".
				delCount = db.delete(TABLE_MARKER_POSTS, "(" + selection
						+ ") and " + TWProvider.COL_ID + "=" + idp,
						selectionArgs);
			}
			break;
		case SM:
			delCount = db.delete(TABLE_SCHEMATIC_MARKERS, selection,
					selectionArgs);
			break;
		case SM_ID:
			String ids = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				delCount = db.delete(TABLE_SCHEMATIC_MARKERS,
						TWProvider.COL_ID + "=" + ids, null);
			} else {
				delCount = db.delete(TABLE_SCHEMATIC_MARKERS, "(" + selection
						+ ") and " + TWProvider.COL_ID + "=" + ids,
						selectionArgs);
			}
			break;
		case TD:
			delCount = db.delete(TABLE_TRAFFIC_DATA, selection, selectionArgs);
			break;
		case TD_ID:
			String idtd = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				delCount = db.delete(TABLE_TRAFFIC_DATA, TWProvider.COL_ID
						+ "=" + idtd, null);
			} else {
				delCount = db.delete(TABLE_TRAFFIC_DATA, "(" + selection
						+ ") and " + TWProvider.COL_ID + "=" + idtd,
						selectionArgs);
			}
			break;
		case TWR:
			delCount = db.delete(TABLE_TRAFFIC_WALES_ROADS, selection, selectionArgs);
			break;
		case TWR_ID:
			String idtwr = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				delCount = db.delete(TABLE_TRAFFIC_WALES_ROADS, TWProvider.COL_ID
						+ "=" + idtwr, null);
			} else {
				delCount = db.delete(TABLE_TRAFFIC_WALES_ROADS, "(" + selection
						+ ") and " + TWProvider.COL_ID + "=" + idtwr,
						selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
		}

		// This fires even when delCount is 0, so observers may requery after a delete that matched
		// nothing.
		getContext().getContentResolver().notifyChange(uri, null);

		return delCount;

	}

	/**
	 * Maps a URI to its MIME type using the same matcher codes as the other operations.
	 */
	@Override
	public String getType(final Uri uri) {
		
		switch (URI_MATCHER.match(uri)) {
		case MP:
			return CONTENT_TYPE_MP;
		case MP_ID:
			return CONTENT_ITEM_TYPE_MP;
		case SM:
			return CONTENT_TYPE_SM;
		case SM_ID:
			return CONTENT_ITEM_TYPE_SM;
		case TD:
			return CONTENT_TYPE_TD;
		case TD_ID:
			return CONTENT_ITEM_TYPE_TD;
		case TWR:
			return CONTENT_TYPE_TWR;
		case TWR_ID:
			return CONTENT_ITEM_TYPE_TWR;
		default:
			// An unmatched URI throws here, as in the other methods, rather than returning null.
			throw new IllegalArgumentException("Unknown URI "+uri);
		}
	}

	/**
	 * Inserts one row and returns its URI. Only table URIs are accepted; an item URI such as
	 * "twroads/3" falls through to the default branch and throws IllegalArgumentException.
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		// Validate the requested uri
		long rowId = 0;
		Uri uriToReturn = null;
		switch (URI_MATCHER.match(uri)){
		case MP:
			// Passing null as the null-column hack means an empty ContentValues cannot insert a
			// row. SQLite rejects it, insert returns -1, and the else branch below throws.
			rowId = mOpenHelper.getWritableDatabase()
			.insert(TABLE_MARKER_POSTS, null, values);
			// SQLiteDatabase.insert returns -1 on failure, and this test turns that into an
			// SQLException. On success with row id 12, the returned URI is ".../marker_posts/12".
			if (rowId > 0) {
				uriToReturn = ContentUris
						.withAppendedId(uri, rowId);
				// Observers are notified only after a successful insert, on the table URI rather
				// than on the new row's URI.
				getContext().getContentResolver()
						.notifyChange(uri, null);

			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}break;
		case SM:
			rowId = mOpenHelper.getWritableDatabase()
			.insert(TABLE_SCHEMATIC_MARKERS, null, values);
			if (rowId > 0) {
				uriToReturn = ContentUris.withAppendedId(uri, rowId);
				getContext().getContentResolver()
						.notifyChange(uri, null);

			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case TD:
			rowId = mOpenHelper.getWritableDatabase()
			.insert(TABLE_TRAFFIC_DATA, null, values);
			if (rowId > 0) {
				uriToReturn = ContentUris.withAppendedId(uri, rowId);
				getContext().getContentResolver()
						.notifyChange(uri, null);

			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		case TWR:
			rowId = mOpenHelper.getWritableDatabase()
			.insert(TABLE_TRAFFIC_WALES_ROADS, null, values);
			if (rowId > 0) {
				uriToReturn = ContentUris.withAppendedId(uri, rowId);
				getContext().getContentResolver()
						.notifyChange(uri, null);

			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		default:
			throw new IllegalArgumentException("Invalid URI for insert");
		}
	
		// uriToReturn is only non-null here, because every failing path above has already thrown.
		return uriToReturn;

	}

	/**
	 * Updates rows and returns the count. For an item URI the id comes first and the caller's
	 * selection is ANDed after it in brackets, for example "_id=4 AND (road=?)".
	 */
	@Override
	public int update(final Uri uri, final ContentValues values,
			final String selection, final String[] selectionArgs) {
		// Updates rows in the matched table and returns the count. Table URIs pass the caller's
		// selection straight through, while item URIs use the id-first clause described above.
		int updateCount = 0;
		int uriType = URI_MATCHER.match(uri);

		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (uriType){
		case MP:
			updateCount = db.update(TABLE_MARKER_POSTS, values,
					selection, selectionArgs);
		break;
		case MP_ID:
			String id = uri.getLastPathSegment();
			// COL_ID is a String, so adding the char '=' and then id gives plain text. For id "4"
			// this builds "_id=4".
			final StringBuilder modSelection = new StringBuilder(
					COL_ID + '=' + id);

			if (!TextUtils.isEmpty(selection)) {
				modSelection.append(" AND (" + selection + ")");
			}
			updateCount = db.update(TABLE_MARKER_POSTS, values,
					modSelection.toString(),
					TextUtils.isEmpty(selection) ? null : selectionArgs);
			break;
		case SM:
			updateCount = db.update(TABLE_SCHEMATIC_MARKERS, values,
					selection, selectionArgs);
		break;
		case SM_ID:
			String ids = uri.getLastPathSegment();
			final StringBuilder modSels = new StringBuilder(
					COL_ID + '=' + ids);

			if (!TextUtils.isEmpty(selection)) {
				modSels.append(" AND (" + selection + ")");
			}

			updateCount = db.update(TABLE_SCHEMATIC_MARKERS, values,
					modSels.toString(),
					TextUtils.isEmpty(selection) ? null : selectionArgs);

			break;
		case TD:
			updateCount = db.update(TABLE_TRAFFIC_DATA, values,
					selection, selectionArgs);
		break;
		case TD_ID:
			String idtd = uri.getLastPathSegment();
			final StringBuilder modSeltd = new StringBuilder(
					COL_ID + '=' + idtd);

			if (!TextUtils.isEmpty(selection)) {
				modSeltd.append(" AND (" + selection + ")");
			}

			updateCount = db.update(TABLE_TRAFFIC_DATA, values,
					modSeltd.toString(),
					TextUtils.isEmpty(selection) ? null : selectionArgs);

			break;
		case TWR:
			updateCount = db.update(TABLE_TRAFFIC_WALES_ROADS, values,
					selection, selectionArgs);
		break;
		case TWR_ID:
			String idtwr = uri.getLastPathSegment();
			final StringBuilder modSeltwr = new StringBuilder(
					COL_ID + '=' + idtwr);

			if (!TextUtils.isEmpty(selection)) {
				modSeltwr.append(" AND (" + selection + ")");
			}

			updateCount = db.update(TABLE_TRAFFIC_WALES_ROADS, values,
					modSeltwr.toString(),
					TextUtils.isEmpty(selection) ? null : selectionArgs);

			break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}
		// Like delete, this notifies unconditionally, including when updateCount is 0. A call that
		// throws in the default branch never reaches it.
		getContext().getContentResolver().notifyChange(uri, null);
		return updateCount;

		
	}

}
