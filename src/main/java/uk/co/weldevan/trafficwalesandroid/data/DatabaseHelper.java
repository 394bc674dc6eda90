/*
 * Gives the app one shared SQLite connection to a road database that ships as an app asset. On the
 * first getInstance() call, the asset is copied into the app's database directory if no readable
 * database is there yet. The copy then gets the same schema edits that onUpgrade() makes. Only
 * after that is the helper built and a writable connection opened, and both are kept in static
 * fields for every later caller. backupDatabase() copies the live file into the cache directory.
 */
package uk.co.weldevan.trafficwalesandroid.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "DatabaseHelper";
	
	/**
	 * Both are set together, once, inside initialize(). A later getInstance() with another dbName
	 * gets back the same instance and connection.
	 */
	private static DatabaseHelper sInstance;
	private static SQLiteDatabase sDB;
	
	/**
	 * Only backupDatabase() builds a path from these; the copy and check steps use the Context's
	 * database path instead.
	 */
	private static final String DB_PATH_PREFIX = "/data/data/";
	private static final String DB_PATH_SUFFIX = "/databases/";
	
	private Context mContext;

	public DatabaseHelper(Context context, String name,	SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
		Log.d(TAG, "Create or open Database: " + name);
	}
	
	/**
	 * The copy must finish before the helper is built. Otherwise getWritableDatabase() would
	 * create an empty database at that path.
	 */
	private static void initialize(Context context, String dbName) {
		if (sInstance == null) {
			// Copy the database from assets if not found
			if (!DatabaseHelper.checkDatabase(context, dbName)) {
				try {
					copyDatabase(context, dbName);
				} catch (Exception e) {
					// A failed copy leaves no part-copied file and opens no empty database in its
					// place, so the copy is made again on the next try.
					Log.e(TAG, "Error:", e);
					new File(getDatabasePath(context, dbName)).delete();
					throw new IllegalStateException("Cannot copy the database " + dbName, e);
				}
			}
			
			// If not called yet, create an instance of the db and connect to it
			Log.i(TAG, "Try to create an instance of the DB (" + dbName + ")");
			// Opening with this version lets SQLiteOpenHelper call onUpgrade() when the file's
			// stored version is lower.
			sInstance = new DatabaseHelper(context, dbName, null, TWProvider.DB_VERSION);
			sDB = sInstance.getWritableDatabase();
			Log.i(TAG, "Instance of Database (" + dbName + ") created!");
		}
	}
	
	public static final DatabaseHelper getInstance(Context context, String dbName) {
		initialize(context, dbName);
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate() - Nothing to do here");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		// The steps build on each other. A database at version 2 runs both blocks, while one at
		// version 3 runs only the marker delete.
		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE twroads ADD COLUMN Camera_sharing_desc TEXT");
			db.execSQL("ALTER TABLE twroads ADD COLUMN Camera_sharing_desc_welsh TEXT");
		} 
		if (oldVersion < 4) {
			db.execSQL("Delete from schematic_markers where road_name = 'A499' or road_name = 'A497' or road_name = 'A4138' or (Lat = '51.619509' AND Lon = '-3.884354')");
		} 
	}
	
	public SQLiteDatabase getDatabase() {
		return sDB;
	}
	
	/**
	 * Streams the asset byte for byte to the database path. It then opens the new file directly to
	 * apply the changes that onUpgrade() would make.
	 */
	private static void copyDatabase(Context context, String localDBName) throws IOException {
		
		//Open your local db as the input stream
		InputStream myInput = context.getAssets().open(localDBName);

		// Path to the just created empty db
		String outFileName = getDatabasePath(context, localDBName);
		
		// Check if the DB folder exists and create it if needed
		Log.i(TAG, "Check if create Dir: " + new File(outFileName).getParent());
		File dir = new File(outFileName).getParentFile();
		
		if (!dir.exists()) {
			// mkdir() creates only the last directory, so this relies on the directory above it
			// already existing.
			dir.mkdir();
		}
		
		// Open the empty db as the output stream
		Log.i(TAG, "Trying to copy the local DB to: " + outFileName);
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read() returns -1 at the end of the stream. Each pass writes only the bytes it read, so
		// a 2348-byte file is written as 1024, 1024 and then 300 bytes.
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
		
		Log.i(TAG, "DB (" + localDBName + ") copied!");
		
		// Apply the schema changes of the upgrade steps to the freshly copied DB
		try {
			// Each change runs in its own try block. If one fails, for example because the column
			// already exists, the error is logged and the marker delete still runs.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabasePath(context, localDBName), null, SQLiteDatabase.OPEN_READWRITE);
			db.execSQL("ALTER TABLE twroads ADD COLUMN Camera_sharing_desc TEXT");
			db.execSQL("ALTER TABLE twroads ADD COLUMN Camera_sharing_desc_welsh TEXT");
			db.close();
		} catch (Exception exception) {
			Log.e(TAG, exception.getMessage(), exception);
		}
		
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabasePath(context, localDBName), null, SQLiteDatabase.OPEN_READWRITE);
			db.execSQL("Delete from schematic_markers where road_name = 'A499' or road_name = 'A497' or road_name = 'A4138' or (Lat = '51.619509' AND Lon = '-3.884354')");
			db.close();
		} catch (Exception exception) {
			Log.e(TAG, exception.getMessage(), exception);
		}
		
	}
	
	public boolean checkDatabase(String localDBName) {
		return checkDatabase(mContext, localDBName);
	}
	
	/**
	 * checkDB stays null when openDatabase() throws, so the result is true only when the file
	 * could be opened read-only.
	 */
	public static boolean checkDatabase(Context context, String localDBName) {
		SQLiteDatabase checkDB = null;
		try {
			String dbPath = getDatabasePath(context, localDBName);
			Log.i(TAG, "Trying to connect to: " + dbPath);
			checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
			Log.i(TAG, "Database " + localDBName + " found!");
			checkDB.close();
		} catch (Exception e) {
			Log.e(TAG, "Database " + localDBName + " does not exist!");
		}

		return checkDB != null ? true : false;
	}

	/**
	 * The path comes from the Context's database directory and one fixed file name, whatever
	 * localDBName holds.
	 */
	private static String getDatabasePath(Context context, String localDBName) {
		return context.getDatabasePath("traffic_wales_roads").getPath();
	}
	
	/**
	 * Use this method to create a backup copy of the DB
	 */
	public static void backupDatabase(Context context, String localDBName) throws IOException {
		File f = context.getCacheDir();
		if(!f.exists()) {
			f.mkdir();
		}

		// Each call writes to the same fixed file name and overwrites the previous backup.
		File outFile = new File(f, "tw_roads_backup");
		OutputStream myOutput = new FileOutputStream(outFile);
		Log.i(TAG, "Trying to copy the local DB to: " + outFile.getAbsolutePath());
		String inFileName = getDatabasePath(context, localDBName);
		
		Log.i(TAG, "Check if create Dir: " + DB_PATH_PREFIX + context.getPackageName() + DB_PATH_SUFFIX);
		File dir = new File(DB_PATH_PREFIX + context.getPackageName() + DB_PATH_SUFFIX);
		if(!dir.exists()) {
			dir.mkdir();
		}
		
		InputStream myInput = new FileInputStream(inFileName);
		
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();
		
		Log.i(TAG, "DB (" + localDBName + ") copied!");
	}

}
