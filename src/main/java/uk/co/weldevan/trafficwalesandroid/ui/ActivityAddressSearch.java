/*
 * Shows FragmentAddressSearch in the placeholder layout after applying the chosen language, and
 * passes the launching intent's extras to the fragment.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.os.Bundle;
import android.util.Log;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivityAddressSearch extends ActivityBase {

    private static final String TAG = ActivityAddressSearch.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        try {
            UiUtils.changeLanguage(this);
        } catch (Exception e) {
            Log.e(TAG, "Error:", e);
        }

        setTitle(R.string.title_address_search);

        setContentView(R.layout.fragment_placeholder);

        if (savedInstanceState == null) {
            FragmentAddressSearch contentFragment = new FragmentAddressSearch();
            // The intent's extras become the fragment's arguments as they are; a null bundle means
            // no arguments.
            contentFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content, contentFragment).commit();
        }
    }
}
