/*
 * Checks the periodic refresh alarm that NotificationHelper.schedulePeriodicRefresh sets: its
 * delay follows the rate chosen in settings, and firing it leads to a new alarm. The alarm's
 * trigger time is taken from System.currentTimeMillis inside the call, so assertDueIn bounds it by
 * clock readings taken just before and just after the action that sets it. The fire helper sends
 * the pending broadcast and runs the main looper, so the receiver's work, including setting the
 * next alarm, is done before the assertions.
 */
package uk.co.weldevan.trafficwalesandroid.receiver;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import uk.co.weldevan.trafficwalesandroid.AppTestCase;
import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.ui.ActivityHome;
import uk.co.weldevan.trafficwalesandroid.ui.ActivitySettings;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24 periodic refresh. */
public class PeriodicRefreshTest extends AppTestCase {

	/** The one pending refresh alarm. */
	private static ScheduledAlarm refreshAlarm() {
		List<ScheduledAlarm> found = refreshAlarms();
		assertEquals(1, found.size());
		return found.get(0);
	}

	/** Checks the refresh alarm is due the interval after the given span's times. */
	private static void assertDueIn(long interval, long before, long after) {
		// Example: before = 1000, after = 1010, interval = 300000 accepts a trigger time from
		// 301000 to 301010.
		long at = refreshAlarm().triggerAtTime;
		assertTrue(at >= before + interval && at <= after + interval);
	}

	/** Delivers the alarm's broadcast as the system would. */
	private static void fire() throws Exception {
		// Rescheduling reuses the same request code, so the new alarm replaces the old one and
		// refreshAlarm still finds exactly one.
		refreshAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeRefreshesEachTimeTheAlarmFires() throws Exception {
		long before = System.currentTimeMillis();
		Robolectric.buildActivity(ActivityHome.class).setup();
		// 300000 ms is the 5-minute interval, also the default branch of the rate switch.
		assertDueIn(300000, before, System.currentTimeMillis());
		idleUntil(() -> PreferencesHelper.getLastDownloadTime(app()) > 0);

		// Zeroing the last download time means the wait below passes only after a fresh download
		// caused by the fired alarm.
		PreferencesHelper.setLastDownloadTime(app(), 0);
		before = System.currentTimeMillis();
		fire();
		assertDueIn(300000, before, System.currentTimeMillis());
		idleUntil(() -> PreferencesHelper.getLastDownloadTime(app()) > 0);
	}

	@Test
	public void chosenRateSetsTheIntervalAndScreensNoteTheMissedRefresh() throws Exception {
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		// Dialog items 0 to 3 are expected to give 1, 2, 5 and 10 minutes, in that order.
		long[] intervals = {60000, 120000, 300000, 600000};
		for (int rate = 0; rate < intervals.length; rate++) {
			settings.findViewById(R.id.fragment_settings_refresh_rate_button).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			long before = System.currentTimeMillis();
			shadowOf(dialog).clickOnItem(rate);
			assertDueIn(intervals[rate], before, System.currentTimeMillis());
		}

		long before = System.currentTimeMillis();
		fire();
		// With only the settings screen open, firing records a missed refresh, and the next alarm
		// keeps the last rate chosen, 10 minutes.
		assertTrue(PreferencesHelper.getMissedPeriodicRefresh(app()));
		assertDueIn(600000, before, System.currentTimeMillis());
	}
}
