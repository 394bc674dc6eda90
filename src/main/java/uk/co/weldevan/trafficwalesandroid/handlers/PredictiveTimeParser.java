package uk.co.weldevan.trafficwalesandroid.handlers;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.weldevan.trafficwalesandroid.models.Prediction;
import uk.co.weldevan.trafficwalesandroid.models.PredictionTime;

/**
 * This class parses predicted journey time XML into PredictionTime objects.
 */
public class PredictiveTimeParser extends DefaultHandler
{
	/*
	 Example format.
	<predictionJourneyTimes>
		<prediction>
			<ID>2</ID>
			<predictionJourneyTimes>
				<predictionJourneyTime>
					<dateTime>2011-07-05T06:00:00Z</dateTime>
					<journeyTime>46</journeyTime>
				</predictionJourneyTime>
				...
			</predictionJourneyTimes>
		</prediction>
		...
		<prediction>
			...
		</prediction>	
	</predictionJourneyTimes>
	 */
    private PredictionTime predictionTime;
    private List<PredictionTime> predictionTimes;
    private Prediction prediction;
    private List<Prediction> predictions;

    private Boolean currentElement = false;
    private String currentValue = "";
    
	/*
	 * Public constructor
	 */
    public PredictiveTimeParser()
    {
    	predictionTimes = new ArrayList<PredictionTime>();
    }
    
	/*
	 * Public access to the prediction times
	 */
    public List<PredictionTime> getItems()
    {
        return predictionTimes;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        currentElement = true;
        currentValue = "";

    	// Infer context from the closest list object
        if (localName.equals("prediction"))
        {
        	// new PredictionTime object
        	predictionTime = new PredictionTime();
        }
        else if (localName.equals("predictionJourneyTimes"))
        {
        	// new list of Prediction objects
        	predictions = new ArrayList<Prediction>();
        }
        else if (localName.equals("predictionJourneyTime"))
        {
        	// new Prediction object
        	prediction = new Prediction();
        }
	}

    @Override
	public void endElement(String uri, String localName, String qName)
		throws SAXException
	{
    	// Set the current element to false to avoid mixed content
		currentElement = false;

		// Assign data to the parser
		if (localName.equalsIgnoreCase("id"))
		{
			predictionTime.setPredictionId(currentValue);
		}
		else if (localName.equals("prediction"))
		{
			// Done parsing this prediction
			predictionTime.setPredictions(predictions);
			
			// Add this prediction time onto the list
			predictionTimes.add(predictionTime);
		}
		else if (localName.equals("predictionJourneyTime"))
		{
			// Add this prediction id onto the prediction item
			prediction.setPredictionId(predictionTime.getPredictionId());
			
			// Add the prediction to our list of predictions
			predictions.add(prediction);
		}
        else if (predictionTime != null && prediction != null)
 		{
    	    if (localName.equals("dateTime"))
    	    {
    	    	prediction.setDateTime(currentValue);
    	    }
    	    else if (localName.equals("journeyTime"))
    	    {
    	    	// A journey time that is empty or not a number becomes 0.
    	    	prediction.setJourneyTime(parseInt(currentValue));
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
}
