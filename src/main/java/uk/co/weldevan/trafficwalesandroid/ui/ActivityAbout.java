/*
 * Shows FragmentAbout in the shared placeholder layout after applying the chosen language; if the
 * language change fails, it is logged and the screen still opens.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.os.Bundle;
import android.util.Log;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivityAbout extends ActivityBase {

    private static final String TAG = ActivityAbout.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        try {
            UiUtils.changeLanguage(this);
        } catch (Exception e) {
            Log.e(TAG, "Error:", e);
        }

        setTitle(R.string.title_about);

        setContentView(R.layout.fragment_placeholder);

        // Added only on first creation. After recreation the fragment manager restores the
        // fragment, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentAbout contentFragment = new FragmentAbout();
            getSupportFragmentManager().beginTransaction().add(R.id.content, contentFragment).commit();
        }
    }
}
