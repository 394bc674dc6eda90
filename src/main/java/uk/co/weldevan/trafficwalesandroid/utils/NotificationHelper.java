package uk.co.weldevan.trafficwalesandroid.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.Constants;
import uk.co.weldevan.trafficwalesandroid.receiver.PeriodicRefreshReminder;
import uk.co.weldevan.trafficwalesandroid.receiver.RepeatingReminder;
import uk.co.weldevan.trafficwalesandroid.service.GPSLoggerService;
import uk.co.weldevan.trafficwalesandroid.service.NotificationsService;
import uk.co.weldevan.trafficwalesandroid.ui.ActivitySplash;

/**
 * Alarms and status-bar notifications: journey reminders (alarm -> RepeatingReminder ->
 * NotificationsService), the periodic data refresh (alarm -> PeriodicRefreshReminder) and the GPS
 * disabled notice.
 */
public class NotificationHelper {

    private static final String TAG = NotificationHelper.class.getSimpleName();

    /**
     * Request code of the alarm whose bundle carries "appStart"; journey alarms use their
     * notification id, which is a row id and never negative.
     */
    private static final int APP_START_REQUEST_CODE = -1;
    private static final int PERIODIC_REFRESH_REQUEST_CODE = 0;
    /**
     * Request codes of the journey alarms set so far, so cancelAllScheduledAlarms can find them.
     */
    private static final String PREFS_KEY_SCHEDULED_ALARMS = "scheduled_alarm_request_codes";

    /**
     * Sets an alarm at the given time that hands the bundle to NotificationsService through
     * RepeatingReminder. Each notification id has its own alarm, so a later call for another id
     * does not replace it; a call for the same id does.
     */
    public static void scheduleNotification(Context context, Calendar calendar, Bundle extras) {
        // RepeatingReminder needs extras to copy, so a missing bundle becomes an empty one.
        if (extras == null) {
            extras = new Bundle();
        }
        int requestCode = extras.containsKey("appStart")
                ? APP_START_REQUEST_CODE : (int) extras.getLong("notifID");
        Log.d(TAG, "scheduleNotification() - " + requestCode + " at " + calendar.getTime());

        Intent intent = new Intent(context, RepeatingReminder.class);
        // Copied now: callers reuse and overwrite the same Bundle for the next alarm.
        intent.putExtras(extras);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        rememberAlarm(context, requestCode);
    }

    /**
     * Cancels every alarm set by scheduleNotification.
     */
    public static synchronized void cancelAllScheduledAlarms(Context context) {
        Log.d(TAG, "cancelAllScheduledAlarms()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String code : prefs.getStringSet(PREFS_KEY_SCHEDULED_ALARMS, new HashSet<String>())) {
            // Extras play no part in matching, so a bare intent finds the alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(code),
                    new Intent(context, RepeatingReminder.class), PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                am.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
        prefs.edit().remove(PREFS_KEY_SCHEDULED_ALARMS).commit();
    }

    private static synchronized void rememberAlarm(Context context, int requestCode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The returned set must not be modified in place.
        Set<String> codes = new HashSet<>(
                prefs.getStringSet(PREFS_KEY_SCHEDULED_ALARMS, new HashSet<String>()));
        codes.add(String.valueOf(requestCode));
        prefs.edit().putStringSet(PREFS_KEY_SCHEDULED_ALARMS, codes).commit();
    }

    /**
     * Has NotificationsService rebuild every journey alarm from the notifications table now.
     */
    public static void rescheduleNotifications(Context context) {
        Log.d(TAG, "rescheduleNotifications()");
        // The service releases the lock when its work ends, so it must be taken first.
        NotificationsService.acquireStaticLock(context);
        Intent intent = new Intent(context, NotificationsService.class);
        intent.putExtra("appStart", true);
        context.startService(intent);
    }

    /**
     * Posts a journey notification under its own id; a tap opens the app. The last parameter
     * takes an intent to open instead, or null for the app.
     */
    public static void showNotification(Context context, long notifID, String title,
            String message, Intent contentIntent) {
        if (contentIntent == null) {
            // The same intent as the launcher's, so a running app is brought to the front.
            contentIntent = new Intent(context, ActivitySplash.class);
            contentIntent.setAction(Intent.ACTION_MAIN);
            contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) notifID,
                contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND);

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify((int) notifID, builder.build());
    }

    /**
     * Sets a one-shot alarm to PeriodicRefreshReminder after the interval chosen in settings; the
     * receiver calls this again, so the refresh keeps repeating. A new call replaces the pending
     * alarm.
     */
    public static void schedulePeriodicRefresh(Context context) {
        long interval;
        switch (PreferencesHelper.getDataRefreshRate(context)) {
            case Constants.DATA_REFRESH_1_MINUTE:
                interval = 60000;
                break;
            case Constants.DATA_REFRESH_2_MINUTES:
                interval = 120000;
                break;
            case Constants.DATA_REFRESH_10_MINUTES:
                interval = 600000;
                break;
            case Constants.DATA_REFRESH_5_MINUTES:
            default:
                interval = 300000;
                break;
        }
        Log.d(TAG, "schedulePeriodicRefresh() - in " + interval + " ms");

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device: the refresh only matters to a screen in use.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + interval,
                getPeriodicRefreshIntent(context));
    }

    public static void cancelPeriodicRefresh(Context context) {
        Log.d(TAG, "cancelPeriodicRefresh()");
        PendingIntent pendingIntent = getPeriodicRefreshIntent(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    private static PendingIntent getPeriodicRefreshIntent(Context context) {
        return PendingIntent.getBroadcast(context, PERIODIC_REFRESH_REQUEST_CODE,
                new Intent(context, PeriodicRefreshReminder.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Tells the user GPS is off; a tap opens the location settings.
     */
    public static void showGPSDisabledNotification(Context context) {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                GPSLoggerService.NOTIFICATION_ID, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_gps_disabled))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(GPSLoggerService.NOTIFICATION_ID, builder.build());
    }
}
