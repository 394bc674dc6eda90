/*
 * Tests the road status map in its two modes, which a button in the action bar switches between.
 * In road mode each road marker opens that road's list. In alert mode the map shows cameras, feed
 * incidents and delays, with refresh and filter in the menu. Most checks go through tapInfoWindow,
 * which clicks a marker and its info window and returns the next started intent, so each marker is
 * judged by the screen it opens. Intent extras choose the starting state: alerts, a single
 * incident or a single delay. Filters are read from preferences and applied when a broadcast
 * arrives.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.models.Delay;
import uk.co.weldevan.trafficwalesandroid.models.PredefinedLocation;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoadStatusMapTest extends RoadStatusTestCase {

	/**
	 * The road marker titles in the order the map holds them, with a road repeated once for each
	 * of its markers.
	 */
	private static final String[] ROADS = {"M4", "M4", "A470", "A470", "A470", "A48", "A55", "A55"};

	private static ActivityRoadStatusMap start(Intent intent) {
		ActivityRoadStatusMap activity = Robolectric.buildActivity(ActivityRoadStatusMap.class, intent).setup().get();
		// Idling lets work posted during setup run before the test reads the map.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Intent intent() {
		return new Intent(app(), ActivityRoadStatusMap.class);
	}

	private static Button modeButton(ActivityRoadStatusMap activity) {
		// The mode button lives in the action bar's custom view, not in the activity's layout.
		return (Button) activity.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_traffic_alerts);
	}

	/** Taps the marker, then its info window, and returns the screen that tap started. */
	private static Intent tapInfoWindow(ActivityRoadStatusMap activity, GoogleMap map, Marker marker) {
		// The marker click listener has to return false so the default behaviour of showing the
		// info window still applies. The test then shows the window itself.
		assertFalse(map.getOnMarkerClickListener().onMarkerClick(marker));
		marker.showInfoWindow();
		map.getOnInfoWindowClickListener().onInfoWindowClick(marker);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Whether refresh (4) and filter (5) are enabled, as the action bar would show them. */
	private static String menuEnabled(ActivityRoadStatusMap activity) {
		// A new menu is created and prepared on every call, so the flags reflect the mode at that
		// moment, joined as for example "false false".
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(4).isEnabled() + " " + menu.findItem(5).isEnabled();
	}

	private static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	/** The feed entries shown, by the advisory each marker's info window opens. */
	private static Set<String> incidentIds(ActivityRoadStatusMap activity, GoogleMap map) {
		Set<String> ids = new TreeSet<>();
		// The marker list is copied so the loop does not rely on the map's live list while taps
		// start screens. Only markers whose title starts with the advisory_for string count as
		// feed entries.
		for (Marker marker : new ArrayList<>(map.getMarkers())) {
			if (marker.getTitle().startsWith(app().getString(R.string.advisory_for))) {
				ids.add(tapInfoWindow(activity, map, marker).getStringExtra("incidentID"));
			}
		}
		return ids;
	}

	private static int count(GoogleMap map, String title) {
		// Counts the markers whose title equals the given one exactly.
		int count = 0;
		for (String each : titles(map)) {
			count += each.equals(title) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void roadMarkersOpenTheirListAndTheButtonSwitchesToAlertsThatRefresh() throws Exception {
		ActivityRoadStatusMap activity = start(intent());
		GoogleMap map = map(activity);
		// In road mode the map holds the road markers and nothing else.
		assertEquals(Arrays.asList(ROADS), titles(map));
		Marker a470 = map.getMarkers().get(2);
		// The map's adapter builds the info window, and a road marker's window invites a tap to
		// that road's live status.
		View window = map.getInfoWindowAdapter().getInfoWindow(a470);
		assertEquals("A470", ((TextView) window.findViewById(R.id.info_window_title)).getText().toString());
		assertEquals("Tap to see the live road status", ((TextView) window.findViewById(R.id.info_window_text_1)).getText().toString());
		Intent list = tapInfoWindow(activity, map, a470);
		assertEquals(ActivityRoadStatusList.class.getName(), list.getComponent().getClassName());
		assertEquals("A470", list.getStringExtra("roadName"));
		// Refresh and filter are disabled in road mode.
		assertEquals("false false", menuEnabled(activity));

		Button mode = modeButton(activity);
		assertEquals("Traffic alerts", mode.getText().toString());
		// The button's label names the other mode, so after switching to alerts it reads Road
		// status and both menu items are enabled.
		mode.performClick();
		assertEquals("Road status", mode.getText().toString());
		assertEquals("true true", menuEnabled(activity));
		// Nothing downloaded yet: the cameras alone
		assertEquals(5, count(map, "CCTV camera"));
		assertEquals(5, map.getMarkers().size());

		// Refresh downloads the feed asynchronously. The test waits for more markers than the
		// cameras, then expects all eight feed entries, 1001 to 1008.
		activity.onOptionsItemSelected(new RoboMenuItem(4));
		idleUntil(() -> map.getMarkers().size() > 5);
		assertEquals("[1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008]", incidentIds(activity, map).toString());
		assertEquals(5, count(map, "CCTV camera"));
		// After the download, one polyline is on the map and the five cameras are still there.
		assertEquals(1, map.getPolylines().size());

		// Switching back restores exactly the road markers and disables the menu again.
		mode.performClick();
		assertEquals("Traffic alerts", mode.getText().toString());
		assertEquals(Arrays.asList(ROADS), titles(map));
		assertEquals("false false", menuEnabled(activity));
	}

	@Test
	public void infoWindowTapsOpenTheCameraTheDelayOrTheIncident() throws Exception {
		// In this locale the camera title is Camera CCTV and delay snippets carry the Welsh
		// description.
		PreferencesHelper.setCurrentLocale(app(), "wl");
		downloadFeed();
		saveDelays();
		ActivityRoadStatusMap activity = start(intent().putExtra("showAlerts", true));
		GoogleMap map = map(activity);
		int cameras = 0, delays = 0, incidents = 0;
		// Each marker is tapped and classed by title and alpha: the camera title marks a camera,
		// an alpha of 0.99 marks a delay, and anything else is an incident.
		for (Marker marker : new ArrayList<>(map.getMarkers())) {
			Intent next = tapInfoWindow(activity, map, marker);
			String screen = next.getComponent().getClassName();
			if (marker.getTitle().equals("Camera CCTV")) {
				cameras++;
				assertEquals(ActivityViewCCTVImage.class.getName(), screen);
				// Only one camera's extras are checked in full, in Welsh.
				if (next.getStringExtra("camURL").endsWith("/m4-miskin.png")) {
					assertEquals("M4 C34 Meisgyn", next.getStringExtra("camDesc"));
					assertEquals("Golwg fyw o'r M4 ym Meisgyn", next.getStringExtra("camSharingDesc"));
				}
			} else if (marker.getAlpha() == 0.99f) {
				delays++;
				assertEquals(ActivityJourneyInformation.class.getName(), screen);
				Delay delay = (Delay) next.getSerializableExtra("delay");
				// A delay opens journey information with the delay and its location, whose ID
				// equals the delay's reference. The marker snippet is the delay's Welsh
				// description.
				assertEquals(marker.getSnippet(), delay.getDescriptionWel());
				assertEquals(delay.getReference(), ((PredefinedLocation) next.getSerializableExtra("location")).getLocationId());
			} else {
				incidents++;
				assertEquals(ActivityAdvisoryInformation.class.getName(), screen);
				assertTrue(next.getStringExtra("incidentID").startsWith("100"));
			}
		}
		// The alert map holds five cameras, two delays and eight incidents.
		assertEquals("5 2 8", cameras + " " + delays + " " + incidents);
	}

	@Test
	public void filterDialogShowsStoredChoicesAndApplyStoresAndRedraws() throws Exception {
		// Roadworks start off so the dialog has to show the stored value. Reading the boxes in
		// order (CCTV, incidents, roadworks, events, delays) gives 11011.
		PreferencesHelper.setRoadStatusRoadworks(app(), false);
		downloadFeed();
		saveDelays();
		ActivityRoadStatusMap activity = start(intent().putExtra("showAlerts", true));
		GoogleMap map = map(activity);
		// Item 5 opens the filter dialog fragment, which can be found by its tag once the looper
		// has committed it.
		activity.onOptionsItemSelected(new RoboMenuItem(5));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ((DialogFragmentFilterRoadStatus) activity.getSupportFragmentManager()
				.findFragmentByTag("roadStatusMapDialogFrag")).getDialog();
		int[] boxes = {R.id.dialog_fragment_filter_alerts_cctv_checkbox, R.id.dialog_fragment_filter_alerts_incidents_checkbox,
				R.id.dialog_fragment_filter_alerts_roadworks_checkbox, R.id.dialog_fragment_filter_alerts_events_checkbox,
				R.id.dialog_fragment_filter_alerts_delays_checkbox};
		String stored = "";
		for (int box : boxes) {
			// On the map every box is enabled, including CCTV.
			assertTrue(dialog.findViewById(box).isEnabled());
			stored += ((CheckBox) dialog.findViewById(box)).isChecked() ? "1" : "0";
		}
		assertEquals("11011", stored);
		// All on ticks roadworks, and All off then clears every box.
		dialog.findViewById(R.id.dialog_fragment_filter_alerts_all_on_button).performClick();
		assertTrue(((CheckBox) dialog.findViewById(R.id.dialog_fragment_filter_alerts_roadworks_checkbox)).isChecked());
		dialog.findViewById(R.id.dialog_fragment_filter_alerts_all_off_button).performClick();
		for (int box : boxes) {
			assertFalse(((CheckBox) dialog.findViewById(box)).isChecked());
		}
		// Apply stores the cleared boxes, and the stored preferences trigger the redraw.
		dialog.findViewById(R.id.dialog_fragment_filter_alerts_apply_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferencesHelper.getRoadStatusCCTV(app()) || PreferencesHelper.getRoadStatusIncidents(app())
				|| PreferencesHelper.getRoadStatusEvents(app()) || PreferencesHelper.getTrafficAlertsDelays(app()));
		// Redrawn on the broadcast: no cameras or delays, and only the feed no filter covers
		assertEquals(1, map.getMarkers().size());
		// With every filter off, 1006 is the only marker left.
		assertEquals("[1006]", incidentIds(activity, map).toString());
	}

	@Test
	public void eachFilterHidesOnlyItsOwnFeeds() throws Exception {
		downloadFeed();
		ActivityRoadStatusMap activity = start(intent().putExtra("showAlerts", true));
		GoogleMap map = map(activity);
		String[] shown = new String[3];
		// Each pass turns off exactly one filter (i = 0 incidents, 1 roadworks, 2 events),
		// broadcasts the change and records the entries that remain.
		for (int i = 0; i < 3; i++) {
			PreferencesHelper.setRoadStatusIncidents(app(), i != 0);
			PreferencesHelper.setRoadStatusRoadworks(app(), i != 1);
			PreferencesHelper.setRoadStatusEvents(app(), i != 2);
			app().sendBroadcast(new Intent("uk.co.weldevan.trafficwalesandroid.common.BROADCAST_FILTER_ROAD_PREFS_CHANGED"));
			shadowOf(Looper.getMainLooper()).idle();
			shown[i] = incidentIds(activity, map).toString();
		}
		// The gaps give the split: incidents hide 1001, 1002 and 1008, roadworks hide 1003 to
		// 1005, and events hide 1007. Entry 1006 remains in every pass.
		assertEquals("[1003, 1004, 1005, 1006, 1007]", shown[0]);
		assertEquals("[1001, 1002, 1006, 1007, 1008]", shown[1]);
		assertEquals("[1001, 1002, 1003, 1004, 1005, 1006, 1008]", shown[2]);
	}

	@Test
	public void delayMarkersShowOnlyWhenZoomedInPastTheSwitchPoint() throws Exception {
		// Only delays are saved here, so the markers with alpha 0.99 are the delays.
		saveDelays();
		ActivityRoadStatusMap activity = start(intent().putExtra("showAlerts", true));
		GoogleMap map = map(activity);
		List<Marker> delays = new ArrayList<>();
		for (Marker marker : map.getMarkers()) {
			if (marker.getAlpha() == 0.99f) {
				delays.add(marker);
			}
		}
		assertEquals(2, delays.size());
		// Centred over Wales at zoom 7
		assertEquals(7f, map.getCameraPosition().zoom, 0f);
		// At the starting zoom both delays are hidden.
		assertFalse(delays.get(0).isVisible() || delays.get(1).isVisible());
		// Zooms of 9.2, 9.3, 12 and back to 9.2 give hidden, shown, shown, hidden. The switch
		// point therefore lies between 9.2 and 9.3 and applies in both directions. "mixed" would
		// mean the two delays disagree.
		float[] zooms = {9.2f, 9.3f, 12f, 9.2f};
		String seen = "";
		for (float zoom : zooms) {
			map.getOnCameraChangeListener().onCameraChange(new CameraPosition(new LatLng(51.5, -3.2), zoom));
			seen += delays.get(0).isVisible() == delays.get(1).isVisible() ? delays.get(0).isVisible() + " " : "mixed ";
		}
		assertEquals("false true true false ", seen);
	}

	@Test
	public void incidentAndDelayStartsShowTheirPlace() throws Exception {
		// As the advisory's map view sends it
		ActivityRoadStatusMap incident = start(intent().putExtra("showIncident", true)
				.putExtra("lat", "51.5466").putExtra("lon", "-3.2704"));
		// The lat and lon extras are strings. The camera centres on them at zoom 15, and the map
		// opens in alert mode, so the button offers Road status.
		CameraPosition camera = map(incident).getCameraPosition();
		assertEquals("51.5466 -3.2704 15.0", camera.target.latitude + " " + camera.target.longitude + " " + camera.zoom);
		assertEquals("Road status", modeButton(incident).getText().toString());

		// As the journey information's map view sends it, in Welsh
		PreferencesHelper.setCurrentLocale(app(), "wl");
		saveDelays();
		// The first saved delay and its location go through journey information's map button,
		// which builds the intent the map is started with.
		Delay delay = (Delay) new Select().from(Delay.class).execute().get(0);
		PredefinedLocation location = (PredefinedLocation) new Select().from(PredefinedLocation.class).execute().get(0);
		Intent information = new Intent(app(), ActivityJourneyInformation.class).putExtra("delay", delay)
				.putExtra("location", location);
		ActivityJourneyInformation journey = Robolectric.buildActivity(ActivityJourneyInformation.class, information).setup().get();
		journey.findViewById(R.id.activity_journey_information_map_button).performClick();
		ActivityRoadStatusMap activity = start(shadowOf(journey).getNextStartedActivity());
		GoogleMap map = map(activity);
		// A delay start shows that delay alone, with a Welsh title and snippet, at zoom 15.
		assertEquals(1, map.getMarkers().size());
		Marker marker = map.getMarkers().get(0);
		assertEquals("Oedi o 240 eiliad", marker.getTitle());
		assertEquals("Oedi o tua 5 munud", marker.getSnippet());
		assertEquals(15f, map.getCameraPosition().zoom, 0f);
		// That marker's info window leads back to journey information for the same delay.
		Intent next = tapInfoWindow(activity, map, marker);
		assertEquals(ActivityJourneyInformation.class.getName(), next.getComponent().getClassName());
		assertEquals("JT101", next.getSerializableExtra("delay").toString());
	}

	@Test
	public void locationButtonAsksForThePermissionThenGoesToTheFix() throws Exception {
		ActivityRoadStatusMap activity = start(intent());
		GoogleMap map = map(activity);
		View button = activity.findViewById(R.id.activity_road_status_map_current_location_button);
		button.performClick();
		// Without the permission, the button only asks for it, and the camera stays at zoom 7.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(7f, map.getCameraPosition().zoom, 0f);

		// Once the permission is granted and a fix is available, the map turns on its my-location
		// layer and moves to the fix at zoom 15.
		giveLocation(51.6, -3.3);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.isMyLocationEnabled());
		CameraPosition camera = map.getCameraPosition();
		assertEquals("51.6 -3.3 15.0", camera.target.latitude + " " + camera.target.longitude + " " + camera.zoom);

		// With the permission held, a later tap moves straight to the newest fix.
		giveLocation(52.1, -4.0);
		button.performClick();
		camera = map.getCameraPosition();
		assertEquals("52.1 -4.0 15.0", camera.target.latitude + " " + camera.target.longitude + " " + camera.zoom);
	}

	@Test
	public void afterADelayStartTheAlertsOpenTheirOwnScreens() throws Exception {
		saveDelays();
		Intent intent = intent().putExtra("showDelay", true)
				.putExtra("delay", (Delay) new Select().from(Delay.class).execute().get(0))
				.putExtra("location", (PredefinedLocation) new Select().from(PredefinedLocation.class).execute().get(0));
		ActivityRoadStatusMap activity = start(intent);
		GoogleMap map = map(activity);
		// Started for one delay, the map switches with the mode button to full alerts. There a
		// camera's window opens the camera viewer, not the delay's screen.
		modeButton(activity).performClick();
		Marker camera = map.getMarkers().get(titles(map).indexOf("CCTV camera"));
		assertEquals(ActivityViewCCTVImage.class.getName(), tapInfoWindow(activity, map, camera).getComponent().getClassName());
	}
}
