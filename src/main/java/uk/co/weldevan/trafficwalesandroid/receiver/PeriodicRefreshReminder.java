/*
 * Each time its alarm fires, tells the app to refresh through a global broadcast and then books
 * the next alarm.
 */
package uk.co.weldevan.trafficwalesandroid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import uk.co.weldevan.trafficwalesandroid.utils.NotificationHelper;

public class PeriodicRefreshReminder extends BroadcastReceiver {
    private static final String TAG = PeriodicRefreshReminder.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive() - Periodic Refresh Reminder");

        context.sendBroadcast(new Intent("uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));
        // Rescheduling from inside the handler keeps the cycle going, because each firing books
        // the one after it.
        NotificationHelper.schedulePeriodicRefresh(context);
    }
}
