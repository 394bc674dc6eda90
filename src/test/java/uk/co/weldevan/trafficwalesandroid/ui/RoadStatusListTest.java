/*
 * Exercises the per-road live status list. Each test opens the list as a road marker does, with a
 * roadName extra, then reads its rows by asking the list adapter for views. Junction rows carry a
 * name, crossing roads and an incident icon. Camera rows carry a CCTV box: the first tap loads a
 * thumbnail and the second opens the viewer. The info banner steps the selection through the
 * incident rows, and both the filter dialog and the preference broadcasts rebuild the list.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoadStatusListTest extends RoadStatusTestCase {

	/** Starts the list as a road marker's info window does. */
	public static ActivityRoadStatusList start(String road) {
		// The roadName extra picks the road whose junctions fill the list.
		Intent intent = new Intent(app(), ActivityRoadStatusList.class).putExtra("roadName", road);
		ActivityRoadStatusList activity = Robolectric.buildActivity(ActivityRoadStatusList.class, intent).setup().get();
		// Idling the main looper lets work posted during setup run, so the list is filled before
		// the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	public static ListView list(ActivityRoadStatusList activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	public static View row(ListView list, int position) {
		// No view is passed in for reuse, so each call builds the row from the adapter's current
		// data. Clicks on that row still reach its listeners.
		return list.getAdapter().getView(position, null, list);
	}

	/** The rows whose junction shows an incident icon. */
	private static List<Integer> incidentRows(ListView list) {
		// Positions are added in ascending order, so the list prints as a sorted sequence such as
		// [0, 2, 4].
		List<Integer> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (row(list, i).findViewById(R.id.row_road_status_junction_incident_image).getVisibility() == View.VISIBLE) {
				rows.add(i);
			}
		}
		return rows;
	}

	@Test
	public void roadListShowsJunctionsCamerasAndIncidentsAndLeadsToCrossingRoads() throws Exception {
		// The feed and the delays are both saved first, so the list has incidents to place on its
		// junctions.
		downloadFeed();
		saveDelays();
		ActivityRoadStatusList activity = start("A470");
		assertEquals("A470 live status", activity.getTitle().toString());
		ListView list = list(activity);
		// The A470 list has 15 rows, mixing junctions and cameras.
		assertEquals(15, list.getAdapter().getCount());
		String names = "";
		for (int i = 0; i < 5; i++) {
			names += text(row(list, i), R.id.row_road_status_junction_cam_name) + ";";
		}
		assertEquals("Gabalfa;Coryton;Taffs Well;A470 Taffs Well;Upper Boat;", names);
		assertEquals("A48", text(row(list, 0), R.id.row_road_status_junction_box_1_text));
		// The cctv_text view shows different things depending on the row: a road label on row 2,
		// the tap prompt on the camera at row 3, and a not-managed notice on row 10.
		assertEquals("A4054 Taffs Well", text(row(list, 2), R.id.row_road_status_cctv_text));
		assertEquals("Tap for CCTV", text(row(list, 3), R.id.row_road_status_cctv_text));
		assertEquals("Junction not managed", text(row(list, 10), R.id.row_road_status_cctv_text));
		// The event at Gabalfa, the breakdown at the Taffs Well junction (the camera beside it is
		// nearer, but cameras take none) and the delay at Upper Boat; the Planned feed never shows.
		assertEquals("[0, 2, 4]", incidentRows(list).toString());

		TextView banner = (TextView) activity.findViewById(R.id.fragment_road_status_list_info);
		assertEquals("Incidents reported. Tap to go to the next one.", banner.getText().toString());
		// Three banner taps should each land on a different incident row. The TreeSet sorts the
		// visited positions, so the order the banner steps in does not matter.
		Set<Integer> visited = new TreeSet<>();
		for (int i = 0; i < 3; i++) {
			banner.performClick();
			visited.add(list.getSelectedItemPosition());
		}
		assertEquals("[0, 2, 4]", visited.toString());

		// Tapping a crossing road's box reloads the same activity for that road, here the A48 with
		// 8 rows. It then selects the junction the two roads share.
		row(list, 0).findViewById(R.id.row_road_status_junction_box_1).performClick();
		assertEquals("A48 live status", activity.getTitle().toString());
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("Gabalfa", text(row(list, list.getSelectedItemPosition()), R.id.row_road_status_junction_cam_name));
	}

	@Test
	public void cameraRowLoadsItsThumbnailThenOpensTheViewer() throws Exception {
		// No feed is needed, because only the camera row is used.
		ActivityRoadStatusList activity = start("A470");
		final ListView list = list(activity);
		View camera = row(list, 3);
		camera.findViewById(R.id.row_road_status_cctv_box).performClick();
		// The first tap only loads the thumbnail; no viewer opens yet.
		assertNull(shadowOf(activity).getNextStartedActivity());
		final ImageView thumbnail = (ImageView) camera.findViewById(R.id.row_road_status_cctv_image);
		// The image loads asynchronously, so the test waits for a drawable.
		idleUntil(() -> thumbnail.getDrawable() != null);
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		// Once the thumbnail shows, the box's text is hidden.
		assertEquals(View.GONE, camera.findViewById(R.id.row_road_status_cctv_text).getVisibility());

		camera.findViewById(R.id.row_road_status_cctv_box).performClick();
		// With the thumbnail showing, the second tap opens the viewer with the camera's URL, name
		// and sharing text.
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityViewCCTVImage.class.getName(), viewer.getComponent().getClassName());
		assertEquals("http://cameras.example/cctvimages/a470-taffs-well.png", viewer.getStringExtra("camURL"));
		assertEquals("A470 Taffs Well", viewer.getStringExtra("camDesc"));
		assertEquals("Live view of the A470 at Taffs Well", viewer.getStringExtra("camSharingDesc"));
	}

	@Test
	public void incidentIconsOpenTheirDetailsAskingWhichWhenSeveral() throws Exception {
		downloadFeed();
		saveDelays();
		ActivityRoadStatusList activity = start("M4");
		ListView list = list(activity);
		// J32: the resurfacing and the delay
		assertEquals("J32 Coryton", text(row(list, 6), R.id.row_road_status_junction_cam_name));
		ImageView icon = (ImageView) row(list, 6).findViewById(R.id.row_road_status_junction_incident_image);
		// A junction holding two entries shows the severe icon.
		assertEquals(R.drawable.incident_severe, shadowOf(icon.getDrawable()).getCreatedFromResId());
		icon.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Incidents at this junction", shadowOf(dialog).getTitle().toString());
		CharSequence[] items = shadowOf(dialog).getItems();
		assertEquals(2, items.length);
		// The dialog's item order is not relied on: the delay's position is found by its text, and
		// the other item is 1 - delay, giving 0 and 1 or 1 and 0.
		int delay = items[0].toString().equals("M4 J32 Coryton to J33") ? 0 : 1;
		shadowOf(dialog).clickOnItem(delay);
		Intent journey = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityJourneyInformation.class.getName(), journey.getComponent().getClassName());
		// The delay item opens journey information with the delay and its location; the delay's
		// string form is checked.
		assertEquals("JT101", journey.getSerializableExtra("delay").toString());
		assertNotNull(journey.getSerializableExtra("location"));
		shadowOf(dialog).clickOnItem(1 - delay);
		// The other item is an incident and is identified by its incidentID extra.
		assertEquals("1005", shadowOf(activity).getNextStartedActivity().getStringExtra("incidentID"));

		// The closure, alone at its junction, opens straight away
		List<Integer> rows = incidentRows(list);
		// The M4 has two icon rows: row 6 and one other. rows.get(0) is the other one, whose
		// single entry opens with no dialog.
		assertEquals(2, rows.size());
		row(list, rows.get(0)).findViewById(R.id.row_road_status_junction_incident_image).performClick();
		assertEquals("1001", shadowOf(activity).getNextStartedActivity().getStringExtra("incidentID"));
	}

	@Test
	public void filterOpenedFromTheListKeepsCctvAndRebuildsTheList() throws Exception {
		// The CCTV preference starts off so the test can show that the dialog ticks it and keeps
		// it ticked.
		PreferencesHelper.setRoadStatusCCTV(app(), false);
		downloadFeed();
		ActivityRoadStatusList activity = start("A470");
		// Item 5 is the filter.
		shadowOf(activity).clickMenuItem(5);
		// Idling lets the dialog fragment's transaction commit, so the fragment can be found by
		// its tag.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ((DialogFragmentFilterRoadStatus) activity.getSupportFragmentManager()
				.findFragmentByTag("roadStatusDialogFrag")).getDialog();
		CheckBox cctv = (CheckBox) dialog.findViewById(R.id.dialog_fragment_filter_alerts_cctv_checkbox);
		assertTrue(cctv.isChecked());
		// When opened from the list, the CCTV box is locked, and All off leaves it ticked.
		assertFalse(cctv.isEnabled());
		dialog.findViewById(R.id.dialog_fragment_filter_alerts_all_off_button).performClick();
		assertTrue(cctv.isChecked());
		// After All off, one click ticks the events box again.
		dialog.findViewById(R.id.dialog_fragment_filter_alerts_events_checkbox).performClick();
		dialog.findViewById(R.id.dialog_fragment_filter_alerts_apply_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Apply stores CCTV as on, replacing the false set at the start.
		assertTrue(PreferencesHelper.getRoadStatusCCTV(app()));
		// Events alone: the match-day event at Gabalfa, not the breakdown or the delays
		ListView list = list(activity);
		assertEquals("[0]", incidentRows(list).toString());

		// Preferences are changed directly and the filter-changed broadcast rebuilds the list
		// without the dialog. Events are now off, roadworks are on and incidents are still off
		// from the dialog, so no row keeps an icon.
		PreferencesHelper.setRoadStatusEvents(app(), false);
		PreferencesHelper.setRoadStatusRoadworks(app(), true);
		app().sendBroadcast(new Intent("uk.co.weldevan.trafficwalesandroid.common.BROADCAST_FILTER_ROAD_PREFS_CHANGED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", incidentRows(list).toString());
		// With no incident rows, the banner switches to its no-incidents text.
		assertEquals("No incidents reported",
				((TextView) activity.findViewById(R.id.fragment_road_status_list_info)).getText().toString());
	}

	@Test
	public void periodicRefreshShowsTheDownloadedIncidents() throws Exception {
		ActivityRoadStatusList activity = start("A470");
		ListView list = list(activity);
		// Nothing is downloaded first, so the list starts without icons.
		assertEquals("[]", incidentRows(list).toString());
		// The periodic refresh broadcast triggers a download, and finishTasks lets it complete.
		// Rows 0 and 2 then show icons; row 4 does not, because no delays were saved.
		app().sendBroadcast(new Intent("uk.co.weldevan.traffwalesandroid.common.BROADCAST_PERIODIC_REFRESH"));
		JourneyScreensTestCase.finishTasks();
		assertEquals("[0, 2]", incidentRows(list).toString());
		assertEquals("Incidents reported. Tap to go to the next one.",
				((TextView) activity.findViewById(R.id.fragment_road_status_list_info)).getText().toString());
	}
}
