/*
 * Reads and writes the app's user settings and bookkeeping flags in the context's default
 * SharedPreferences, mostly as static getter/setter pairs with no state held in this class. Keys
 * are string resources resolved through the passed Context, so the stored key text follows the
 * resource text, and changing a resource's text leaves values saved under the old text
 * unreachable. Getters supply a default when nothing is stored, so a value comes back even before
 * any write. Setters persist with commit(), which writes synchronously on the calling thread
 * before returning.
 */
package uk.co.weldevan.trafficwalesandroid.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.Constants;

/**
 * A helper class which allows to modify values from the SharedPreferences
 * 
 */
public class PreferencesHelper {

    /**
     * Mode values meant for setDataCollectionMode; the default that getDataCollectionMode returns
     * when nothing is stored is 0, which is none of these three.
     */
    public static final int WIFI_ONLY = 1;
    public static final int CELLULAR = 2;
    public static final int NONE = 3;

    /**
     * Returns true only on the first call after install or after app data is cleared. The flag
     * defaults to true when absent, and that first call stores false before returning. A second
     * call in the same launch therefore already gets false, so code that needs the answer more
     * than once must keep the first result. Example: fresh install, call 1 reads absent, returns
     * true and writes false; call 2 reads false and returns false.
     */
    public static boolean isFirstRun(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isFirstRun = prefs.getBoolean(context.getString(R.string.prefs_key_app_start), true);

        // Writing only while the flag is still true avoids a disk commit on every later launch.
        if (isFirstRun) {
            prefs.edit().putBoolean(context.getString(R.string.prefs_key_app_start), false)
                    .commit();
        }

        return isFirstRun;
    }

    /**
     * Stores the locale string as given; getCurrentLocale hands it back unchanged.
     */
    public static void setCurrentLocale(Context context, String locale) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(context.getString(R.string.prefs_key_current_locale), locale)
                .commit();
    }

    /**
     * Falls back to "en" when setCurrentLocale has never stored a locale.
     */
    public static String getCurrentLocale(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(context.getString(R.string.prefs_key_current_locale), "en");
    }

    public static void setTrafficAlertsIncidents(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putBoolean(context.getString(R.string.prefs_key_traffic_alerts_incidents), enabled)
                .commit();
    }

    /**
     * The incidents, roadworks, events and delays alert getters in this group all default to true,
     * so each alert category is on until it is explicitly turned off.
     */
    public static boolean getTrafficAlertsIncidents(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.prefs_key_traffic_alerts_incidents),
                true);
    }

    public static void setTrafficAlertsRoadworks(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.prefs_key_traffic_alerts_roadworks),
                enabled).commit();
    }

    public static boolean getTrafficAlertsRoadworks(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.prefs_key_traffic_alerts_roadworks),
                true);
    }

    public static void setTrafficAlertsEvents(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.prefs_key_traffic_alerts_events),
                enabled).commit();
    }

    public static boolean getTrafficAlertsEvents(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.prefs_key_traffic_alerts_events), true);
    }

    public static void setTrafficAlertsDelays(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.prefs_key_traffic_alerts_delays),
                enabled).commit();
    }

    public static boolean getTrafficAlertsDelays(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.prefs_key_traffic_alerts_delays), true);
    }

    public static void setShowAbnormalDelays(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.prefs_key_traffic_abnormal_delays),
                enabled).commit();
    }

    public static boolean getShowAbnormalDelays(Context context) {

        @SuppressWarnings("unused")
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The stored value is not read; this always returns false

        return false;
    }

    /**
     * The CCTV, incidents, roadworks and events road status getters each default to true when
     * unset.
     */
    public static void setRoadStatusCCTV(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.prefs_key_road_status_cctv), enabled)
                .commit();
    }

    public static boolean getRoadStatusCCTV(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.prefs_key_road_status_cctv), true);
    }

    public static void setRoadStatusIncidents(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putBoolean(context.getString(R.string.prefs_key_road_status_incidents), enabled)
                .commit();
    }

    public static boolean getRoadStatusIncidents(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.prefs_key_road_status_incidents), true);
    }

    public static void setRoadStatusRoadworks(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.prefs_key_road_status_roadworks),
                enabled).commit();
    }

    public static boolean getRoadStatusRoadworks(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.prefs_key_road_status_roadworks), true);
    }

    public static void setRoadStatusEvents(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.prefs_key_road_status_events), enabled)
                .commit();
    }

    public static boolean getRoadStatusEvents(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.prefs_key_road_status_events), true);
    }

    /**
     * The route status getters for incidents, roadworks and events likewise default to true when
     * unset.
     */
    public static void setRouteStatusIncidents(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putBoolean(context.getString(R.string.prefs_key_route_status_incidents), enabled)
                .commit();
    }

    public static boolean getRouteStatusIncidents(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.prefs_key_route_status_incidents), true);
    }

    public static void setRouteStatusRoadworks(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.prefs_key_route_status_roadworks),
                enabled).commit();
    }

    public static boolean getRouteStatusRoadworks(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.prefs_key_route_status_roadworks), true);
    }

    public static void setRouteStatusEvents(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.prefs_key_route_status_events), enabled)
                .commit();
    }

    public static boolean getRouteStatusEvents(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.prefs_key_route_status_events), true);
    }

    public static void setDataCollection(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.prefs_key_data_collection), enabled)
                .commit();
    }

    /**
     * Data collection defaults to false, unlike the display and alert flags above, so it stays off
     * until explicitly enabled.
     */
    public static boolean getDataCollection(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.prefs_key_data_collection), false);
    }

    public static void setDataCollectionMode(Context context, int mode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(context.getString(R.string.prefs_key_data_collection_mode), mode)
                .commit();
    }

    /**
     * Returns 0 when no mode has been stored, a value that matches none of WIFI_ONLY, CELLULAR or
     * NONE.
     */
    public static int getDataCollectionMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(context.getString(R.string.prefs_key_data_collection_mode), 0);
    }

    /**
     * Stores the int as given, with no range check, under the refresh rate key.
     */
    public static void setDataRefreshRate(Context context, int mode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(context.getString(R.string.prefs_key_refresh_rate), mode).commit();
    }

    /**
     * Until setDataRefreshRate is called, the rate comes from Constants rather than from storage,
     * so changing that constant changes the result for anyone who never stored a rate.
     */
    public static int getDataRefreshRate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(context.getString(R.string.prefs_key_refresh_rate),
                Constants.DATA_REFRESH_5_MINUTES);
    }

    /**
     * The flag lives in preferences rather than memory, so it survives the process being stopped;
     * it reads as false until first set.
     */
    public static void setMissedPeriodicRefresh(Context context, boolean missedFlag) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.prefs_key_missed_refresh), missedFlag)
                .commit();
    }

    public static boolean getMissedPeriodicRefresh(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.prefs_key_missed_refresh), false);
    }

    public static void setHasShownGPSDisabledDialog(Context context, boolean hasDisabledDialog) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putBoolean(context.getString(R.string.prefs_key_has_shown_gps_disabled_dialog),
                        hasDisabledDialog).commit();
    }

    /**
     * False until setHasShownGPSDisabledDialog(true) is called; the flag then persists across
     * launches until false is stored.
     */
    public static boolean hasShownGPSDisabledDialog(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.prefs_key_has_shown_gps_disabled_dialog),
                false);
    }

    /**
     * Returns 0 when setLastDownloadTime has never been called, the same value a stored 0 would
     * give, so those two cases cannot be told apart.
     */
    public static long getLastDownloadTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(context.getString(R.string.prefs_key_last_download_time), 0);
    }

    public static void setLastDownloadTime(Context context, long millis) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong(context.getString(R.string.prefs_key_last_download_time), millis)
                .commit();
    }

    /**
     * False until setDataUpdated(true) is stored; it stays true across launches until
     * setDataUpdated(false) is stored.
     */
    public static boolean isDataUpdated(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.prefs_key_data_updated), false);
    }

    public static void setDataUpdated(Context context, boolean flag) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.prefs_key_data_updated), flag).commit();
    }

}
