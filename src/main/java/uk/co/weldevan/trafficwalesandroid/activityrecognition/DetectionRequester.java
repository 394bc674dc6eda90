package uk.co.weldevan.trafficwalesandroid.activityrecognition;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import uk.co.weldevan.trafficwalesandroid.service.GPSLoggerService;

/**
 * Holds the PendingIntent through which activity recognition updates reach GPSLoggerService.
 */
public class DetectionRequester {

    private Context mContext;
    private PendingIntent mActivityRecognitionPendingIntent;

    public DetectionRequester(Context context) {
        mContext = context;
    }

    /**
     * Made on first use and kept, so the remover can be given the same PendingIntent.
     */
    public PendingIntent getRequestPendingIntent() {
        if (mActivityRecognitionPendingIntent == null) {
            Intent intent = new Intent(mContext, GPSLoggerService.class);
            mActivityRecognitionPendingIntent = PendingIntent.getService(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mActivityRecognitionPendingIntent;
    }
}
