/*
 * Refreshes the local roads and marker-post tables from a web service as a background job.
 * doBackgroundWork starts an asynchronous chain, getDataVersion then getJunctions then
 * getMarkerPosts then updateDatabase, with each step started from the previous Ion callback, and
 * it blocks on a latch until a step counts it down. Server versions are fetched first and compared
 * with the versions kept in default shared preferences, so only out-of-date data sets are
 * downloaded. Downloaded JSON is held in fields, written inside one SQLite transaction, and then
 * the stored versions are updated.
 */
package uk.co.weldevan.trafficwalesandroid.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.concurrent.CountDownLatch;

import uk.co.weldevan.trafficwalesandroid.data.DatabaseHelper;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

public class WeeklyDownloadService extends WakefulService {
	
	private final String TAG = getClass().getSimpleName();

	private SharedPreferences prefs;
	
	/**
	 * File IDs matched against each FileId in the version list; also the prefix of the preference
	 * keys holding installed versions, e.g. MARKERS + "_Version_major".
	 */
	private final String JUNCTIONS = "Oakley_Traffic_Wales_App_Road_Data";
	private final String MARKERS = "Oakley_Traffic_Wales_App_Markerpost_Data";
	
	/**
	 * Versions already installed, read from preferences; 0 when none has been stored yet.
	 */
	private int junctionsCurrentMajor = 0;
	private int junctionsCurrentMinor = 0;
	private int markersCurrentMajor = 0;
	private int markersCurrentMinor = 0;
	
	/**
	 * Versions the server reports; 0 if the entry or member is absent or not an integer.
	 */
	private int junctionsVersionMajor = 0;
	private int junctionsVersionMinor = 0;
	private int markersVersionMajor = 0;
	private int markersVersionMinor = 0;
	
	/**
	 * Downloaded responses; null means that data set was not fetched this run, and updateDatabase
	 * then leaves its table alone.
	 */
	private JsonObject junctions;
	private JsonObject markers;
    private DatabaseHelper mOpenHelper;
	/**
	 * Set by updateDatabase and used by the parse methods, so those must run only after it is
	 * opened.
	 */
	private SQLiteDatabase sqlDB;
	// Counted down where the chain of downloads ends, which the work waits for
	private CountDownLatch mDone;
	
	public WeeklyDownloadService() {
		super(WeeklyDownloadService.class.getSimpleName());
	}

	/**
	 * prefs is set before the chain starts because every callback reads it or writes to it.
	 */
	@Override
	void doBackgroundWork(Intent intent) {
		Log.i(getClass().getSimpleName(), "Begin Weekly Download");
		// Setup the shared preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Start the download of data, and hold the wake lock until it ends
		mDone = new CountDownLatch(1);
		// await keeps this worker thread waiting while the Ion callbacks run; without it the
		// method would return as soon as the first request was queued.
		try {
			getDataVersion(getApplicationContext());
			mDone.await();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	private void getDataVersion(final Context context) {
		Ion.with(context).load("https://traffic-data.example/service1.svc/api/fileversions").asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
			
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				// A failed version request ends the run with no downloads and no database change.
				if (e != null) {
					Log.e(getClass().getSimpleName(), e.getMessage(), e);
					mDone.countDown();
				} else {
					JsonArray array = result.get("GetFileVersionsResult").getAsJsonArray();
					for (int i=0; i<array.size(); i++) {
						JsonObject json = array.get(i).getAsJsonObject();
						String id = json.get("FileId").getAsString();
						if (JUNCTIONS.equals(id)) {
							junctionsVersionMajor = getJsonInt(json, "Version_major");
							junctionsVersionMinor = getJsonInt(json, "Version_minor");
							// Stored versions are read only for IDs present in the list; a missing
							// entry leaves both of its pairs at 0, which the later checks treat as
							// up to date.
							junctionsCurrentMajor = prefs.getInt(id + "_Version_major", 0);
							junctionsCurrentMinor = prefs.getInt(id + "_Version_minor", 0);
						} else if (MARKERS.equals(id)) {
							markersVersionMajor = getJsonInt(json, "Version_major");
							markersVersionMinor = getJsonInt(json, "Version_minor");
							markersCurrentMajor = prefs.getInt(id + "_Version_major", 0);
							markersCurrentMinor = prefs.getInt(id + "_Version_minor", 0);
						}
					}
					
					// The chain continues on the callback thread; any throw here must count down,
					// or doBackgroundWork would wait forever.
					try {
						getJunctions(getApplicationContext());
					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
						mDone.countDown();
					}
				}
				
			}
			
		});
	}
	
	/**
	 * Returns 0 when the member is missing (get gives null and the call throws) or cannot be read
	 * as an int.
	 */
	private int getJsonInt(JsonObject json, String member) {
		try {
			return json.get(member).getAsInt();
		} catch (Exception e) {
			return 0;
		}
	}
	
	private void getJunctions(final Context context) {
		// Up to date only when both parts are at least the server's; e.g. stored 1.2 against
		// server 1.3 fails on the minor part, so junctions are fetched.
		if (junctionsCurrentMajor >= junctionsVersionMajor && junctionsCurrentMinor >= junctionsVersionMinor) {
			//Up to date with roads data
			try {
				getMarkerPosts(context);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				mDone.countDown();
			}
		} else {
			Ion.with(context).load("https://traffic-data.example/service1.svc/api/junctions").asJsonObject().setCallback(
					new FutureCallback<JsonObject>() {
						
						@Override
						public void onCompleted(Exception e, JsonObject result) {
							// A failed junction download ends the chain here, so marker posts are
							// not fetched and the database is untouched.
							if (e != null) {
								Log.e(getClass().getSimpleName(), e.getMessage(), e);
								mDone.countDown();
							} else {
								junctions = result;
								try {
									getMarkerPosts(context);
								} catch (Exception ex) {
									Log.e(TAG, ex.getMessage(), ex);
									mDone.countDown();
								}
							}
						}
					});
		}
	}
	
	private void getMarkerPosts(final Context context) {
		if (markersCurrentMajor >= markersVersionMajor && markersCurrentMinor >= markersVersionMinor) {
			//Up to date with marker posts data
			updateDatabase();
		} else {
			Ion.with(context).load("https://traffic-data.example/service1.svc/api/markerposts").asJsonObject().setCallback(
					new FutureCallback<JsonObject>() {
						
						@Override
						public void onCompleted(Exception e, JsonObject result) {
							// A failed marker download does not stop the chain: markers stays null
							// and updateDatabase still writes any junctions that arrived.
							if (e != null) {
								Log.e(getClass().getSimpleName(), e.getMessage(), e);
							} else {
								markers = result;
							}
							try {
								updateDatabase();
							} catch (Exception ex) {
								Log.e(TAG, ex.getMessage(), ex);
								mDone.countDown();
							}
						}
					});
		}
	}
	
	private void updateDatabase() {
		mOpenHelper = DatabaseHelper.getInstance(getApplicationContext(), "traffic_wales_roads");
		sqlDB = mOpenHelper.getWritableDatabase();
        
		sqlDB.beginTransaction();
		try {
			// Each table is emptied and refilled only when its data was downloaded; the delete and
			// the inserts share the transaction, so a failure restores the old rows.
			if (junctions != null) {
				sqlDB.delete("twroads", null, null);
				parseJunctions(junctions);
			}
			
			SharedPreferences.Editor editor = prefs.edit();
			if (markers != null) {
				sqlDB.delete("marker_posts", null, null);
				parseMarkers(markers);
				// Only posts that came are recorded, so a failed download is tried again next time
				editor.putInt(MARKERS + "_Version_major", markersVersionMajor);
				editor.putInt(MARKERS + "_Version_minor", markersVersionMinor);
			}
			
			// Junction versions are written on every pass that reaches here, whether or not
			// junctions were downloaded.
			editor.putInt(JUNCTIONS + "_Version_major", junctionsVersionMajor);
			editor.putInt(JUNCTIONS + "_Version_minor", junctionsVersionMinor);
			editor.commit();
			
			sqlDB.setTransactionSuccessful();
			Log.d(TAG, "Transaction Successful");
			sqlDB.endTransaction();			
			// Runs only after the transaction has ended with success; any exception before this
			// skips it.
			PreferencesHelper.setDataUpdated(getApplicationContext(), true);
			Log.d(getClass().getSimpleName(), "End Transaction");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Roll back so the database is not left locked in an open transaction
			if (sqlDB.inTransaction()) {
				sqlDB.endTransaction();
			}
		}
		// Counted down on success and failure alike so the await returns; an extra countDown from
		// a caller's catch does nothing once the count is zero.
		mDone.countDown();
	}
	
	/**
	 * Inserts one twroads row per element of GetJunctionsResult. Each member is read with
	 * get(...).getAsX(), so a missing member makes get return null and the call throw; the
	 * exception reaches updateDatabase, which rolls back the whole transaction. If the key itself
	 * is missing, no rows go into the already emptied table.
	 */
	private void parseJunctions(JsonObject json) {

		if(json.has("GetJunctionsResult")) {
			JsonArray roads = json.get("GetJunctionsResult").getAsJsonArray();
			for (int i=0; i<roads.size(); i++) {
				JsonObject road = roads.get(i).getAsJsonObject();
				
				String camera_desc_EN_smartphone_app = road.get("Camera_Desc_EN_smartphone_app").getAsString();
				String camera_desc_WE_smartphone_app = road.get("Camera_Desc_WE_smartphone_app").getAsString();
				String camera_sharing_desc_EN_smartphone_app = road.get("Camera_Sharing_Desc_EN_smartphone_app").getAsString();
				String camera_sharing_desc_WE_smartphone_app = road.get("Camera_Sharing_Desc_WE_smartphone_app").getAsString();
				
				String camera_URL_smartphone_app = road.get("Camera_URL_smartphone_app").getAsString();
				String DescMinorRdW_smartphone_app = road.get("DescMinorRdW_smartphone_app").getAsString();
				String DescMinorRd_smartphone_app = road.get("DescMinorRd_smartphone_app").getAsString();
				int Distance_smartphone_app = road.get("Distance_smartphone_app").getAsInt();
				String Intersection_1_ID_smartphone_app = road.get("Intersection_1_ID_smartphone_app").getAsString();
				String Intersection_1_name_smartphone_app = road.get("Intersection_1_name_smartphone_app").getAsString();
				String Intersection_2_ID_smartphone_app = road.get("Intersection_2_ID_smartphone_app").getAsString();
				String Intersection_2_name_smartphone_app = road.get("Intersection_2_name_smartphone_app").getAsString();
				String Intersection_3_ID_smartphone_app = road.get("Intersection_3_ID_smartphone_app").getAsString();
				String Intersection_3_name_smartphone_app = road.get("Intersection_3_name_smartphone_app").getAsString();
				float lat = road.get("Latitude").getAsFloat();
				float lon = road.get("Longitude").getAsFloat();
				String road_num = road.get("Road").getAsString();
				String tw_id = road.get("TW_ID_smartphone_app").getAsString();
				String type = road.get("Type_smartphone_app").getAsString();
				
				String junction_description_ENG = road.get("junction_description_ENG").getAsString();
				String junction_description_WELSH = road.get("junction_description_WELSH").getAsString();
				
				int markerpost_major = road.get("markerpost_major").getAsInt();
				int markerpost_minor = road.get("markerpost_minor").getAsInt();
				
				ContentValues values = new ContentValues();
				
				values.put("tw_id", tw_id);
				values.put("type", type);
				values.put("road", road_num);
				values.put("markerpost_major", markerpost_major);
				values.put("markerpost_minor", markerpost_minor);
				values.put("Distance", Distance_smartphone_app);
				values.put("junction_name", junction_description_ENG);
				values.put("lat", lat);
				values.put("lon", lon);
				values.put("Intersection_1_name", Intersection_1_name_smartphone_app);
				values.put("Intersection_1_ID", Intersection_1_ID_smartphone_app);
				values.put("Intersection_2_name", Intersection_2_name_smartphone_app);
				values.put("Intersection_2_ID", Intersection_2_ID_smartphone_app);
				values.put("Intersection_3_name", Intersection_3_name_smartphone_app);
				values.put("Intersection_3_ID", Intersection_3_ID_smartphone_app);
				values.put("camera_desc", camera_desc_EN_smartphone_app);
				values.put("camera_url", camera_URL_smartphone_app);
				values.put("junction_name_WELSH", junction_description_WELSH);
				values.put("camera_desc_WELSH", camera_desc_WE_smartphone_app);
				// These two descriptions are stored as byte arrays from getBytes(), which uses the
				// platform default charset, not as text like the other columns.
				values.put("DescMinorRd", DescMinorRd_smartphone_app.getBytes());
				values.put("DescMinorRdW", DescMinorRdW_smartphone_app.getBytes());
				values.put("Camera_sharing_desc", camera_sharing_desc_EN_smartphone_app);
				values.put("Camera_sharing_desc_welsh", camera_sharing_desc_WE_smartphone_app);
				
				sqlDB.insert("twroads", null, values);
				
			}
		}
	}
	
	/**
	 * Inserts one marker_posts row per element of GetMarkerPostsResult, with the same outcome as
	 * parseJunctions for a missing member or a missing key.
	 */
	private void parseMarkers(JsonObject json) {
		
		if(json.has("GetMarkerPostsResult")) {
			JsonArray markerPosts = json.get("GetMarkerPostsResult").getAsJsonArray();
			for (int i=0; i<markerPosts.size(); i++) {
				JsonObject markerPost = markerPosts.get(i).getAsJsonObject();
				
				String carriageway = markerPost.get("Carriageway").getAsString();
				// Eastings and northings are kept as the strings received, while latitude and
				// longitude are parsed to float.
				String eastings = markerPost.get("Eastings").getAsString();
				int major = markerPost.get("Markerpost_major").getAsInt();
				int minor = markerPost.get("Markerpost_minor").getAsInt();
				String northings = markerPost.get("Northings").getAsString();
				String road_num = markerPost.get("Road").getAsString();
				float lat = markerPost.get("latitude").getAsFloat();
				float lon = markerPost.get("longitude").getAsFloat();
				
				ContentValues values = new ContentValues();
				
				values.put("road", road_num);
				values.put("major", major);
				values.put("minor", minor);
				values.put("latitude", lat);
				values.put("longitude", lon);
				values.put("carriageway", carriageway);
				values.put("northings", northings);
				values.put("eastings", eastings);
				
				sqlDB.insert("marker_posts", null, values);
				
			}
		}
	}


}
