/*
 * Hosts the contact screen: applies the saved language, sets the title and placeholder layout,
 * and adds a FragmentContactUs into R.id.content.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivityContactUs extends ActivityBase {

    private static final String TAG = ActivityContactUs.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Language errors are logged and ignored.
        try {
            UiUtils.changeLanguage(this);
        } catch (Exception e) {
            Log.e(TAG, "Error:", e);
        }

        // Set the title
        setTitle(R.string.title_contact_us);
        // Used FragmentPlaceholder to simplify
        setContentView(R.layout.fragment_placeholder);

        // Guarded so a recreated activity keeps the fragment the manager restored instead of
        // adding a second copy.
        if (savedInstanceState == null) {
            // Add Fragment into layout
            FragmentContactUs fragment = new FragmentContactUs();
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction().add(R.id.content, fragment).commit();
        }
    }
}
