package uk.co.weldevan.trafficwalesandroid.activityrecognition;

import android.app.PendingIntent;
import android.util.Log;

/**
 * Stops activity recognition updates by cancelling the PendingIntent they are sent through.
 */
public class DetectionRemover {

    private static final String TAG = DetectionRemover.class.getSimpleName();

    public void removeUpdates(PendingIntent requestIntent) {
        Log.d(TAG, "removeUpdates()");
        if (requestIntent != null) {
            requestIntent.cancel();
        }
    }
}
