/*
 * Lets the user pick a point on a map centred over Wales. On Done, it writes that point as the
 * journey's start or end into FragmentMyJourney's static fields; the boolean "type" extra chooses
 * which, and an absent extra means start. Each map tap replaces the single marker and the selected
 * point. While resumed, the activity also listens for the periodic refresh broadcast, and it only
 * flags a missed refresh in preferences.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivityChooseLocationMap extends ActivityBase {

    private static final String TAG = ActivityChooseLocationMap.class.getSimpleName();

    private GoogleMap mMap;
    private Marker mMarker;
    /**
     * Stays null until the first map tap.
     */
    private LatLng mSelectedLocation;
    /**
     * true sends the pick to the start fields and false to the end fields.
     */
    private boolean mIsStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        try {
            UiUtils.changeLanguage(this);
        } catch (Exception e) {
            Log.e(TAG, "Error:", e);
        }

        setTitle(R.string.title_choose_location);

        setContentView(R.layout.activity_choose_location_map);

        Button doneBtn = (Button) findViewById(R.id.activity_choose_location_map_done_button);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If nothing was tapped, Done just closes the screen and changes nothing.
                if (mSelectedLocation != null) {
                    double lat = mSelectedLocation.latitude;
                    double lng = mSelectedLocation.longitude;

                    // The coordinates double as the display address; for example, 51.48 and -3.18
                    // give "51.48, -3.18".
                    String address = lat + ", " + lng;

                    if (mIsStart) {
                        FragmentMyJourney.sStartAddress = address;
                        FragmentMyJourney.sStartAddressLat = lat;
                        FragmentMyJourney.sStartAddressLon = lng;
                    } else {
                        FragmentMyJourney.sEndAddress = address;
                        FragmentMyJourney.sEndAddressLat = lat;
                        FragmentMyJourney.sEndAddressLon = lng;
                    }

                    // Clears the journey name because an endpoint has changed.
                    FragmentMyJourney.sJourneyName = null;
                }

                finish();
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("type")) {
            mIsStart = bundle.getBoolean("type");
        } else {
            mIsStart = true;
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // The map arrives asynchronously, so mMap stays null and taps do nothing until onMapReady
        // runs.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                centerOverWales();

                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // Removing the old marker first keeps at most one marker on the map.
                        if (mMarker != null)
                            mMarker.remove();

                        mSelectedLocation = latLng;

                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);
                        // An anchor of (0.5, 0.5) centres the icon on the tapped point, not at its
                        // bottom edge.
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location)).anchor(0.5f, 0.5f);
                        mMarker = mMap.addMarker(markerOptions);
                    }
                });
            }
        });
    }

    private void centerOverWales() {
        // Zoom 7 frames the whole country.
        final LatLng wales = new LatLng(52.4, -3.6);

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                wales, 7));
    }

    private void animateToLocation(Double lat, Double lng) {
        // Zooms to 15. A null lat or lng fails on unboxing, and a null mMap fails on the call;
        // both are swallowed.
        try {
            final LatLng location = new LatLng(lat, lng);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    location, 15));
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Periodic Refresh Broadcast Receiver
     * <p/>
     * Marks a missed Periodic Refresh in our Shared Preferences so that the data can be
     * updated later.
     */
    private BroadcastReceiver mPeriodicRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive() - Refresh Data!!!");
            // Sets a preference flag only; it does not refresh data from this screen.
            PreferencesHelper.setMissedPeriodicRefresh(ActivityChooseLocationMap.this, true);
        }

    };

    @Override
    public void onResume() {
        super.onResume();
        // Listen for periodic refresh broadcasts while visible
        registerReceiver(mPeriodicRefreshReceiver, new IntentFilter("uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (Exception e) {
            // Receiver may already be unregistered
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After onPause has already unregistered the receiver, this call throws
        // IllegalArgumentException, which is swallowed.
        try {
            unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (Exception e) {
            // Receiver may already be unregistered
        }
    }
}
