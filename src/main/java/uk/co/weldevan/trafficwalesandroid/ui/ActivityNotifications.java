/*
 * Hosts the notifications screen: it applies the saved language, sets the title and placeholder
 * layout, and on first creation adds a FragmentNotifications into R.id.content.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivityNotifications extends ActivityBase {

	private static final String TAG = ActivityNotifications.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		try {
			UiUtils.changeLanguage(this);
		} catch (Exception e) {
			Log.e(TAG, "Error:", e);
		}

		// Set the title
		setTitle(R.string.title_notifications);
		// Used FragmentPlaceholder to simplify
		setContentView(R.layout.fragment_placeholder);

		// Skipped on recreation because the fragment manager restores the earlier fragment itself,
		// and adding again would stack a duplicate.
		if (savedInstanceState == null) {
			// Add Fragment into layout
			FragmentNotifications fragment = new FragmentNotifications();
			FragmentManager manager = getSupportFragmentManager();
			manager.beginTransaction().add(R.id.content, fragment).commit();
		}
	}
}
