/*
 * Builds BreakingIncident objects from a SAX-parsed feed. startElement clears the text buffer and
 * opens a new incident at each item tag, and characters appends text. endElement copies the
 * buffered text into the current incident by tag name, then adds the incident to the list when its
 * item tag closes. getItems is meant to be read once parsing has finished.
 */
package uk.co.weldevan.trafficwalesandroid.utils;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.weldevan.trafficwalesandroid.models.BreakingIncident;

public class BreakingNewsParser extends DefaultHandler {

	/**
	 * True between a start tag and its end tag, so text that appears after a closing tag is not
	 * collected.
	 */
	private Boolean currentElement = false;
	private String currentValue = "";
	private BreakingIncident item;
	private static final String TAG = "BreakingNewsParser";
	
	public ArrayList<BreakingIncident> getItems() {
		return items;
	}

	private ArrayList<BreakingIncident> items = new ArrayList<>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		currentElement = true;
		currentValue = "";
		
		if (localName.equals("item")) {
			item = new BreakingIncident();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		currentElement = false;

		// Tags that come before the first item, such as a channel title, are skipped because no
		// incident exists yet.
		if(item != null) {
			try {
				if (localName.equalsIgnoreCase("title")) {
					item.setTitle(currentValue);
					// A title containing "Severity: Severe" gives 1, "Moderate" gives 2 and
					// "Slight" gives 3; a title with none of these leaves the severity unset.
					if(currentValue.indexOf("Severity: Severe") > -1)
						item.setSeverity(1);
					else if(currentValue.indexOf("Severity: Moderate") > -1)
						item.setSeverity(2);
					else if(currentValue.indexOf("Severity: Slight") > -1)
						item.setSeverity(3);
				} else if (localName.equalsIgnoreCase("description")) {
					item.setDescription(currentValue);
				} else if (localName.equalsIgnoreCase("link")) {
					item.setLink(currentValue);
				} else if (localName.equalsIgnoreCase("item")) {
					items.add(item);
				}
			} catch (Exception e) {
				Log.e(TAG, "endElement: ", e);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		if (currentElement) {						
			// The parser may deliver one element's text in several chunks, so each chunk is
			// appended.
			currentValue = currentValue + new String(ch, start, length);
		}
	}
}
