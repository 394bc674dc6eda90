/*
 * Exposes three tables of journeys.db as a content provider: saved journeys, search history and
 * journey notifications. URI_MATCHER turns each incoming URI into a code for either a whole table
 * or one row. query, insert, update, delete and getType each switch on that code, and any URI it
 * does not know throws IllegalArgumentException. For a row URI, the numeric id is added to the
 * where clause. For a table URI, the caller's selection is passed through unchanged. The private
 * DBHelper creates and upgrades the schema, and opens the database only when a read or write first
 * asks for it. Every write calls notifyChange() on the URI it was given, which lets cursors
 * returned by query() refresh.
 */
package uk.co.weldevan.trafficwalesandroid.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class JourneysProvider extends ContentProvider {
	
    public static final String TAG = "JourneysProvider";
    
    // Database Constants
    public static final String DB_NAME = "journeys.db";
    /**
     * DBHelper passes this version to SQLiteOpenHelper. A file stored at version 1 therefore goes
     * through onUpgrade() before its first use.
     */
    public static final int DB_VERSION = 2;
    
    // Tables
    public static final String TABLE_SAVED_JOURNEYS = "saved_journeys";
    public static final String TABLE_SEARCH_HISTORY = "search_history";
    public static final String TABLE_NOTIFS = "notifications";
    
    // Saved Journeys Columns
    public static final String COL_ID = "_id";
    public static final String COL_SAVED_JOURNEYS_START_LOC = "saved_journey_start_loc";
    public static final String COL_SAVED_JOURNEYS_START_LAT = "saved_journey_start_lat";
    public static final String COL_SAVED_JOURNEYS_START_LON = "saved_journey_start_lon";
    public static final String COL_SAVED_JOURNEYS_END_LOC = "saved_journey_end_loc";
    public static final String COL_SAVED_JOURNEYS_END_LAT = "saved_journey_end_lat";
    public static final String COL_SAVED_JOURNEYS_END_LON = "saved_journey_end_lon";
    public static final String COL_SAVED_JOURNEYS_NAME = "saved_journey_name";
    
    // Search History Columns
    public static final String COL_SEARCH_HISTORY_LOCATION = "search_history_location";
    public static final String COL_SEARCH_HISTORY_LAT = "search_history_lat";
    public static final String COL_SEARCH_HISTORY_LON = "search_history_lon";
    
    // Notifications Columns
    public static final String COL_NOTIFS_SAVED_JOURNEY_ID = "notifs_saved_journey_id";
    public static final String COL_NOTIFS_TIME_MILLIS = "notifs_time_millis";
    public static final String COL_NOTIFS_REPEAT_TYPE = "notifs_repeat_type";
    
    // URIs
    private static final String AUTHORITY = "uk.co.weldevan.trafficwalesandroid.data.journeysprovider";
    
    public static Uri CONTENT_URI_SJ = Uri.parse("content://" + AUTHORITY + "/" + TABLE_SAVED_JOURNEYS);
    public static Uri CONTENT_URI_SH = Uri.parse("content://" + AUTHORITY + "/" + TABLE_SEARCH_HISTORY);
    public static Uri CONTENT_URI_NOTIFS = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NOTIFS);
    
    /**
     * getType() returns these. The dir types describe a whole table and the item types describe
     * one row.
     */
    private String CONTENT_ITEM_TYPE_SJ = "vnd.android.cursor.item/mt-saved_journeys";
    private String CONTENT_TYPE_SJ = "vnd.android.cursor.dir/mt-saved_journeys";
    private String CONTENT_ITEM_TYPE_SH = "vnd.android.cursor.item/mt-search_history";
    private String CONTENT_TYPE_SH = "vnd.android.cursor.dir/mt-search_history";
    private String CONTENT_ITEM_TYPE_NOTIFS = "vnd.android.cursor.item/mt-notifications";
    private String CONTENT_TYPE_NOTIFS = "vnd.android.cursor.dir/mt-notifications";
    
    /**
     * Each table has two codes: an even one for the table URI and the next odd one for a row URI.
     * A URI that matches nothing gets UriMatcher.NO_MATCH and falls to each switch's default
     * branch.
     */
    private static final int SJ = 2;
    private static final int SJ_ID = 3;
    private static final int SH = 4;
    private static final int SH_ID = 5;
    private static final int NOTIFS = 6;
    private static final int NOTIF_ID = 7;
    
    private static final UriMatcher URI_MATCHER;
    
    static {
		
    	// A "#" pattern matches only a numeric path segment. That means the id segment that query,
    	// update and delete later put into a where clause is made of digits.
    	URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    	
    	URI_MATCHER.addURI(AUTHORITY, TABLE_SAVED_JOURNEYS, SJ);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_SAVED_JOURNEYS + "/#", SJ_ID);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_SEARCH_HISTORY, SH);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_SEARCH_HISTORY + "/#", SH_ID);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_NOTIFS, NOTIFS);
    	URI_MATCHER.addURI(AUTHORITY, TABLE_NOTIFS + "/#", NOTIF_ID);
    	
    }
	
    // Fields
    private SQLiteOpenHelper mOpenHelper = null;
    
    
	@Override
	public boolean onCreate()
	{
		// Only the helper is created here. SQLiteOpenHelper opens or creates journeys.db on the
		// first getReadableDatabase() or getWritableDatabase() call.
		mOpenHelper = new DBHelper(getContext());
		
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) 
	{
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    	Cursor cursor;
    	
    	switch (URI_MATCHER.match(uri)) {
    		default:
    			throw new IllegalArgumentException("Unknown URI: " + uri);
    		case SJ:
    			queryBuilder.setTables(TABLE_SAVED_JOURNEYS);
    			break;
    		case SJ_ID:
    			queryBuilder.setTables(TABLE_SAVED_JOURNEYS);
    			// For saved_journeys/5 the path segments are ["saved_journeys", "5"], so get(1) is
    			// the id. SQLiteQueryBuilder ANDs this _id=5 with the caller's selection.
    			queryBuilder.appendWhere(COL_ID + "=" + uri.getPathSegments().get(1));
    			break;
    		case SH:
    			queryBuilder.setTables(TABLE_SEARCH_HISTORY);
    			break;
    		case SH_ID:
    			queryBuilder.setTables(TABLE_SEARCH_HISTORY);
    			queryBuilder.appendWhere(COL_ID + "=" + uri.getPathSegments().get(1));
    			break;
    		case NOTIFS:
    			queryBuilder.setTables(TABLE_NOTIFS);
    			break;
    		case NOTIF_ID:
    			queryBuilder.setTables(TABLE_NOTIFS);
    			queryBuilder.appendWhere(COL_ID + "=" + uri.getPathSegments().get(1));
    			break;
    	}
    	
    	// groupBy and having are both null. Only the projection, selection and sort order come
    	// from the caller.
    	cursor = queryBuilder.query(
    			mOpenHelper.getReadableDatabase(), 
    			projection, 
    			selection, 
    			selectionArgs, 
    			null, null, 
    			sortOrder
    			);
    	// setNotificationUri registers for descendant URIs too. A cursor on a table URI is
    	// therefore also told about changes made through that table's row URIs.
    	cursor.setNotificationUri(getContext().getContentResolver(), uri);
    	return cursor;
	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {

		int count = 0;
		int uriType = URI_MATCHER.match(uri);
		SQLiteDatabase sqlDB = mOpenHelper.getWritableDatabase();
		switch (uriType) {
			default:
				throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
			case SJ:
				// A null where removes every row in the table, and SQLiteDatabase returns how many
				// rows it deleted.
				count = sqlDB.delete(TABLE_SAVED_JOURNEYS, where, selectionArgs);
				break;
			case SJ_ID:
				String id = uri.getLastPathSegment();
				// With no where, the row is matched by id alone and no args are passed because
				// there are no placeholders. A caller where is wrapped in parentheses, so "a=1 or
				// b=2" becomes "(a=1 or b=2) and _id=5" and its OR cannot reach past the id check.
				if (TextUtils.isEmpty(where)) {
					count = sqlDB.delete(TABLE_SAVED_JOURNEYS, COL_ID + "=" + id, null );
				} else {
					count = sqlDB.delete(TABLE_SAVED_JOURNEYS, "(" + where + ") and " + COL_ID + "=" + id, selectionArgs);
				}
				break;
			case SH:
				count = sqlDB.delete(TABLE_SEARCH_HISTORY, where, selectionArgs);
				break;
			case SH_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(where)) {
					count = sqlDB.delete(TABLE_SEARCH_HISTORY, COL_ID + "=" + id, null );
				} else {
					count = sqlDB.delete(TABLE_SEARCH_HISTORY, "(" + where + ") and " + COL_ID + "=" + id, selectionArgs);
				}
				break;
			case NOTIFS:
				count = sqlDB.delete(TABLE_NOTIFS, where, selectionArgs);
				break;
			case NOTIF_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(where)) {
					count = sqlDB.delete(TABLE_NOTIFS, COL_ID + "=" + id, null );
				} else {
					count = sqlDB.delete(TABLE_NOTIFS, "(" + where + ") and " + COL_ID + "=" + id, selectionArgs);
				}
				break;
		}
		
		// Observers are notified even when nothing was deleted and count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		
		// Every URI code that query() accepts maps to exactly one type here, and an unmatched URI
		// throws.
		switch (URI_MATCHER.match(uri)) {
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			
			case SJ: 
				return CONTENT_TYPE_SJ;
			case SJ_ID:
				return CONTENT_ITEM_TYPE_SJ;
			case SH: 
				return CONTENT_TYPE_SH;
			case SH_ID:
				return CONTENT_ITEM_TYPE_SH;
			case NOTIFS:
				return CONTENT_TYPE_NOTIFS;
			case NOTIF_ID:
				return CONTENT_ITEM_TYPE_NOTIFS;
		}
		
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		// Only table URIs can be inserted into. A row URI such as saved_journeys/3 matches an ID
		// code and falls to the default branch.
		int uriType = URI_MATCHER.match(uri);
		long id = 0;
		Uri uri_data = null;
		
		switch (uriType) {
			default:
				throw new IllegalArgumentException("Invalid URI for insert");
			case SJ:
				SQLiteDatabase sjDB = mOpenHelper.getWritableDatabase();
				// insert() returns -1 on failure. With _id as INTEGER PRIMARY KEY, a new row's id
				// starts at 1, so any value above 0 means the insert worked.
				id = sjDB.insert(TABLE_SAVED_JOURNEYS, null, values);
				if (id > 0) {
					uri_data = ContentUris.withAppendedId(uri, id);
					getContext().getContentResolver().notifyChange(uri, null);
				} else {
					throw new SQLException ("Failed to insert row into " + uri);
				}
				break;
			case SH:
				SQLiteDatabase shDB = mOpenHelper.getWritableDatabase();
				id = shDB.insert(TABLE_SEARCH_HISTORY, null, values);
				if (id > 0) {
					uri_data = ContentUris.withAppendedId(uri, id);
					getContext().getContentResolver().notifyChange(uri, null);
				} else {
					throw new SQLException ("Failed to insert row into " + uri);
				}
				break;
			case NOTIFS:
				SQLiteDatabase notifsDB = mOpenHelper.getWritableDatabase();
				id = notifsDB.insert(TABLE_NOTIFS, null, values);
				if (id > 0) {
					uri_data = ContentUris.withAppendedId(uri, id);
					getContext().getContentResolver().notifyChange(uri, null);
				} else {
					throw new SQLException ("Failed to insert row into " + uri);
				}
				break;
		}
		
		return uri_data;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] selectionArgs) {
		
		int count = 0;
		int uriType = URI_MATCHER.match(uri);
		SQLiteDatabase sqlDB = mOpenHelper.getWritableDatabase();
		switch (uriType) {
			default:
				throw new IllegalArgumentException("Unknown URI");
			case SJ:
				count = sqlDB.update(TABLE_SAVED_JOURNEYS, values, where, selectionArgs);
				break;
			case SJ_ID:
				String pathSegment = uri.getLastPathSegment();
				// The id check comes first and the caller's where follows in parentheses, as in
				// "_id=5 AND (saved_journey_name=?)".
				StringBuilder whereBuilder = new StringBuilder(COL_ID + "=" 
						+  pathSegment);
				if (!TextUtils.isEmpty(where))
					whereBuilder.append(" AND (" + where + ")");
				// The caller's selectionArgs bind the where's "?" placeholders.
				count = sqlDB.update(TABLE_SAVED_JOURNEYS, values, whereBuilder.toString(),
						TextUtils.isEmpty(where) ? null : selectionArgs);
				break;
			case SH:
				count = sqlDB.update(TABLE_SEARCH_HISTORY, values, where, selectionArgs);
				break;
			case SH_ID:
				pathSegment = uri.getLastPathSegment();
				whereBuilder = new StringBuilder(COL_ID + "=" 
						+  pathSegment);
				if (!TextUtils.isEmpty(where))
					whereBuilder.append(" AND (" + where + ")");
				// When where is empty the clause holds only the id and has no placeholders, so the
				// selectionArgs are dropped.
				count = sqlDB.update(TABLE_SEARCH_HISTORY, values, whereBuilder.toString(),
						TextUtils.isEmpty(where) ? null : selectionArgs);
				break;
			case NOTIFS:
				count = sqlDB.update(TABLE_NOTIFS, values, where, selectionArgs);
				break;
			case NOTIF_ID:
				pathSegment = uri.getLastPathSegment();
				whereBuilder = new StringBuilder(COL_ID + "=" 
						+  pathSegment);
				if (!TextUtils.isEmpty(where))
					whereBuilder.append(" AND (" + where + ")");
				count = sqlDB.update(TABLE_NOTIFS, values, whereBuilder.toString(),
						TextUtils.isEmpty(where) ? null : selectionArgs);
				break;
		}
		
		// Like delete(), this notifies observers whatever count the update returned.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Owns the schema of journeys.db and its upgrade from version 1 to DB_VERSION.
	 */
	private static class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// CREATE TABLE IF NOT EXISTS lets onUpgrade() run this again on an existing file
			// without touching tables that are already there. Declaring _id as INTEGER PRIMARY KEY
			// makes it the rowid, so the id returned by insert() is the _id value.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_SAVED_JOURNEYS + " ("
					+ COL_ID + " INTEGER PRIMARY KEY, "
					+ COL_SAVED_JOURNEYS_START_LOC + " TEXT, "
					+ COL_SAVED_JOURNEYS_START_LAT + " TEXT, "
					+ COL_SAVED_JOURNEYS_START_LON + " TEXT, "
					+ COL_SAVED_JOURNEYS_END_LOC + " TEXT, "
					+ COL_SAVED_JOURNEYS_END_LAT + " TEXT, "
					+ COL_SAVED_JOURNEYS_END_LON + " TEXT, "
					+ COL_SAVED_JOURNEYS_NAME + " TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_SEARCH_HISTORY + " ("
					+ COL_ID + " INTEGER PRIMARY KEY, "
					+ COL_SEARCH_HISTORY_LOCATION + " TEXT, "
					+ COL_SEARCH_HISTORY_LAT + " TEXT, "
					+ COL_SEARCH_HISTORY_LON + " TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_NOTIFS + " ("
					+ COL_ID + " INTEGER PRIMARY KEY, "
					+ COL_NOTIFS_SAVED_JOURNEY_ID + " TEXT, "
					+ COL_NOTIFS_TIME_MILLIS + " TEXT, "
					+ COL_NOTIFS_REPEAT_TYPE + " INTEGER);");
			
		}

		/**
		 * oldVersion can only be 1 here, because 0 goes through onCreate() and DB_VERSION is 2.
		 * The ALTER therefore runs once, when a version 1 file is upgraded.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "Upgrading database from version " + oldVersion
					+ " to " + newVersion);
			// Adds the name column without changing pre-existing data
			db.execSQL("ALTER TABLE saved_journeys ADD COLUMN saved_journey_name TEXT");
			// Re-running onCreate() adds any of the three tables the older file lacks. Tables that
			// already exist keep their rows.
			onCreate(db);
		}
		
	}

}
