/*
 * Opens the advisory screen for one incident and checks its fields, its map button and its two
 * menu actions against the incident's cached entry. The first test reaches the screen as a user
 * would, by tapping the incident in the traffic alerts list. The second parses a small feed
 * through FeedHandler and starts the screen straight from an incidentID extra; the third starts it
 * for an id that no entry has. After each start the main looper is idled so that work posted
 * during setup has run before views are read.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.mimminito.minimizeutils.xml.MinimizeXMLParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.xml.sax.InputSource;

import java.io.StringReader;

import uk.co.weldevan.trafficwalesandroid.AppTestCase;
import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.handlers.FeedHandler;
import uk.co.weldevan.trafficwalesandroid.models.EntryModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.weldevan.trafficwalesandroid.ui.TrafficAlertsListTest.icon;

/** J6 advisory information, opened from a row of the traffic alerts list. */
public class AdvisoryInformationTest extends AppTestCase {

	@Test
	public void showsTheIncidentAndSendsItOn() throws Exception {
		// A known position lets the screen give the distance line under the title.
		giveLocation(51.55, -3.2);
		ActivityTrafficAlertsList list = TrafficAlertsListTest.openAlerts();
		// The expected values come from the cached feed entry "1001" itself, not from literals.
		EntryModel incident = CachedData.getInstance().getFeedModel().getEntriesHash().get("1001");
		// tap returns the intent the list row starts, which then builds the screen.
		Intent intent = TrafficAlertsListTest.tap(list, incident.getTitle());
		ActivityAdvisoryInformation advisory = Robolectric.buildActivity(ActivityAdvisoryInformation.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = advisory.getWindow().getDecorView();

		// The fix gives the distance under the location.
		String[] location = text(root, R.id.fragment_advisory_information_location).split("\n");
		assertEquals(incident.getTitle(), location[0]);
		// The second line must be digits then " miles away", such as "12 miles away", with no
		// decimals.
		assertTrue(location[1].matches("\\d+ miles away"));
		assertEquals(incident.getValidityStartTime(), text(root, R.id.fragment_advisory_information_incident_time));
		assertEquals(incident.getValidityEndTime(), text(root, R.id.fragment_advisory_information_expected_clear));
		assertEquals(incident.getMessageEnh(), text(root, R.id.fragment_advisory_information_details));
		assertEquals("Updated on " + incident.getUpdated(), text(root, R.id.fragment_advisory_information_updated_on));
		// The icon is compared as a drawable resource id.
		assertEquals(R.drawable.incident_closure, icon(root, R.id.fragment_advisory_information_icon));

		root.findViewById(R.id.fragment_advisory_information_map_view_button).performClick();
		Intent map = shadowOf(advisory).getNextStartedActivity();
		// The map is started with showIncident true and with the incident's primary coordinates as
		// string extras.
		assertEquals(ActivityRoadStatusMap.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getBooleanExtra("showIncident", false));
		assertEquals(incident.getPrimaryLat(), map.getStringExtra("lat"));
		assertEquals(incident.getPrimaryLon(), map.getStringExtra("lon"));

		// The shared text is the details, a newline, "Expected to clear: " and the end time, a
		// blank line, then the share footer string.
		String message = incident.getMessageEnh() + "\nExpected to clear: " + incident.getValidityEndTime() + "\n\n"
				+ advisory.getString(R.string.traffic_alert_share_message);
		// The item with id 6 goes through a chooser, so the send intent is read from the chooser's
		// EXTRA_INTENT.
		shadowOf(advisory).clickMenuItem(6);
		Intent share = shadowOf(advisory).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(message, share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Traffic alert", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The item with id 8 starts a plain-text send intent directly, carrying the same text.
		shadowOf(advisory).clickMenuItem(8);
		Intent sms = shadowOf(advisory).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sms.getAction());
		assertEquals("text/plain", sms.getType());
		assertEquals(message, sms.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void incidentWithoutDetailsIsSharedWithTheRest() throws Exception {
		MinimizeXMLParser parser = new MinimizeXMLParser();
		parser.setElementHandler(new FeedHandler());
		// The entry has an empty messageenh and only an id, title, feed, priority and end time.
		// The screen below finds it by the id 2001.
		parser.parse(new InputSource(new StringReader("<feed><entry><id>2001</id><title>A470 Own incident</title>"
				+ "<feed>RoadUnplanned</feed><priority>Essential</priority><messageenh></messageenh><validityendtime>18/12/2026 18:00:00</validityendtime></entry></feed>")));
		Intent intent = new Intent(app(), ActivityAdvisoryInformation.class).putExtra("incidentID", "2001");
		ActivityAdvisoryInformation advisory = Robolectric.buildActivity(ActivityAdvisoryInformation.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Empty details show as empty text.
		assertEquals("", text(advisory.getWindow().getDecorView(), R.id.fragment_advisory_information_details));

		// With no details, the text starts straight at the newline before "Expected to clear".
		String message = "\nExpected to clear: 18/12/2026 18:00:00\n\n" + advisory.getString(R.string.traffic_alert_share_message);
		shadowOf(advisory).clickMenuItem(6);
		assertEquals(message, shadowOf(advisory).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
				.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(advisory).clickMenuItem(8);
		assertEquals(message, shadowOf(advisory).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void incidentGoneFromTheFeedLeavesShareAndSmsHarmless() throws Exception {
		// No cached entry has the id 9999.
		Intent intent = new Intent(app(), ActivityAdvisoryInformation.class).putExtra("incidentID", "9999");
		ActivityAdvisoryInformation advisory = Robolectric.buildActivity(ActivityAdvisoryInformation.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(advisory).clickMenuItem(6);
		shadowOf(advisory).clickMenuItem(8);
		// Neither menu click starts an activity, and neither throws.
		assertNull(shadowOf(advisory).getNextStartedActivity());
	}
}
