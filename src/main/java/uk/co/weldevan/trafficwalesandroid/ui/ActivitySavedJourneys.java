/*
 * Hosts the saved journeys screen, applying the saved language and title before placing a
 * FragmentSavedJourneys in the placeholder layout with the intent's extras as its arguments.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivitySavedJourneys extends ActivityBase {

	private static final String TAG = ActivitySavedJourneys.class.getSimpleName();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// Any exception from the language change is logged and the screen carries on.
		try {
			UiUtils.changeLanguage(ActivitySavedJourneys.this);
		} catch (Exception e) {
			Log.e(TAG, "Error:", e);
		}
		
		// Set title
		setTitle(R.string.title_saved_journeys);

		// Use FragmentPlaceholder to simplify actionBar
		setContentView(R.layout.fragment_placeholder);

		// First creation only; on recreation the fragment manager brings back the fragment with
		// its arguments, so adding again would duplicate it.
		if (savedInstanceState == null) {
			// Add Fragment
			FragmentSavedJourneys fragment = new FragmentSavedJourneys();
			// Get Extras from Intent
			Bundle intentExtras = getIntent().getExtras();
			// Null extras leave the fragment without arguments.
			fragment.setArguments(intentExtras);

			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(R.id.content, fragment).commit();
		}
	}
}
