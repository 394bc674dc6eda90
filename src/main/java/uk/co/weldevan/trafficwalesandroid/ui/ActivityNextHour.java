/*
 * Shows predicted journey times for the next hour at one location. onCreate fills the header from
 * intent extras, turns on the action bar spinner and downloads XML asynchronously with Ion. The
 * callback hands the text to getPredictiveDelays, which SAX-parses it with PredictiveTimeParser
 * and keeps the first PredictionTime. The first four predictions then fill four fixed departure
 * and delay rows, with times reformatted by the parser and formatter fields and durations by
 * getJourneyTimeString. The spinner is switched off at the end of the callback whatever happened.
 */
package uk.co.weldevan.trafficwalesandroid.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import uk.co.weldevan.trafficwalesandroid.R;
import uk.co.weldevan.trafficwalesandroid.handlers.PredictiveTimeParser;
import uk.co.weldevan.trafficwalesandroid.models.Prediction;
import uk.co.weldevan.trafficwalesandroid.models.PredictionTime;
import uk.co.weldevan.trafficwalesandroid.utils.ResourceHelper;

public class ActivityNextHour extends ActivityBase {

    private final String TAG = ActivityNextHour.class.getSimpleName();

    /**
     * Reads prediction timestamps in date-and-time form with no zone, using the device locale; the
     * formatter below keeps only the 24-hour hour and minute for display.
     */
    private SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Request the progress bar to be shown in the ActionBar
	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	// Must follow requestWindowFeature, because Android rejects feature requests once content has
	// been set and throws at runtime.
	setContentView(R.layout.activity_next_hour);

	// get incident data from the intent
	String id = this.getIntent().getStringExtra("id");
	String location = this.getIntent().getStringExtra("location");
	String impactOnTraffic = this.getIntent().getStringExtra("impactOnTraffic");

	// set text fields
	ImageView iconView = (ImageView) findViewById(R.id.activity_journey_information_icon);
	iconView.setImageResource(ResourceHelper.getDrawableResourceForIncident("Delay", impactOnTraffic));
	TextView locationView = (TextView) findViewById(R.id.activity_journey_information_location);
	locationView.setText(location);

	// Start the progress bar
	setProgressBarIndeterminateVisibility(true);

	String url = "http://journeys.example/JourneyTimePredictions.aspx?TEST=1976&loc=" + id;

	Ion.with(this).load(url).asString().setCallback(new FutureCallback<String>() {

	    @Override
	    public void onCompleted(Exception e, String result) {
		// A download failure is only logged; the rows keep their layout text and the spinner is
		// still stopped below.
		if (e != null) {
		    Log.e(TAG, e.getMessage(), e);
		} else {
		    PredictionTime predictionTime = getPredictiveDelays(result);
		    if (predictionTime != null) {

			List<Prediction> predictions = predictionTime.getPredictionsList();
			String departing = ActivityNextHour.this.getString(R.string.departing);
			// Needs at least four predictions, since rows 1 to 4 read indexes 0 to 3; with fewer,
			// nothing is filled and the section stays visible.
			if (predictions != null && predictions.size() > 3) {
			    try {
				Prediction prediction1 = predictions.get(0);
				Date prediction1Date = parser.parse(prediction1.getDateTime());
				String deparingTime = formatter.format(prediction1Date);
				TextView departing1 = (TextView) findViewById(R.id.departing1);
				// The departing label is joined directly to the time with no separator, so any
				// spacing must come from the string resource.
				departing1.setText(departing + deparingTime);
				TextView delay1 = (TextView) findViewById(R.id.delay1);
				delay1.setText(getJourneyTimeString(prediction1.getJourneyTime()));

				Prediction prediction2 = predictions.get(1);
				Date prediction2Date = parser.parse(prediction2.getDateTime());
				String deparingTime2 = formatter.format(prediction2Date);
				TextView departing2 = (TextView) findViewById(R.id.departing2);
				departing2.setText(departing + deparingTime2);
				TextView delay2 = (TextView) findViewById(R.id.delay2);
				delay2.setText(getJourneyTimeString(prediction2.getJourneyTime()));

				Prediction prediction3 = predictions.get(2);
				Date prediction3Date = parser.parse(prediction3.getDateTime());
				String deparingTime3 = formatter.format(prediction3Date);
				TextView departing3 = (TextView) findViewById(R.id.departing3);
				departing3.setText(departing + deparingTime3);
				TextView delay3 = (TextView) findViewById(R.id.delay3);
				delay3.setText(getJourneyTimeString(prediction3.getJourneyTime()));

				Prediction prediction4 = predictions.get(3);
				Date prediction4Date = parser.parse(prediction4.getDateTime());
				String deparingTime4 = formatter.format(prediction4Date);
				TextView departing4 = (TextView) findViewById(R.id.departing4);
				departing4.setText(departing + deparingTime4);
				TextView delay4 = (TextView) findViewById(R.id.delay4);
				delay4.setText(getJourneyTimeString(prediction4.getJourneyTime()));

			    } catch (ParseException e1) {
				// A timestamp that fails to parse stops the remaining rows, while rows already set
				// keep their values.
				Log.e(TAG, e1.getMessage(), e1);
			    }

			}
		    } else {
			// Hidden only when parsing returned no PredictionTime, which also covers any exception
			// inside getPredictiveDelays.
			findViewById(R.id.journey_times).setVisibility(View.GONE);
		    }

		}
		// Stop the progress bar
		ActivityNextHour.this.setProgressBarIndeterminateVisibility(false);
	    }
	});
    }

    /**
     * Returns the first PredictionTime the handler collected, or null for an empty or null list;
     * any exception from parser setup, the feature switches or parsing is printed and also yields
     * null.
     */
    private PredictionTime getPredictiveDelays(String result) {
	try {
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    SAXParser sp = spf.newSAXParser();
	    XMLReader xr = sp.getXMLReader();
	    // Do not resolve external entities from the downloaded document
	    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

	    PredictiveTimeParser parser = new PredictiveTimeParser();
	    xr.setContentHandler(parser);

	    InputSource source = new InputSource();
	    source.setCharacterStream(new StringReader(result));
	    xr.parse(source);

	    List<PredictionTime> items = parser.getItems();
	    if (items != null && items.size() > 0) {
		return items.get(0);
	    } else {
		return null;
	    }

	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	return null;
    }

    /**
     * Treats the value as seconds, divides by 60 and rounds up: 90 gives 1.5, then 2 with the
     * plural suffix; 60 gives 1 with the singular; 61 gives 2. Zero yields an empty string, so the
     * row shows no duration.
     */
    private String getJourneyTimeString(int journeyTimeValue) {
	String journeyTime = "";
	if (journeyTimeValue != 0) {
	    float f = journeyTimeValue;
	    f = f / 60;
	    int time = (int) Math.ceil(f);
	    journeyTime = time + getString(time == 1 ? R.string.minute : R.string.minutes);
	}
	return journeyTime;
    }
}
