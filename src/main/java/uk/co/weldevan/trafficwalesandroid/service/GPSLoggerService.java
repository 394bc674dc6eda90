/*
 * Collects position fixes while activity recognition reports driving, queues them in memory and
 * builds JSON live uploads that go ahead on Wi-Fi or, in the cellular mode, under a daily data
 * cap. Activity broadcasts drive the flow: a vehicle-like report connects the location client, has
 * LocationHandler register high-accuracy fused updates, and re-arms VehicleHandler, whose delayed
 * message takes them down again. Each fix becomes a VehicleObject, and the first one starts
 * LiveUploadHandler's loop, which repeats every UPLOAD_TIME while mInVehicle holds. The three
 * handlers are built in field initialisers, so they and the flags they share work on the thread
 * that created the service.
 */
package uk.co.weldevan.trafficwalesandroid.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.query.Select;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.weldevan.trafficwalesandroid.activityrecognition.DetectionRemover;
import uk.co.weldevan.trafficwalesandroid.activityrecognition.DetectionRequester;
import uk.co.weldevan.trafficwalesandroid.models.DataUpload;
import uk.co.weldevan.trafficwalesandroid.models.VehicleObject;
import uk.co.weldevan.trafficwalesandroid.receiver.GpsReceiver;
import uk.co.weldevan.trafficwalesandroid.utils.Installation;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

public class GPSLoggerService extends Service implements LocationListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    GpsStatus.Listener {

  private static final String TAG = GPSLoggerService.class.getSimpleName();

  /**
   * Kept in the app cache directory; logText appends to it.
   */
  private static final String LOGGING_FILE_NAME = "twl_gpslog.csv";

  private static final String UPLOAD_URL =
      "http://upload.example/httpupload.aspx";

  /**
   * One minute in milliseconds (60,000) and the unit for the other delays: five of them end a
   * vehicle spell, three follow a non-vehicle report, and UPLOAD_TIME is 5 × 60,000 = 300,000 ms
   * between live uploads.
   */
  private static long MIN_TIME = 60 * 1000;
  private static final int MIN_DISTANCE = 10;
  private static long UPLOAD_TIME = 5 * MIN_TIME;

  public static final int NOTIFICATION_ID = 1234567890;
  /**
   * Returned by onBind, so clients in the same process reach the service through
   * LocalBinder.getService.
   */
  private final IBinder mBinder = new LocalBinder();
  private NotificationManager mNotificationManager;

  private LocationManager mLocationManager;
  private boolean mInVehicle;
  /**
   * Satellites used in the latest fix, recounted on each satellite-status event and stamped on
   * every VehicleObject; it stays 0 until the first such event.
   */
  private int mSatellitesInFix = 0;
  private GoogleApiClient mLocationClient;
  private LocationRequest mLocationRequest;
  /**
   * Fixes waiting for upload, oldest first; createVehicleObject trims it from the front once its
   * text passes 1,000,000 bytes.
   */
  private List<VehicleObject> vehicleObjects;
  private DetectionRemover mDetectionRemover;
  private DetectionRequester mDetectionRequester;
  /**
   * Its delayed message stops location updates; a vehicle report clears and re-posts it, so the
   * timeout runs from the latest such report.
   */
  private VehicleHandler vehicleHandler = new VehicleHandler(this);
  private LiveUploadHandler liveUploadHandler = new LiveUploadHandler(this);
  private LocationHandler locationHandler = new LocationHandler(this);
  private String mAndroidID;
  private boolean isOnCellular;
  private boolean mLocationConnected;
  /**
   * Day key for the DataUpload row that holds today's mobile-data total.
   */
  private SimpleDateFormat mSdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
  /**
   * True while fused updates and the GPS status listener are registered; LocationHandler sets it
   * and skips when it is set, while VehicleHandler and onConnectionSuspended clear it.
   */
  private boolean requestingLocation = false;
  /**
   * True while an upload message is pending or being handled, so fixes arriving mid-cycle don't
   * push the next upload back.
   */
  private boolean uploadTaskRunning = false;
  private boolean mUploading;
  private long lastUploadTime;
  private String mDeviceName = "";
  /**
   * When true, every activity report counts as driving and onConnected asks for fixes whatever
   * mInVehicle says.
   */
  private boolean logAllActivities = false;
  private LocalBroadcastManager mBroadcastManager;
  private IntentFilter mBroadcastFilter;

  private BroadcastReceiver updateListReceiver = new BroadcastReceiver() {

    @Override public void onReceive(Context context, Intent intent) {
      int activityType = intent.getIntExtra("DetectedActivity", DetectedActivity.UNKNOWN);
      int vehicleConfidence = intent.getIntExtra("VehicleProbability", 0);
      boolean inVehicle = activityType == DetectedActivity.IN_VEHICLE;

      // A report counts as driving on IN_VEHICLE or a probability above 30: a walking report at 45
      // passes, one at exactly 30 does not.
      if (logAllActivities || inVehicle || vehicleConfidence > 30) {
        Log.d(TAG, "In Vehicle");
        // Dropping the pending stop message makes the five-minute timeout run from this report.
        vehicleHandler.removeCallbacksAndMessages(null);
        // Not connected yet: connect now and let onConnected request fixes once the client is up.
        if (!mLocationConnected) {
          startLocationLoggingService();
        }
        if (mLocationConnected && !requestingLocation) {
          locationHandler.removeCallbacksAndMessages(null);
          locationHandler.sendEmptyMessage(0);
        }
        vehicleHandler.sendEmptyMessageDelayed(0, 5 * MIN_TIME);
      } else {
        // Earlier stop messages stay queued, so updates stop when the first pending one fires
        // unless a later vehicle report clears them.
        vehicleHandler.sendEmptyMessageDelayed(0, 3 * MIN_TIME);
      }
      // mInVehicle takes the same vehicle test as above, so onConnected requests the fixes a
      // connect started here was for, and the upload loop goes on while it holds.
      mInVehicle = inVehicle || vehicleConfidence > 30;
    }
  };

  @Override public IBinder onBind(Intent intent) {
    return mBinder;
  }

  public class LocalBinder extends Binder {
    GPSLoggerService getService() {
      return GPSLoggerService.this;
    }
  }

  /**
   * Asks the system to recreate the service if it is killed; the start intent is never read.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    return START_STICKY_COMPATIBILITY;
  }

  @Override public void onCreate() {
    Log.d(TAG, "onCreate()");
    super.onCreate();

    // Sent as the unique identifier in each upload and written at the end of each CSV line.
    mAndroidID = Installation.id(getApplicationContext());
    vehicleObjects = new ArrayList<>();

    stopSelf();
  }

  @Override public void onDestroy() {
    Log.d(TAG, "onDestroy()");
    super.onDestroy();
    shutdownLocationLoggingService();
  }

  @Override public void onLocationChanged(Location location) {
    // Turning data collection off ends the service at its next fix; onDestroy then takes down
    // every registration.
    if (!PreferencesHelper.getDataCollection(getApplicationContext())) {
      stopSelf();
      return;
    }

    if (location != null) {
      logLocationUpdate(location);
    }
  }

  /**
   * Makes sure the cache directory exists, then starts connecting; the outcome comes back through
   * onConnected or onConnectionFailed, and a thrown exception is only logged.
   */
  private void startLocationLoggingService() {
    checkLoggingFileExistsAndReturn();
    try {
      mLocationClient.connect();
    } catch (Exception e) {
      Log.e(TAG, "Error:", e);
    }
  }

  /**
   * Every step sits in one try block. Steps on a field that was never set are passed over, so
   * the steps after them still run.
   */
  private void shutdownLocationLoggingService() {
    try {
      if (mNotificationManager != null) {
        cancelGPSDisabledNotification();
      }
      if (mLocationManager != null) {
        mLocationManager.removeGpsStatusListener(this);
      }
      if (mLocationClient != null) {
        mLocationClient.disconnect();
      }
      // Clearing all three handlers keeps any delayed message from running on a destroyed service.
      liveUploadHandler.removeCallbacksAndMessages(null);
      locationHandler.removeCallbacksAndMessages(null);
      vehicleHandler.removeCallbacksAndMessages(null);

      if (mDetectionRemover != null && mDetectionRequester != null) {
        mDetectionRemover.removeUpdates(mDetectionRequester.getRequestPendingIntent());
        mDetectionRequester.getRequestPendingIntent().cancel();
      }
      if (mBroadcastManager != null) {
        mBroadcastManager.unregisterReceiver(updateListReceiver);
      }

      // An intent for the same receiver with request code 0 matches the one setupPeriodicWake
      // registers, so this cancels that repeating alarm.
      AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
      PendingIntent pi;
      pi = PendingIntent.getBroadcast(this, 0, new Intent(this, GpsReceiver.class),
          PendingIntent.FLAG_UPDATE_CURRENT);
      am.cancel(pi);
    } catch (Exception e) {
      Log.e(TAG, "Error:", e);
    }
  }

  private void setupPeriodicWake() {
    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    Intent intent = new Intent(this, GpsReceiver.class);
    // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so the alarm is set only
    // once; it first fires now, then about every 6 × 60 × 60 × 1000 = 21,600,000 ms (six hours),
    // waking the device.
    PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_NO_CREATE);
    boolean bFound = (pi != null) ? true : false;

    if (!bFound) {
      pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
          6 * 60 * 60 * 1000, pi);
    }
  }

  private File checkLoggingFileExistsAndReturn() {
    File logFile = new File(getCacheDir(), LOGGING_FILE_NAME);
    if (!logFile.exists()) {
      // Only the parent directory is made here; the file itself appears on the first append by
      // logText.
      logFile.getParentFile().mkdirs();
    }
    return logFile;
  }

  /**
   * Builds one CSV line: timestamp, the word location, latitude, longitude, bearing, speed,
   * accuracy and the device id. A value the fix lacks is written as -1 and an empty id as NULL;
   * any exception yields a fixed error text instead.
   */
  private String createLocationLogText(Location location) {
    String result = "";
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
      Calendar calendar = Calendar.getInstance();
      result += sdf.format(calendar.getTime());

      result += ",";
      result += "location";

      result += ",";
      result += String.valueOf(location.getLatitude());

      result += ",";
      result += String.valueOf(location.getLongitude());

      result += ",";
      result += location.hasBearing() ? String.valueOf(location.getBearing()) : "-1";

      result += ",";
      result += location.hasSpeed() ? String.valueOf(location.getSpeed()) : "-1";

      result += ",";
      result += location.hasAccuracy() ? String.valueOf(location.getAccuracy()) : "-1";

      result += ",";
      if (TextUtils.isEmpty(mAndroidID)) {
        result += "NULL";
      } else {
        result += mAndroidID;
      }
    } catch (Exception ex) {
      return "Location Log Error";
    }

    return result;
  }

  private void createVehicleObject(Location location) {
    VehicleObject object = new VehicleObject();
    object.setAltitude(location.getAltitude());
    object.setBearing(location.getBearing());
    object.setDateTime(new Date());
    object.setGpsAccuracy(location.getAccuracy());
    object.setLatitude(location.getLatitude());
    object.setLongitude(location.getLongitude());
    object.setSpeed(location.getSpeed());
    object.setSatelliteCount(mSatellitesInFix);
    object.setLineTypeIdentifier("location-android-" + mDeviceName);

    vehicleObjects.add(object);
    Log.d(TAG, object.toString());

    // Size is the byte length of every queued object's text in the platform default charset; past
    // 1,000,000 bytes only the oldest entry goes, so once full the queue drops one for each fix it
    // gains.
    int requestSize = 0;
    for (VehicleObject vehicleObj : vehicleObjects) {
      requestSize += vehicleObj.toString().getBytes().length;
    }

    if (requestSize > 1000000) { //Pending data too big, take oldest value out
      vehicleObjects.remove(0);
    }

    // Only the first fix after the loop stopped schedules an upload, UPLOAD_TIME (300,000 ms)
    // later; later fixes leave that timer alone.
    if (!uploadTaskRunning) {
      uploadTaskRunning = true;
      liveUploadHandler.removeCallbacksAndMessages(null);
      liveUploadHandler.sendEmptyMessageDelayed(0, UPLOAD_TIME);
    }
  }

  private void uploadLiveLog() {
    if (!mUploading) {
      mUploading = true;
      // Works on a copy of the queue; the body has the form
      // {"_uniqueIdentifier":"id","VehicleObjects":[a,\nb]}, so JsonParser accepts it only when
      // each VehicleObject's text is itself JSON.
      List<VehicleObject> vObjects = new ArrayList<>(vehicleObjects);
      StringBuilder builder = new StringBuilder();
      builder.append("{\"_uniqueIdentifier\":\"");
      builder.append(mAndroidID);
      builder.append("\",");
      builder.append("\"VehicleObjects\":[");
      boolean firstEntry = true;
      for (VehicleObject vehicleObject : vObjects) {
        if (firstEntry) {
          firstEntry = false;
        } else {
          builder.append(",\n");
        }
        builder.append(vehicleObject.toString());
      }
      builder.append("]}");

      // The cap check gets the byte size of the whole body, and lastUploadTime is set only when it
      // passes.
      if (checkShouldUploadLive(builder.toString().getBytes().length)) {
        Log.d(TAG, builder.toString());
        JsonObject jsonObject = (JsonObject) new JsonParser().parse(builder.toString());
        lastUploadTime = System.currentTimeMillis();
      }
      mUploading = false;
    }
  }

  private void logLocationUpdate(Location location) {
    try {
      createVehicleObject(location);
    } catch (Exception ex) {
      Log.e(TAG, "Error:", ex);
    }
  }

  private void logTextWithTimeStamp(String text) {
    try {
      String result = "";
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
      Calendar calendar = Calendar.getInstance();
      result += sdf.format(calendar.getTime());

      result += ",";
      result += text;

      logText(result);
    } catch (Exception ex) {
      Log.e(TAG, "Error:", ex);
    }
  }

  private void logText(String text) {
    BufferedWriter bw = null;
    try {
      Log.d(TAG, text);
      // The writer opens in append mode on each call, so the text and a line break go to the end
      // of the file.
      bw = new BufferedWriter(new FileWriter(checkLoggingFileExistsAndReturn(), true));
      bw.append(text);
      bw.newLine();
      bw.close();
    } catch (Exception ex) {
      Log.e(TAG, "Error logging text", ex);
    }
  }

  private void cancelGPSDisabledNotification() {
    mNotificationManager.cancel(NOTIFICATION_ID);
  }

  /**
   * True only on connected Wi-Fi with a log file over 64,000 bytes; a file of exactly 64,000 bytes
   * waits. It also records isOnCellular.
   */
  private boolean checkShouldUpload() {
    boolean upload = true;
    File file = checkLoggingFileExistsAndReturn();
    ConnectivityManager connectivityManager =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    if (wifiNetworkInfo == null || !wifiNetworkInfo.isConnected()) {
      isOnCellular = true;
    } else {
      isOnCellular = false;
    }

    if (file == null || file.length() <= 64000 || isOnCellular) {
      upload = false;
    }

    return upload;
  }

  private boolean checkShouldUploadLive(long requestSize) {
    boolean upload = true;
    ConnectivityManager connectivityManager =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    int mode = PreferencesHelper.getDataCollectionMode(this);
    // Connected Wi-Fi allows any upload at once with no cap; off Wi-Fi, only the CELLULAR mode
    // goes on to the daily cap check.
    if (wifiNetworkInfo == null || !wifiNetworkInfo.isConnected()) {
      if (mode != PreferencesHelper.CELLULAR) {
        //Not on wifi and this mode does not allow mobile data uploads
        return false;
      }
      isOnCellular = true;
    } else {
      isOnCellular = false;
      return upload;
    }

    //Mobile data uploads are capped per day
    DataUpload today;
    today = new Select().from(DataUpload.class)
        .where("date = ?", mSdf.format(new Date()))
        .executeSingle();

    // No row for today means no mobile data counted yet. Otherwise the upload is refused once it
    // would reach 1,000,000 bytes: 990,000 recorded plus a 10,000-byte body is refused, plus 9,999
    // passes.
    if (today != null && today.getDataUploaded() + requestSize >= 1000000) {
      upload = false;
      cancelUploadsTillMidnight();
    }

    return upload;
  }

  private void cancelUploadsTillMidnight() {
    Log.d(TAG, "Cancelling uploads till midnight");
    liveUploadHandler.removeCallbacksAndMessages(null);
    Calendar date = Calendar.getInstance();
    date.add(Calendar.DATE, 1);
    date.set(Calendar.HOUR_OF_DAY, 0);
    date.set(Calendar.MINUTE, 0);
    date.set(Calendar.SECOND, 0);

    // Time to next local midnight: at 22:30:00 the delay is about 5,400,000 ms (90 minutes).
    long delay = date.getTimeInMillis() - System.currentTimeMillis();
    // Setting the flag keeps new fixes from scheduling an earlier upload over this hold.
    uploadTaskRunning = true;
    liveUploadHandler.sendEmptyMessageDelayed(0, delay);
  }

  @Override public void onGpsStatusChanged(int event) {
    // Only satellite-status events recount, and only satellites used in the fix are counted; other
    // events keep the previous count.
    if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
      int count = 0;
      for (GpsSatellite satellite : mLocationManager.getGpsStatus(null).getSatellites()) {
        if (satellite.usedInFix()) {
          count += 1;
        }
      }
      mSatellitesInFix = count;
    }
  }

  @Override public void onConnected(Bundle bundle) {
    mLocationConnected = true;
    // Fixes are requested only if the latest activity report was vehicle-like or every activity is
    // logged; otherwise the next vehicle report asks for them.
    if (mInVehicle || logAllActivities) {
      locationHandler.removeCallbacksAndMessages(null);
      locationHandler.sendEmptyMessage(0);
    }
  }

  @Override public void onConnectionSuspended(int i) {
    // Clearing both flags makes the next vehicle report reconnect and request updates afresh.
    mLocationConnected = false;
    requestingLocation = false;
  }

  /**
   * Nothing is done; mLocationConnected stays false, so the next vehicle report tries to connect
   * again.
   */
  @Override public void onConnectionFailed(ConnectionResult connectionResult) {

  }

  /**
   * Starts location updates for the parent it holds: a 1,000 ms high-accuracy fused request plus
   * the GPS status listener that feeds satellite counts.
   */
  private static class LocationHandler extends Handler {
    private GPSLoggerService parent;

    public LocationHandler(GPSLoggerService parent) {
      this.parent = parent;
    }

    @Override public void handleMessage(Message msg) {
      if (parent.mLocationClient.isConnected() && !parent.requestingLocation) {
        Log.d(TAG, "Requesting Location");
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(parent.mLocationClient, request,
            parent);
        parent.mLocationManager.addGpsStatusListener(parent);
        parent.requestingLocation = true;
      }
    }
  }

  /**
   * Reverses LocationHandler: drops any pending start, removes fused updates when the client is
   * connected, removes the GPS status listener and clears requestingLocation so a later vehicle
   * report can start again.
   */
  private static class VehicleHandler extends Handler {

    private GPSLoggerService parent;

    public VehicleHandler(GPSLoggerService parent) {
      this.parent = parent;
    }

    @Override public void handleMessage(Message msg) {
      parent.locationHandler.removeCallbacksAndMessages(null);
      if (parent.mLocationClient.isConnected()) {
        LocationServices.FusedLocationApi.removeLocationUpdates(parent.mLocationClient,
            parent);
      }
      parent.mLocationManager.removeGpsStatusListener(parent);
      parent.requestingLocation = false;
    }
  }

  /**
   * Builds the live upload and, while still in a vehicle, reschedules itself every UPLOAD_TIME.
   * Otherwise it clears uploadTaskRunning so the next fix restarts the loop. A hold till midnight
   * set by the upload is kept as it is.
   */
  private static class LiveUploadHandler extends Handler {

    private GPSLoggerService parent;

    public LiveUploadHandler(GPSLoggerService parent) {
      this.parent = parent;
    }

    @Override public void handleMessage(Message msg) {
      // Uploads only with fixes queued, but the rescheduling below runs even on an empty queue.
      if (parent.vehicleObjects != null && parent.vehicleObjects.size() > 0) {
        parent.uploadLiveLog();
      }
      // The message being handled is already off the queue, so a pending one here was posted by
      // the midnight hold during the upload.
      if (hasMessages(0)) {
        return;
      }
      if (parent.mInVehicle) {
        parent.uploadTaskRunning = true;
        removeCallbacksAndMessages(null);
        // Still driving: one more upload UPLOAD_TIME later.
        sendEmptyMessageDelayed(0, UPLOAD_TIME);
      } else {
        removeCallbacksAndMessages(null);
        // Driving has ended: the loop stops and the next fix restarts it.
        parent.uploadTaskRunning = false;
      }
    }
  }
}
