/*
 * Checks the weekly reference-data download end to end against stub data: it runs
 * WeeklyDownloadService's work, then reads the road and marker-post tables and the stored
 * versions. Before each test a row with the value "OWN" goes into both tables. A table the update
 * replaces loses that row, so its absence is the test of replacement, and the After method deletes
 * whatever is left. run builds the service, runs onHandleIntent on a thread of its own while the
 * test thread waits in idleUntil, and reports the data-updated flag as it stood when the work
 * returned. runUpdateRedirecting reroutes chosen requests through a wrapped Ion request factory
 * and puts the original back afterwards.
 */
package uk.co.weldevan.trafficwalesandroid.service;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;

import uk.co.weldevan.trafficwalesandroid.AppTestCase;
import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.data.TWProvider;
import uk.co.weldevan.trafficwalesandroid.ui.ActivityHome;
import uk.co.weldevan.trafficwalesandroid.ui.RoadStatusListTest;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J30 road reference data update. */
public class RoadDataUpdateTest extends AppTestCase {

	/** The stored version keys: each file id of the server's data, then "_Version_". */
	private static final String ROADS = fileId(0) + "_Version_";
	/**
	 * Both keys are computed once, when the class loads, from the first and second entries of the
	 * stub file.
	 */
	private static final String POSTS = fileId(1) + "_Version_";

	/**
	 * Reads the stub list on each call and returns the FileId of the entry at index; the root must
	 * be a JSON array of objects. A read failure becomes an IllegalStateException, which in the
	 * static initialisers above stops the class from loading.
	 */
	private static String fileId(int index) {
		try (FileReader reader = new FileReader("stubs/data/versions.json")) {
			return new JsonParser().parse(reader).getAsJsonArray().get(index).getAsJsonObject()
					.get("FileId").getAsString();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A row in each table that only a replacement of the table removes. */
	@Before
	public void addOwnRows() {
		ContentValues road = new ContentValues();
		road.put("tw_id", "OWN");
		// Only the key column is set; the last test checks that junction_name is still null on
		// this row.
		app().getContentResolver().insert(TWProvider.CONTENT_URI_TWR, road);
		ContentValues post = new ContentValues();
		post.put("road", "OWN");
		app().getContentResolver().insert(TWProvider.CONTENT_URI_MP, post);
	}

	@After
	public void dropOwnRows() {
		// The selection matches every OWN row, so duplicates are all removed; these are left when
		// addOwnRows runs again on a table that was not replaced.
		app().getContentResolver().delete(TWProvider.CONTENT_URI_TWR, "tw_id=?", new String[] {"OWN"});
		app().getContentResolver().delete(TWProvider.CONTENT_URI_MP, "road=?", new String[] {"OWN"});
	}

	/**
	 * Counts the rows a query returns, with every column and no sort order, and the try block
	 * closes the cursor. A null where counts the whole table.
	 */
	private static int count(Uri table, String where, String... args) {
		try (Cursor c = app().getContentResolver().query(table, null, where, args, null)) {
			return c.getCount();
		}
	}

	/**
	 * True once no OWN row is left in the roads table, meaning the update rewrote it since
	 * addOwnRows last ran.
	 */
	private static boolean roadsReplaced() {
		return count(TWProvider.CONTENT_URI_TWR, "tw_id=?", "OWN") == 0;
	}

	private static boolean postsReplaced() {
		return count(TWProvider.CONTENT_URI_MP, "road=?", "OWN") == 0;
	}

	/**
	 * Absent keys read as 0, so a major of 0 means no version was ever stored for that file.
	 */
	private static int stored(String key) {
		return PreferenceManager.getDefaultSharedPreferences(app()).getInt(key, 0);
	}

	/**
	 * commit writes before returning, so the values are in place when the service reads them on
	 * its own thread.
	 */
	private static void store(String key, int major, int minor) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putInt(key + "major", major).putInt(key + "minor", minor).commit();
	}

	/**
	 * Runs a started service's work on a thread of its own, as the system would, to its end; true
	 * if the update had ended when the work returned.
	 */
	private static boolean run(Intent started) throws Exception {
		// Cleared first so the result reflects this run only, not a flag left by an earlier one.
		PreferencesHelper.setDataUpdated(app(), false);
		// create() runs the service's onCreate before its work, as the system would before
		// delivering the intent.
		WeeklyDownloadService service = Robolectric.buildService(WeeklyDownloadService.class, started).create().get();
		AtomicBoolean updated = new AtomicBoolean();
		// The work runs off the test thread so that the test thread can keep idling the main
		// looper in idleUntil, where callbacks the work may wait on get run.
		Thread work = new Thread(() -> {
			service.onHandleIntent(started);
			// Read on the work thread straight after onHandleIntent returns, so an update that
			// finishes later elsewhere counts as not ended. The AtomicBoolean carries the value
			// back to the test thread.
			updated.set(PreferencesHelper.isDataUpdated(app()));
		});
		work.start();
		idleUntil(() -> !work.isAlive());
		return updated.get();
	}

	private static boolean runUpdate() throws Exception {
		// The static wake lock is taken before the work, matching the first test, where the lock
		// is already held when the update runs.
		WakefulService.acquireStaticLock(app());
		return run(new Intent(app(), WeeklyDownloadService.class));
	}

	/** Runs the update with the requests whose path has this ending sent where the function says. */
	private static void runUpdateRedirecting(String ending, UnaryOperator<Uri> to) throws Exception {
		Ion ion = Ion.getDefault(app());
		AsyncHttpRequestFactory served = ion.configure().getAsyncHttpRequestFactory();
		// Every request Ion builds passes through this wrapper, and only paths ending with the
		// given text are rewritten. An empty ending matches every path, which
		// roadDataComesOverHttps uses to see each URI. The previous factory still builds the
		// request.
		ion.configure().setAsyncHttpRequestFactory((uri, method, headers) -> served.createAsyncHttpRequest(
				uri.getPath().endsWith(ending) ? to.apply(uri) : uri, method, headers));
		try {
			runUpdate();
		} finally {
			// Restored in finally so a failing update cannot leave the requests of later tests
			// rerouted.
			ion.configure().setAsyncHttpRequestFactory(served);
		}
	}

	@Test
	public void homeStartReplacesRoadsAndPostsAndStoresVersions() throws Exception {
		// A lock of this test's own, so its holds can be told.
		Field lock = WakefulService.class.getDeclaredField("sWakeLock");
		lock.setAccessible(true);
		// Clearing the static field makes the next acquire create a new lock, so
		// ShadowPowerManager's latest wake lock is the one this test's starts used.
		lock.set(null, null);
		Robolectric.buildActivity(ActivityHome.class).setup();
		List<Intent> started = new ArrayList<>();
		// Drains every service start the home screen queued during setup.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
			started.add(i);
		}
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		for (Intent i : started) {
			// NotificationsService starts are run in place, on the test thread, before the update.
			if (i.getComponent().getClassName().equals(NotificationsService.class.getName())) {
				Robolectric.buildService(NotificationsService.class, i).create().get().onHandleIntent(i);
			}
		}
		// findFirst().get() throws if the home screen started no update, which fails the test.
		Intent update = started.stream().filter(i -> i.getComponent().getClassName()
				.equals(WeeklyDownloadService.class.getName())).findFirst().get();
		run(update);
		// Each start released what it took.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		assertTrue(roadsReplaced());
		assertEquals(1, count(TWProvider.CONTENT_URI_TWR, "tw_id=? AND junction_name=?", "M4J36", "J36 Sarn"));
		// The CSV has one header line, so N data lines must give N post rows. Counting the whole
		// table also shows the OWN row is gone.
		int posts = Files.readAllLines(new File("stubs/data/markerposts.csv").toPath()).size() - 1;
		assertEquals(posts, count(TWProvider.CONTENT_URI_MP, null));
		// The expected numbers are the versions in the stub list, stored as separate major and
		// minor ints.
		assertEquals(2, stored(ROADS + "major"));
		assertEquals(1, stored(ROADS + "minor"));
		assertEquals(1, stored(POSTS + "major"));
		assertEquals(0, stored(POSTS + "minor"));
	}

	@Test
	public void postsThatFailToComeAreFetchedNextTime() throws Exception {
		// The server answers the posts with an error page.
		runUpdateRedirecting("markerposts", uri -> Uri.withAppendedPath(uri, "gone"));
		// Roads are still replaced, so one file's failure does not stop the other. POSTS major
		// reading 0 shows no posts version was stored.
		assertTrue(roadsReplaced());
		assertFalse(postsReplaced());
		assertEquals(0, stored(POSTS + "major"));

		// The roads table lost its OWN row in the first run, so the rows are put back. Posts gets
		// a second OWN row, which replacement or the After method removes.
		addOwnRows();
		// Posts are fetched now because their stored version is 0, while the roads version already
		// matches and is skipped.
		runUpdate();
		assertTrue(postsReplaced());
		assertEquals(1, stored(POSTS + "major"));
		// Roads stored at the server's version are left alone.
		assertFalse(roadsReplaced());
	}

	@Test
	public void olderRoadVersionsAreReplaced() throws Exception {
		// Posts are stored at the stub's own version, so every round must leave them alone.
		store(POSTS, 1, 0);
		// Both rounds are older than the stored roads version of the first test, comparing major
		// first and then minor. 1.5 is older than 2.1 although 5 exceeds 1, and 2.0 is older by
		// minor alone.
		for (int[] version : new int[][] {{1, 5}, {2, 0}}) {
			store(ROADS, version[0], version[1]);
			runUpdate();
			assertTrue(roadsReplaced());
			assertFalse(postsReplaced());
			// The OWN rows are added again so the next round has a road row to lose.
			addOwnRows();
		}
	}

	/** A junction row of the service's answer, on a road of its own. */
	private static String junction(String id, int distance, String minor) {
		// %1$s reuses the id for both descriptions and %3$s reuses the minor-road text for the
		// Welsh one. The intersection and camera fields are left as empty strings.
		return String.format("""
				{"TW_ID_smartphone_app": "%s", "Type_smartphone_app": "Junction", "Road": "A4999",
				 "Latitude": 51.6, "Longitude": -3.3, "Distance_smartphone_app": %d, "markerpost_major": 0, "markerpost_minor": 0,
				 "junction_description_ENG": "%1$s", "junction_description_WELSH": "%1$s",
				 "DescMinorRd_smartphone_app": "%s", "DescMinorRdW_smartphone_app": "%3$s",
				 "Intersection_1_ID_smartphone_app": "", "Intersection_1_name_smartphone_app": "",
				 "Intersection_2_ID_smartphone_app": "", "Intersection_2_name_smartphone_app": "",
				 "Intersection_3_ID_smartphone_app": "", "Intersection_3_name_smartphone_app": "",
				 "Camera_URL_smartphone_app": "", "Camera_Desc_EN_smartphone_app": "", "Camera_Desc_WE_smartphone_app": "",
				 "Camera_Sharing_Desc_EN_smartphone_app": "", "Camera_Sharing_Desc_WE_smartphone_app": ""}""", id, distance, minor);
	}

	@Test
	public void updatedJunctionsShowTheirMinorRoadsInTheRoadList() throws Exception {
		// The whole junctions answer is written to a temporary file and served through a file URI
		// in place of the server's reply.
		File answer = File.createTempFile("junctions", ".json");
		answer.deleteOnExit();
		Files.write(answer.toPath(), ("{\"GetJunctionsResult\": [" + junction("Own Cross", 100, "") + ","
				+ junction("Own Bridge", 200, "B4262 Own Road") + "]}").getBytes("UTF-8"));
		runUpdateRedirecting("junctions", uri -> Uri.fromFile(answer));
		// The road's list opened after the update is built from the replaced rows. The junction
		// with empty minor-road text shows "Junction not managed", and the other shows its own
		// text.
		ListView list = RoadStatusListTest.list(RoadStatusListTest.start("A4999"));
		assertEquals("Junction not managed", text(RoadStatusListTest.row(list, 0), R.id.row_road_status_cctv_text));
		assertEquals("B4262 Own Road", text(RoadStatusListTest.row(list, 1), R.id.row_road_status_cctv_text));
	}

	@Test
	public void theWorkAndItsWakeLockLastUntilTheUpdateEnds() throws Exception {
		// True means the data-updated flag was already set when onHandleIntent returned, so the
		// work did not end ahead of the update.
		assertTrue(runUpdate());
	}

	@Test
	public void roadDataComesOverHttps() throws Exception {
		Set<String> schemes = new HashSet<>();
		// The identity function only records each request's scheme. The set must equal {"https"}
		// exactly, so a single plain http request, or no request at all, fails the test.
		runUpdateRedirecting("", uri -> {
			schemes.add(uri.getScheme());
			return uri;
		});
		assertEquals(Collections.singleton("https"), schemes);
	}

	/** A row's URI with a selection of its own, an OR in it, reaches that row alone. */
	@Test
	public void aRowByItsUriIsTheOnlyOneChanged() {
		ContentValues road = new ContentValues();
		road.put("tw_id", "OWN2");
		// insert returns the new row's own URI.
		Uri row = app().getContentResolver().insert(TWProvider.CONTENT_URI_TWR, road);
		String[] own = {"OWN", "OWN2"};
		ContentValues named = new ContentValues();
		named.put("junction_name", "Own Cross");
		// The selection alone would match both OWN and OWN2, but through the row URI only one row
		// is updated and then deleted.
		assertEquals(1, app().getContentResolver().update(row, named, "tw_id=? OR tw_id=?", own));
		assertEquals(1, app().getContentResolver().delete(row, "tw_id=? OR tw_id=?", own));
		// OWN is still there with no junction_name, so neither call touched it.
		assertEquals(1, count(TWProvider.CONTENT_URI_TWR, "tw_id=? AND junction_name IS NULL", "OWN"));
	}
}
