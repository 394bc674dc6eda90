/*
 * Shows a splash layout for two seconds and then a dialog where the user picks English or Welsh;
 * the choice is saved to preferences as soon as a radio button changes. Pressing OK opens the home
 * activity if location permission is already granted, and otherwise shows the permission popup,
 * whose granted and denied outcomes both open home as well. Cancelling the dialog also opens home.
 * Two static flags track whether the timer has been posted and whether it has fired, so a
 * recreated activity shows the dialog again rather than restarting the timer; onDestroy clears
 * both flags and any pending timer.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

/**
 * Splash Screen that displays for the duration of SPLASH_DELAY before the language dialog is shown
 *
 */
public class FragmentSplash extends BaseFragment {

    /**
     * Delay in milliseconds passed to postDelayed: 2000 ms is two seconds.
     */
    private static final int SPLASH_DELAY = 2000;

    private static final String TAG = FragmentSplash.class.getSimpleName();

    /**
     * Static, so it outlives this instance and activity recreation; set when the timer fires and
     * read by onActivityCreated to show the dialog again.
     */
    private static boolean sHasFinished = false;
    /**
     * Set when the timer is posted, so a later onCreate while the timer is still pending does not
     * post a second one.
     */
    private static boolean sHasRunTimer = false;

    /**
     * A Handler built with no arguments uses the looper of the thread that creates the fragment,
     * so the posted runnable runs on that thread.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        PreferencesHelper.setHasShownGPSDisabledDialog(getActivity(), false);

        //If we've already finished then onActivityCreated shows the Language Dialog
        if (!sHasFinished && !sHasRunTimer) {
            // Set before posting, so re-entering onCreate cannot schedule the timer twice.
            sHasRunTimer = true;
            //Otherwise timeout
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Set before the dialog is shown, so an activity recreated after this point
                    // shows the dialog from onActivityCreated.
                    sHasFinished = true;
                    // The timer is cancelled in onDestroy; any error showing the dialog is logged
                    // instead of crashing.
                    try {
                        showLanguageDialog();
                    }catch (Exception e) {
                        Log.e(TAG, "Error:", e);
                    }
                }
            }, SPLASH_DELAY);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs for each new activity, also when a rotation recreates it and this retained instance
        // skips onCreate, so the dialog that went with the old activity is shown again.
        if (sHasFinished) {
            showLanguageDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A timer still pending would set the flags again after they are cleared below.
        mHandler.removeCallbacksAndMessages(null);

        sHasRunTimer = false;
        sHasFinished = false;
    }

    /**
     * Show the Home Screen
     */
    private void showHome(){
        // Once the activity is finishing nothing is started, so a second call after the first has
        // finished the activity does not open another home screen.
        if (!getActivity().isFinishing()) {
            //Show the Home Screen
            startActivity(new Intent(getActivity(), ActivityHome.class));
            // Finishing the splash activity takes it off the back stack.
            getActivity().finish();
        }
    }

    /**
     * Builds a new dialog on every call and keeps no reference to it; the language choice is read
     * from and written to preferences instead of being held here.
     */
    public void showLanguageDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        alertDialogBuilder.setTitle(R.string.choose_language);
        // Inflated with no parent because the dialog builder attaches the view itself.
        View layout =  layoutInflater.inflate(R.layout.custom_dialog_title, null);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If permission is missing, the popup's result arrives in handlePermissionGranted
                // or handlePermissionDenied, and both of these open home.
                if(checkLocationPermission()) {
                    showHome();
                } else {
                    showPermissionsPopup();
                }
            }
        });

        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                showHome();
            }
        });

        RadioGroup languageGroup = (RadioGroup) layout.findViewById(R.id.language_switch);

        String currentLocale = PreferencesHelper.getCurrentLocale(getActivity());
        // Only the Welsh button is checked in code; any other stored value leaves the group as it
        // was inflated.
        if("wl".equals(currentLocale)){
            RadioButton radioButton = (RadioButton)languageGroup.findViewById(R.id.welshRadio);
            radioButton.setChecked(true);
        }

        // Added after the stored choice has been applied, so checking the Welsh button above does
        // not write the preference back.
        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each change is saved immediately, so a choice is kept even if the dialog is then
                // cancelled rather than confirmed.
                if(checkedId == R.id.englishRadio){
                    PreferencesHelper.setCurrentLocale(FragmentSplash.this.getActivity(), "en");
                } else if(checkedId == R.id.welshRadio){
                    PreferencesHelper.setCurrentLocale(FragmentSplash.this.getActivity(), "wl");
                }
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    @Override
    public void handlePermissionGranted() {
        showHome();
    }

    @Override
    public void handlePermissionDenied() {
        showHome();
    }

    @Override
    public int getPermissionTextResource() {
        // Text shown in the permission popup raised from the dialog's OK button.
        return R.string.permissions_rationale_home;
    }
}
