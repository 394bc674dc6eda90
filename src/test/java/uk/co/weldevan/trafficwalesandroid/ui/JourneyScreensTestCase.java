package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.activeandroid.query.Select;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.weldevan.trafficwalesandroid.AppTestCase;
import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.data.JourneysProvider;
import uk.co.weldevan.trafficwalesandroid.models.Delay;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the journey screens' tests (my journey, journey map, route list, saved). */
public abstract class JourneyScreensTestCase extends AppTestCase {

	/** Sets the journey's ends as the address search leaves them. */
	static void journey(String start, double startLat, double startLon, String end, double endLat, double endLon) {
		FragmentMyJourney.sStartAddress = start;
		FragmentMyJourney.sStartAddressLat = startLat;
		FragmentMyJourney.sStartAddressLon = startLon;
		FragmentMyJourney.sEndAddress = end;
		FragmentMyJourney.sEndAddressLat = endLat;
		FragmentMyJourney.sEndAddressLon = endLon;
		FragmentMyJourney.sJourneyName = null;
	}

	/** Saves a journey to Newport as the star does; returns its row id. */
	static long save(String start, double lat, double lon, String name) {
		ContentValues journey = new ContentValues();
		journey.put("saved_journey_start_loc", start);
		journey.put("saved_journey_start_lat", lat);
		journey.put("saved_journey_start_lon", lon);
		journey.put("saved_journey_end_loc", "Newport, UK");
		journey.put("saved_journey_end_lat", 51.5842);
		journey.put("saved_journey_end_lon", -2.9977);
		journey.put("saved_journey_name", name);
		Uri row = app().getContentResolver().insert(JourneysProvider.CONTENT_URI_SJ, journey);
		return Long.parseLong(row.getLastPathSegment());
	}

	/** Lets the app's queued background tasks finish and their results reach the screen. */
	static void finishTasks() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		idleUntil(done::get);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * My journey's "view" for Cardiff to Newport: the download, its delays, then the journey map
	 * it opens, with its routes and traffic drawn.
	 */
	static ActivityJourneyMap openCardiffToNewport() throws Exception {
		journey("Cardiff, UK", 51.4816, -3.1791, "Newport, UK", 51.5842, -2.9977);
		Activity myJourney = Robolectric.buildActivity(ActivityMyJourney.class).setup().get();
		myJourney.findViewById(R.id.fragment_my_journey_view_incidents_button).performClick();
		ShadowActivity shadow = shadowOf(myJourney);
		idleUntil(() -> shadow.peekNextStartedActivity() != null
				&& !new Select().from(Delay.class).execute().isEmpty());
		ActivityJourneyMap map = Robolectric.buildActivity(ActivityJourneyMap.class, shadow.getNextStartedActivity())
				.setup().get();
		finishTasks();
		return map;
	}
}
