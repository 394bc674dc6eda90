/*
 * Shows a saved journey's fastest and shortest driving routes on a Google map, on top of either a
 * road-status overlay or a traffic-alert overlay of incidents, roadworks, events, cameras and
 * delays. Once the map is ready, mapLoaded loads the journey row for mSavedJourneyID. GetRouteTask
 * then fills the shared CachedData feed with both routes. showRoute draws each polyline, builds a
 * Route carrying the traffic and delays found along it, and adds a summary marker. Marker ids key
 * the lookup maps that the click and info-window handlers read to open detail screens. Receivers
 * and a download task refresh the alerts, and the star button saves, renames or removes the
 * journey through JourneysProvider.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.data.JourneysProvider;
import uk.co.weldevan.trafficwalesandroid.data.TWProvider;
import uk.co.weldevan.trafficwalesandroid.models.CCTV;
import uk.co.weldevan.trafficwalesandroid.models.Delay;
import uk.co.weldevan.trafficwalesandroid.models.EntryModel;
import uk.co.weldevan.trafficwalesandroid.models.FeedModel;
import uk.co.weldevan.trafficwalesandroid.models.PredefinedLocation;
import uk.co.weldevan.trafficwalesandroid.models.Route;
import uk.co.weldevan.trafficwalesandroid.tasks.DownloadTrafficDataTask;
import uk.co.weldevan.trafficwalesandroid.tasks.GetRouteTask;
import uk.co.weldevan.trafficwalesandroid.utils.NetworkUtils;
import uk.co.weldevan.trafficwalesandroid.utils.PolylineHelper;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.ResourceHelper;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

/**
 * Activity which hosts a Map Fragment which displays a journey route. It also displays markers for
 * the roads and live traffic alerts.
 */
public class ActivityJourneyMap extends ActivityBase {

    private static final String TAG = ActivityJourneyMap.class.getSimpleName();
    /**
     * Menu item ids read in onPrepareOptionsMenu and onOptionsItemSelected; both items are enabled
     * only while the traffic-alert overlay is shown.
     */
    private static final int MENU_ITEM_REFRESH = 4;
    private static final int MENU_ITEM_FILTER = 5;
    private GoogleMap mMap;
    private GetRouteTask mGetRouteTask;
    private ImageView mFavButton;
    private String mStartAddress;
    private Double mStartAddressLat;
    private Double mStartAddressLon;
    private String mEndAddress;
    private Double mEndAddressLat;
    private Double mEndAddressLon;
    private String mJourneyName;
    private TextView mTitleView;
    private Button mTrafficAlertsButton;
    /**
     * Builder created afresh in setupRoutes and grown by every route point in showRoute; the first
     * one exists from the start, for an overlay drawn before setupRoutes has run.
     */
    private LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    /**
     * Row id of the journey in JourneysProvider. It stays 0 unless it comes in the intent or from
     * the insert in addJourneyToFavs, and every lookup, delete and update uses it.
     */
    private long mSavedJourneyID;
    /**
     * This flag also decides what an info-window tap opens and whether the refresh and filter menu
     * items are enabled.
     */
    private boolean mTrafficAlertsShown = false; // Show road names or traffic alerts.
    private boolean mShowIncident = false;
    /**
     * Index 0 is the fastest route and index 1 the shortest, in the same order as routeList,
     * because showRoute adds to both in that order; the map-click handler relies on this pairing.
     */
    private List<List<LatLng>> mPolysList = new ArrayList<List<LatLng>>(); // List of lat/lng points for route.
    /**
     * Kept so that setupRoutes can put the route summary markers back on the map without fetching
     * the routes again.
     */
    private List<MarkerOptions> routeMarkerList = new ArrayList<>(); // List of markers for routes.
    private boolean showMap = true;
    private boolean showAdvisories = false;
    /**
     * Maps a marker id to its Route, for the summary markers and for the tap marker; a null lookup
     * tells the click handlers that the marker is not a route marker.
     */
    private Map<String, Route> routeMap = new HashMap<>();
    /**
     * The single marker placed by tapping near a route; the old one is removed before a new one is
     * placed.
     */
    private Marker tempMarker;
    private UiSettings mUiSettings;
    /**
     * Cache of road-status markers loaded from TWProvider. addRoadOverlayItems reuses it, while
     * addIncidentOverlayItems empties it, so the next switch back to road mode reloads it from the
     * provider.
     */
    private ArrayList<MarkerOptions> mRoadMarkers = new ArrayList<>();
    private DownloadTrafficDataTask mDownloadTask;
    /**
     * Marker id to camera details; rebuilt on every incident overlay draw and read when a camera
     * info window is tapped.
     */
    private HashMap<String, CCTV> mCCTVUrlHash = new HashMap<>();
    /**
     * Marker id to incident id as text, passed on to ActivityAdvisoryInformation.
     */
    private HashMap<String, String> mIncidentIdsHash = new HashMap<>();
    private List<String> mFastestRoadNames = new ArrayList<>(); // List of Road names for Fastest route.
    private List<String> mShortestRoadNames = new ArrayList<>(); // List of Road names for Shortest route.
    /**
     * Route objects shown in the list view and looked up by the map-click handler; showRoute adds
     * at most two.
     */
    private List<Route> routeList = new ArrayList<>();
    private List<Marker> markerList = new ArrayList<>();
    /**
     * The camera listener updates this on every zoom change, so delay visibility changes only when
     * the zoom crosses switchPoint.
     */
    private float currentZoom = 20; // Default zoom when the activity starts, a big value (closest zoom possible)
    private float switchPoint = 9.2f; // Delays are hidden at or below this zoom
    private Map<String, Delay> delayMap = new HashMap<>(); // Map of delays for markers.
    /**
     * Marker id to the PredefinedLocation matched to each delay marker; it is sent with the delay
     * to ActivityJourneyInformation.
     */
    private Map<String, PredefinedLocation> locationMap = new HashMap<>();
    private List<Marker> delayMarkers; // List of markers for delays
    /**
     * Parses validity start and end times written as day/month/year hour:minute:second for
     * isValidDate; text that fails to parse is treated as no limit.
     */
    private SimpleDateFormat mFromSdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",
            Locale.getDefault());

    /**
     * Sets up the action bar button and the layout, requests the map asynchronously and wires the
     * star button; once the map is ready, showFirstOverlay picks the first overlay from the extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        try {
            // A failure to change the language is logged and ignored, so the screen still opens.
            UiUtils.changeLanguage(this);
        } catch (Exception e) {
            Log.e(TAG, "Error:", e);
        }

        Bundle extras = getIntent().getExtras();

        // don't show map if we haven't got any parameters passed
        if (extras == null) {
            finish();
        }

        // The same custom action bar as the road status map: its button switches between the road
        // status and traffic alert overlays.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_action_bar_road_status_map);
        mTrafficAlertsButton = (Button) getSupportActionBar().getCustomView().findViewById(
                R.id.action_bar_traffic_alerts);
        UiUtils.setupCustomActionBarRoadStatusMap(getSupportActionBar(), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchMapMarkers(v, !mTrafficAlertsShown);
            }
        });

        setContentView(R.layout.activity_journey_map);

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);

        // Retaining the map fragment from the first creation keeps it alive across configuration
        // changes such as rotation.
        if (savedInstanceState == null) {
            // First incarnation of this activity.
            mapFragment.setRetainInstance(true);
        }

        // The map arrives later on the main thread. Everything that draws routes, listeners and
        // traffic runs from mapLoaded inside this callback, after the clear has removed anything
        // left on a retained map.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                mMap = googleMap;
                mMap.clear();

                setupMapIfNeeded();

                showFirstOverlay(getIntent().getExtras());

                mapLoaded();
            }
        });

        mFavButton = (ImageView) findViewById(R.id.fragment_route_status_favourite_button);
        mTitleView = (TextView) findViewById(R.id.fragment_route_status_title);

        // If a row exists for mSavedJourneyID, a tap on the star offers removal; otherwise it asks
        // for a name, and that dialog then inserts a new row.
        mFavButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (checkJourneySaved())
                    showRemoveFromFavsDialog();
                else
                    showNameJourneyDialog(true);
            }
        });

        // If it's a Map launched from My Journey then we'll have a Saved Journey ID passed in.
        if ((extras != null) && (extras.containsKey("savedJourneyID"))) {
            mSavedJourneyID = extras.getLong("savedJourneyID");
        }

        // The star icon shows whether the provider still holds a row for the current id.
        if (checkJourneySaved()) {
            mFavButton.setImageResource(R.drawable.staron);
        } else {
            mFavButton.setImageResource(R.drawable.staroff);
        }

    }

    /**
     * Runs once the GoogleMap exists, before mapLoaded. showIncident (with lat and lon strings) or
     * showAlerts selects traffic alerts; any other extras select the road overlay.
     */
    private void showFirstOverlay(Bundle extras) {
        // if we have an incident in the intent then we'll show traffic alerts and then
        // animate the map to that incident.
        if ((extras != null) && (extras.containsKey("showIncident"))) {
            try {
                // While this is true, addIncidentOverlayItems does not recentre over Wales, so the
                // camera stays on the incident.
                mShowIncident = true;

                // show Traffic Alerts
                switchMapMarkers(mTrafficAlertsButton, true);

                String incidentLat = extras.getString("lat");
                String incidentLon = extras.getString("lon");

                // lat and lon arrive as strings; a missing or unparsable value throws, and the
                // empty catch leaves the camera where it is.
                animateToLocation(Double.valueOf(incidentLat), Double.valueOf(incidentLon));

            } catch (Exception ex) {
            }
        } else if ((extras != null) && (extras.containsKey("showAlerts"))) {
            switchMapMarkers(mTrafficAlertsButton, true);
        } else {
            // if we don't have an incident then we'll show road status overlay
            mShowIncident = false;
            // Default overlay is the road-status markers; mShowIncident is false, so later
            // incident redraws recentre over Wales.
            addRoadOverlayItems();
        }
    }

    /**
     * Runs once the GoogleMap exists. It installs the map-click and camera listeners and the
     * custom info window, then centres over Wales. It empties the route lists so setupRoutes
     * always loads the saved journey and starts GetRouteTask. Last, it draws delays if they are
     * enabled and starts the traffic download.
     */
    private void mapLoaded(){

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                // Only one tap marker exists at a time; its routeMap entry is removed along with
                // it so the stale id no longer resolves to a route.
                if (tempMarker != null) {
                    // remove the previous temporary marker and its route
                    routeMap.remove(tempMarker.getId());
                    tempMarker.remove();
                }

                // Let's decide which polyline should get the marker.

                float[] distanceBetween = new float[1];
                // Nearest-point search. The limit starts at 2500 m, so a tap farther than that
                // from every route point places no marker. polylineIndex counts polylines and
                // bestMatch keeps the polyline holding the closest point found so far. For example,
                // a tap 300 m from the first polyline and 120 m from the second ends with bestMatch 1.
                float distance = 2500;
                int polylineIndex = 0;
                int bestMatch = 0;

                LatLng bestPoint = null;

                for (List<LatLng> pointList : mPolysList) {
                    for (LatLng point : pointList) {
                        // distanceBetween writes the distance in metres into element 0 of the
                        // reused array.
                        Location.distanceBetween(latLng.latitude, latLng.longitude, point.latitude, point.longitude, distanceBetween);

                        if (distanceBetween[0] < distance) {
                            bestPoint = point;
                            distance = distanceBetween[0];
                            bestMatch = polylineIndex;
                        }
                    }
                    polylineIndex++;
                }


                if (bestPoint != null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(bestPoint);

                    // Polyline 0 is the fastest route and gets marker hue 240 (blue) and the
                    // fastest title; any other index gets hue 0 (red) and the shortest title.
                    if (bestMatch == 0) {
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(240));
                        markerOptions.title(getString(R.string.fastest));
                    } else {
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(0));
                        markerOptions.title(getString(R.string.shortest));
                    }


                    // bestMatch is used directly as a routeList index, which depends on showRoute
                    // adding each route's polyline and Route in the same order.
                    Route route = routeList.get(bestMatch);

                    if (route != null) {
                        String advisories = route.getAdvisories();

                        getString(R.string.road_status_list_no_incidents).equals(advisories);
                        showAdvisories = true;
                    } else {
                        showAdvisories = false;
                    }

                    String snippet;

                    // Travel time is a whole number of seconds held as text. Above 60 it is split
                    // with /60 and %60 and joined with the hour or hours string, plural when the
                    // quotient is over 1. For example, 125 gives 2, the plural string, then 5.
                    // showRoute and RouteAdapter format it the same way.
                    if (route.getDistance() != null && route.getTravelTime() != null) {

                        int secs = Integer.parseInt(route.getTravelTime());

                        String secsValue = secs + "";
                        if (secs > 60) {
                            int min = secs / 60;
                            int remaining = secs % 60;
                            String hourText = getString(R.string.hour);
                            if (min > 1) {
                                hourText = getString(R.string.hours);
                            }

                            secsValue = min + " " + hourText + " " + remaining;
                        }

                        // route_description is filled with the distance and the time text, and any
                        // per-direction delay text from getDelayString is appended.
                        snippet = String.format(getString(R.string.route_description), route.getDistance(), secsValue);
                        snippet += getDelayString(route);
                    } else {
                        // Without a distance or a travel time, the marker shows the route summary
                        // instead.
                        snippet = route.getSummary();
                    }

                    markerOptions.snippet(snippet);

                    // The new marker's id is registered so that the marker-click and info-window
                    // handlers can resolve its route.
                    tempMarker = mMap.addMarker(markerOptions);
                    routeMap.put(tempMarker.getId(), route);

                    if (tempMarker.isVisible()) {
                        tempMarker.showInfoWindow();
                    }
                }
            }
        });

        // Every marker is rendered through the single reused view of CustomInfoWindowAdapter.
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

        // center the map over Wales
        centerOverWales();

        // Because both lists are emptied here, setupRoutes never finds cached polylines on this
        // path and always does the saved-journey lookup and getRoute.
        routeList.clear();
        mPolysList.clear();



        setupRoutes();


        // Delay markers are drawn only when the traffic-alerts delays preference is on.
        if (PreferencesHelper.getTrafficAlertsDelays(this)) {
            showDelays();
        }


        // manage delays visibility
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {


                // Visibility changes only when the zoom crosses switchPoint: zooming from 10 to 8
                // hides the delays, 8 to 10 shows them, and 12 to 11 changes nothing. currentZoom
                // is stored on every change, so the next crossing is measured from the latest
                // zoom.
                if (position.zoom != currentZoom) {
                    if (delayMarkers != null) {
                        if (position.zoom > switchPoint && currentZoom <= switchPoint) {
                            for (Marker marker : delayMarkers) {
                                marker.setVisible(true);
                            }
                        } else if (position.zoom <= switchPoint && currentZoom > switchPoint) {
                            for (Marker marker : delayMarkers) {
                                marker.setVisible(false);
                            }
                        }
                    }
                    currentZoom = position.zoom;
                }

            }
        });

        // Download the traffic alerts.
        downloadTrafficData();
    }

    /**
     * Add delays to the map
     */
    private void showDelays() {

        // Reads every PredefinedLocation and Delay through ActiveAndroid. Each delay is matched to
        // the first location whose id equals its reference; a delay with no match draws nothing.
        List<PredefinedLocation> predefinedLocations = new Select().from(PredefinedLocation.class).execute();
        List<Delay> delays = new Select().from(Delay.class).execute();

        // Old delay markers are removed from the map before the list is replaced, so repeated
        // calls do not stack duplicates.
        if (delayMarkers != null && delayMarkers.size() > 0) {
            // first clear the old delays if they exist
            for (Marker marker : delayMarkers) {
                marker.remove();
            }
        }

        // create new List of markers
        // so that we can add visibility control
        delayMarkers = new ArrayList<>();

        MarkerOptions options;
        String delayTitle;
        Marker marker;

        // English names are used only when the stored locale is exactly "en"; every other locale
        // gets the Welsh names.
        boolean isEnglish = (PreferencesHelper.getCurrentLocale(getApplicationContext()).equals("en") ? true : false);
        boolean showAbnormal = PreferencesHelper.getShowAbnormalDelays(getApplicationContext());

        // get a match between the delay and its location
        for (Delay delay : delays) {

            // With the abnormal-delays preference on, only delays with a delay time over 300 are
            // drawn; with it off, every delay is drawn.
            if (showAbnormal && delay.getDelayTime() <= 300) {
                continue;
            }

            String delayRef = delay.getReference();

            for (PredefinedLocation location : predefinedLocations) {

                if (location.getLocationId().equals(delayRef)) {

                    if (isEnglish) {
                        delayTitle = location.getNameEng();
                    } else {
                        delayTitle = location.getNameWel();
                    }

                    // add the marker
                    options = new MarkerOptions()
                            .position(new LatLng(location.getFromLat(), location.getFromLng()))
                            .title(delayTitle)
                            .snippet(delay.getDescription())
                            .icon(BitmapDescriptorFactory.fromResource(ResourceHelper.getDrawableResourceForIncident("Delay", delay.getImpactOnTraffic())))
                            .alpha(0.99f);
                    // The 0.99 alpha set above works as a tag: the info-window click handler
                    // treats any marker with exactly that alpha as a delay and opens
                    // ActivityJourneyInformation for it.
                    marker = mMap.addMarker(options);

                    delayMarkers.add(marker);

                    // A new marker starts hidden when the map is already zoomed out below
                    // switchPoint, to match what the camera listener does.
                    if (currentZoom < switchPoint) {
                        marker.setVisible(false);
                    }

                    // update delay and location matches maps
                    delayMap.put(marker.getId(), delay);
                    // Both maps are keyed by the marker id, so an info-window tap can pass the
                    // delay and its location together.
                    locationMap.put(marker.getId(), location);

                    // we've got the match so just break
                    // and continue with another delay
                    break;
                }
            }
        }
    }

    /**
     * Check if a delay is on our route
     * @param roadNames - road numbers on the route
     * @param isFastest - is it for fastest or shortest route
     * @return - all the delays on our route
     */
    private List<EntryModel> getDelaysAlongRoute(List<String> roadNames, boolean isFastest) {

        // A delay counts as on the route when its location's road number is one of the route's
        // road names and either end of the location lies near a point of the cached route line.
        // Each match is turned into an EntryModel by UiUtils.createEntryModel.
        List<EntryModel> delaysAlongRoute = new ArrayList<>(); // Unique traffic along route.

        List<PredefinedLocation> predefinedLocations = new Select().from(PredefinedLocation.class).execute();
        List<Delay> delays = new Select().from(Delay.class).execute();

        for (Delay delay : delays) {

            String delayRef = delay.getReference();

            for (PredefinedLocation location : predefinedLocations) {

                if (location.getLocationId().equals(delayRef)) {


                    //check road name for delay
                    String delayRoadNumber = location.getNameEng().substring(0, location.getNameEng().indexOf(' '));
                    // The road number compared here is the English location name up to its first
                    // space, so a name starting "A470 " yields "A470".
                    for (String roadNumber : roadNames) {
                        if (roadNumber.equals(delayRoadNumber)) {
                            //check location against route line.
                            Location fromLocation = new Location("");
                            fromLocation.setLatitude(location.getFromLat());
                            fromLocation.setLongitude(location.getFromLng());

                            Location toLocation = new Location("");
                            toLocation.setLatitude(location.getToLat());
                            toLocation.setLongitude(location.getToLng());

                            List<Location> routeLine = CachedData.getInstance().getFeedModel().getRouteLine(isFastest);
                            float locationDistance = fromLocation.distanceTo(toLocation);
                            // The catch radius scales with the location's length: half the from-to
                            // distance plus 10 percent. Ends 1000 m apart give 550 m, so any route
                            // point within 550 m of either end is a match.
                            float locationWithinDistance = (locationDistance / 2.0f) * 1.1f;
                            for (Location point : routeLine) {
                                float fromDistance = fromLocation.distanceTo(point);
                                float toDistance = toLocation.distanceTo(point);

                                if (fromDistance < locationWithinDistance || toDistance < locationWithinDistance) {
                                    EntryModel entryModel = UiUtils.createEntryModel(this, delay, location);
                                    delaysAlongRoute.add(entryModel);
                                    // One nearby point is enough; the delay is added once and the
                                    // scan of the route line stops.
                                    break;
                                }
                            }

                            // Stops at the first matching road name, so each delay is tested
                            // against the route only once.
                            break;
                        }
                    }

                    // Only the first location whose id matches is used for each delay.
                    break;
                }
            }
        }

        return delaysAlongRoute;
    }

    /**
     * Gets the journey route and displays it
     * on the map and adds it to the list view.
     */
    private void getRoute() {

        // Only one route request runs at a time; a call made while the task is running is ignored.
        if ((mGetRouteTask != null) && (mGetRouteTask.getStatus() == AsyncTask.Status.RUNNING))
            return;

        // GetRouteTask gets the start and end addresses; onPostExecute reads both routes back from
        // the shared CachedData feed model.
        mGetRouteTask = new GetRouteTask(this, mStartAddress, mEndAddress) {

            private ProgressDialog mProgDialog;

            protected void onPreExecute() {

                // Closes any dialog left from an earlier run before opening a new one.
                if (mProgDialog != null && mProgDialog.isShowing()) {
                    mProgDialog.dismiss();
                }

                mProgDialog = UiUtils.showProgressDialog(ActivityJourneyMap.this,
                        R.string.dialog_loading_journey_title,
                        R.string.dialog_loading_journey_message, true);
            }

            ;

            protected void onPostExecute(Integer result) {

                // A null result means the routes were not fetched; the progress dialog closes, a
                // connection alert is shown, and nothing is drawn.
                if (result != null) {
                    UiUtils.showHideProgressDialog(null, false, 0, 0, true);

                    FeedModel feedModel = CachedData.getInstance().getFeedModel();

                    Log.d(ActivityJourneyMap.TAG, "Route Entries: " + feedModel.getRouteEntriesHash().size());

                    // Polylines and summary markers are rebuilt from scratch. The fastest route is
                    // created before the shortest, so index 0 is fastest and index 1 shortest in both
                    // lists.
                    mPolysList.clear();
                    routeMarkerList.clear();

                    // FASTEST ROUTE
                    ArrayList<EntryModel> entryList = CachedData.getInstance().getFeedModel().getRoute(true);
                    HashMap<String, EntryModel> entryMap = CachedData.getInstance().getFeedModel().getRouteEntriesHash(true);
                    createRoute(true, entryList, entryMap);

                    // SHORTEST ROUTE
                    entryList = CachedData.getInstance().getFeedModel().getRoute(false);
                    entryMap = CachedData.getInstance().getFeedModel().getRouteEntriesHash(false);
                    createRoute(false, entryList, entryMap);


                    // The list shows routeList, which the two createRoute calls have just filled.
                    setupListView();

                    if (mProgDialog != null && mProgDialog.isShowing()) {
                        mProgDialog.dismiss();
                    }

                } else {

                    // Problem obtaining
                    if (mProgDialog != null && mProgDialog.isShowing()) {
                        mProgDialog.dismiss();
                    }

                    UiUtils.showGenericAlertDialog(ActivityJourneyMap.this,
                            R.string.journey_not_downloaded,
                            R.string.check_connection);
                }

            }

            ;

        };

        mGetRouteTask.execute(new Integer[]{0});
    }

    /**
     * Each call builds a new adapter over the live routeList.
     */
    private void setupListView() {
        ListView listView = (ListView) findViewById(android.R.id.list);
        RouteAdapter routeAdapter = new RouteAdapter(getApplicationContext(), routeList);
        listView.setAdapter(routeAdapter);

        // A tap on a route row lists that route's junctions and traffic, from the cached route.
        // Only a journey still saved passes its id; otherwise the list reads the same statics.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Route route = routeList.get(position);
                Intent intent = new Intent(ActivityJourneyMap.this, ActivityRouteStatusList.class);
                if (checkJourneySaved()) {
                    intent.putExtra("savedJourneyID", mSavedJourneyID);
                }
                intent.putExtra("routeFound", true);
                intent.putExtra("fastest", route.isFastest());
                intent.putExtra("hasAdvisories", route.hasAdvisories());
                startActivity(intent);
            }
        });
    }

    /**
     * Collects the distinct non-empty summaries of the route's entries as that route's road names,
     * replacing the earlier list for the same route, then draws the route only if it has entries.
     * showRoute passes these road names to getTrafficAlongRoute and getDelaysAlongRoute.
     */
    private void createRoute(boolean isFastest, ArrayList<EntryModel> entryModels, HashMap<String, EntryModel> entryMap) {
        if (isFastest) {
            mFastestRoadNames.clear();
            for (String key : entryMap.keySet()) {

                EntryModel entryModel = entryMap.get(key);

                // Save the road names in a list
                if (!TextUtils.isEmpty(entryModel.getSummary()) &&
                        !mFastestRoadNames.contains(entryModel.getSummary()))
                {
                    mFastestRoadNames.add(entryModel.getSummary());
                }
            }
        } else {

            mShortestRoadNames.clear();
            for (String key : entryMap.keySet()) {

                EntryModel entryModel = entryMap.get(key);

                // Save the road names in a list
                if (!TextUtils.isEmpty(entryModel.getSummary()) &&
                        !mShortestRoadNames.contains(entryModel.getSummary()))
                {
                    mShortestRoadNames.add(entryModel.getSummary());
                }
            }
        }

        // With an empty entry list, the road names are still updated but no polyline, Route or
        // marker is added.
        if (entryModels.size() > 0) {

            showRoute(isFastest, entryModels, entryMap);
        }
    }

    /**
     * Draws one route from the GeoRSS line of its first entry and adds the points to bounds and
     * mPolysList. It moves the camera to fit, builds a Route carrying the traffic and delays found
     * along it, and places a summary marker on the line's middle point.
     */
    private void showRoute(boolean isFastest, ArrayList<EntryModel> entryList, HashMap<String, EntryModel> entryMap) {
        // create route
        if (entryList.size() > 0) {
            PolylineOptions plo = new PolylineOptions();
            // The fastest route is blue at z-index 10 and the shortest red at 9, so where the two
            // overlap the fastest line is drawn on top.
            if (isFastest) {
                plo.color(Color.BLUE);
                plo.zIndex(10);
            } else {
                plo.color(Color.RED);
                plo.zIndex(9);

            }

            List<LatLng> routePoints = new ArrayList<LatLng>();

            EntryModel entryModel = entryList.get(0); // Get the first item.
            String geoRSSLine = entryModel.getGeoRSSLine();
            String centreLatLn = null;
            // The line is "lat,lon" pairs separated by spaces; a line without a space is ignored.
            // The middle pair becomes the marker position, so five pairs give index 2. Pairs that
            // do not split into exactly two parts are skipped, and unparsable numbers become 0
            // through getDouble.
            if (!TextUtils.isEmpty(geoRSSLine) && geoRSSLine.indexOf(' ') > -1) {
                String[] pts = geoRSSLine.split(" ");
                centreLatLn = pts[pts.length / 2];
                for (String pt : pts) {
                    String[] latLon = pt.split(",");
                    if (latLon != null && latLon.length == 2) {
                        double lat = getDouble(latLon[0]);
                        double lng = getDouble(latLon[1]);
                        LatLng ll = new LatLng(lat, lng);
                        plo.add(ll);
                        bounds.include(ll);
                        routePoints.add(ll);
                    }
                }
            }
            // add to map
            mMap.addPolyline(plo);
            // A point list is added even when it is empty, so each drawn route has one list.
            mPolysList.add(routePoints);

            String summary = entryModel.getMessageEnh();

            String distance = entryModel.getRouteDistance();
            String time = entryModel.getTravelTime();

            try {
                // Fits the bounds with 70 pixels of padding; after the second route is added, the
                // view covers both routes.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 70));
            } catch (IllegalStateException e) {
                // No points in the bounds or the map isn't laid out yet.
            }

            // route
            Route route = new Route(isFastest ? 1 : 2, isFastest, mSavedJourneyID, summary,
                    getString(R.string.road_status_list_no_incidents), distance, time);


            // traffic filtered by fastest or shortest route
            List<EntryModel> traffic;

            route.setRoadNames(isFastest ? mFastestRoadNames : mShortestRoadNames);

            // Traffic is limited to the road names collected for this route.
            if (isFastest) {
                traffic = getTrafficAlongRoute(mFastestRoadNames, isFastest);
            } else {
                traffic = getTrafficAlongRoute(mShortestRoadNames, isFastest);
            }

            // delays for fastest and shortest
            if (PreferencesHelper.getTrafficAlertsDelays(this)) {

                // With delays enabled, the delays along the route are totalled overall and by
                // direction; getDelayString reads these totals.
                List<EntryModel> delays;

                if (isFastest) {
                    delays = getDelaysAlongRoute(mFastestRoadNames, isFastest);
                } else {
                    delays = getDelaysAlongRoute(mShortestRoadNames, isFastest);
                }

                int delayTime = 0;
                int delayNorthboundTime = 0;
                int delaySouthboundTime = 0;
                int delayEastboundTime = 0;
                int delayWestboundTime = 0;

                // calculate total delay time for directions
                for (EntryModel delayEntry : delays) {
                    // Each impact is parsed as an integer and added to the total. A direction
                    // other than the four named values counts only in the total. getDelayString
                    // treats the totals as seconds.
                    int delay = Integer.parseInt(delayEntry.getImpact());
                    delayTime += delay;
                    if ("northBound".equals(delayEntry.getDirection())) {
                        delayNorthboundTime += delay;
                    } else {
                        if ("southBound".equals(delayEntry.getDirection())) {
                            delaySouthboundTime += delay;
                        } else {
                            if ("eastBound".equals(delayEntry.getDirection())) {
                                delayEastboundTime += delay;
                            } else {

                                if ("westBound".equals(delayEntry.getDirection())) {
                                    delayWestboundTime += delay;
                                }
                            }
                        }
                    }

                }

                // Delays join the traffic list, so a route with delays but no incidents is still
                // marked as having advisories.
                traffic.addAll(delays);
                route.setDelay(delayTime);
                route.setNorthDelay(delayNorthboundTime);
                route.setSouthDelay(delaySouthboundTime);
                route.setEastDelay(delayEastboundTime);
                route.setWestDelay(delayWestboundTime);
            }

            // With no traffic, the Route keeps the no-incidents advisory text it was given in its
            // constructor.
            if (traffic.size() > 0) {

                route.setAdvisories(getString(R.string.road_has_advisories));
                route.setTraffic(traffic);
                route.setHasAdvisories(true);
            }


            // Keep at most two routes (fastest and shortest).
            if (routeList.size() != 2) {
                // addIncidentOverlayItems calls createRoute again without clearing routeList; this
                // size check stops those redraws from adding a third and fourth entry.
                routeList.add(route);
            }

            // The summary marker is placed only when the line had a middle pair.
            if (centreLatLn != null) {
                String[] latLon = centreLatLn.split(",");
                double lat = getDouble(latLon[0]);
                double lng = getDouble(latLon[1]);
                LatLng ll = new LatLng(lat, lng);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(ll);
                if (isFastest) {
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(240));
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(0));
                }

                String snippet;

                if (distance != null && time != null) {

                    int secs = Integer.parseInt(time);

                    String secsValue = secs + "";
                    if (secs > 60) {
                        int min = secs / 60;
                        int remaining = secs % 60;
                        String hourText = getString(R.string.hour);
                        if (min > 1) {
                            hourText = getString(R.string.hours);
                        }

                        secsValue = min + " " + hourText + " " + remaining;
                    }

                    // The snippet is built the same way as the tap marker's: distance and time
                    // text, then any delay text.
                    snippet = String.format(getString(R.string.route_description), distance, secsValue);
                    snippet += getDelayString(route);

                } else {
                    snippet = summary;
                }

                markerOptions.snippet(snippet);
                if (isFastest) {
                    markerOptions.title(getString(R.string.fastest));
                } else {
                    markerOptions.title(getString(R.string.shortest));
                }

                // The options are kept so setupRoutes can re-add the marker, and the marker id is
                // mapped to the Route so a tap can resolve it.
                routeMarkerList.add(markerOptions);
                Marker markerObject = mMap.addMarker(markerOptions);
                markerList.add(markerObject);
                routeMap.put(markerObject.getId(), route);
            }
        }
    }


    /**
     * Returns 0 for null or unparsable text, so a bad coordinate becomes 0 instead of throwing.
     */
    private double getDouble(String val) {
        double ret = 0D;

        try {
            ret = Double.parseDouble(val);
        } catch (Exception ex) {
        }

        return ret;
    }

    /**
     * Resets bounds, then takes one of two paths. If polylines are cached, it redraws them with
     * the saved summary markers; if none are, it loads the saved journey row and fetches the
     * routes.
     */
    private void setupRoutes() {
        bounds = new LatLngBounds.Builder();

        if (mPolysList != null && mPolysList.size() > 0) {

            if (routeMarkerList != null) {

                for (MarkerOptions routeMarkerOptions : routeMarkerList) {
                    mMap.addMarker(routeMarkerOptions);
                }
            }

            int count = 0;
            for (List<LatLng> polyList : mPolysList) {
                // polylines

                PolylineOptions polylineOptions = new PolylineOptions();
                // Index 0 is drawn blue at z-index 10 and index 1 red at 9, the same look
                // showRoute gives them.
                polylineOptions.color(count == 0 ? Color.BLUE : Color.RED); // Blue for fastest, red for shortest.
                polylineOptions.zIndex(10 - count);

                for (LatLng latLng : polyList) {
                    polylineOptions.add(latLng);
                }

                mMap.addPolyline(polylineOptions);
                count++;
            }

        } else {
                /*
                 * Load the saved journey details and fetch its route.
                 */

                Uri contentUri = Uri.withAppendedPath(JourneysProvider.CONTENT_URI_SJ,
                        String.valueOf(mSavedJourneyID));

                // The journey row for mSavedJourneyID is copied into FragmentMyJourney's static
                // fields and from there into this activity; when there is no row, the statics keep
                // whatever values they already had.
                Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    FragmentMyJourney.sStartAddress = cursor.getString(cursor.getColumnIndex("saved_journey_start_loc"));
                    FragmentMyJourney.sStartAddressLat = cursor.getDouble(cursor.getColumnIndex("saved_journey_start_lat"));
                    FragmentMyJourney.sStartAddressLon = cursor.getDouble(cursor.getColumnIndex("saved_journey_start_lon"));
                    FragmentMyJourney.sEndAddress = cursor.getString(cursor.getColumnIndex("saved_journey_end_loc"));
                    FragmentMyJourney.sEndAddressLat = cursor.getDouble(cursor.getColumnIndex("saved_journey_end_lat"));
                    FragmentMyJourney.sEndAddressLon = cursor.getDouble(cursor.getColumnIndex("saved_journey_end_lon"));
                    FragmentMyJourney.sJourneyName = cursor.getString(cursor.getColumnIndex("saved_journey_name"));

                }
                if (cursor != null) {
                    cursor.close();
                }

                mStartAddress = FragmentMyJourney.sStartAddress;
                mStartAddressLat = FragmentMyJourney.sStartAddressLat;
                mStartAddressLon = FragmentMyJourney.sStartAddressLon;
                mEndAddress = FragmentMyJourney.sEndAddress;
                mEndAddressLat = FragmentMyJourney.sEndAddressLat;
                mEndAddressLon = FragmentMyJourney.sEndAddressLon;
                mJourneyName = FragmentMyJourney.sJourneyName;

                // The title shows the journey name, or else the bold start and end addresses.
                setupTitle();

            // The lists are emptied so that getRoute's results rebuild them.
            routeList.clear();
            mPolysList.clear();

            getRoute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Receivers are registered only when routes or intent extras exist; otherwise the screen
        // finishes. A missed periodic refresh, flagged in preferences, starts a traffic download
        // unless a route fetch is running. The flag is reset in either case.
        if (((mPolysList != null) && (mPolysList.size() != 0))
                || (getIntent().getExtras() != null)) {
            registerReceiver(mFilterPreferencesChangedReceiver,
                    new IntentFilter("uk.co.weldevan.trafficwalesandroid.common.BROADCAST_FILTER_ROAD_PREFS_CHANGED"));

            registerReceiver(mPeriodicRefreshReceiver,
                    new IntentFilter("uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));

            setupMapIfNeeded();

            if (PreferencesHelper.getMissedPeriodicRefresh(this)) {
                PreferencesHelper.setMissedPeriodicRefresh(this, false); // Reset
                if (mGetRouteTask != null
                        && (mGetRouteTask.getStatus() == AsyncTask.Status.RUNNING))
                    return;

                // Missed the last refresh. Download Traffic Alerts now.
                downloadTrafficData();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // unregisterReceiver throws when the receiver is not registered, which happens when
        // onResume finished without registering; these catches absorb that, here and again in
        // onDestroy.
        try {
            unregisterReceiver(mFilterPreferencesChangedReceiver);
        } catch (Exception ex) {
        }
        try {
            unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            unregisterReceiver(mFilterPreferencesChangedReceiver);
        } catch (Exception ex) {
        }
        try {
            unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, R.string.menu_refresh)
                .setIcon(R.drawable.ic_action_refresh_selector), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, MENU_ITEM_FILTER, Menu.NONE, R.string.menu_filter)
                .setIcon(R.drawable.ic_action_filter_selector), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(MENU_ITEM_REFRESH);
        MenuItem filterItem = menu.findItem(MENU_ITEM_FILTER);

        // Refresh and filter only apply to traffic alerts, so both are disabled in road mode;
        // switchMapMarkers invalidates the menu so this runs again.
        refreshItem.setEnabled(mTrafficAlertsShown);
        filterItem.setEnabled(mTrafficAlertsShown);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            default:
                break;

            case MENU_ITEM_REFRESH:
                // Refresh downloads only when a network is available; otherwise the no-connection
                // dialog is shown.
                if (!NetworkUtils.isNetworkAvailable(ActivityJourneyMap.this)) {
                    UiUtils.showNoConnectionDialog(ActivityJourneyMap.this);
                } else {
                    downloadTrafficData();
                }
                break;

            case MENU_ITEM_FILTER:

                DialogFragmentFilterRoadStatus filterFragment = new DialogFragmentFilterRoadStatus();
                Bundle args = new Bundle();
                args.putBoolean("enableCCTV", true);
                filterFragment.setArguments(args);
                filterFragment.show(getSupportFragmentManager(), "roadStatusMapDialogFrag");
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * With no map yet, it requests one and calls itself again from the callback, so setupMap runs
     * once the map exists; with a map, it configures it at once.
     */
    private void setupMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            final SupportMapFragment mapFragment =
                    (SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.map);

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;

                    setupMapIfNeeded();
                }
            });
        } else {
            setupMap();
        }
    }

    /**
     * Turns on the my-location layer only when fine location permission is granted, while the
     * built-in my-location button stays hidden. Any exception here is swallowed, leaving the map
     * partly configured.
     */
    private void setupMap() {
        try {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                mMap.setMyLocationEnabled(true);
            }

            mUiSettings = mMap.getUiSettings();
            mUiSettings.setZoomControlsEnabled(true);
            mUiSettings.setZoomGesturesEnabled(true);
            mUiSettings.setCompassEnabled(true);
            mUiSettings.setMyLocationButtonEnabled(false);
            mUiSettings.setTiltGesturesEnabled(true);
            mUiSettings.setRotateGesturesEnabled(true);


            // Returning false keeps the map's default handling, which centres on the marker and
            // opens its info window.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // get the route from our map

                    String markerId = marker.getId();
                    Route route = routeMap.get(markerId);

                    if (route != null) {

                        if (tempMarker != null && !tempMarker.getId().endsWith(markerId)) {
                            tempMarker.remove();
                        }

                        String advisories = route.getAdvisories();

                        getString(R.string.road_status_list_no_incidents).equals(advisories);
                        showAdvisories = true;
                    } else {
                        showAdvisories = false;
                    }

                    return false;
                }
            });


            // A tap on a route marker's info window opens nothing. In alert mode, a snippet with
            // the live-CCTV text opens the camera view, an alpha of exactly 0.99 opens delay
            // details, and anything else opens advisory details by incident id. In road mode, the
            // marker title is passed as roadName to the road status list. The info window is
            // closed afterwards in every case.
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {

                    try {
                        Intent intent = null;
                        Bundle bundle = new Bundle();

                        // get the route from our map

                        String markerId = marker.getId();
                        Route route = routeMap.get(markerId);

                        // Route markers don't open another screen.
                        if (route == null) {

                            // in case we're in traffic overlay we'll open the marker's detail
                            if (mTrafficAlertsShown) {

                                if (marker.getSnippet().contains(getString(R.string.view_live_cctv))) {

                                    intent = new Intent(ActivityJourneyMap.this, ActivityViewCCTVImage.class);
                                    CCTV cctv = mCCTVUrlHash.get(marker.getId());
                                    bundle.putString("camURL", cctv.getCamUrl());

                                    // Camera descriptions follow the current locale: English for
                                    // "en" and Welsh for anything else.
                                    Locale locale = getResources().getConfiguration().locale;
                                    String language = locale.getLanguage();

                                    if (language.equals("en")) {
                                        bundle.putString("camDesc", cctv.getCamDesc());
                                        bundle.putString("camSharingDesc", cctv.getCamSharingDesc());
                                    } else {
                                        bundle.putString("camDesc", cctv.getCamDescWl());
                                        bundle.putString("camSharingDesc", cctv.getCamSharingDescWl());
                                    }

                                } else {

                                    if (0.99f == marker.getAlpha()) {
                                        intent = new Intent(ActivityJourneyMap.this, ActivityJourneyInformation.class);

                                        // extra data we'll need
                                        bundle.putSerializable("delay", delayMap.get(marker.getId()));
                                        bundle.putSerializable("location", locationMap.get(marker.getId()));
                                    } else {
                                        intent = new Intent(ActivityJourneyMap.this, ActivityAdvisoryInformation.class);
                                        bundle.putString("incidentID", mIncidentIdsHash.get(marker.getId()));
                                    }
                                }

                            } else {

                                // in case we're showing road status overlay we'll open
                                // road status list
                                intent = new Intent(ActivityJourneyMap.this, ActivityRoadStatusList.class);
                                bundle.putString("roadName", marker.getTitle());
                            }
                        }

                        // if we have something to open then
                        // register the extras and show the activity
                        if (intent != null) {
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "onInfoWindowClick: ", e);
                    }

                    // close the info window bubble
                    marker.hideInfoWindow();
                }


            });

        } catch (Exception e) {

        }
    }

    /**
     * One view is inflated per adapter and filled again for every marker. Returning it from
     * getInfoWindow replaces the whole window frame, so getInfoContents is not used.
     */
    class CustomInfoWindowAdapter
            implements GoogleMap.InfoWindowAdapter {

        private final View mymarkerview = getLayoutInflater().inflate(R.layout.custom_info_window, null);

        public CustomInfoWindowAdapter() {
        }

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, mymarkerview);
            return mymarkerview;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        private void render(Marker marker, View view) {
            TextView title = (TextView) mymarkerview.findViewById(R.id.info_window_title);
            title.setText(marker.getTitle());

            String snippet = marker.getSnippet();
            // The message view is updated only when the marker has a snippet.
            if (snippet != null) {
                TextView message = (TextView) mymarkerview.findViewById(R.id.info_window_text_1);
                message.setText(snippet);
            }
        }
    }

    /**
     * Each row shows the route type, the distance and time formatted as on the markers, and an
     * advisories line followed by any delay text.
     */
    private class RouteAdapter extends ArrayAdapter<Route> {

        public RouteAdapter(Context context, List<Route> list) {
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.row_route_option, null);

            Route item = getItem(position);

            if (item.isFastest()) {
                ((TextView) view.findViewById(R.id.route_name)).setText(getString(R.string.fastest));
            } else {
                ((TextView) view.findViewById(R.id.route_name)).setText(getString(R.string.shortest));
            }

            String secsValue;
            String distanceAndTime;

            if (item.getDistance() != null && item.getTravelTime() != null) {

                int secs = Integer.parseInt(item.getTravelTime());

                secsValue = secs + "";
                if (secs > 60) {
                    int min = secs / 60;
                    int remaining = secs % 60;
                    String hourText = getString(R.string.hour);
                    if (min > 1) {
                        hourText = getString(R.string.hours);
                    }

                    secsValue = min + " " + hourText + " " + remaining;
                }

                distanceAndTime = String.format(getString(R.string.route_description), item.getDistance(), secsValue);
            } else {
                distanceAndTime = item.getSummary();
            }

            ((TextView) view.findViewById(R.id.route_distance_time)).setText(distanceAndTime);

            ((TextView) view.findViewById(R.id.route_advisories)).setText(item.getAdvisories());

            String delayInfo = getDelayString(item);

            // The advisories line depends on whether the route has traffic entries, with
            // getDelayString appended; it replaces the text set just above.
            if (item.getTraffic() != null && item.getTraffic().size() > 0) {
                ((TextView) view.findViewById(R.id.route_advisories)).setText(getString(R.string.road_has_advisories) + delayInfo);
            } else {
                ((TextView) view.findViewById(R.id.route_advisories)).setText(getString(R.string.no_known_advisories_no_line_break) + delayInfo);
            }

            return view;
        }
    }

    /**
     * A filter change redraws the incident overlay, which also redraws both routes, and then the
     * delays when they are enabled.
     */
    private BroadcastReceiver mFilterPreferencesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Filter Preferenes Changed!");

            addIncidentOverlayItems();

            if (PreferencesHelper.getTrafficAlertsDelays(getApplicationContext())) {
                showDelays();
            }
        }
    };

    /**
     * A periodic refresh is skipped while a route fetch runs. Otherwise it downloads; in alert mode
     * it first clears the map and the route lists, which the download's completion redraws. Road
     * mode keeps its markers and routes, as nothing redraws them there.
     */
    private BroadcastReceiver mPeriodicRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context packageContext, Intent intent) {
            Log.d(TAG, "onReceive() - Refresh Data!!!");

            if ((mGetRouteTask != null)
                    && (mGetRouteTask.getStatus() == AsyncTask.Status.RUNNING)) {
                return;
            }

            if (mTrafficAlertsShown) {
                if (mMap != null) {
                    mMap.clear();
                }

                routeList.clear();
                mPolysList.clear();
            }

            // Refresh data
            downloadTrafficData();
        }
    };

    /**
     * Shows the shared progress dialog and downloads traffic data. When it finishes, it redraws
     * the incident overlay in alert mode and the delays when they are enabled.
     */
    private void downloadTrafficData() {

        mDownloadTask = new DownloadTrafficDataTask(this) {

            protected void onPreExecute() {
                UiUtils.showHideProgressDialog(ActivityJourneyMap.this, true,
                        R.string.dialog_downloading_title, R.string.dialog_downloading_message);
            }

            protected void onPostExecute(Integer result) {
                UiUtils.showHideProgressDialog(null, false, 0, 0);

                FeedModel feedModel = CachedData.getInstance().getFeedModel();

                Log.d(ActivityJourneyMap.TAG, "Entries Fastest: " + feedModel.getEntries().size());

                feedModel = CachedData.getInstance().getFeedModel();

                Log.d(ActivityJourneyMap.TAG, "Entries Shortest: " + feedModel.getEntries().size());

                if (mTrafficAlertsShown) {
                    addIncidentOverlayItems();
                }

                if (PreferencesHelper.getTrafficAlertsDelays(getApplicationContext())) {
                    showDelays();
                }
            }
        };

        mDownloadTask.execute();
    }

    /**
     * Clears everything on the map, then draws the road markers. They come from the cache or, the
     * first time, from TWProvider rows with road_name, Lat and Lon text columns. Either way, the
     * camera is recentred over Wales.
     */
    private void addRoadOverlayItems() {
        mMap.clear();

        // use saved road overlay if already loaded
        if ((mRoadMarkers != null) && (mRoadMarkers.size() > 0)) {
            for (MarkerOptions markerOptions : mRoadMarkers) {
                mMap.addMarker(markerOptions);
            }

            centerOverWales();
            return;
        }

        // otherwise load them from db
        mRoadMarkers = new ArrayList<>();

        Cursor roadCursor = getContentResolver().query(TWProvider.CONTENT_URI_SM, null, null, null, null);

        if (roadCursor != null) {

            while (roadCursor.moveToNext()) {
                String name = roadCursor.getString(roadCursor
                        .getColumnIndex("road_name"));
                String lat = roadCursor.getString(roadCursor
                        .getColumnIndex("Lat"));
                String lon = roadCursor.getString(roadCursor
                        .getColumnIndex("Lon"));

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(Double
                        .valueOf(lat), Double.valueOf(lon)));
                markerOptions.title(name);
                // In road mode, tapping this info window passes the marker title as roadName to
                // ActivityRoadStatusList.
                markerOptions.snippet(getString(R.string.view_live_road_status));
                markerOptions.icon(BitmapDescriptorFactory
                        .fromResource(ResourceHelper.getDrawableResourceForRoadName(name)));

                mRoadMarkers.add(markerOptions);
            }
            roadCursor.close();

            // now draw the markers on map
            for (MarkerOptions markerOptions : mRoadMarkers) {
                mMap.addMarker(markerOptions);
            }
        }

        centerOverWales();
    }

    /**
     * Clears the map and rebuilds the camera and incident markers, with fresh id maps and the
     * road-status filter preferences applied. It then recentres unless an incident is being shown,
     * and redraws both routes from the cached feed.
     */
    private void addIncidentOverlayItems() {
        mMap.clear();
        mCCTVUrlHash = new HashMap<>();
        mIncidentIdsHash = new HashMap<>();
        Marker markerOverLay;
        ArrayList<EntryModel> entries = CachedData.getInstance().getFeedModel().getEntries();

        boolean showCamera = PreferencesHelper
                .getRoadStatusCCTV(this);

        boolean showIncidents = PreferencesHelper
                .getRoadStatusIncidents(this);

        boolean showRoadworks = PreferencesHelper
                .getRoadStatusRoadworks(this);

        boolean showEvents = PreferencesHelper
                .getRoadStatusEvents(this);

        // -- CCTV --
        if (showCamera) {

            // Camera rows come from TWProvider where type is "Camera", each with text coordinates,
            // an image URL and English and Welsh descriptions.
            Cursor cursor = getContentResolver().query(TWProvider.CONTENT_URI_TWR, null,
                    "type=?", new String[]{"Camera"}, null);
            if (cursor != null) {

                Log.d(TAG, "Cameras: " + cursor.getCount());
                while (cursor.moveToNext()) {

                    String lat = cursor.getString(cursor.getColumnIndex("lat"));
                    String lon = cursor.getString(cursor.getColumnIndex("lon"));
                    String camURL = cursor.getString(cursor.getColumnIndex("camera_url"));
                    String camDesc = cursor.getString(cursor.getColumnIndex("camera_desc"));
                    String camDescWl = cursor.getString(cursor.getColumnIndex("camera_desc_WELSH"));
                    String camSharingDesc = cursor.getString(cursor.getColumnIndex("Camera_sharing_desc"));
                    String camSharingDescWl = cursor.getString(cursor.getColumnIndex("Camera_sharing_desc_welsh"));

                    CCTV cctv = new CCTV();
                    cctv.setLat(lat);
                    cctv.setLon(lon);
                    cctv.setCamUrl(camURL);
                    cctv.setCamDesc(camDesc);
                    cctv.setCamDescWl(camDescWl);
                    cctv.setCamSharingDesc(camSharingDesc);
                    cctv.setCamSharingDescWl(camSharingDescWl);

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(Double.valueOf(lat), Double.valueOf(lon)));
                    markerOptions.title(getString(R.string.cctv));
                    markerOptions.snippet(getString(R.string.view_live_cctv));
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cctv_blue));

                    markerOverLay = mMap.addMarker(markerOptions);
                    mCCTVUrlHash.put(markerOverLay.getId(), cctv);
                }
                cursor.close();
            }
        }

        // -- INCIDENTS --
        if (entries != null) {
            String location;
            EntryModel entry;
            String advisory;
            Log.d(TAG, "addIncidentOverlayItems: " + entries.size());
            for (int i = 0; i < entries.size(); i++) {

                try {
                    entry = entries.get(i);
                    String feedType = entry.getFeed();

                    // Entries without a feed type are always shown.
                    if (!TextUtils.isEmpty(feedType)) {

                        // Unplanned incidents, current or future roadworks, and current or future
                        // planned events are each dropped when their preference is off; any other
                        // feed type is always shown.
                        if (!showIncidents
                                && feedType.equals("RoadUnplanned")) {
                            continue;
                        }

                        if (!showRoadworks
                                && (feedType
                                .equals("FutureRoadworks") || feedType
                                .equals("Roadworks"))) {
                            continue;
                        }

                        if (!showEvents
                                && (feedType.equals("FuturePlanned") || feedType
                                .equals("Planned"))) {
                            continue;
                        }
                    }

                    // The primary position is "lat,lon" text; a malformed entry throws and is
                    // logged, which skips only that entry.
                    String locArray[] = entry.getPrimaryLatLon().split(",");
                    String lat = locArray[0];
                    String lon = locArray[1];
                    location = entry.getRoad();
                    advisory = getString(R.string.advisory_for) + " " + location;
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(Double.valueOf(lat), Double.valueOf(lon)));
                    markerOptions.title(advisory);
                    markerOptions.snippet(entry.getMessageEnh());
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(
                            ResourceHelper.getDrawableResourceForIncident(entry.getFeed(), entry.getPriority())));

                    markerOverLay = mMap.addMarker(markerOptions);
                    // The entry id is stored as text under the marker id for the advisory detail
                    // screen.
                    mIncidentIdsHash.put(markerOverLay.getId(), String.valueOf(entry.getID()));

                    // All incidents with "Impossible" restriction must have a route drawn over them.
                    if ("Impossible".equals(entry.getImpact())
                            && !TextUtils.isEmpty(entry.getGeoRSSLine())) {
                        // PolylineHelper may return null, and then no line is drawn.
                        PolylineOptions polylineOptions = PolylineHelper.createPolylineOptions(entry);
                        if (polylineOptions != null) {
                            mMap.addPolyline(polylineOptions);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error adding Incident to Overlay", ex);
                }

            }
        }

        // When the screen was opened on an incident, the camera stays where onCreate sent it.
        if (!mShowIncident) {
            // center the map over Wales
            centerOverWales();
        }

        // The clear above removed the route lines and summary markers, so both routes are rebuilt
        // from the cached feed data; the road-marker cache is emptied as well.
        mPolysList.clear();
        routeMarkerList.clear();
        mRoadMarkers.clear();

        createRoute(true, CachedData.getInstance().getFeedModel().getRoute(true), CachedData.getInstance().getFeedModel().getRouteEntriesHash(true));

        createRoute(false, CachedData.getInstance().getFeedModel().getRoute(false), CachedData.getInstance().getFeedModel().getRouteEntriesHash(false));
    }

    /**
     * Sets the mode and draws that mode's overlay, plus delays in alert mode. It re-adds routes
     * for a saved journey, labels the button with the other mode's name, and refreshes the menu.
     */
    private void switchMapMarkers(View v, boolean showAlerts) {
        mTrafficAlertsShown = showAlerts;

        String buttonText = getString(R.string.traffic_alerts);

        if (mTrafficAlertsShown) {

            buttonText = getString(R.string.road_status);

            addIncidentOverlayItems();

            if (PreferencesHelper.getTrafficAlertsDelays(getApplicationContext())) {
                showDelays();
            }
        } else {
            addRoadOverlayItems();
        }

        // A journey with no saved id has no routes to restore here.
        if (mSavedJourneyID != 0) {
            setupRoutes();
        }

        ((Button) v).setText(buttonText);

        try {
            supportInvalidateOptionsMenu();
        } catch (Exception ex) {
        }
    }

    /**
     * Zoom 15 gives a close view of one incident; any error, such as a null map, is ignored.
     */
    private void animateToLocation(Double lat, Double lon) {

        try {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15));
        } catch (Exception ex) {
        }
    }

    /**
     * Zoom 7 around this centre shows the whole of Wales.
     */
    private void centerOverWales() {

        // center the map over Wales
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.4, -3.6), 7f));
    }

    /**
     * True only when the provider returns a cursor with at least one row for mSavedJourneyID; any
     * exception gives false.
     */
    private boolean checkJourneySaved() {
        try {
            Uri contentUri = Uri.withAppendedPath(JourneysProvider.CONTENT_URI_SJ,
                    String.valueOf(mSavedJourneyID));
            Cursor cursor = getContentResolver().query(contentUri, null,
                    null, null, null);
            boolean saved = (cursor != null && (cursor.getCount() > 0));
            if (cursor != null) {
                cursor.close();
            }
            return saved;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Yes removes the saved journey; No only closes the dialog.
     */
    private void showRemoveFromFavsDialog() {

        UiUtils.showGenericAlertDialog(ActivityJourneyMap.this,
                R.string.dialog_remove_journey_favs_title,
                R.string.dialog_remove_journey_favs_message,
                R.string.yes, R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        removeFromFavs();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null);

    }

    /**
     * Deletes the row through its id URI and turns the star off; on failure the error is logged
     * and the star stays as it was.
     */
    private void removeFromFavs() {
        try {
            Uri contentUri = Uri.withAppendedPath(JourneysProvider.CONTENT_URI_SJ,
                    String.valueOf(mSavedJourneyID));
            getContentResolver().delete(contentUri, null, null);
            mFavButton.setImageResource(R.drawable.staroff);
        } catch (Exception ex) {
            Log.e(TAG, "Error removing from Favs", ex);
        }
    }

    /**
     * addToDatabase is true from the star (insert) and false from the title (update). Cancel
     * clears the name but still inserts when adding, so a journey can be saved without a name. OK
     * keeps non-empty text as the name, refreshes the title, then inserts or updates.
     */
    private void showNameJourneyDialog(final boolean addToDatabase) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        if (mJourneyName == null) {
            alert.setTitle(R.string.name_journey);
        } else {
            alert.setTitle(R.string.rename_journey);
        }

        alert.setCancelable(true);

        final EditText journeyName = new EditText(this);
        journeyName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        journeyName.setText(mJourneyName);

        int maxLength = getResources().getInteger(R.integer.journey_name_max_length);
        // The name's length is capped by an integer resource.
        journeyName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        alert.setView(journeyName);

        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                mJourneyName = null;

                if (addToDatabase) {
                    addJourneyToFavs();
                }
            }
        });

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                // clicked ok button
                if (!TextUtils.isEmpty(journeyName.getText())) {
                    mJourneyName = journeyName.getText().toString();
                } else {
                    mJourneyName = null;
                }

                setupTitle();

                if (addToDatabase) {
                    addJourneyToFavs();
                } else {
                    updateJourneyToFavs();
                }

            }
        });

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Inserts the start, end and name, then takes the new row id from the last path segment of the
     * returned URI, so later updates and deletes target that row. On failure it logs and leaves
     * the star off.
     */
    private void addJourneyToFavs() {
        ContentValues cv = new ContentValues();
        cv.put("saved_journey_start_loc", mStartAddress);
        cv.put("saved_journey_start_lat", mStartAddressLat);
        cv.put("saved_journey_start_lon", mStartAddressLon);
        cv.put("saved_journey_end_loc", mEndAddress);
        cv.put("saved_journey_end_lat", mEndAddressLat);
        cv.put("saved_journey_end_lon", mEndAddressLon);
        cv.put("saved_journey_name", mJourneyName);

        // The name is also shared with FragmentMyJourney through its static field.
        FragmentMyJourney.sJourneyName = mJourneyName;

        try {
            Uri insertedUri = getContentResolver().insert(
                    JourneysProvider.CONTENT_URI_SJ, cv);

            mSavedJourneyID = Long.valueOf(insertedUri.getLastPathSegment());

            Log.d(TAG, "Added to Favs!");

            UiUtils.showGenericAlertDialog(this, R.string.dialog_added_to_favs_title,
                    R.string.dialog_added_to_favs_message);

            // change the star to gold star
            mFavButton.setImageResource(R.drawable.staron);
        } catch (Exception ex) {
            Log.e(TAG, "Error adding to Favs", ex);
            mFavButton.setImageResource(R.drawable.staroff);
        }
    }

    /**
     * Rewrites every column of the row whose _id equals mSavedJourneyID.
     */
    private void updateJourneyToFavs() {
        ContentValues cv = new ContentValues();
        cv.put("saved_journey_start_loc", mStartAddress);
        cv.put("saved_journey_start_lat", mStartAddressLat);
        cv.put("saved_journey_start_lon", mStartAddressLon);
        cv.put("saved_journey_end_loc", mEndAddress);
        cv.put("saved_journey_end_lat", mEndAddressLat);
        cv.put("saved_journey_end_lon", mEndAddressLon);
        cv.put("saved_journey_name", mJourneyName);

        try {
            getContentResolver().update(JourneysProvider.CONTENT_URI_SJ,
                    cv, "_id=" + mSavedJourneyID, null);

            Log.d(TAG, "Updated Fav!");

            UiUtils.showGenericAlertDialog(this, R.string.dialog_added_to_favs_title,
                    R.string.dialog_added_to_favs_message);

            // change the star to gold star
            mFavButton.setImageResource(R.drawable.staron);
        } catch (Exception ex) {
            Log.e(TAG, "Error updating Favs", ex);
        }
    }

    /**
     * Without a name, the title is the start and end addresses in bold around the "to" string,
     * rendered from HTML; with a name, it is the name alone. Tapping the title always opens the
     * rename dialog, which updates rather than inserts.
     */
    private void setupTitle() {

        if (mJourneyName == null) {
            String startAddress = "<b>" + mStartAddress + "</b>";
            String endAddress = "<b>" + mEndAddress + "</b>";
            String mapTitle = startAddress + " " + getString(R.string.to) + " " + endAddress;
            mTitleView.setText(Html.fromHtml(mapTitle));
        } else {
            mTitleView.setText(mJourneyName);
        }

        mTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNameJourneyDialog(false);
            }
        });
    }

    /**
     * This queries all the traffic for the road names.
     */
    private List<EntryModel> getTrafficAlongRoute(List<String> roadNames, boolean isFastest) {
        // Queries TWProvider traffic rows whose road is one of the route's road names and whose
        // feed type is enabled in the route-status preferences. It then keeps only cached feed
        // entries within 965 m of a route-line point and currently valid. An exception ends the
        // scan and returns what was found so far.
        List<EntryModel> uniqueEntries = new ArrayList<>(); // Unique traffic along route.

        String whereClauseRoadName = " in (";
        List<String> whereArgsRoadName = new ArrayList<>();

        // Builds " in (?, ?, ...)" with one placeholder per name; the last one closes the list and
        // opens the feed group with "1=0". Two names with only incidents enabled give "road in (?,
        // ?) and (1=0 or feed =?)", with the two names and "RoadUnplanned" as arguments.
        for (int i = 0; i < roadNames.size(); i++) {

            whereArgsRoadName.add(roadNames.get(i));

            if (i == roadNames.size() - 1)
                whereClauseRoadName += "?) and (1=0 "; // For <or> statements!
            else
                whereClauseRoadName += "?, ";
        }

        // With no feed type enabled, the group is just "1=0", which matches nothing, so no traffic
        // is returned.
        boolean showIncidents = PreferencesHelper.getRouteStatusIncidents(this);
        boolean showRoadworks = PreferencesHelper.getRouteStatusRoadworks(this);
        boolean showEvents = PreferencesHelper.getRouteStatusEvents(this);

        if (showIncidents) {
            // Show Incidents
            whereClauseRoadName += "or feed =?";
            whereArgsRoadName.add("RoadUnplanned");
        }

        if (showRoadworks) {
            // Show Roadworks
            whereClauseRoadName += " or feed in (?,?)";
            whereArgsRoadName.add("FutureRoadworks");
            whereArgsRoadName.add("Roadworks");
        }

        if (showEvents) {
            // Show Events
            whereClauseRoadName += " or feed in (?,?)";
            whereArgsRoadName.add("FuturePlanned");
            whereArgsRoadName.add("Planned");
        }

        whereClauseRoadName += ")";

        String[] arrayRoadName = new String[whereArgsRoadName.size()];
        whereArgsRoadName.toArray(arrayRoadName);

        try {
            Cursor cursor = getContentResolver().query(TWProvider.CONTENT_URI_TD, null,
                    "road" + whereClauseRoadName,
                    arrayRoadName, null);

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    String trafficId = cursor.getString(cursor.getColumnIndex("trafficid"));
                    // The row supplies only the traffic id; the entry itself is taken from the
                    // cached feed's entries hash.
                    EntryModel trafficEntry = CachedData.getInstance().getFeedModel().getEntriesHash().get(trafficId);

                    trafficEntry.setIsTrafficIncidentOnly(true); // IMPORTANT!!!

                    // Filter the traffic based on distance between it and the route line.
                    Location incidentLocation = new Location("");
                    incidentLocation.setLatitude(Double.valueOf(trafficEntry.getPrimaryLat()));
                    incidentLocation.setLongitude(Double.valueOf(trafficEntry.getPrimaryLon()));

                    List<Location> routeLine = CachedData.getInstance().getFeedModel().getRouteLine(isFastest);

                    // Every route point is checked, and contains keeps an entry from being added
                    // once for each nearby point.
                    for (Location loc : routeLine) {

                        float distance = incidentLocation.distanceTo(loc);

                        // Only highlight traffic if it's within 965m of the route line AND
                        // within it's validity period.
                        if ((distance < 965.0f)
                                && (isValidDate(trafficEntry.getValidityStartTime(),
                                trafficEntry.getValidityEndTime()))) {

                            // Use the entry's own id as its route entry id.
                            trafficEntry.setRouteEntryID(trafficEntry.getID());

                            if (!uniqueEntries.contains(trafficEntry))
                                uniqueEntries.add(trafficEntry);
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        }

        Log.d(TAG, "Current Traffic Size: " + uniqueEntries.size());

        return uniqueEntries;
    }

    /**
     * Returns null for null or unparsable text, which isValidDate treats as no limit.
     */
    private Date getDate(String dateAsString, SimpleDateFormat sdf) {
        try {
            return sdf.parse(dateAsString);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Valid when the start is absent or before now and the end is absent or after now; if both
     * strings fail to parse, the entry is always valid.
     */
    private boolean isValidDate(String startDate, String endDate) {
        Date startDateObj = getDate(startDate, mFromSdf);
        Date endDateObj = getDate(endDate, mFromSdf);
        Date nowDate = new Date();

        if (((startDateObj == null) || (startDateObj.before(nowDate)))
                && ((endDateObj == null) || (endDateObj.after(nowDate)))) {
            return true;
        }

        return false;
    }

    /**
     * Returns "" when the total delay is 0. Otherwise each non-zero direction becomes its label
     * plus minutes rounded up, joined by ", ", all after the current-delays label. For example,
     * north 90 and east 30 give the label, northbound 2 with the plural word, then eastbound 1
     * with the singular word.
     */
    private String getDelayString(Route route){
        String delays = "";

        if (route.getDelay() != 0) {
            // create delay string if we have any
            if (route.getNorthDelay() != 0) {
                // Rounds up to whole minutes: 90 / 60 = 1.5 becomes 2, and 30 becomes 1, which
                // picks the singular word.
                int delayMinutes = (int)Math.ceil(route.getNorthDelay() / 60f);
                delays = delays + "" + getString(R.string.northbound) + delayMinutes + (delayMinutes == 1 ? getString(R.string.minute) : getString(R.string.minutes));
            }

            if (route.getSouthDelay() != 0) {
                int delayMinutes = (int)Math.ceil(route.getSouthDelay() / 60f);
                // A separator is added only after earlier text, so the list never starts with a
                // comma.
                delays = delays.trim().length() > 0 ? delays + ", " : delays;
                delays = delays + getString(R.string.southbound) + delayMinutes + (delayMinutes == 1 ? getString(R.string.minute) : getString(R.string.minutes));
            }

            if (route.getEastDelay() != 0) {
                int delayMinutes = (int)Math.ceil(route.getEastDelay() / 60f);
                delays = delays.trim().length() > 0 ? delays + ", " : delays;
                delays = delays + getString(R.string.eastbound) + delayMinutes + (delayMinutes == 1 ? getString(R.string.minute) : getString(R.string.minutes));
            }

            if (route.getWestDelay() != 0) {
                int delayMinutes = (int)Math.ceil(route.getWestDelay() / 60f);
                delays = delays.trim().length() > 0 ? delays + ", " : delays;
                delays = delays + getString(R.string.westbound) + delayMinutes + (delayMinutes == 1 ? getString(R.string.minute) : getString(R.string.minutes));
            }

            delays = getString(R.string.current_delays) + delays;

        }

        return delays;
    }
}
