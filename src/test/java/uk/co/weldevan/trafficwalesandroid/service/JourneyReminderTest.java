package uk.co.weldevan.trafficwalesandroid.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import uk.co.weldevan.trafficwalesandroid.AppTestCase;
import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.data.JourneysProvider;
import uk.co.weldevan.trafficwalesandroid.receiver.RepeatingReminder;
import uk.co.weldevan.trafficwalesandroid.utils.NotificationHelper;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22 reminder fires, J23 boot, J32 data collection kept off. */
public class JourneyReminderTest extends AppTestCase {

	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static long addReminder(long time, int repeatType) {
		ContentValues cv = new ContentValues();
		cv.put("notifs_saved_journey_id", 1L);
		cv.put("notifs_time_millis", time);
		cv.put("notifs_repeat_type", repeatType);
		return ContentUris.parseId(app().getContentResolver().insert(JourneysProvider.CONTENT_URI_NOTIFS, cv));
	}

	/** The reminder rows: id -> time. */
	private static Map<Long, Long> reminders() {
		Map<Long, Long> rows = new HashMap<>();
		try (Cursor c = app().getContentResolver().query(JourneysProvider.CONTENT_URI_NOTIFS, null, null, null, null)) {
			while (c.moveToNext()) {
				rows.put(c.getLong(c.getColumnIndex("_id")), c.getLong(c.getColumnIndex("notifs_time_millis")));
			}
		}
		return rows;
	}

	/** Runs the service the app last started, as the system would. */
	private static void runStartedService() {
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(NotificationsService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(NotificationsService.class, started).create().get().onHandleIntent(started);
	}

	/** Delivers the alarm's broadcast as the system would, then runs the service it starts. */
	private static void fire(ScheduledAlarm alarm) throws Exception {
		assertEquals(RepeatingReminder.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService();
	}

	private static ScheduledAlarm alarmFor(long id) {
		for (ScheduledAlarm alarm : alarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("notifID", -1) == id) {
				return alarm;
			}
		}
		throw new AssertionError("no alarm for " + id);
	}

	/** Each alarm goes to RepeatingReminder with the id of a row due at the alarm's time. */
	private static void assertOneAlarmPerReminder() {
		Map<Long, Long> rows = reminders();
		assertEquals(rows.size(), alarms().size());
		for (ScheduledAlarm alarm : alarms()) {
			long id = shadowOf(alarm.operation).getSavedIntent().getLongExtra("notifID", -1);
			assertEquals(rows.get(id).longValue(), alarm.triggerAtTime);
		}
	}

	/** The given time moved on to today's date plus the days, seconds cleared (to the second). */
	private static long movedOn(long time, int days) {
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(time);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, at.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, at.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, 0);
		cal.add(Calendar.DATE, days);
		return cal.getTimeInMillis() / 1000;
	}

	@Test
	public void dailyReminderShowsItsNotificationEachTime() throws Exception {
		long due = System.currentTimeMillis() - 1000;
		long id = addReminder(due, 1);
		long later = addReminder(due + DAY / 2, 0);
		// Armed as the set-notification screen arms it, for a time just gone.
		Bundle extras = new Bundle();
		extras.putLong("notifID", id);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(due);
		NotificationHelper.scheduleNotification(app(), at, extras);

		fire(alarmFor(id));
		Notification shown = shadowOf(notifications()).getNotification((int) id);
		assertNotNull(shown);
		assertEquals(app().getString(R.string.notification_message),
				shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Moved on a day under a new row, whose id its alarm carries.
		Map<Long, Long> rows = reminders();
		rows.remove(later);
		long next = rows.keySet().iterator().next();
		assertEquals(movedOn(due, 1), rows.get(next) / 1000);
		assertOneAlarmPerReminder();

		// Next day's alarm shows the notification again.
		notifications().cancelAll();
		fire(alarmFor(next));
		assertNotNull(shadowOf(notifications()).getNotification((int) next));
	}

	@Test
	public void passedRemindersMoveOnOrGoAndEachKeepsOneAlarm() {
		long past = System.currentTimeMillis() - 1000;
		long future = System.currentTimeMillis() + DAY / 2;
		long oneOff = addReminder(past, 0);
		addReminder(past, 1);
		addReminder(past, 2);
		long later = addReminder(future, 0);

		for (int pass = 0; pass < 2; pass++) {
			NotificationHelper.rescheduleNotifications(app());
			runStartedService();
			Map<Long, Long> rows = reminders();
			assertEquals(3, rows.size());
			assertNull(rows.get(oneOff));
			assertEquals(future, rows.get(later).longValue());
			long dayOn = movedOn(past, 1), weekOn = movedOn(past, 7);
			int moved = 0;
			for (long time : rows.values()) {
				moved += time / 1000 == dayOn || time / 1000 == weekOn ? 1 : 0;
			}
			assertEquals(2, moved);
			assertOneAlarmPerReminder();
		}
	}

	@Test
	public void bootRearmsEveryReminderThreeMinutesOn() throws Exception {
		long passed = addReminder(System.currentTimeMillis() - 1000, 0);
		long later = addReminder(System.currentTimeMillis() + DAY, 1);
		PreferencesHelper.setDataCollection(app(), true);

		long before = System.currentTimeMillis();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		long after = System.currentTimeMillis();

		// GPS data collection stays off: the logger the boot starts stops itself.
		Intent logger = shadowOf(app()).getNextStartedService();
		assertEquals(GPSLoggerService.class.getName(), logger.getComponent().getClassName());
		assertTrue(shadowOf(Robolectric.buildService(GPSLoggerService.class, logger).create().get())
				.isStoppedBySelf());

		assertEquals(1, alarms().size());
		ScheduledAlarm appStart = alarms().get(0);
		assertTrue(appStart.triggerAtTime >= before + 180000 && appStart.triggerAtTime <= after + 180000);
		fire(appStart);
		assertEquals(1, reminders().size());
		assertNull(reminders().get(passed));
		assertNotNull(reminders().get(later));
		assertOneAlarmPerReminder();
	}

	/** The time the days on at the same hour and minute, seconds cleared (to the second). */
	private static long daysOn(long time, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.SECOND, 0);
		cal.add(Calendar.DATE, days);
		return cal.getTimeInMillis() / 1000;
	}

	@Test
	public void passedRepeatsComeBackAtTheirNextTime() {
		// A daily one whose time of day is an hour on, and a weekly one of three days ago.
		long daily = System.currentTimeMillis() - 2 * DAY + DAY / 24;
		long weekly = System.currentTimeMillis() - 3 * DAY;
		addReminder(daily, 1);
		addReminder(weekly, 2);
		NotificationHelper.rescheduleNotifications(app());
		runStartedService();
		Set<Long> times = new HashSet<>();
		for (long time : reminders().values()) {
			times.add(time / 1000);
		}
		assertEquals(new HashSet<>(Arrays.asList(daysOn(daily, 2), daysOn(weekly, 7))), times);
	}

	/** A reminder's URI with a where of its own, an OR and placeholders in it, reaches that row alone. */
	@Test
	public void aReminderByItsUriIsTheOnlyOneChanged() {
		long id = addReminder(1000L, 1);
		long other = addReminder(1000L, 1);
		Uri row = ContentUris.withAppendedId(JourneysProvider.CONTENT_URI_NOTIFS, id);
		String[] repeating = {"1", "2"};
		ContentValues later = new ContentValues();
		later.put("notifs_time_millis", 2000L);
		assertEquals(1, app().getContentResolver().update(row, later, "notifs_repeat_type=? OR notifs_repeat_type=?", repeating));
		assertEquals(1, app().getContentResolver().delete(row, "notifs_repeat_type=? OR notifs_repeat_type=?", repeating));
		assertEquals(Collections.singletonMap(other, 1000L), reminders());
	}
}
