package uk.co.weldevan.trafficwalesandroid.ui;

import android.os.AsyncTask;

import org.junit.Before;

import uk.co.weldevan.trafficwalesandroid.AppTestCase;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.models.Delay;
import uk.co.weldevan.trafficwalesandroid.models.PredefinedLocation;
import uk.co.weldevan.trafficwalesandroid.tasks.DownloadTrafficDataTask;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;

/**
 * Data the road status screens read: the traffic feed from the stand-in server and stored
 * journey delays. The feed cache is static, so each test starts with it empty.
 */
abstract class RoadStatusTestCase extends AppTestCase {

	@Before
	public void emptyFeedCache() {
		CachedData.getInstance().getFeedModel().getEntries().clear();
		CachedData.getInstance().getFeedModel().getEntriesHash().clear();
	}

	/** Downloads the feed as these screens' own refresh does, without the delay downloads. */
	static void downloadFeed() throws Exception {
		final DownloadTrafficDataTask task = new DownloadTrafficDataTask(app()) {
			@Override
			protected void onPostExecute(Integer result) {
			}
		};
		task.execute();
		idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Stores two journey delays as the delay download would: on the M4 at J32 and the A470 at Upper Boat. */
	static void saveDelays() {
		saveDelay("101", "M4", 51.5219, -3.2367, "J32 Coryton to J33", "Delays of about 5 minutes", "Oedi o tua 5 munud");
		saveDelay("103", "A470", 51.565, -3.292, "Upper Boat to Taffs Well", "Delays of about 3 minutes", "Oedi o tua 3 munud");
	}

	private static void saveDelay(String id, String road, double lat, double lon, String name, String english, String welsh) {
		PredefinedLocation location = new PredefinedLocation();
		location.setLocationId(id);
		location.setRoadName(road);
		location.setFromLat(lat);
		location.setFromLng(lon);
		location.setNameEng(road + " " + name);
		location.setNameWel(road + " " + name);
		location.save();
		Delay delay = new Delay();
		delay.setDelayId("JT" + id);
		delay.setReference(id);
		delay.setDelayTime(240);
		delay.setImpactOnTraffic("congested");
		delay.setDescriptionEng(english);
		delay.setDescriptionWel(welsh);
		delay.setDescription(PreferencesHelper.getCurrentLocale(app()).equals("en") ? english : welsh);
		delay.save();
	}
}
