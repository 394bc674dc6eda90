package uk.co.weldevan.trafficwalesandroid;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import uk.co.weldevan.standin.StandInServer;
import uk.co.weldevan.trafficwalesandroid.receiver.PeriodicRefreshReminder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in server runs once for the whole test JVM, and helpers let
 * the main looper and the app's background work run until something comes true.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	private static StandInServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		if (sServer == null && System.getProperty("standin.running") == null) {
			try {
				sServer = StandInServer.start(new File("stubs/data"));
			} catch (BindException e) {
				// Already serving from another sandbox of this JVM.
			}
			System.setProperty("standin.running", "true");
		}
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The text of the TextView with this id below the view. */
	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The alarms set so far. */
	protected static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** The pending alarms of the periodic refresh. */
	protected static List<ScheduledAlarm> refreshAlarms() {
		return alarms().stream().filter(alarm -> PeriodicRefreshReminder.class.getName()
				.equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				.collect(Collectors.toList());
	}

	/** The stand-in map the activity draws on, asked for as the activity does. */
	protected static GoogleMap map(FragmentActivity activity) {
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	/** Runs the main looper (and lets background threads work) until the condition holds. */
	protected static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting");
	}

	/** Grants the location permission and gives the device a GPS fix, as a phone would have. */
	protected static void giveLocation(double lat, double lon) {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
	}
}
