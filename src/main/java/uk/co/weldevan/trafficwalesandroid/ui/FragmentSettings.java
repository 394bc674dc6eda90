package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.google.android.gms.common.GooglePlayServicesUtil;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.Constants;
import uk.co.weldevan.trafficwalesandroid.service.GPSLoggerService;
import uk.co.weldevan.trafficwalesandroid.utils.NotificationHelper;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

/**
 * Used for Traffic Wales "Settings" screen
 *
 */
public class FragmentSettings extends Fragment {

    /**
     * Log tag shared by every message this fragment writes.
     */
    private static final String TAG = "FragmentSettings";

    /**
     * Kept as a field so the refresh dialog can relabel the button after a choice.
     */
    private Button mDataRefreshRateButton;
    private RadioGroup uploadSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // We need to retain the fragment across configuration changes
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_settings, container, false);

        final Button manageNotificationsButton = (Button) view.findViewById(R.id.fragment_settings_manage_notifications_button);
        mDataRefreshRateButton = (Button) view.findViewById(R.id.fragment_settings_refresh_rate_button);
        final Button aboutButton = (Button) view.findViewById(R.id.fragment_settings_about_button);
        final CheckBox delaysCheckBox = (CheckBox) view.findViewById(R.id.fragment_settings_journey_alerts);

        // App Settings - Data Refresh
        mDataRefreshRateButton.setText(getResources()
                .getStringArray(R.array.data_refresh_array)[PreferencesHelper.getDataRefreshRate(getActivity())]);

        // App Settings - Notifications
        manageNotificationsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), ActivityNotifications.class);
                startActivity(intent);
            }
        });

        // App Settings - Data Refresh Rate
        mDataRefreshRateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDataRefreshListDialog();
            }
        });

        // App Settings - About
        aboutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), ActivityAbout.class);
                startActivity(intent);
            }
        });

        // App Settings - Abnormal Delays
        delaysCheckBox.setChecked(PreferencesHelper.getShowAbnormalDelays(getActivity()));

        delaysCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the box's current state at once; there is no separate save step on this
                // screen.
                PreferencesHelper.setShowAbnormalDelays(getActivity(), delaysCheckBox.isChecked());
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register Receiver for Periodic Data REFRESH
        getActivity().registerReceiver(mPeriodicRefreshReceiver,
                new IntentFilter("uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister Receiver for Periodic Data REFRESH
        try {
            // Unregistering a receiver that is not registered throws, and onDetach also
            // unregisters, so the exception is ignored.
            getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (final Exception e) {
            // Do nothing...
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregister Receiver for Periodic Data REFRESH
        try {
            // Usually already unregistered in onPause; the throw from the second unregister is
            // ignored.
            getActivity().unregisterReceiver(mPeriodicRefreshReceiver);
        } catch (final Exception e) {
            // Do nothing...
        }
    }

    /**
     * Shows info about Data Collection purpose
     */
    private void showDataCollectionInfoDialog() {
        UiUtils.showGenericAlertDialog(getActivity(),
                R.string.app_name,
                R.string.dialog_data_collection_info_message);
    }

    // Data Refresh Rate
    private void showDataRefreshListDialog() {
        // Build Dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set Dialog title
        builder.setTitle(R.string.dialog_dat_refresh_title);

        // Dialog Listener for ListView-like options
        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set the value as Integer to be read by SharedPreferences
                switch (which) {
                    // The stored rate equals the list position, matching the index used to label
                    // the button in onCreateView.
                    case 0:
                        PreferencesHelper.setDataRefreshRate(getActivity(), Constants.DATA_REFRESH_1_MINUTE);
                        break;
                    case 1:
                        PreferencesHelper.setDataRefreshRate(getActivity(), Constants.DATA_REFRESH_2_MINUTES);
                        break;
                    case 2:
                        PreferencesHelper.setDataRefreshRate(getActivity(), Constants.DATA_REFRESH_5_MINUTES);
                        break;
                    case 3:
                        PreferencesHelper.setDataRefreshRate(getActivity(), Constants.DATA_REFRESH_10_MINUTES);
                        break;
                    default:
                        break;
                }
                // Display selected Refresh Rate
                mDataRefreshRateButton.setText(getResources()
                        .getStringArray(R.array.data_refresh_array)[which]);
                // Periodic Refresh
                NotificationHelper.cancelPeriodicRefresh(getActivity());
                // Cancelling first means that only the schedule for the new rate stays active.
                NotificationHelper.schedulePeriodicRefresh(getActivity());
                // Dismiss Dialog
                dialog.dismiss();
            }
        };

        // Set options
        builder.setItems(R.array.data_refresh_array, dialogListener);

        // Create and show Dialog
        builder.create().show();
    }

    private void cancelGPSNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // This id must be the same one used when the GPS notification was posted.
            notificationManager.cancel(GPSLoggerService.NOTIFICATION_ID);
        } catch (Exception e) {
            // Do nothing...
        }
    }

    /**
     * 9000 is the request code passed with the error dialog.
     */
    private void displayPlayServicesDialog(int errorCode) {
        // Get the error dialog from Google Play services
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
                getActivity(),
                9000);
        // If Google Play services can provide an error dialog
        if (errorDialog != null) {
            // Create a dialog for the error
            FragmentSOS.ErrorDialogFragment errorFragment =
                    new FragmentSOS.ErrorDialogFragment();
            // Set the dialog in the dialog fragment
            errorFragment.setDialog(errorDialog);
            // Show the error dialog in the dialog fragment
            errorFragment.show(getActivity().getSupportFragmentManager(),
                    "Traffic Wales");
        }
    }

    /**
     * Broadcast Receiver that listens for incoming Broadcasts indicating that the Periodic Refresh Handler
     * has missed a call to its runnable
     *
     */
    private BroadcastReceiver mPeriodicRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(TAG, "onReceive() - Refresh Data!!!");
            // Only records the missed refresh in preferences; this screen does not reload any data
            // itself.
            PreferencesHelper.setMissedPeriodicRefresh(getActivity(), true);
        }
    };
}
