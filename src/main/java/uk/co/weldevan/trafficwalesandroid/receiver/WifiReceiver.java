package uk.co.weldevan.trafficwalesandroid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.weldevan.trafficwalesandroid.service.GPSLoggerService;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Check if GPS data collection is enabled
        if (PreferencesHelper.getDataCollection(context)) {
            // Forward the wireless change, with its extras, to the GPS logger service
            Intent receivedWifiIntent = new Intent(context, GPSLoggerService.class);
            // Keeps the original action so the service can tell which wireless event fired.
            receivedWifiIntent.setAction(intent.getAction());
            receivedWifiIntent.putExtras(intent);
            context.startService(receivedWifiIntent);
        }
    }
}
