/*
 * Runs hand-built prediction XML through a SAX reader with PredictiveTimeParser as its content
 * handler and checks the PredictionTime list the parser gathers. The prediction helper writes one
 * prediction element with an id and its journey times, and each test wraps one or more of these in
 * an outer predictionJourneyTimes element before parsing. Checks cover grouping per prediction,
 * order of times, the id carried onto each Prediction, and an id tag written in capitals.
 */
package uk.co.weldevan.trafficwalesandroid.handlers;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import uk.co.weldevan.trafficwalesandroid.models.Prediction;
import uk.co.weldevan.trafficwalesandroid.models.PredictionTime;

import static org.junit.Assert.assertEquals;

/** The next hour's predictions as ActivityNextHour parses them. */
public class PredictiveTimeParserTest {

	private static List<PredictionTime> parse(String xml) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		PredictiveTimeParser parser = new PredictiveTimeParser();
		reader.setContentHandler(parser);
		reader.parse(new InputSource(new StringReader(xml)));
		return parser.getItems();
	}

	/**
	 * Time i gets the dateTime 08:MM with MM = 15 * i, padded to two digits, so for 300, 240, 180
	 * the third time (i = 2) is stamped 2024-05-01T08:30:00.
	 */
	private static String prediction(String id, int... times) {
		StringBuilder sb = new StringBuilder("<prediction><id>").append(id).append("</id><predictionJourneyTimes>");
		for (int i = 0; i < times.length; i++) {
			sb.append("<predictionJourneyTime><dateTime>2024-05-01T08:").append(String.format("%02d", 15 * i)).append(":00</dateTime><journeyTime>")
					.append(times[i]).append("</journeyTime></predictionJourneyTime>");
		}
		return sb.append("</predictionJourneyTimes></prediction>").toString();
	}

	@Test
	public void eachPredictionOnceWithItsLocation() throws Exception {
		List<PredictionTime> items = parse("<predictionJourneyTimes>" + prediction("101", 300, 240, 180)
				+ prediction("102", 120, 90) + "</predictionJourneyTimes>");
		assertEquals(2, items.size());
		List<Prediction> first = items.get(0).getPredictionsList();
		assertEquals(3, first.size());
		assertEquals(180, first.get(2).getJourneyTime());
		assertEquals("2024-05-01T08:30:00", first.get(2).getDateTime());
		// The prediction's id is expected on each Prediction too, not only on its PredictionTime.
		assertEquals("101", first.get(0).getPredictionId());
		assertEquals(2, items.get(1).getPredictionsList().size());
	}

	@Test
	public void idWrittenInCapitalsAsTheFormatHasIt() throws Exception {
		// Replacing "id>" changes both the opening and closing id tags and nothing else, since no
		// other tag name ends in "id".
		PredictionTime item = parse("<predictionJourneyTimes>" + prediction("101", 300).replace("id>", "ID>")
				+ "</predictionJourneyTimes>").get(0);
		assertEquals("101", item.getPredictionId());
		assertEquals("101", item.getPredictionsList().get(0).getPredictionId());
	}
}
