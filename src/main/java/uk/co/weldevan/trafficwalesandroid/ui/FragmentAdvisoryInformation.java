package uk.co.weldevan.trafficwalesandroid.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.models.EntryModel;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.ResourceHelper;

/**
 * Shows one cached incident, looked up by the "incidentID" argument. It also takes a location fix
 * from Google Play services so the distance can be added under the title.
 */
public class FragmentAdvisoryInformation extends Fragment implements LocationListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = FragmentAdvisoryInformation.class.getSimpleName();

    private static final int MENU_ID_SMS = 8;
    private static final int MENU_ID_SHARE_VIA = 6;
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    private String mIncidentID;
    private EntryModel mIncident;
    
    private TextView mLocationView;
    private TextView mIncidentTimeView;
    private TextView mExpectedClearView;
    private TextView mDetailsView;
    private TextView mUpdatedOnView;
    private Button mMapViewButton;
    private ImageView mIcon;
    
    private GoogleApiClient mLocationClient;
    /**
     * Stays false until onLocationChanged stores a fix. Until then the location text is the title
     * alone, with no distance line.
     */
    private boolean mHasFoundLocation = false;
    
    /**
     * Receiver that listens for periodic refresh broadcasts.
     */
    private BroadcastReceiver mPeriodicRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive() - Refresh Data!!!");
            // The broadcast only sets a flag in preferences. No data is fetched here, so a refresh
            // that arrives while this screen is showing is recorded for later.
            PreferencesHelper.setMissedPeriodicRefresh(getActivity(), true);
        }
    }; 

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        
        // Keep the Fragments state across configuration changes
        setRetainInstance(true);
        
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The location client is built here and not in onCreate. Each new view gets a fresh
        // client, bound to the current activity.
        View root = inflater.inflate(R.layout.fragment_advisory_information, container, false);
        
        mLocationView = (TextView) root.findViewById(R.id.fragment_advisory_information_location);
        mIncidentTimeView = (TextView) root.findViewById(R.id.fragment_advisory_information_incident_time);
        mExpectedClearView = (TextView) root.findViewById(R.id.fragment_advisory_information_expected_clear);
        mDetailsView = (TextView) root.findViewById(R.id.fragment_advisory_information_details);
        mUpdatedOnView = (TextView) root.findViewById(R.id.fragment_advisory_information_updated_on);
        mMapViewButton = (Button) root.findViewById(R.id.fragment_advisory_information_map_view_button);
        mIcon = (ImageView) root.findViewById(R.id.fragment_advisory_information_icon);
        
     // Setup Google Play Services
        mLocationClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        
        // Check the passed in Bundle
        Bundle bundle = getArguments();
        // Without an ID nothing can be shown, so the hosting activity is closed.
        if (bundle != null && bundle.containsKey("incidentID")) {
        	mIncidentID = bundle.getString("incidentID");
    		Log.d(TAG, "Incident ID: " + mIncidentID);
    		
    		// Setup the View
            setupTrafficAlerDetails();
        } else {
        	Log.e(TAG, "Incident ID not passed through, finishing...");
        	getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register for periodic refresh broadcast
        getActivity().registerReceiver(mPeriodicRefreshReceiver, 
                new IntentFilter("uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Unregister for broadcasts
        try {
    	    // Unregistering a receiver that is not registered throws. The exception is swallowed
    	    // because onDetach unregisters the same receiver again after onPause.
    	    getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDetach() {
    	super.onDetach();
    	// Unregister for broadcasts
        try {
    	    // This normally runs after onPause has already unregistered, so the exception here is
    	    // expected and ignored.
    	    getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (Exception e) {
        }
    }
    
    @Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
        // Create the "SMS" Menu item and show it as an Action Bar button
        MenuItemCompat.setShowAsAction(menu
                .add(Menu.NONE, MENU_ID_SMS, Menu.NONE, R.string.menu_sms)
                .setIcon(R.drawable.ic_action_sms),
        		MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        
        // Create the "Share" Menu item and show it as an Action Bar button
        MenuItemCompat.setShowAsAction(menu
                .add(Menu.NONE, MENU_ID_SHARE_VIA, Menu.NONE, R.string.menu_share)
                .setIcon(R.drawable.ic_action_share),
        		MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }
	
	/**
	 * The share text is built before the switch, for any item that reaches here. mIncident stays
	 * null when the ID is not in the cached feed, and then there is nothing to send.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (mIncident == null) {
			return super.onOptionsItemSelected(item);
		}
				
		// Create the content to be sent
		String messageEnh = mIncident.getMessageEnh();
		
		StringBuilder message = new StringBuilder(messageEnh != null ? messageEnh : "");

		// Append the incident information
		message.append('\n')
			.append(getString(R.string.expected_clear_no_break)).append(": ")
			.append(mIncident.getValidityEndTime()).append('\n').append('\n');
		// Append the call to action
        message.append(getString(R.string.traffic_alert_share_message));
        
        String sharecontent = message.toString();
        
		switch (item.getItemId()) {
		case MENU_ID_SHARE_VIA:
			// Log to Flurry
			FlurryAgent.logEvent("Traffic Alert Details - Tap Share");
			// Invoke the intent to allow the user to select a sharing provider
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.traffic_alert_share_subject));
			shareIntent.putExtra(Intent.EXTRA_TEXT, sharecontent);
			startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_share_via)));
			break;
		case MENU_ID_SMS:
			// Share the message by SMS
			shareSMS(sharecontent);
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@SuppressLint("NewApi")
	private void shareSMS(String messageBody) {
		// Log to Flurry
		FlurryAgent.logEvent("Traffic Alert Details - Tap Share by SMS");
		
		// Telephony.Sms.getDefaultSmsPackage exists only from API 19. @SuppressLint hides the lint
		// warning, and this check guards the call at runtime.
		if (Build.VERSION.SDK_INT>18){
            // If we're running on KitKat or above - Get the default Messaging app
            String smsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            // Invoke the Intent
            Intent smsIntent = new Intent(Intent.ACTION_SEND);
            smsIntent.setType("text/plain");
            smsIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
            // Check the Default SMS package is not null
            if (smsPackageName != null) {
            	// If there is no default SMS app, the package is left unset and the system
            	// resolves ACTION_SEND as usual.
            	smsIntent.setPackage(smsPackageName);
            }
            getActivity().startActivity(smsIntent);
        } else {
        	// Unknown Default SMS package so let the user choose
    		Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
    		// On older releases the body goes in the "sms_body" extra of an "sms:" VIEW intent,
    		// because ACTION_SEND with a package cannot target the messaging app.
    		smsIntent.setData(Uri.parse("sms:"));
    		smsIntent.putExtra("sms_body", messageBody);
    		startActivity(smsIntent);
        }
	}
    
    /**
     * This can run more than once, first from onActivityCreated and again from each location
     * update, so every view field is rewritten each time. It returns early, leaving the views as
     * laid out, when the ID is missing from the cached entries.
     */
    private void setupTrafficAlerDetails() {
    	
    	mIncident = CachedData.getInstance().getFeedModel().getEntriesHash().get(mIncidentID);
    	
    	if (mIncident == null) {
    		Log.e(TAG, "Incident NULL...");
    		return;
    	}
    	
    	// Set up the Location
    	String location = mIncident.getTitle();
    	
    	if (mHasFoundLocation) {
			// We have a location so append the distance in miles.
			String distance = getString(R.string.distance_formatter).replaceFirst("XX", String.valueOf(mIncident.getDistanceInMiles()));
			StringBuilder builder = new StringBuilder(location);
			builder.append('\n').append(distance);
			
			location = builder.toString();
		} 
    	mLocationView.setText(location);
    	
    	mIncidentTimeView.setText(mIncident.getValidityStartTime());
    	mExpectedClearView.setText(mIncident.getValidityEndTime());
    	
    	String details = mIncident.getMessageEnh();
    	if (details != null) {
    		// Every pair of spaces becomes a line break, so "A  B" displays as two lines.
    		details = details.replaceAll("  ", "\n");
    	}
    	mDetailsView.setText(details);
    	mUpdatedOnView.setText(getString(R.string.updated_on) + " " + mIncident.getUpdated());
    	mIcon.setImageResource(ResourceHelper.getDrawableResourceForIncident(mIncident.getFeed(), mIncident.getPriority()));
    	
    
    	// A new listener replaces the old one on every refresh, so only one handler is ever
    	// attached.
    	mMapViewButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	Log.d(TAG, "Show incident on Map View");
            	showIncidentOnMap();
            }
        });
    }
        
    private void showIncidentOnMap() {
    	Intent intent = new Intent(getActivity(), ActivityRoadStatusMap.class);
    	Bundle extras = new Bundle();
    	
    	extras.putBoolean("showIncident", true);
    	// Coordinates are passed as strings, exactly as the model holds them.
    	extras.putString("lat", mIncident.getPrimaryLat());
    	extras.putString("lon", mIncident.getPrimaryLon());
    	
    	intent.putExtras(extras);
    	
    	startActivity(intent);
    }
    
    @Override
	public void onConnected(Bundle dataBundle) {
        // Only the last known fix is read, and no updates are requested. A null result leaves the
        // title without a distance.
        Location location = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
        if (location != null) {
            // This is where the distance display is turned on.
            onLocationChanged(location);
        }
    }
    
    @Override
    public void onConnectionSuspended(int cause) {
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    	/*
    	 * Google Play services can resolve some errors it detects. If the error
    	 * has a resolution, try sending an Intent to start a Google Play
    	 * services activity that can resolve error.
    	 */
    	if (result.hasResolution()) {
    		try {
    			// Start an Activity that tries to resolve the error
    			result.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
    		} catch (IntentSender.SendIntentException e) {
    			// Log the error
    			e.printStackTrace();
    		}
    	} else {
    		// If no resolution is available, display a dialog to the user with
    		// the error.
    		showErrorDialog(result.getErrorCode());
    	}
    }
    
    @Override
	public void onLocationChanged(Location location) {
		try {
			// The fix is stored globally before the view is rebuilt. Any exception, including one
			// from a detached fragment, is swallowed so it cannot stop this callback.
			CachedData.getInstance().setCachedLatLon(location.getLatitude(), location.getLongitude());
			mHasFoundLocation = true;
			
			// Setup the View
	        setupTrafficAlerDetails();
		} catch (Exception e) {
		}
	}
    
    /**
     * Show a dialog returned by Google Play services for the
     * connection error code
     * 
     * @param errorCode An error code returned from onConnectionFailed
     */
    private void showErrorDialog(int errorCode) {
    	// Get the error dialog from Google Play services
    	Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog( errorCode, getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
    	
    	// If Google Play services can provide an error dialog
    	if (errorDialog != null) {
    		// Create a new DialogFragment in which to show the error dialog
    		FragmentSOS.ErrorDialogFragment errorFragment = new FragmentSOS.ErrorDialogFragment();
    		
    		// Set the dialog in the DialogFragment
    		errorFragment.setDialog(errorDialog);
    		
    		// Show the error dialog in the DialogFragment
    		errorFragment.show(getActivity().getSupportFragmentManager(), TAG);
    	}
    }
    
    @Override
    public void onStop() {
    	// The client is disconnected before super.onStop(). It reconnects in onStart, so the
    	// last-location lookup repeats each time the screen becomes visible.
    	mLocationClient.disconnect();
    	super.onStop();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Connect the Location Client
    	mLocationClient.connect();
    }
}
