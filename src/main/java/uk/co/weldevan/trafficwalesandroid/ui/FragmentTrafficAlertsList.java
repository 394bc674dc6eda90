/*
 * Lists traffic incidents from the cached feed, filtered by the user's preferences, with local
 * delay records added when delays are enabled. setupTrafficAlerts rebuilds the list each time: it
 * reads the filtered entries from CachedData, appends delays, sorts the list and installs a new
 * adapter. It starts a download when the cache is empty, and the download task calls it again when
 * it finishes. Location comes from a GoogleApiClient that is connected in onStart and disconnected
 * in onStop, and from the fused client's last location. Each location that is found is stored in
 * CachedData and sets mHasFoundLocation, which both the natural-order sort and the adapter's
 * distance line need. Broadcast receivers active between onResume and onPause trigger a
 * re-download or a rebuild, and rows open the journey or advisory screens.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.models.Delay;
import uk.co.weldevan.trafficwalesandroid.models.EntryModel;
import uk.co.weldevan.trafficwalesandroid.models.FeedModel;
import uk.co.weldevan.trafficwalesandroid.models.PredefinedLocation;
import uk.co.weldevan.trafficwalesandroid.tasks.DownloadTrafficDataTask;
import uk.co.weldevan.trafficwalesandroid.utils.LocationUtils;
import uk.co.weldevan.trafficwalesandroid.utils.NetworkUtils;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.ResourceHelper;
import uk.co.weldevan.trafficwalesandroid.utils.RoadUtils;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

/**
 * Fragment that listens for broadcasts notifying of a
 * Periodic Refresh/Change of Filter Preferences.
 */
public class FragmentTrafficAlertsList extends BaseListFragment
        implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = FragmentTrafficAlertsList.class.getSimpleName();

    private Button mMapViewButton;
    private TrafficAlertsAdapter mAdapter;
    /**
     * The list the adapter reads directly and that onListItemClick indexes by row position; it is
     * replaced on every rebuild and sorted in place by the location callbacks.
     */
    private ArrayList<EntryModel> mIncidents;
    /**
     * Filled only by showDelays from the local database and searched by onListItemClick to find
     * the tapped delay and its location.
     */
    private List<Delay> delays;
    private List<PredefinedLocation> locations;

    private GoogleApiClient mLocationClient;
    private LocationRequest mLocationRequest;
    /**
     * True only after a real latitude and longitude have been stored; together with a valid cached
     * location it selects the natural-order sort and the distance line in each row.
     */
    private boolean mHasFoundLocation = false;
    /**
     * Allows one automatic download when the filtered list is empty. For example, a first rebuild
     * with 0 entries sets this to 1 and downloads; when the download finishes, the rebuild sees 0
     * entries with a count of 1 and shows an empty list instead of downloading again.
     */
    private int retryCount = 0;

    /**
     * Survives rotation because the instance is retained, so onActivityCreated can tell whether a
     * download from before the recreation is still running.
     */
    private DownloadTrafficDataTask mDownloadTask;

    private Button mRefreshButton;

    private SharedPreferences mPrefs;

    /**
     * 1000 * 60 * 5 = 300000 ms, which is five minutes.
     */
    private static final int MIN_TIME = 1000 * 60 * 5;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mDownloadTask, mIncidents and the location flag across
        // activity recreation; onCreate then runs only once.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        mHasFoundLocation = false; //Reset

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(LocationUtils.UPDATE_INTERVAL_IN_MILLISECONDS); // Update location every five seconds
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the fastest update interval to 1 second
        mLocationRequest.setFastestInterval(LocationUtils.FAST_INTERVAL_CEILING_IN_MILLISECONDS);

        // Connected in onStart and disconnected in onStop; onConnected and handlePermissionGranted
        // read the last location through it.
        mLocationClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_traffic_alerts_list, container, false);

        mMapViewButton = (Button) view.findViewById(R.id.fragment_traffic_alerts_list_map_button);
        mRefreshButton = (Button) view.findViewById(R.id.fragment_traffic_alerts_list_refresh_button);

        mMapViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                FlurryAgent.logEvent("Traffic Alerts - Tap Map View");
                Intent intent = new Intent(getActivity(), ActivityRoadStatusMap.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("showAlerts", true);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network, a dialog is shown instead of starting a download task.
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    UiUtils.showNoConnectionDialog(getActivity());
                    return;
                }
                downloadTrafficData();
            }
        });

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // Rebuilds from the cache first; if the cache is empty, this starts a download itself.
        setupTrafficAlerts();

        // A non-null task here is one left over from before the activity was recreated.
        if (mDownloadTask != null) {
            if (mDownloadTask.getStatus() == AsyncTask.Status.FINISHED) {
                Log.d(TAG, "DownloadTask Finished - Display Data!");
            } else {
                //Hide any progress dialog left showing
                UiUtils.showHideProgressDialog(null, false, 0, 0);
                Log.d(TAG, "Download Task Still Running");
            }
        } else {
            //Cache Last Known Location
            LocationUtils.cacheLastKnownLocation(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are registered only while the fragment is resumed, so broadcasts sent while it
        // is paused are not received here.
        getActivity().registerReceiver(mFilterPreferencesChangedReceiver, new IntentFilter("uk.co.weldevan.trafficwalesandroid.common.BROADCAST_FILTER_TRAFFIC_PREFS_CHANGED"));
        getActivity().registerReceiver(mPeriodicRefreshReceiver, new IntentFilter("uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));

        if (PreferencesHelper.getMissedPeriodicRefresh(getActivity())) {
            // The flag is cleared before downloading, so a missed refresh triggers only one
            // download.
            PreferencesHelper.setMissedPeriodicRefresh(getActivity(), false);
            downloadTrafficData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws if the receiver is not registered; that exception is ignored,
        // because onDetach unregisters the same receivers again after onPause already has.
        try {
            getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
        }catch (Exception e){

        }
        try {
            getActivity().unregisterReceiver(mFilterPreferencesChangedReceiver);
        }catch (Exception e){

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "listState"; nothing in this class reads that key back.
        outState.putParcelable("listState", getListView().onSaveInstanceState()); // Save ListView state
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
        }catch (Exception e){

        }
        try {
            getActivity().unregisterReceiver(mFilterPreferencesChangedReceiver);
        }catch (Exception e){

        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Menu item id 5 is the same id that onOptionsItemSelected matches.
        MenuItem filterIcon = menu.add(0, 5, 0, R.string.menu_filter).setIcon(R.drawable.ic_action_filter_selector);
        MenuItemCompat.setShowAsAction(filterIcon, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 5:
                new DialogFragmentFilterAlerts().show(getFragmentManager(), "alertsFilterDiagFrag");
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // The row position indexes mIncidents directly, so the list must not change between
        // drawing and tapping.
        EntryModel model = mIncidents.get(position);
        // For a delay entry, the Delay with the same id is passed, followed by the
        // PredefinedLocation its reference points to. If either is not found, its extra is left
        // out. The location loop does not stop at the first match, so the last matching location
        // is the one passed.
        if (model.getFeed().equals("Delay")) {
            Intent intent = new Intent(getActivity(), ActivityJourneyInformation.class);
            Bundle b = new Bundle();
            Delay selectedDelay = null;
            for(Delay delay : delays) {
                if(delay.getDelayId().equals(model.getID())) {
                    b.putSerializable("delay", delay);
                    selectedDelay = delay;
                    break;
                }
            }
            if (selectedDelay != null) {
                for(PredefinedLocation pre : locations) {
                    if(pre.getLocationId().equals(selectedDelay.getReference())) {
                        b.putSerializable("location", pre);
                    }
                }
            }
            intent.putExtras(b);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), ActivityAdvisoryInformation.class);
            Bundle b = new Bundle();
            b.putString("incidentID", String.valueOf(model.getID()));
            intent.putExtras(b);
            // Request code 0; the result of any started activity lands in onActivityResult, which
            // counts it toward the rate prompt.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The counter defaults to 1 and is incremented before the test, so the first return
        // already makes it 2. For example, with runCount 5, the first return from an advisory
        // gives a count of 2, and 2 > 1 and 5 > 4 together show the dialog. The dialog keeps
        // appearing on later returns until "showPrompt" is set to false or the counters are reset.
        boolean showRatePrompt = mPrefs.getBoolean("showPrompt", true);
        if (showRatePrompt) {
            int trafficAlertsCount = mPrefs.getInt("trafficAlertsCount", 1);
            trafficAlertsCount++;
            mPrefs.edit().putInt("trafficAlertsCount", trafficAlertsCount).commit();

            int runCount = mPrefs.getInt("runCount", 1);
            if (trafficAlertsCount > 1 && runCount > 4) {
                showRateDialog();
            }
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        // A null location throws on getLatitude, and that exception, like any other thrown during
        // the rebuild, is turned into the not-available dialog.
        try {
            //Update Location
            CachedData.getInstance().setCachedLatLon(location.getLatitude(), location.getLongitude());
            mHasFoundLocation = true;
            //Update Adapter so the distances are shown (none yet while the first download runs)
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            Log.d(TAG, "Location determined");
            // Rebuilding now that the flag is set sorts the list in natural order, provided
            // CachedData reports a valid cached location.
            setupTrafficAlerts();
        }catch (Exception e){
            //Location could be null - if so show warning
            showLatLonNotAvailableDialog();
        }
    }

    private void showLatLonNotAvailableDialog() {
        UiUtils.showGenericAlertDialog(getActivity(), R.string.app_name, R.string.dialog_lat_lon_not_available);
    }

    private void downloadTrafficData() {
        // Only a running task blocks a new download; a finished task is replaced, since an
        // AsyncTask instance can run only once.
        if (mDownloadTask != null) {
            if (mDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                return;
            }
        }

        // Runs on a fresh anonymous subclass so that its UI-thread callbacks can show and hide the
        // progress dialog and rebuild this list.
        mDownloadTask = new DownloadTrafficDataTask(getActivity()) {
            @Override
            protected void onPreExecute() {
                //Show Progress Dialog
                UiUtils.showHideProgressDialog(getActivity(), true, R.string.dialog_downloading_title, R.string.dialog_downloading_message);
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                // The progress dialog is hidden before the rebuild, which may start another
                // download and show it again.
                UiUtils.showHideProgressDialog(null, false, 0, 0);

                FeedModel feedModel = CachedData.getInstance().getFeedModel();
                Log.d(TAG, "Entries: " + feedModel.getEntries().size());
                // retryCount is already 1 after the automatic download, so an empty result here is
                // shown rather than downloading again.
                setupTrafficAlerts();
            }
        };
        mDownloadTask.execute(); // Download updated traffic data
    }

    private void setupTrafficAlerts() {
        if (mIncidents != null) {
            mIncidents.clear();
        }
        //Gather Feeds from Cache
        mIncidents = CachedData.getInstance().getFeedModel().getFilteredEntries(getActivity());

        // A null list always triggers a download. An empty list triggers one only on the first
        // try, and the early return leaves the current adapter in place until the download
        // finishes.
        if (mIncidents == null || (mIncidents.size() == 0 && retryCount == 0)) {
            retryCount++;
            downloadTrafficData();
            return;
        }

        // Delays are appended to the feed entries before sorting, so they are sorted together with
        // them.
        if (PreferencesHelper.getTrafficAlertsDelays(getActivity())) {
            showDelays();
        }

        if(checkLocationPermission()) {
            // With a location already known, the list is sorted at once; otherwise the fused
            // client's last location decides the order later.
            if (CachedData.getInstance().validCachedLocation() && mHasFoundLocation) {
                Collections.sort(mIncidents);
            } else {
                // The request is asynchronous, so the adapter set below first shows the list
                // unsorted. The callback then sorts the same mIncidents object in place, in
                // natural order if a location came back or by last update if not.
                final FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
                locationClient.getLastLocation()
                        .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {
                                    mHasFoundLocation = true;
                                    CachedData.getInstance().setCachedLatLon(location.getLatitude(), location.getLongitude());
                                    Collections.sort(mIncidents);
                                } else {
                                    Collections.sort(mIncidents, EntryModel.getLastUpdateComparator());
                                }
                                // The adapter was set before this result came, so it is told the
                                // order (and distances) changed.
                                mAdapter.notifyDataSetChanged();
                            }
                        });
            }
        } else {
            // Without permission the list is shown in feed order while the popup is up.
            showPermissionsPopup();
        }

        // A new adapter is created on every rebuild; when the list is already visible, its scroll
        // state is saved and restored around the swap.
        if (getListView() == null || !getListView().isShown()) {
            mAdapter = new TrafficAlertsAdapter();
            setListAdapter(mAdapter);
        } else {
            Parcelable state = getListView().onSaveInstanceState();
            mAdapter = new TrafficAlertsAdapter();
            setListAdapter(mAdapter);
            getListView().onRestoreInstanceState(state); // Retain scroll position
        }
    }

    /**
     * Reads every PredefinedLocation and Delay row through ActiveAndroid on the calling thread.
     * Each delay that passes the filters becomes an entry for the first location whose id equals
     * its reference, and delays with no matching location are dropped. For example, a delay of 240
     * is skipped when only abnormal delays are wanted and kept otherwise, unless its impact starts
     * with freeFlow or unknown.
     */
    private void showDelays(){
        locations = new Select().from(PredefinedLocation.class).execute();
        delays = new Select().from(Delay.class).execute();

        boolean showAbnormalDelays = PreferencesHelper.getShowAbnormalDelays(getActivity());
        for (final Delay delay : delays) {
            // When only abnormal delays are wanted, skip delays of 300 seconds or less
            if (!showAbnormalDelays || delay.getDelayTime() > 300) {
            	/* free flow delays should not be displayed in incidents list */
            	if(!delay.getImpactOnTraffic().startsWith("freeFlow") && !delay.getImpactOnTraffic().startsWith("unknown")) {
	                final String delayReference = delay.getReference();
	                for (final PredefinedLocation location : locations) {
	                    if (location.getLocationId().equals(delayReference)) {
	                        final EntryModel entry = UiUtils.createEntryModel(getActivity(), delay, location);
	                        mIncidents.add(entry);
	                        break;
	                    }
	                }
            	}
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The resolution activity reports back to the hosting activity under
        // CONNECTION_FAILURE_RESOLUTION_REQUEST.
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(getActivity(), LocationUtils.CONNECTION_FAILURE_RESOLUTION_REQUEST);
                /*
                 * Thrown if Google Play services canceled the original
                 * PendingIntent
                 */
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        } else {
            showErrorDialog(connectionResult.getErrorCode());
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Only read the location when the permission is granted
        if(checkLocationPermission()) {
            Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            if (currentLocation != null) {
                // Routed through onLocationChanged, so the location is stored and the list is
                // rebuilt in the same way.
                onLocationChanged(currentLocation);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    private void showErrorDialog(int errorCode) {
        // getErrorDialog returns null for codes it has no dialog for, and in that case nothing is
        // shown.
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), LocationUtils.CONNECTION_FAILURE_RESOLUTION_REQUEST);
        if (errorDialog != null) {
            FragmentSOS.ErrorDialogFragment errorFragment = new FragmentSOS.ErrorDialogFragment();
            errorFragment.setDialog(errorDialog);
            errorFragment.show(getActivity().getSupportFragmentManager(), TAG);
        }
    }

    /**
     * Reads mIncidents live instead of taking a copy, so in-place sorts show up once
     * notifyDataSetChanged is called.
     */
    private class TrafficAlertsAdapter extends BaseAdapter {

        @Override
        public View getView(final int position, final View convertView, final ViewGroup viewGroup) {
            View layout = convertView;
            if (layout == null) {
                layout = getActivity().getLayoutInflater().inflate(R.layout.row_traffic_alert, viewGroup, false);
            }

            TextView road = (TextView) layout.findViewById(R.id.row_traffic_alert_road);
            TextView message = (TextView) layout.findViewById(R.id.row_traffic_alert_message);
            ImageView icon = (ImageView) layout.findViewById(R.id.row_traffic_alert_icon);
            View box = layout.findViewById(R.id.row_traffic_alert_box);

            final EntryModel incident = mIncidents.get(position);
            // A null entry returns the row unchanged, so a recycled view keeps whatever it showed
            // before.
            if (incident == null) {
                return layout;
            }

            road.setText(incident.getRoad());

            String messageContent = incident.getTitle();
            // The distance line is added only under the same two conditions that select the
            // natural-order sort. It is made by replacing the first "XX" in the formatter string
            // with the distance in miles and is placed on a new line after the title.
            if (CachedData.getInstance().validCachedLocation() && mHasFoundLocation) {
                messageContent += "\n";
                messageContent += getString(R.string.distance_formatter).replaceFirst("XX", String.valueOf(incident.getDistanceInMiles()));
            }
            message.setText(messageContent);

            icon.setImageResource(ResourceHelper.getDrawableResourceForIncident(incident.getFeed(), incident.getPriority()));

            // Motorway roads get the blue box and every other road gets the green one.
            if (RoadUtils.isMotorway(incident.getRoad())) {
                box.setBackgroundResource(R.drawable.blue_box_junction);
            } else {
                box.setBackgroundResource(R.drawable.green_box_junction);
            }

            return layout;
        }

        @Override
        public int getCount() {
            if (mIncidents != null) {
                return mIncidents.size();
            }

            return 0;
        }

        @Override
        public Object getItem(final int position) {
            // Returns the position rather than the entry; onListItemClick indexes mIncidents
            // itself.
            return position;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

    }

    /**
     * Not cancellable, so one of the three buttons must be chosen. No stops the prompt for good,
     * Later resets both counters to 1 so that runCount must climb past 4 again, and Yes stops the
     * prompt only if the market link opened.
     */
    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.rate_app);

        builder.setCancelable(false);

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPrefs.edit().putBoolean("showPrompt", false).commit();
            }
        });

        builder.setNeutralButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPrefs.edit().putInt("runCount", 1).commit();
                mPrefs.edit().putInt("trafficAlertsCount", 1).commit();
            }
        });

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri marketUri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    startActivity(marketIntent);
                    mPrefs.edit().putBoolean("showPrompt", false).commit();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Couldn't launch the market", Toast.LENGTH_LONG).show();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private BroadcastReceiver mPeriodicRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive() - Refresh Data!!!");
            downloadTrafficData();
        }
    };

    private BroadcastReceiver mFilterPreferencesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Filter Preferences Changed!");
            setupTrafficAlerts();
        }
    };

    @Override
    public void handlePermissionGranted() {
        if(checkLocationPermission()) {
            // If GoogleApiClient has no last location, nothing happens here. If it has one, the
            // list is rebuilt through onLocationChanged, and the fused client's last location is
            // then read as well, sorting mIncidents in place when it arrives.
            Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            if (currentLocation != null) {
                onLocationChanged(currentLocation);
                final FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
                locationClient.getLastLocation()
                        .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {
                                    mHasFoundLocation = true;
                                    CachedData.getInstance().setCachedLatLon(location.getLatitude(), location.getLongitude());
                                    Collections.sort(mIncidents);
                                } else {
                                    Collections.sort(mIncidents, EntryModel.getLastUpdateComparator());
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        });
            }
        }
    }

    /**
     * When permission is denied, the list stays in the order it was already shown.
     */
    @Override
    public void handlePermissionDenied() {

    }

    @Override
    public int getPermissionTextResource() {
        return R.string.permissions_rationale_sort;
    }

    @Override
    public void onStop() {
        // Disconnected in onStop to pair with the connect in onStart, so the client is connected
        // only while the fragment is started.
        mLocationClient.disconnect();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        mLocationClient.connect();
    }

}
