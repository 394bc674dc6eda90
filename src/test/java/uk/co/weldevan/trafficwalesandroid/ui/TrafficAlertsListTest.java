/*
 * Checks the traffic alerts list and its filter against the downloaded feed and delays. openAlerts
 * builds Home, which downloads the feed, delays and locations. It waits for both ActiveAndroid
 * tables, taps the alerts button and builds the list from the started intent, then waits for rows.
 * The static helpers read rows as fresh adapter views, and a row's message is its title, plus a
 * distance line when a location is known. The tests cover ordering with and without a location, a
 * location arriving during the first download, refresh and offline, starting other screens, the
 * rate prompt counters, the filter, the road name taken from a one-word place, and the order of
 * rows drawn before the last location comes.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.weldevan.trafficwalesandroid.AppTestCase;
import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.models.Delay;
import uk.co.weldevan.trafficwalesandroid.models.FeedModel;
import uk.co.weldevan.trafficwalesandroid.models.PredefinedLocation;
import uk.co.weldevan.trafficwalesandroid.tasks.DownloadTrafficDataTask;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.UiUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4 traffic alerts list and J5 alerts filter, on the stand-in server's feed (stubs/data). */
public class TrafficAlertsListTest extends AppTestCase {

	/** The delay of location 101 (congested), and one that flows freely (102). */
	static final String DELAY_101 = "M4 J32 Coryton to J33 Capel Llanilltern";
	/**
	 * Its title must never appear, because this delay flows freely.
	 */
	private static final String FREE_FLOW_102 = "M4 J33 Capel Llanilltern to J32 Coryton";

	/** Home downloads the feed, delays and locations; its button opens the list (shared by J6-J8). */
	static ActivityTrafficAlertsList openAlerts() throws Exception {
		// Building Home starts the downloads the list relies on; the wait ends only when delays
		// and locations are both stored.
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		idleUntil(() -> new Select().from(Delay.class).execute().size() > 0
				&& new Select().from(PredefinedLocation.class).execute().size() > 0);
		home.findViewById(R.id.fragment_home_traffic_alerts_button).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		final ActivityTrafficAlertsList list = Robolectric.buildActivity(ActivityTrafficAlertsList.class, intent).setup().get();
		// Rows come after the list's own loading. The extra idle runs whatever is still posted so
		// the order is settled before the caller reads it.
		idleUntil(() -> list(list).getCount() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** The rows' first lines (titles), in list order. */
	static List<String> titles(Activity activity) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list(activity).getCount(); i++) {
			// Only the first line is the title; the second line, when present, is the "N miles
			// away" distance.
			titles.add(message(activity, i).split("\n")[0]);
		}
		return titles;
	}

	static String message(Activity activity, int position) {
		return text(row(activity, position), R.id.row_traffic_alert_message);
	}

	static View row(Activity activity, int position) {
		// Passing null as convertView builds a fresh row each time, so no recycled text is read.
		return list(activity).getAdapter().getView(position, null, list(activity));
	}

	/** Taps the row with the title; returns the screen it starts. */
	static Intent tap(Activity activity, String title) {
		// Clicks the row whose title matches, using its position as both position and id, and
		// returns the next started intent, or null if none started.
		int position = titles(activity).indexOf(title);
		list(activity).performItemClick(row(activity, position), position, position);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String title(String id) {
		// Reads a feed entry's title from the cached feed by id, so it is only valid once the feed
		// has been downloaded.
		return CachedData.getInstance().getFeedModel().getEntriesHash().get(id).getTitle();
	}

	@Test
	public void showsFilteredAlertsAndDelaysNearestFirst() throws Exception {
		giveLocation(51.55, -3.2);
		ActivityTrafficAlertsList list = openAlerts();

		// 7 of the 8 feed entries (Planned is never listed), and the delays but the free-flowing one
		// and the unknown one.
		List<String> titles = titles(list);
		// Eleven rows: the seven listed feed entries plus four delays.
		assertEquals(11, titles.size());
		assertTrue(titles.contains(DELAY_101));
		assertFalse(titles.contains(FREE_FLOW_102));
		assertFalse(titles.contains(title("1006")));
		// last starts at -1, so the first row passes for any distance. Each later whole-mile value
		// must be at least the one before it, which means nearest first.
		int last = -1;
		for (int i = 0; i < titles.size(); i++) {
			int miles = Integer.parseInt(message(list, i).split("\n")[1].replace(" miles away", ""));
			assertTrue(miles >= last);
			last = miles;
		}

		// An incident row shows the closure icon, and a congested delay shows red_car. The delay's
		// road is taken from its location's name, giving "M4".
		View incident = row(list, titles.indexOf(title("1001")));
		assertEquals("M4", text(incident, R.id.row_traffic_alert_road));
		assertEquals(R.drawable.incident_closure, icon(incident, R.id.row_traffic_alert_icon));
		View delay = row(list, titles.indexOf(DELAY_101));
		assertEquals("M4", text(delay, R.id.row_traffic_alert_road));
		assertEquals(R.drawable.red_car, icon(delay, R.id.row_traffic_alert_icon));
	}

	static int icon(View view, int id) {
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void withNoFixSortsByLastUpdateWithoutDistances() throws Exception {
		// The permission is granted but no location is given, so rows are sorted by last update
		// and carry no distance line.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityTrafficAlertsList list = openAlerts();

		// Updated 2, 5 and 10 minutes ago.
		assertEquals(Arrays.asList(title("1008"), title("1002"), title("1001")), titles(list).subList(0, 3));
		assertFalse(message(list, 0).contains("\n"));
	}

	@Test
	public void fixBeforeTheFirstDownloadEndsGivesNoLocationError() throws Exception {
		giveLocation(51.55, -3.2);
		// A fresh empty FeedModel makes the list download the feed itself, so the location arrives
		// while that download is still running.
		CachedData.getInstance().setFeedModel(new FeedModel());
		// The list downloads by itself; the fix comes while it does.
		final ActivityTrafficAlertsList list = Robolectric.buildActivity(ActivityTrafficAlertsList.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// None of the dialogs shown may be the lat-lon-not-available alert. The first row's
		// distance line then shows the location was used once the rows came.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof AlertDialog && list.getString(R.string.dialog_lat_lon_not_available)
					.equals(shadowOf((AlertDialog) dialog).getMessage().toString()));
		}
		idleUntil(() -> list(list).getCount() > 0);
		assertTrue(message(list, 0).endsWith("miles away"));
	}

	@Test
	public void refreshDownloadsAgainOrSaysOffline() throws Exception {
		giveLocation(51.55, -3.2);
		ActivityTrafficAlertsList list = openAlerts();
		// lastDownload is a static timestamp; the refresh has finished once it has moved past the
		// value read here. The count is still 11 afterwards.
		final long before = DownloadTrafficDataTask.lastDownload;
		list.findViewById(R.id.fragment_traffic_alerts_list_refresh_button).performClick();
		idleUntil(() -> DownloadTrafficDataTask.lastDownload > before);
		assertEquals(11, list(list).getCount());

		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the refresh shows the no-connection dialog instead of
		// downloading.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		list.findViewById(R.id.fragment_traffic_alerts_list_refresh_button).performClick();
		assertEquals(list.getString(R.string.dialog_no_connection_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void mapAndRowsOpenTheirScreens() throws Exception {
		giveLocation(51.55, -3.2);
		ActivityTrafficAlertsList list = openAlerts();

		// The map button starts the road status map with showAlerts set to true.
		list.findViewById(R.id.fragment_traffic_alerts_list_map_button).performClick();
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(ActivityRoadStatusMap.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getBooleanExtra("showAlerts", false));

		// A delay row passes its Delay and PredefinedLocation as serializable extras, both for
		// 101. An incident row passes only its id, as incidentID.
		Intent journey = tap(list, DELAY_101);
		assertEquals(ActivityJourneyInformation.class.getName(), journey.getComponent().getClassName());
		assertEquals("101", ((Delay) journey.getSerializableExtra("delay")).getReference());
		assertEquals("101", ((PredefinedLocation) journey.getSerializableExtra("location")).getLocationId());

		Intent advisory = tap(list, title("1001"));
		assertEquals(ActivityAdvisoryInformation.class.getName(), advisory.getComponent().getClassName());
		assertEquals("1001", advisory.getStringExtra("incidentID"));
	}

	@Test
	public void ratePromptFollowsItsCountsAndStoresEachAnswer() throws Exception {
		giveLocation(51.55, -3.2);
		ActivityTrafficAlertsList list = openAlerts();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		String incident = title("1001");

		// Four runs are not enough.
		prefs.edit().putInt("runCount", 4).commit();
		// assertSame proves no new dialog was created on this return. After it, trafficAlertsCount
		// reads 2.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		returnFrom(list, incident);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, prefs.getInt("trafficAlertsCount", 0));

		prefs.edit().putInt("runCount", 5).commit();
		// With runCount 5 the prompt appears, and the negative answer stores showPrompt false. The
		// next return then shows no new dialog.
		answer(list, incident, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(prefs.getBoolean("showPrompt", true));
		before = ShadowAlertDialog.getLatestAlertDialog();
		returnFrom(list, incident);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		prefs.edit().putBoolean("showPrompt", true).commit();
		// The neutral answer resets runCount and trafficAlertsCount to 1.
		answer(list, incident, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, prefs.getInt("runCount", 0));
		assertEquals(1, prefs.getInt("trafficAlertsCount", 0));

		prefs.edit().putInt("runCount", 5).commit();
		// The positive answer opens the store page for this package and also stores showPrompt
		// false.
		answer(list, incident, AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + app().getPackageName(), market.getDataString());
		assertFalse(prefs.getBoolean("showPrompt", true));
	}

	/**
	 * Taps the row and sends RESULT_OK back to the list, as when the opened screen returns. The
	 * idle lets the list handle the result and show any prompt.
	 */
	private static void returnFrom(Activity list, String title) {
		Intent advisory = tap(list, title);
		shadowOf(list).receiveResult(advisory, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fails unless a new dialog titled rate_app appeared after the return; it then presses the
	 * given button and lets its handling run.
	 */
	private static void answer(Activity list, String title, int button) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		returnFrom(list, title);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, prompt);
		assertEquals(list.getString(R.string.rate_app), shadowOf(prompt).getTitle().toString());
		prompt.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void filterShowsStoredChoicesAndApplyRebuildsTheList() throws Exception {
		giveLocation(51.55, -3.2);
		// Incidents are stored as off before the list opens, which leaves 8 of the 11 rows.
		PreferencesHelper.setTrafficAlertsIncidents(app(), false);
		ActivityTrafficAlertsList list = openAlerts();
		assertEquals(8, list(list).getCount());

		// Idling lets the filter dialog fragment attach so it can be found by tag.
		shadowOf(list).clickMenuItem(5);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("alertsFilterDiagFrag")).getDialog();
		CheckBox[] boxes = new CheckBox[4];
		int[] ids = {R.id.dialog_fragment_filter_alerts_incidents_checkbox, R.id.dialog_fragment_filter_alerts_roadworks_checkbox,
				R.id.dialog_fragment_filter_alerts_events_checkbox, R.id.dialog_fragment_filter_alerts_delays_checkbox};
		// Boxes are ordered incidents, roadworks, events, delays. Only index 0 (incidents) should
		// start unchecked.
		for (int i = 0; i < 4; i++) {
			boxes[i] = (CheckBox) dialog.findViewById(ids[i]);
			assertEquals(i > 0, boxes[i].isChecked());
		}
		dialog.findViewById(R.id.dialog_fragment_filter_alerts_all_on_button).performClick();
		for (CheckBox box : boxes) {
			assertTrue(box.isChecked());
		}
		dialog.findViewById(R.id.dialog_fragment_filter_alerts_all_off_button).performClick();
		for (CheckBox box : boxes) {
			assertFalse(box.isChecked());
		}
		// After all-off, only roadworks is checked. Apply closes the dialog, stores delays as off
		// and roadworks as on, and rebuilds the list.
		boxes[1].performClick();
		dialog.findViewById(R.id.dialog_fragment_filter_alerts_apply_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		assertFalse(PreferencesHelper.getTrafficAlertsDelays(app()));
		assertTrue(PreferencesHelper.getTrafficAlertsRoadworks(app()));
		// Roadworks now and to come; no incidents, events or delays.
		List<String> titles = titles(list);
		assertEquals(3, titles.size());
		assertTrue(titles.containsAll(Arrays.asList(title("1003"), title("1004"), title("1005"))));
	}

	@Test
	public void delayAtAPlaceNamedInOneWordGetsThatNameAsItsRoad() {
		// A location whose name is a single word gives that word as the row's road, here
		// "Brynglas".
		Delay delay = new Delay();
		delay.setImpactOnTraffic("heavy");
		PredefinedLocation location = new PredefinedLocation();
		location.setNameEng("Brynglas");
		location.setNameWel("Brynglas");
		assertEquals("Brynglas", UiUtils.createEntryModel(app(), delay, location).getRoad());
	}

	@Test
	public void rowsDrawnBeforeTheLastLocationComesTakeTheOrderItGives() throws Exception {
		// The permission is granted but no location is given, so the order comes from last update,
		// with 1008 first.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityTrafficAlertsList activity = openAlerts();
		ListView list = list(activity);
		// A filter change rebuilds the list and asks for the last location; as on a phone, a frame
		// is drawn before the answer comes.
		app().sendBroadcast(new Intent("uk.co.weldevan.trafficwalesandroid.common.BROADCAST_FILTER_TRAFFIC_PREFS_CHANGED"));
		// Runs only the first queued main-looper task, the rebuild started by the broadcast. The
		// last-location answer therefore has not arrived when the rows are drawn.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Measuring at the list's current size and laying it out at its current bounds makes it
		// build its child rows, as a drawn frame would.
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		// The remaining tasks then run, and the first drawn child must still show entry 1008.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(title("1008"), text(list.getChildAt(0), R.id.row_traffic_alert_message));
	}
}
