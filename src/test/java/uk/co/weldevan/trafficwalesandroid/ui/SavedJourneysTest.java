/*
 * Checks the saved journeys screen: its rows, opening a journey on the map, deleting and renaming
 * in edit mode, the notifications button, and a recycled row. Before each test two journeys are
 * saved, Commute from Cardiff and an unnamed one from Swansea. The screen is then built, and the
 * setup waits until the list shows both, since rows arrive only after loading. text() reads a view
 * from a freshly built row and treats a hidden view as empty text.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.data.JourneysProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saved journeys (J19): the list, opening one on the map, deleting, renaming, notifications. */
public class SavedJourneysTest extends JourneyScreensTestCase {

	/**
	 * Provider id of the Commute journey, which the map intent must carry.
	 */
	private long mCommute;
	private ActivitySavedJourneys mActivity;
	private ListView mList;

	@Before
	public void openSavedJourneys() throws Exception {
		mCommute = save("Cardiff, UK", 51.4816, -3.1791, "Commute");
		save("Swansea, UK", 51.6214, -3.9436, null);
		mActivity = Robolectric.buildActivity(ActivitySavedJourneys.class).setup().get();
		mList = (ListView) mActivity.findViewById(android.R.id.list);
		// The list fills after setup(), so rows are read only once both are there.
		idleUntil(() -> mList.getCount() == 2);
	}

	/**
	 * Returns "" when the view is not VISIBLE, so an unnamed journey's hidden name view compares
	 * equal to "".
	 */
	private String text(int position, int id) {
		TextView view = (TextView) mList.getAdapter().getView(position, null, mList).findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void rowOpensItsJourneyOnTheMap() throws Exception {
		assertEquals("From: Cardiff, UK", text(0, R.id.row_saved_journey_start));
		assertEquals("To: Newport, UK", text(0, R.id.row_saved_journey_end));
		assertEquals("Commute", text(0, R.id.row_saved_journey_name));
		assertEquals("From: Swansea, UK", text(1, R.id.row_saved_journey_start));
		assertEquals("", text(1, R.id.row_saved_journey_name));

		// The current journey is set empty before the tap, so the title and route checked on the
		// map can only come from the saved journey that the intent names.
		journey("", 0, 0, "", 0, 0);
		shadowOf(mList).performItemClick(0);
		ShadowActivity shadow = shadowOf(mActivity);
		// The activity starts asynchronously after the tap. peek waits without consuming the
		// intent, and get then takes it.
		idleUntil(() -> shadow.peekNextStartedActivity() != null);
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(ActivityJourneyMap.class.getName(), intent.getComponent().getClassName());
		assertEquals(mCommute, intent.getLongExtra("savedJourneyID", 0));
		assertTrue(intent.getBooleanExtra("showIncident", false));

		// finishTasks lets the map's own loading end before the title, star and two route rows are
		// checked.
		ActivityJourneyMap map = Robolectric.buildActivity(ActivityJourneyMap.class, intent).setup().get();
		finishTasks();
		assertEquals("Commute", ((TextView) map.findViewById(R.id.fragment_route_status_title)).getText().toString());
		ImageView star = (ImageView) map.findViewById(R.id.fragment_route_status_favourite_button);
		assertEquals(R.drawable.staron, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertEquals(2, ((ListView) map.findViewById(android.R.id.list)).getCount());
	}

	@Test
	public void editModeDeletesAfterAskingAndRowsRenameAndNotificationsOpen() throws Exception {
		// In edit mode the button reads "Finished editing", the edit info shows, and tapping a row
		// asks before it deletes anything.
		Button edit = (Button) mActivity.findViewById(R.id.fragment_saved_journeys_edit_button);
		edit.performClick();
		assertEquals("Finished editing", edit.getText().toString());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.fragment_saved_journeys_edit_info).getVisibility());

		shadowOf(mList).performItemClick(0);
		// The negative answer keeps both rows; the positive answer below deletes Commute, which
		// leaves Swansea at position 0.
		JourneyMapTest.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, mList.getCount());
		shadowOf(mList).performItemClick(0);
		JourneyMapTest.press(AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> mList.getCount() == 1);
		assertEquals("From: Swansea, UK", text(0, R.id.row_saved_journey_start));

		// The rename button on a freshly built row view opens the name dialog. Confirming stores
		// the name, and the row shows it once the list reloads.
		mList.getAdapter().getView(0, null, mList).findViewById(R.id.rename_journey_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.name_journey), shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText("Seaside");
		JourneyMapTest.press(AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> text(0, R.id.row_saved_journey_name).equals("Seaside"));
		// Renaming changes the row in place, so one journey remains after the delete.
		Cursor saved = app().getContentResolver().query(JourneysProvider.CONTENT_URI_SJ, null, null, null, null);
		assertEquals(1, saved.getCount());

		mActivity.findViewById(R.id.fragment_saved_journeys_manage_notifs_button).performClick();
		assertEquals(ActivityNotifications.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rowRecycledForAJourneyWithoutANameShowsNoName() {
		// The named row's view is passed back as convertView for the unnamed journey. The name
		// view must be set to GONE rather than keep showing "Commute".
		View named = mList.getAdapter().getView(0, null, mList);
		View recycled = mList.getAdapter().getView(1, named, mList);
		assertEquals(View.GONE, recycled.findViewById(R.id.row_saved_journey_name).getVisibility());
	}
}
