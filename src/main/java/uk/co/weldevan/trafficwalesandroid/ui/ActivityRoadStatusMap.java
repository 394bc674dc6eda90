/*
 * Shows a Google Map that switches between two modes: road-status markers loaded from the content
 * provider, and traffic alerts built from the cached feed, CCTV cameras and stored delays. The map
 * arrives asynchronously, and mapLoaded then picks the starting mode from the launching intent's
 * extras. Marker IDs returned by addMarker are the keys of several hash maps, which is how an
 * info-window tap finds the camera, incident or delay behind a marker. The flags
 * mTrafficAlertsShown, mShowDelay and mShowIncident decide what a tap opens, whether the camera
 * recenters and which menu items are enabled. Broadcast receivers, active only while the activity
 * is resumed, trigger redraws and downloads.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.weldevan.trafficwalesandroid.BasePermissionsActivity;
import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.common.Constants;
import uk.co.weldevan.trafficwalesandroid.data.TWProvider;
import uk.co.weldevan.trafficwalesandroid.models.CCTV;
import uk.co.weldevan.trafficwalesandroid.models.Delay;
import uk.co.weldevan.trafficwalesandroid.models.EntryModel;
import uk.co.weldevan.trafficwalesandroid.models.FeedModel;
import uk.co.weldevan.trafficwalesandroid.models.PredefinedLocation;
import uk.co.weldevan.trafficwalesandroid.tasks.DownloadTrafficDataTask;
import uk.co.weldevan.trafficwalesandroid.utils.NetworkUtils;
import uk.co.weldevan.trafficwalesandroid.utils.PolylineHelper;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.ResourceHelper;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivityRoadStatusMap extends BasePermissionsActivity {

    private static final String TAG = ActivityRoadStatusMap.class.getSimpleName();
    /**
     * True while the map is in alerts mode (incidents, cameras, delays); false in road-status
     * mode. Read by the info-window router, the menu and the download callback.
     */
    private boolean mTrafficAlertsShown = false;
    /**
     * When true, addIncidentOverlayItems skips recentering over Wales so that the animation to the
     * requested incident is not undone.
     */
    private boolean mShowIncident = false;
    /**
     * Set only when launched with a single delay, until the first mode switch; while set, every
     * info-window tap reopens that delay's journey information from the intent extras.
     */
    private boolean mShowDelay = false;
    private GoogleMap mMap;
    private UiSettings mUiSettings;
    /**
     * Cache of road-status markers built from the first provider query; later switches back to
     * road mode replay it without querying again.
     */
    private ArrayList<MarkerOptions> mRoadMarkers = new ArrayList<>();
    private DownloadTrafficDataTask mDownloadTask;
    /**
     * Maps a camera marker's ID to its CCTV record. Rebuilt on each incident redraw, because
     * mMap.clear() makes the old marker IDs meaningless.
     */
    private HashMap<String, CCTV> mCCTVUrlHash = new HashMap<>();
    /**
     * Maps an incident marker's ID to its feed entry ID, passed on as "incidentID" when the info
     * window is tapped.
     */
    private HashMap<String, String> mIncidentIdsHash = new HashMap<>();
    /**
     * delayMap and locationMap are filled together in showDelays, keyed by the same marker ID, so
     * a delay marker tap can find both objects.
     */
    private Map<String, Delay> delayMap = new HashMap<>();
    private Map<String, PredefinedLocation> locationMap = new HashMap<>();
    private Button mTrafficAlertsButton;
    private Button mCurrentLocationButton;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Last zoom seen by the camera listener. It starts at 20, above switchPoint, so showDelays
     * does not hide new markers until a camera change reports a lower zoom.
     */
    private float currentZoom = 20;
    /**
     * Markers created by the latest showDelays run; the camera listener toggles their visibility
     * as a group.
     */
    private List<Marker> delayMarkers;
    /**
     * Zoom threshold for delay markers: they are visible above 9.2 and hidden at or below it, for
     * example hidden at zoom 7 and shown at zoom 10.
     */
    private float switchPoint = 9.2f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // Set locale
        try {
            // A failure to apply the saved language is logged and the activity carries on with the
            // current locale.
            UiUtils.changeLanguage(this);
        } catch (Exception e) {
            Log.e(TAG, "Error:", e);
        }

        // Use a custom action bar layout
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_action_bar_road_status_map);

        // Get the action button
        mTrafficAlertsButton = (Button) getSupportActionBar().getCustomView().findViewById(
                R.id.action_bar_traffic_alerts);
        // The custom action-bar button toggles between the two modes; the flag is negated, so each
        // tap flips to the other one.
        mTrafficAlertsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchMapMarkers(v, !mTrafficAlertsShown);
            }
        });

        // Inflate main layout
        setContentView(R.layout.activity_road_status_map);

        // Setup the map and overlays
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // On first creation the map fragment is retained across configuration changes; on
        // re-creation it is already retained.
        if (savedInstanceState == null) {
            mapFragment.setRetainInstance(true);
        }

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The map must be stored before mapLoaded, which uses mMap throughout. Because
                // mMap is already set, the setupMapIfNeeded call below returns without doing
                // anything. setupMap runs only from a request made by setupMapIfNeeded while mMap
                // is still null, such as the one from onResume.
                mMap = googleMap;
                setupMapIfNeeded();
                mapLoaded();
            }
        });

        // Used only by handlePermissionGranted to fetch the last known location.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

    }

    /**
     * Runs once the map is ready. It centres over Wales, installs the shared info-window view and
     * wires the location button. It then chooses the start mode from the extras, in priority
     * order: showIncident, showAlerts, showDelay, otherwise road status.
     */
    private void mapLoaded() {
        centerOverWales();
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

        // Add the current location button click handler
        mCurrentLocationButton = (Button) findViewById(R.id.activity_road_status_map_current_location_button);
        mCurrentLocationButton.setEnabled(true);
        mCurrentLocationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getMyLocation can return null when no fix is available; the resulting exception
                // is logged and the tap does nothing. Without permission the user is asked
                // instead.
                if (checkLocationPermission()) {
                    try {
                        animateToLocation(
                                mMap.getMyLocation().getLatitude(),
                                mMap.getMyLocation().getLongitude());
                    } catch (Exception e) {
                        Log.e(TAG, "onClick: ", e);
                    }
                } else {
                    showPermissionsPopup();
                }
            }
        });
        // Check extras bundle to see if we want to show incidents, alerts or road status
        Bundle extras = getIntent().getExtras();

        // If extra contain showIncident then set the showIncident flag
        if (extras != null
                && extras.containsKey("showIncident")) {
            try {
                // mShowIncident must be set before switchMapMarkers, so that the incident redraw
                // skips centerOverWales. Only then does the camera animate to the incident's
                // lat/lon, which arrive as strings. A missing or non-numeric value throws, and the
                // camera stays where it was.
                mShowIncident = true;
                switchMapMarkers(mTrafficAlertsButton, true);
                String latitude = extras.getString("lat");
                String longitude = extras.getString("lon");
                animateToLocation(Double.valueOf(latitude), Double.valueOf(longitude));
            } catch (Exception e) {

            }
        } else if (extras != null
                && extras.containsKey("showAlerts")) {
            switchMapMarkers(mTrafficAlertsButton, true);
        } else if (extras != null
                && extras.containsKey("showDelay")) {
            // In delay mode mTrafficAlertsShown stays false and no overlay is drawn, so this is
            // the only marker. Its title uses the absolute delay time, for example -120 becomes
            // 120, followed by the seconds string.
            mShowDelay = true;
            Delay delay = (Delay) getIntent().getSerializableExtra("delay");
            PredefinedLocation location = (PredefinedLocation) getIntent().getSerializableExtra("location");
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(location.getFromLat(), location.getFromLng()))
                    .title(getString(R.string.delay_of) + Math.abs(delay.getDelayTime()) + getString(R.string.seconds))
                    .snippet(delay.getDescription())
                    .icon(BitmapDescriptorFactory.fromResource(ResourceHelper
                            .getDrawableResourceForIncident("Delay", delay.getImpactOnTraffic())));
            mMap.addMarker(markerOptions);
            animateToLocation(location.getFromLat(), location.getFromLng());
        } else {
            mShowIncident = false;
            // Default launch shows road status from the cached or freshly queried road markers.
            addRoadOverlayItems();
        }
    }

    @Override
    protected void onResume() {
        // Receivers are registered here and removed in onPause, so redraw and refresh broadcasts
        // reach the activity only while it is in the foreground.
        super.onResume();

        // Setup intent filter for when service completes (FILTER Preferences Changed)
        registerReceiver(mFilterPreferencesChangedReceiver, new IntentFilter(
                "uk.co.weldevan.trafficwalesandroid.common.BROADCAST_FILTER_ROAD_PREFS_CHANGED"));

        // Setup intent filter for when service completes (Refresh)
        registerReceiver(mPeriodicRefreshReceiver, new IntentFilter(
                "uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));

        setupMapIfNeeded();

        // Check if we missed a background alarm, and if so retrieve data now
        if (PreferencesHelper.getMissedPeriodicRefresh(this)) {
            // The flag is cleared before downloading, so later resumes do not download again for
            // the same missed alarm.
            PreferencesHelper.setMissedPeriodicRefresh(this, false);
            downloadTrafficData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister services
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The catch lets this pair and the one in onDestroy both run without
            // failing.
            unregisterReceiver(mFilterPreferencesChangedReceiver);
        } catch (Exception e) {

        }
        try {
            unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister services
        try {
            // After onPause the receivers are normally already unregistered, so these calls throw
            // and the exception is caught.
            unregisterReceiver(mFilterPreferencesChangedReceiver);
        } catch (Exception e) {

        }
        try {
            unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (Exception e) {

        }
    }

    /*
     * Create Options Menu
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu.FIRST is 1, so refresh gets ID 4 and filter gets ID 5; onOptionsItemSelected
        // switches on Constants.MENU_REFRESH and Constants.MENU_FILTER, which hold those values.
        MenuItem refresh = menu.add(Menu.NONE, Menu.FIRST + 3, Menu.NONE, R.string.menu_refresh);
        refresh.setIcon(R.drawable.ic_action_refresh_selector);
        MenuItemCompat.setShowAsAction(refresh, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItem filter = menu.add(Menu.NONE, Menu.FIRST + 4, Menu.NONE, R.string.menu_filter);
        filter.setIcon(R.drawable.ic_action_filter_selector);
        MenuItemCompat.setShowAsAction(filter, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    /*
     * Prepare Options menu, disable refresh and filter buttons unless traffic alerts are shown
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshMenuItem = menu.findItem(Menu.FIRST + 3);
        MenuItem filterMenuItem = menu.findItem(Menu.FIRST + 4);
        // Both actions act only on alert data; switchMapMarkers invalidates the menu, so this runs
        // again on every mode change.
        refreshMenuItem.setEnabled(mTrafficAlertsShown);
        filterMenuItem.setEnabled(mTrafficAlertsShown);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Refresh (ID 4) downloads only when a network is available; otherwise a no-connection
            // dialog is shown.
            case Constants.MENU_REFRESH:
                // Refresh Action Selected
                if (!NetworkUtils.isNetworkAvailable(this))
                    UiUtils.showNoConnectionDialog(this);
                else
                    downloadTrafficData();
                break;
            case Constants.MENU_FILTER:
                // Filter Item Selected
                DialogFragmentFilterRoadStatus filterFragment = new DialogFragmentFilterRoadStatus();
                Bundle args = new Bundle();
                // The filter dialog is told to include the CCTV option; a filter change is picked
                // up by mFilterPreferencesChangedReceiver, which redraws the alert overlay.
                args.putBoolean("enableCCTV", true);
                filterFragment.setArguments(args);
                filterFragment.show(getSupportFragmentManager(), "roadStatusMapDialogFrag");
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests the map only while mMap is null, so setupMap is configured at most once per map
     * reference obtained here.
     */
    private void setupMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            mMap = googleMap;
                            // Check if we were successful in obtaining the map.
                            if (mMap != null) {
                                setupMap();
                            }
                        }
                    });

        }
    }

    private void setupMap() {
        try {
            // The blue location layer is enabled only if fine location is already granted;
            // otherwise handlePermissionGranted enables it later.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                mMap.setMyLocationEnabled(true);
            }
            mUiSettings = mMap.getUiSettings();
            mUiSettings.setZoomControlsEnabled(true);
            mUiSettings.setZoomGesturesEnabled(true);
            mUiSettings.setCompassEnabled(true);
            // The built-in location button is hidden because the layout's own current-location
            // button replaces it.
            mUiSettings.setMyLocationButtonEnabled(false);
            mUiSettings.setTiltGesturesEnabled(true);
            mUiSettings.setRotateGesturesEnabled(true);
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    String markerSnippet = marker.getSnippet();
                    Log.d(TAG, markerSnippet);
                    // Returning false keeps the map's default tap behaviour of showing the info
                    // window and centring on the marker.
                    return false;
                }
            });
            // Routes an info-window tap by mode: a single delay opens journey information, road
            // status opens the road's list, and in alerts mode the marker kind decides the screen.
            // Any failure while building the intent is logged and opens nothing, and the window is
            // hidden regardless.
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(Marker marker) {
                    try {
                        Intent i = null;
                        Bundle extras = new Bundle();

                        if (mShowDelay) {
                            i = new Intent(ActivityRoadStatusMap.this, ActivityJourneyInformation.class);
                            Delay delay = (Delay) getIntent().getSerializableExtra("delay");
                            PredefinedLocation location = (PredefinedLocation) getIntent().getSerializableExtra("location");
                            extras.putSerializable("delay", delay);
                            extras.putSerializable("location", location);

                        } else if (mTrafficAlertsShown) {
                            String markerSnippet = marker.getSnippet();
                            // Camera markers are recognised by their snippet, which
                            // addIncidentOverlayItems sets to the view_live_cctv string for every
                            // camera.
                            boolean isCamera = markerSnippet.contains(getString(R.string.view_live_cctv));
                            if (isCamera) {
                                i = new Intent(ActivityRoadStatusMap.this,
                                        ActivityViewCCTVImage.class);

                                // Camera descriptions are English only when the configured
                                // language is exactly "en"; any other language, such as "cy", gets
                                // the Welsh fields.
                                CCTV cam = mCCTVUrlHash.get(marker.getId());
                                extras.putString("camURL",
                                        cam.getCamUrl());
                                // These key/value pairs are dependent on the language
                                if (getResources().getConfiguration().locale.getLanguage().equals(
                                        "en")) {

                                    extras.putString("camDesc",
                                            cam.getCamDesc());
                                    extras.putString(
                                            "camSharingDesc", cam.getCamSharingDesc());
                                } else {
                                    extras.putString("camDesc",
                                            cam.getCamDescWl());
                                    extras.putString(
                                            "camSharingDesc", cam.getCamSharingDescWl());
                                }

                            } else if (marker.getAlpha() == 0.99f) {
                                // This branch picks out delay markers by the alpha value
                                // showDelays gives them, then recovers the Delay and
                                // PredefinedLocation through the marker ID.
                                i = new Intent(ActivityRoadStatusMap.this,
                                        ActivityJourneyInformation.class);
                                Delay selectedDelay = delayMap.get(marker.getId());
                                PredefinedLocation selectedLocation = locationMap.get(marker.getId());
                                extras.putSerializable("delay", selectedDelay);
                                extras.putSerializable("location", selectedLocation);
                            } else {

                                i = new Intent(ActivityRoadStatusMap.this,
                                        ActivityAdvisoryInformation.class);
                                // Any remaining alerts-mode marker is treated as a feed incident
                                // and opens its advisory by the stored entry ID.
                                String incidentId = mIncidentIdsHash.get(marker.getId());
                                extras.putString("incidentID",
                                        incidentId);
                            }

                        } else {
                            // In road-status mode the marker title is the road name read from the
                            // provider, which the list screen receives as "roadName".
                            i = new Intent(ActivityRoadStatusMap.this,
                                    ActivityRoadStatusList.class);
                            extras.putString("roadName",
                                    marker.getTitle());
                        }
                        if (i != null) {
                            i.putExtras(extras);
                            startActivity(i);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "onInfoWindowClick: ", e);
                    }
                    // Runs after every tap, including failed ones, so the info window never stays
                    // open when returning to the map.
                    marker.hideInfoWindow();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Each call starts a new task. The progress dialog spans the download, and afterwards the
     * markers are redrawn from the cache only in alerts mode; in road mode the new data simply
     * waits in CachedData until the user switches.
     */
    private void downloadTrafficData() {
        mDownloadTask = new DownloadTrafficDataTask(this) {

            @Override
            protected void onPreExecute() {
                UiUtils.showHideProgressDialog(ActivityRoadStatusMap.this, true, R.string.dialog_downloading_title, R.string.dialog_downloading_message);
            }

            @Override
            protected void onPostExecute(Integer totalSuccess) {
                UiUtils.showHideProgressDialog(null, false, 0, 0);
                // The download result count is not checked; the redraw always reads whatever feed
                // CachedData now holds.
                FeedModel feed = CachedData.getInstance().getFeedModel();
                Log.d(TAG, "Entries: " + feed.getEntries().size());
                if (mTrafficAlertsShown) {

                    addIncidentOverlayItems();
                }
            }
        };
        mDownloadTask.execute();
    }

    /**
     * Replaces everything on the map with road-status markers. The first call queries the provider
     * and caches the options; later calls replay the cache. Any exception, such as a non-numeric
     * coordinate, ends the method and is logged.
     */
    private void addRoadOverlayItems() {
        try {
            mMap.clear();
            if (mRoadMarkers != null && mRoadMarkers.size() > 0) {
                for (MarkerOptions element : mRoadMarkers) {
                    mMap.addMarker(element);
                }
                centerOverWales();
                return;
            }
            // mRoadMarkers starts as an empty list, so the first call always reaches this query.
            mRoadMarkers = new ArrayList<MarkerOptions>();
            Cursor cursor = getContentResolver().query(
                    TWProvider.CONTENT_URI_SM,
                    null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String roadName = cursor.getString(cursor.getColumnIndex("road_name"));
                        String lat = cursor.getString(cursor.getColumnIndex("Lat"));
                        String lon = cursor.getString(cursor.getColumnIndex("Lon"));

                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(Double.valueOf(lat),
                                Double.valueOf(lon)));
                        markerOptions.title(roadName);
                        markerOptions.snippet(getString(R.string.view_live_road_status));
                        markerOptions.icon(BitmapDescriptorFactory
                                .fromResource(ResourceHelper
                                        .getDrawableResourceForRoadName(roadName)));
                        // Add to cached list
                        mRoadMarkers.add(markerOptions);
                    }
                } finally {
                    cursor.close();
                }

                // Iterate through all the similar road markers and add the overlay items
                for (MarkerOptions element : mRoadMarkers) {
                    mMap.addMarker(element);
                }
            }
            centerOverWales();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the whole alerts overlay: clears the map, then adds cameras, filtered feed
     * incidents with optional polylines, and delays. Finally it installs the camera listener that
     * hides or shows delay markers around switchPoint. Filter preferences are read once per
     * redraw.
     */
    private void addIncidentOverlayItems() {
        mMap.clear();
        mCCTVUrlHash = new HashMap<String, CCTV>();
        mIncidentIdsHash = new HashMap<String, String>();
        ArrayList<EntryModel> entries = CachedData.getInstance().getFeedModel().getEntries();
        boolean showCCTV = PreferencesHelper.getRoadStatusCCTV(this);
        boolean showIncidents = PreferencesHelper.getRoadStatusIncidents(this);
        boolean showRoadworks = PreferencesHelper.getRoadStatusRoadworks(this);
        boolean showEvents = PreferencesHelper.getRoadStatusEvents(this);

        if (showCCTV) {
            Cursor cameras = getContentResolver()
                    .query(TWProvider.CONTENT_URI_TWR,
                            null, "type=?",
                            new String[]{
                                    "Camera"
                            },
                            null);
            // A null cursor skips cameras but still draws incidents and delays.
            if (cameras != null) {
                Log.d(TAG, "Cameras: " + cameras.getCount());
                while (cameras.moveToNext()) {
                    // Get all the data for the cursor
                    String lat = cameras.getString(cameras
                            .getColumnIndex("lat"));
                    String lon = cameras.getString(cameras
                            .getColumnIndex("lon"));

                    String camURL = cameras.getString(cameras
                            .getColumnIndex("camera_url"));

                    String camDescEn = cameras.getString(cameras
                            .getColumnIndex("camera_desc"));
                    String camDescWl = cameras.getString(cameras
                            .getColumnIndex("camera_desc_WELSH"));

                    String camSharingDescEn = cameras.getString(cameras
                            .getColumnIndex("Camera_sharing_desc"));
                    String camSharingDescWl = cameras.getString(cameras
                            .getColumnIndex("Camera_sharing_desc_welsh"));

                    // Create the cam object
                    CCTV theCam = new CCTV();
                    theCam.setLat(lat);
                    theCam.setLon(lon);
                    theCam.setCamUrl(camURL);
                    theCam.setCamDesc(camDescEn);
                    theCam.setCamDescWl(camDescWl);
                    theCam.setCamSharingDesc(camSharingDescEn);
                    theCam.setCamSharingDescWl(camSharingDescWl);
                    // Create the marker options object
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(Double.valueOf(lat),
                            Double.valueOf(lon)));
                    markerOptions.title(getString(R.string.cctv));
                    markerOptions.snippet(getString(R.string.view_live_cctv));
                    markerOptions.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.cctv_blue));
                    // Add the marker
                    Marker marker = mMap.addMarker(markerOptions);
                    // Finally add the CCTV camera object to the hash table
                    mCCTVUrlHash.put(marker.getId(), theCam);
                }
                cameras.close();
            }
        }
        if (entries != null) {
            for (EntryModel element : entries) {
                try {
                    String feed = element.getFeed();

                    // Determine if we want to show this incident or not
                    if (!TextUtils.isEmpty(feed)) {
                        if ((!showIncidents && feed.equals("RoadUnplanned")) || // Incidents
                                (!showRoadworks && (feed.equals("FutureRoadworks") || feed
                                        .equals("Roadworks"))) || // Roadworks
                                (!showEvents && feed.equals("FuturePlanned"))) // Events
                        {
                            continue;
                        }
                    }
                    String latLon = element.getPrimaryLatLon();
                    // The primary location is expected as "lat,lon", for example "51.5,-3.2"
                    // giving "51.5" and "-3.2". A value without a comma throws, and the per-entry
                    // catch skips only that entry.
                    String[] split = latLon.split(",");
                    String latitude = split[0];
                    String longitude = split[1];
                    String title = getString(R.string.advisory_for) + " "
                            + element.getRoad();

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(Double.valueOf(latitude), Double
                            .valueOf(longitude)));
                    markerOptions.title(title);
                    markerOptions.snippet(element.getMessageEnh());
                    markerOptions.icon(BitmapDescriptorFactory
                            .fromResource(ResourceHelper.getDrawableResourceForIncident(
                                    element.getFeed(), element.getPriority())));
                    // Add the marker
                    Marker marker = mMap.addMarker(markerOptions);
                    mIncidentIdsHash.put(marker.getId(), String.valueOf(element.getID()));

                    // A route line is drawn only for entries whose impact is "Impossible" and that
                    // carry a GeoRSS line; a null result from the helper draws nothing.
                    if ("Impossible".equals(element.getImpact())
                            && !TextUtils.isEmpty(element.getGeoRSSLine())) {
                        // Create polyline
                        PolylineOptions polylineOptions = null;
                        if ((polylineOptions = PolylineHelper
                                .createPolylineOptions(element)) != null)
                            mMap.addPolyline(polylineOptions);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error adding Incident to Overlay", e);
                }
            }
        }
        // Delay markers are added last and depend on a separate preference from the incident
        // filters.
        if (PreferencesHelper.getTrafficAlertsDelays(this)) {
            showDelays();
        }
        if (!mShowIncident)
            centerOverWales();

        // Show delay markers only when zoomed in past the switch point
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) {
                // Acts only when the zoom crosses switchPoint. For example, going from 7 to 10
                // shows all delay markers, and going from 10 back to 8 hides them; moves within
                // one side change nothing except currentZoom.
                if (position.zoom != currentZoom) {
                    if (position.zoom > switchPoint && currentZoom <= switchPoint && delayMarkers != null) {
                        for (Marker m : delayMarkers) {
                            m.setVisible(true);
                        }
                    } else if (position.zoom <= switchPoint && currentZoom > switchPoint && delayMarkers != null) {
                        for (Marker m : delayMarkers) {
                            m.setVisible(false);
                        }
                    }
                    currentZoom = position.zoom;
                }
            }
        });

    }

    /**
     * Supplies one view inflated once and reused for every marker; returning it from getInfoWindow
     * replaces the whole default window.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View mymarkerview = getLayoutInflater().inflate(
                R.layout.custom_info_window, null);

        public CustomInfoWindowAdapter() {

        }

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, mymarkerview);
            return mymarkerview;
        }

        private void render(Marker marker, View mymarkerview) {
            final TextView title = (TextView) mymarkerview
                    .findViewById(R.id.info_window_title);
            title.setText(marker.getTitle());
            String markerSnippet = marker.getSnippet();
            // The body is updated only when the marker has a snippet. Since the view is shared,
            // the body otherwise keeps the text last set for another marker.
            if (markerSnippet != null) {
                TextView body = (TextView) mymarkerview
                        .findViewById(R.id.info_window_text_1);
                body.setText(markerSnippet);
            }
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Never reached while getInfoWindow returns a view, because the map uses
            // getInfoContents only when getInfoWindow returns null.
            return null;
        }
    }

    /**
     * Adds one marker per stored delay that matches a predefined location by reference, placed at
     * the location's "from" coordinates. Delays without a matching location get no marker.
     */
    private void showDelays() {
        List<PredefinedLocation> locations = new Select().from(PredefinedLocation.class).execute();

        List<Delay> delays = new Select().from(Delay.class).execute();

        delayMarkers = new ArrayList<Marker>();

        // The marker title follows the app's saved locale preference, not the device configuration
        // used by the camera branch.
        boolean isEn = PreferencesHelper.getCurrentLocale(getApplicationContext()).equals("en");

        boolean filterDelays = PreferencesHelper.getShowAbnormalDelays(getApplicationContext());

        for (Delay delay : delays) {

            // With abnormal-delay filtering on, delays of 300 or less are skipped, so 300 is
            // hidden and 301 is shown.
            if (filterDelays && delay.getDelayTime() <= 300) {
                continue;
            }
            String locationId = delay.getReference();
            for (PredefinedLocation location : locations) {
                if (location.getLocationId().equals(locationId)) {
                    String locationName = "";
                    if (isEn) {
                        locationName = location.getNameEng();
                    } else {
                        locationName = location.getNameWel();
                    }
                    // Delay markers are tagged with alpha 0.99 to tell them apart on click
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(location.getFromLat(), location.getFromLng()))
                            .title(locationName)
                            .snippet(delay.getDescription())
                            .icon(BitmapDescriptorFactory
                                    .fromResource(ResourceHelper
                                            .getDrawableResourceForIncident("Delay", delay.getImpactOnTraffic())))
                            .alpha(0.99f);

                    Marker marker = mMap.addMarker(markerOptions);
                    delayMarkers.add(marker);
                    // New markers start hidden when the last seen zoom is below the switch point,
                    // matching what the camera listener would have done.
                    if (currentZoom < switchPoint) {
                        marker.setVisible(false);
                    }
                    delayMap.put(marker.getId(), delay);
                    locationMap.put(marker.getId(), location);
                    // Only the first matching location is used, so each delay produces at most one
                    // marker.
                    break;
                }
            }
        }
    }

    /**
     * Only called for the action button
     *
     * @param v
     * @param alertsActive
     */
    private void switchMapMarkers(View v, boolean alertsActive) {
        // Actually perform the switch. The redraw below removes a single delay's marker, so taps
        // no longer open that delay.
        mTrafficAlertsShown = alertsActive;
        mShowDelay = false;

        // The flag is updated before redrawing because addIncidentOverlayItems, the download
        // callback and the info-window router all read it.
        String buttonText = getString(R.string.traffic_alerts);
        // If traffic alerts are now shown, the button offers switching back to road status
        if (mTrafficAlertsShown) {
            buttonText = getString(R.string.road_status);
            // Switching to alerts draws from whatever is already cached and does not start a
            // download.
            addIncidentOverlayItems();
        } else {
            buttonText = getString(R.string.traffic_alerts);
            addRoadOverlayItems();
        }

        // Set action button
        ((Button) v).setText(buttonText);

        // Now lets invalidate the menu to allow for switch
        try {
            // Invalidating the menu makes onPrepareOptionsMenu run again, enabling refresh and
            // filter only in alerts mode.
            supportInvalidateOptionsMenu();
        } catch (Exception e) {
        }
    }

    private BroadcastReceiver mFilterPreferencesChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Filter Preferenes Changed!");
            // Redraws the alert overlay when the road filter preferences change, even when the map
            // is currently in road-status mode.
            addIncidentOverlayItems();
        }
    };

    private BroadcastReceiver mPeriodicRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive() - Refresh Data!!!");
            // A periodic refresh broadcast downloads new data; it redraws markers only in alerts
            // mode.
            downloadTrafficData();
        }
    };

    /**
     * Animates to zoom 15 for a close street-level view; nothing happens before the map is ready.
     */
    private void animateToLocation(Double lat, Double lon) {
        try {
            if (mMap != null) {
                mMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(new LatLng(lat, lon), 15));
            }
        } catch (Exception e) {
            Log.e(TAG, "onClick: ", e);
        }
    }

    /**
     * Moves instantly rather than animating, at zoom 7. That is at or below switchPoint, so delay
     * markers become hidden once the camera listener sees the change.
     */
    private void centerOverWales() {
        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(new LatLng(52.4, -3.6), 7));
        }
    }

    @Override
    public int getPermissionTextResource() {
        // Rationale string for location access requested by the base permissions activity.
        return R.string.permissions_rationale_current;
    }

    @Override
    public void handlePermissionGranted() {
        // Enables the location layer and animates to the last known fix; permission is checked
        // again because the location calls require it.
        if (checkLocationPermission()) {
            mMap.setMyLocationEnabled(true);
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                animateToLocation(location.getLatitude(), location.getLongitude());
                            }
                        }
                    });
        }
    }

    /**
     * Denial changes nothing here; the next tap on the location button calls
     * checkLocationPermission again and shows the popup.
     */
    @Override
    public void handlePermissionDenied() {

    }
}
