package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.data.TWProvider;
import uk.co.weldevan.trafficwalesandroid.models.Delay;
import uk.co.weldevan.trafficwalesandroid.models.EntryModel;
import uk.co.weldevan.trafficwalesandroid.models.FeedModel;
import uk.co.weldevan.trafficwalesandroid.models.PredefinedLocation;
import uk.co.weldevan.trafficwalesandroid.tasks.DownloadTrafficDataTask;
import uk.co.weldevan.trafficwalesandroid.utils.ImageCache;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.ResourceHelper;
import uk.co.weldevan.trafficwalesandroid.utils.RoadUtils;
import uk.co.weldevan.trafficwalesandroid.utils.RoundedImageView;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

/**
 * 
 *         <p>
 *         This ListFragment is responsible for displaying a list of neighbouring
 *         junctions
 *         and cameras for a specified road.
 *         </p>
 * 
 */
public class FragmentRoadStatusList extends ListFragment {
	private static final String TAG = "FragmentRoadStatusList";

	/** True if we're in "Road Name" mode, False if we're in "TWID mode" */
	private boolean mIsInRoadMode = true;
	private TextView mInfoView;

	private ArrayList<EntryModel> mTrafficEntries = new ArrayList<EntryModel>();

	// Traffic Wales ID used to display the road
	private String mTWID;

	// Road name used to display the road.
	private String mRoadName;

	private int mScrollToRow = -1;
	private int incidentPosition;

	/** Cursor containing all junctions and cameras for the specified road. */
	private Cursor mJunctionsAndCameras;
	private Cursor mCurrentTrafficData;

	private RoadSchematicAdapter mAdapter;
	private ImageCache mImageCache;

	/** Keep track of the display density. */
	private float mDisplayDensity;

	/**
	 * Holds all predefined locations, used to match up predefined locations
	 * with Delays.
	 */
	private List<PredefinedLocation> locations;
	/**
	 * Holds a local list of all delays.
	 */
	private List<Delay> delays;

	private DownloadTrafficDataTask mDownloadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mDownloadTask and the loaded data across configuration
		// changes, which onActivityCreated relies on to tell a running download from a fresh
		// start.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_road_status_list, container, false);
		mInfoView = (TextView) v.findViewById(R.id.fragment_road_status_list_info);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cache is cleared on every attach so thumbnails are fetched fresh each time this
		// screen is built.
		mImageCache = new ImageCache(getActivity(), 0);
		mImageCache.clearCache();
		mImageCache.setRequiredSize(150);

		// Get the Display density
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		mDisplayDensity = displayMetrics.density;

		if (mDownloadTask != null) {
			// Download task is running!
			if (mDownloadTask.getStatus() == AsyncTask.Status.FINISHED) {
				// Our task is already finished, just display data.
				Log.d(TAG, "DownloadTask Finished - Display Data!");
			} else {
				// A download still running after recreation has its progress dialog dismissed; the
				// task's own onPostExecute handles the finish.
				UiUtils.showHideProgressDialog(null, false, 0, 0);
				Log.d(TAG, "Download Task Still Running");
			}
		} else {
			// Download task hasn't started yet, display the road.
			Bundle extras = getActivity().getIntent().getExtras();
			if (mRoadName != null) {
				// Just use our current Road Name
				setupTitle(mRoadName);
				createRoadSchematic(true);
			} else {
				if (extras != null && extras.containsKey("roadName")) {
					// Try and get the road name back from the extras.
					mRoadName = extras.getString("roadName");
					setupTitle(mRoadName);
					createRoadSchematic(true);
				} else {
					Log.e(TAG, "Road Name not passed through!");
					getActivity().finish();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(mFilterPreferencesChangedReceiver,
				new IntentFilter("uk.co.weldevan.trafficwalesandroid.common.BROADCAST_FILTER_ROAD_PREFS_CHANGED"));
		getActivity().registerReceiver(mPeriodicRefreshReceiver,
				new IntentFilter("uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));

		// A refresh broadcast missed while paused is flagged in preferences and run once on
		// return.
		if (PreferencesHelper.getMissedPeriodicRefresh(getActivity())) {
			// Refresh our data!
			PreferencesHelper.setMissedPeriodicRefresh(getActivity(), false);
			downloadTrafficData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering a receiver that was never registered throws, so errors are ignored;
		// onDetach repeats this in case onPause did not run.
		try {
			getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
		} catch (Exception e) {
			// Ignore
		}
		try {
			getActivity().unregisterReceiver(mFilterPreferencesChangedReceiver);
		} catch (Exception e) {
			// Ignore
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mImageCache.clearCache();
		try {
			getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
		} catch (Exception e) {
			// Ignore
		}
		try {
			getActivity().unregisterReceiver(mFilterPreferencesChangedReceiver);
		} catch (Exception e) {
			// Ignore
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mJunctionsAndCameras != null) {
			mJunctionsAndCameras.close();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem menuRefresh = menu.add(Menu.NONE, Menu.FIRST + 4, Menu.NONE, R.string.menu_filter).setIcon(
				R.drawable.ic_action_filter_selector);
		MenuItemCompat.setShowAsAction(menuRefresh, MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST + 4:
			// Show our traffic dialog
			DialogFragmentFilterRoadStatus next = new DialogFragmentFilterRoadStatus();
			next.show(getFragmentManager(), "roadStatusDialogFrag");
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Re-creates the road schematic when the filter preferences change.
	 */
	private BroadcastReceiver mFilterPreferencesChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Filter Preferenes Changed!");
			createRoadSchematic(mIsInRoadMode);
		}
	};

	/**
	 * BroadcastReceiver for receiving our timer events for this activity.
	 */
	private BroadcastReceiver mPeriodicRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive() - Refresh Data!!!");
			downloadTrafficData();
		}
	};

	private void downloadTrafficData() {
		// Only one download runs at a time; a finished or pending task is replaced by a new one.
		if (mDownloadTask != null && mDownloadTask.getStatus() == (AsyncTask.Status.RUNNING)) {
			// Don't ask to start a download if its already running!!!
			return;
		}

		mDownloadTask = new DownloadTrafficDataTask(getActivity()) {
			@Override
			protected void onPreExecute() {
				UiUtils.showHideProgressDialog(getActivity(), true, R.string.dialog_downloading_title,
						R.string.dialog_downloading_message);
			};

			@Override
			protected void onPostExecute(Integer result) {
				UiUtils.showHideProgressDialog(null, false, 0, 0);
				FeedModel feedModel = CachedData.getInstance().getFeedModel();
				Log.d(TAG, "Entries: " + feedModel.getEntries().size());
				// Rebuild the schematic from the new data, unless the screen has gone meanwhile.
				if (isAdded()) {
					createRoadSchematic(mIsInRoadMode);
				}
			};
		};
		mDownloadTask.execute();
	}

	private void setupTitle(String roadName) {
		String roadStatus = getString(R.string.live_road_status);
		roadName = roadName + " " + roadStatus;
		getActivity().setTitle(roadName);
	}

	private void createRoadSchematic(boolean inRoadMode) {
		// Reset our scroll to row
		mScrollToRow = -1;

		getCurrentTrafficData(inRoadMode);
		calcClosestJunctions(inRoadMode);
		mAdapter = new RoadSchematicAdapter();
		setListAdapter(mAdapter);

		// Remove the divider for the ListView
		getListView().setDividerHeight(0);

		// Some TWIDs weren't in the TWR list, so we can't obtain a scroll point
		// for these.
		if (mScrollToRow != -1) {
			Log.d(TAG, "Scroll!");
			getListView().setSelection(mScrollToRow);
		}
	}

	/**
	 * Gets Current Traffic Data which relates to the currently selected road.
	 * This method will only return Incidents, Future Roadworks and Future
	 * Planned Events. If a user has enabled the option to be alerted regarding
	 * Traffic Delays, they will also be included in this collection.
	 */
	private void getCurrentTrafficData(boolean inRoadName) {
		if (!inRoadName) {
			// We're in TWID mode, so obtain a roadName
			Cursor trwData = getActivity().getContentResolver().query(TWProvider.CONTENT_URI_TWR, null, "tw_id" + "=?",
					new String[] { mTWID }, " CAST (Distance AS INT) ASC");
			if (trwData.moveToFirst()) {
				mRoadName = trwData.getString(trwData.getColumnIndex("road"));
			} else {
				Log.e(TAG, "Could not find a Road Name!!!");
			}
			trwData.close();
		}

		mTrafficEntries.clear();

		// Load our preferences
		boolean showIncidents = PreferencesHelper.getRoadStatusIncidents(getActivity());
		boolean showRoadworks = PreferencesHelper.getRoadStatusRoadworks(getActivity());
		boolean showPlanned = PreferencesHelper.getRoadStatusEvents(getActivity());

		String selection = "road" + "=?" + " and (" + "1=? ";
		ArrayList<String> vars = new ArrayList<String>();
		vars.add(mRoadName);
		// The selection starts as "road=? and (1=? " so every enabled feed can be appended as "or
		// ..."; binding "2" makes 1=? false, so only feed clauses select rows, and with all three
		// preferences off the query returns nothing instead of every row on the road.
		vars.add("2");// Never matches, so only the feed clauses select rows
		// Incidents
		if (showIncidents) {
			selection += "or " + "feed" + " =? ";
			vars.add("RoadUnplanned");
		}
		// Roadworks
		if (showRoadworks) {
			// Roadworks covers two feed values, so the IN list needs two placeholders and two args
			// added in the same order.
			selection = selection + "or " + "feed" + " in (?,?) ";
			vars.add("FutureRoadworks");
			vars.add("Roadworks");
		}
		// Future Planned Events
		if (showPlanned) {
			selection = selection + "or " + "feed" + " =?";
			vars.add("FuturePlanned");
		}

		selection += ")";

		// Arguments must stay in the order their placeholders were appended: road name, the "2"
		// sentinel, then each enabled feed in turn.
		String[] selectionArgs = new String[vars.size()];
		vars.toArray(selectionArgs);

		mCurrentTrafficData = getActivity().getContentResolver().query(TWProvider.CONTENT_URI_TD, null, selection, selectionArgs, null);
		if (mCurrentTrafficData != null) {
			int trafficDataCount = mCurrentTrafficData.getCount();
			Log.d(TAG, "Current Traffic Data: " + mCurrentTrafficData.getCount());

			// The info banner reflects only the query rows, not delays added afterwards by
			// showDelays, so a road with only delays still shows the "no incidents" text.
			setupInfoView(trafficDataCount > 0 ? true : false);

			// Iterate the TrafficData Rows:
			while (mCurrentTrafficData.moveToNext()) {
				// Reference to traffic wales data cursor
				String trafficID = mCurrentTrafficData.getString(mCurrentTrafficData.getColumnIndex("trafficid"));

				Log.d(TAG, "TrafficID: " + trafficID);

				/* Look up the cached entry for this traffic ID. */
				EntryModel entry = CachedData.getInstance().getFeedModel().getEntriesHash().get(trafficID);
				mTrafficEntries.add(entry);
			}
			mCurrentTrafficData.close();
		}

		// Calculate Delays (if the preferences to do so are enabled)
		boolean showDelays = PreferencesHelper.getTrafficAlertsDelays(getActivity());
		if (showDelays) {
			showDelays();
		}
	}

	/**
	 * This method matches up Traffic Wales Predefined locations to delay feed
	 * data for Delays, it will work out if the specified delay impacts the road
	 * in which the user is currently requesting data on. If it does, then an
	 * EntryModel is created for it.
	 */
	private void showDelays() {
		// Both lists are kept in fields because showAdvisoryInformation later looks up the tapped
		// delay and its location in them; they stay null until delays are enabled and loaded.
		locations = new Select().from(PredefinedLocation.class).execute();
		delays = new Select().from(Delay.class).execute();

		// Load our preferences
		boolean showAbnormalDelays = PreferencesHelper.getShowAbnormalDelays(getActivity());

		for (Delay delay : delays) {
			// If the user only wants abnormal delays, skip delays of five
			// minutes or less.
			if (showAbnormalDelays && delay.getDelayTime() <= 5 * 60) {
				continue;
			}

			// Filter out the delays we've decided we don't want to see.
			if (delay.getImpactOnTraffic().startsWith("freeFlow")) {
				continue;
			}

			// Get the reference field
			String reference = delay.getReference();

			// Find the PredefinedLocation
			for (PredefinedLocation location : locations) {
				// A delay is matched to the first location whose ID equals its reference and whose
				// road name matches mRoadName; the inner break stops one delay being added twice.
				if (location.getLocationId().equals(reference)) {
					// Match found!

					// Check the Road Names match
					if (location.getRoadName().equals(mRoadName)) {
						// If they match, create an EntryModel from the Delay
						// for
						// display
						EntryModel entryModel = UiUtils.createEntryModel(getActivity(), delay, location);
						mTrafficEntries.add(entryModel);
						break;
					}
				}
			}
		}
	}

	private void calcClosestJunctions(boolean inRoadName) {

		if (!inRoadName) {
			// We're in TWID mode, so obtain a roadName
			Cursor trwData = getActivity().getContentResolver().query(TWProvider.CONTENT_URI_TWR, null, "tw_id" + "=?",
					new String[] { mTWID }, " CAST (Distance AS INT) ASC");
			// An empty road name here makes the following query return no rows, giving an empty
			// list instead of a crash.
			if (trwData.moveToFirst()) {
				mRoadName = trwData.getString(trwData.getColumnIndex("road"));
			} else {
				Log.e(TAG, "Could not find a Road Name!!!");
				mRoadName = "";
			}
			trwData.close();
		}

		// Query the table for all TWRs with the specified road name; the adapter reads the field,
		// so the cursor it replaces is closed.
		if (mJunctionsAndCameras != null) {
			mJunctionsAndCameras.close();
		}
		mJunctionsAndCameras = getActivity().getContentResolver().query(TWProvider.CONTENT_URI_TWR, null, "road" + "=?",
				new String[] { mRoadName }, " CAST (Distance AS INT) ASC");
		if (mJunctionsAndCameras != null) {
			Log.d(TAG, "Junctions and Cameras Count: " + mJunctionsAndCameras.getCount());
		}

		// Find the row of the selected TWID so we can scroll to it:
		while (mJunctionsAndCameras.moveToNext()) {
			String TWID = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("tw_id"));
			try {
				if (TWID.trim().equals(mTWID.trim())) {
					Log.d(TAG, "Found!");
					mScrollToRow = mJunctionsAndCameras.getPosition();
				}
			} catch (Exception e) {
				// Ignore
			}
		}

		/*
		 * TWRs are ordered by distance.
		 * At this point we just need to loop through each traffic entry and
		 * find the TWID with the closest co-ordinates.
		 */
		mJunctionsAndCameras.moveToPosition(-1);

		for (EntryModel entry : mTrafficEntries) {
			// Starts higher than any distance expected on one road, so the first junction checked
			// always becomes the nearest; distanceTo returns metres.
			float shortestDistance = 999999;

			/* Entries missing from the cache are skipped. */
			if (entry == null) {
				continue;
			}

			String trafficLatitude = entry.getPrimaryLat();
			String trafficLongitude = entry.getPrimaryLon();

			// The provider string is empty because these Locations only feed distanceTo and are
			// never reported.
			Location trafficLocation = new Location("");
			trafficLocation.setLatitude(Double.valueOf(trafficLatitude));
			trafficLocation.setLongitude(Double.valueOf(trafficLongitude));

			// Loop through the TWR's again.
			mJunctionsAndCameras.moveToPosition(-1);
			while (mJunctionsAndCameras.moveToNext()) {
				String type = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("type"));
				// Cameras are never assigned incidents; only junction rows can be the nearest TWID
				// and show an incident icon.
				if (type.equals("Camera")) {
					// If the location is a camera, don't bother checking it.
					continue;
				}

				String twid = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("tw_id"));
				String latitude = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("lat"));
				String longitude = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("lon"));

				Location junctionLocation = new Location("");
				junctionLocation.setLatitude(Double.valueOf(latitude));
				junctionLocation.setLongitude(Double.valueOf(longitude));

				float distance = trafficLocation.distanceTo(junctionLocation);

				// Overwrites the entry's Traffic Wales ID in place, so entries reused from the
				// cache carry the nearest junction for the road last drawn.
				if (distance < shortestDistance) {
					entry.setTrafficWalesID(twid);
					shortestDistance = distance;
				}
			}
		}
	}

	private void setupInfoView(boolean showTrafficIncidents) {
		if (showTrafficIncidents) {
			mInfoView.setText(R.string.road_status_list_info_incidents);
			mInfoView.setBackgroundColor(getResources().getColor(R.color.header_red));
			mInfoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollToIncident();
				}
			});
		} else {
			mInfoView.setText(R.string.road_status_list_no_incidents);
			mInfoView.setBackgroundColor(getResources().getColor(R.color.light_grey));
		}
	}

	private void scrollToIncident() {
		// incidentPosition holds the list row last scrolled to, so each tap on the banner moves to
		// the next junction with incidents.
		if (mTrafficEntries == null || mTrafficEntries.size() <= 0 || mJunctionsAndCameras == null) {
			return;
		}

		mJunctionsAndCameras.moveToPosition(-1);

		// Once past the last row, start again from the top so the next search can succeed.
		if (incidentPosition >= mJunctionsAndCameras.getCount()) {
			// Reset counting variable, so that we can perform a scroll call.
			incidentPosition = -1;
		}

		try {
			boolean doesHaveAnotherIncident = false;
			int count = 0;

			// Loop to next one
			while (mJunctionsAndCameras.moveToNext()) {
				String junctionId = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("tw_id"));
				ArrayList<EntryModel> incidentsAtJunction = getIncidentsAtJunction(junctionId);
				// Only rows after the previous one qualify, which makes repeated taps step down
				// the road.
				if (count > incidentPosition && incidentsAtJunction.size() > 0) {
					// Found one!
					incidentPosition = count;

					// Move toward this incident.
					getListView().setSelectionFromTop(count, 0);

					doesHaveAnotherIncident = true;
					break;
				}

				// Increase our counter until we find the next position.
				count++;
			}

			// Nothing after the current row had incidents, so wrap round and scroll to the first
			// one on the road.
			if (!doesHaveAnotherIncident) {
				// Loop from the beginning and find the first incident
				mJunctionsAndCameras.moveToPosition(-1);
				incidentPosition = -1;

				count = 0;

				while (mJunctionsAndCameras.moveToNext()) {
					String junctionId = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("tw_id"));
					ArrayList<EntryModel> incidentsAtJunction = getIncidentsAtJunction(junctionId);
					if (count > incidentPosition && incidentsAtJunction.size() > 0) {
						// Found one!
						incidentPosition = count;

						// Move toward this incident.
						getListView().setSelectionFromTop(count, 0);

						break;
					}

					// Increase our counter until we find the next position.
					count++;
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Obtains a collection of EntryModels with the specified TWID.
	 */
	private ArrayList<EntryModel> getIncidentsAtJunction(String twid) {
		ArrayList<EntryModel> incidents = new ArrayList<EntryModel>();

		for (EntryModel entry : mTrafficEntries) {
			if (entry == null) {
				continue;
			}

			// Entries that never matched a junction keep whatever ID they came with, so they only
			// show if that ID equals a row's tw_id.
			if (entry.getTrafficWalesID().equals(twid)) {
				incidents.add(entry);
			}
		}
		return incidents;
	}

	private void showTrafficIncidentsList(final ArrayList<EntryModel> incidents) {
		// Show dialog of advisory incidents at this junction.
		CharSequence[] incidentsAdvisories = new CharSequence[incidents.size()];
		for (int i = 0; i < incidents.size(); i++) {
			EntryModel entry = incidents.get(i);
			incidentsAdvisories[i] = entry.getTitle();
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.dialog_incidents_at_junction_title);
		alert.setItems(incidentsAdvisories, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EntryModel entry = incidents.get(which);
				showAdvisoryInformation(entry, String.valueOf(entry.getID()));
			}
		});
		alert.create().show();
	}

	private void showAdvisoryInformation(EntryModel entry, String itemID) {

		/*
		 * If the Incident references a Delay, show journey information for it
		 * instead of advisory information.
		 */
		if (entry.getFeed().equals("Delay")) {
			Intent i = new Intent(getActivity(), ActivityJourneyInformation.class);
			Bundle bundle = new Bundle();

			Delay filteredDelay = null;

			// Delay entries are matched back by ID to get the Delay and its PredefinedLocation,
			// which the journey screen receives as serializable extras; with no match the bundle
			// is sent empty.
			for (Delay delay : delays) {
				if (delay.getDelayId().equals(entry.getID())) {
					// Match found
					bundle.putSerializable("delay", delay);

					filteredDelay = delay;
					break;
				}
			}

			if (filteredDelay != null) {
				for (PredefinedLocation location : locations) {
					if (location.getLocationId().equals(filteredDelay.getReference())) {
						bundle.putSerializable("location", location);
					}
				}
			}

			i.putExtras(bundle);
			startActivity(i);

		} else {
			Intent i = new Intent(getActivity(), ActivityAdvisoryInformation.class);
			Bundle bundle = new Bundle();
			bundle.putString("incidentID", itemID);
			i.putExtras(bundle);
			startActivity(i);
		}
	}

	private void showSchematicForRoadName(String TWID, String roadName) {
		Log.d(TAG, "Selected TWID: " + TWID);

		// Store the name and ID for the currently selected TWID
		mTWID = TWID;
		mRoadName = roadName;

		// We're now in TWID mode as we no longer have a road name.
		mIsInRoadMode = false;

		// Update the title of our activity
		setupTitle(mRoadName);

		// Re-create the schematic
		createRoadSchematic(mIsInRoadMode);
	}

	private class RoadSchematicAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			if (mJunctionsAndCameras != null) {
				return mJunctionsAndCameras.getCount();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View rowView;

			if (convertView != null) {
				rowView = convertView;
			} else {
				rowView = getActivity().getLayoutInflater().inflate(R.layout.row_road_status, parent, false);
			}

			final View box = rowView.findViewById(R.id.row_road_status_box);
			final TextView junctionCamName = (TextView) rowView.findViewById(R.id.row_road_status_junction_cam_name);

			final View cctvBoxView = rowView.findViewById(R.id.row_road_status_cctv_box);
			final TextView cctvTextView = (TextView) rowView.findViewById(R.id.row_road_status_cctv_text);

			final View junctionsContainer = rowView.findViewById(R.id.row_road_status_junctions_container);
			final View junctionBox1 = rowView.findViewById(R.id.row_road_status_junction_box_1);
			final View junctionBox2 = rowView.findViewById(R.id.row_road_status_junction_box_2);
			final View junctionBox3 = rowView.findViewById(R.id.row_road_status_junction_box_3);

			final TextView junctionBox1Text = (TextView) rowView.findViewById(R.id.row_road_status_junction_box_1_text);
			final TextView junctionBox2Text = (TextView) rowView.findViewById(R.id.row_road_status_junction_box_2_text);
			final TextView junctionBox3Text = (TextView) rowView.findViewById(R.id.row_road_status_junction_box_3_text);

			final View cctvBgImage = rowView.findViewById(R.id.row_road_status_cctv_bg_image);
			final ImageView incidentImage = (ImageView) rowView.findViewById(R.id.row_road_status_junction_incident_image);
			final RoundedImageView cctvImage = (RoundedImageView) rowView.findViewById(R.id.row_road_status_cctv_image);
			final View bar = rowView.findViewById(R.id.row_road_status_bar);

			// Reset our views - Hiding all of them.

			junctionsContainer.setVisibility(View.GONE);
			junctionBox1.setVisibility(View.GONE);
			junctionBox2.setVisibility(View.GONE);
			junctionBox3.setVisibility(View.GONE);

			cctvBoxView.setVisibility(View.GONE);
			cctvBgImage.setVisibility(View.GONE);

			incidentImage.setVisibility(View.GONE);
			cctvImage.setVisibility(View.GONE);
			cctvBgImage.setVisibility(View.GONE);
			cctvTextView.setVisibility(View.VISIBLE);
			cctvImage.setImageBitmap(null);

			// Column values are read from the shared cursor at this row; moving it here means any
			// other pass over the cursor must rewind before iterating.
			if (mJunctionsAndCameras.moveToPosition(position))
			{
				final String citifaxID = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("tw_id"));
				String type = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("type"));
				final String camURL = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("camera_url"));
				// Thumbnails are taken from the same URL with the first "cctvimages" path segment
				// pointed at its thumbnails folder.
				final String camThumbURL = camURL.replaceFirst("cctvimages", "cctvimages/thumbnails");

				final String junc1Id = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("Intersection_1_ID")).trim();
				final String junc2Id = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("Intersection_2_ID")).trim();
				final String junc3Id = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("Intersection_3_ID")).trim();

				String junc1Name = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("Intersection_1_name")).trim();
				String junc2Name = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("Intersection_2_name")).trim();
				String junc3Name = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("Intersection_3_name")).trim();

				// English or Welsh Titles?
				String cctvDisplayName;
				String cctvDescName;
				String junctionName;
				String minorRoadDescription;

				if (PreferencesHelper.getCurrentLocale(getActivity()).equals("en")) {
					// English
					cctvDisplayName = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("camera_desc"));
					cctvDescName = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("Camera_sharing_desc"));
					junctionName = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("junction_name"));
					// The minor-road descriptions are read as blobs and decoded with the platform
					// default charset.
					minorRoadDescription = new String(mJunctionsAndCameras.getBlob(mJunctionsAndCameras.getColumnIndex("DescMinorRd")));
				}
				else {
					// Welsh
					cctvDisplayName = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("camera_desc_WELSH"));
					cctvDescName = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("Camera_sharing_desc_welsh"));
					junctionName = mJunctionsAndCameras.getString(mJunctionsAndCameras.getColumnIndex("junction_name_WELSH"));
					minorRoadDescription = new String(mJunctionsAndCameras.getBlob(mJunctionsAndCameras.getColumnIndex("DescMinorRdW")));
				}

				// If the minor road is empty, refer to it "junction not managed"
				if (TextUtils.isEmpty(minorRoadDescription)) {
					minorRoadDescription = getString(R.string.junction_not_managed);
				}

				// Clears the click listener a recycled camera row may have left on this box.
				cctvBoxView.setOnClickListener(null);

				if (RoadUtils.isMotorway(mRoadName)) {
					bar.setBackgroundResource(R.drawable.blue_bar);
				}
				else {
					bar.setBackgroundResource(R.drawable.green_bar);
				}

				// Is the location a camera?

				if (type.equals("Camera")) {
					box.setBackgroundResource(R.drawable.white_box);
					// Converts 75dp to pixels, rounding to nearest: at density 2.0 this is
					// (int)(150 + 0.5) = 150.
					box.setMinimumHeight((int) ((75 * mDisplayDensity) + 0.5)); // 75
					// is
					// the
					// minimum
					// height

					junctionCamName.setTextColor(Color.BLACK);
					junctionCamName.setText(cctvDisplayName.trim());

					cctvBgImage.setVisibility(View.VISIBLE);
					cctvBoxView.setVisibility(View.VISIBLE);

					cctvBoxView.setBackgroundResource(R.drawable.white_box);
					cctvBoxView.setMinimumHeight((int) ((100 * mDisplayDensity) + 0.5)); // 100
					// is
					// the
					// minimum
					// height

					cctvTextView.setText(R.string.tap_for_cctv);
					cctvTextView.setTextAppearance(getActivity(), R.style.cctv_bold);

					// A thumbnail already cached is shown straight away; otherwise the first tap
					// loads it and a later tap, once cached, opens the full image.
					if (mImageCache.isUrlCached(camThumbURL)) {
						cctvImage.setVisibility(View.VISIBLE);
						cctvBgImage.setVisibility(View.GONE);
						cctvTextView.setVisibility(View.GONE);

						cctvImage.setTag(camThumbURL);
						cctvBoxView.setBackgroundResource(0);

						mImageCache.displayImage(camThumbURL, cctvImage);
					}

					cctvBoxView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mImageCache.isUrlCached(camThumbURL)) {
								Intent i = new Intent(getActivity(), ActivityViewCCTVImage.class);
								Bundle bundle = new Bundle();
								bundle.putString("camURL", camURL);
								bundle.putString("camDesc", cctvDisplayName);
								bundle.putString("camSharingDesc", cctvDescName);
								i.putExtras(bundle);
								startActivity(i);
							}
							else {
								cctvImage.setVisibility(View.VISIBLE);
								cctvBgImage.setVisibility(View.GONE);
								cctvTextView.setVisibility(View.GONE);

								cctvImage.setTag(camThumbURL);
								cctvBoxView.setBackgroundResource(0);

								mImageCache.displayImage(camThumbURL, cctvImage);
							}
						}
					});
				} else {
					final ArrayList<EntryModel> incidentsAtJunction = getIncidentsAtJunction(citifaxID);
					if (incidentsAtJunction != null && incidentsAtJunction.size() > 0) {
						incidentImage.setVisibility(View.VISIBLE);

						// We may have multiple incidents, amend the icon if
						// necessary.
						EntryModel entry = incidentsAtJunction.get(0);
						// More than one incident at a junction always uses the severe icon,
						// whatever the individual priorities.
						if (incidentsAtJunction.size() > 1) {
							// Display the special icon for multiple incidents
							incidentImage.setImageResource(R.drawable.incident_severe);
						} else {
							// Only we have one, show a normal Advisory Icon
							incidentImage.setImageResource(ResourceHelper.getDrawableResourceForIncident(entry.getFeed(), entry.getPriority()));
						}

						incidentImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Log.d(TAG, "There are " + incidentsAtJunction.size() + " incidents at this junction");

								if (incidentsAtJunction.size() > 1) {
									// Multiple Incidents, show dialog!
									showTrafficIncidentsList(incidentsAtJunction);
								} else {
									// Single Incident, show Traffic Information
									EntryModel entry = incidentsAtJunction.get(0);
									showAdvisoryInformation(entry, String.valueOf(entry.getID()));
								}
							}
						});
					} else {
						incidentImage.setVisibility(View.GONE);
					}

					// Motorways get a blue box, other roads a green one.
					if (RoadUtils.isMotorway(mRoadName)) {
						box.setBackgroundResource(R.drawable.blue_box);
						junctionCamName.setTextColor(Color.WHITE);
					} else {
						box.setBackgroundResource(R.drawable.green_box);
						junctionCamName.setTextColor(getResources().getColor(R.color.yellow));
					}

					box.setMinimumHeight((int) ((100 * mDisplayDensity) + 0.5)); // 100
					// is
					// the
					// minimum
					// height

					junctionCamName.setText(junctionName);

					cctvBgImage.setVisibility(View.GONE);

					// If the first junction has a reference, show the junction
					// boxes, otherwise just show the minor road description.
					if (!TextUtils.isEmpty(junc1Id)) {
						junctionsContainer.setVisibility(View.VISIBLE);
						cctvBoxView.setVisibility(View.GONE);

						// Motorways get a blue box, other roads a green one.
						if (RoadUtils.isMotorway(junc1Name)) {
							junctionBox1.setBackgroundResource(R.drawable.blue_box_junction);
							junctionBox1Text.setTextColor(Color.WHITE);
						} else {
							junctionBox1.setBackgroundResource(R.drawable.green_box_junction);
							junctionBox1Text.setTextColor(getResources().getColor(R.color.yellow));
						}

						junctionBox1.setVisibility(View.VISIBLE);
						junctionBox1Text.setText(junc1Name);

						junctionBox1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showSchematicForRoadName(junc1Id, junc1Name);
							}
						});

						// Does this junction have another junction?
						if (!TextUtils.isEmpty(junc2Id)) {
							junctionBox2.setVisibility(View.VISIBLE);
							junctionBox2Text.setText(junc2Name);

							junctionBox2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showSchematicForRoadName(junc2Id, junc2Name);
								}
							});

							if (RoadUtils.isMotorway(junc2Name)) {
								junctionBox2.setBackgroundResource(R.drawable.blue_box_junction);
								junctionBox2Text.setTextColor(Color.WHITE);
							} else {
								junctionBox2.setBackgroundResource(R.drawable.green_box_junction);
								junctionBox2Text.setTextColor(getResources().getColor(R.color.yellow));
							}

							// Does this junction have a third junction?
							if (!TextUtils.isEmpty(junc3Id)) {
								junctionBox3.setVisibility(View.VISIBLE);
								junctionBox3Text.setText(junc3Name);

								junctionBox3.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										showSchematicForRoadName(junc3Id, junc3Name);
									}
								});

								// Motorways get a blue box, other roads a
								// green one.
								if (RoadUtils.isMotorway(junc3Name)) {
									junctionBox3.setBackgroundResource(R.drawable.blue_box_junction);
									junctionBox3Text.setTextColor(Color.WHITE);
								} else {
									junctionBox3.setBackgroundResource(R.drawable.green_box_junction);
									junctionBox3Text.setTextColor(getResources().getColor(R.color.yellow));
								}
							} else {
								// There was no junction 3, hide junction box
								// 3's visibility.
								junctionBox3.setVisibility(View.GONE);
							}
						}
						// No second junction, hide junction 2 and 3 in this
						// case.
						else {
							junctionBox2.setVisibility(View.GONE);
							junctionBox3.setVisibility(View.GONE);
						}
					}
					// If there was no junction codes, just use grey box
					else {
						junctionsContainer.setVisibility(View.GONE);
						cctvBoxView.setVisibility(View.VISIBLE);

						cctvBoxView.setBackgroundResource(R.drawable.grey_box);
						cctvBoxView.setMinimumHeight((int) ((100 * mDisplayDensity) + 0.5)); // 100
						// is
						// the
						// minimum
						// height

						cctvTextView.setText(minorRoadDescription);
						cctvTextView.setTextAppearance(getActivity(), R.style.junction_normal);
					}
				}
			}
			return rowView;
		}
	}
}
