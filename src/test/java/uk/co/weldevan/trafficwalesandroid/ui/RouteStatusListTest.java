/*
 * Runs the route status list through Robolectric and checks its rows, info banner, title, star and
 * filter against known routes and traffic. The list is opened three ways: from the journey map's
 * intent, with no cached route so it downloads one, or through openList after cacheRoutes has
 * loaded a hand-built route feed. That feed is parsed into CachedData, copied into the
 * traffic_data provider, and stored with its delays through ActiveAndroid. Data must be in place
 * before the activity is built, because each test reads the rows straight after setup(). rows()
 * and banner() turn the screen into strings that an assert can compare.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.mimminito.minimizeutils.xml.MinimizeXMLParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.data.JourneysProvider;
import uk.co.weldevan.trafficwalesandroid.data.TWProvider;
import uk.co.weldevan.trafficwalesandroid.handlers.FeedHandler;
import uk.co.weldevan.trafficwalesandroid.models.Delay;
import uk.co.weldevan.trafficwalesandroid.models.EntryModel;
import uk.co.weldevan.trafficwalesandroid.models.PredefinedLocation;
import uk.co.weldevan.trafficwalesandroid.tasks.DownloadTrafficDataTask;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The route status list (J17) and its filter (J18). */
public class RouteStatusListTest extends JourneyScreensTestCase {

	/** Each row as "box|advisory": the junction box's road (or Depart) and the advisory text. */
	private static String rows(FragmentActivity activity) {
		// Each row is built afresh with getView(i, null, list), so no recycled view carries text
		// over. Row 0 is the departure row, so its advisory is skipped and it reads "Depart|".
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A row without a visible junction box adds nothing before the bar, so an advisory
			// listed between two junctions shows as " |advisory", as in the expected strings.
			boolean box = row.findViewById(R.id.row_route_status_junction_box).getVisibility() == View.VISIBLE;
			// ", " goes between rows but not before the first. A row with an M4 box and no
			// advisory therefore reads ", M4|No known advisories".
			rows.append(i == 0 ? "" : ", ").append(box ? ((TextView) row.findViewById(R.id.row_route_status_junction_box_text)).getText() : "")
					.append("|").append(i == 0 ? "" : ((TextView) row.findViewById(R.id.row_route_status_adv_text)).getText());
		}
		// Advisory text can run over several lines; turning newlines into spaces keeps the whole
		// list on one comparable line.
		return rows.toString().replace('\n', ' ');
	}

	/**
	 * The info text above the list, compared below with the incidents and no-incidents strings.
	 */
	private static String banner(FragmentActivity activity) {
		return ((TextView) activity.findViewById(R.id.fragment_route_status_info_text)).getText().toString();
	}

	/** Cardiff to Newport's fastest route: the M4 delay west of J32 (its start) is listed there. */
	private static final String FASTEST_ROWS = "Depart|, A470|No known advisories, M4|No known advisories,"
			+ " |M4 J32 Coryton to J33 Capel Llanilltern: queuing traffic, M4|No known advisories,"
			+ " M4|No known advisories, M4|No known advisories, A48|No known advisories";

	@Test
	public void routeRowOpensItsJunctionsWithTheDelayNearThem() throws Exception {
		// openCardiffToNewport comes from the shared journey test base. Clicking its first map row
		// should start the list with the extras asserted below.
		ActivityJourneyMap map = openCardiffToNewport();
		shadowOf((ListView) map.findViewById(android.R.id.list)).performItemClick(0);
		Intent intent = shadowOf(map).getNextStartedActivity();
		assertEquals(ActivityRouteStatusList.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("routeFound", false));
		assertTrue(intent.getBooleanExtra("fastest", false));
		assertTrue(intent.getBooleanExtra("hasAdvisories", false));
		// A journey that has not been saved carries no savedJourneyID extra; openList keeps the
		// same rule by leaving it out for id 0.
		assertFalse(intent.hasExtra("savedJourneyID"));

		// The list is built from the captured intent, so it gets exactly the extras the map sent.
		FragmentActivity list = Robolectric.buildActivity(ActivityRouteStatusList.class, intent).setup().get();
		assertEquals(FASTEST_ROWS, rows(list));
		assertEquals(list.getString(R.string.road_status_list_info_incidents), banner(list));
	}

	@Test
	public void withoutACachedRouteItDownloadsTheFastestWithItsDelays() throws Exception {
		// No route is cached here, so the list has to fetch the fastest route itself once it is
		// built.
		journey("Cardiff, UK", 51.4816, -3.1791, "Newport, UK", 51.5842, -2.9977);
		new DownloadTrafficDataTask(app()).execute();
		// Waits until both delays and their locations are stored. FASTEST_ROWS includes the M4 J32
		// delay, which can only be matched once those rows exist.
		idleUntil(() -> !new Select().from(Delay.class).execute().isEmpty()
				&& !new Select().from(PredefinedLocation.class).execute().isEmpty());
		FragmentActivity list = Robolectric.buildActivity(ActivityRouteStatusList.class).setup().get();
		// Lets the list's own route download and row building finish before the rows are read.
		finishTasks();
		assertEquals(FASTEST_ROWS, rows(list));
	}

	/**
	 * Builds one Atom entry with a RoadUnplanned feed tag; any extra XML (a line or validity
	 * times) goes in through more. For example, entry("1", "M4", 51.5045, -3.22, "") has the title
	 * "1 on M4", which is how it appears in the expected rows.
	 */
	private static String entry(String id, String road, double lat, double lon, String more) {
		return "<entry><id>" + id + "</id><title>" + id + " on " + road + "</title><summary>" + road
				+ "</summary><road>" + road + "</road><feed>RoadUnplanned</feed><primarylatlon>" + lat + "," + lon
				+ "</primarylatlon>" + more + "</entry>";
	}

	/**
	 * Formats now plus offset (in ms) the way the feed's validity times are written. time(-day) is
	 * 24 hours ago and time(day) is 24 hours ahead.
	 */
	private static String time(long offset) {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + offset));
	}

	/**
	 * Saves an eastbound location that runs 0.01 degrees of longitude east from (lat, lon), and a
	 * Delay tied to it by reference id. Every delay has the abnormal type queuingTraffic, which
	 * shows in a row as "<name>: queuing traffic". Only impact and place differ between the four
	 * calls.
	 */
	private static void delay(String id, String name, double lat, double lon, String impact) {
		PredefinedLocation location = new PredefinedLocation();
		location.setLocationId(id);
		location.setNameEng(name);
		location.setNameWel(name);
		location.setDirection("eastBound");
		location.setFromLat(lat);
		location.setFromLng(lon);
		location.setToLat(lat);
		location.setToLng(lon + 0.01);
		location.save();
		Delay delay = new Delay();
		delay.setDelayId("D" + id);
		delay.setReference(id);
		delay.setDelayTime(300);
		delay.setImpactOnTraffic(impact);
		delay.setAbnormalTrafficType("queuingTraffic");
		delay.save();
	}

	/**
	 * A cached route feed as the route server sends it: the fastest route (RF) along the M4 on
	 * latitude 51.5 (a point every 0.02 degrees, about 1.4 km), the shortest (RS) along the A48,
	 * and traffic and delays near and far from the M4 line, in traffic_data and ActiveAndroid.
	 */
	private static void cacheRoutes() throws Exception {
		// Eleven points, i = 0 to 10, run from longitude -3.30 to -3.10 at latitude 51.5. They
		// form the georss line that traffic distances are measured against.
		StringBuilder line = new StringBuilder();
		for (int i = 0; i <= 10; i++) {
			line.append(i == 0 ? "" : " ").append("51.5,").append(-3.30 + i * 0.02);
		}
		// One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
		long day = 24 * 3600 * 1000L;
		String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:georss=\"http://www.georss.org/georss\">"
				+ entry("RF2", "M4", 51.5, -3.10, "") + entry("RF0", "M4", 51.5, -3.30, "<georss:line>" + line + "</georss:line>")
				+ entry("RF1", "M4", 51.5, -3.20, "")
				+ entry("RS0", "A48", 51.45, -3.30, "<georss:line>51.45,-3.3 51.45,-3.1</georss:line>")
				+ entry("RS1", "A48", 51.45, -3.10, "")
				// 500 m from the line, valid now
				+ entry("1", "M4", 51.5045, -3.22, "")
				// 1.5 km from the line
				+ entry("2", "M4", 51.5135, -3.16, "")
				// on the line, but over or not yet begun
				+ entry("3", "M4", 51.5, -3.14, "<validityendtime>" + time(-day) + "</validityendtime>")
				+ entry("4", "M4", 51.5, -3.26, "<validitystarttime>" + time(day) + "</validitystarttime>")
				// on the line, but on another road
				+ entry("5", "A470", 51.5, -3.18, "") + "</feed>";
		// Empties the cached feed so only these entries are present. The loop below reads the
		// parsed entries back from CachedData's feed model.
		CachedData.getInstance().getFeedModel().clear();
		MinimizeXMLParser parser = new MinimizeXMLParser();
		parser.setElementHandler(new FeedHandler());
		parser.parse(new InputSource(new StringReader(feed)));
		// Deletes every traffic_data row and inserts each parsed entry, so the provider holds the
		// same entries as the cache.
		app().getContentResolver().delete(TWProvider.CONTENT_URI_TD, null, null);
		for (EntryModel entry : CachedData.getInstance().getFeedModel().getEntries()) {
			app().getContentResolver().insert(TWProvider.CONTENT_URI_TD, entry.convertToContentValues());
		}
		// Only delay 1 should be listed. Delay 2 lies 0.06 degrees north (about 6.7 km), delay 3
		// is named on the A470, and delay 4 flows freely.
		delay("1", "M4 Near to East", 51.5, -3.24, "congested");
		delay("2", "M4 Away to East", 51.56, -3.24, "congested");
		delay("3", "A470 Near to East", 51.5, -3.24, "congested");
		delay("4", "M4 Free to East", 51.5, -3.24, "freeFlow");
	}

	/**
	 * Opens the list as the map would, for either route. An id of 0 or less leaves savedJourneyID
	 * out, which means a journey that is not saved.
	 */
	private static FragmentActivity openList(boolean fastest, long savedJourneyID) {
		Intent intent = new Intent(app(), ActivityRouteStatusList.class).putExtra("routeFound", true)
				.putExtra("fastest", fastest).putExtra("hasAdvisories", false);
		if (savedJourneyID > 0) {
			intent.putExtra("savedJourneyID", savedJourneyID);
		}
		return Robolectric.buildActivity(ActivityRouteStatusList.class, intent).setup().get();
	}

	@Test
	public void onlyTrafficNearTheLineAndValidNowAndDelaysOnItsRoadsAreListed() throws Exception {
		// cacheRoutes runs before journey and openList because the list reads the cached routes as
		// it is set up.
		cacheRoutes();
		journey("Cardiff, UK", 51.48, -3.18, "Newport, UK", 51.58, -3.0);
		FragmentActivity list = openList(true, 0);
		// Entry 1 is 0.0045 degrees (about 500 m) from the line and is valid now, so it is listed.
		// Entry 2 at about 1.5 km, entries 3 and 4 outside their validity, and entry 5 on the A470
		// are all left out.
		assertEquals("Depart|, M4|No known advisories, |1 on M4, |M4 Near to East: queuing traffic,"
				+ " M4|No known advisories", rows(list));
		// hasAdvisories was passed as false, and the banner shows the no-incidents text even
		// though one traffic row is listed.
		assertEquals(list.getString(R.string.road_status_list_no_incidents), banner(list));
		assertEquals("Cardiff, UK to Newport, UK",
				((TextView) list.findViewById(R.id.fragment_route_status_title)).getText().toString());
	}

	@Test
	public void savedJourneysShortestRouteWithItsStarAndRename() throws Exception {
		cacheRoutes();
		// save comes from the shared base; the returned row id both opens the list and addresses
		// the stored journey.
		long id = save("Cardiff, UK", 51.48, -3.18, "Commute");
		Uri row = ContentUris.withAppendedId(JourneysProvider.CONTENT_URI_SJ, id);
		// fastest is false, so the shortest route is shown. That route runs along the A48 at
		// latitude 51.45, about 5.5 km from the traffic at 51.5, so it lists no advisories.
		FragmentActivity list = openList(false, id);

		assertEquals("Depart|, A48|No known advisories", rows(list));
		TextView title = (TextView) list.findViewById(R.id.fragment_route_status_title);
		ImageView star = (ImageView) list.findViewById(R.id.fragment_route_status_favourite_button);
		assertEquals("Commute", title.getText().toString());
		assertEquals(R.drawable.staron, shadowOf(star.getDrawable()).getCreatedFromResId());

		// Tapping the title opens a name dialog whose view is an EditText. Confirming writes the
		// new name both to the provider row and to the title.
		title.performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("School run");
		JourneyMapTest.press(AlertDialog.BUTTON_POSITIVE);
		Cursor saved = app().getContentResolver().query(row, null, null, null, null);
		saved.moveToFirst();
		assertEquals("School run", saved.getString(saved.getColumnIndex("saved_journey_name")));
		assertEquals("School run", title.getText().toString());

		// Tapping the star and confirming deletes the saved journey. The query count of 0 shows
		// the row is gone, and the star turns off.
		star.performClick();
		JourneyMapTest.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, app().getContentResolver().query(row, null, null, null, null).getCount());
		assertEquals(R.drawable.staroff, shadowOf(star.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Looks up a filter checkbox in the dialog by id.
	 */
	private static CheckBox box(Dialog dialog, int id) {
		return (CheckBox) dialog.findViewById(id);
	}

	@Test
	public void routeFilterShowsStoredChoicesAndApplyStoresThemAndRebuildsTheList() throws Exception {
		cacheRoutes();
		journey("Cardiff, UK", 51.48, -3.18, "Newport, UK", 51.58, -3.0);
		// Roadworks is stored as off before the list opens, so the dialog must show it unchecked
		// while incidents stays checked.
		PreferencesHelper.setRouteStatusRoadworks(app(), false);
		FragmentActivity list = openList(true, 0);

		// Idling lets the dialog fragment's transaction run so that it can be found by tag.
		shadowOf(list).clickMenuItem(5);
		ShadowLooper.idleMainLooper();
		Dialog filter = ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("routeStatusDialogFrag")).getDialog();
		assertTrue(box(filter, R.id.dialog_fragment_filter_alerts_incidents_checkbox).isChecked());
		assertFalse(box(filter, R.id.dialog_fragment_filter_alerts_roadworks_checkbox).isChecked());
		// All-on checks every box and all-off clears them. Clicking delays afterwards leaves
		// delays as the only choice.
		filter.findViewById(R.id.dialog_fragment_filter_alerts_all_on_button).performClick();
		assertTrue(box(filter, R.id.dialog_fragment_filter_alerts_roadworks_checkbox).isChecked());
		filter.findViewById(R.id.dialog_fragment_filter_alerts_all_off_button).performClick();
		assertFalse(box(filter, R.id.dialog_fragment_filter_alerts_delays_checkbox).isChecked());
		box(filter, R.id.dialog_fragment_filter_alerts_delays_checkbox).performClick();
		// Apply stores the choices and rebuilds the list; the idle lets the rebuild finish before
		// the rows are read.
		filter.findViewById(R.id.dialog_fragment_filter_alerts_apply_button).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(PreferencesHelper.getRouteStatusIncidents(app()));
		assertFalse(PreferencesHelper.getRouteStatusEvents(app()));
		assertTrue(PreferencesHelper.getTrafficAlertsDelays(app()));
		// With incidents off, "1 on M4" is dropped and the delay row stays.
		assertEquals("Depart|, M4|No known advisories, |M4 Near to East: queuing traffic,"
				+ " M4|No known advisories", rows(list));
	}
}
