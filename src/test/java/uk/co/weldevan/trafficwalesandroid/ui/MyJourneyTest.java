/*
 * Drives the my-journey screen through its start and end choices. Each start or end button opens
 * the address search activity, and a geocoder result, a history row, the current-location fix or a
 * map tap writes the chosen place into FragmentMyJourney's static start and end fields before the
 * search finishes. Those fields are static and outlive each activity, so setup blanks them before
 * every test. The journey screen reads them back on resume. Its view button opens the journey map
 * after a download, or shows a no-connection dialog when there is no network.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.weldevan.trafficwalesandroid.AppTestCase;
import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.data.JourneysProvider;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My journey (J13), address search (J14) and choose on map (J15). */
public class MyJourneyTest extends AppTestCase {

	/**
	 * Kept so a test can pause and resume the same journey screen after a search has changed the
	 * static addresses.
	 */
	private ActivityController<ActivityMyJourney> mController;
	private ActivityMyJourney mMyJourney;

	@Before
	public void openMyJourney() {
		// A value left by an earlier test would otherwise show up here as an already chosen start
		// or end.
		FragmentMyJourney.sStartAddress = "";
		FragmentMyJourney.sEndAddress = "";
		mController = Robolectric.buildActivity(ActivityMyJourney.class).setup();
		mMyJourney = mController.get();
	}

	/** The address search a tap on the start or end button opens. */
	private ActivityAddressSearch search(int button) {
		mMyJourney.findViewById(button).performClick();
		// The click only records the intent, so the search activity is built by hand from that
		// recorded intent.
		return Robolectric.buildActivity(ActivityAddressSearch.class,
				shadowOf(mMyJourney).getNextStartedActivity()).setup().get();
	}

	/** Searches for the text and picks the first place the geocoder finds. */
	private void searchAndPick(int button, String text) throws Exception {
		ActivityAddressSearch search = search(button);
		((EditText) search.findViewById(R.id.fragment_address_search_box)).setText(text);
		search.findViewById(R.id.fragment_address_search_button).performClick();
		// The search completes asynchronously, and the results dialog is usable only once its list
		// view is set, so the test waits for that before reading it.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
		// The first result is expected to read as the search text followed by ", UK", so "Cardiff"
		// gives "Cardiff, UK".
		assertEquals(text + ", UK", results.getListView().getAdapter().getItem(0));
		shadowOf(results).clickOnItem(0);
		// Picking a result ends the search and hands control back to the journey screen.
		assertTrue(search.isFinishing());
	}

	private String shown(int id) {
		return ((TextView) mMyJourney.findViewById(id)).getText().toString();
	}

	@Test
	public void searchedEndsShowAndViewOpensJourneyMapAfterDownload() throws Exception {
		searchAndPick(R.id.fragment_my_journey_search_start_button, "Cardiff");
		searchAndPick(R.id.fragment_my_journey_search_end_button, "Newport");
		// Pausing and resuming makes the journey screen redraw its labels from the static
		// addresses that the two searches set.
		mController.pause().resume();

		assertEquals("Start: Cardiff, UK", shown(R.id.fragment_my_journey_start_address));
		assertEquals("End: Newport, UK", shown(R.id.fragment_my_journey_end_address));
		// The end latitude is stored along with the end address and is checked to six decimal
		// places.
		assertEquals(51.5842, FragmentMyJourney.sEndAddressLat, 1e-6);
		// Each picked search result is written to the search history provider, so two picks give
		// two rows.
		Cursor history = app().getContentResolver().query(JourneysProvider.CONTENT_URI_SH, null, null, null, null);
		assertEquals(2, history.getCount());

		// The data was never downloaded, so the map opens once the download has finished.
		mMyJourney.findViewById(R.id.fragment_my_journey_view_incidents_button).performClick();
		ShadowActivity shadow = shadowOf(mMyJourney);
		// The download runs asynchronously, so the test waits until a started activity has been
		// recorded before taking it.
		idleUntil(() -> shadow.peekNextStartedActivity() != null);
		Intent map = shadow.getNextStartedActivity();
		assertEquals(ActivityJourneyMap.class.getName(), map.getComponent().getClassName());
		// A journey that was not taken from the saved list carries ID 0. The default of -1 makes a
		// missing extra fail this check.
		assertEquals(0L, map.getLongExtra("savedJourneyID", -1));
		assertTrue(map.getBooleanExtra("showIncident", false));
		// A positive last download time shows that a download actually ran before the map opened.
		assertTrue(PreferencesHelper.getLastDownloadTime(app()) > 0);
	}

	@Test
	public void noNetworkShowsDialogAndSavedJourneysOpens() {
		// Setting both addresses and then resuming gives the view button a complete journey
		// without going through a search.
		FragmentMyJourney.sStartAddress = "Cardiff, UK";
		FragmentMyJourney.sEndAddress = "Newport, UK";
		mController.pause().resume();
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network stands for no connection, which the view button checks before it
		// starts any download.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		mMyJourney.findViewById(R.id.fragment_my_journey_view_incidents_button).performClick();
		assertEquals(app().getString(R.string.dialog_no_connection_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// While offline no activity is started; the dialog is the only result.
		assertNull(shadowOf(mMyJourney).getNextStartedActivity());

		// The saved journeys button works without a network.
		mMyJourney.findViewById(R.id.fragment_my_journey_saved_journies_button).performClick();
		assertEquals(ActivitySavedJourneys.class.getName(),
				shadowOf(mMyJourney).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void historyRowBecomesEndAndClearEmptiesHistory() throws Exception {
		// A row inserted straight through the provider, using its column names, stands for an
		// earlier search.
		ContentValues row = new ContentValues();
		row.put("search_history_location", "Swansea, UK");
		row.put("search_history_lat", 51.6214);
		row.put("search_history_lon", -3.9436);
		app().getContentResolver().insert(JourneysProvider.CONTENT_URI_SH, row);

		ActivityAddressSearch search = search(R.id.fragment_my_journey_search_end_button);
		ListView history = (ListView) search.findViewById(android.R.id.list);
		// The history list fills asynchronously, so the test waits for its one row.
		idleUntil(() -> history.getCount() == 1);
		shadowOf(history).performItemClick(0);
		// The end button opened this search, so tapping the history row copies its place and
		// coordinates into the end fields.
		assertEquals("Swansea, UK", FragmentMyJourney.sEndAddress);
		assertEquals(-3.9436, FragmentMyJourney.sEndAddressLon, 1e-6);
		assertTrue(search.isFinishing());

		search = search(R.id.fragment_my_journey_search_start_button);
		ListView cleared = (ListView) search.findViewById(android.R.id.list);
		idleUntil(() -> cleared.getCount() == 1);
		// Clearing empties the shared history list. The start address stays blank because nothing
		// was picked.
		search.findViewById(R.id.fragment_address_search_clear_history_button).performClick();
		idleUntil(() -> cleared.getCount() == 0);
		assertEquals("", FragmentMyJourney.sStartAddress);
	}

	@Test
	public void currentLocationAsksForPermissionThenUsesTheFix() {
		giveLocation(51.48, -3.18);
		// Denying the permission first means the button has to ask for it rather than read the
		// fix.
		shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Zeroing the cached position leaves the given fix as the only source of a location.
		CachedData.getInstance().setCachedLatLon(0, 0);
		Activity search = search(R.id.fragment_my_journey_search_start_button);

		search.findViewById(R.id.fragment_address_search_current_location_button).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(search).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		// The search stays open while the permission request is pending.
		assertFalse(search.isFinishing());

		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The result is delivered by hand after granting, and the search then uses the fix. The
		// address is the latitude and longitude joined by a comma and a space, so (51.48, -3.18)
		// becomes "51.48, -3.18".
		search.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("51.48, -3.18", FragmentMyJourney.sStartAddress);
		assertTrue(search.isFinishing());
	}

	@Test
	public void currentLocationWithNoFixIsCentralLondon() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Activity search = search(R.id.fragment_my_journey_search_start_button);
		search.findViewById(R.id.fragment_address_search_current_location_button).performClick();
		// The permission is held but no fix was given, so the start takes the fixed fallback
		// coordinates.
		assertEquals("51.5171, -0.1062", FragmentMyJourney.sStartAddress);
	}

	@Test
	public void tapOnTheMapThenDoneMakesTheEnd() {
		Activity search = search(R.id.fragment_my_journey_search_end_button);
		search.findViewById(R.id.fragment_address_search_choose_map_button).performClick();
		Intent intent = shadowOf(search).getNextStartedActivity();
		// The type extra tells the map chooser which end it serves; the end button sends false. A
		// default of true makes a missing extra fail the check.
		assertFalse(intent.getBooleanExtra("type", true));
		// The search finishes as soon as the map chooser has been started.
		assertTrue(search.isFinishing());

		ActivityChooseLocationMap choose = Robolectric.buildActivity(ActivityChooseLocationMap.class, intent).setup().get();
		GoogleMap map = map(choose);
		map.getOnMapClickListener().onMapClick(new LatLng(51.7, -3.4));
		map.getOnMapClickListener().onMapClick(new LatLng(51.6, -3.3));
		// The second tap replaces the first marker instead of adding another, so only the later
		// point remains.
		assertEquals(1, map.getMarkers().size());
		assertEquals(51.6, map.getMarkers().get(0).getPosition().latitude, 1e-9);

		choose.findViewById(R.id.activity_choose_location_map_done_button).performClick();
		// Done writes the marker's point to the end as "lat, lon" and leaves the start blank.
		assertEquals("51.6, -3.3", FragmentMyJourney.sEndAddress);
		assertEquals(-3.3, FragmentMyJourney.sEndAddressLon, 1e-9);
		assertEquals("", FragmentMyJourney.sStartAddress);
		assertTrue(choose.isFinishing());
	}
}
