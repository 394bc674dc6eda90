package uk.co.weldevan.trafficwalesandroid.handlers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.weldevan.trafficwalesandroid.models.Delay;

/**
 * This class parses journey time XML into Delay objects.
 */
public class JourneyTimeParser extends DefaultHandler
{
	/*
	 Example format.
	 <journeyTimes>
		<delay>
			<ID>JT1-1</ID>
			<delayTime>240</delayTime>
			<avgSpeed>87.1</avgSpeed>
			<freeFlowTime>60</freeFlowTime>
			<reference>J1-J3S</reference>
			<travelTime>300</travelTime>
			<descriptionEng>Congestion at 5K</descriptionEng>
			<descriptionWel>Welsh congestion something</descriptionWel>
			<impactOnTraffic>Traffic flow is slow</impactOnTraffic>
			<abnormalTrafficType>Slow Traffic</abnormalTrafficType>
			<updatedOn>2011-08-18T14:56:00.000Z</updatedOn>
		</delay>
		...
		<delay>
			...
		</delay>
	</journeyTimes>
	 */
    private Delay delay;
    private List<Delay> delays;

    private Boolean currentElement = false;
    private String currentValue = "";
    /**
     * Only the part up to the seconds is parsed; the parse stops there. A value that ends in Z,
     * like "2011-08-18T14:56:00.000Z", is read as UTC, any other in the device's time zone.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    
	/*
	 * Public constructor
	 */
    public JourneyTimeParser()
    {
        delays = new ArrayList<Delay>();
    }
    
	/*
	 * Public access to the delays
	 */
    public List<Delay> getItems()
    {
        return delays;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        currentElement = true;
        // The value is reset at every start tag so text from an earlier element is never carried
        // into the next field.
        currentValue = "";

        // The start tag is matched case-sensitively, while the field and end tags below ignore
        // case.
        if (localName.equals("delay")) {
            delay = new Delay();
        }
	}

    @Override
	public void endElement(String uri, String localName, String qName)
		throws SAXException
	{
    	// Set the current element to false to avoid mixed content
		currentElement = false;

    	// Only handle fields once a delay tag has been seen, otherwise we might get whitespace, etc.
		if (delay != null)
		{
            if (localName.equalsIgnoreCase("id")){
                delay.setDelayId(currentValue);
            } else if (localName.equalsIgnoreCase("delayTime")) {
                delay.setDelayTime(parseInt(currentValue));
            } else if (localName.equalsIgnoreCase("avgSpeed")) {
                delay.setAvgSpeed(parseFloat(currentValue));
            } else if (localName.equalsIgnoreCase("freeFlowTime")) {
                delay.setFreeFlowTime(parseInt(currentValue));
            } else if (localName.equalsIgnoreCase("reference")) {
                delay.setReference(currentValue);
            } else if (localName.equalsIgnoreCase("travelTime")) {
                delay.setTravelTime(parseInt(currentValue));
            } else if (localName.equalsIgnoreCase("descriptionEng")) {
                delay.setDescriptionEng(currentValue);
            } else if (localName.equalsIgnoreCase("descriptionWel")) {
                delay.setDescriptionWel(currentValue);
            } else if (localName.equalsIgnoreCase("impactOnTraffic")) {
                delay.setImpactOnTraffic(currentValue);
            } else if (localName.equalsIgnoreCase("abnormalTrafficType")) {
                delay.setAbnormalTrafficType(currentValue);
            } else if (localName.equalsIgnoreCase("updatedOn")) {
                delay.setUpdatedOn(parseDate(currentValue));
            } else if (localName.equalsIgnoreCase("delay")) {
                // A delay is added to the list only when its closing tag is reached, after all of
                // its fields have been set.
                delays.add(delay);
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
	
	/**
	 * A value that is empty or not a number gives 0 rather than an error, so a missing number
	 * cannot be told apart from a real zero.
	 */
	private int parseInt(String value){
		int result = 0;
		
		try
		{
			result = Integer.parseInt(value);
		}
		catch (Exception e)
		{
		}
	
		return result;
	}
	
	private float parseFloat(String value){
		float result = 0;
		
		try
		{
			result = Float.parseFloat(value);
		}
		catch (Exception e)
		{
		}
	
		return result;
	}
	
	/**
	 * A value that cannot be parsed gives null, so the updated date can be absent on a delay.
	 */
	private Date parseDate(String value){
		Date result = null;
		
		try
		{
			sdf.setTimeZone(value.endsWith("Z") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
			result = sdf.parse(value);
		}
		catch (Exception e)
		{
		}
		return result;
	}
}
