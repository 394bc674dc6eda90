/*
 * On each broadcast it receives, restarts GPS logging if the user has data collection enabled.
 * Whatever that setting is, it books a notification for three minutes later.
 */
package uk.co.weldevan.trafficwalesandroid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

import uk.co.weldevan.trafficwalesandroid.service.GPSLoggerService;
import uk.co.weldevan.trafficwalesandroid.utils.NotificationHelper;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive() - BOOT COMPLETED");

        // Check if GPS data collection is enabled
        if (PreferencesHelper.getDataCollection(context)) {
            // Start GPSLoggerService
            context.startService(new Intent(context, GPSLoggerService.class));
        }

        // Schedule alarm for notifications on boot
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The alarm time is now plus three minutes; a broadcast at 08:00 schedules the
        // notification for 08:03.
        calendar.add(Calendar.MINUTE, 3);

        Bundle bundle = new Bundle();
        // The appStart flag travels in the bundle to the scheduled notification.
        bundle.putBoolean("appStart", true);

        NotificationHelper.scheduleNotification(context, calendar, bundle);
    }
}
