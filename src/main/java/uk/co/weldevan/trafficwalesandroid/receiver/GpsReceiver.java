/*
 * On each broadcast, and only while data collection is enabled, makes sure the GPS logger service
 * is running and then sends it a WAKE_ACTIVITY_RECOGNITION request. Both steps use startService,
 * so each one reaches the service's start handling in turn.
 */
package uk.co.weldevan.trafficwalesandroid.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import uk.co.weldevan.trafficwalesandroid.service.GPSLoggerService;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

public class GpsReceiver extends BroadcastReceiver {
    private final String TAG = GpsReceiver.class.getSimpleName();

    private LocalBroadcastManager mBroadcastManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Check if GPS data collection is enabled
        if (PreferencesHelper.getDataCollection(context)) {
            // Check if the GPS logger service is running
            if (!isGPSLoggerServiceRunning(context)) {
                // Calling startService on a service that is already running only delivers another
                // start command, so the check avoids an extra plain start.
                context.startService(new Intent(context, GPSLoggerService.class));
            }

            if (mBroadcastManager == null) {
                mBroadcastManager = LocalBroadcastManager.getInstance(context);
            }
            // Sent even when the service was started just above; the action tells the service what
            // this start request is for.
            Intent receivedTransitionIntent = new Intent(context, GPSLoggerService.class);
            receivedTransitionIntent.setAction("WAKE_ACTIVITY_RECOGNITION");
            context.startService(receivedTransitionIntent);
        }
    }

    /**
     * Scans every running service the ActivityManager reports and compares full class names;
     * returns false when none match or the list is empty.
     */
    private boolean isGPSLoggerServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GPSLoggerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
