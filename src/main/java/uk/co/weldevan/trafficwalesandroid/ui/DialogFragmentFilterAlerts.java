/*
 * Shows a full-screen dialog of checkboxes that lets the user choose which kinds of traffic alert
 * to show, loading each box from PreferencesHelper when the dialog is built. All on and All off
 * change only the four category boxes in the view, not the abnormal delays box, and nothing is
 * stored until Apply is pressed. Apply writes all five box states back to preferences, sends a
 * broadcast so listeners can react, then dismisses; Cancel dismisses and leaves stored preferences
 * as they were.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

public class DialogFragmentFilterAlerts extends DialogFragment {

    private static final String TAG = DialogFragmentFilterAlerts.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built from a custom view rather than builder messages or buttons, so every
        // control and its listener comes from initViews.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_filter_alerts, null, false);
        builder.setView(view);

        // Fills the checkboxes from preferences and attaches the button listeners on the same view
        // passed to setView.
        initViews(view);
        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        // FLAG_FULLSCREEN is passed as both value and mask, so only that window flag is changed
        // and the dialog window is shown full screen.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return dialog;
    }

    private void initViews(View view) {

        Button allOnButton = (Button) view.findViewById(R.id.dialog_fragment_filter_alerts_all_on_button);
        Button allOffButton = (Button) view.findViewById(R.id.dialog_fragment_filter_alerts_all_off_button);
        Button applyButton = (Button) view.findViewById(R.id.dialog_fragment_filter_alerts_apply_button);
        Button cancelButton = (Button) view.findViewById(R.id.dialog_fragment_filter_alerts_cancel_button);

        // Set default filter status
        final CheckBox incidentsCheckBox = (CheckBox) view.findViewById(R.id.dialog_fragment_filter_alerts_incidents_checkbox);
        final CheckBox roadworksCheckBox = (CheckBox) view.findViewById(R.id.dialog_fragment_filter_alerts_roadworks_checkbox);
        final CheckBox eventsCheckBox = (CheckBox) view.findViewById(R.id.dialog_fragment_filter_alerts_events_checkbox);
        final CheckBox delaysCheckBox = (CheckBox) view.findViewById(R.id.dialog_fragment_filter_alerts_delays_checkbox);
        // Looked up under its own id; it is left out of the All on and All off handlers, so it
        // changes only when tapped directly.
        final CheckBox abnormalDelaysCheckBox = (CheckBox) view.findViewById(R.id.fragment_settings_journey_alerts);

        // Each box starts from the stored value, so reopening the dialog shows the last applied
        // state rather than any unsaved taps.
        boolean incidents = PreferencesHelper.getTrafficAlertsIncidents(getActivity());
        boolean roadworks = PreferencesHelper.getTrafficAlertsRoadworks(getActivity());
        boolean events = PreferencesHelper.getTrafficAlertsEvents(getActivity());
        boolean delays = PreferencesHelper.getTrafficAlertsDelays(getActivity());
        boolean abnormalDelays = PreferencesHelper.getShowAbnormalDelays(getActivity());

        incidentsCheckBox.setChecked(incidents);
        roadworksCheckBox.setChecked(roadworks);
        eventsCheckBox.setChecked(events);
        delaysCheckBox.setChecked(delays);
        abnormalDelaysCheckBox.setChecked(abnormalDelays);

        // Changes only the view; preferences stay untouched until Apply.
        allOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // All boxes are read at click time, so whatever the user tapped or set with All on
                // or All off since opening is what gets saved.
                boolean showAbnormalDelays = abnormalDelaysCheckBox.isChecked();

                // Save filter preferences
                PreferencesHelper.setTrafficAlertsIncidents(getActivity(), incidentsCheckBox.isChecked());
                PreferencesHelper.setTrafficAlertsRoadworks(getActivity(), roadworksCheckBox.isChecked());
                PreferencesHelper.setTrafficAlertsEvents(getActivity(), eventsCheckBox.isChecked());
                PreferencesHelper.setTrafficAlertsDelays(getActivity(), delaysCheckBox.isChecked());
                PreferencesHelper.setShowAbnormalDelays(getActivity(), showAbnormalDelays);

                // Sent only after all five setters have been called, then the dialog closes.
                broadcastFilterPreferencesChanged();
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without writing, so changes made in the view are discarded.
                dismiss();
            }
        });
    }

    // Broadcast to say filter preferences have been changed
    private void broadcastFilterPreferencesChanged() {
        // The action string must match a receiver's intent filter exactly; the road and route
        // filter dialogs send different actions.
        Intent i = new Intent("uk.co.weldevan.trafficwalesandroid.common.BROADCAST_FILTER_TRAFFIC_PREFS_CHANGED");
        getActivity().sendBroadcast(i);
    }
}
