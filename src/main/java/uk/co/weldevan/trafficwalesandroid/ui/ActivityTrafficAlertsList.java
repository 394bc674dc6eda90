/*
 * Hosts the traffic alerts screen: applies the saved language, sets the title and adds a
 * FragmentTrafficAlertsList into R.id.content of the placeholder layout, without passing any
 * intent extras.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivityTrafficAlertsList extends ActivityBase {

	private static final String TAG = ActivityTrafficAlertsList.class.getSimpleName();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// Language errors are logged so the list still opens.
		try {
			UiUtils.changeLanguage(ActivityTrafficAlertsList.this);
		} catch (Exception e) {
			Log.e(TAG, "Error:", e);
		}
		
		// Set title
		setTitle(R.string.title_traffic_alerts);
		// Used FragmentPlaceholder to simplify actionBar

		setContentView(R.layout.fragment_placeholder);

		// Only on first creation, since the fragment manager restores the fragment after
		// recreation and a second add would duplicate it.
		if (savedInstanceState == null) {
			// Add Fragment
			FragmentTrafficAlertsList fragment = new FragmentTrafficAlertsList();

			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(R.id.content, fragment).commit();
		}
	}
}
