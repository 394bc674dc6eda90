/*
 * Shows a filter dialog for route status items using the same layout as the alerts filter.
 * Incidents, roadworks and events are read from and written to route status preferences, while
 * delays and abnormal delays use the shared traffic alert preferences, so changes to those two
 * also show in the other filter dialogs. The layout's CCTV box is unticked on open and never read,
 * and All on and All off skip it along with abnormal delays. Apply saves five values, broadcasts a
 * route filter change action and dismisses; Cancel only dismisses.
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

public class DialogFragmentFilterRouteStatus extends DialogFragment {

    private static final String TAG = DialogFragmentFilterRouteStatus.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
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

        boolean incidents = PreferencesHelper.getRouteStatusIncidents(getActivity());
        boolean roadworks = PreferencesHelper.getRouteStatusRoadworks(getActivity());
        boolean events = PreferencesHelper.getRouteStatusEvents(getActivity());
        // Delays and abnormal delays come from the traffic alert preferences shared with the other
        // filter dialogs.
        boolean delays = PreferencesHelper.getTrafficAlertsDelays(getActivity());
        boolean abnormalDelays = PreferencesHelper.getShowAbnormalDelays(getActivity());

        // Set unticked on every open rather than loaded from a stored value.
        cctvCheckBox.setChecked(false);
        incidentsCheckBox.setChecked(incidents);
        roadworksCheckBox.setChecked(roadworks);
        eventsCheckBox.setChecked(events);
        delaysCheckBox.setChecked(delays);
        abnormalDelaysCheckBox.setChecked(abnormalDelays);

        allOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the four category boxes change; nothing is saved until Apply.
                incidentsCheckBox.setChecked(true);
                roadworksCheckBox.setChecked(true);
                eventsCheckBox.setChecked(true);
                delaysCheckBox.setChecked(true);
            }
        });

        allOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                incidentsCheckBox.setChecked(false);
                roadworksCheckBox.setChecked(false);
                eventsCheckBox.setChecked(false);
                delaysCheckBox.setChecked(false);
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so the saved value reflects the box as the user left it.
                boolean abnormalDelay = abnormalDelaysCheckBox.isChecked();

                // Save filter preferences
                PreferencesHelper.setRouteStatusIncidents(getActivity(), incidentsCheckBox.isChecked());
                PreferencesHelper.setRouteStatusRoadworks(getActivity(), roadworksCheckBox.isChecked());
                PreferencesHelper.setRouteStatusEvents(getActivity(), eventsCheckBox.isChecked());
                // Writes to the shared traffic alerts delays key, not a route status one.
                PreferencesHelper.setTrafficAlertsDelays(getActivity(), delaysCheckBox.isChecked());
                PreferencesHelper.setShowAbnormalDelays(getActivity(), abnormalDelay);

                // The route filter action differs from the alerts and road actions, so only
                // receivers registered for it react.
                broadcastFilterPreferencesChanged();
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discards unsaved changes made in the view.
                dismiss();
            }
        });
    }

    // Broadcast to say filter preferences have been changed
    private void broadcastFilterPreferencesChanged() {
        Intent i = new Intent("uk.co.weldevan.trafficwalesandroid.common.BROADCAST_FILTER_ROUTE_PREFS_CHANGED");
        getActivity().sendBroadcast(i);
    }
}
