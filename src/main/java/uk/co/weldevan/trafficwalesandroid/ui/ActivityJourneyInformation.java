/*
 * Shows one journey delay: the location's name, the delay's description and delay time, and the
 * icon for its impact. The Delay and its PredefinedLocation arrive as Serializable extras
 * "delay" and "location"; either may be missing when the caller found no match. Two buttons lead
 * on: the next hour predictions for the location, and the delay on the road status map.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.models.Delay;
import uk.co.weldevan.trafficwalesandroid.models.PredefinedLocation;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.ResourceHelper;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

public class ActivityJourneyInformation extends ActivityBase {

    private static final String TAG = ActivityJourneyInformation.class.getSimpleName();

    private Delay mDelay;
    private PredefinedLocation mLocation;
    /**
     * The location's name in the stored language, or null without a location.
     */
    private String mLocationName;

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

        mDelay = (Delay) getIntent().getSerializableExtra("delay");
        mLocation = (PredefinedLocation) getIntent().getSerializableExtra("location");
        // With neither there is nothing to show.
        if (mDelay == null && mLocation == null) {
            Log.e(TAG, "No delay or location given");
            finish();
            return;
        }

        setTitle(R.string.title_journey_information);
        setContentView(R.layout.activity_journey_information);

        // Any locale other than "en" takes the Welsh fields, as elsewhere in the app.
        boolean isEn = PreferencesHelper.getCurrentLocale(this).equals("en");

        if (mLocation != null) {
            mLocationName = isEn ? mLocation.getNameEng() : mLocation.getNameWel();
            TextView locationView = (TextView) findViewById(R.id.activity_journey_information_location);
            locationView.setText(mLocationName);
        }

        Button nextHourButton = (Button) findViewById(R.id.activity_journey_information_next_hour_button);
        Button mapButton = (Button) findViewById(R.id.activity_journey_information_map_button);

        if (mDelay != null) {
            TextView descriptionView = (TextView) findViewById(R.id.activity_journey_information_description);
            descriptionView.setText(isEn ? mDelay.getDescriptionEng() : mDelay.getDescriptionWel());
            // Same wording as the delay marker on the road status map.
            TextView delayView = (TextView) findViewById(R.id.activity_journey_information_delay);
            delayView.setText(getString(R.string.delay_of) + Math.abs(mDelay.getDelayTime())
                    + getString(R.string.seconds));

            if (mDelay.getImpactOnTraffic() != null) {
                ImageView iconView = (ImageView) findViewById(R.id.activity_journey_information_icon);
                iconView.setImageResource(ResourceHelper.getDrawableResourceForIncident("Delay",
                        mDelay.getImpactOnTraffic()));

                // The next hour screen needs the impact for its icon.
                nextHourButton.setVisibility(View.VISIBLE);
                nextHourButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNextHour();
                    }
                });
            }

            // The map needs both: the marker stands at the location and shows the delay.
            if (mLocation != null) {
                mapButton.setVisibility(View.VISIBLE);
                mapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOnMap();
                    }
                });
            }
        }
    }

    private void showNextHour() {
        Intent intent = new Intent(this, ActivityNextHour.class);
        // A delay's reference is the id of its location, so it stands in when there is no
        // location.
        intent.putExtra("id", mLocation != null ? mLocation.getLocationId() : mDelay.getReference());
        intent.putExtra("location", mLocationName);
        intent.putExtra("impactOnTraffic", mDelay.getImpactOnTraffic());
        startActivity(intent);
    }

    private void showOnMap() {
        Intent intent = new Intent(this, ActivityRoadStatusMap.class);
        intent.putExtra("showDelay", true);
        intent.putExtra("delay", mDelay);
        intent.putExtra("location", mLocation);
        startActivity(intent);
    }
}
