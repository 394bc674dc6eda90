/*
 * The SOS screen's zoom: shows the current road and marker post, latitude and longitude in large
 * text, from what the SOS screen last stored in CachedData.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.text.NumberFormat;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivityLocationDetails extends ActivityBase {

    private static final String TAG = ActivityLocationDetails.class.getSimpleName();

    private TextView mRoadView;
    private TextView mMarkerPostView;
    private TextView mLatitudeView;
    private TextView mLongitudeView;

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

        setTitle(R.string.title_location_details);
        setContentView(R.layout.activity_location_details);

        mRoadView = (TextView) findViewById(R.id.activity_location_details_road);
        mMarkerPostView = (TextView) findViewById(R.id.activity_location_details_marker_post);
        mLatitudeView = (TextView) findViewById(R.id.activity_location_details_latitude);
        mLongitudeView = (TextView) findViewById(R.id.activity_location_details_longitude);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so the values follow what the SOS screen has found since.
        CachedData cachedData = CachedData.getInstance();
        String notAvailable = getString(R.string.not_available);

        String road = cachedData.getCurrentRoad();
        String major = cachedData.getMajorMarker();
        String minor = cachedData.getMinorMarker();
        // As on the SOS screen, any empty part means no marker post was found within range.
        if (TextUtils.isEmpty(road) || TextUtils.isEmpty(major) || TextUtils.isEmpty(minor)) {
            mRoadView.setText(getString(R.string.location_details_road, notAvailable));
            mMarkerPostView.setText(getString(R.string.location_details_marker_post, notAvailable));
        } else {
            mRoadView.setText(getString(R.string.location_details_road, road));
            mMarkerPostView.setText(getString(R.string.location_details_marker_post,
                    major + "/" + minor));
        }

        Double lat = cachedData.getCachedLat();
        Double lon = cachedData.getCachedLon();
        // 0,0 is the "no fix yet" value, as on the SOS screen.
        if (lat == 0 && lon == 0) {
            mLatitudeView.setText(getString(R.string.location_details_latitude, notAvailable));
            mLongitudeView.setText(getString(R.string.location_details_longitude, notAvailable));
        } else {
            // Up to six fraction digits, as on the SOS screen.
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(6);
            mLatitudeView.setText(getString(R.string.location_details_latitude, formatter.format(lat)));
            mLongitudeView.setText(getString(R.string.location_details_longitude, formatter.format(lon)));
        }
    }
}
