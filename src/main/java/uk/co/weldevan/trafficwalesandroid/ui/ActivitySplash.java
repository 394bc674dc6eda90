/*
 * Launch screen: starts Crashlytics, makes sure a locale is stored, and exits at once when the
 * activity is merely brought to the front. Otherwise it bumps the run counter while the prompt
 * preference is on, reads the data collection preference and shows a FragmentSplash in the
 * placeholder layout. It extends ActionBarActivity directly, so no saved-language change is
 * applied here.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

/**
 * Displays a splash screen.
 */
public class ActivitySplash extends ActionBarActivity {

	private static final String TAG = ActivitySplash.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		// Start Crashlytics
		Crashlytics.start(this);

		// Set current locale, defaulting to English
		if (PreferencesHelper.getCurrentLocale(this) == null) {
			PreferencesHelper.setCurrentLocale(this, "en");
		}

		if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			// If this activity was brought to the front, skip the splash (it's
			// already getting displayed).
			this.finish();
			return;
		}

		// Count the runs while the prompt is still enabled
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (sharedPreferences.getBoolean("showPrompt", true)) {
			int numberOfRuns = sharedPreferences.getInt("runCount", 1);
			// The compound assignment yields the incremented value: with no stored count the
			// default 1 is read and 2 is written, and later launches add one each. The count only
			// moves while showPrompt is true.
			sharedPreferences.edit().putInt("runCount", numberOfRuns += 1).commit();
		}

		// Get the Data Collection Agreement no matter how many times
		PreferencesHelper.getDataCollection(getApplicationContext());

		// Set layout.
		// Used FragmentPlaceholder to simplify ActionBar
		setContentView(R.layout.fragment_placeholder);

		if (savedInstanceState == null) {
			FragmentSplash fragment = new FragmentSplash();
			FragmentManager manager = getSupportFragmentManager();
			manager.beginTransaction().add(R.id.content, fragment).commit();
		}
	}
}
