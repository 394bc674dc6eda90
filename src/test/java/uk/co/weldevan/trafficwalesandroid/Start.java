package uk.co.weldevan.trafficwalesandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import uk.co.weldevan.standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: not a test (the test run leaves it out). It does the host's part and no more:
 * starts the stand-in server, then the launcher activity named in the manifest, lets the splash
 * time pass, confirms the language dialog (Welsh with -Dlanguage=wl) and prints what the screen
 * then shows. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(new File(System.getProperty("standin.data", "stubs/data")));
		try {
			// The user has granted the location permission before.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity splash = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			print("Dialog", dialog.getWindow().getDecorView());
			if ("wl".equals(System.getProperty("language"))) {
				dialog.findViewById(R.id.welshRadio).performClick();
			}
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			Intent next = shadowOf(splash).getNextStartedActivity();
			Activity home = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// The home screen downloads in the background: let it finish and the banner turn.
			for (int i = 0; i < 60; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			print(home.getTitle().toString(), home.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	private static void print(String title, View root) {
		System.out.println("=== " + title);
		printTexts(root);
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
