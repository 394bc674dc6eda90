/*
 * Passes each repeating reminder alarm on to NotificationsService, carrying over the alarm's
 * extras.
 */
package uk.co.weldevan.trafficwalesandroid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import uk.co.weldevan.trafficwalesandroid.service.NotificationsService;

public class RepeatingReminder extends BroadcastReceiver {
    private static final String TAG = RepeatingReminder.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive() - Repeating Reminder");

        // Taken before the service is started, so the lock is already held when the service runs.
        NotificationsService.acquireStaticLock(context);
        Intent serviceIntent = new Intent(context, NotificationsService.class);
        serviceIntent.putExtras(intent.getExtras());
        context.startService(serviceIntent);
    }
}
