/*
 * Refreshes the app's traffic data in several stages. In the background it clears the shared
 * CachedData feed model, fetches the traffic feed over HTTP and parses it with FeedHandler. It
 * then replaces the traffic_data table with the entries held in the cached feed model. Back on the
 * UI thread, onPostExecute stamps lastDownload and starts two asynchronous Ion downloads, for
 * predefined locations and journey delays, each parsed with SAX and stored in its own
 * ActiveAndroid transaction. It then notifies the listener straight away, before those two
 * downloads finish. Failures are logged rather than reported, and doInBackground returns null in
 * every case.
 */
package uk.co.weldevan.trafficwalesandroid.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mimminito.minimizeutils.xml.MinimizeXMLParser;

import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import uk.co.weldevan.trafficwalesandroid.App;
import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.data.DatabaseHelper;
import uk.co.weldevan.trafficwalesandroid.data.TWProvider;
import uk.co.weldevan.trafficwalesandroid.handlers.FeedHandler;
import uk.co.weldevan.trafficwalesandroid.handlers.JourneyTimeParser;
import uk.co.weldevan.trafficwalesandroid.handlers.PredefinedLocationParser;
import uk.co.weldevan.trafficwalesandroid.models.Delay;
import uk.co.weldevan.trafficwalesandroid.models.EntryModel;
import uk.co.weldevan.trafficwalesandroid.models.PredefinedLocation;
import uk.co.weldevan.trafficwalesandroid.ui.FragmentHome;
import uk.co.weldevan.trafficwalesandroid.utils.HttpUtils;
import uk.co.weldevan.trafficwalesandroid.utils.PreferencesHelper;
import uk.co.weldevan.trafficwalesandroid.utils.URLHelper;
import uk.co.weldevan.trafficwalesandroid.utils.XMLExecutor;

public class DownloadTrafficDataTask extends AsyncTask<Boolean, Void, Integer> {
    /**
     * Wall-clock millis of the last completed run, or 0 before the first. It is set in
     * onPostExecute even when the feed download failed, because doInBackground swallows its
     * errors.
     */
    public static long lastDownload = 0;
    private static final String TAG = DownloadTrafficDataTask.class.getSimpleName();
    private Context mContext;
    /**
     * Optional callback read in onPostExecute. It stays null unless setDownloadListener is called,
     * in which case nobody is notified.
     */
    private FragmentHome.DownloadListener listener;

    public DownloadTrafficDataTask(Context context) {
        mContext = context;
    }

    /**
     * The Boolean params are not read. The result is always null, so onPostExecute receives null
     * whether or not the download worked.
     */
    @Override
    protected Integer doInBackground(Boolean... params) {
        // Erase all previous entries
        CachedData.getInstance().getFeedModel().getEntries().clear();
        // The list and the hash are cleared together so they stay consistent. This happens before
        // the request, so a failed download leaves the in-memory cache empty.
        CachedData.getInstance().getFeedModel().getEntriesHash().clear();

        // Use XML Executor with an HTTP Client to execute the HTTP Get Request along with a response/entity handler.
        XMLExecutor xmlExecutor = new XMLExecutor(HttpUtils.getHttpClient(mContext, 30, 30));

        try {
            // Any failure in the request or the parse jumps to the catch. That skips
            // addEntriesToDatabase, so the existing traffic_data rows and the stored download time
            // are kept.
            HttpResponse httpResponse = xmlExecutor.execute(URLHelper.getTrafficFeedHTTPGet(mContext, true, true));
            Log.d(TAG, "Response Status: " + httpResponse.getStatusLine().toString());

            // Use XML Parser to process XML received and generate our models.
            MinimizeXMLParser parser = new MinimizeXMLParser();
            parser.setElementHandler(new FeedHandler());
            // try-with-resources closes the response stream even when parse throws.
            try (InputStream content = httpResponse.getEntity().getContent()) {
                parser.parse(new InputSource(content));
            }

            // Reached only after a successful parse, so the table is never wiped because of a
            // failed request.
            addEntriesToDatabase();

            // Records which locale the stored data was fetched in. It is updated only on success.
            App.dataLanguage = PreferencesHelper.getCurrentLocale(mContext);
        } catch (Exception e) {
            Log.e(TAG, "Error:", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // Runs on the UI thread after doInBackground, whatever its outcome.
        lastDownload = System.currentTimeMillis();

        // Both calls only start requests and return immediately. Their results are stored later,
        // in Ion callbacks.
        getPredefinedLocations();
        getDelays();

        // Fires right after the two requests are started, not when they complete.
        if(listener != null) {
            listener.downloadFinished();
        }
    }

    /**
     * Deletes every row directly through SQLite, then inserts each cached entry through the
     * content provider. Each insert is separate, so a failing entry is logged and skipped while
     * the rest are still stored.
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
                // A null Uri means the provider did not store the row. The entry is logged and the
                // loop carries on.
                if (itemUri == null) {
                    Log.e(TAG, "Error adding Entry into Database");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error:", e);
            }
        }

        // Persists the time in preferences. Unlike lastDownload, this runs only after a successful
        // download and parse.
        if (mContext != null)
            PreferencesHelper.setLastDownloadTime(mContext, System.currentTimeMillis());
    }

    /**
     * Must be called before the task finishes for onPostExecute to see the listener.
     */
    public void setDownloadListener(FragmentHome.DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Downloads the predefined locations and replaces the stored ones.
     */
    private void getPredefinedLocations() {
        // The callback's Exception argument is not inspected. Any problem with the result shows up
        // in the parsing below and is handled by the catch.
        Future<String> future = Ion.with(mContext).load("http://feeds.example/PredefinedLocations.aspx?test=1976").asString();
        future.setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    // Ignore external entities
                    xr.setEntityResolver(new EntityResolver() {
                        @Override
                        public InputSource resolveEntity(String publicId, String systemId) {
                            return new InputSource(new StringReader(""));
                        }
                    });
                    PredefinedLocationParser xmlParser = new PredefinedLocationParser();
                    xr.setContentHandler(xmlParser);
                    InputSource inputSource = new InputSource();
                    // Parses from the in-memory string that Ion returned, not from a stream.
                    inputSource.setCharacterStream(new StringReader(result));
                    xr.parse(inputSource);
                    List<PredefinedLocation> predefinedLocations = xmlParser.getItems();

                    // The delete and all saves share one transaction. If any step throws, the
                    // catch ends the transaction without marking it successful, so the delete
                    // rolls back and the old locations remain.
                    ActiveAndroid.beginTransaction();
                    new Delete().from(PredefinedLocation.class).execute();
                    for(PredefinedLocation predefinedLocation : predefinedLocations) {
                        predefinedLocation.save();
                    }
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // Ended here too if a step above threw, so no transaction is left open
                    if (ActiveAndroid.getDatabase().inTransaction()) {
                        ActiveAndroid.endTransaction();
                    }
                }
            }
        });
    }

    /**
     * Downloads the current journey delays and replaces the stored ones.
     */
    private void getDelays() {
        // Follows the same steps as getPredefinedLocations, but uses the journey delays feed and
        // JourneyTimeParser.
        Future<String> future = Ion.with(mContext).load("http://feeds.example/CurrentJourneys.aspx?test=1976").asString();
        future.setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    // Ignore external entities
                    xr.setEntityResolver(new EntityResolver() {
                        @Override
                        public InputSource resolveEntity(String publicId, String systemId) {
                            return new InputSource(new StringReader(""));
                        }
                    });
                    JourneyTimeParser xmlParser = new JourneyTimeParser();
                    xr.setContentHandler(xmlParser);
                    InputSource inputSource = new InputSource();
                    inputSource.setCharacterStream(new StringReader(result));
                    xr.parse(inputSource);
                    List<Delay> delays = xmlParser.getItems();
                    Log.d(TAG, "Delays: " + delays.size());

                    String currentLocale = PreferencesHelper.getCurrentLocale(mContext);
                    // Only the exact code "en" chooses English. For example, "cy" or any other
                    // locale falls through to the Welsh description.
                    boolean isEnglish = currentLocale.equals("en");

                    // Replaces every stored Delay atomically, as with the predefined locations.
                    ActiveAndroid.beginTransaction();
                    new Delete().from(Delay.class).execute();
                    for(Delay delay : delays) {
                        if(isEnglish) {
                            delay.setDescription(delay.getDescriptionEng());
                        } else {
                            delay.setDescription(delay.getDescriptionWel());
                        }
                        delay.save();
                    }
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // Rolls back the delete if parsing or saving failed after beginTransaction.
                    if (ActiveAndroid.getDatabase().inTransaction()) {
                        ActiveAndroid.endTransaction();
                    }
                }
            }
        });
    }
}
