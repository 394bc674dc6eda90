package uk.co.weldevan.trafficwalesandroid.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.Constants;
import uk.co.weldevan.trafficwalesandroid.data.JourneysProvider;
import uk.co.weldevan.trafficwalesandroid.utils.NotificationHelper;

/**
 * Shows a due journey notification and rebuilds every alarm from the notifications table.
 */
public class NotificationsService extends WakefulService {

  private static final String TAG = NotificationsService.class.getSimpleName();

  public NotificationsService() {
    super(NotificationsService.class.getSimpleName());
  }

  @Override
  void doBackgroundWork(Intent intent) {
    Log.d(TAG, "doBackgroundWork()");

    Bundle extras = intent.getExtras();

    if (extras != null) {
      // An appStart extra only rebuilds the alarms. Any other bundle is treated as a fired
      // notification.
      if (extras.containsKey("appStart")) {
        Log.d(TAG, "AppStart");
        rescheduleAllNotifications();
      } else {
        // getLong gives 0 when notifID is missing, and the lookup below then only shows something
        // if a row with id 0 exists.
        long notifID = extras.getLong("notifID");
        Log.d(TAG, "Notif ID: " + notifID);

        Uri uri = Uri.withAppendedPath(JourneysProvider.CONTENT_URI_NOTIFS,
            String.valueOf(notifID));
        Cursor data = getContentResolver().query(uri, null, null, null, null);
        if (data != null && data.moveToFirst()) {
          //Only show it if the notification is still in the DB
          NotificationHelper.showNotification(getApplicationContext(), notifID,
              getString(R.string.app_name),
              getString(R.string.notification_message), null);
        }
        if (data != null) {
          data.close();
        }

        rescheduleAllNotifications();
      }
    } else {
      Log.e(TAG, "Bundle not valid, cannot proceed");
    }
  }

  /**
   * Gets all notifications from the DB and schedules them again; passed repeating ones are
   * moved to their next time, passed one-off ones are dropped
   */
  private void rescheduleAllNotifications() {
    Log.d(TAG, "rescheduleAllNotifications()");
    // All alarms are cleared first so the loop below is the only source of scheduled alarms and
    // none are duplicated.
    NotificationHelper.cancelAllScheduledAlarms(getApplicationContext());

    long journeyID;
    long notifTime;
    int repeatType;
    long notifID;
    // A single Bundle is reused across rows. Its notifID is overwritten each time, so this relies
    // on scheduleNotification taking the value out before the next row.
    Bundle extras = new Bundle();

    Cursor data =
        getContentResolver().query(JourneysProvider.CONTENT_URI_NOTIFS, null, null, null, null);

    if (data != null) {
      while (data.moveToNext()) {
        notifTime =
            data.getLong(data.getColumnIndex("notifs_time_millis"));
        repeatType =
            data.getInt(data.getColumnIndex("notifs_repeat_type"));
        journeyID =
            data.getLong(data.getColumnIndex("notifs_saved_journey_id"));
        notifID = data.getLong(data.getColumnIndex("_id"));
        extras.putLong("notifID", notifID);

        Calendar notifCal = Calendar.getInstance();
        notifCal.setTimeInMillis(notifTime);

        int day = notifCal.get(Calendar.DAY_OF_MONTH);
        int hour = notifCal.get(Calendar.HOUR_OF_DAY);
        int min = notifCal.get(Calendar.MINUTE);

        Calendar now = Calendar.getInstance();

        Log.d(TAG, "Now: " + now.getTime().toString());
        // A passed row is deleted. Repeat type 1 is re-added at its hour and minute on the next
        // day that time is still to come (today or tomorrow), type 2 likewise on the next such day
        // of its weekday. Any other type is dropped.
        if (now.after(notifCal)) {
          //delete notif from DB
          Uri uri = Uri.withAppendedPath(JourneysProvider.CONTENT_URI_NOTIFS,
              String.valueOf(notifID));
          getContentResolver().delete(uri, null, null);

          Calendar cal;
          switch (repeatType) {
            case Constants.NOTIF_REPEAT_TYPE_DAILY:
              Log.d(TAG, "Schedule Notification - Daily");
              cal = Calendar.getInstance();
              cal.set(Calendar.DAY_OF_MONTH, day);
              cal.set(Calendar.HOUR_OF_DAY, hour);
              cal.set(Calendar.MINUTE, min);
              cal.set(Calendar.SECOND, 0);
              cal.set(Calendar.MILLISECOND, 0);
              // DATE and DAY_OF_MONTH are the same field, so this replaces the stored day with
              // today's. A time already gone today moves to tomorrow. For example, a 08:30 daily
              // row checked at 10:00 on the 5th becomes 08:30 on the 6th, and at 07:00 on the
              // 5th, 08:30 on the 5th.
              cal.set(Calendar.DATE, now.get(Calendar.DATE));
              if (!cal.after(now)) {
                cal.add(Calendar.DATE, 1);
              }
              notifTime = cal.getTimeInMillis();
              // The alarm carries the id of the re-added row, which replaces the deleted one.
              extras.putLong("notifID", addNotificationToDB(notifTime, repeatType, journeyID));
              NotificationHelper.scheduleNotification(getApplicationContext(), cal, extras);
              break;
            case Constants.NOTIF_REPEAT_TYPE_WEEKLY:
              Log.d(TAG, "Schedule Notification - Weekly");
              cal = Calendar.getInstance();
              cal.set(Calendar.DAY_OF_MONTH, day);
              cal.set(Calendar.HOUR_OF_DAY, hour);
              cal.set(Calendar.MINUTE, min);
              cal.set(Calendar.SECOND, 0);
              cal.set(Calendar.MILLISECOND, 0);
              cal.set(Calendar.DATE, now.get(Calendar.DATE));
              while (!cal.after(now)
                  || cal.get(Calendar.DAY_OF_WEEK) != notifCal.get(Calendar.DAY_OF_WEEK)) {
                cal.add(Calendar.DATE, 1);
              }
              notifTime = cal.getTimeInMillis();
              extras.putLong("notifID", addNotificationToDB(notifTime, repeatType, journeyID));
              NotificationHelper.scheduleNotification(getApplicationContext(), cal, extras);
              break;
          }
        } else {
          Log.d(TAG, "Schedule Notification - Reschedule");
          NotificationHelper.scheduleNotification(getApplicationContext(), notifCal, extras);
        }
      }
      data.close();
    }
  }

  private long addNotificationToDB(long notifTime, int repeatType, long journeyID) {
    ContentValues values = new ContentValues();
    values.put("notifs_time_millis", notifTime);
    values.put("notifs_saved_journey_id", journeyID);
    values.put("notifs_repeat_type", repeatType);

    try {
      return ContentUris.parseId(
          getContentResolver().insert(JourneysProvider.CONTENT_URI_NOTIFS, values));
    } catch (Exception e) {
      // No row has id 0, so its alarm shows nothing.
      return 0;
    }
  }
}
