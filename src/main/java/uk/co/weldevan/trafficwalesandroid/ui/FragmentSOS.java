/*
 * Shows the device's current coordinates and the nearest road marker post, and offers a button
 * that opens the dialer with a help number. A Play services location client connects in onStart
 * and sends fixes to onLocationChanged. Each fix is stored in the CachedData singleton and starts
 * GetNearestRoadTask. That task scans the provider's marker-post rows for the closest one within
 * 100 metres and writes road, major and minor markers back into CachedData, from which
 * setupMarkerPostView renders the text. The fragment retains its instance, so a task running
 * across a configuration change is picked up again in onActivityCreated.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.data.TWProvider;
import uk.co.weldevan.trafficwalesandroid.utils.LocationUtils;
import uk.co.weldevan.trafficwalesandroid.utils.NetworkUtils;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class FragmentSOS extends BaseFragment implements LocationListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = FragmentSOS.class.getSimpleName();

	private Button mCallTwilButton;
	private TextView mMarkerPostView;
	private TextView mLatLonView;

	private LocationRequest mLocationRequest;

	private LocationManager mLocationManager;

	/**
	 * Survives configuration changes because the fragment is retained; onActivityCreated reads its
	 * status to show finished results, and showMarkerPost reads it to avoid starting a second scan
	 * while one is running.
	 */
	private GetNearestRoadTask mGetNearestRoadTask;

	private GoogleApiClient mLocationClient;
	/**
	 * Set once startLocationTracking passes its network check and cleared by every location fix,
	 * so repeated refresh taps before a fix arrives return early.
	 */
	private boolean mIsGettingLocation = false;

	// Whether periodic updates should start once the client is connected.
	boolean mUpdatesRequested = false;

	/**
	 * Only records that a periodic refresh broadcast arrived while this fragment was resumed; it
	 * does not reload anything itself.
	 */
	private BroadcastReceiver mPeriodicRefreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive() - Refresh Data!!!");
			PreferencesHelper.setMissedPeriodicRefresh(getActivity(), true);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mGetNearestRoadTask and mLocationClient alive when the
		// activity is recreated.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		LocationUtils.cacheLastKnownLocation(getActivity());
		// Create a new global location parameters object
		mLocationRequest = LocationRequest.create();

		// Set the update interval
		mLocationRequest.setInterval(LocationUtils.UPDATE_INTERVAL_IN_MILLISECONDS);

		// Use high accuracy
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// Set the interval ceiling to one second
		mLocationRequest
				.setFastestInterval(LocationUtils.FAST_INTERVAL_CEILING_IN_MILLISECONDS);
		// Read in onConnected; since it is set here, each connection of the client starts periodic
		// updates.
		mUpdatesRequested = true;
		// Connected in onStart and disconnected in onStop; onConnected and onConnectionFailed
		// receive the outcome.
		mLocationClient = new GoogleApiClient.Builder(getActivity())
				.addApi(LocationServices.API) // Request access only to the
												// Location API
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sos, container, false);
		mCallTwilButton = (Button) v
				.findViewById(R.id.fragment_sos_call_twil_button);
		mMarkerPostView = (TextView) v
				.findViewById(R.id.fragment_sos_marker_post);
		mLatLonView = (TextView) v.findViewById(R.id.fragment_sos_lat_lon);
		// Placeholder until the first fix or task result replaces it.
		mLatLonView.setText(R.string.loading);
		mCallTwilButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCallTwilDialog();
			}
		});

		// The zoom button and the whole bottom container share one listener that opens the
		// location details screen.
		View.OnClickListener zoomClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent zoomIntent = new Intent(getActivity(),
						ActivityLocationDetails.class);
				startActivity(zoomIntent);
			}
		};

		final ImageButton zoomButton = (ImageButton) v
				.findViewById(R.id.sos_zoom);
		zoomButton.setOnClickListener(zoomClickListener);

		View bottomContainer = v.findViewById(R.id.fragment_sos_bottom_container);
		bottomContainer.setOnClickListener(zoomClickListener);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without a network the marker post is not looked up at all, and any finished task result
		// is not shown.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			mMarkerPostView.setText(R.string.not_available);
			return;
		}
		// After recreation a task may already exist: finished results are rendered now, while a
		// running task renders its own results in onPostExecute.
		if (mGetNearestRoadTask != null) {
			if (mGetNearestRoadTask.getStatus() == AsyncTask.Status.FINISHED) {
				Log.d(TAG, "Marker Post Task Finished - Display Data!");
				setupMarkerPostView();
			} else {
				Log.d(TAG, "Marker Post Task Still Running");
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed; each matching broadcast sets the missed-refresh
		// preference.
		getActivity().registerReceiver(
				mPeriodicRefreshReceiver,
				new IntentFilter(
						"uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));
		startLocationTracking();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Android throws IllegalArgumentException when unregistering a receiver that is not
		// registered, which happens in onDetach after onPause has already removed it, so the error
		// is swallowed.
		try {
			getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The id Menu.FIRST + 3 must match the case in onOptionsItemSelected, which re-runs
		// startLocationTracking.
		MenuItem refreshMenu = menu.add(Menu.NONE, Menu.FIRST + 3, Menu.NONE,
				R.string.menu_refresh);
		MenuItemCompat.setShowAsAction(refreshMenu,
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS
						| MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		switch (id) {
		case Menu.FIRST + 3:
			startLocationTracking();
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Clearing the flag lets the next refresh tap pass startLocationTracking's guard again.
		mIsGettingLocation = false;

		// The fix is cached before showMarkerPost because GetNearestRoadTask reads its position
		// from CachedData, not from this Location.
		CachedData.getInstance().setCachedLatLon(location.getLatitude(),
				location.getLongitude());
		showMarkerPost();

		try {
			if (!NetworkUtils.isNetworkAvailable(getActivity())) {
				mLatLonView.setText(R.string.not_available);
				showLatLonNotAvailableDialog();
				return;
			}
			Double cachedLat = CachedData.getInstance().getCachedLat();
			Double cachedLon = CachedData.getInstance().getCachedLon();
			// A position of exactly 0,0 is treated as no fix at all.
			if (cachedLat == 0 && cachedLon == 0) {
				mLatLonView.setText(R.string.not_available);
				showLatLonNotAvailableDialog();
				return;
			}
			// At most six fraction digits, in the default locale's format; for example 51.12345678
			// and -3.1 become "51.123457, -3.1".
			NumberFormat formatter = NumberFormat.getNumberInstance();
			formatter.setMaximumFractionDigits(6);
			String latLon = formatter.format(cachedLat);
			latLon += ", ";
			latLon += formatter.format(cachedLon);
			mLatLonView.setText(latLon);
		} catch (Exception e) {
		}

	}

	private void showLatLonNotAvailableDialog() {
		UiUtils.showGenericAlertDialog(getActivity(), R.string.app_name,
				R.string.dialog_lat_lon_not_available);
	}

	/**
	 * Performs checks and updates the UI only: it reports when there is no network or when neither
	 * GPS nor network location is enabled, and otherwise marks a request as pending and shows
	 * loading for the marker post. Fixes themselves come from the periodic updates started in
	 * onConnected.
	 */
	private void startLocationTracking() {
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			mLatLonView.setText(R.string.not_available);
			showLatLonNotAvailableDialog();
			return;
		}
		if (mIsGettingLocation) {
			return;
		}
		mIsGettingLocation = true;
		mMarkerPostView.setText(R.string.loading);
		mLocationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		// No location provider is enabled
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !mLocationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			mLatLonView.setText(R.string.not_available);
			mMarkerPostView.setText(R.string.not_available);
			showLatLonNotAvailableDialog();
			return;
		}

	}

	/**
	 * A new scan starts only when no earlier task is still running; pending or finished tasks are
	 * replaced.
	 */
	private void showMarkerPost() {
		if (mGetNearestRoadTask != null) {
			AsyncTask.Status status = mGetNearestRoadTask.getStatus();
			if (status == AsyncTask.Status.RUNNING) {
				return;
			}
		}
		// An AsyncTask instance can be executed only once, so each scan needs a new object.
		mGetNearestRoadTask = new GetNearestRoadTask();
		mGetNearestRoadTask.execute();
	}

	private void showCallTwilDialog() {
		// Devices without telephony get a toast instead of the confirmation dialog.
		if (UiUtils.isTelephonyEnabled(getActivity())) {
			UiUtils.showGenericAlertDialog(getActivity(),
					R.string.dialog_call_twil_title,
					R.string.dialog_call_twil_message, R.string.ok,
					R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// ACTION_DIAL only opens the dialer with the number filled in; the
							// user still has to place the call.
							Intent callIntent = new Intent(Intent.ACTION_DIAL,
									Uri.parse("tel:"
											+ getString(R.string.twil_options)));
							startActivity(callIntent);

						}
					},
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}, null);
		} else {
			Toast.makeText(getActivity(), R.string.telephony_is_not_available,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads the results cached by GetNearestRoadTask. If any part is empty, including when no post
	 * was within range, it shows not available; otherwise road "A", major "12" and minor "3"
	 * render as "A 12/3".
	 */
	private void setupMarkerPostView() {
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			mMarkerPostView.setText(R.string.not_available);
			return;
		}
		String road = CachedData.getInstance().getCurrentRoad();
		String major = CachedData.getInstance().getMajorMarker();
		String minor = CachedData.getInstance().getMinorMarker();
		if (TextUtils.isEmpty(road) || TextUtils.isEmpty(major)
				|| TextUtils.isEmpty(minor)) {
			mMarkerPostView.setText(R.string.not_available);
		} else {
			mMarkerPostView.setText(road + " " + major + "/" + minor);
		}

	}

	/**
	 * Shows a preformatted location string from the cache and starts a marker post scan from the
	 * cached coordinates.
	 */
	private void showCachedLocation() {
		String currentLocation = CachedData.getInstance()
				.getCachedCurrentLocation();
		mLatLonView.setText(currentLocation);
		showMarkerPost();
	}

	/**
	 * Returns the SQLite storage type of a column in the current row, so the scan knows whether
	 * coordinates are stored as floats or in another form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private int getColumnType(Cursor cursor, int columnIndex) {
		// Cursor.getType exists only above API 10; older releases read the type directly from the
		// cursor window.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			return cursor.getType(columnIndex);
		} else {
			try {
				// Read the type from the window of the wrapped cursor
				CursorWrapper cursorWrapper = (CursorWrapper) cursor;
				// The wrapped cursor is reached through CursorWrapper's private mCursor field.
				// This needs the passed cursor to be a CursorWrapper over an
				// AbstractWindowedCursor, and any mismatch lands in the catch block.
				final Field mCursor = CursorWrapper.class
						.getDeclaredField("mCursor");
				mCursor.setAccessible(true);
				AbstractWindowedCursor windowedCursor = (AbstractWindowedCursor) mCursor
						.get(cursorWrapper);
				CursorWindow window = windowedCursor.getWindow();
				int position = windowedCursor.getPosition();
				// The window is checked for null, integer, float, string and then blob, and the
				// first match is returned.
				if (window.isNull(position, columnIndex)) {
					return Cursor.FIELD_TYPE_NULL;
				}
				if (window.isLong(position, columnIndex)) {
					return Cursor.FIELD_TYPE_INTEGER;
				}
				if (window.isFloat(position, columnIndex)) {
					return Cursor.FIELD_TYPE_FLOAT;
				}
				if (window.isString(position, columnIndex)) {
					return Cursor.FIELD_TYPE_STRING;
				}
				if (window.isBlob(position, columnIndex)) {
					return Cursor.FIELD_TYPE_BLOB;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Any failure, or a type none of the checks matched, falls back to BLOB, which sends
			// the caller down its byte-parsing branch.
			return Cursor.FIELD_TYPE_BLOB;
		}
	}

	/**
	 * Runs in the background and finds the marker post nearest the cached position. It returns
	 * road, major, minor and the formatted coordinates, or null when there is no fix or something
	 * fails.
	 */
	private class GetNearestRoadTask extends
			AsyncTask<Void, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> data = new ArrayList<String>();
			Cursor cursor = null;
			try {

				String road = "";
				String minorMarker = "";
				String majorMarker = "";

				// All marker-post rows are fetched with no filter, so the whole table is scanned
				// for every fix.
				cursor = getActivity().getContentResolver().query(
						TWProvider.CONTENT_URI_MP, null, null, null, null);

				// Location.distanceTo works in metres, so only posts closer than 100 m count; if
				// none qualify, road and markers stay empty strings.
				float minDistance = 100;

				Double myLatDouble = CachedData.getInstance().getCachedLat();
				Double myLonDouble = CachedData.getInstance().getCachedLon();
				// Returning null makes onPostExecute fail on results.get and fall into its not
				// available branch.
				if (myLatDouble == 0 && myLonDouble == 0) {
					mLatLonView.post(new Runnable() {
						@Override
						public void run() {
							mLatLonView.setText(R.string.not_available);
						}
					});
					showLatLonNotAvailableDialog();
					return null;
				}

				NumberFormat formatter = NumberFormat.getNumberInstance();
				formatter.setMaximumFractionDigits(6);
				String latLon = formatter.format(myLatDouble);
				latLon += ", ";
				latLon += formatter.format(myLonDouble);
				Location myLocation = new Location("");
				myLocation.setLatitude(myLatDouble);
				myLocation.setLongitude(myLonDouble);

				while (cursor.moveToNext()) {
					Location dest = new Location("");

					int latColumnType = getColumnType(cursor,
							cursor.getColumnIndex("latitude"));
					// Float columns are read directly. Any other type is read as bytes and parsed
					// as decimal text, with major and minor kept as raw text rather than integers.
					if (latColumnType == Cursor.FIELD_TYPE_FLOAT) {
						float lat = cursor.getFloat(cursor
								.getColumnIndex("latitude"));
						float lon = cursor.getFloat(cursor
								.getColumnIndex("longitude"));

						dest.setLatitude(lat);
						dest.setLongitude(lon);

						float distance = myLocation.distanceTo(dest);
						// The strict less-than keeps the first of two equally close rows; for
						// example, rows at 40 m and then 25 m leave minDistance at 25 with the
						// second row's road and markers.
						if (distance < minDistance) {
							minDistance = distance;
							road = new String(cursor.getString(cursor
									.getColumnIndex("road")));
							majorMarker = new String(""
									+ cursor.getInt(cursor
											.getColumnIndex("major")));
							minorMarker = new String(""
									+ cursor.getInt(cursor
											.getColumnIndex("minor")));
						}
					} else {
						// Text that does not parse as a number makes Double.valueOf throw, and the
						// whole scan returns null.
						String latString = new String(cursor.getBlob(cursor
								.getColumnIndex("latitude")));
						String lonString = new String(cursor.getBlob(cursor
								.getColumnIndex("longitude")));

						dest.setLatitude(Double.valueOf(latString));
						dest.setLongitude(Double.valueOf(lonString));

						float distance = myLocation.distanceTo(dest);
						if (distance < minDistance) {
							minDistance = distance;
							road = new String(cursor.getBlob(cursor
									.getColumnIndex("road")));
							majorMarker = new String(cursor.getBlob(cursor
									.getColumnIndex("major")));
							minorMarker = new String(cursor.getBlob(cursor
									.getColumnIndex("minor")));
						}
					}
				}

				// onPostExecute reads these by index, so the order road, major, minor, coordinates
				// must be kept.
				data.add(road);
				data.add(majorMarker);
				data.add(minorMarker);
				data.add(latLon);
				return data;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// The cursor is closed on every exit path, including the early return for a 0,0
				// position.
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		@Override
		protected void onPostExecute(ArrayList<String> results) {
			Log.d(TAG, "GetNearestRoadTask Finished...");
			try {

				CachedData.getInstance().setCurrentRoad(results.get(0));
				CachedData.getInstance().setMajorMarker(results.get(1));
				CachedData.getInstance().setMinorMarker(results.get(2));

				mLatLonView.setText(results.get(3));
				// Empty road or marker values, meaning no post was within 100 m, are shown as not
				// available here.
				setupMarkerPostView();
			} catch (Exception e) {
				mLatLonView.setText(R.string.not_available);
				mMarkerPostView.setText(R.string.not_available);
			}
		}
	}

	@Override
	public void onStop() {
		// If the client is connected
		if (mLocationClient.isConnected()) {
			// Updates can only be removed while the client is connected, so this must come before
			// disconnect.
			stopPeriodicUpdates();
		}

		// After disconnect() is called, the client is considered "dead".
		mLocationClient.disconnect();

		super.onStop();
	}

	@Override
	public void onStart() {

		super.onStart();

		// Connect the client.
		mLocationClient.connect();

	}

	@Override
	public void onConnected(Bundle dataBundle) {

		if (mUpdatesRequested) {
			// mUpdatesRequested is set in onCreate, so every connection starts updates, and each
			// fix then lands in onLocationChanged.
			startPeriodicUpdates();
		}

	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		/*
		 * Google Play services can resolve some errors it detects. If the error
		 * has a resolution, try sending an Intent to start a Google Play
		 * services activity that can resolve error.
		 */
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult
						.startResolutionForResult(
								getActivity(),
								LocationUtils.CONNECTION_FAILURE_RESOLUTION_REQUEST);
				/*
				 * Thrown if Google Play services canceled the original
				 * PendingIntent
				 */

			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		} else {
			// If no resolution is available, display a dialog to the user with
			// the error.
			showErrorDialog(connectionResult.getErrorCode());

		}
	}

	private void startPeriodicUpdates() {
		// Builds its own high-accuracy request with a 1000 ms interval. When the permission check
		// fails it asks for permission, and handlePermissionGranted calls this method again.
		if (checkLocationPermission()) {

			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest
					.setInterval(1000L);
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mLocationClient, locationRequest, this);
		} else {
			showPermissionsPopup();
		}
	}

	@Override
	public void handlePermissionGranted() {
		startPeriodicUpdates();
	}

	@Override
	public void handlePermissionDenied() {
		// Without permission no fixes arrive, so both views are set to not available instead of
		// staying on loading.
		mMarkerPostView.setText(R.string.not_available);
		mLatLonView.setText(R.string.not_available);
	}

	/**
	 * In response to a request to stop updates, send a request to Location
	 * Services
	 */
	private void stopPeriodicUpdates() {
		// Stops fixes from reaching onLocationChanged for this client.
		LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient,
				this);
	}

	private void showErrorDialog(int errorCode) {
		// Get the error dialog from Google Play services
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
				getActivity(),
				LocationUtils.CONNECTION_FAILURE_RESOLUTION_REQUEST);

		// If Google Play services can provide an error dialog
		if (errorDialog != null) {

			// Create a new DialogFragment in which to show the error dialog
			ErrorDialogFragment errorFragment = new ErrorDialogFragment();

			// Set the dialog in the DialogFragment
			errorFragment.setDialog(errorDialog);

			// Show the error dialog in the DialogFragment
			errorFragment.show(getActivity().getSupportFragmentManager(), TAG);
		}
	}

	// Define a DialogFragment that displays the error dialog
	public static class ErrorDialogFragment extends DialogFragment {

		// Global field to contain the error dialog
		private Dialog mDialog = null;

		/**
		 * Set the dialog to display
		 * 
		 * @param dialog
		 *            An error dialog
		 */
		public void setDialog(Dialog dialog) {
			// Must be called before show, because onCreateDialog returns whatever this field
			// holds.
			mDialog = dialog;
		}

		/*
		 * This method must return a Dialog to the DialogFragment.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return mDialog;
		}
	}

	@Override
	public int getPermissionTextResource() {
		// Supplies the string resource used as the text of the permission prompt.
		return R.string.permissions_short;
	}

}
