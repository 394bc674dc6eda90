/*
 * Hosts the route status screen: after applying the saved language and setting the title, it
 * places a FragmentRouteStatusList in the placeholder layout and forwards the launching intent's
 * extras to it as arguments.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivityRouteStatusList extends ActivityBase {
	
	private static final String TAG = ActivityRouteStatusList.class.getSimpleName();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		
		try {
			UiUtils.changeLanguage(ActivityRouteStatusList.this);
		} catch (Exception e) {
			Log.e(TAG, "Error:", e);
		}
		
		// Set title
		setTitle(R.string.title_my_journey);
		// Used FragmentPlaceholder to simplify actionBar

		setContentView(R.layout.fragment_placeholder);

		// Only on first creation; after recreation the restored fragment keeps its earlier
		// arguments.
		if (savedInstanceState == null) {
			// Add Fragment
			FragmentRouteStatusList fragment = new FragmentRouteStatusList();
			// Get Extras from Intent
			Bundle intentExtras = getIntent().getExtras();
			// getExtras returns null when the intent carries none, so the fragment then gets no
			// arguments.
			fragment.setArguments(intentExtras);

			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(R.id.content, fragment).commit();
		}
	}
}
