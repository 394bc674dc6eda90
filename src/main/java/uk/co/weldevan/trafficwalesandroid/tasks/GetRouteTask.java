/*
 * Fetches the combined traffic and route feed for a journey whose start and end coordinates are
 * read from FragmentMyJourney's static fields. It parses the feed with FeedHandler and replaces
 * the traffic_data table with the entries held in the shared CachedData feed model. The
 * constructor writes the two address strings into those same statics; the four coordinates must
 * already be set before execute. The result is 0 on success and null when coordinates are missing
 * or any step fails.
 */
package uk.co.weldevan.trafficwalesandroid.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.mimminito.minimizeutils.xml.MinimizeXMLParser;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.InputSource;

import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.data.DatabaseHelper;
import uk.co.weldevan.trafficwalesandroid.data.TWProvider;
import uk.co.weldevan.trafficwalesandroid.handlers.FeedHandler;
import uk.co.weldevan.trafficwalesandroid.models.EntryModel;
import uk.co.weldevan.trafficwalesandroid.ui.FragmentMyJourney;
import uk.co.weldevan.trafficwalesandroid.utils.HttpUtils;
import uk.co.weldevan.trafficwalesandroid.utils.URLHelper;
import uk.co.weldevan.trafficwalesandroid.utils.XMLExecutor;

public class GetRouteTask extends AsyncTask<Integer, Void, Integer> {
    private static final String TAG = GetRouteTask.class.getSimpleName();
    private Context mContext;

    /**
     * Overwrites the app-wide static addresses at construction, before any background work runs,
     * even if the task later fails.
     */
    public GetRouteTask(Context context, String startAddress, String endAddress) {
        mContext = context;
        FragmentMyJourney.sStartAddress = startAddress;
        FragmentMyJourney.sEndAddress = endAddress;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // Erase all previous entries
        CachedData.getInstance().getFeedModel().clear();

        // If any of the four coordinates is null, the task returns null before making a network
        // request. The feed model has already been cleared by then.
        if ((FragmentMyJourney.sStartAddressLat == null) || (FragmentMyJourney.sStartAddressLon == null) || (FragmentMyJourney.sEndAddressLat == null) || (FragmentMyJourney.sEndAddressLon == null)) {
            Log.e(TAG, "We do not have a valid Start and End Address Lat/Lon. Cannot continue...");
            return null;
        }

        // Use XML Executor with an HTTP Client to execute the HTTP Get Request along with a response/entity handler.
        XMLExecutor xmlExecutor = new XMLExecutor(HttpUtils.getHttpClient(mContext, 30, 30));

        try {
            // Each Double is turned into text with String.valueOf; for example, 51.48 becomes
            // "51.48".
            HttpResponse httpResponse = xmlExecutor.execute(URLHelper.getTrafficAndRouteFeed(mContext, null, true, String.valueOf(FragmentMyJourney.sStartAddressLat), String.valueOf(FragmentMyJourney.sStartAddressLon), String.valueOf(FragmentMyJourney.sEndAddressLat), String.valueOf(FragmentMyJourney.sEndAddressLon)));
            Log.d(TAG, "Response Status: " + httpResponse.getStatusLine().toString());

            // Use XML Parser to process XML received and generate our models.
            MinimizeXMLParser parser = new MinimizeXMLParser();
            parser.setElementHandler(new FeedHandler());
            try (InputStream content = httpResponse.getEntity().getContent()) {
                parser.parse(new InputSource(content));
            }

            addEntriesToDatabase();
            // 0 is the only success value; every other exit returns null.
            return 0;
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Error:", e);
        } catch (Exception e) {
            Log.e(TAG, "Error:", e);
        }

        return null;
    }

    /**
     * Wipes traffic_data, then inserts each entry through the provider, logging and skipping any
     * that fail. Unlike the full download task, it does not record a download time.
     */
    private void addEntriesToDatabase() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(mContext, "traffic_wales_roads");
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Delete the Current traffic_data from the database first
        db.delete("traffic_data", null, null);

        // Create ContentValues arrays from entries and insert into Content Provider
        for (EntryModel entry : CachedData.getInstance().getFeedModel().getEntries()) {
            try {
                ContentValues contentValues = entry.convertToContentValues();
                Uri itemUri = mContext.getContentResolver().insert(TWProvider.CONTENT_URI_TD, contentValues);
                if (itemUri == null) {
                    Log.e(TAG, "Error adding Entry into Database");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error:", e);
            }
        }
    }
}
