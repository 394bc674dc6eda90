package uk.co.weldevan.trafficwalesandroid.handlers;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.weldevan.trafficwalesandroid.models.PredefinedLocation;

/**
 * This class parses predefined location XML into PredefinedLocation objects.
 */
public class PredefinedLocationParser extends DefaultHandler
{
	
	/*
	 Example format.
	<predefinedLocations>
		<predefinedLocation>
			<ID>1</ID>
			<road>M4</road>
			<fromLat>51.5181</fromLat>
			<toLat>51.4966</toLat>
			<fromLng>-3.23099</fromLng>
			<toLng>-3.2081</toLng>
			<fromDescriptionEng>East of J29 link road</fromDescriptionEng>
			<fromDescriptionWel>Welsh East of J29eth link road</fromDescriptionWel>
			<toDescriptionEng>Baglan Energy pks</toDescriptionEng>
			<toDescriptionWel>Welsh Baglan Energy pkws</toDescriptionWel>
			<direction>EB</direction>
			<nameEng>Earlier junction</nameEng>
			<nameWel>Welsh Earlier junction</nameWel>
		</predefinedLocation>
		...
		<predefinedLocation>
			...
		</predefinedLocation>
	</predefinedLocations>
	 */
    private PredefinedLocation location;
    private List<PredefinedLocation> locations;

    private Boolean currentElement = false;
    private String currentValue = "";
    
	/*
	 * Public constructor
	 */
    public PredefinedLocationParser()
    {
    	locations = new ArrayList<PredefinedLocation>();
    }
    
	/*
	 * Public access to the locations
	 */
    public List<PredefinedLocation> getItems()
    {
        return locations;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        currentElement = true;
        currentValue = "";

        // This name is matched case-sensitively, so only the exact "predefinedLocation" spelling
        // starts a new item.
        if (localName.equals("predefinedLocation")) {
        	// create a new item
        	location = new PredefinedLocation();
        }
	}

    @Override
	public void endElement(String uri, String localName, String qName)
		throws SAXException
	{
    	// Set the current element to false to avoid mixed content
		currentElement = false;

    	// Only handle fields once a predefinedLocation tag has been seen, otherwise we might get whitespace, etc.
		if (location != null)
		{
			if (localName.equalsIgnoreCase("ID"))
			{
				location.setLocationId(currentValue);
			}
			else if (localName.equalsIgnoreCase("road"))
			{
				location.setRoadName(currentValue);
			}
			else if (localName.equalsIgnoreCase("fromLat"))
			{
				// Coordinates that are missing or cannot be parsed become 0.0 rather than failing
				// the parse.
				location.setFromLat(parseDouble(currentValue));
			}
			else if (localName.equalsIgnoreCase("toLat"))
			{
				location.setToLat(parseDouble(currentValue));
			}
			else if (localName.equalsIgnoreCase("fromLng"))
			{
				location.setFromLng(parseDouble(currentValue));
			}
			else if (localName.equalsIgnoreCase("toLng"))
			{
				location.setToLng(parseDouble(currentValue));
			}
			else if (localName.equalsIgnoreCase("fromDescriptionEng"))
			{
				location.setFromDescriptionEng(currentValue);
			}
			else if (localName.equalsIgnoreCase("fromDescriptionWel"))
			{
				location.setFromDescriptionWel(currentValue);
			}
			else if (localName.equalsIgnoreCase("toDescriptionEng"))
			{
				location.setToDescriptionEng(currentValue);
			}
			else if (localName.equalsIgnoreCase("toDescriptionWel"))
			{
				location.setToDescriptionWel(currentValue);
			}
			else if (localName.equalsIgnoreCase("direction"))
			{
				location.setDirection(currentValue);
			}
			else if (localName.equalsIgnoreCase("nameEng"))
			{
				location.setNameEng(currentValue);
			}
			else if (localName.equalsIgnoreCase("nameWel"))
			{
				location.setNameWel(currentValue);
			}
			else if (localName.equalsIgnoreCase("predefinedLocation"))
			{
				// Add this item to our list
				locations.add(location);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		// Append the character data, which may arrive in several chunks, onto the current value
		if (currentElement)
			currentValue = currentValue + new String(ch, start, length);
	}

	/*
	 * Utility functions
	 */
	private double parseDouble(String value){
		// Any parse failure, including an empty value, gives 0 instead of throwing an exception.
		double result = 0;
		
		try
		{
			result = Double.parseDouble(value);
		}
		catch (Exception e)
		{
		}
	
		return result;
	}
}
