package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.NumberFormat;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.models.FeedModel;
import uk.co.weldevan.trafficwalesandroid.tasks.DownloadTrafficDataTask;
import uk.co.weldevan.trafficwalesandroid.tasks.GetRouteTask;
import uk.co.weldevan.trafficwalesandroid.utils.NetworkUtils;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

/**
 * Journey planner entry screen. The chosen addresses live in static fields, which
 * ActivityAddressSearch and other screens read and write, so they survive moving between
 * activities.
 */
public class FragmentMyJourney extends Fragment {
	
	private static final String TAG = FragmentMyJourney.class.getSimpleName();
	
	/**
	 * Variable to hold the Start Address
	 */
    public static String sStartAddress = "";
    /**
	 * Variable to hold the End Address
	 */
    public static String sEndAddress = "";
    
    /**
     * Variable to hold the journey Name
     */
    public static String sJourneyName;
    
    /**
     * These stay null until an address is chosen, and are reset to null in onDestroy.
     */
    public static Double sStartAddressLat;
    public static Double sStartAddressLon;
    public static Double sEndAddressLat;
    public static Double sEndAddressLon;
	
	private ImageButton mStartButton;
	private ImageButton mEndButton;
	private Button mViewIncidentsButton;
	private Button mViewSavedJourniesButton;
	private TextView mStartAddress;
	private TextView mEndAddress;
	
	private DownloadTrafficDataTask mDownloadTask;
	private ProgressDialog mProgDialog;
	
	private GetRouteTask mGetRouteTask;
	
	/**
     * Receiver that listens for periodic refresh broadcasts.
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
        
        // Keep the Fragments state across configuration changes
        setRetainInstance(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_journey, container, false);
        
        mStartButton = (ImageButton) root.findViewById(R.id.fragment_my_journey_search_start_button);
        mEndButton = (ImageButton) root.findViewById(R.id.fragment_my_journey_search_end_button);
        mViewIncidentsButton = (Button) root.findViewById(R.id.fragment_my_journey_view_incidents_button);
        mViewSavedJourniesButton = (Button) root.findViewById(R.id.fragment_my_journey_saved_journies_button);
        mStartAddress = (TextView) root.findViewById(R.id.fragment_my_journey_start_address);
        mEndAddress = (TextView) root.findViewById(R.id.fragment_my_journey_end_address);
        
        mStartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
            	 // Create an Intent to go to the Address Search Screen
				showAddressSearchScreen(true);
			}
		});
                
        mEndButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
            	// Create an Intent to go to the Address Search Screen
				showAddressSearchScreen(false);
			}
		});
        
        mViewIncidentsButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// Check there is a Network Connection
				if (!NetworkUtils.isNetworkAvailable(getActivity())) {
					// Show the No Connection Dialog
					UiUtils.showNoConnectionDialog(getActivity());
					
				} else {
					// We have an available Network Connection
					
					// Check how long since we last downloaded data
					long lastTime = PreferencesHelper.getLastDownloadTime(getActivity());
					long now = System.currentTimeMillis();
					
					// Create an intent to open the Journey Map Activity
					final Intent intent = new Intent(getActivity(), ActivityJourneyMap.class);
			        Bundle extras = new Bundle();
			        
			        extras.putBoolean("fromFavs", false);
			        // ID 0 together with fromFavs false marks this as an unsaved, ad-hoc journey.
			        extras.putLong("savedJourneyID", 0);
			        extras.putBoolean("showIncident", true);
			        
			        intent.putExtras(extras);
			        
			        // The name is cleared so the map does not show a name left over from a
			        // previously viewed saved journey.
			        sJourneyName = null;
			        
					// Cached data is reused only if it is at most 10 minutes old: 10 * 60 * 1000 =
					// 600000 ms. Otherwise the data is downloaded first and the map opens from the
					// callback.
					if (CachedData.getInstance().isModelSet() && (now - lastTime) <= 10 * 60 * 1000) {
						// Already have data downloaded so just start the intent
						startActivity(intent);
					} else {
						// No data downloaded yet (or the data is out of date) Download data and then show Journeys Map.
						downloadData(new FragmentHome.DownloadListener() {			
							@Override
							public void downloadFinished() {
								startActivity(intent);
							}
						});
					}					
				}				
			}
		});
        
        mViewSavedJourniesButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ActivitySavedJourneys.class);
				startActivity(intent);
			}
		});
        
        return root;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
            
        // Check if a GetRouteTask has been started
    	if (mGetRouteTask != null) {
    		// Check if the task has finished
    		if (mGetRouteTask.getStatus() == AsyncTask.Status.FINISHED) {
    			Log.d(TAG, "Get Route Task Finished - Display Data!");
    		} else {
    			// Task is still running
    			UiUtils.showHideProgressDialog(null, false, 0, 0);
        		Log.d(TAG, "Download Task Still Running");
    		}
    	}
    	// A download still running when the activity is re-created shows its dialog again, on the
    	// new activity.
    	if (mDownloadTask != null && mDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
    		showHideProgDialog(true);
    	}
    }
    
    /**
     * Download all feed data and update UI once available.
     * @param listener Listener to be notified when download is finished.
     */
    private void downloadData(final FragmentHome.DownloadListener listener) {
        // Ignore request if a download task is already running
        if (mDownloadTask != null && mDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            // A second tap while a download is running is dropped, and its listener is never
            // called.
            return;
        }
        // Download the traffic data using an asynchronous task
        mDownloadTask = new DownloadTrafficDataTask(getActivity()) {
            @Override 
            protected void onPreExecute() { 
            	// Show the Progress Dialog
            	showHideProgDialog(true); 
            }
            @Override
            protected void onPostExecute(Integer result) {
            	// Hide the Progress Dialog
            	showHideProgDialog(false);
            	
            	FeedModel feedModel = CachedData.getInstance().getFeedModel();
            	// This assumes the task always leaves a non-null feed model in CachedData.
            	Log.d(TAG, "Entries: " + feedModel.getEntries().size());
            	// Update the last download time
                long now = System.currentTimeMillis();
                // A failed download leaves the entries empty, and then the timestamp is not
                // written, so the next tap downloads again.
                if (feedModel.getEntries().size() > 0) {
                    PreferencesHelper.setLastDownloadTime(FragmentMyJourney.this.getActivity(), now);
                }
                // Notify the listener that the download is finished
                if (listener != null) {
                	listener.downloadFinished();
                }
                super.onPostExecute(result);
            }
        };
        mDownloadTask.execute();
    }
    
    private void showHideProgDialog(boolean show) {
    	// Exceptions are swallowed so that a missing activity, or a dismiss with no dialog shown,
    	// cannot crash the app.
    	try {
			if (show) {
				// Show the Download Progress Dialog
				mProgDialog = ProgressDialog.show(getActivity(), 
						getString(R.string.dialog_downloading_title), 
						getString(R.string.dialog_downloading_message));
			} else {
				// Dismiss the Progress Dialog securely, we have finished downloading data.
				mProgDialog.dismiss();
			}
		} catch (Exception e) {
		}
    }
    
    @Override
    public void onResume() {
    	Log.d(TAG, "onResume()");
        super.onResume();
        
        // Register for periodic refresh broadcast
        getActivity().registerReceiver(mPeriodicRefreshReceiver, 
                new IntentFilter("uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));
        
        // This formatter is configured but never used in this method.
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(6);
        
        // Refresh the addresses here as they may have changed while we were away from the Fragment
        mStartAddress.setText(getString(R.string.start_formatter) + ' ' + formatAddress(sStartAddress));
        mEndAddress.setText(getString(R.string.end_formatter) + ' ' + formatAddress(sEndAddress));
        
        // Incidents can only be viewed once both ends of the journey are set.
        if (TextUtils.isEmpty(sStartAddress) || TextUtils.isEmpty(sEndAddress)) {
        	mViewIncidentsButton.setEnabled(false);
        } else {
        	mViewIncidentsButton.setEnabled(true);
        }
    }
    
    private String formatAddress(String address) {
    	// isDigitsOnly is true for an empty string, which does not parse as a number; the catch
    	// then returns the address unchanged.
    	if (TextUtils.isDigitsOnly(address)) {
    		NumberFormat numberFormat = NumberFormat.getNumberInstance();
    		numberFormat.setMaximumFractionDigits(6);
    		
    		try {
    			address = numberFormat.format(Double.parseDouble(address));
    		} catch (Exception e) {
    		}
    	}
    	return address;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Unregister for broadcasts
        try {
    	    getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDetach() {
    	super.onDetach();
    	// The progress dialog belongs to the activity going away; onActivityCreated shows it again
    	// while the download runs.
    	showHideProgDialog(false);
    	// Unregister for broadcasts
        try {
    	    getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (Exception e) {
        }
    }
    
    public void onDestroy() {
    	super.onDestroy();
    	// All journey state is reset when the fragment is destroyed. Because setRetainInstance is
    	// on, this does not happen on rotation, only on real teardown.
    	sStartAddress = "";
    	sStartAddressLat = null;
    	sStartAddressLon = null;
    	sEndAddress = "";
    	sEndAddressLat = null;
    	sEndAddressLon = null;
    	sJourneyName = null;
    }
    
    private void showAddressSearchScreen(boolean startAddress) {
    	// Create Intent to start the Address Search Screen
		Intent intent = new Intent(getActivity(), ActivityAddressSearch.class);
		Bundle bundle = new Bundle();
		
		// Pass in a flag letting the Activity know if we're a search for the Start Address or End Address
		bundle.putBoolean("type", startAddress);
		
		intent.putExtras(bundle);		
		startActivity(intent);
    }
}
