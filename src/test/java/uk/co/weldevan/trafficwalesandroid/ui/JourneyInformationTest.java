/*
 * Drives the journey information screen from the intent that a tapped delay row in the alerts list
 * starts, and checks its location, description, delay text and icon. It then follows the screen's
 * two buttons. The map must show one marker, at the location's from-point. The next-hour screen
 * must list four departures a quarter-hour apart. A second test starts the next-hour screen for an
 * id with no predictions and waits until its times block is hidden.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import uk.co.weldevan.trafficwalesandroid.AppTestCase;
import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.models.Delay;
import uk.co.weldevan.trafficwalesandroid.models.PredefinedLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.weldevan.trafficwalesandroid.ui.TrafficAlertsListTest.DELAY_101;
import static uk.co.weldevan.trafficwalesandroid.ui.TrafficAlertsListTest.icon;

/** J7 journey (delay) information from the alerts list's delay row, and J8 its next hour. */
public class JourneyInformationTest extends AppTestCase {

	@Test
	public void showsTheDelayAndOpensNextHourAndMap() throws Exception {
		giveLocation(51.55, -3.2);
		ActivityTrafficAlertsList list = TrafficAlertsListTest.openAlerts();
		// The intent the list row starts is reused as it is, so the extras read below are exactly
		// the ones the list sets.
		Intent intent = TrafficAlertsListTest.tap(list, DELAY_101);
		Delay delay = (Delay) intent.getSerializableExtra("delay");
		PredefinedLocation location = (PredefinedLocation) intent.getSerializableExtra("location");
		// setup() takes the activity through create, start and resume, so its views are filled
		// before the test reads them.
		ActivityJourneyInformation journey = Robolectric.buildActivity(ActivityJourneyInformation.class, intent).setup().get();
		View root = journey.getWindow().getDecorView();

		assertEquals(DELAY_101, text(root, R.id.activity_journey_information_location));
		assertTrue(text(root, R.id.activity_journey_information_description).startsWith("Delays of about "));
		// The expected text is built from the delay's own seconds, so it holds whatever value the
		// feed carries.
		assertEquals("Delay of " + delay.getDelayTime() + " seconds", text(root, R.id.activity_journey_information_delay));
		assertEquals(R.drawable.red_car, icon(root, R.id.activity_journey_information_icon));

		root.findViewById(R.id.activity_journey_information_map_button).performClick();
		Intent mapIntent = shadowOf(journey).getNextStartedActivity();
		// The default is false, so the assertion fails if the map intent carries no showDelay
		// extra at all.
		assertTrue(mapIntent.getBooleanExtra("showDelay", false));
		ActivityRoadStatusMap map = Robolectric.buildActivity(ActivityRoadStatusMap.class, mapIntent).setup().get();
		List<Marker> markers = map(map).getMarkers();
		// With showDelay set, the map must draw exactly one marker, at the location's from-point
		// and titled with the delay text.
		assertEquals(1, markers.size());
		assertEquals(location.getFromLat(), markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(location.getFromLng(), markers.get(0).getPosition().longitude, 1e-9);
		assertEquals("Delay of " + delay.getDelayTime() + " seconds", markers.get(0).getTitle());

		root.findViewById(R.id.activity_journey_information_next_hour_button).performClick();
		ActivityNextHour nextHour = Robolectric.buildActivity(ActivityNextHour.class,
				shadowOf(journey).getNextStartedActivity()).setup().get();
		final View hour = nextHour.getWindow().getDecorView();
		assertEquals(DELAY_101, text(hour, R.id.activity_journey_information_location));
		assertEquals(R.drawable.red_car, icon(hour, R.id.activity_journey_information_icon));
		// The predictions fill in later, so the test waits on the last row's time before checking
		// any of the four rows.
		idleUntil(() -> text(hour, R.id.delay4).length() > 0);
		// Four departures a quarter of an hour apart, each with its journey time in minutes.
		int[] departing = {R.id.departing1, R.id.departing2, R.id.departing3, R.id.departing4};
		int[] times = {R.id.delay1, R.id.delay2, R.id.delay3, R.id.delay4};
		int previous = -1;
		for (int i = 0; i < 4; i++) {
			String at = text(hour, departing[i]);
			assertTrue(at, at.matches("Departing at \\d\\d:(00|15|30|45)"));
			// "Departing at " is 13 characters long, so the hour is at 13..14 and the minutes
			// start at 16; for "Departing at 08:15" this gives 8*60+15 = 495.
			int minutes = Integer.parseInt(at.substring(13, 15)) * 60 + Integer.parseInt(at.substring(16));
			// Adding 1440 before the modulo lets the steps cross midnight: 23:45 (1425) followed
			// by 00:00 (0) gives (0-1425+1440)%1440 = 15.
			assertTrue(previous < 0 || (minutes - previous + 1440) % 1440 == 15);
			previous = minutes;
			// "minutes?" accepts both "1 minute" and any plural count.
			assertTrue(text(hour, times[i]).matches("\\d+ minutes?"));
		}
	}

	@Test
	public void nextHourHidesTheRowsWithNoPredictions() throws Exception {
		// The id "999" has no predictions, so the only thing to wait for is the journey_times
		// block turning GONE.
		Intent intent = new Intent(app(), ActivityNextHour.class).putExtra("id", "999")
				.putExtra("location", "Nowhere").putExtra("impactOnTraffic", "heavy");
		ActivityNextHour nextHour = Robolectric.buildActivity(ActivityNextHour.class, intent).setup().get();
		final View times = nextHour.findViewById(R.id.journey_times);
		idleUntil(() -> times.getVisibility() == View.GONE);
	}
}
