/*
 * Keeps the device awake across the hand-off to background work: a caller takes the shared lock
 * through acquireStaticLock before starting a subclass, and onHandleIntent releases it once
 * doBackgroundWork returns or throws.
 */
package uk.co.weldevan.trafficwalesandroid.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * Abstract IntentService whose background work runs under a static partial wake lock, released
 * when the work is done
 */
public abstract class WakefulService extends IntentService {

  private static final String TAG = WakefulService.class.getSimpleName();

  public static final String WAKELOCK_TAG =
      "uk.co.weldevan.trafficwalesandroid.service.WakefulService.Static";

  private static PowerManager.WakeLock sWakeLock;

  public static void acquireStaticLock(Context context) {
    Log.d(TAG, "acquireStaticLock()");
    getLock(context).acquire();
  }

  private static synchronized PowerManager.WakeLock getLock(Context context) {
    if (sWakeLock == null) {
      Log.d(TAG, "getLock(): WakeLock NULL");
      PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      sWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
      // Reference counted, so each acquire needs its own release; two queued starts take two
      // holds, and each finished job gives back one.
      sWakeLock.setReferenceCounted(true);
    }
    return (sWakeLock);
  }

  public WakefulService(String name) {
    super(name);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    try {
      doBackgroundWork(intent);
    } finally {
      getLock(this).release();
    }
  }

  abstract void doBackgroundWork(Intent intent);
}
