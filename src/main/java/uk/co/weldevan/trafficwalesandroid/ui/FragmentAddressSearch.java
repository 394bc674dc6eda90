/*
 * Lets the user choose a journey's start or end point: by geocoding typed text, by using the
 * cached device location, by picking an earlier search from the history list, or by opening a map
 * chooser. The "type" argument, read in onActivityCreated, sets mIsStart, and that flag decides
 * which group of FragmentMyJourney's static address fields each choice writes. The activity then
 * finishes straight away. The history list is loaded by a CursorLoader from JourneysProvider's
 * search-history URI, and a geocoded result the user picks is inserted there. The instance is
 * retained, so running AsyncTasks outlive a view rebuild, and onActivityCreated restores their
 * visible state.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.bricolsoftconsulting.geocoderplus.Address;

import java.util.ArrayList;
import java.util.Locale;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.data.JourneysProvider;
import uk.co.weldevan.trafficwalesandroid.utils.LocationUtils;
import uk.co.weldevan.trafficwalesandroid.utils.MyGeocoder;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class FragmentAddressSearch extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String	TAG	= "FragmentAddressSearch";
	private EditText			mSearchBox;
	/**
	 * True when choosing the start address, false for the end. It is only set in
	 * onActivityCreated, so click handlers read it after the arguments are applied.
	 */
	private boolean				mIsStart;
	private ImageButton			mSearchButton;
	private Button				mCurrentLocationButton;
	private Button				mChooseOnMapButton;
	private Button				mClearHistoryButton;
	private SimpleCursorAdapter	mAdapter;
	/**
	 * Kept in a field so that, after a view rebuild of this retained fragment, onActivityCreated
	 * can tell whether a search is still running.
	 */
	private SearchTask			mSearchTask;
	/**
	 * Stays null until the first onActivityCreated, which uses that null to start the location
	 * check only once per fragment instance.
	 */
	private GetCurrentLocationTask mGetCurrentLocationTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mIsStart, mSearchTask and mGetCurrentLocationTask across
		// configuration changes; the task checks in onActivityCreated depend on this.
		setRetainInstance(true);

		// Cache location
		LocationUtils.cacheLastKnownLocation(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_address_search, container, false);

		mSearchButton = (ImageButton) v.findViewById(R.id.fragment_address_search_button);
		mCurrentLocationButton = (Button) v.findViewById(R.id.fragment_address_search_current_location_button);
		mChooseOnMapButton = (Button) v.findViewById(R.id.fragment_address_search_choose_map_button);
		mClearHistoryButton = (Button) v.findViewById(R.id.fragment_address_search_clear_history_button);

		mSearchBox = (EditText) v.findViewById(R.id.fragment_address_search_box);

		// Search for location
		mSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimming makes whitespace-only input count as empty, so no geocode request is
				// made for it.
				String searchString = mSearchBox.getText().toString().trim();

				if (!TextUtils.isEmpty(searchString)) {
					Log.d(TAG, "Searching for: " + searchString);
					// A fresh task is built on every click, because an AsyncTask instance can be
					// executed only once.
					mSearchTask = new SearchTask();
					mSearchTask.execute(searchString);
				} else {
					Log.e(TAG, "Search Criteria Empty!");
				}
			}
		});

		// Get current location
		mCurrentLocationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (checkLocationPermission()) {
					if (mIsStart) {
						// The label is just the coordinates joined by a comma and space, for
						// example 51.48 and -3.18 become "51.48, -3.18". The values come from the
						// cache filled by cacheLastKnownLocation.
						FragmentMyJourney.sStartAddress = CachedData.getInstance().getCachedLat() + ", " + CachedData.getInstance().getCachedLon();
						FragmentMyJourney.sStartAddressLat = CachedData.getInstance().getCachedLat();
						FragmentMyJourney.sStartAddressLon = CachedData.getInstance().getCachedLon();
					} else {
						FragmentMyJourney.sEndAddress = CachedData.getInstance().getCachedLat() + ", " + CachedData.getInstance().getCachedLon();
						FragmentMyJourney.sEndAddressLat = CachedData.getInstance().getCachedLat();
						FragmentMyJourney.sEndAddressLon = CachedData.getInstance().getCachedLon();
					}

					// The choice is passed on only through FragmentMyJourney's static fields, so
					// the screen closes as soon as they are written.
					getActivity().finish();
				} else {
					showPermissionsPopup();
				}
			}
		});

		// Hide if no location provider is enabled
		LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Checked once, when the view is built. INVISIBLE keeps the button's space in the layout.
		if (!(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
			mCurrentLocationButton.setVisibility(View.INVISIBLE);
		}

		// Choose on map
		mChooseOnMapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), ActivityChooseLocationMap.class);
				Bundle bundle = new Bundle();
				// The map screen gets the same "type" flag so it knows which end of the journey it
				// is setting. Finishing here means going back from the map does not return to this
				// search screen.
				bundle.putBoolean("type", mIsStart);
				intent.putExtras(bundle);
				startActivity(intent);

				getActivity().finish();
			}
		});

		// Clear search history
		mClearHistoryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A null selection deletes every history row.
				getActivity().getContentResolver().delete(JourneysProvider.CONTENT_URI_SH, null, null);
			}
		});

		return v;
	}

	@Override
	public void handlePermissionGranted() {
		// Repeats the click that asked for permission, so the current location is used without a
		// second tap; the fix is cached first, as onCreate could not without the permission.
		LocationUtils.cacheLastKnownLocation(getActivity());
		// callOnClick runs the listener directly.
		mCurrentLocationButton.callOnClick();
	}

	@Override
	public void handlePermissionDenied() {
		// Denial only disables the button; its text is left unchanged.
		mCurrentLocationButton.setEnabled(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		Bundle data = getArguments();

		// Without arguments it cannot tell start from end, so the screen closes instead of showing
		// a search.
		if (data != null) {
			mIsStart = data.getBoolean("type");
			Log.d(TAG, "isStart: " + mIsStart);

			initHistory();

			if (mIsStart) {
				mSearchBox.setHint(R.string.address_search_hint_start);
			} else {
				mSearchBox.setHint(R.string.address_search_hint_end);
			}

			// The rebuilt view has no progress dialog, so it is shown again while the search runs;
			// that task's onPostExecute hides it.
			if (mSearchTask != null) {
				if (mSearchTask.getStatus() == AsyncTask.Status.FINISHED) {
					Log.d(TAG, "Search Task Finished!");
				} else {
					Log.d(TAG, "Search task still running!");
					UiUtils.showHideProgressDialog(getActivity(), true, R.string.dialog_search_title, R.string.dialog_search_message);
				}
			}

			if (mGetCurrentLocationTask != null) {
				// The new button has lost the text set by the finished task, so it is redrawn from
				// the cache.
				if (mGetCurrentLocationTask.getStatus() == AsyncTask.Status.FINISHED) {
					Log.d(TAG, "Get Current Location Task Finished!");
					displayCurrentLocation();
				} else {
					Log.d(TAG, "Current Location Task still running!");
				}
			} else {
				mGetCurrentLocationTask = new GetCurrentLocationTask();
				mGetCurrentLocationTask.execute();
			}
		} else {
			Log.e(TAG, "Error: Could not determine if searching for Start or End Address");
			getActivity().finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is active only while resumed. A broadcast only records a missed periodic
		// refresh in preferences.
		getActivity().registerReceiver(mPeriodicRefreshReceiver, new IntentFilter("uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering happens in both onPause and onDetach. Unregistering a receiver that is not
		// registered throws, and the empty catch absorbs that.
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
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The list row id is the history row's _id. The single-row query fetches lat and lon,
		// which the list's projection leaves out.
		Uri uri = Uri.withAppendedPath(JourneysProvider.CONTENT_URI_SH, String.valueOf(id));

		Cursor c = getActivity().getContentResolver().query(uri, null, null, null, null);
		if (c != null && c.moveToFirst()) {
			if (mIsStart) {
				FragmentMyJourney.sStartAddress = c.getString(c.getColumnIndex("search_history_location"));
				FragmentMyJourney.sStartAddressLat = c.getDouble(c.getColumnIndex("search_history_lat"));
				FragmentMyJourney.sStartAddressLon = c.getDouble(c.getColumnIndex("search_history_lon"));
			} else {
				FragmentMyJourney.sEndAddress = c.getString(c.getColumnIndex("search_history_location"));
				FragmentMyJourney.sEndAddressLat = c.getDouble(c.getColumnIndex("search_history_lat"));
				FragmentMyJourney.sEndAddressLon = c.getDouble(c.getColumnIndex("search_history_lon"));
			}
		}
		// The cursor is closed whether or not a row was found. With no row, the static fields are
		// left as they were, but the screen still closes.
		if (c != null) {
			c.close();
		}

		getActivity().finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// SimpleCursorAdapter needs the _id column; only the label is shown.
		final String[] PROJECTION = { "_id", "search_history_location" };
		final String SELECTION = null;
		final String[] SELECTION_ARGS = null;

		return new CursorLoader(getActivity(), JourneysProvider.CONTENT_URI_SH, PROJECTION, SELECTION, SELECTION_ARGS, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the old cursor, which the loader owns.
		mAdapter.swapCursor(cursor);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	private BroadcastReceiver	mPeriodicRefreshReceiver	= new BroadcastReceiver() {
																@Override
																public void onReceive(Context context, Intent intent) {
																	Log.d(TAG, "onReceive() - Refresh Data!!!");
																	PreferencesHelper.setMissedPeriodicRefresh(getActivity(), true);
																}
															};

	private void initHistory() {
		final String[] COLUMNS_TO_BIND = { "_id", "search_history_location" };
		// _id is bound to view id 0, which matches no view, so only the location text is shown.
		final int[] VIEWS_TO_BIND_TO = { 0, android.R.id.text1 };
		mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null, COLUMNS_TO_BIND, VIEWS_TO_BIND_TO, 0);
		setListAdapter(mAdapter);
		// initLoader reuses an existing loader with this id, so a rebuilt view gets the already
		// loaded cursor.
		getLoaderManager().initLoader(1234, null, this);
	}

	/**
	 * Geocodes the typed text off the UI thread and hands a non-empty result list to
	 * showResultsList.
	 */
	private class SearchTask extends AsyncTask<String, Void, ArrayList<Address>> {

		@Override
		protected void onPreExecute() {
			UiUtils.showHideProgressDialog(getActivity(), true, R.string.dialog_search_title, R.string.dialog_search_message);
		}

		@Override
		protected ArrayList<Address> doInBackground(String... searchTerm) {

			String st = searchTerm[0];

			if (TextUtils.isEmpty(st)) {
				return null;
			}

			MyGeocoder geoCoder = new MyGeocoder(getContext(), Locale.UK);
			// The suffix and Locale.UK narrow results to the UK, for example "Cardiff" is sent as
			// "Cardiff UK", with at most 10 matches asked for.
			st += " UK";

			ArrayList<Address> listData = new ArrayList<Address>();

			try {
				listData = (ArrayList<Address>) geoCoder.getFromLocationName(st, 10);
			} catch (Exception e) {
				Log.e(TAG, "Error:", e);
				// Empty input and geocoder failure both return null, and onPostExecute handles
				// these like an empty list.
				return null;
			}

			return listData;

		}

		@Override
		protected void onPostExecute(ArrayList<Address> result) {
			// The dialog is hidden first, so it closes on failure as well as success.
			UiUtils.showHideProgressDialog(null, false, 0, 0);

			if (result != null && result.size() > 0) {
				showResultsList(result);
			} else {
				Log.e(TAG, "Could not find location");
			}
		}
	}

	private void showResultsList(final ArrayList<Address> addrs) {

		// items is index-aligned with addrs, so the dialog's which index maps straight back to the
		// chosen Address.
		CharSequence[] items = new CharSequence[addrs.size()];

		for (int i = 0; i < addrs.size(); i++) {

			String formattedAddress = addrs.get(i).getFormattedAddress();

			if (!TextUtils.isEmpty(formattedAddress)) {
				items[i] = formattedAddress;
			} else {
				// Fall back to the locality
				try {
					items[i] = addrs.get(i).getLocality();
				} catch (Exception e) {
					// A locality lookup that throws leaves a placeholder label so the array has no
					// gaps.
					items[i] = "Error...";
				}
			}
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_search_addr_title);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				Address clicked = addrs.get(which);
				// The pick is saved to history before the fields are set and the screen closes.
				saveSearchResult(clicked);

				if (mIsStart) {
					FragmentMyJourney.sStartAddress = clicked.getFormattedAddress();
					FragmentMyJourney.sStartAddressLat = clicked.getLatitude();
					FragmentMyJourney.sStartAddressLon = clicked.getLongitude();
				} else {
					FragmentMyJourney.sEndAddress = clicked.getFormattedAddress();
					FragmentMyJourney.sEndAddressLat = clicked.getLatitude();
					FragmentMyJourney.sEndAddressLon = clicked.getLongitude();
				}
				getActivity().finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void saveSearchResult(Address result) {

		try {
			ContentValues values = new ContentValues();
			values.put("search_history_location", result.getFormattedAddress());
			values.put("search_history_lat", result.getLatitude());
			values.put("search_history_lon", result.getLongitude());

			getActivity().getContentResolver().insert(JourneysProvider.CONTENT_URI_SH, values);
			Log.d(TAG, "Search result added!");
		} catch (Exception e) {
			// A failed insert is only logged; the selection still goes ahead.
			Log.e(TAG, "Error saving search result", e);
		}
	}

	/**
	 * Does no location lookup of its own: it reports whether both cached coordinates are present,
	 * and any exception counts as failure.
	 */
	private class GetCurrentLocationTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			mCurrentLocationButton.setText(R.string.determining_location);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean success = false;

			try{
				Double lat = CachedData.getInstance().getCachedLat();
				Double lon = CachedData.getInstance().getCachedLon();

				if (lat != null && lon != null) {
					success = true;
				} else {
					success = false;
				}
			}catch(Exception e){
				success = false;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// On failure the button shows the not-found text and can no longer be pressed.
			if ((result == null) || (result == false)) {
				mCurrentLocationButton.setText(R.string.cannot_find_location);
				mCurrentLocationButton.setEnabled(false);
				mCurrentLocationButton.setClickable(false);
			} else {
				displayCurrentLocation();
			}
		}
	}

	/**
	 * Reads the cache again rather than a task result, so it also works after a view rebuild.
	 */
	private void displayCurrentLocation() {
		Double lat = CachedData.getInstance().getCachedLat();
		Double lon = CachedData.getInstance().getCachedLon();
		if (lat != null && lon != null) {
			mCurrentLocationButton.setText(R.string.current_location);
			mCurrentLocationButton.setEnabled(true);
			mCurrentLocationButton.setClickable(true);
		} else {
			mCurrentLocationButton.setText(R.string.cannot_find_location);
			mCurrentLocationButton.setEnabled(false);
			mCurrentLocationButton.setClickable(false);
		}
	}

	@Override
	public int getPermissionTextResource() {
		return R.string.permissions_rationale_current;
	}
}
