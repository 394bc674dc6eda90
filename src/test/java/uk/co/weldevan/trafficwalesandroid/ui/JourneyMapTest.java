/*
 * Exercises the journey map for a fixed Cardiff-to-Newport trip, reached through the base class's
 * openCardiffToNewport step. The first test checks the two route rows, their markers and the
 * polyline colours. It then takes the star and title through saving, renaming, removing and saving
 * without a name, reading the journeys provider after each step. The second test taps marker info
 * windows to see which screen each kind opens, then refreshes, filters out cameras and switches to
 * road mode. The last test checks that a periodic-refresh broadcast in road mode keeps the road
 * markers and both route rows.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.data.JourneysProvider;
import uk.co.weldevan.trafficwalesandroid.models.Delay;
import uk.co.weldevan.trafficwalesandroid.models.EntryModel;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The journey map (J16): routes, their rows and markers, saving, info-window taps, modes. */
public class JourneyMapTest extends JourneyScreensTestCase {

	/**
	 * Matches on title prefix, because a title may carry more text after the name. Returns the
	 * first match in the map's marker order and fails the test if nothing matches.
	 */
	private static Marker marker(GoogleMap map, String title) {
		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle().startsWith(title)) {
				return marker;
			}
		}
		throw new AssertionError("no marker " + title);
	}

	/** Types the name (or nothing) in the latest name dialog and presses the button. */
	private static void answerNameDialog(String name, int button) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
		// Going through press idles the main looper, so the save or rename has reached the
		// provider before the test reads it back.
		press(button);
	}

	/** Presses a button of the latest dialog. */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Click handlers may post their work to the main looper, so idling it lets that work run
		// before any assertion.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reads every saved journey, with no selection or sort order.
	 */
	private static Cursor savedJourneys() {
		return app().getContentResolver().query(JourneysProvider.CONTENT_URI_SJ, null, null, null, null);
	}

	private static String savedNames() {
		StringBuilder names = new StringBuilder();
		for (Cursor saved = savedJourneys(); saved.moveToNext(); ) {
			// Each name is followed by ';', so an empty table gives "". A null name appears as
			// "null", because StringBuilder.append writes a null String that way.
			names.append(saved.getString(saved.getColumnIndex("saved_journey_name"))).append(';');
		}
		return names.toString();
	}

	@Test
	public void routesShowWithTheirRowsAndTheStarSavesRenamesAndRemoves() throws Exception {
		ActivityJourneyMap activity = openCardiffToNewport();
		GoogleMap map = map(activity);

		ListView rows = (ListView) activity.findViewById(android.R.id.list);
		// Two routes are expected, the fastest at position 0 and the shortest at 1.
		assertEquals(2, rows.getCount());
		View fastest = rows.getAdapter().getView(0, null, rows);
		View shortest = rows.getAdapter().getView(1, null, rows);
		assertEquals("Fastest route", text(fastest, R.id.route_name));
		assertEquals("Distance: 15.8 miles\nTravel time: 19 minutes", text(fastest, R.id.route_distance_time));
		// Both routes share the A48 delay into Gabalfa; only the fastest takes the M4 past J32.
		assertTrue(text(fastest, R.id.route_advisories).startsWith("This route has traffic alerts\nCurrent delays: Eastbound "));
		assertTrue(text(fastest, R.id.route_advisories).contains("Westbound 5 minutes"));
		assertEquals("Shortest route", text(shortest, R.id.route_name));
		assertTrue(text(shortest, R.id.route_distance_time).startsWith("Distance: 12.1 miles"));
		assertFalse(text(shortest, R.id.route_advisories).contains("Westbound"));
		assertTrue(marker(map, "Fastest route").getSnippet().contains("Westbound 5 minutes"));
		assertTrue(marker(map, "Shortest route").getSnippet().startsWith("Distance: 12.1 miles"));
		// The routes are the last two polylines drawn: the second-to-last must be blue and the
		// last red.
		assertEquals(Color.BLUE, map.getPolylines().get(map.getPolylines().size() - 2).getColor());
		assertEquals(Color.RED, map.getPolylines().get(map.getPolylines().size() - 1).getColor());

		TextView title = (TextView) activity.findViewById(R.id.fragment_route_status_title);
		ImageView star = (ImageView) activity.findViewById(R.id.fragment_route_status_favourite_button);
		assertEquals("Cardiff, UK to Newport, UK", title.getText().toString());
		// Before saving, the star shows the off drawable, checked by the resource it was created
		// from.
		assertEquals(R.drawable.staroff, shadowOf(star.getDrawable()).getCreatedFromResId());

		star.performClick();
		answerNameDialog("Commute", AlertDialog.BUTTON_POSITIVE);
		// Saving with the positive button stores exactly one row, under the typed name.
		assertEquals("Commute;", savedNames());
		Cursor saved = savedJourneys();
		saved.moveToFirst();
		assertEquals("Newport, UK", saved.getString(saved.getColumnIndex("saved_journey_end_loc")));
		// The start coordinates come from the values that openCardiffToNewport set, and are
		// compared to six decimal places.
		assertEquals(51.4816, saved.getDouble(saved.getColumnIndex("saved_journey_start_lat")), 1e-6);
		assertEquals(R.drawable.staron, shadowOf(star.getDrawable()).getCreatedFromResId());
		// Once saved, the title shows the journey's name instead of its two ends.
		assertEquals("Commute", title.getText().toString());

		// Tapping the title renames the same row rather than adding a second one.
		title.performClick();
		answerNameDialog("School run", AlertDialog.BUTTON_POSITIVE);
		assertEquals("School run;", savedNames());

		star.performClick();
		// On a saved journey the star asks before removing it; the negative button leaves the row
		// in place.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("School run;", savedNames());
		star.performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", savedNames());
		// Removal turns the star back off.
		assertEquals(R.drawable.staroff, shadowOf(star.getDrawable()).getCreatedFromResId());

		// Saved without a name
		star.performClick();
		// The negative button in the name dialog still saves the journey, but with no name, which
		// reads back as "null".
		answerNameDialog("", AlertDialog.BUTTON_NEGATIVE);
		assertEquals("null;", savedNames());
	}

	@Test
	public void infoWindowTapsOpenDetailsAndTheButtonSwitchesToRoads() throws Exception {
		// The route of a journey viewed before stays cached, and is drawn with the first overlay.
		EntryModel previous = new EntryModel();
		previous.setID("RF0");
		previous.setGeoRSSLine("53.2,-4.1 53.3,-3.8");
		// The cached RF0 route is already there when the map opens, and the markers below must
		// still appear alongside it.
		CachedData.getInstance().getFeedModel().addRouteEntry(previous);
		ActivityJourneyMap activity = openCardiffToNewport();
		GoogleMap map = map(activity);
		// The listener is taken once and reused, including after the switch to road mode further
		// down.
		GoogleMap.OnInfoWindowClickListener tap = map.getOnInfoWindowClickListener();
		Button modeButton = (Button) activity.getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_traffic_alerts);
		assertEquals("Road status", modeButton.getText().toString());

		tap.onInfoWindowClick(marker(map, "CCTV camera"));
		Intent cctv = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityViewCCTVImage.class.getName(), cctv.getComponent().getClassName());
		assertTrue(cctv.getStringExtra("camURL").startsWith("http://cameras.example/cctvimages/"));

		tap.onInfoWindowClick(marker(map, "M4 J32 Coryton to J33"));
		Intent delay = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityJourneyInformation.class.getName(), delay.getComponent().getClassName());
		// The delay marker passes the Delay object itself, whose reference must be the M4 delay's.
		assertEquals("101", ((Delay) delay.getSerializableExtra("delay")).getReference());

		tap.onInfoWindowClick(marker(map, "Advisory for A470"));
		Intent incident = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityAdvisoryInformation.class.getName(), incident.getComponent().getClassName());
		assertEquals("1002", incident.getStringExtra("incidentID"));

		tap.onInfoWindowClick(marker(map, "Fastest route"));
		// A route marker starts nothing; getNextStartedActivity returns null when no activity was
		// started.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Refresh downloads the traffic again; the filter (here: cameras off) redraws the alerts.
		PreferencesHelper.setLastDownloadTime(app(), 0);
		// Menu item 4 is the refresh; finishTasks waits for its background work and the redraw
		// that follows.
		shadowOf(activity).clickMenuItem(4);
		finishTasks();
		assertTrue(PreferencesHelper.getLastDownloadTime(app()) > 0);
		shadowOf(activity).clickMenuItem(5);
		ShadowLooper.idleMainLooper();
		// The filter dialog is a DialogFragment found by its tag once the looper has run the menu
		// action.
		Dialog filter = ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("roadStatusMapDialogFrag")).getDialog();
		// The click toggles the CCTV checkbox, which starts out checked, so cameras are filtered
		// out.
		filter.findViewById(R.id.dialog_fragment_filter_alerts_cctv_checkbox).performClick();
		filter.findViewById(R.id.dialog_fragment_filter_alerts_apply_button).performClick();
		ShadowLooper.idleMainLooper();
		// With cameras off, the first marker drawn is an advisory.
		assertEquals("Advisory for M4", map.getMarkers().get(0).getTitle());
		// Called only for its failure: the route marker must survive the filter's redraw.
		marker(map, "Fastest route");

		modeButton.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Traffic alerts", modeButton.getText().toString());
		// In road mode the refresh menu item is disabled.
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(4).isEnabled());
		Marker road = marker(map, "M4");
		// Road markers carry the "view live road status" string as their snippet, which is how
		// they are told apart from other markers.
		assertEquals(activity.getString(R.string.view_live_road_status), road.getSnippet());
		tap.onInfoWindowClick(road);
		Intent roadList = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityRoadStatusList.class.getName(), roadList.getComponent().getClassName());
		assertEquals("M4", roadList.getStringExtra("roadName"));
	}

	@Test
	public void periodicRefreshInRoadModeKeepsTheRoadsAndRouteRows() throws Exception {
		ActivityJourneyMap activity = openCardiffToNewport();
		GoogleMap map = map(activity);
		activity.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_traffic_alerts).performClick();
		ShadowLooper.idleMainLooper();
		String road = activity.getString(R.string.view_live_road_status);
		// Road markers are counted by that snippet; eight are expected for this trip.
		assertEquals(8, map.getMarkers().stream().filter(m -> road.equals(m.getSnippet())).count());

		// The action string is sent exactly as written, and finishTasks waits for the refresh it
		// triggers.
		app().sendBroadcast(new Intent("uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));
		finishTasks();
		assertEquals(8, map.getMarkers().stream().filter(m -> road.equals(m.getSnippet())).count());
		// The route rows must not be lost by a refresh made in road mode.
		assertEquals(2, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
	}
}
