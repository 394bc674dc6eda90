/*
 * Shows a filter dialog for road status items, reusing the alerts filter layout and adding a CCTV
 * checkbox whose availability is set by a fragment argument read in onCreate. Checkboxes start
 * from the road status preferences, except delays and abnormal delays, which read and write the
 * same traffic alert preferences the alerts dialog uses, so changing them here changes them there
 * too. All on and All off alter the view only; Apply saves every box, broadcasts a road filter
 * change action and dismisses, and Cancel dismisses without saving.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

public class DialogFragmentFilterRoadStatus extends DialogFragment {

    private static final String TAG = DialogFragmentFilterRoadStatus.class.getSimpleName();

    /**
     * Whether the user may change the CCTV box; set in onCreate before onCreateDialog reads it
     * through initViews and the button handlers.
     */
    private boolean mEnableCCTV = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Determine whether to enable CCTV filter
        Bundle args = getArguments();
        // With arguments present but no enableCCTV key the default is true; with no arguments at
        // all CCTV is locked. For example, a fragment given an empty Bundle enables CCTV, while
        // one never given arguments does not.
        if (args != null) {
            mEnableCCTV = args.getBoolean("enableCCTV", true);
        } else {
            mEnableCCTV = false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_filter_alerts, null, false);
        builder.setView(view);

        initViews(view);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private void initViews(View view) {

        Button allOnButton = (Button) view.findViewById(R.id.dialog_fragment_filter_alerts_all_on_button);
        Button allOffButton = (Button) view.findViewById(R.id.dialog_fragment_filter_alerts_all_off_button);
        Button applyButton = (Button) view.findViewById(R.id.dialog_fragment_filter_alerts_apply_button);
        Button cancelButton = (Button) view.findViewById(R.id.dialog_fragment_filter_alerts_cancel_button);

        // Set default filter status
        final CheckBox cctvCheckBox = (CheckBox) view.findViewById(R.id.dialog_fragment_filter_alerts_cctv_checkbox);
        final CheckBox incidentsCheckBox = (CheckBox) view.findViewById(R.id.dialog_fragment_filter_alerts_incidents_checkbox);
        final CheckBox roadworksCheckBox = (CheckBox) view.findViewById(R.id.dialog_fragment_filter_alerts_roadworks_checkbox);
        final CheckBox eventsCheckBox = (CheckBox) view.findViewById(R.id.dialog_fragment_filter_alerts_events_checkbox);
        final CheckBox delaysCheckBox = (CheckBox) view.findViewById(R.id.dialog_fragment_filter_alerts_delays_checkbox);
        final CheckBox abnormalDelaysCheckBox = (CheckBox) view.findViewById(R.id.fragment_settings_journey_alerts);

        boolean cctv = PreferencesHelper.getRoadStatusCCTV(getActivity());
        boolean incidents = PreferencesHelper.getRoadStatusIncidents(getActivity());
        boolean roadworks = PreferencesHelper.getRoadStatusRoadworks(getActivity());
        boolean events = PreferencesHelper.getRoadStatusEvents(getActivity());
        // Delays come from the traffic alert preference, not a road status one.
        boolean delays = PreferencesHelper.getTrafficAlertsDelays(getActivity());
        boolean abnormalDelays = PreferencesHelper.getShowAbnormalDelays(getActivity());

        // When CCTV is disabled the box is shown ticked and cannot be toggled, so CCTV appears as
        // always included.
        if (mEnableCCTV) {
            cctvCheckBox.setChecked(cctv);
            cctvCheckBox.setEnabled(true);
            cctvCheckBox.setClickable(true);
        } else {
            cctvCheckBox.setChecked(true);
            cctvCheckBox.setEnabled(false);
            cctvCheckBox.setClickable(false);
        }

        incidentsCheckBox.setChecked(incidents);
        roadworksCheckBox.setChecked(roadworks);
        eventsCheckBox.setChecked(events);
        delaysCheckBox.setChecked(delays);
        abnormalDelaysCheckBox.setChecked(abnormalDelays);

        allOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // CCTV follows All on and All off only while enabled; otherwise it stays locked
                // ticked.
                if (mEnableCCTV) {
                    cctvCheckBox.setChecked(true);
                }

                incidentsCheckBox.setChecked(true);
                roadworksCheckBox.setChecked(true);
                eventsCheckBox.setChecked(true);
                delaysCheckBox.setChecked(true);
            }
        });

        allOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mEnableCCTV) {
                    cctvCheckBox.setChecked(false);
                }

                incidentsCheckBox.setChecked(false);
                roadworksCheckBox.setChecked(false);
                eventsCheckBox.setChecked(false);
                delaysCheckBox.setChecked(false);
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean abnormalDelay = abnormalDelaysCheckBox.isChecked();

                // Save filter preferences
                PreferencesHelper.setRoadStatusCCTV(getActivity(), cctvCheckBox.isChecked());
                PreferencesHelper.setRoadStatusIncidents(getActivity(), incidentsCheckBox.isChecked());
                PreferencesHelper.setRoadStatusRoadworks(getActivity(), roadworksCheckBox.isChecked());
                PreferencesHelper.setRoadStatusEvents(getActivity(), eventsCheckBox.isChecked());
                // These two writes go to the shared traffic alert keys, so they also affect what
                // the alerts filter dialog shows.
                PreferencesHelper.setTrafficAlertsDelays(getActivity(), delaysCheckBox.isChecked());
                PreferencesHelper.setShowAbnormalDelays(getActivity(), abnormalDelay);

                // Sent after all six setters; only receivers registered for the road filter action
                // react.
                broadcastFilterPreferencesChanged();
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discards any changes made in the view.
                dismiss();
            }
        });
    }

    // Broadcast to say filter preferences have been changed
    private void broadcastFilterPreferencesChanged() {
        Intent i = new Intent("uk.co.weldevan.trafficwalesandroid.common.BROADCAST_FILTER_ROAD_PREFS_CHANGED");
        getActivity().sendBroadcast(i);
    }
}
