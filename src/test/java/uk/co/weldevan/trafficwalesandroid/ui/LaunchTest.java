/*
 * Tests the splash screen's timed language prompt. Once two seconds pass on the main looper the
 * splash shows a dialog, and confirming a language stores its locale code and starts the home
 * screen. Other tests check that recreating the splash shows a new dialog that is showing, and
 * that a fresh launch shows its dialog only after its own delay.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import uk.co.weldevan.trafficwalesandroid.AppTestCase;
import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestCase {

	/** Launches the splash, lets its delay pass, picks a language and confirms. */
	private Intent launch(int languageRadio) {
		giveLocation(51.48, -3.18);
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// idleFor moves the main looper's clock on two seconds, so the splash's delayed step runs
		// and the dialog appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(languageRadio).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The activity started by confirming is returned so each test can check where it leads.
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void englishLeadsHome() {
		Intent home = launch(R.id.englishRadio);
		assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
		assertEquals("en", PreferencesHelper.getCurrentLocale(app()));
	}

	@Test
	public void welshLeadsHome() {
		Intent home = launch(R.id.welshRadio);
		assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
		// Welsh is stored as "wl".
		assertEquals("wl", PreferencesHelper.getCurrentLocale(app()));
	}

	@Test
	public void rotationKeepsTheLanguageDialog() {
		ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// After recreation a new dialog must be showing, not the one from before.
		splash.recreate();
		AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, after);
		assertTrue(after.isShowing());
	}

	@Test
	public void backingOutDuringTheDelayLeavesTheDelayToTheNextLaunch() {
		// Once through, so no earlier test's state is left.
		Robolectric.buildActivity(ActivitySplash.class).setup().pause().stop().destroy();
		// This splash is destroyed before its delay passes.
		Robolectric.buildActivity(ActivitySplash.class).setup().pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Robolectric.buildActivity(ActivitySplash.class).setup();
		// Right after setup no new dialog appears; one appears only once the delay has passed
		// again.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}
}
