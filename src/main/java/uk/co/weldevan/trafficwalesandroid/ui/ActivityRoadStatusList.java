/*
 * Shows the road status list, whose content comes entirely from the activity_road_status_list
 * layout, after applying the saved language; a failure there is only logged.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.os.Bundle;
import android.util.Log;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivityRoadStatusList extends ActivityBase {

	private static final String TAG = ActivityRoadStatusList.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		try {
			UiUtils.changeLanguage(this);
		} catch (Exception e) {
			Log.e(TAG, "Error:", e);
		}

		setContentView(R.layout.activity_road_status_list);
	}
}
