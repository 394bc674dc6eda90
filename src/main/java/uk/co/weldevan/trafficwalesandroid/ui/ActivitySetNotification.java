/*
 * Hosts the screen for setting a notification: it applies the saved language, sets the
 * notifications title and adds a FragmentSetNotification to the placeholder layout, passing along
 * whatever extras launched the activity.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivitySetNotification extends ActivityBase {

	private static final String TAG = ActivitySetNotification.class.getSimpleName();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		try {
			UiUtils.changeLanguage(ActivitySetNotification.this);
		} catch (Exception e) {
			Log.e(TAG, "Error:", e);
		}

		// Set title
		setTitle(R.string.title_notifications);

		// Use FragmentPlaceholder to simplify actionBar
		setContentView(R.layout.fragment_placeholder);

		// Skipped when restoring from saved state, since the restored fragment already holds its
		// arguments and a second add would duplicate it.
		if (savedInstanceState == null) {
			// Add Fragment
			FragmentSetNotification fragment = new FragmentSetNotification();

			// Get Extras from Intent
			Bundle intentExtras = getIntent().getExtras();
			// A launch with no extras gives null here, and the fragment starts without arguments.
			fragment.setArguments(intentExtras);

			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(R.id.content, fragment).commit();
		}
	}
}
