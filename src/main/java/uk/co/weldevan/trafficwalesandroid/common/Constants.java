/*
 * Shared constant values: local broadcast action strings, options menu item ids, offline query
 * field type codes, feed URLs, coordinates, refresh interval choices and notification repeat
 * types.
 */
package uk.co.weldevan.trafficwalesandroid.common;

public class Constants {
	
	/**
	 * Broadcast Messages going through the LocalBroadcastManager
	 */
	public static final String BROADCAST_LOCATION_UPDATED = "uk.co.weldevan.traffwalesandroid.common.BROADCAST_LOCATION_UPDATED";
	/**
	 * A sender and its receivers must use the same action string, so changing any of these values
	 * changes which receivers fire.
	 */
	public static final String BROADCAST_COLLECTION_MODE_CHANGED = "COLLECTION_MODE_CHANGED";
	public static final String BROADCAST_WAKE_ACTIVITY_RECOGNITION = "WAKE_ACTIVITY_RECOGNITION";
	public static final String BROADCAST_FILTER_ROAD_PREFS_CHANGED = "uk.co.weldevan.trafficwalesandroid.common.BROADCAST_FILTER_ROAD_PREFS_CHANGED";
	public static final String BROADCAST_FILTER_ROUTE_PREFS_CHANGED = "uk.co.weldevan.trafficwalesandroid.common.BROADCAST_FILTER_ROUTE_PREFS_CHANGED";
	public static final String BROADCAST_FILTER_TRAFFIC_PREFS_CHANGED = "uk.co.weldevan.trafficwalesandroid.common.BROADCAST_FILTER_TRAFFIC_PREFS_CHANGED";
	public static final String BROADCAST_PERIODIC_REFRESH = "uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH";
	
	/**
	 * Options Menu Actions IDs
	 */
	public static final int MENU_CHANGE_LANGUAGE = 0;
	/**
	 * Menu ids run from 0 to 9 with no two alike, so a switch on a selected item id can tell every
	 * action apart.
	 */
	public static final int MENU_SOS = 1;
	public static final int MENU_CALL = 2;
	public static final int MENU_SETTINGS = 3;
	public static final int MENU_REFRESH = 4;
	public static final int MENU_FILTER = 5;
	public static final int MENU_SHARE = 6;
	public static final int MENU_MY_JOURNEY = 7;
	public static final int MENU_SMS = 8;
	public static final int MENU_EMAIL = 9; 
	
	/**
	 * Offline Structured Query Types
	 */
	public static final int FIELD_TYPE_NULL = 0;
	/**
	 * The codes 0 to 4 follow the order null, integer, float, string, blob, which is the same
	 * numbering as Android's Cursor.FIELD_TYPE_* constants.
	 */
	public static final int FIELD_TYPE_INTEGER = 1;
	public static final int FIELD_TYPE_FLOAT = 2;
	public static final int FIELD_TYPE_STRING = 3;
	public static final int FIELD_TYPE_BLOB = 4;
	
	/**
	 * Base URLs 
	 */
	public static final String BASE_ROUTE_FEED = "http://feeds.example/mobileroute4.aspx";
	public static final String BASE_FEED = "http://feeds.example/mobilegeorss3.aspx";
	public static final String PREDEFINED_LOCATIONS = "http://feeds.example/PredefinedLocations.aspx";
	public static final String JOURNEY_TIME_PREDICTIONS = "http://feeds.example/JourneyTimePredictions.aspx";
	public static final String CURRENT_JOURNEY_TIMES = "http://feeds.example/CurrentJourneys.aspx";
	
	/**
	 * London coordinates and the default location
	 */
	public static final double LONDON_LAT = 51.5171;
	public static final double LONDON_LON = 0.1062;
	/**
	 * CachedData returns these when no location has been cached, and its validCachedLocation()
	 * rejects a latitude or longitude of 0.0, so the default location never counts as valid.
	 */
	public static final double DEFAULT_LAT = 0.0;
	public static final double DEFAULT_LON = 0.0;
	
	/**
	 * Automatic refresh interval options
	 */
	public static final int DATA_REFRESH_1_MINUTE = 0;
	/**
	 * These are option indices, not minutes: the 5-minute choice is 2, not 5.
	 */
	public static final int DATA_REFRESH_2_MINUTES = 1;
	public static final int DATA_REFRESH_5_MINUTES = 2;
	public static final int DATA_REFRESH_10_MINUTES = 3;
	
	/**
	 * Notifications repeating type constants
	 */
	public static final int NOTIF_REPEAT_TYPE_NONE = 0;
	/**
	 * Codes 0, 1 and 2 are distinct, so a stored repeat type maps back to exactly one choice.
	 */
	public static final int NOTIF_REPEAT_TYPE_DAILY = 1;
	public static final int NOTIF_REPEAT_TYPE_WEEKLY = 2;

}
