/*
 * Hosts the settings screen: applies the saved language, sets the title and adds a
 * FragmentSettings to the placeholder layout; unlike the journey screens, no intent extras are
 * passed on.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivitySettings extends ActivityBase {

	private static final String TAG = ActivitySettings.class.getSimpleName();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// A language change failure is logged and the screen still opens.
		try {
			UiUtils.changeLanguage(ActivitySettings.this);
		} catch (Exception e) {
			Log.e(TAG, "Error:", e);
		}

		// Set title
		setTitle(R.string.title_settings);

		// Use FragmentPlaceholder to simplify actionBar
		setContentView(R.layout.fragment_placeholder);

		// Only when not restoring, so recreation keeps a single fragment.
		if (savedInstanceState == null) {
			// Add Fragment
			FragmentSettings fragment = new FragmentSettings();

			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(R.id.content, fragment).commit();
		}
	}
}
