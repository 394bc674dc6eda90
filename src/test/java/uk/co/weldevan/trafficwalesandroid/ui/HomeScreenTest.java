/*
 * Drives the splash, home and breaking-news screens with Robolectric and reads the activities they
 * start through the started helper. The splash test answers the location permission request three
 * ways and also cancels the language dialog, each time expecting the home screen. The home tests
 * hold AsyncTask's serial queue so a button click lands while the download is still waiting, and
 * they check the refresh alarm across the home lifecycle. They also walk the rotating news banner
 * into its list and links, swap the language and restart, and insert an Ion loader that gives the
 * news request a plain-text answer once.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Loader;
import com.koushikdutta.ion.loader.SimpleLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;


import uk.co.weldevan.trafficwalesandroid.AppTestCase;
import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.models.BreakingIncident;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 without the location permission, J2 the home screen and J3 its breaking news. */
public class HomeScreenTest extends AppTestCase {

	/**
	 * Runs whatever is due on the main looper now, without moving its clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next started activity off the queue, so each call sees a new one; returns null
	 * when nothing was started.
	 */
	static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** The splash up to its language dialog, with no permission held. */
	private static ActivityController<ActivitySplash> splash() {
		ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
		// Moves the main looper's clock two seconds on, running whatever the splash schedules
		// within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return splash;
	}

	@Test
	public void refusedOrCancelledPermissionStillLeadsHome() {
		String location = Manifest.permission.ACCESS_FINE_LOCATION;
		// Refused; cancelled (an empty answer); refused again after the reason is shown.
		for (int i = 0; i < 3; i++) {
			// The reason dialog is asked for only in the third round.
			shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(location, i == 2);
			ActivityController<ActivitySplash> splash = splash();
			// OK on the language dialog leads on to the permission request.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			if (i == 2) {
				// In the third round the reason dialog comes first, with the home rationale text,
				// and its OK leads to the request.
				AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals(app().getString(R.string.permissions_rationale_home), shadowOf(reason).getMessage().toString());
				reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				idle();
			}
			ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
			assertEquals(location, request.requestedPermissions[0]);
			// Cleared so that started sees only what the permission answer starts.
			shadowOf(splash.get()).clearNextStartedActivities();
			// Round 1 answers with empty arrays, as a cancelled request arrives; rounds 0 and 2
			// deny.
			splash.get().onRequestPermissionsResult(request.requestCode,
					i == 1 ? new String[0] : request.requestedPermissions,
					i == 1 ? new int[0] : new int[] {PackageManager.PERMISSION_DENIED});
			assertEquals(ActivityHome.class.getName(), started(splash.get()));
			assertTrue(splash.get().isFinishing());
			// Destroyed so that the next round starts from a new splash.
			splash.destroy();
		}
		// The language dialog dismissed without OK.
		ActivityController<ActivitySplash> splash = splash();
		// cancel dismisses the dialog without pressing any button.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertEquals(ActivityHome.class.getName(), started(splash.get()));
		splash.destroy();
	}

	@Test
	public void buttonsWaitForTheDownloadThenOpenTheirScreens() throws Exception {
		// Holds the background queue so the download started on create is still running at the click.
		final CountDownLatch release = new CountDownLatch(1);
		// AsyncTask.execute(Runnable) puts work on the serial executor, so this blocked task holds
		// back every task queued after it until release counts down. An interrupt ends the wait
		// and keeps the interrupt flag set.
		AsyncTask.execute(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class).setup();
		final ActivityHome home = controller.get();
		// Exactly one refresh alarm exists while the home screen is alive.
		assertEquals(1, refreshAlarms().size());

		home.findViewById(R.id.fragment_home_traffic_alerts_button).performClick();
		// The click shows a progress dialog and starts nothing while the download waits.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertNull(started(home));
		release.countDown();
		// peek leaves the intent queued, so started can take it next.
		idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(ActivityTrafficAlertsList.class.getName(), started(home));
		assertFalse(progress.isShowing());
		// The download has filled the cached feed by the time the alerts list opens.
		assertFalse(CachedData.getInstance().getFeedModel().getEntries().isEmpty());

		// Fresh data: the screens open at once.
		int[] buttons = {R.id.fragment_home_my_journey_button, R.id.fragment_home_road_status_button,
				R.id.action_sos, R.id.action_call, R.id.action_settings};
		Class<?>[] screens = {ActivityMyJourney.class, ActivityRoadStatusMap.class, ActivitySOS.class,
				ActivityContactUs.class, ActivitySettings.class};
		// Buttons and screens pair by index, covering both content buttons and action ids.
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), started(home));
		}

		controller.pause().stop().destroy();
		// Stopping and destroying the home screen leaves no refresh alarm behind.
		assertTrue(refreshAlarms().isEmpty());
	}

	@Test
	public void newsBannerTurnsAndOpensTheListWhoseRowsOpenTheirLinks() throws Exception {
		final ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		final View banner = home.findViewById(R.id.banner);
		final TextView headline = (TextView) home.findViewById(R.id.bannerDescription);
		// Waits for the first headline to be shown.
		idleUntil(() -> banner.getVisibility() == View.VISIBLE && headline.length() > 0);
		assertEquals("Breaking news: M4 closed westbound between J33 and J34 - Severity: Severe",
				headline.getText().toString());
		// Five seconds on, the banner shows the next item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("Breaking news: Queues on the A470 southbound at Taffs Well - Severity: Moderate",
				headline.getText().toString());

		banner.performClick();
		// Handed over parcelled, as the system does.
		Parcel parcel = Parcel.obtain();
		shadowOf(home).getNextStartedActivity().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent list = Intent.CREATOR.createFromParcel(parcel);
		// The rebuilt extras need the class loader of BreakingIncident to read the items back.
		list.setExtrasClassLoader(BreakingIncident.class.getClassLoader());
		ArrayList<BreakingIncident> items = list.getParcelableArrayListExtra("newsItems");
		// All four news items go to the list, not only the one shown.
		assertEquals(4, items.size());
		ActivityBreakingNews news = Robolectric.buildActivity(ActivityBreakingNews.class, list).setup().get();
		ListView rows = news.getListView();
		assertEquals(4, rows.getAdapter().getCount());
		// Clicking row 3 opens item 3's link as an ACTION_VIEW intent.
		rows.performItemClick(rows.getAdapter().getView(3, null, rows), 3, 3);
		Intent link = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse(items.get(3).getLink()), link.getData());
	}

	@Test
	public void newsItemWithoutDescriptionStillShowsInTheList() {
		BreakingIncident item = new BreakingIncident();
		item.setTitle("Breaking news: A55 closed at Conwy - Severity: Severe");
		item.setLink("http://news.example/a55");
		ArrayList<BreakingIncident> items = new ArrayList<>();
		items.add(item);
		Intent intent = new Intent(app(), ActivityBreakingNews.class).putParcelableArrayListExtra("newsItems", items);
		ListView rows = Robolectric.buildActivity(ActivityBreakingNews.class, intent).setup().get().getListView();
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(item.getTitle(), text(row, R.id.bannerTitle));
		// The missing description shows as empty text.
		assertEquals("", text(row, R.id.bannerDescription));
	}

	@Test
	public void languageButtonRestartsHomeInTheOtherLanguage() throws Exception {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		// The swap button sits in the action bar's custom view.
		home.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_swap_language_button).performClick();
		// The choice is stored as "wl" at once, before the restart.
		assertEquals("wl", PreferencesHelper.getCurrentLocale(app()));
		assertTrue(home.isFinishing());
		Intent restart = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityHome.class.getName(), restart.getComponent().getClassName());
		// Compared with equals, so any extra flag fails the test.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

		// The restarted screen and its news are Welsh.
		ActivityHome welsh = Robolectric.buildActivity(ActivityHome.class, restart).setup().get();
		assertEquals("Rhybuddion traffig",
				((TextView) welsh.findViewById(R.id.fragment_home_traffic_alerts_button)).getText().toString());
		final TextView headline = (TextView) welsh.findViewById(R.id.bannerDescription);
		idleUntil(() -> headline.length() > 0);
		// Only the end of the headline is checked; its prefix is left aside.
		assertTrue(headline.getText().toString().endsWith(": M4 ar gau tua'r gorllewin rhwng C33 a C34 - Difrifoldeb: Difrifol"));
		welsh.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_swap_language_button).performClick();
		// A second press returns the stored locale to "en".
		assertEquals("en", PreferencesHelper.getCurrentLocale(app()));
	}

	@Test
	public void newsAnswerWithoutMarkupLeavesTheBannerToTheNextFetch() throws Exception {
		// News requests get a plain-text answer while asked[1] is 0.
		File plain = File.createTempFile("news", ".txt");
		Files.write(plain.toPath(), "Service unavailable".getBytes(StandardCharsets.UTF_8));
		// asked[0] counts intercepted news requests, and setting asked[1] turns interception off.
		// Arrays are used because the anonymous loader can only capture effectively final locals.
		int[] asked = new int[2];
		Loader once = new SimpleLoader() {
			@Override
			public Future<DataEmitter> load(Ion ion, AsyncHttpRequest request, FutureCallback<LoaderEmitter> callback) {
				// Returning null leaves the request to the other loaders, so everything except the
				// news feed, and the news once asked[1] is set, is served as usual.
				if (!request.getUri().getPath().endsWith("rss.xml") || asked[1] > 0) {
					return null;
				}
				asked[0]++;
				// Ion's file loader serves the temporary file for the news request, so the app
				// receives the plain text as its answer.
				return ion.configure().getFileLoader().load(ion, new AsyncHttpRequest(Uri.fromFile(plain), "GET"), callback);
			}
		};
		// insertLoader puts this loader ahead of the default ones.
		Ion.getDefault(app()).configure().insertLoader(once);
		try {
			ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
			// Waits until the news request has been intercepted and the home screen has no request
			// left pending.
			idleUntil(() -> asked[0] > 0 && Ion.getDefault(app()).getPendingRequestCount(home) == 0);
			// Half a second more lets the app handle the answer before the banner is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			View banner = home.findViewById(R.id.banner);
			// The banner stays hidden after an answer without markup.
			assertEquals(View.GONE, banner.getVisibility());

			// Back from another screen, the news is fetched again.
			asked[1] = 1;
			// Calling the content fragment's onActivityResult makes it act as on a return from
			// another screen.
			home.getSupportFragmentManager().findFragmentById(R.id.content).onActivityResult(0, Activity.RESULT_OK, null);
			TextView headline = (TextView) home.findViewById(R.id.bannerDescription);
			idleUntil(() -> banner.getVisibility() == View.VISIBLE && headline.length() > 0);
		} finally {
			// Removed in finally, so later requests on the default Ion instance are not
			// intercepted.
			Ion.getDefault(app()).configure().getLoaders().remove(once);
		}
	}
}
