/*
 * Tests the reminder screens on top of the journeys provider. Rows are inserted straight through
 * the content resolver, the list and set-notification activities are built over them, and results
 * are read back from the notifications table and Robolectric's recorded alarms. The list test
 * checks the journey rows, their reminder text, renaming and where taps lead. The set tests pick a
 * day, hour and repeat, then check the stored row and the single armed alarm; a second set must
 * update that same row. Clearing must delete the row and start NotificationsService, which re-arms
 * only the other journey's reminder. Two more tests cover a chosen date surviving recreation and a
 * recycled row hiding a name.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import uk.co.weldevan.trafficwalesandroid.AppTestCase;
import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.data.JourneysProvider;
import uk.co.weldevan.trafficwalesandroid.receiver.RepeatingReminder;
import uk.co.weldevan.trafficwalesandroid.service.NotificationsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20 notifications list, J21 set notification. */
public class JourneyNotificationsTest extends AppTestCase {

	private static long addJourney(String from, String to) {
		ContentValues cv = new ContentValues();
		cv.put("saved_journey_start_loc", from);
		cv.put("saved_journey_end_loc", to);
		// The new row's id is parsed from the last segment of the URI that insert returns.
		return ContentUris.parseId(app().getContentResolver().insert(JourneysProvider.CONTENT_URI_SJ, cv));
	}

	private static void addReminder(long journey, long time, int repeatType) {
		ContentValues cv = new ContentValues();
		cv.put("notifs_saved_journey_id", journey);
		cv.put("notifs_time_millis", time);
		// The repeat type is stored as given; in these tests 1 goes with a daily reminder and 2
		// with a weekly one.
		cv.put("notifs_repeat_type", repeatType);
		app().getContentResolver().insert(JourneysProvider.CONTENT_URI_NOTIFS, cv);
	}

	/** The journey's reminder rows as {time, repeat type, id}. */
	private static long[][] reminders(long journey) throws Exception {
		// try-with-resources closes the cursor, and the array is sized from the count, so a
		// journey with no reminders gives a zero-length array.
		try (Cursor c = app().getContentResolver().query(JourneysProvider.CONTENT_URI_NOTIFS, null,
				"notifs_saved_journey_id=?", new String[] {String.valueOf(journey)}, null)) {
			long[][] rows = new long[c.getCount()][];
			for (int i = 0; c.moveToNext(); i++) {
				rows[i] = new long[] {c.getLong(c.getColumnIndex("notifs_time_millis")),
						c.getLong(c.getColumnIndex("notifs_repeat_type")), c.getLong(c.getColumnIndex("_id"))};
			}
			return rows;
		}
	}

	private static ActivityController<ActivitySetNotification> setNotification(long journey) {
		Intent intent = new Intent(app(), ActivitySetNotification.class).putExtra("savedJourneyID", journey);
		// The controller is returned, not just the activity, so a test can call recreate on it.
		return Robolectric.buildActivity(ActivitySetNotification.class, intent).setup();
	}

	private static ActivitySetNotification openSetNotification(long journey) {
		return setNotification(journey).get();
	}

	@Test
	public void listShowsJourneysWithTheirRemindersAndLeadsOn() throws Exception {
		long cardiff = addJourney("Cardiff", "Swansea");
		addJourney("Newport", "Bristol");
		Calendar at = Calendar.getInstance();
		// Calendar.set leaves the current seconds and milliseconds in place, but the row shows
		// only minutes, so it still reads 08:30.
		at.set(2030, Calendar.MARCH, 4, 8, 30);
		addReminder(cardiff, at.getTimeInMillis(), 1);

		ActivityNotifications activity = Robolectric.buildActivity(ActivityNotifications.class).setup().get();
		ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
		ListView list = fragment.getListView();
		// The list fills after loading, so the test waits for both journeys before reading any
		// row.
		idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals(app().getString(R.string.notifications_info), text(activity.getWindow().getDecorView(), R.id.notifications_info));
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("From: Cardiff", text(first, R.id.row_saved_journey_start));
		assertEquals("To: Swansea", text(first, R.id.row_saved_journey_end));
		assertEquals("Daily notification:\n04 Mar 2030 08:30", text(first, R.id.row_saved_journey_notification));
		// A journey with no reminder hides its notification line.
		assertEquals(View.GONE, second.findViewById(R.id.row_saved_journey_notification).getVisibility());

		// Rename the second journey.
		second.findViewById(R.id.rename_journey_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Work");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// The row view is rebuilt from the adapter on each check, so the test sees the renamed
		// name once it arrives.
		idleUntil(() -> text(list.getAdapter().getView(1, null, list), R.id.row_saved_journey_name).equals("Work"));

		list.performItemClick(first, 0, list.getItemIdAtPosition(0));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivitySetNotification.class.getName(), next.getComponent().getClassName());
		// The default of -1 makes the assertion fail if the extra is missing.
		assertEquals(cardiff, next.getLongExtra("savedJourneyID", -1));

		// Menu item 7 leads to the My Journey screen.
		shadowOf(activity).clickMenuItem(7);
		assertEquals(ActivityMyJourney.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static void click(View root, int... ids) {
		for (int id : ids) {
			root.findViewById(id).performClick();
		}
	}

	/** Dialog buttons answer through the main looper. */
	private static void press(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		// Dialog listeners answer through the main looper, so it is idled before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String format(String pattern, Calendar cal) {
		// Formats in the default time zone, the same zone that Calendar.getInstance uses.
		return new SimpleDateFormat(pattern).format(cal.getTime());
	}

	/** The one alarm, to RepeatingReminder with the row's id, due at the row's time. */
	private static void assertArmed(long[] row) {
		// Exactly one alarm may exist across the whole app, so a stale or duplicate alarm fails
		// the check.
		assertEquals(1, alarms().size());
		Intent reminder = shadowOf(alarms().get(0).operation).getSavedIntent();
		assertEquals(RepeatingReminder.class.getName(), reminder.getComponent().getClassName());
		assertEquals(row[2], reminder.getLongExtra("notifID", -1));
		// The trigger time must equal the stored milliseconds exactly.
		assertEquals(row[0], alarms().get(0).triggerAtTime);
	}

	@Test
	public void setStoresTheReminderArmsItsAlarmAndConfirms() throws Exception {
		long journey = addJourney("Cardiff", "Swansea");
		ActivitySetNotification activity = openSetNotification(journey);
		View root = activity.getWindow().getDecorView();
		assertEquals("From: Cardiff", text(root, R.id.fragment_set_notif_from_address));
		assertEquals("To: Swansea", text(root, R.id.fragment_set_notif_to_address));
		// Clicks run in the order given, so the day, hour and repeat are all chosen before Set is
		// pressed.
		click(root, R.id.fragment_set_notif_tomorrow_button, R.id.fragment_set_notif_eight_button,
				R.id.fragment_set_notif_repeat_daily_check, R.id.fragment_set_notif_set_button);
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DATE, 1);
		at.set(Calendar.HOUR_OF_DAY, 8);
		at.set(Calendar.MINUTE, 0);
		// Milliseconds are not reset here, so this time and the stored one can differ below one
		// second.
		at.set(Calendar.SECOND, 0);
		long[][] rows = reminders(journey);
		assertEquals(1, rows.length);
		// Both sides are compared in whole seconds: for example ...12999 and ...12000 both become
		// ...12.
		assertEquals(at.getTimeInMillis() / 1000, rows[0][0] / 1000);
		// The daily check gives repeat type 1.
		assertEquals(1, rows[0][1]);
		assertArmed(rows[0]);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.dialog_notification_set_title), shadowOf(confirm).getTitle());
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		// Confirming the dialog finishes the activity.
		assertTrue(activity.isFinishing());

		// Opened again it shows the reminder, and a change replaces it and its alarm.
		root = openSetNotification(journey).getWindow().getDecorView();
		assertTrue(((CheckedTextView) root.findViewById(R.id.fragment_set_notif_repeat_daily_check)).isChecked());
		assertEquals(format("dd/MM/yyyy", at), text(root, R.id.fragment_set_notif_date_button));
		assertEquals("08:00", text(root, R.id.fragment_set_notif_time_button));
		click(root, R.id.fragment_set_notif_five_button, R.id.fragment_set_notif_repeat_weekly_check,
				R.id.fragment_set_notif_set_button);
		// The five button moves the reminder to 17:00 on the same day.
		at.set(Calendar.HOUR_OF_DAY, 17);
		long[][] changed = reminders(journey);
		assertEquals(1, changed.length);
		// The same row id proves the reminder was updated in place, not added as a second row.
		assertEquals(rows[0][2], changed[0][2]);
		assertEquals(at.getTimeInMillis() / 1000, changed[0][0] / 1000);
		// The weekly check gives repeat type 2.
		assertEquals(2, changed[0][1]);
		assertArmed(changed[0]);
	}

	@Test
	public void dateTimeTodayAndNowSetTheTimeShown() {
		View root = openSetNotification(addJourney("Cardiff", "Swansea")).getWindow().getDecorView();
		click(root, R.id.fragment_set_notif_date_button);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so January is shown as 01.
		date.updateDate(2031, Calendar.JANUARY, 2);
		press(date, AlertDialog.BUTTON_POSITIVE);
		assertEquals("02/01/2031", text(root, R.id.fragment_set_notif_date_button));
		click(root, R.id.fragment_set_notif_time_button);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 45);
		press(time, AlertDialog.BUTTON_POSITIVE);
		assertEquals("09:45", text(root, R.id.fragment_set_notif_time_button));

		click(root, R.id.fragment_set_notif_today_button);
		// Today changes only the date; the chosen 09:45 stays.
		assertEquals(format("dd/MM/yyyy", Calendar.getInstance()), text(root, R.id.fragment_set_notif_date_button));
		assertEquals("09:45", text(root, R.id.fragment_set_notif_time_button));
		String before = format("HH:mm", Calendar.getInstance());
		click(root, R.id.fragment_set_notif_now_button);
		String shown = text(root, R.id.fragment_set_notif_time_button);
		// The clock can pass a minute boundary between reading "before" and the click, so either
		// minute is accepted.
		assertTrue(shown.equals(before) || shown.equals(format("HH:mm", Calendar.getInstance())));
	}

	@Test
	public void clearDeletesTheReminderAndRearmsTheRest() throws Exception {
		long cleared = addJourney("Cardiff", "Swansea");
		long kept = addJourney("Newport", "Bristol");
		// Both reminders are one and two hours in the future, so each would be armed.
		addReminder(cleared, System.currentTimeMillis() + 3600000, 0);
		addReminder(kept, System.currentTimeMillis() + 7200000, 1);
		ActivitySetNotification activity = openSetNotification(cleared);
		click(activity.getWindow().getDecorView(), R.id.fragment_set_notif_clear_button);
		assertTrue(activity.isFinishing());
		assertEquals(0, reminders(cleared).length);

		// Clearing asks NotificationsService to rebuild the alarms. Robolectric only records that
		// start, so the service is run by hand below.
		Intent rebuild = shadowOf(app()).getNextStartedService();
		assertEquals(NotificationsService.class.getName(), rebuild.getComponent().getClassName());
		Robolectric.buildService(NotificationsService.class, rebuild).create().startCommand(0, 1);
		idleUntil(() -> alarms().size() == 1);
		// The one alarm left must belong to the journey that kept its reminder.
		assertArmed(reminders(kept)[0]);
	}

	@Test
	public void aChosenDateOutlivesARotation() {
		ActivityController<ActivitySetNotification> controller = setNotification(addJourney("Cardiff", "Swansea"));
		click(controller.get().getWindow().getDecorView(), R.id.fragment_set_notif_date_button);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2031, Calendar.JANUARY, 2);
		press(date, AlertDialog.BUTTON_POSITIVE);
		// recreate destroys and rebuilds the activity, so the date shown afterwards must come from
		// saved state.
		controller.recreate();
		assertEquals("02/01/2031", text(controller.get().getWindow().getDecorView(), R.id.fragment_set_notif_date_button));
	}

	@Test
	public void rowOfANamedJourneyReusedForAnUnnamedOneShowsNoName() throws Exception {
		// The named journey is inserted first so that it is the row at position 0.
		JourneyScreensTestCase.save("Cardiff", 51.48, -3.18, "Work");
		addJourney("Newport", "Bristol");
		ActivityNotifications activity = Robolectric.buildActivity(ActivityNotifications.class).setup().get();
		ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content)).getListView();
		idleUntil(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.row_saved_journey_name).getVisibility());

		// Scrolling hands the same row to the unnamed journey.
		row = list.getAdapter().getView(1, row, list);
		assertEquals("From: Newport", text(row, R.id.row_saved_journey_start));
		assertEquals(View.GONE, row.findViewById(R.id.row_saved_journey_name).getVisibility());
	}
}
