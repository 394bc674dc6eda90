/*
 * Two buttons drive the screen: one asks the user to confirm, then opens the dialler with the
 * number from the string resources; the other opens an app chooser for a text/plain send addressed
 * to the contact email with a preset subject. While the fragment is resumed it registers a
 * receiver for the periodic refresh broadcast, which only records in preferences that a refresh
 * was missed. The receiver is unregistered in onPause and again in onDetach. The instance is
 * retained across configuration changes, so the same receiver object is used by every register and
 * unregister call.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class FragmentContactUs extends Fragment {
	
	private static final String TAG = FragmentContactUs.class.getSimpleName();
	
	/**
     * Receiver that listens for periodic refresh broadcasts.
     */
    private BroadcastReceiver mPeriodicRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive() - Refresh Data!!!");
            // No data is reloaded here; only the missed-refresh flag is set.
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
        View root = inflater.inflate(R.layout.fragment_contact_us, container, false);
        Button callTwilButton = (Button) root.findViewById(R.id.fragment_contact_us_call_twil);
        // Both buttons must exist in R.layout.fragment_contact_us, or the setOnClickListener calls
        // below throw a NullPointerException.
        Button emailTwilButton = (Button) root.findViewById(R.id.fragment_contact_us_email_tw);
        
        callTwilButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show the dialog
				showCallTwilDialog();
			}
		});
        
        emailTwilButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	// Create the Intent to allow the user to choose which app to open
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				
				// With type text/plain, the chooser can list any app that accepts a text send, not
				// just email clients; EXTRA_EMAIL must be a String array, even for one address.
				emailIntent.setType("text/plain");
				
				// Set the TO field
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
						getString(R.string.contact_email)
				});
				// Set the subject
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_email_subject));
				
				startActivity(Intent.createChooser(emailIntent, getString(R.string.email_traffic_wales)));				
			}
		});
        
        return root;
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
    	    // unregisterReceiver throws IllegalArgumentException for a receiver that is not
    	    // registered, and the empty catch absorbs it.
    	    getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDetach() {
    	super.onDetach();
    	// Unregister for broadcasts
        try {
    	    // onPause normally runs before onDetach and has already unregistered the receiver, so
    	    // this second call usually throws and the exception is ignored.
    	    getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (Exception e) {
        }
    }
    
    private void showCallTwilDialog() {
    	// On devices that cannot make calls, a toast is shown instead of the dialog.
    	if (UiUtils.isTelephonyEnabled(getActivity())) {
    		// Telephony is available, ask the user to confirm before dialling.
    		UiUtils.showGenericAlertDialog(getActivity(), R.string.dialog_contact_twil_title, 
    				R.string.dialog_contact_twil_message, R.string.ok, R.string.cancel,
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						// Close Dialog
    						dialog.dismiss();
    						// Start the Intent to open the dialler.
    						startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.twil))));
    					}
    				}, 
    				new DialogInterface.OnClickListener() {						
    					// Cancel only closes the dialog, and nothing is dialled.
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						// Close Dialog
    						dialog.dismiss();
    					}
    				}, null);
    		
    	} else {
    		// Telephony is NOT available, notify the user 
    		Toast.makeText(getActivity(), R.string.telephony_is_not_available, Toast.LENGTH_LONG).show();
    	}
    }
}
