/*
 * Checks on the settings screen that a low-memory call puts up an indicator dialog. Touching that
 * indicator closes it and opens an alert titled with the low_memory string.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import uk.co.weldevan.trafficwalesandroid.AppTestCase;
import uk.co.weldevan.trafficwalesandroid.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J31: the low-memory indicator of every screen. */
public class LowMemoryIndicatorTest extends AppTestCase {

	@Test
	public void lowMemoryShowsTheIndicatorWhoseTouchShowsTheAlert() {
		// The screen is fully set up before onLowMemory, so the indicator is raised by an activity
		// that has been created and resumed.
		ActivitySettings screen = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		screen.onLowMemory();
		Dialog indicator = ShadowDialog.getLatestDialog();
		assertTrue(indicator.isShowing());

		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (1, 1) with no meta state is the whole touch, and its down time
		// and event time are both the current uptime. No ACTION_UP follows, so the indicator has
		// to act on the down alone.
		indicator.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(indicator.isShowing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(screen.getString(R.string.low_memory), shadowOf(alert).getTitle().toString());
	}
}
