/*
 * Checks the SOS screen and the location details screen it opens. sosAt gives a location before
 * the screen is built and again after it has set up, then waits until the marker post text stops
 * reading the loading string. The tests check the nearest marker post and the coordinates, the
 * values passed to the details screen, and the call to the TWIL options number. They also cover
 * the not-available text when no post is near, when the location permission is refused, and when
 * both location providers are off.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.weldevan.trafficwalesandroid.AppTestCase;
import uk.co.weldevan.trafficwalesandroid.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J28 SOS and J29 location details. */
public class SosLocationDetailsTest extends AppTestCase {

	/** The SOS screen once it has had a fix at the given place and looked up the marker post. */
	private static ActivitySOS sosAt(double lat, double lon) throws Exception {
		// giveLocation comes from the shared base. This first location is in place before setup()
		// builds the screen.
		giveLocation(lat, lon);
		final ActivitySOS sos = Robolectric.buildActivity(ActivitySOS.class).setup().get();
		// Idling runs the work posted during setup before the second location arrives.
		shadowOf(Looper.getMainLooper()).idle();
		// The next fix reaches the screen's location listener.
		giveLocation(lat, lon);
		// The marker post view reads the loading string until the lookup ends, so the wait ends on
		// any other text, including not available.
		idleUntil(() -> !text(sos.getWindow().getDecorView(), R.id.fragment_sos_marker_post).equals(app().getString(R.string.loading)));
		return sos;
	}

	@Test
	public void sosShowsTheNearestMarkerPostAndOpensTheDetails() throws Exception {
		// 10 m from the M4's marker post 1/0.
		ActivitySOS sos = sosAt(51.5366, -3.5685);
		// The road and post number share one view, separated by a space; the coordinates show as
		// "lat, lon".
		assertEquals("M4 1/0", text(sos.getWindow().getDecorView(), R.id.fragment_sos_marker_post));
		assertEquals("51.5366, -3.5685", text(sos.getWindow().getDecorView(), R.id.fragment_sos_lat_lon));

		// The bottom container starts the details screen. The zoom button's intent is then used to
		// build that screen and read its four labelled values.
		sos.findViewById(R.id.fragment_sos_bottom_container).performClick();
		assertEquals(ActivityLocationDetails.class.getName(), HomeScreenTest.started(sos));
		sos.findViewById(R.id.sos_zoom).performClick();
		Intent zoom = shadowOf(sos).getNextStartedActivity();
		ActivityLocationDetails details = Robolectric.buildActivity(ActivityLocationDetails.class, zoom).setup().get();
		int[] views = {R.id.activity_location_details_road, R.id.activity_location_details_marker_post,
				R.id.activity_location_details_latitude, R.id.activity_location_details_longitude};
		String[] shown = {"Road: M4", "Marker post: 1/0", "Latitude: 51.5366", "Longitude: -3.5685"};
		for (int i = 0; i < views.length; i++) {
			assertEquals(shown[i], ((TextView) details.findViewById(views[i])).getText().toString());
		}

		TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// A ready SIM leads the call button to a confirmation dialog; the dial intent is read only
		// after the positive button and an idle.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		sos.findViewById(R.id.fragment_sos_call_twil_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(sos).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:" + app().getString(R.string.twil_options)), dial.getData());
	}

	@Test
	public void noPostNearOrNoFixOrNoPermissionShowsNotAvailable() throws Exception {
		String notAvailable = app().getString(R.string.not_available);
		// Open country, well over 100 m from any post.
		ActivitySOS far = sosAt(52.3, -3.9);
		assertEquals(notAvailable, text(far.getWindow().getDecorView(), R.id.fragment_sos_marker_post));
		assertEquals("52.3, -3.9", text(far.getWindow().getDecorView(), R.id.fragment_sos_lat_lon));

		// The location permission refused.
		shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The denial is delivered by hand through onRequestPermissionsResult, using the request
		// the screen made. After that, both fields read not available.
		ActivitySOS refused = Robolectric.buildActivity(ActivitySOS.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
		refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(notAvailable, text(refused.getWindow().getDecorView(), R.id.fragment_sos_marker_post));
		assertEquals(notAvailable, text(refused.getWindow().getDecorView(), R.id.fragment_sos_lat_lon));

		// Location off: no provider can give a fix.
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// With GPS and network both disabled, both fields read not available right after setup,
		// and a dialog with dialog_lat_lon_not_available is shown.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ActivitySOS off = Robolectric.buildActivity(ActivitySOS.class).setup().get();
		assertEquals(notAvailable, text(off.getWindow().getDecorView(), R.id.fragment_sos_marker_post));
		assertEquals(notAvailable, text(off.getWindow().getDecorView(), R.id.fragment_sos_lat_lon));
		assertEquals(app().getString(R.string.dialog_lat_lon_not_available),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
