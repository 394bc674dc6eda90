/*
 * Shows FragmentAdvisoryInformation in the placeholder layout after applying the chosen language,
 * and hands the launching intent's extras to the fragment as its arguments.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.os.Bundle;
import android.util.Log;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivityAdvisoryInformation extends ActivityBase {

    private static final String TAG = ActivityAdvisoryInformation.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        try {
            UiUtils.changeLanguage(this);
        } catch (Exception e) {
            Log.e(TAG, "Error:", e);
        }

        setTitle(R.string.title_advisory_info);

        setContentView(R.layout.fragment_placeholder);

        // Skipped on recreation, when the fragment manager restores the existing fragment, which
        // avoids a duplicate.
        if (savedInstanceState == null) {
            FragmentAdvisoryInformation contentFragment = new FragmentAdvisoryInformation();
            contentFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content, contentFragment).commit();
        }
    }
}
